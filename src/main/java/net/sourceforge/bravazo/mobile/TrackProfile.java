/*
 * Draws a track's altitudes as a line graph on a canvas, and changes zoom and scroll on key
 * presses, repainting after each change. keyPressed updates the shared scale and offset fields.
 * paint reads them and puts each altitude on pixel row height / 2 - altitude / vertKoef - vertPos.
 * Once more than one point is merged per pixel, paint draws averages of groups of points instead.
 * Key code -5 shows the parent screen again when no earlier branch of keyPressed has handled the
 * key.
 */
package net.sourceforge.bravazo.mobile;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** 
 * Shows a line graph of the altitude profile of a track.
 * Key 5 toggles the modifying mode.
 * Not modifying: the arrow keys move the view.
 * Modifying: up/down change the vertical scale by 2, left/right change the
 * horizontal scale or the number of merged points by 2.
 */
public class TrackProfile extends Canvas {

	Displayable parent;
	Display display;
    Track track;
    int width, height;
	/**
	 * vertKoef divides altitudes into pixels, horKoef is pixels per point and horKoefMerge is
	 * points per pixel; keyPressed keeps at most one of the last two above 1. vertPos and horPos
	 * are scroll offsets in pixels and start at 0.
	 */
	int vertKoef, horKoef, horKoefMerge, vertPos, horPos;
	boolean modifying;
	
	public TrackProfile(Displayable parent, Track track) {
		this.parent = parent;
        this.track = track;
        // The size is read once, so paint keeps using the size the canvas had when it was built.
        this.width = getWidth();
        this.height = getHeight();
		this.display = Bravazo.getInstance().display;
        this.vertKoef = 1000;
        this.horKoef = 1;
        this.horKoefMerge = 1;
        this.modifying = false;
   }
   
   public void paint(Graphics g){
       System.out.println("paint() - start");
       g.setColor(0x00FFFFFF); // white
       g.fillRect(0, 0, width, height);
       g.setColor(0x0); // black
       g.drawString(track.label, 5, 5, Graphics.TOP | Graphics.LEFT);

       Vector altitudes = track.altitudes;
       if (modifying) {
           g.setColor(0x00990000);
       }
       else {
           g.setColor(0x00009900);
       }
       
       int i = 0;
       int startAverage = 0, endAverage = 0;

       // In merged mode each group of horKoefMerge consecutive altitudes is averaged, and a
       // one-pixel step is drawn from the previous group's average to the next. A last group that
       // runs past the end averages only the points left: with 10 points and horKoefMerge 4 the
       // groups are 0-3, 4-7 and 8-9, and the last is divided by 2. horPos and vertPos are not
       // applied in this branch.
       if (horKoefMerge > 1) {
           for (i = 0; i < horKoefMerge; i++) {
               startAverage += (((Integer)altitudes.elementAt(i)).intValue());
               if (i == horKoefMerge - 1 || altitudes.size() <= i + 1) {
                   break;
               }
           }
           // i is the last index added, so i + 1 is the number of points averaged; this needs at
           // least one altitude.
           startAverage /= (i + 1);
           for (i = horKoefMerge; i < altitudes.size() - 1; i += horKoefMerge) {
               System.out.print(startAverage + ", ");
               int j;
               for (j = i; j < i + horKoefMerge; j++){
                   endAverage += ((Integer)altitudes.elementAt(j)).intValue();
                   if (j == i + horKoefMerge - 1 || altitudes.size() <= j + 1) {
                       break;
                   }                       
               }
               endAverage /= (j - i + 1);
               g.drawLine(i / horKoefMerge, 
                   height / 2 - startAverage / vertKoef,
                   i / horKoefMerge + 1, height / 2 - endAverage / vertKoef);
               startAverage = endAverage;
               endAverage = 0;
               if (j < horKoefMerge - 1) {
                   break;
               }
           }
       }

       else {
           // Unmerged, point i sits at x = i * horKoef - horPos, so doubling horKoef spreads the
           // graph and a larger horPos scrolls it left.
           for (i = 0; i < altitudes.size() - 1; i++) {
               g.drawLine(i * horKoef - horPos, height / 2 - ((Integer)altitudes.elementAt(i)).intValue() / vertKoef - vertPos, 
                       (i + 1) * horKoef - horPos, height / 2 - ((Integer)altitudes.elementAt(i + 1)).intValue() / vertKoef - vertPos);
           }
       }
       
       g.setColor(0x0); // black
       g.drawString(track.label, 5, 5, Graphics.TOP | Graphics.LEFT);
       g.drawLine(0, height / 2 - 50 - vertPos, width, height / 2 - 50 - vertPos);
       g.drawLine(0, height / 2 + 50 - vertPos, width, height / 2 + 50 - vertPos);
       g.drawString("" + vertKoef, 5, height / 2 - 50 - vertPos, 0);
       g.drawString("" + (-vertKoef), 5, height / 2 + 50 - vertPos, 0);
	   System.out.println("paint() - end");
   }
   
   protected void keyPressed(int Code) {
	   System.out.println("keyPressed start " + Code);
       int gameAction = this.getGameAction(Code);

       // Checked before the game action, so key 5 toggles the mode even where it also maps to a
       // game action.
       if (Code == Canvas.KEY_NUM5){
		   modifying = !modifying;
		   repaint();
		   return;
       }
       if (modifying) {
		   System.out.println("modifying");
           switch(gameAction){
             case Canvas.UP:
				 System.out.println("modifying - up");
                 // Halving vertKoef stretches the graph vertically, and the floor of 1 keeps the
                 // divisor in paint above zero.
                 vertKoef = Math.max(1, vertKoef / 2);
                 repaint();
                 return;
             case Canvas.DOWN:
				 System.out.println("modifying - down");
                 vertKoef *= 2;
                 repaint();
                 return;
             case Canvas.LEFT:
				 System.out.println("modifying - left");
				 // Left first undoes horizontal stretching and then starts merging: horKoef 4 goes
				 // to 2, then 1, then horKoefMerge becomes 2, then 4. Right walks the same chain
				 // back.
				 if (horKoef > 1) {
					 horKoef /= 2;
					 repaint();
					 return;
				 }
				 else {
					 horKoefMerge *= 2;
					 repaint();
					 return;
				 }
             case Canvas.RIGHT:
				 System.out.println("modifying - right");
                 if (horKoefMerge > 1) {
					 horKoefMerge /= 2;
					 repaint();
				 }
				 else {
					 horKoef *= 2;
					 repaint();
				 }
                 return;
           }
       }
       
       else {
		   System.out.println("not modifying");
           switch(gameAction){
             case Canvas.UP:
				 System.out.println("not modifying - up");
                 vertPos++;
                 repaint();
                 return;
             case Canvas.DOWN:
				 System.out.println("not modifying - down");
                 vertPos--;
                 repaint();
                 return;
             case Canvas.LEFT:
				 System.out.println("not modifying - left");
				 // The scroll step grows with screen width, from 1 pixel below 128 to 4 pixels
				 // from 208 up. Left only moves while horPos is positive, but a step larger than
				 // horPos takes it below zero.
				 if (horPos > 0) {
					 if (width < 128) {
						 horPos--;
					 }
					 else if (width < 176) {
						 horPos -= 2;
					 }
					 else if (width < 208) {
						 horPos -= 3;
					 }
					 else {
						 horPos -= 4;
					 }
					 repaint();
				 }
				 return;
             case Canvas.RIGHT:
				 System.out.println("not modifying - right");
				 if (width < 128) {
					 horPos++;
				 }
				 else if (width < 176) {
					 horPos += 2;
				 }
				 else if (width < 208) {
					 horPos += 3;
				 }
				 else {
					 horPos += 4;
				 }
				 repaint();
                return;
           }
       }
       
       // key code -5 returns to the parent screen
	   System.out.println("keyPressed after all " + Code);
       if (Code == -5){
		   display.setCurrent(parent);
           return;
       }
   }
   
   /**
    * A held key repeats its action, so holding an arrow keeps scrolling or zooming.
    */
   protected void keyRepeated(int Code){
       keyPressed(Code);
   }

}
