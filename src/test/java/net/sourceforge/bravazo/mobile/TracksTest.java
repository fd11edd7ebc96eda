/*
 * These tests drive the whole program through Phone's keys and commands, store waypoints and
 * tracks through StorageSystem, and read the outcome from forms, from private MapManager fields
 * via GpsTest.field, and from what GpsTest.Screen records of a paint. All tests share one running
 * program: startProgram selects the location API GPS once. The tests that load a fixed fix with
 * GpsTest.fix select it again, so later tests get the moving fixes back.
 */
package net.sourceforge.bravazo.mobile;

import static net.sourceforge.bravazo.mobile.GpsTest.field;
import static net.sourceforge.bravazo.mobile.GpsTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.bravazo.mobile.GPS.GPSLocation;
import net.sourceforge.bravazo.mobile.GPS.GPSProvider;
import net.sourceforge.bravazo.mobile.utils.Geographic;

/**
 * Recording a track, the waypoint and track lists of Manager, navigation and the track profile;
 * positions come from the location API stand-in (stubs/data/fixes.txt: due north along 11.51667 E).
 */
public class TracksTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		// Must come before chooseGps: the location provider reads the file named by this property
		// when it is created, and it is created as null when the property is absent.
		System.setProperty("location.fixes", new File("stubs/data/fixes.txt").getAbsolutePath());
		Phone.start();
		GpsTest.chooseGps(Texts.MENU_GPS_LAPI, GPSProvider.GPS_LAPI);
	}

	/** Stores a track as received ones are stored: points 0.001 degree apart due north. */
	private static void addTrack(String label, boolean drawn, int... altitudes) throws Exception {
		Track t = new Track(drawn);
		t.label = label;
		for (int i = 0; i < altitudes.length; i++) {
			// Coordinates are in hundred-thousandths of a degree, so 1152000 is 11.52 E, the first
			// Y is 48.12 N, and each step of 100 is 0.001 degree of latitude.
			t.coordsX.addElement(new Integer(1152000));
			t.coordsY.addElement(new Integer(4812000 + 100 * i));
			// Drawn tracks get no altitudes or times, so for them the altitudes argument only sets
			// the number of points.
			if (!drawn) {
				t.altitudes.addElement(new Integer(altitudes[i]));
				// Points are 65 s apart, so six points span 5 × 65 = 325 s, which the details show
				// as 0:05:25.
				t.times.addElement(new Long(1000000000000L + 65000L * i));
			}
		}
		StorageSystem.getInstance().addTrack(t);
	}

	private static String details() {
		Phone.command(Texts.CMD_DETAILS);
		return ((StringItem) ((Form) Phone.current()).get(0)).getText();
	}

	/** @return the number after "label: " in a text */
	private static double number(String text, String label) {
		// The text is taken from just after the label to the end of that line. The regex then
		// keeps the first run of digits and dots, so ": 745 m" gives 745; a minus sign is not
		// kept.
		String s = text.substring(text.indexOf(label) + label.length()).split("\n")[0];
		return Double.parseDouble(s.replaceAll("^[^0-9]*([0-9.]+).*$", "$1"));
	}

	private static List<int[]> profileLines(TrackProfile p) throws Exception {
		List<int[]> lines = new ArrayList<>();
		for (Object o : GpsTest.Screen.of(p)) {
			// Only int[] draw records are kept, and among them those whose entry 2 equals the
			// profile's width are dropped.
			if (o instanceof int[] && ((int[]) o)[2] != p.getWidth()) {
				lines.add((int[]) o);
			}
		}
		return lines;
	}

	@Test
	public void recordingStoresPointsAndTimesAndResumesAfterRestart() throws Exception {
		MapManager mm = (MapManager) Phone.open(0, 0);
		// On the map, SOFT_RIGHT, DOWN and FIRE pick the popup entry that starts recording here
		// and ends it at the second use.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		((TextField) ((Form) Phone.current()).get(0)).setString("walk");
		Phone.command(Texts.CMD_OK);
		assertTrue(mm.isRecordingTrack);
		GpsTest.nextFix();
		GpsTest.nextFix();
		// The restart happens while recording, so the next assertion checks that the recording
		// flag survives it and that fixes keep being appended.
		Phone.restart();
		assertTrue("resumed", MapManager.getInstance().isRecordingTrack);
		GpsTest.nextFix();
		Phone.open(0, 0);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertFalse(MapManager.getInstance().isRecordingTrack);
		MenuList l = list(1, "walk", null);
		// The list's row index is mapped to a storage id through the list's sl field.
		Track t = StorageSystem.getInstance().getTrack(((StorageList) field(l, MenuList.class, "sl")).ids[l.getSelectedIndex()]);
		assertTrue("points before and after the restart", t.coordsY.size() >= 3);
		for (int i = 0; i < t.coordsY.size(); i++) {
			// Y is turned into a step count k of 30 units. For example, y = 4811790 gives k = 2,
			// which expects altitude 54660 within 1.
			int k = (((Integer) t.coordsY.elementAt(i)).intValue() - 4811730) / 30;
			assertEquals(54540 + 60 * k, ((Integer) t.altitudes.elementAt(i)).intValue(), 1);
			assertEquals(1151667, ((Integer) t.coordsX.elementAt(i)).intValue());
			// Times must strictly increase, including across the restart.
			assertTrue(i == 0 || ((Long) t.times.elementAt(i)).longValue() > ((Long) t.times.elementAt(i - 1)).longValue());
		}
	}

	@Test
	public void waypointsListSelectDetailsEditDeleteAndMarkedDelete() throws Exception {
		GpsTest.storeWaypoint("48.2", "11.6", "alpha");
		GpsTest.storeWaypoint("48.3", "11.7", "beta");
		GpsTest.storeWaypoint("48.4", "11.8", "gamma");
		list(0, "alpha", null);
		Phone.key(Phone.FIRE);
		int[] center = (int[]) field(MapManager.getInstance(), MapManager.class, "center");
		// FIRE on a waypoint centres the map on it: 48.2 N, 11.6 E becomes 4820000, 1160000.
		assertEquals(1160000, center[0]);
		assertEquals(4820000, center[1]);
		list(0, "alpha", null);
		String before = details();
		assertTrue(before, before.contains(Texts.UNI_LEGEND + ": alpha legend"));
		int units = VariableStorage.getInstance().getIntegerVariable("Bravazo", "positionUnits");
		assertTrue(before, before.contains(Geographic.getStringDegrees(4820000, units | 2)));
		// Sleeping past a second makes any rewrite of the waypoint's time on save show up as a
		// different time text.
		Thread.sleep(1100);
		MenuList l = list(0, "alpha", Texts.CMD_EDIT);
		Form edit = (Form) Phone.current();
		assertEquals(Texts.MENU_LIST_EDIT_WAYPOINT, edit.getTitle());
		((TextField) edit.get(0)).setString("alpha2");
		((TextField) edit.get(1)).setString("moved");
		Phone.command(Texts.CMD_SAVE);
		list(0, "alpha2", null);
		String after = details();
		assertTrue(after, after.contains(Texts.UNI_LEGEND + ": moved"));
		assertEquals("the time stays", before.substring(before.indexOf(Texts.UNI_TIME)),
				after.substring(after.indexOf(Texts.UNI_TIME)));
		l = list(0, "beta", Texts.CMD_DELETE);
		assertFalse(names(l).contains("beta"));
		assertTrue(names(l).contains("gamma"));
		List<String> kept = names(l);
		try {
			StorageSystem.getInstance().deleteWaypoint(1); // no waypoint starts there
			fail("deleted");
		} catch (StorageSystemException e) {
		}
		l = list(0, "gamma", null);
		assertEquals(kept, names(l));
		// Every row is marked, so deleting the marked ones must empty the list.
		for (int i = 0; i < l.size(); i++) {
			l.setSelectedIndex(i, true);
			Phone.command(Texts.CMD_MARK);
		}
		Phone.command(Texts.CMD_DELETE_MARKED);
		assertEquals(0, l.size());
		assertNull("nothing to edit", Phone.findCommand(l, Texts.CMD_EDIT));
	}

	@Test
	public void tracksListDetailsEditProfileAndDelete() throws Exception {
		addTrack("hill", false, 10000, 20000, 30000, 40000, 50000, 60000);
		addTrack("drawn", true, 0, 0, 0);
		list(1, "hill", null);
		String d = details();
		// 5 steps of 0.001 degree of latitude (111.2 m) and 100 m up
		assertEquals(5 * Math.hypot(111.23, 100), number(d, Texts.UNI_LENGTH), 15);
		assertTrue(d, d.contains(Texts.REC_START_TIME + ": " + Geographic.timeToString(1000000000000L)));
		assertTrue(d, d.contains(Texts.UNI_TIME + ": 0:05:25"));
		list(1, "hill", null);
		Phone.key(Phone.FIRE);
		int[] center = (int[]) field(MapManager.getInstance(), MapManager.class, "center");
		// The map centre lies within 10 of 4812250, midway between the first Y, 4812000, and the
		// last, 4812500.
		assertEquals("shown on the map", 4812250, center[1], 10);
		list(1, "drawn", null);
		d = details();
		// Three drawn points give two steps of 0.001 degree of latitude.
		assertEquals(222.45, number(d, Texts.UNI_LENGTH), 0.005);
		assertFalse(d.contains(Texts.REC_START_TIME));
		list(1, "drawn", Texts.CMD_PROFILE);
		// A drawn track has no altitudes, so asking for its profile shows an alert.
		assertEquals(Texts.ERR_NO_TRACK_PROFILE, ((Alert) Phone.current()).getString());
		list(1, "drawn", Texts.CMD_EDIT);
		assertEquals(Texts.MENU_LIST_EDIT_TRACK, Phone.current().getTitle());
		list(1, "hill", Texts.CMD_PROFILE);
		TrackProfile p = (TrackProfile) Phone.current();
		int mid = p.getHeight() / 2;
		assertEquals(mid - 10, profileLines(p).get(0)[1]);
		Phone.key(Phone.RIGHT);
		assertEquals("scrolled", -3, profileLines(p).get(0)[0]);
		Phone.key('5');
		Phone.key(Phone.LEFT);
		List<int[]> merged = profileLines(p);
		assertEquals("pairs merged", 2, merged.size());
		// After '5' and LEFT the six points are averaged in pairs. That gives three values, 150,
		// 350 and 550 m, joined by two lines; the first runs from mid − 15 to mid − 35.
		assertEquals("mean of 100 and 200 m", mid - 15, merged.get(0)[1]);
		assertEquals(mid - 35, merged.get(0)[3]);
		// Twelve UP presses enlarge the vertical scale until the first merged value of 150 m lies
		// 15000 pixels above the middle.
		for (int i = 0; i < 12; i++) {
			Phone.key(Phone.UP);
		}
		assertEquals(mid - 15000, profileLines(p).get(0)[1]);
		// FIRE leaves the profile, returning to the track list.
		Phone.key(Phone.FIRE);
		MenuList l = list(1, "drawn", Texts.CMD_DELETE);
		assertFalse(names(l).contains("drawn"));
		assertTrue(names(l).contains("hill"));
		// deleting the tracks one by one leaves nothing to edit
		while (l.size() > 0) {
			l.setSelectedIndex(0, true);
			Phone.command(Texts.CMD_DELETE);
		}
		assertNull("nothing to edit", Phone.findCommand(l, Texts.CMD_EDIT));
	}

	@Test(timeout = 60000)
	public void aTrackSelectedBeforeTheMapWasShownFitsTheScreen() throws Exception {
		// Three hundred zero altitudes make a drawn track of 300 points, about 0.3 degree long.
		addTrack("long", true, new int[300]);
		// Restarting first makes the track get chosen before any map has been shown.
		Phone.restart();
		int zoom = (Integer) field(MapManager.getInstance(), MapManager.class, "zoom");
		list(1, "long", null);
		Phone.key(Phone.FIRE);
		assertTrue("zoomed out as # does", (Integer) field(MapManager.getInstance(), MapManager.class, "zoom") > zoom);
		MenuList l = list(1, "long", Texts.CMD_DELETE);
		// Deleting from the last row down keeps the indices of the rows still to delete valid.
		for (int i = l.size() - 1; i >= 0; i--) {
			l.setSelectedIndex(i, true);
			Phone.command(Texts.CMD_DELETE);
		}
		assertNull("nothing to send", Phone.findCommand(l, Texts.CMD_SEND));
		assertNull("no profile", Phone.findCommand(l, Texts.CMD_PROFILE));
	}

	private static List<String> names(MenuList l) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < l.size(); i++) {
			names.add(l.getString(i));
		}
		return names;
	}

	/** Navigates along a stored track; @return the map's info line once three paints followed it */
	private static String navigate(String label) throws Exception {
		list(1, label, Texts.CMD_NAVIGATE);
		mapInfo();
		mapInfo();
		return mapInfo();
	}

	/** @return the strings of the map's info line */
	private static String mapInfo() throws Exception {
		StringBuilder sb = new StringBuilder();
		// Only the strings drawn in one recorded paint of the map are collected, one per line.
		for (Object o : GpsTest.Screen.of(MapManager.getInstance())) {
			if (o instanceof String) {
				sb.append(o).append('\n');
			}
		}
		return sb.toString();
	}

	@Test
	public void navigationShowsAzimuthAndDistanceAndFollowsATrack() throws Exception {
		GpsTest.storeWaypoint("48", "11.51667", "south");
		list(0, "south", Texts.CMD_NAVIGATE);
		GPSLocation at = GpsTest.nextFix();
		String info = mapInfo();
		// The waypoint lies on the same meridian as the fixes but further south, so the azimuth
		// must be close to 180.
		assertEquals("due south", 180, number(info, Texts.UNI_AZIMUTH_SHORT), 3);
		// 0.1173 to 0.1179 degree of latitude: 13.0 to 13.1 km
		assertEquals((at.getLatitude() - 4800000) * 0.00111226, number(info, Texts.UNI_DISTANCE_SHORT), 0.05);
		// windows shown, the first one set to the distance to the target: its five digits are drawn
		for (int key : new int[] {Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, '1', Phone.DOWN, Phone.UP, Phone.FIRE}) {
			Phone.key(key);
		}
		for (int i = 0; i < 4; i++) {
			mapInfo(); // the windows' font settles
		}
		String digits = "";
		// Each drawn object that is one of the windows' digit images is replaced by its index.
		// Joined in drawing order, these spell the numbers the windows show.
		List<Object> numbers = Arrays.asList((Object[]) field(MapWindows.getInstance(), MapWindows.class, "numbers"));
		for (Object o : GpsTest.Screen.of(MapManager.getInstance())) {
			digits += numbers.contains(o) ? "" + numbers.indexOf(o) : "";
		}
		assertTrue(digits, digits.matches("13[0-9]{3}54[0-9]"));
		// The same key path as before switches the windows off again.
		for (int key : new int[] {Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE}) {
			Phone.key(key);
		}
		addTrack("north-east", true, 0, 0, 0);
		info = navigate("north-east");
		assertEquals("aims at the first point ahead", 0, field(MapManager.getInstance(), MapManager.class,
				"navigationTrackPoint"));
		int az = (int) number(info, Texts.UNI_AZIMUTH_SHORT);
		assertTrue(info, az > 30 && az < 80);
	}

	@Test
	public void trackNavigationHeadingJustWestOfNorthAimsAtTheNearPoint() throws Exception {
		GpsTest.fix("48.111, 11.51883, 0, 350, 0"); // 1 km south of the track, which lies at azimuth 5
		addTrack("ahead", true, 0, 0, 0);
		// The course 35000 is 350 degrees in hundredths. Waiting for it makes sure the map holds
		// the fixed fix before navigation starts.
		Phone.waitFor(() -> MapManager.getInstance().lastLocation.getCourse() == 35000, 5000);
		navigate("ahead");
		Object aim = field(MapManager.getInstance(), MapManager.class, "navigationTrackPoint");
		// The GPS is reselected before asserting, so a failure does not leave the fixed fix in
		// place for the other tests.
		GpsTest.chooseGps(Texts.MENU_GPS_LAPI, GPSProvider.GPS_LAPI);
		assertEquals("the near point", 0, aim);
	}

	@Test
	public void trackNavigationAimsAtTheNearestPointMoreThanHalfADegreeAway() throws Exception {
		GpsTest.fix("49.50000, 14.00000, 300.0, 0.0, 3.0");
		Track t = new Track(true);
		t.label = "far";
		t.coordsX.addElement(new Integer(1400000)); // 50 km due north
		t.coordsY.addElement(new Integer(4995000));
		t.coordsX.addElement(new Integer(1430000)); // 61 km at azimuth 21
		t.coordsY.addElement(new Integer(5000000));
		StorageSystem.getInstance().addTrack(t);
		// 4950000 is the fix's 49.5 N. Waiting for it makes sure navigation starts from the fixed
		// fix and not from one out of the fix file.
		Phone.waitFor(() -> MapManager.getInstance().lastLocation.getLatitude() == 4950000, 5000);
		String info = navigate("far");
		GpsTest.chooseGps(Texts.MENU_GPS_LAPI, GPSProvider.GPS_LAPI);
		// Azimuth 0 shows that the first point, due north, is the aim, even though the second
		// point is further along the track.
		assertEquals(info, 0, (int) number(info, Texts.UNI_AZIMUTH_SHORT));
	}
}
