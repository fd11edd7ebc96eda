package net.sourceforge.bravazo.mobile.astronomic;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.MapManager;
import net.sourceforge.bravazo.mobile.Menu;
import net.sourceforge.bravazo.mobile.Texts;
import net.sourceforge.bravazo.mobile.VariableStorage;
import net.sourceforge.bravazo.mobile.GPS.GPSLocation;
import net.sourceforge.bravazo.mobile.GPS.GPSProvider;
import net.sourceforge.bravazo.mobile.utils.Geographic;

/**
 * Full-screen window of the Info tab, drawn as SatelliteInfo draws its own: lines of text in a
 * framed window and a popup menu with the back command (right soft key opens it, fire runs it).
 */
abstract class InfoScreen extends Canvas {

	protected Display disp;
	protected int width, height, fontFlag, fontColor, bgColor;
	protected int padding = 5, windowMargin = 10;

	/** Lines of text the window shows; a line may hold a second row after '\n' */
	Vector lines = new Vector();
	private boolean commandsActive;
	/** First row shown: the arrows scroll rows that do not fit */
	private int top;

	/** Latitude and east longitude of the place in degrees */
	protected double lat, lon;

	InfoScreen() {
		disp = Bravazo.getInstance().display;
		setFullScreenMode(true);
		height = getHeight();
		width = getWidth();
		try {
			fontFlag = VariableStorage.getInstance().getIntegerVariable("MapManager", "fontSize");
			// The running GPS gives the place; without a fix the last stored position does.
			GPSLocation loc = GPSProvider.isInitiated() ? GPSProvider.getInstance().getGPSLocation() : null;
			if (loc != null && loc.isValid()) {
				lat = loc.getLatitude() / Geographic.MULTI_LATITUDE;
				lon = loc.getLongitude() / Geographic.MULTI_LONGITUDE;
			} else {
				lat = VariableStorage.getInstance().getIntegerVariable(GPSProvider.VS_PREFIX, GPSProvider.VS_LAST_POSITION_Y) / Geographic.MULTI_LATITUDE;
				lon = VariableStorage.getInstance().getIntegerVariable(GPSProvider.VS_PREFIX, GPSProvider.VS_LAST_POSITION_X) / Geographic.MULTI_LONGITUDE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		fontColor = MapManager.getInstance().fontColor;
		bgColor = MapManager.getInstance().bgColor;
	}

	/**
	 * @return the time the screen takes as now, in ms
	 */
	static long now() {
		return Times.now != 0 ? Times.now : System.currentTimeMillis();
	}

	/**
	 * @param hours - local time in hours, or -1 when the event does not happen
	 * @return "hh:mm", or the not-visible phrase
	 */
	static String time(double hours) {
		if (hours == -1) {
			return Texts.SUN_MOON_NOT_VISIBLE_1_2 + "\n" + Texts.SUN_MOON_NOT_VISIBLE_2_2;
		}
		int min = (int) Math.floor(hours * 60 + 0.5) % 1440;
		return (min < 600 ? "0" : "") + min / 60 + ":" + (min % 60 < 10 ? "0" : "") + min % 60;
	}

	/**
	 * Adds the azimuth and altitude lines of the position now.
	 */
	void addPosition(double azimuth, double altitude) {
		lines.addElement(Texts.SUN_MOON_POSITION);
		lines.addElement(Texts.UNI_AZIMUTH + ": " + Geographic.getStringDegrees((int) (azimuth * Geographic.MULTI_LATITUDE), Geographic.INT | Geographic.MIN));
		lines.addElement(Texts.UNI_ALTITUDE + ": " + Geographic.getStringDegrees((int) (altitude * Geographic.MULTI_LATITUDE), Geographic.INT | Geographic.MIN));
	}

	public void paint(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontFlag));
		g.setColor(bgColor);
		g.fillRect(windowMargin, windowMargin, width - 2 * windowMargin, height - 2 * windowMargin);
		g.setColor(fontColor);
		g.drawRect(windowMargin, windowMargin, width - 2 * windowMargin, height - 2 * windowMargin);
		g.setClip(windowMargin + 1, windowMargin + 1, width - 2 * windowMargin - 1, height - 2 * windowMargin - 1);
		paintContent(g);
		g.setClip(0, 0, width, height);

		// the menu button and, when open, the popup with the back command
		g.setColor(fontColor);
		g.fillTriangle(width - 22, height - 20, width - 12, height - 20, width - 17, height - 13);
		if (commandsActive) {
			int h = g.getFont().getHeight();
			int w = g.getFont().stringWidth(Texts.CMD_BACK) + 2 * padding;
			g.setColor(0xccccff);
			g.fillRect(width - windowMargin - w, height - windowMargin - h, w, h);
			g.setColor(0x000000);
			g.drawRect(width - windowMargin - w, height - windowMargin - h, w, h);
			g.drawString(Texts.CMD_BACK, width - windowMargin - w + padding, height - windowMargin - h, 0);
		}
	}

	/**
	 * Draws the window's content: its lines of text.
	 */
	protected void paintContent(Graphics g) {
		int lineHeight = g.getFont().getHeight();
		int row = -top;
		for (int i = 0; i < lines.size(); i++) {
			String s = (String) lines.elementAt(i);
			int nl = s.indexOf('\n');
			if (row >= 0) {
				g.drawString(nl < 0 ? s : s.substring(0, nl), 20, 15 + row * lineHeight, 0);
			}
			row++;
			if (nl >= 0) {
				if (row >= 0) {
					g.drawString(s.substring(nl + 1), 30, 15 + row * lineHeight, 0);
				}
				row++;
			}
		}
	}

	/**
	 * Goes back to the main menu.
	 */
	protected void leave() {
		disp.setCurrent(Menu.getInstance());
	}

	protected void keyPressed(int code) {
		// -7 opens or closes the popup, -5 runs its only command while it is open
		if (commandsActive && code == -5) {
			leave();
		} else if (code == -7) {
			commandsActive = !commandsActive;
			repaint();
		} else if (getGameAction(code) == UP && top > 0) {
			top--;
			repaint();
		} else if (getGameAction(code) == DOWN && top < lines.size()) {
			top++;
			repaint();
		}
	}
}
