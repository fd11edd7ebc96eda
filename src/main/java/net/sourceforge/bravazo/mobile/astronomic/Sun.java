package net.sourceforge.bravazo.mobile.astronomic;

import net.sourceforge.bravazo.mobile.Texts;
import net.sourceforge.bravazo.mobile.utils.Geographic;

/**
 * Info > Sun: the sun's azimuth and altitude now, today's rise, transit and set and the civil,
 * nautical and astronomical twilights, in local time at the current position.
 */
public class Sun extends InfoScreen {

	/** Julian date of today's local midnight and the zone's offset in hours, daylight saving included */
	private double jd0, zone;

	public Sun() {
		Times t = new Times(now());
		double jd = Times.getJD();
		zone = Times.getOffset() + t.summTime / 3600000.;
		jd0 = Math.floor(jd + zone / 24 + 0.5) - 0.5 - zone / 24;

		addPosition(SunEquations.getAzimuth(lon, lat, jd), SunEquations.getAltitude(lon, lat, jd));
		lines.addElement(Texts.SUN_MOON_RISE_SET);
		lines.addElement(Texts.SUN_MOON_RISE + ": " + time(event(SunEquations.DEVIATION_RISE_SET, true)));
		lines.addElement(Texts.SUN_MOON_TRANSIT + ": " + time(local(12 - SunEquations.getTimeEquation(jd0 + 0.5))));
		lines.addElement(Texts.SUN_MOON_SET + ": " + time(event(SunEquations.DEVIATION_RISE_SET, false)));
		lines.addElement(Texts.SUN_MOON_TWILIGHTS);
		twilight(Texts.SUN_MOON_TW_CIVIL, SunEquations.DEVIATION_CIVIL);
		twilight(Texts.SUN_MOON_TW_NAUTICAL, SunEquations.DEVIATION_NAUTICAL);
		twilight(Texts.SUN_MOON_TW_ASTRONOMICAL, SunEquations.DEVIATION_ASTRONOMICAL);
	}

	/**
	 * Adds the line of a twilight: its beginning and end, or that it does not happen today.
	 */
	private void twilight(String name, double deviation) {
		double begin = event(deviation, true);
		lines.addElement(name + ": " + (begin == -1 ? time(-1) : time(begin) + " -\n" + time(event(deviation, false))));
	}

	/**
	 * Time of a sun event today
	 * @param deviation - altitude of the sun's centre (SunEquations.DEVIATION_*)
	 * @param begin - the morning event, else the evening one
	 * @return local time in hours, or -1 when the sun does not reach that altitude today
	 */
	private double event(double deviation, boolean begin) {
		double lmt = SunEquations.getTwilight(deviation, begin, lat, jd0 + 0.5);
		return lmt == -1 ? -1 : local(lmt);
	}

	/**
	 * Local mean solar time to the zone's time: UT = LMT - longitude / 15.
	 */
	private double local(double lmt) {
		return Geographic.toRange(lmt - lon / 15 + zone, 24);
	}
}
