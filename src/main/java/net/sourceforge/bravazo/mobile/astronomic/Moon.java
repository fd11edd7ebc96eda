package net.sourceforge.bravazo.mobile.astronomic;

import net.sourceforge.bravazo.mobile.Texts;
import net.sourceforge.bravazo.mobile.utils.Cyclometric;
import net.sourceforge.bravazo.mobile.utils.Geographic;

/**
 * Info > Moon: the moon's azimuth and altitude now, the rise, transit and set of the pass that
 * culminates today (rise and set may fall on the day before or after) and the phase now.
 * The moon's place comes from the low-precision series of the Astronomical Almanac (about 0.3
 * degrees), which gives the events within a few minutes.
 */
public class Moon extends InfoScreen {

	/** Degrees per day by which the moon's hour angle grows (sidereal rate less its own motion) */
	static final double RATE = 347.81;

	/** Julian date of today's local midnight and the zone's offset in hours, daylight saving included */
	private double jd0, zone;

	public Moon() {
		double rad = Math.PI / 180;
		Times t = new Times(now());
		double jd = Times.getJD();
		zone = Times.getOffset() + t.summTime / 3600000.;
		jd0 = Math.floor(jd + zone / 24 + 0.5) - 0.5 - zone / 24;

		double[] p = position(jd);
		double ha = hourAngle(lon, jd, p[0]);
		double alt = Cyclometric.asin(Math.sin(lat * rad) * Math.sin(p[1] * rad)
				+ Math.cos(lat * rad) * Math.cos(p[1] * rad) * Math.cos(ha * rad)) / rad;
		double az = Cyclometric.atan2(-Math.cos(p[1] * rad) * Math.sin(ha * rad),
				Math.sin(p[1] * rad) * Math.cos(lat * rad) - Math.cos(p[1] * rad) * Math.cos(ha * rad) * Math.sin(lat * rad)) / rad;
		// the parallax lowers the moon seen from the surface by up to a degree
		addPosition(Geographic.toRange(az, 360), alt - p[2] * Math.cos(alt * rad));

		// the first upper transit after local midnight, and the rise and set around it
		double[] p0 = position(jd0);
		double transit = event(jd0 + Geographic.toRange(-hourAngle(lon, jd0, p0[0]), 360) / RATE, 0);
		lines.addElement(Texts.SUN_MOON_RISE_SET);
		lines.addElement(Texts.SUN_MOON_RISE + ": " + day(event(transit, -1)));
		lines.addElement(Texts.SUN_MOON_TRANSIT + ": " + day(transit));
		lines.addElement(Texts.SUN_MOON_SET + ": " + day(event(transit, 1)));

		// eight phases by the elongation from the sun, each 45 degrees wide
		String[] phases = {Texts.MOON_PHASE_DARK, Texts.MOON_PHASE_WAX_CRES, Texts.MOON_PHASE_FIRST_Q, Texts.MOON_PHASE_WAX_GIB,
				Texts.MOON_PHASE_FULL, Texts.MOON_PHASE_WAN_GIB, Texts.MOON_PHASE_THIRD_Q, Texts.MOON_PHASE_WAN_CRES};
		lines.addElement(phases[(int) (Geographic.toRange(p[3] - SunEquations.eclipticLongitude(jd) + 22.5, 360) / 45) % 8]);
	}

	/**
	 * Geocentric place of the moon
	 * @param JD - Julian date
	 * @return right ascension, declination, horizontal parallax and ecliptic longitude in degrees
	 */
	static double[] position(double JD) {
		double rad = Math.PI / 180;
		double T = Times.SJD(JD);
		// mean anomalies and arguments of the main periodic terms
		double a1 = (134.9 + 477198.85 * T) * rad, a2 = (259.2 - 413335.38 * T) * rad;
		double a3 = (235.7 + 890534.23 * T) * rad, a4 = (269.9 + 954397.70 * T) * rad;
		double lambda = 218.32 + 481267.881 * T + 6.29 * Math.sin(a1) - 1.27 * Math.sin(a2) + 0.66 * Math.sin(a3)
				+ 0.21 * Math.sin(a4) - 0.19 * Math.sin((357.5 + 35999.05 * T) * rad) - 0.11 * Math.sin((186.6 + 966404.05 * T) * rad);
		double beta = 5.13 * Math.sin((93.3 + 483202.03 * T) * rad) + 0.28 * Math.sin((228.2 + 960400.87 * T) * rad)
				- 0.28 * Math.sin((318.3 + 6003.18 * T) * rad) - 0.17 * Math.sin((217.6 - 407332.20 * T) * rad);
		double parallax = 0.9508 + 0.0518 * Math.cos(a1) + 0.0095 * Math.cos(a2) + 0.0078 * Math.cos(a3) + 0.0028 * Math.cos(a4);

		// ecliptic to equator
		double e = SunEquations.obliquityOfEcliptic(JD) * rad;
		double l = Math.cos(beta * rad) * Math.cos(lambda * rad);
		double m = Math.cos(e) * Math.cos(beta * rad) * Math.sin(lambda * rad) - Math.sin(e) * Math.sin(beta * rad);
		double n = Math.sin(e) * Math.cos(beta * rad) * Math.sin(lambda * rad) + Math.cos(e) * Math.sin(beta * rad);
		return new double[] {Geographic.toRange(Cyclometric.atan2(m, l) / rad, 360), Cyclometric.asin(n) / rad, parallax,
				Geographic.toRange(lambda, 360)};
	}

	/**
	 * Local hour angle, as SunEquations.getHA
	 * @param longitude - east longitude
	 * @param JD - Julian date
	 * @param ra - right ascension in degrees
	 * @return hour angle in degrees
	 */
	static double hourAngle(double longitude, double JD, double ra) {
		double UT = (JD + 0.5 - Math.floor(JD + 0.5)) * 24;
		return Geographic.toRange((Times.S0(JD) + UT) * 15 + longitude - ra, 360);
	}

	/**
	 * Moment at which the moon's hour angle reaches that of its transit, rise or set, found by
	 * steps from a nearby moment
	 * @param JD - Julian date near the event
	 * @param side - 0 transit, -1 rise, 1 set
	 * @return Julian date of the event, or -1 when the moon does not rise or set
	 */
	double event(double JD, int side) {
		double rad = Math.PI / 180;
		for (int i = 0; i < 6; i++) {
			double[] p = position(JD);
			double target = 0;
			if (side != 0) {
				// the moon's centre 0.7275 parallax less 34' of refraction above the horizon
				double h0 = 0.7275 * p[2] - 0.5667;
				double cosH = (Math.sin(h0 * rad) - Math.sin(lat * rad) * Math.sin(p[1] * rad)) / (Math.cos(lat * rad) * Math.cos(p[1] * rad));
				if (Math.abs(cosH) > 1) {
					return -1;
				}
				target = side * Cyclometric.acos(cosH) / rad;
			}
			JD += (Geographic.toRange(target - hourAngle(lon, JD, p[0]) + 180, 360) - 180) / RATE;
		}
		return JD;
	}

	/**
	 * @param JD - Julian date of an event, or -1
	 * @return its local time, marked when it falls on the day before or after
	 */
	private String day(double JD) {
		if (JD == -1) {
			return time(-1);
		}
		double days = Math.floor((JD - jd0) * 1440 + 0.5) / 1440;
		String s = time(Geographic.toRange(days * 24, 24));
		if (days < 0) {
			s += " " + Texts.SUN_MOON_YESTERDAY;
		} else if (days >= 1) {
			s += " " + Texts.SUN_MOON_TOMORROW;
		}
		return s;
	}
}
