package net.sourceforge.bravazo.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import net.sourceforge.bravazo.mobile.utils.Geographic;
import net.sourceforge.bravazo.mobile.utils.InputTest;

/**
 * Maps: the maps list, the map view, View position, waypoints and click tracks from the canvas,
 * and the Finder, on the sample map that ships (id 1, 13.48-13.52 E, 51.48-51.52 N).
 */
public class MapsTest {
	private static final String SAMPLE = "Lindenberg sample map";
	private static final int POND = 0x0066ff, SQUARE = 0xcccccc, LABEL_BOX = 0xffff00, MEAL = 0xff8800,
			WAYPOINT = 0x00aaaa, TRACK = 0xff0000;

	@Before
	public void startProgram() throws Exception {
		Phone.start();
	}

	// ---- helpers

	private static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int[] center() throws Exception {
		return ((int[]) get(MapManager.getInstance(), "center")).clone();
	}

	/** @return the pixels the map paints now */
	private static int[] paint() {
		MapManager map = MapManager.getInstance();
		Phone.flush();
		Image img = Image.createImage(map.getWidth(), map.getHeight());
		map.paint(img.getGraphics());
		int[] px = new int[map.getWidth() * map.getHeight()];
		img.getRGB(px, 0, map.getWidth(), 0, 0, map.getWidth(), map.getHeight());
		return px;
	}

	private static int count(int[] px, int rgb) {
		int n = 0;
		for (int p : px) {
			n += (p & 0xffffff) == rgb ? 1 : 0;
		}
		return n;
	}

	private static void show(Displayable d) {
		Phone.display().setCurrent(d);
		Phone.flush();
	}

	/** Picks item i of the map's right soft key menu. */
	private static void menu(int i) {
		Phone.key(Phone.SOFT_RIGHT);
		for (int k = 0; k < i; k++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
	}

	private static MenuList mapsList() {
		return (MenuList) Phone.open(1, 2);
	}

	private static int indexOf(List list, String name) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(name)) {
				return i;
			}
		}
		throw new AssertionError("not listed: " + name);
	}

	/** Opens the maps list and toggles the sample map, then leaves with Back (which saves). */
	private static void toggleSampleMap() {
		toggleMap(SAMPLE);
	}

	private static void toggleMap(String name) {
		MenuList list = mapsList();
		list.setSelectedIndex(indexOf(list, name), true);
		Phone.command(Texts.CMD_ACTIVATION);
		Phone.command(Texts.CMD_BACK);
	}

	private static void select(List list, int index) throws Exception {
		list.setSelectedIndex(index, true);
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		((CommandListener) m.invoke(list)).commandAction(List.SELECT_COMMAND, list);
		Phone.flush();
	}

	private static String[] strings(List list) {
		String[] s = new String[list.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = list.getString(i);
		}
		return s;
	}

	private static String text(Form form) {
		String s = "";
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) {
				s += ((StringItem) form.get(i)).getText() + "\n";
			}
		}
		return s;
	}

	/** Map > View position with the given fields; returns the screen then shown. */
	private static Displayable viewPosition(String lat, String lon, String zoom) {
		Form form = (Form) Phone.open(0, 2);
		((TextField) form.get(0)).setString(lat);
		((TextField) form.get(1)).setString(lon);
		((TextField) form.get(2)).setString(zoom);
		Phone.command(Texts.CMD_OK);
		return Phone.current();
	}

	/** @return the meta record of a map of one level of 0.01 degree squares, 13.6 E to east */
	private static byte[] meta(String name, int east) throws Exception {
		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(meta);
		out.writeUTF(name);
		out.writeInt(1); // levels
		out.writeInt(0); // no name index
		out.writeInt(1360000);
		out.writeInt(east);
		out.writeInt(5150000);
		out.writeInt(5151000);
		out.writeInt(1000);
		out.writeInt(1000);
		out.writeInt(0); // size unknown
		return meta.toByteArray();
	}

	/** @return the records in all map record stores */
	private static int mapRecords() throws Exception {
		int n = 0;
		for (String name : RecordStore.listRecordStores()) {
			if (name.startsWith(StorageSystem.RS_MAPS)) {
				RecordStore rs = RecordStore.openRecordStore(name, false);
				n += rs.getNumRecords();
				rs.closeRecordStore();
			}
		}
		return n;
	}

	/** A meal point of a map page. */
	private static void meal(DataOutputStream out, String name, int x, int y) throws Exception {
		out.writeByte(1);
		out.writeShort(0x10);
		out.writeUTF(name);
		out.writeInt(x);
		out.writeInt(y);
	}

	private static void addRmsMap(int id, String name) throws Exception {
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		meal(new DataOutputStream(page), "Harbour Inn", 1360500, 5150500);
		addRmsMap(id, name, page.toByteArray());
	}

	/** Stores a map in RMS as a map received over Bluetooth is stored: one level, one page. */
	private static void addRmsMap(int id, String name, byte[] page) throws Exception {
		StorageSystem ss = StorageSystem.getInstance();
		ss.addMapStart(id, meta(name, 1361000));
		ss.addMapData(0, 1360000, 5150000, page);
		ss.addMapFinish(true);
	}

	// ---- jobs

	@Test
	public void mapsListShowsDetailsSavesActivationAndDeletesRmsMapsOnly() throws Exception {
		toggleSampleMap();
		assertArrayEquals(new int[] {1}, MenuList.getActiveMaps());

		// a map arriving later must not shift the saved activation to another map
		addRmsMap(2, "Harbour");
		MenuList list = mapsList();
		assertEquals(2, list.size());
		int sample = indexOf(list, SAMPLE);
		assertSame(get(list, "active_lock"), list.getImage(sample));
		assertSame(get(list, "checker_off"), list.getImage(indexOf(list, "Harbour")));

		list.setSelectedIndex(sample, true);
		Phone.command(Texts.CMD_DETAILS);
		String details = text((Form) Phone.current());
		assertTrue(details, details.contains(Texts.MENU_LIST_FULL_NAME + ": " + SAMPLE));
		assertTrue(details, details.contains(Texts.MENU_LIST_ZOOM_LEVELS + ": 2"));
		assertTrue(details, details.contains(Texts.COMPASS_WEST_SIGN + ": " + Geographic.getStringDegrees(1348000, 0)));
		assertTrue(details, details.contains(Texts.COMPASS_NORTH_SIGN + ": " + Geographic.getStringDegrees(5152000, 0)));
		assertTrue(details, details.matches("(?s).*" + Texts.MENU_LIST_FILE_SIZE + ": [1-9][0-9]*\n.*"));
		assertTrue(details, details.contains(Texts.MENU_LIST_STORAGE + ": " + Texts.MENU_LIST_JAR));
		Phone.command(Texts.CMD_BACK);

		// the JAR map stays; the RMS map goes, and the JAR map keeps its icon
		Phone.command(Texts.CMD_DELETE);
		assertEquals(Texts.ERR_DEL_MAP_FORBID, ((Alert) Phone.current()).getString());
		show(list);
		list.setSelectedIndex(indexOf(list, "Harbour"), true);
		Phone.command(Texts.CMD_DELETE);
		assertArrayEquals(new String[] {SAMPLE}, strings(list));
		assertSame(get(list, "active_lock"), list.getImage(0));
		Phone.command(Texts.CMD_BACK);

		Phone.restart();
		assertArrayEquals(new int[] {1}, MenuList.getActiveMaps());
		assertEquals(1, StorageSystem.getInstance().getAvailableMaps().ids.length);

		// Back from a maps list without maps saves nothing active
		show(new MenuList("", new StorageList(0), MenuList.TYPE_MAPS));
		Phone.command(Texts.CMD_BACK);
		int[] active = MenuList.getActiveMaps();
		assertTrue(active == null || active.length == 0);
	}

	@Test
	public void cancelledAndIncompleteUploadsLeaveNoRecords() throws Exception {
		StorageSystem ss = StorageSystem.getInstance();
		ss.addMapStart(2, meta("Harbour", 1362000));
		ss.addMapData(0, 1360000, 5150000, new byte[] {1});
		ss.addMapFinish(false);
		assertEquals("cancelled", 0, mapRecords());

		// the first of the two pages missing: the level's list of pages cannot be stored
		ss.addMapStart(2, meta("Harbour", 1362000));
		ss.addMapData(0, 1361000, 5150000, new byte[] {1});
		try {
			ss.addMapFinish(true);
			fail("stored without its first page");
		} catch (StorageSystemException e) {
		}
		assertEquals("incomplete", 0, mapRecords());
		assertFalse(ss.maps.containsKey(2));
	}

	@Test
	public void viewPositionShowsTheMapThereAtTheZoomAndRefusesBadInput() throws Exception {
		assertEquals(Texts.ERR_BAD_INPUT, ((Alert) viewPosition("north", "13.5", "0")).getString());
		assertEquals(Texts.ERR_BAD_INPUT, ((Alert) viewPosition("51.5", "13.5", "")).getString());
		assertTrue(viewPosition("51.5", "13.5", "0") instanceof MapManager);
		assertArrayEquals(new int[] {1350000, 5150000}, center());
		assertEquals(0, get(MapManager.getInstance(), "zoom"));
		assertEquals("no map active yet", 0, count(paint(), SQUARE));
		// FIRE after UP on the empty level menu forces no level
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);

		// activating the map shows it without moving the view
		toggleSampleMap();
		Phone.open(0, 0);
		int[] px = paint();
		assertTrue("areas at level 0", count(px, SQUARE) > 100);
		assertTrue("the label of a horizontal street", count(px, LABEL_BOX) > 20);
	}

	@Test
	public void mapViewPansZoomsPicksLevelsAndTogglesCoordinatesWindowsAndLock() throws Exception {
		toggleSampleMap();
		MapManager map = (MapManager) Phone.open(0, 0);
		map.setMapPosition(1350000, 5150000, false);
		// zoom 10 draws level 1, a single page that is also the westmost column
		assertTrue("level 1 areas", count(paint(), POND) > 10);
		assertEquals("level 1 has no squares", 0, count(paint(), SQUARE));

		// pans: 6 and right go east, 4 and left west, 2 and up north, 8 and down south
		int[] c = center();
		Phone.keys("6");
		Phone.key(Phone.RIGHT);
		assertTrue(center()[0] > c[0]);
		Phone.keys("44");
		Phone.key(Phone.LEFT);
		assertTrue(center()[0] < c[0]);
		Phone.keys("2");
		Phone.key(Phone.UP);
		assertTrue(center()[1] > c[1]);
		Phone.keys("88");
		Phone.key(Phone.DOWN);
		assertTrue(center()[1] < c[1]);

		// the left soft key forces level 0: "Auto" then "Level 0"
		map.setMapPosition(1350000, 5150000, false);
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertTrue("level 0 squares", count(paint(), SQUARE) > 0);
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);

		// * zooms in, # out
		Phone.keys("**********");
		assertEquals(0, get(map, "zoom"));
		assertTrue(count(paint(), SQUARE) > 100);
		Phone.keys("#");
		assertEquals(1, get(map, "zoom"));
		Phone.keys("*");

		// right soft key: Back, recording, coordinates, windows, lock
		menu(2);
		assertTrue("coordinate bar", count(paint(), 0x888888) > 100);
		menu(2);
		assertTrue("no coordinate bar", count(paint(), 0x888888) < 20);

		// shown windows shorten the map area, which grows as their font settles over the next
		// frames: its picture is drawn anew at each new height
		menu(3);
		for (int i = 0; i < 5; i++) {
			paint();
		}
		assertEquals(map.getHeight() - MapWindows.getInstance().getWindowHeight(), ((Image) get(map, "mapImage")).getHeight());
		menu(3);
		paint();
		assertEquals(map.getHeight(), ((Image) get(map, "mapImage")).getHeight());

		// lock: keys do nothing until * and OK
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		assertEquals(Texts.LOCK_KEYBOARD_LOCKED, ((Alert) Phone.current()).getString());
		show(map);
		c = center();
		Phone.keys("6");
		assertArrayEquals(c, center());
		show(map);
		Phone.keys("*");
		Phone.command(Texts.CMD_OK);
		Phone.waitFor(() -> Phone.current() instanceof Alert
				&& Texts.LOCK_KEYBOARD_UNLOCKED.equals(((Alert) Phone.current()).getString()), 3000);
		show(map);
		Phone.keys("6");
		assertNotEquals(c[0], center()[0]);
	}

	@Test
	public void canvasStoresAWaypointAndAClickTrackShownInListsAndOnTheMap() throws Exception {
		toggleSampleMap();
		// a latitude where the cosine of a zero angle comes out above 1
		viewPosition("51.48063", "13.49", "0");
		int teal = count(paint(), WAYPOINT), red = count(paint(), TRACK);

		Phone.keys("5");
		Form form = (Form) Phone.current();
		assertEquals(Texts.UNI_WAYPOINT, form.getTitle());
		((TextField) form.get(2)).setString("Well");
		Phone.command(Texts.CMD_SAVE);
		assertTrue(Phone.current() instanceof MapManager);
		assertTrue(count(paint(), WAYPOINT) > teal + 5);

		// 9 twice on one spot, once further east: the length counts no NaN from the repeated point
		Phone.keys("9969");
		Phone.key(Phone.FIRE);
		form = (Form) Phone.current();
		assertEquals(Texts.UNI_TRACK, form.getTitle());
		assertTrue(text(form), text(form).contains(Texts.REC_POINTS_COUNT + ": 3"));
		assertTrue(text(form), !text(form).contains(Texts.UNI_LENGTH + ": 0.0"));
		((TextField) form.get(2)).setString("Path");
		Phone.command(Texts.CMD_SAVE);
		assertTrue(count(paint(), TRACK) > red + 50);

		assertArrayEquals(new String[] {"Well"}, strings((List) Phone.open(1, 0)));
		assertArrayEquals(new String[] {"Path"}, strings((List) Phone.open(1, 1)));
	}

	@Test
	public void finderSearchesByNameAndDistanceAndOpensResults() throws Exception {
		Form form = (Form) Phone.open(2, 0);
		((TextField) form.get(0)).setString("main");
		Phone.command(Texts.CMD_OK);
		assertEquals(Texts.FINDER_MUST_ACTIVE_MAP, ((Alert) Phone.current()).getString());
		// activated and deactivated again: still no active map
		toggleSampleMap();
		toggleSampleMap();
		show(form);
		Phone.command(Texts.CMD_OK);
		assertEquals(Texts.FINDER_MUST_ACTIVE_MAP, ((Alert) Phone.current()).getString());
		toggleSampleMap();

		show(form);
		Phone.command(Texts.CMD_OK);
		assertArrayEquals(new String[] {"MAIN SQUARE", "MAIN STATION", "MAIN STREET"}, strings((List) Phone.current()));
		// a partial name, typed with accents and spaces
		show(form);
		((TextField) form.get(0)).setString(" M\u00e1in Sq");
		Phone.command(Texts.CMD_OK);
		assertArrayEquals(new String[] {"MAIN SQUARE"}, strings((List) Phone.current()));
		// selected, it is shown at a level that draws it
		select((List) Phone.current(), 0);
		assertTrue(count(paint(), SQUARE) > 100);

		// restricted to transport
		show(form);
		((TextField) form.get(0)).setString("main");
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		form.get(1).notifyStateChanged();
		((ChoiceGroup) form.get(2)).setSelectedIndex(4, true);
		Phone.command(Texts.CMD_OK);
		List results = (List) Phone.current();
		assertArrayEquals(new String[] {"MAIN STATION"}, strings(results));

		Phone.command(Texts.CMD_DETAILS);
		String details = text((Form) Phone.current());
		assertTrue(details, details.contains("MAIN STATION"));
		assertTrue(details, details.contains("Railway station"));
		int units = VariableStorage.getInstance().getIntegerVariable("Bravazo", "positionUnits");
		assertTrue(details, details.contains(Geographic.getStringDegrees(5149500, 2 | units)));
		Phone.command(Texts.CMD_BACK);
		select(results, 0);
		assertTrue(Phone.current() instanceof MapManager);
		assertArrayEquals(new int[] {1350500, 5149500}, center());

		// by distance from the centre of the town, meals: nearest first
		form = (Form) Phone.open(2, 1);
		((TextField) form.get(0)).setString("1000");
		((TextField) form.get(1)).setString("51.5");
		((TextField) form.get(2)).setString("13.5");
		((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
		Phone.command(Texts.CMD_OK);
		assertArrayEquals(new String[] {"GOLDEN LION", "CAFE CENTRAL"}, strings((List) Phone.current()));
		show(form);
		((TextField) form.get(0)).setString("5000");
		Phone.command(Texts.CMD_OK);
		assertArrayEquals(new String[] {"GOLDEN LION", "CAFE CENTRAL", "MILL INN"}, strings((List) Phone.current()));
	}

	// ---- faults the jobs rest on

	@Test
	public void pageCacheDrawsThePagesWhereTheyBelong() throws Exception {
		toggleSampleMap();
		VariableStorage.getInstance().setIntegerVariable(MapManager.VS_PREFIX, MapManager.VS_CACHE, 1);
		Phone.restart();
		// first the south edge (pages cached from exact page corners), then an inn 600 north of it
		viewPosition("51.482", "13.485", "0");
		paint();
		viewPosition("51.486", "13.485", "0");
		assertTrue("the inn's icon", count(paint(), MEAL) > 5);
		// caching turned off in Set display: the cached pages are closed
		Form form = (Form) Phone.open(0, 1);
		((ChoiceGroup) form.get(4)).setSelectedIndex(0, false);
		Phone.command(Texts.CMD_SAVE);
		assertTrue(StorageSystem.getInstance().openFiles.isEmpty());
	}

	@Test
	public void finderByDistanceKeepsTheNearestOfMoreThanAHundredPoints() throws Exception {
		// 100 meals 70-140 m east of the centre, one 280 m east, then two 7 and 3 m east
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(page);
		for (int i = 0; i < 100; i++) {
			meal(out, "P" + i, 1360600 + i, 5150500);
		}
		meal(out, "Far", 1360900, 5150500);
		meal(out, "Near", 1360510, 5150500);
		meal(out, "Nearer", 1360505, 5150500);
		addRmsMap(2, "Harbour", page.toByteArray());
		toggleMap("Harbour");

		Form form = (Form) Phone.open(2, 1);
		((TextField) form.get(0)).setString("1000");
		((TextField) form.get(1)).setString("51.505");
		((TextField) form.get(2)).setString("13.605");
		((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
		Phone.command(Texts.CMD_OK);
		String[] names = strings((List) Phone.current());
		assertArrayEquals(new String[] {"NEARER", "NEAR", "P0"}, java.util.Arrays.copyOf(names, 3));
	}

	@Test
	public void navigatingATrackRightAfterStartAndZeroFollowingTheGps() throws Exception {
		VariableStorage vs = VariableStorage.getInstance();
		vs.setIntegerVariable("GPSProvider", "simulatorCenterX", 1350000);
		vs.setIntegerVariable("GPSProvider", "simulatorCenterY", 5150000);
		vs.setIntegerVariable("GPSProvider", "simulatorRadius", 100);
		vs.setIntegerVariable("GPSProvider", "simulatorSpeed", 500);
		vs.setIntegerVariable("GPSProvider", "type", 4);
		Track track = new Track(true);
		track.coordsX.addElement(new Integer(1349000));
		track.coordsY.addElement(new Integer(5149000));
		track.coordsX.addElement(new Integer(1351000));
		track.coordsY.addElement(new Integer(5151000));
		track.label = "Walk";
		StorageSystem.getInstance().addTrack(track);
		Phone.restart();

		// the map is made by this command, before any fix has come
		List tracks = (List) Phone.open(1, 1);
		tracks.setSelectedIndex(0, true);
		Phone.command(Texts.CMD_NAVIGATE);
		MapManager map = (MapManager) Phone.current();

		Object first = map.lastLocation;
		Phone.waitFor(() -> map.lastLocation != first, 10000);
		Phone.keys("66");
		Phone.keys("0");
		assertEquals(map.lastLocation.getLongitude(), center()[0], 200);
		assertEquals(map.lastLocation.getLatitude(), center()[1], 200);
	}

	@Test
	public void distancesOfIdenticalPointsAndRoundedValues() {
		// 51.48063 is a latitude where the cosine of the zero angle comes out above 1 (the plain
		// distance of such points is checked through the click track)
		assertEquals(0.0, Geographic.distance(13.5, 51.48063, 0, 13.5, 51.48063, 0), 0.0);
		assertEquals("6.0km", Geographic.getStringDistance(599600, Geographic.KILOMETERS));
		assertEquals("40.0km/h", Geographic.getStringSpeed(1111, Geographic.KMPH));
		assertEquals("the distance the finder shows is taken back", 100000,
			InputTest.distanceConvertor(Geographic.getStringDistance(100000, 0x10 | Geographic.METERS), Geographic.METERS));
	}
}
