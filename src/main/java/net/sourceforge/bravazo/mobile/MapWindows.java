/*
 * Draws a two-window strip across the top of the map with values from the last GPS fix (elevation,
 * speed, course, and azimuth and distance to the navigation waypoint) as bitmap digits with unit
 * labels, plus an optional menu of features. getInstance creates one shared object. Its
 * constructor loads unit flags and each window's feature from VariableStorage, and setFont cuts
 * the digit images for the current font index and display suffix. In each drawWindows pass, either
 * one font step is taken and a repaint is requested, or the labels and values are drawn and then
 * the menu if windowFeaturesActive is set.
 */
package net.sourceforge.bravazo.mobile;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import net.sourceforge.bravazo.mobile.GPS.GPSLocation;
import net.sourceforge.bravazo.mobile.utils.Geographic;

public class MapWindows {
	//-----------------------------------------------
	//FIELDS
	
	private int activeBackground = 0x00FFFF00;
	private String suffix = ""; // could be "" or "_night"
	/**
	 * Single shared object, created on the first getInstance call.
	 */
	static MapWindows instance = null;
	/**
	 * Flag sets passed to Geographic, combined with INT and WITHOUT_UNITS when values are
	 * formatted.
	 */
	private int unitsDistance, unitsSpeed, unitsElevation, unitsPosition;
	/**
	 * Per window, an index both into windowsFeatures and into the case labels of drawWindows, so
	 * valid values are 0 to 4.
	 */
	protected static int windowFeature[];
	/**
	 * Unit label per window, refreshed on each evaluation; "?" until then.
	 */
	private String windowUnits[];
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Sizes that appear in the glyph image file names.
	 */
	private int[] graphicFonts = {15, 20, 30, 40};
	/**
	 * Per-digit width estimates, one more than graphicFonts so that reading usedGraphicFont + 1
	 * stays in bounds at the largest font; the 1000 entry never passes the larger-font test.
	 */
	private int[] graphicFontsWidth = {12, 16, 24, 33, 1000};
	private int usedGraphicFont; //index into graphicFonts
	/**
	 * Slots 0 to 9 hold the digit glyphs, slot 10 the minus glyph.
	 */
	private Image[] numbers;
	private MapManager mapManager;
	protected static boolean windowFeaturesActive;
	private int menuPadding;
	/**
	 * Widest feature label, clamped to the screen width in the constructor.
	 */
	protected int windowsFeaturesWidth;
	/**
	 * Number of visible menu rows, at most windowsFeatures.length.
	 */
	protected static int maxMenuItems;
	/**
	 * Marks the selected window, which gets a highlighted label with a triangle; it also decides
	 * which side the menu opens on.
	 */
	public static boolean windowActive[] = new boolean[2];
	/**
	 * Scroll offset: the feature shown in the first visible menu row.
	 */
	protected static int firstMenuItem;
	protected static int featureSet; //valid windowsFeatures offset
	/**
	 * Order matches the case numbers in drawWindows: 0 elevation, 1 speed, 2 course, 3 azimuth, 4
	 * distance.
	 */
	protected static String windowsFeatures[] = {
		Texts.UNI_ELEVATION, 
		Texts.UNI_SPEED,
		Texts.UNI_COURSE,
		Texts.NAVI_AZIM_TO_TARGET,
		Texts.NAVI_DIST_TO_TARGET
	};

	/**
	 * Group and keys under which each window's feature index is stored.
	 */
	public static final String VS_PREFIX = "MapWindows";
	public static final String VS_WINDOW0 = "window_0";
	public static final String VS_WINDOW1 = "window_1";
	
	//-----------------------------------------------
	//METHODS
	
	public static MapWindows getInstance() {
		if (instance == null) {
			System.out.println("getInstance - start");
			instance = new MapWindows();
		}
		return instance;
	}
	
	/**
	 * Private so that only getInstance creates the object; it also writes the static menu state.
	 */
	private MapWindows() {
		windowActive = new boolean[2];
		windowActive[1] = windowActive[0] = false;
		windowFeature = new int[2];
		windowUnits = new String[2];
		windowUnits[1] = windowUnits[0] = "?";
		usedGraphicFont = 0;
		numbers = new Image[11];
		// mapManager must exist before setFont, because the minus glyph is painted with its
		// colours.
		mapManager = MapManager.getInstance();
		setDisplayMode(mapManager.displayMode);
		setFont();
		// If storage reading throws, fields not yet read keep 0, for example a window showing
		// elevation.
		try {
			setUnitsFlags(
				VariableStorage.getInstance().getIntegerVariable("Bravazo", "distanceUnits"),
				VariableStorage.getInstance().getIntegerVariable("Bravazo", "speedUnits"),
				VariableStorage.getInstance().getIntegerVariable("Bravazo", "elevationUnits"),
				VariableStorage.getInstance().getIntegerVariable("Bravazo", "positionUnits"));		
			windowFeature[0] = VariableStorage.getInstance().getIntegerVariable(VS_PREFIX, VS_WINDOW0);
			windowFeature[1] = VariableStorage.getInstance().getIntegerVariable(VS_PREFIX, VS_WINDOW1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		menuPadding = 3;
		windowsFeaturesWidth = 0;
		// The menu width fits the longest label, measured in the small font.
		for (int i = 0; i < windowsFeatures.length; i ++) {
			int featureWidth = smallFont.stringWidth(windowsFeatures[i]);
			if (windowsFeaturesWidth < featureWidth)  
				windowsFeaturesWidth = featureWidth;
		}
		// Example: for a 128 px screen the clamp is 128 - 6 - 1 = 121.
		if (windowsFeaturesWidth > mapManager.width - 2*menuPadding - 1) {
			windowsFeaturesWidth = mapManager.width - 2*menuPadding - 1;
		}
		// Rows that fit below the padding; for a 160 px height and a 14 px font, (160 - 2 - 6) /
		// 14 = 10, then capped to 5.
		maxMenuItems = (mapManager.height - 2 - 2*menuPadding)/smallFont.getHeight();
		if (maxMenuItems > windowsFeatures.length) {
			maxMenuItems = windowsFeatures.length;
		}
		firstMenuItem = 0;
		windowFeaturesActive = false;
		MapWindows.featureSet = 0;
	}
	
	public void setDisplayMode(int mode) {
		System.out.println("setDisplayMode - start");
		// Any other mode keeps the current colour and suffix but still reloads the glyphs.
		switch (mode) {
		case 0: //default
			activeBackground = 0x00FFFF00;
			suffix = "";
			break;
		case 1: //night
			activeBackground = 0x00009900;
			suffix = "_night";
			break;
		}
		// The glyph file name depends on suffix, so the digits are reloaded after every mode
		// change.
		setFont();
	}
	
	public void setUnitsFlags(int distance, int speed, int elevation, int position) {
		unitsDistance = distance;
		unitsElevation = elevation;
		unitsPosition = position;
		unitsSpeed = speed;
	}

	//---------------
	
	private void setFont() {
		Image numbersTmp;
		try {
			// Example: font index 1 in night mode loads "/icons/font_20_night.png".
			numbersTmp = Image.createImage("/icons/font_" + graphicFonts[usedGraphicFont] + suffix + ".png");
			// The strip holds ten equal-width glyphs for 0 to 9, left to right; a 120 px wide
			// strip gives 12 px per glyph.
			int numWidth = numbersTmp.getWidth()/10;
			int numHeight = numbersTmp.getHeight();
			for (int i = 0; i < 10; i ++) {
				numbers[i] = Image.createImage(numbersTmp, i*numWidth, 0, numWidth, numHeight, Sprite.TRANS_NONE);
			}
			// The minus glyph is painted with the colours current at load time, on the background
			// colour.
			numbers[10] = Image.createImage(numWidth, numHeight); //minus sign
			Graphics minus = numbers[10].getGraphics();
			minus.setColor(mapManager.bgColor);
			minus.fillRect(0, 0, numWidth, numHeight);
			minus.setColor(mapManager.fontColor);
			minus.fillRect(numWidth/3, numHeight/2-numHeight/16, numWidth/2, numHeight/8);
		} catch (Exception e) {e.printStackTrace();}
	}

	//---------------
	protected void drawWindows(Graphics g) {		
		// Strip height is the label row plus the digit height plus 2; the bottom line is drawn at
		// that height.
		int labelHeight = smallFont.getHeight();
		g.setColor(mapManager.bgColor);
		g.fillRect(0, 0, mapManager.width, labelHeight + numbers[0].getHeight() + 2);
		g.setFont(smallFont);
		g.setColor(mapManager.fontColor);
		g.drawLine(0, labelHeight + numbers[0].getHeight() + 2, mapManager.width, labelHeight + numbers[0].getHeight() + 2); //low line
		g.drawLine(mapManager.width/2, 0, mapManager.width/2, labelHeight + numbers[0].getHeight() + 2); //separator line
		// Without a fix, only the empty frame is drawn.
		if (MapManager.getInstance().lastLocation == null) return;

		//process & get ready to draw
		int[] windowValues = {0, 0};
		GPSLocation gpsl = null;
		boolean[] largerFontRequest = {false, false};
		boolean smallerFontRequest = false;
		int dataWidth[] = {0, 0}; //integer part
		int dataLargerWidth[] = {0, 0}; //integer part - for larger font
		int digitsNumber;
		//data evaluation
		for (int i = 0; i < windowActive.length; i ++) {
			switch (windowFeature[i]) {
			case 0: //id 0 == elevation
				windowUnits[i] = Geographic.getDistanceUnits(MapManager.getInstance().lastLocation.getAltitude(), unitsElevation);
				// Geographic returns a bare integer string, which is parsed here so the value can
				// be drawn digit by digit.
				windowValues[i] = Integer.parseInt(Geographic.getStringDistance(MapManager.getInstance().lastLocation.getAltitude(), unitsElevation | Geographic.INT | Geographic.WITHOUT_UNITS));
				break;
			case 1: //speed
				windowUnits[i] = Geographic.getSpeedUnits(unitsSpeed);
				windowValues[i] = Integer.parseInt(Geographic.getStringSpeed(MapManager.getInstance().lastLocation.getSpeed(), unitsSpeed | Geographic.INT | Geographic.WITHOUT_UNITS));
				System.out.println(MapManager.getInstance().lastLocation.getSpeed());
				break;
			case 2: //course
				windowUnits[i] = Texts.UNITS_DEG;
				// Integer division, so 12345 is drawn as 123.
				windowValues[i] = MapManager.getInstance().lastLocation.getCourse()/100;
				break;
			case 3: //azimuth to target
				if (MapManager.getInstance().navigationWaypoint == null) break;
				windowUnits[i] = Texts.UNITS_DEG;
				gpsl = new GPSLocation(MapManager.getInstance().navigationWaypoint.coordX, MapManager.getInstance().navigationWaypoint.coordY, MapManager.getInstance().navigationWaypoint.altitude);
				windowValues[i] = MapManager.getInstance().lastLocation.azimuthTo(gpsl)/100;
				break;
			case 4: //navi distance
				if (MapManager.getInstance().navigationWaypoint == null) break;
				gpsl = new GPSLocation(MapManager.getInstance().navigationWaypoint.coordX, MapManager.getInstance().navigationWaypoint.coordY, MapManager.getInstance().navigationWaypoint.altitude);
				windowUnits[i] = Geographic.getDistanceUnits(MapManager.getInstance().lastLocation.distanceTo(gpsl), unitsDistance);
				windowValues[i] = Integer.parseInt(Geographic.getStringDistance(MapManager.getInstance().lastLocation.distanceTo(gpsl), unitsDistance | Geographic.INT | Geographic.WITHOUT_UNITS));
				break;
			}							
			// The count includes a leading '-', so -5 counts as two characters.
			digitsNumber = Integer.toString(windowValues[i]).length();
			// Example at font index 0: the value 123 with a 10 px unit label gives 3*12 + 10 = 46,
			// which fits half of a 128 px screen (64); at the next font, 3*16 + 10 = 58 also fits.
			dataWidth[i] = digitsNumber*graphicFontsWidth[usedGraphicFont] + smallFont.stringWidth(windowUnits[i]);
			dataLargerWidth[i] = digitsNumber*graphicFontsWidth[usedGraphicFont + 1] + smallFont.stringWidth(windowUnits[i]);
			// One window too wide forces a smaller font; the other window is still evaluated, as it
			// is drawn when no smaller font is left.
			if (dataWidth[i] >= mapManager.width/2) {
				smallerFontRequest = true;
				continue;
			}
			// A larger font is also blocked once the digits are an eighth of the screen height or
			// taller.
			if (dataLargerWidth[i] < mapManager.width/2 && numbers[0].getHeight() < mapManager.height/8) {
				largerFontRequest[i] = true;
				//continue - this could seem wrong, but there is no larger font request if any of the windows is >= mapManager.width/2
				//this function could be speeded up, but this is able to catch case when one window is "large-filled" 
			}
		}
		// Only one font step happens per pass, and the pass then returns so that the repaint draws
		// with the new glyphs. At the smallest font the values are drawn anyway, even if they
		// overflow.
		if (smallerFontRequest ) {
			if (usedGraphicFont > 0) {
				usedGraphicFont --;
				setFont();
				MapManager.getInstance().repaint();
				return;
			}
		} else if (largerFontRequest[0] && largerFontRequest[1]) {//both set
			// Growing needs both windows to fit, and it stops at index 3, the last font.
			if (usedGraphicFont < graphicFonts.length - 1) {
				usedGraphicFont ++;
				setFont();
				MapManager.getInstance().repaint();
				return;
			}			
		}
		
		//drawing
		for (int i = 0; i < windowActive.length; i ++) {
			String feature = windowsFeatures[windowFeature[i]];
			int featureWidth = smallFont.stringWidth(feature);
			int triangleWidth = 0;
			boolean isShorter = false;
			// An active window reserves a square as wide as the font height for the triangle.
			if (windowActive[i]) {
				triangleWidth = smallFont.getHeight();
				if (featureWidth + triangleWidth > mapManager.width/2) {
					feature = getShorter(windowsFeatures[windowFeature[i]], mapManager.width/2 - triangleWidth);
					featureWidth = smallFont.stringWidth(feature);
					isShorter = true;
				}
			} else {
				if (featureWidth > mapManager.width/2) {
					feature = getShorter(windowsFeatures[windowFeature[i]], mapManager.width/2);
					featureWidth = smallFont.stringWidth(feature);
					isShorter = true;
				}					
			}
			
			//draw the feature - get location
			if (windowActive[i]) { 
				g.setColor(activeBackground);
				// The label is centred on the window's middle, (1 + 2i) * width / 4: a quarter of
				// the way across for window 0 and three quarters for window 1.
				g.fillRect(
					(1 + 2*i)*mapManager.width/4 - (featureWidth + triangleWidth)/2 - 2,
					0,
					featureWidth + 4 + triangleWidth,
					smallFont.getHeight());
				g.setColor(mapManager.fontColor);
				// A downward triangle to the right of the label, inside the highlight box.
				g.fillTriangle( 
						(1 + 2*i)*mapManager.width/4 - (featureWidth + triangleWidth)/2 + 2 + featureWidth,
						2,
						(1 + 2*i)*mapManager.width/4 - (featureWidth + triangleWidth)/2 + featureWidth + triangleWidth,
						2,
						(1 + 2*i)*mapManager.width/4 - (featureWidth + triangleWidth)/2 + featureWidth + triangleWidth/2 + 1,
						smallFont.getHeight() - 4);
			}
			// A shortened label fills its half, so it starts at the half's left edge instead of
			// being centred.
			if (isShorter) {
				g.drawString(feature, i*mapManager.width/2 + 1, 0, Graphics.LEFT | Graphics.TOP);				
			} else {
				g.drawString(feature, (1 + 2*i)*mapManager.width/4 - (featureWidth + triangleWidth)/2, 0, Graphics.LEFT | Graphics.TOP);				
			}

			//draw the data
			digitsNumber = Integer.toString(windowValues[i]).length();
			// A one-character value can only be 0 to 9, so it indexes a glyph directly.
			if (digitsNumber == 1) {
				g.drawImage(numbers[windowValues[i]], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2, labelHeight, Graphics.LEFT | Graphics.TOP);
				g.drawString(windowUnits[i], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2 + 1*numbers[0].getWidth(), labelHeight + numbers[0].getHeight(), Graphics.LEFT | Graphics.BOTTOM);
			} else if (digitsNumber == 2) {
				// Example: -5 gives the minus glyph, then 5. The value is negated so that the
				// later digit arithmetic works on a positive number.
				if (windowValues[i] < 0) { //minus sign in place of the first digit
					g.drawImage(numbers[10], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2, labelHeight, Graphics.LEFT | Graphics.TOP);
					windowValues[i] = -windowValues[i];
				} else {
					g.drawImage(numbers[windowValues[i]/10], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2, labelHeight, Graphics.LEFT | Graphics.TOP);
				}
				// The ones digit; for 42 this is 42 - 40 = 2.
				g.drawImage(numbers[windowValues[i] - 10*(windowValues[i]/10)], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2 + 1*numbers[0].getWidth(), labelHeight, Graphics.LEFT | Graphics.TOP);
				g.drawString(windowUnits[i], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2 + 2*numbers[0].getWidth(), labelHeight + numbers[0].getHeight(), Graphics.LEFT | Graphics.BOTTOM);
			} else if (digitsNumber == 3) {
				if (windowValues[i] < 0) { //minus sign in place of the first digit
					g.drawImage(numbers[10], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2, labelHeight, Graphics.LEFT | Graphics.TOP);
					windowValues[i] = -windowValues[i];
				} else {
					g.drawImage(numbers[windowValues[i]/100], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2, labelHeight, Graphics.LEFT | Graphics.TOP);
				}
				// The tens digit; for 987 this is (987 - 900) / 10 = 8.
				g.drawImage(numbers[(windowValues[i] - 100*(windowValues[i]/100))/10], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2 + 1*numbers[0].getWidth(), labelHeight, Graphics.LEFT | Graphics.TOP);
				g.drawImage(numbers[windowValues[i] - 10*(windowValues[i]/10)], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2 + 2*numbers[0].getWidth(), labelHeight, Graphics.LEFT | Graphics.TOP);
				g.drawString(windowUnits[i], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2 + 3*numbers[0].getWidth(), labelHeight + numbers[0].getHeight(), Graphics.LEFT | Graphics.BOTTOM);
			} else if (digitsNumber == 4) {
				if (windowValues[i] < 0) { //minus sign in place of the first digit
					g.drawImage(numbers[10], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2, labelHeight, Graphics.LEFT | Graphics.TOP);
					windowValues[i] = -windowValues[i];
				} else {
					g.drawImage(numbers[windowValues[i]/1000], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2, labelHeight, Graphics.LEFT | Graphics.TOP);
				}
				g.drawImage(numbers[(windowValues[i] - 1000*(windowValues[i]/1000))/100], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2 + 1*numbers[0].getWidth(), labelHeight, Graphics.LEFT | Graphics.TOP);
				g.drawImage(numbers[(windowValues[i] - 100*(windowValues[i]/100))/10], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2 + 2*numbers[0].getWidth(), labelHeight, Graphics.LEFT | Graphics.TOP);
				g.drawImage(numbers[windowValues[i] - 10*(windowValues[i]/10)], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2 + 3*numbers[0].getWidth(), labelHeight, Graphics.LEFT | Graphics.TOP);
				g.drawString(windowUnits[i], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2 + 4*numbers[0].getWidth(), labelHeight + numbers[0].getHeight(), Graphics.LEFT | Graphics.BOTTOM);
			} else {
				// longer values: digit by digit, the minus sign in place of '-'
				String digits = Integer.toString(windowValues[i]);
				for (int k = 0; k < digitsNumber; k ++) {
					// The character is mapped to a glyph slot: '-' to 10, and a digit to its
					// numeric value.
					g.drawImage(numbers[digits.charAt(k) == '-' ? 10 : digits.charAt(k) - '0'], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2 + k*numbers[0].getWidth(), labelHeight, Graphics.LEFT | Graphics.TOP);
				}
				g.drawString(windowUnits[i], (1 + 2*i)*mapManager.width/4 - dataWidth[i]/2 + digitsNumber*numbers[0].getWidth(), labelHeight + numbers[0].getHeight(), Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		
		// The menu is drawn last so that it covers the windows.
		if (windowFeaturesActive) {
			drawWindowMenu(g);
		}
	}
	
	private void drawWindowMenu(Graphics g) {
		int position;
		// When window 1 is active, the menu is aligned to the right edge; otherwise it starts at
		// the left.
		if (windowActive[1]) {
			position = mapManager.width - (windowsFeaturesWidth + 2*menuPadding + 1);
		} else {
			position = 0;
		}
		//box around menu
		g.setColor(mapManager.bgColor);
		g.fillRect(position, 0, windowsFeaturesWidth + 2*menuPadding, 2*menuPadding + maxMenuItems*smallFont.getHeight());
		g.setColor(mapManager.fontColor);
		g.drawRect(position, 0, windowsFeaturesWidth + 2*menuPadding, 2*menuPadding + maxMenuItems*smallFont.getHeight());
		menuPadding = 3;
		//selected item
		g.setColor(activeBackground);
		// The highlight row is featureSet - firstMenuItem; with featureSet 4 and firstMenuItem 2,
		// it is the third visible row.
		g.fillRect(position + 2, menuPadding + (featureSet-firstMenuItem)*smallFont.getHeight() , windowsFeaturesWidth, smallFont.getHeight());
		//items
		g.setFont(smallFont);
		g.setColor(mapManager.fontColor);
		for (int i = 0; i < maxMenuItems; i ++) {
			// Visible rows run from firstMenuItem up to firstMenuItem + maxMenuItems - 1, so their
			// sum must not pass windowsFeatures.length.
			String item = windowsFeatures[i + firstMenuItem];
			if (smallFont.stringWidth(item) > mapManager.width - 2*menuPadding) {
				item = getShorter(item, mapManager.width - 2*menuPadding);
			}
			g.drawString(item , position + menuPadding , menuPadding + i*smallFont.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * The digit height plus the label row, used as the strip height apart from the 2 px gap under
	 * the values.
	 */
	protected int getWindowHeight() {
		return numbers[0].getHeight() + smallFont.getHeight();
	}
	
	/**
	 * Drops two characters per round until the label plus "..." fits width - 2, then returns the
	 * label with "..." appended.
	 */
	protected String getShorter(String label, int width) {
		while (smallFont.stringWidth(label + "...") > width - 2) {
			label = label.substring(0, label.length()-2);
		}
		return label + "...";
	}

}
