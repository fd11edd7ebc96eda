/*
 * Drives the running program through the Phone helper from its main menu: the start screen, moving
 * between tabs and items by key, opening each menu item, the keyboard lock, formatting and exit.
 * Phone.start runs once for the whole class, so all tests share one program and one menu
 * singleton, and each test puts the menu back on the display with menu() before pressing keys.
 * Format and Exit change lasting state, so the format test checks storage across a Phone.restart,
 * and the exit test calls Phone.start again to leave a running program behind it.
 */
package net.sourceforge.bravazo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, the main menu's keys and drawer, and Manager > Format all data.
 */
public class StartTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		Phone.start();
	}

	/**
	 * Returns the same singleton each time, so the selected tab and item carry over from whatever
	 * ran before; Phone.flush runs after setCurrent so that key presses which follow reach the
	 * menu.
	 */
	private static Menu menu() {
		Phone.display().setCurrent(Menu.getInstance());
		Phone.flush();
		return Menu.getInstance();
	}

	@Test
	public void startShowsTheMainMenuWithItsFiveTabs() {
		assertTrue(Phone.current() instanceof Menu);
		Menu menu = menu();
		for (int tab = 0; tab < 5; tab++) {
			menu.setSelectedTab((byte) tab);
			assertEquals(tab, menu.getSelectedTab());
		}
		// Tab 5 is one past the last tab (0 to 4) and must come back to 0.
		menu.setSelectedTab((byte) 5);
		assertEquals("tabs wrap after the fifth", 0, menu.getSelectedTab());
	}

	@Test
	public void keysPickTabsAndItemsAndOpenThem() {
		Menu menu = menu();
		// "*3" selects tab 2; RIGHT then gives 3, and two LEFT presses give 1.
		Phone.keys("*3");
		assertEquals(2, menu.getSelectedTab());
		Phone.key(Phone.RIGHT);
		assertEquals(3, menu.getSelectedTab());
		Phone.key(Phone.LEFT);
		Phone.key(Phone.LEFT);
		assertEquals(1, menu.getSelectedTab());
		Phone.key(Phone.DOWN);
		assertEquals(1, menu.getSelectedIndex());
		// From item 1, two UP presses go to item 0 and then wrap to item 4, the last of this tab's
		// five items.
		Phone.key(Phone.UP);
		Phone.key(Phone.UP);
		assertEquals("items wrap", 4, menu.getSelectedIndex());
		// Finder: # 1 opens search by name
		Phone.keys("*3#1");
		Displayable d = Phone.current();
		assertEquals(Texts.FINDER_SEARCH_BY_NAME, d.getTitle());
		// fire opens the item under the cursor: Manager > Format all data asks first
		menu = menu();
		Phone.keys("*2");
		// On the tab chosen by "*2", FIRE on item 4 brings up the formatting question.
		menu.setSelectedItem((short) 4);
		Phone.key(Phone.FIRE);
		assertEquals(Texts.FORMATTING_QUESTION, ((Message) Phone.current()).getTitle());
		// SOFT_RIGHT answers No, so nothing is deleted here.
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue("No returns to the menu", Phone.current() instanceof Menu);
	}

	@Test
	public void everyItemOpensItsScreen() {
		// Number of items on each tab, indexed by tab; e.g. tab 3 has 8, so items 0 to 7 are
		// opened.
		int[] items = {6, 5, 2, 8, 4};
		for (int tab = 0; tab < items.length; tab++) {
			for (int item = 0; item < items[tab]; item++) {
				if (tab == 1 && item >= 3) {
					continue; // Receive data and Format have tests of their own
				}
				Displayable d = Phone.open(tab, item);
				assertTrue(tab + "/" + item + " opens a screen", d != null && !(d instanceof Menu));
			}
		}
	}

	@Test
	public void lockHoldsTheKeysUntilStarAndOk() throws Exception {
		Menu menu = menu();
		menu.setSelectedTab((byte) 0);
		// On tab 0, SOFT_RIGHT, DOWN and FIRE lock the keyboard, as the alert text checked next
		// shows.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(Texts.LOCK_KEYBOARD_LOCKED, ((Alert) Phone.current()).getString());
		// Putting the menu back over the alert lets the next key reach the menu while it is still
		// locked.
		menu();
		Phone.key(Phone.RIGHT);
		assertEquals(Texts.LOCK_PRESS_STAR_AND_OK, ((Alert) Phone.current()).getString());
		assertEquals("locked keys do nothing", 0, menu.getSelectedTab());
		menu();
		Phone.key('*');
		assertEquals(Texts.LOCK_PRESS_OK, ((Alert) Phone.current()).getString());
		// '*' alone only brings up the prompt for OK; the OK command completes the unlock, and its
		// alert is awaited for up to 5000 ms.
		Phone.command(Texts.CMD_OK);
		Phone.waitFor(() -> Phone.current() instanceof Alert
			&& Texts.LOCK_KEYBOARD_UNLOCKED.equals(((Alert) Phone.current()).getString()), 5000);
		menu();
		Phone.key(Phone.RIGHT);
		assertEquals("unlocked", 1, menu.getSelectedTab());
		// the lock alert's timer leaves a screen opened after unlocking in place
		Displayable list = Phone.open(1, 2);
		// Waits Menu.LOCK ms so that any timer started by the lock alert has run out; the list
		// must still be current afterwards.
		Thread.sleep(Menu.LOCK);
		assertEquals(list, Phone.current());
	}

	@Test
	public void formatDeletesWaypointsTracksAndSettings() throws Exception {
		// One waypoint and one integer setting give formatting something to delete.
		StorageSystem.getInstance().addWaypoint(new Waypoint());
		VariableStorage.getInstance().setIntegerVariable("Test", "value", 7);
		menu();
		Phone.open(1, 4);
		// SOFT_LEFT answers Yes; formatting ends back on the menu, awaited for up to 10 seconds.
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> Phone.current() instanceof Menu, 10000);
		assertEquals(0, StorageSystem.getInstance().getAvailableWaypoints().names.length);
		assertEquals(VariableStorage.NONE, VariableStorage.getInstance().getVariableType("Test", "value"));
		// Written after formatting and read after a restart, so the value 8 must have been stored
		// rather than only held in memory.
		VariableStorage.getInstance().setIntegerVariable("Test", "value", 8);
		Phone.restart();
		assertEquals("settings written after formatting still save", 8,
			VariableStorage.getInstance().getIntegerVariable("Test", "value"));
	}

	@Test
	public void exitEndsTheProgram() throws Exception {
		menu();
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.FIRE);
		// Waits up to 5000 ms until the emulator's current MIDlet is no longer the program's
		// instance.
		Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != Bravazo.getInstance(), 5000);
		Phone.start();
	}
}
