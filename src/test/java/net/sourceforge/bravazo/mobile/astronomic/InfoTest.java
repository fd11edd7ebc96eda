package net.sourceforge.bravazo.mobile.astronomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.bravazo.mobile.Menu;
import net.sourceforge.bravazo.mobile.Phone;
import net.sourceforge.bravazo.mobile.Texts;
import net.sourceforge.bravazo.mobile.VariableStorage;
import net.sourceforge.bravazo.mobile.GPS.GPSProvider;

/**
 * Info > Sun, Moon and Compass, and the mended slips of Times.
 * Almanac values follow the almanac conventions (upper limb of the sun and centre of the moon
 * on the horizon with 34' of refraction; twilights by the sun's centre); they were computed
 * independently with PyEphem and agree with the published tables to the minute.
 */
public class InfoTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		Phone.start();
	}

	/**
	 * Settings > GPS: chooses a GPS type, and a user position unless null, and saves.
	 */
	private static void gps(String type, String lat, String lon) {
		Form f = (Form) Phone.open(3, 6);
		ChoiceGroup cg = (ChoiceGroup) Phone.item(f, Texts.MENU_GPS_TYPE);
		for (int i = 0; i < cg.size(); i++) {
			cg.setSelectedIndex(i, cg.getString(i).equals(type));
		}
		if (lat != null) {
			((TextField) Phone.item(f, Texts.UNI_LATITUDE)).setString(lat);
			((TextField) Phone.item(f, Texts.UNI_LONGITUDE)).setString(lon);
		}
		Phone.command(Texts.CMD_SAVE);
	}

	/**
	 * Puts the phone at a place (the user position, no GPS) and a local moment.
	 */
	private static void at(String lat, String lon, String zone, String local) {
		gps(Texts.MENU_GPS_NONE, lat, lon);
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
		Times.now = LocalDateTime.parse(local).atZone(ZoneId.of(zone)).toInstant().toEpochMilli();
	}

	/**
	 * Opens an item of the Info tab: 1 Sun, 2 Moon, 3 Compass.
	 */
	private static InfoScreen open(int item) {
		return (InfoScreen) Phone.open(4, item);
	}

	private static List<String> lines(int item) {
		List<String> l = new ArrayList<String>();
		for (Object o : open(item).lines) {
			l.add((String) o);
		}
		return l;
	}

	/** @return the value after "label: " */
	private static String value(List<String> lines, String label) {
		for (String s : lines) {
			if (s.startsWith(label + ": ")) {
				return s.substring(label.length() + 2);
			}
		}
		throw new AssertionError("no " + label + " in " + lines);
	}

	/** Asserts that a shown "hh:mm" is within 3 minutes of the almanac's "hh:mm". */
	private static void near(String almanac, String shown) {
		int a = Integer.parseInt(almanac.substring(0, 2)) * 60 + Integer.parseInt(almanac.substring(3, 5));
		int s = Integer.parseInt(shown.substring(0, 2)) * 60 + Integer.parseInt(shown.substring(3, 5));
		assertTrue(shown + " vs almanac " + almanac, Math.abs(a - s) <= 3);
	}

	/** Asserts that a shown angle "d°mm'" is within 0.5 degrees. */
	private static void near(double almanac, String shown) {
		int deg = shown.indexOf('\u00B0');
		double v = Math.abs(Integer.parseInt(shown.substring(0, deg))) + Integer.parseInt(shown.substring(deg + 1, deg + 3)) / 60.;
		assertEquals(shown, almanac, shown.startsWith("-") ? -v : v, 0.5);
	}

	private static String notVisible() {
		return Texts.SUN_MOON_NOT_VISIBLE_1_2 + "\n" + Texts.SUN_MOON_NOT_VISIBLE_2_2;
	}

	@Test
	public void sunAtLondonOnTheEquinoxMatchesTheAlmanacAndPolarNightHasNoSunrise() throws Exception {
		// London, 20 March 2024, noon GMT (winter time: the zone keeps daylight saving from 31 March)
		at("51.5074", "-0.1278", "Europe/London", "2024-03-20T12:00");
		List<String> l = lines(1);
		assertSame(Sun.class, Phone.current().getClass());
		near(177.50, value(l, Texts.UNI_AZIMUTH));
		near(38.61, value(l, Texts.UNI_ALTITUDE));
		near("06:02", value(l, Texts.SUN_MOON_RISE));
		near("12:08", value(l, Texts.SUN_MOON_TRANSIT));
		near("18:14", value(l, Texts.SUN_MOON_SET));
		String[][] twilights = {{Texts.SUN_MOON_TW_CIVIL, "05:29", "18:48"}, {Texts.SUN_MOON_TW_NAUTICAL, "04:50", "19:27"},
				{Texts.SUN_MOON_TW_ASTRONOMICAL, "04:09", "20:08"}};
		for (String[] tw : twilights) {
			String v = value(l, tw[0]);
			near(tw[1], v);
			near(tw[2], v.substring(v.length() - 5));
		}

		// Tromsø at the winter solstice: no sunrise, but civil twilight around noon
		at("69.6492", "18.9553", "Europe/Oslo", "2024-12-21T12:00");
		l = lines(1);
		assertEquals(notVisible(), value(l, Texts.SUN_MOON_RISE));
		assertEquals(notVisible(), value(l, Texts.SUN_MOON_SET));
		near("11:42", value(l, Texts.SUN_MOON_TRANSIT));
		String civil = value(l, Texts.SUN_MOON_TW_CIVIL);
		near("09:32", civil);
		near("13:53", civil.substring(civil.length() - 5));

		// back to the menu through the screen's own popup
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.FIRE);
		assertSame(Menu.getInstance(), Phone.current());
	}

	@Test
	public void moonRiseTransitSetAndPhaseMatchTheAlmanac() throws Exception {
		// New York on the day of the 2024 solar eclipse: new moon, the whole pass in the day (EDT)
		at("40.7128", "-74.0060", "America/New_York", "2024-04-08T12:00");
		List<String> l = lines(2);
		assertSame(Moon.class, Phone.current().getClass());
		near(157.26, value(l, Texts.UNI_AZIMUTH));
		near(53.96, value(l, Texts.UNI_ALTITUDE));
		near("06:22", value(l, Texts.SUN_MOON_RISE));
		near("12:54", value(l, Texts.SUN_MOON_TRANSIT));
		near("19:40", value(l, Texts.SUN_MOON_SET));
		assertEquals(Texts.MOON_PHASE_DARK, l.get(l.size() - 1));

		// London at the full moon of 17/18 September 2024 (BST): the pass culminating after
		// midnight rose the evening before; seen in the evening it culminates and sets tomorrow
		at("51.5074", "-0.1278", "Europe/London", "2024-09-18T01:00");
		l = lines(2);
		assertEquals(Texts.MOON_PHASE_FULL, l.get(l.size() - 1));
		String rise = value(l, Texts.SUN_MOON_RISE);
		near("19:06", rise);
		assertTrue(rise, rise.endsWith(" " + Texts.SUN_MOON_YESTERDAY));
		near("00:51", value(l, Texts.SUN_MOON_TRANSIT));
		near("06:54", value(l, Texts.SUN_MOON_SET));
		at("51.5074", "-0.1278", "Europe/London", "2024-09-17T22:00");
		l = lines(2);
		near("19:06", value(l, Texts.SUN_MOON_RISE));
		String set = value(l, Texts.SUN_MOON_SET);
		near("06:54", set);
		assertTrue(set, set.endsWith(" " + Texts.SUN_MOON_TOMORROW));

		// Tromsø at midsummer: the full moon stays below the horizon
		at("69.6492", "18.9553", "Europe/Oslo", "2024-06-21T12:00");
		l = lines(2);
		assertEquals(notVisible(), value(l, Texts.SUN_MOON_RISE));
		assertEquals(notVisible(), value(l, Texts.SUN_MOON_SET));
	}

	/** @return the direction in degrees (clockwise from up) of the needle drawn near the rose's centre */
	private static double needle(Compass c) {
		Image img = Image.createImage(c.width, c.height);
		c.paint(img.getGraphics());
		int rho = Math.min(c.width, c.height) / 8;
		double sx = 0, sy = 0;
		for (int deg = 0; deg < 360; deg++) {
			double a = Math.toRadians(deg);
			int[] px = new int[1];
			img.getRGB(px, 0, 1, c.width / 2 + (int) Math.round(rho * Math.sin(a)), c.height / 2 - (int) Math.round(rho * Math.cos(a)), 1, 1);
			if ((px[0] & 0xffffff) != (c.bgColor & 0xffffff)) {
				sx += Math.sin(a);
				sy += Math.cos(a);
			}
		}
		assertTrue("a needle is drawn", sx != 0 || sy != 0);
		return (Math.toDegrees(Math.atan2(sx, sy)) + 360) % 360;
	}

	@Test
	public void compassTurnsWithTheGpsCourse() throws Exception {
		// the simulator circles 100 m around Prague at 50 m/s, turning about 29 degrees a second
		VariableStorage vs = VariableStorage.getInstance();
		vs.setIntegerVariable(GPSProvider.VS_PREFIX, GPSProvider.VS_SIMULATOR_CENTER_X, 1442000);
		vs.setIntegerVariable(GPSProvider.VS_PREFIX, GPSProvider.VS_SIMULATOR_CENTER_Y, 5008000);
		vs.setIntegerVariable(GPSProvider.VS_PREFIX, GPSProvider.VS_SIMULATOR_RADIUS, 100);
		vs.setIntegerVariable(GPSProvider.VS_PREFIX, GPSProvider.VS_SIMULATOR_SPEED, 5000);
		gps(Texts.MENU_GPS_SIMULATOR, null, null);

		Compass compass = (Compass) open(3);
		GPSProvider gps = GPSProvider.getInstance();
		List<Integer> seen = new ArrayList<Integer>();
		while (seen.size() < 3) {
			// read between two fixes (one a second), when the screen has had the latest one
			int course = gps.getGPSLocation().getCourse();
			Phone.waitFor(() -> gps.getGPSLocation().getCourse() != course, 5000);
			Thread.sleep(300);
			int now = gps.getGPSLocation().getCourse();
			double d = Math.abs(needle(compass) - (360 - now / 100.) % 360);
			assertTrue("needle at " + needle(compass) + " for course " + now / 100., Math.min(d, 360 - d) < 6);
			seen.add(now);
		}
		assertNotEquals(seen.get(0), seen.get(2));

		// leaving unregisters it: the rose stays as it was
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.FIRE);
		assertSame(Menu.getInstance(), Phone.current());
		double left = needle(compass);
		Thread.sleep(2500);
		assertEquals(left, needle(compass), 0.01);
	}

	@Test
	public void timesTakesDaylightSavingByDateHalfHourZonesLocalTimeAndLeavesItsDate() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		new Times(Instant.parse("2024-01-15T12:00:00Z").toEpochMilli());
		assertEquals("universal time in winter", 12, Times.u_h);
		new Times(Instant.parse("2024-07-15T12:00:00Z").toEpochMilli());
		assertEquals("universal time in summer", 12, Times.u_h);
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		Times t = new Times(Instant.parse("2024-07-15T12:00:00Z").toEpochMilli());
		assertEquals(5.5, Times.getOffset(), 1e-9);
		assertEquals("local time of the given moment", "2024-7-15 17:30", t.l_Y + "-" + t.l_M + "-" + t.l_D + " " + t.l_h + ":" + t.l_m);

		// 1 January 2024 0h UT is JD 2460310.5
		new Times(2024, 7, 1, 0);
		assertEquals(2460310.5, Times.getJDnewYear(), 1e-9);
		new Times(2024, 1, 15, 12);
		assertEquals(2460325.0, Times.getJD(), 1e-9);
		assertEquals(2460324.5, Times.getJD2(), 1e-9);
		assertEquals("the date stays January 2024", 2460310.5, Times.getJDnewYear(), 1e-9);
	}
}
