package net.sourceforge.bravazo.mobile.astronomic;

import javax.microedition.lcdui.Graphics;

import net.sourceforge.bravazo.mobile.Texts;
import net.sourceforge.bravazo.mobile.GPS.GPSListener;
import net.sourceforge.bravazo.mobile.GPS.GPSLocation;
import net.sourceforge.bravazo.mobile.GPS.GPSProvider;

/**
 * Info > Compass: a compass rose with N, E, S, W and a needle to the north, turned so that the
 * top of the screen is the GPS course.
 */
public class Compass extends InfoScreen implements GPSListener {

	/** Course in hundredths of a degree, 0 north, 9000 east */
	private int course;

	public Compass() {
		try {
			GPSProvider gps = GPSProvider.getInstance();
			if (gps != null && gps.getGPSType() != GPSProvider.GPS_NONE) {
				GPSLocation loc = gps.getGPSLocation();
				if (loc != null && loc.isValid()) {
					course = loc.getCourse();
				}
				gps.addLocationListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void paintContent(Graphics g) {
		int fh = g.getFont().getHeight();
		int cx = width / 2, cy = height / 2;
		int r = Math.min(width, height) / 2 - windowMargin - fh;
		g.drawArc(cx - r, cy - r, 2 * r, 2 * r, 0, 360);
		String[] signs = {Texts.COMPASS_NORTH_SIGN, Texts.COMPASS_EAST_SIGN, Texts.COMPASS_SOUTH_SIGN, Texts.COMPASS_WEST_SIGN};
		for (int i = 0; i < 4; i++) {
			double a = Math.toRadians(i * 90 - course / 100.);
			g.drawString(signs[i], cx + (int) ((r + fh / 2) * Math.sin(a)), cy - (int) ((r + fh / 2) * Math.cos(a)) - fh / 2,
					Graphics.TOP | Graphics.HCENTER);
		}
		// the needle: a narrow triangle from the centre to the north
		double a = Math.toRadians(-course / 100.);
		double s = Math.sin(a), c = Math.cos(a);
		int b = r / 6;
		g.fillTriangle(cx + (int) (r * 0.8 * s), cy - (int) (r * 0.8 * c),
				cx + (int) (b * c), cy + (int) (b * s), cx - (int) (b * c), cy - (int) (b * s));
	}

	public void providerStateChanged(GPSProvider provider) {
	}

	/**
	 * Turns the rose to the course of a new fix.
	 */
	public void locationUpdated(GPSProvider provider, GPSLocation location) {
		course = location.getCourse();
		repaint();
	}

	protected void leave() {
		try {
			GPSProvider gps = GPSProvider.getInstance();
			if (gps != null) {
				gps.removeLocationListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.leave();
	}
}
