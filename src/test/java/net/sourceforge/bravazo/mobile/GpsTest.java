/*
 * Drives the program's GPS sources end to end. startProgram points the location API and serial
 * sources at files under stubs/data through system properties before starting the program. Each
 * test picks a source in Settings > GPS with chooseGps and then checks the positions shown by the
 * map, satellite info and the map windows. Screen is a Graphics that records the strings, images
 * and lines drawn, so a canvas painted on the event thread through Screen.of can be inspected as a
 * list, and field reads private fields by reflection. As the conversions show, positions are in
 * units of 1e-5 degree, altitude in cm and speed in cm/s.
 */
package net.sourceforge.bravazo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.bravazo.mobile.GPS.GPSLocation;
import net.sourceforge.bravazo.mobile.GPS.GPSProvider;
import net.sourceforge.bravazo.mobile.utils.Geographic;

/**
 * GPS sources chosen in Settings > GPS (simulator, location API and serial stand-ins fed from
 * stubs/data), satellite info and the map windows.
 */
public class GpsTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		// Set before Phone.start, so the sources read these files.
		System.setProperty("location.fixes", new File("stubs/data/fixes.txt").getAbsolutePath());
		System.setProperty("comm.nmea", new File("stubs/data/gps.nmea").getAbsolutePath());
		Phone.start();
	}

	/**
	 * Turns the checked exception into an error, so the provider can be reached from inside
	 * lambdas.
	 */
	static GPSProvider gps() {
		try {
			return GPSProvider.getInstance();
		} catch (BravaZoException e) {
			throw new AssertionError(e);
		}
	}

	/** Chooses a GPS type in Settings > GPS, saves, and waits for the provider's first fix. */
	static void chooseGps(String name, int type) {
		// Settings > GPS; the GPS type choice is the form's first item.
		ChoiceGroup cg = (ChoiceGroup) ((Form) Phone.open(3, 6)).get(0);
		for (int i = 0; i < cg.size(); i++) {
			if (cg.getString(i).equals(name)) {
				cg.setSelectedIndex(i, true);
			}
		}
		Phone.command(Texts.CMD_SAVE);
		// Waits up to 15 seconds until the provider is initiated, has the wanted type and has
		// delivered a location.
		Phone.waitFor(() -> GPSProvider.isInitiated() && gps().getGPSType() == type
				&& gps().getGPSLocation() != null, 15000);
	}

	/** Chooses the location API stand-in fed one fix (a line of a fixes file) and waits for it. */
	static void fix(String line) throws Exception {
		File f = File.createTempFile("fix", ".txt");
		Files.write(f.toPath(), line.getBytes());
		// Points the source at the one-line file only while chooseGps starts it, then restores the
		// shared file for later tests.
		System.setProperty("location.fixes", f.getPath());
		chooseGps(Texts.MENU_GPS_LAPI, GPSProvider.GPS_LAPI);
		System.setProperty("location.fixes", new File("stubs/data/fixes.txt").getAbsolutePath());
		// the first tick with the fix writes it to RMS: screens opened meanwhile may read none
		Phone.waitFor(() -> {
			try {
				// Stays 0 until the provider has stored a position.
				return (Long) field(gps(), GPSProvider.class, "lastPositionStoreTime") != 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 3000);
	}

	/** Waits for the map's next position and returns it. */
	static GPSLocation nextFix() {
		GPSLocation old = MapManager.getInstance().lastLocation;
		// Compares by reference: a new fix is a new object, even when its coordinates stay the
		// same.
		Phone.waitFor(() -> MapManager.getInstance().lastLocation != old, 8000);
		return MapManager.getInstance().lastLocation;
	}

	/** A Graphics that keeps the strings, images and lines a screen draws. */
	static class Screen extends Graphics {
		/**
		 * Records in drawing order; Screen.of hands this list back.
		 */
		final List<Object> drawn = new ArrayList<>();
		private Font font = Font.getDefaultFont();

		public void drawString(String s, int x, int y, int anchor) {
			drawn.add(s);
		}

		public void drawImage(Image img, int x, int y, int anchor) {
			drawn.add(img);
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
			drawn.add(new int[] {x1, y1, x2, y2});
		}

		public Font getFont() {
			return font;
		}

		public void setFont(Font font) {
			this.font = font;
		}

		/**
		 * Calls that draw nothing of interest are empty, so painting runs through without a real
		 * surface.
		 */
		public void setColor(int rgb) {
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void drawRect(int x, int y, int w, int h) {
		}

		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		}

		/** Paints a canvas on the event thread and returns what it drew. */
		static List<Object> of(Canvas c) throws Exception {
			Screen g = new Screen();
			Exception[] failure = {null};
			CountDownLatch done = new CountDownLatch(1);
			Phone.display().callSerially(() -> {
				try {
					// Found by reflection with getMethod, which only sees paint if the canvas
					// class makes it public; a failure is kept and rethrown on the test thread.
					c.getClass().getMethod("paint", Graphics.class).invoke(c, g);
				} catch (Exception e) {
					failure[0] = e;
				}
				done.countDown();
			});
			done.await();
			if (failure[0] != null) {
				throw failure[0];
			}
			return g.drawn;
		}
	}

	static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Opens Info > satellite info and returns the location it shows once a fix came. */
	private static GPSLocation satelliteInfo() throws Exception {
		SatelliteInfo si = (SatelliteInfo) Phone.open(4, 0);
		// Holds the value from before any fix, and the wait below lasts until the reference
		// changes.
		Object empty = field(si, SatelliteInfo.class, "myLocation");
		Phone.waitFor(() -> {
			try {
				return field(si, SatelliteInfo.class, "myLocation") != empty;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 8000);
		// The screen must draw the number of satellites used by the location it holds.
		assertTrue(Screen.of(si).contains("Sat use: " + ((GPSLocation) field(si, SatelliteInfo.class,
				"myLocation")).getSatellitesUsed()));
		return (GPSLocation) field(si, SatelliteInfo.class, "myLocation");
	}

	/** Stores a waypoint at a position typed in Map > View position, through the map's key 5. */
	static void storeWaypoint(String lat, String lon, String label) {
		// Map > View position: the first two fields are latitude and longitude in degrees.
		Form f = (Form) Phone.open(0, 2);
		((TextField) f.get(0)).setString(lat);
		((TextField) f.get(1)).setString(lon);
		Phone.command(Texts.CMD_OK);
		// Key 5 opens the waypoint form for the viewed position; fields 2 and 3 take the label and
		// the legend.
		Phone.key('5');
		Form w = (Form) Phone.current();
		((TextField) w.get(2)).setString(label);
		((TextField) w.get(3)).setString(label + " legend");
		Phone.command(Texts.CMD_SAVE);
	}

	/** Opens a Manager list (0 waypoints, 1 tracks), selects an item and fires a command. */
	static MenuList list(int item, String name, String command) {
		MenuList l = (MenuList) Phone.open(1, item);
		for (int i = 0; i < l.size(); i++) {
			if (l.getString(i).equals(name)) {
				l.setSelectedIndex(i, true);
			}
		}
		// With a null command the item is only selected.
		if (command != null) {
			Phone.command(command);
		}
		return l;
	}

	/** Sets map window w to feature f through keys 1/3, down, fire. */
	private static void window(int w, int f) {
		Phone.key(w == 0 ? '1' : '3');
		Phone.key(Phone.DOWN);
		// Features cycle through five entries: from the current feature windowFeature[w] the key
		// goes down (f - current + 5) % 5 more times, e.g. current 3 and wanted 1 gives 3.
		for (int k = (f - MapWindows.windowFeature[w] + 5) % 5; k > 0; k--) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
	}

	/** @return the numbers the map windows show, each followed by its unit, e.g. "1789 ft|41 km/h|" */
	private static String windows(MapManager mm, GPSLocation at) throws Exception {
		Image[] digits = (Image[]) field(MapWindows.getInstance(), MapWindows.class, "numbers");
		StringBuilder sb = new StringBuilder();
		for (Object o : Screen.of(mm)) {
			// Index of a digit image; index 10 is the minus sign.
			int d = Arrays.asList(digits).indexOf(o);
			if (d >= 0) {
				sb.append(d == 10 ? "-" : "" + d);
			} else if (o instanceof String && sb.length() > 0 && Character.isDigit(sb.charAt(sb.length() - 1))) {
				sb.append(" " + o + "|");
			}
		}
		// If the location changed while painting, the windows are read again, so the text matches
		// the fix the caller reads next.
		return mm.lastLocation == at ? sb.toString() : windows(mm, mm.lastLocation);
	}

	@Test
	public void mapWindowsShowElevationSpeedCourseAzimuthAndDistanceInTheChosenUnits() throws Exception {
		chooseGps(Texts.MENU_GPS_SERIAL, GPSProvider.GPS_SERIAL);
		Form units = (Form) Phone.open(3, 4);
		for (int i = 0; i < 3; i++) {
			((ChoiceGroup) units.get(i)).setSelectedIndex(1, true); // yards, km/h, feet
		}
		Phone.command(Texts.CMD_SAVE);
		storeWaypoint("48.1", "11.5", "target");
		list(0, "target", Texts.CMD_NAVIGATE);
		MapManager mm = (MapManager) Phone.current();
		// Right soft key menu, three entries down, fire: shows the map windows.
		Phone.key(Phone.SOFT_RIGHT);
		for (int i = 0; i < 3; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE); // show windows
		// Window 0 on feature 0 (elevation), window 1 on feature 1 (speed), as the assertion reads
		// them.
		window(0, 0);
		window(1, 1);
		GPSLocation at = mm.lastLocation;
		String shown = windows(mm, at);
		at = mm.lastLocation;
		// Altitude in cm / 30.48 gives feet; speed in cm/s * 0.036 gives km/h.
		assertEquals(Math.round(at.getAltitude() / 30.48) + " ft|" + Math.round(at.getSpeed() * 0.036)
				+ " km/h|", shown);
		// Ends with window 0 on feature 3 (azimuth) and window 1 on feature 4 (distance), the
		// order the assertions below expect.
		window(0, 2);
		window(1, 3);
		window(1, 4);
		window(0, 3);
		shown = windows(mm, at = mm.lastLocation);
		at = mm.lastLocation;
		// to 48.1 N 11.5 E: about 1.9 km south-south-west
		double dy = 4810000 - at.getLatitude(), dx = (1150000 - at.getLongitude()) * Math.cos(Math.toRadians(48.11));
		// atan2(dx, dy) measures clockwise from north; adding 360 and taking mod 360 keeps the
		// result in 0 to 359.
		long azimuth = Math.round((Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360);
		// The distance in cm divided by 91.44 gives yards.
		long yards = Math.round(Geographic.distance(at.getLongitude(), at.getLatitude(), 1150000, 4810000) / 91.44);
		String[] w = shown.split("\\|");
		// Tolerances of 1 degree and 2 yards absorb rounding between this estimate and the
		// program's.
		assertEquals(azimuth, Long.parseLong(w[0].split(" ")[0]), 1);
		assertEquals(yards, Long.parseLong(w[1].split(" ")[0]), 2);
		assertEquals(" yd", w[1].substring(w[1].indexOf(' ')));
	}

	@Test
	public void simulatorMovesTheMapCursorAndZeroFollowsIt() throws Exception {
		// Settings item 7: simulator latitude, longitude, circle radius in m and speed in km/h.
		Form f = (Form) Phone.open(3, 7);
		((TextField) f.get(0)).setString("48.1");
		((TextField) f.get(1)).setString("11.5");
		((TextField) f.get(2)).setString("500");
		((TextField) f.get(3)).setString("35");
		Phone.command(Texts.CMD_SAVE);
		chooseGps(Texts.MENU_GPS_SIMULATOR, GPSProvider.GPS_SIMULATOR);
		Phone.open(0, 0);
		GPSLocation a = nextFix();
		GPSLocation b = nextFix();
		assertNotEquals("the cursor moves", a.getLongitude() + "," + a.getLatitude(),
				b.getLongitude() + "," + b.getLatitude());
		// 50000 cm is 500 m, with a tolerance of 10 m.
		assertEquals("on the 500 m circle", 50000, Geographic.distance(1150000, 4810000,
				b.getLongitude(), b.getLatitude()), 1000);
		// The reference is read once; the checks after the keys rely on the map updating this same
		// array.
		int[] center = (int[]) field(MapManager.getInstance(), MapManager.class, "center");
		Phone.key(Phone.LEFT);
		assertTrue("panned away", Math.abs(MapManager.getInstance().lastLocation.getLongitude() - center[0]) > 100);
		Phone.key('0');
		assertEquals("0 follows", MapManager.getInstance().lastLocation.getLongitude(), center[0], 100);
		assertEquals(MapManager.getInstance().lastLocation.getLatitude(), center[1], 100);
		GPSLocation shown = satelliteInfo();
		// 35 km/h divided by 0.036 is about 972 cm/s.
		assertEquals("35 km/h", 972, shown.getSpeed(), 1);
	}

	@Test
	public void locationApiFixesFromTheFileKeepComing() throws Exception {
		chooseGps(Texts.MENU_GPS_LAPI, GPSProvider.GPS_LAPI);
		GPSLocation shown = satelliteInfo();
		// The three latitudes of the fixes file; the index of the shown fix scales the altitude
		// and speed expected below.
		int i = Arrays.asList(4811730, 4811760, 4811790).indexOf(shown.getLatitude());
		assertTrue("a latitude of the file: " + shown.getLatitude(), i >= 0);
		assertEquals(1151667, shown.getLongitude());
		assertEquals(54540 + 60 * i, shown.getAltitude());
		assertEquals(1150 + 10 * i, shown.getSpeed());
		assertEquals(900, shown.getHorAccuracy());
		assertEquals(1500, shown.getVertAccuracy());
		Phone.open(0, 0);
		nextFix();
		nextFix();
		// After two more fixes the location API source is still the active provider.
		assertEquals("the provider lives on", GPSProvider.GPS_LAPI, gps().getGPSType());
	}

	@Test
	public void locationApiFixesComeAgainAfterTheFixIsLost() throws Exception {
		// A fix, a line without a fix, then a fix at 48.2; seeing 4820000 shows that fixes resume
		// after the loss.
		fix("48.1, 11.5, 0, 0, 0\nno fix\n48.2, 11.6, 0, 0, 0");
		SatelliteInfo si = (SatelliteInfo) Phone.open(4, 0);
		Phone.waitFor(() -> {
			try {
				return ((GPSLocation) field(si, SatelliteInfo.class, "myLocation")).getLatitude() == 4820000;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 8000);
	}

	@Test
	public void serialNmeaDegreesAndMinutesBecomeDegrees() throws Exception {
		chooseGps(Texts.MENU_GPS_SERIAL, GPSProvider.GPS_SERIAL);
		GPSLocation shown = satelliteInfo();
		// 4807.038,N 01131.000,E is 48 deg 7.038 min, 11 deg 31 min
		int i = Math.round((shown.getLatitude() - 4811730) / 3f);
		assertTrue("a fix of the file: " + shown.getLatitude(), i >= 0 && i <= 2);
		assertEquals(4811730 + 3 * i, shown.getLatitude(), 1);
		assertEquals(1151666 + 33 * i, shown.getLongitude(), 2);
		assertEquals(54540 + 60 * i, shown.getAltitude());
		assertEquals(8440 + 60 * i, shown.getCourse());
		// 22.4 knots is about 1152 cm/s.
		assertEquals("22.4 kn", 1152 + 10 * i, shown.getSpeed(), 1);
		assertEquals(11, shown.getSatellitesInView());
		assertEquals(5, shown.getSatellitesUsed());
		assertEquals("HDOP 1.2", 900, shown.getHorAccuracy());
		assertTrue("the checksums hold", shown.isValid());
	}

	@Test
	public void azimuthToAWaypointSouthOfTheEquatorPointsToIt() throws Exception {
		// Places the current position south of the equator; storeWaypoint then adds a target to
		// its north-east.
		fix("-33.9, 18.4, 0, 0, 0");
		storeWaypoint("-33.85", "18.45", "cape");
		list(0, "cape", Texts.CMD_NAVIGATE);
		nextFix();
		// 5.56 km north and 4.62 km east
		List<Object> shown = Screen.of(MapManager.getInstance());
		// The azimuth text has to read 39, a north-easterly bearing.
		assertTrue(shown.toString(), shown.contains(Texts.UNI_AZIMUTH_SHORT + " 39"));
	}

	@Test
	public void negativeAltitudeAndSpeedKeepTheirDecimals() throws Exception {
		// Negative altitude -430.5 and speed -1.5, both with one decimal.
		fix("31.5, 35.5, -430.5, 0, -1.5"); // the Dead Sea
		Form units = (Form) Phone.open(3, 4);
		((ChoiceGroup) units.get(1)).setSelectedIndex(0, true); // m/s
		((ChoiceGroup) units.get(2)).setSelectedIndex(0, true); // elevation in m
		Phone.command(Texts.CMD_SAVE);
		satelliteInfo();
		List<Object> shown = Screen.of((Canvas) Phone.current());
		// Both values must keep their sign and decimal in metric units.
		assertTrue(shown.toString(), shown.contains("Altitude: -430.5m") && shown.contains("Speed: -1.5m/s"));
	}
}
