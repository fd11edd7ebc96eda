/*
 * Drives the program's Bluetooth features end to end on BlueCove's emulator stack, all inside this
 * VM. startProgram starts the emulator server and makes this thread's stack the default one for
 * the program. It also starts a GPS device that plays an NMEA file on a device of its own, then
 * starts the program and stores the waypoints W1 and W2. Each test plays the far side (a sending
 * phone, a receiving phone or a map sender) as a Device job on a fresh emulator stack, steps in
 * lockstep with it through CountDownLatch steps, and watches the program through Phone's current
 * screen and the titles of shown messages. All tests share one running program and its storage, so
 * what one test stores stays visible to later ones.
 */
package net.sourceforge.bravazo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import net.sourceforge.bravazo.bluetooth.BtGpsDevice;
import net.sourceforge.bravazo.bluetooth.MapSender;
import net.sourceforge.bravazo.mobile.GPS.GPSLocation;
import net.sourceforge.bravazo.mobile.GPS.GPSProvider;
import net.sourceforge.bravazo.mobile.bt.BtServerConst;

/**
 * Bluetooth on BlueCove's emulator stack, all in this VM: the program is one device (its threads
 * use the default stack); phone A, the receiving phone, the GPS receiver and the map sender each
 * run on a thread with a stack of their own.
 */
public class BluetoothTest {
	/**
	 * Friendly name of the GPS device, assigned from that device's own thread when its job starts;
	 * choose() looks for this name in the program's device lists.
	 */
	static String gpsName;

	@BeforeClass
	public static void startProgram() throws Exception {
		// With a one-line emulator configuration the device inquiry is kept short; BlueCove is
		// pointed at the file through the property set two lines below.
		File emu = File.createTempFile("emu", ".properties");
		Files.write(emu.toPath(), "deviceInquiryDuration=1\n".getBytes());
		System.setProperty("bluecove.emulator.properties", emu.getPath());
		System.setProperty("bluecove.stack", "emulator");
		EmulatorTestsHelper.startInProcessServer();
		// Each thread may now carry its own stack; making this thread's stack the default puts
		// threads the program creates later on the program's device, not on a new one each.
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		BtGpsDevice gps = new BtGpsDevice("stubs/data/gps.nmea");
		// gps.run() keeps working on the device's thread, so this Device is never joined.
		onOtherDevice(() -> {
			gpsName = LocalDevice.getLocalDevice().getFriendlyName();
			gps.run();
		});
		Phone.start();
		StorageSystem ss = StorageSystem.getInstance();
		// W1 and W2 differ only in label and coordX; later tests pick them from lists by these
		// names.
		ss.addWaypoint(waypoint("W1", 1350000));
		ss.addWaypoint(waypoint("W2", 1360000));
	}

	/**
	 * Like Runnable but allowed to throw, so device jobs can call Bluetooth and stream methods
	 * directly.
	 */
	interface Job {
		void run() throws Exception;
	}

	/** Another device: a job on a thread with its own stack; join() rethrows its failure. */
	static class Device {
		final Thread thread;
		/**
		 * Written by the job's thread and read only after join() has waited on it.
		 */
		Throwable failure;

		Device(Job job) throws Exception {
			// runNewEmulatorStack starts the job at once on a new thread with its own stack, so
			// the job appears as a separate Bluetooth device.
			thread = EmulatorTestsHelper.runNewEmulatorStack(() -> {
				try {
					job.run();
				} catch (Throwable e) {
					failure = e;
				}
			});
		}

		/** Waits for a step of the job; on a timeout rethrows the job's failure. */
		void await(CountDownLatch step) throws Throwable {
			// Joining before failing lets a job that already failed report its own error instead
			// of a bare timeout.
			if (!step.await(20, TimeUnit.SECONDS)) {
				join();
				fail("timed out");
			}
		}

		void join() throws Throwable {
			// Waits at most 30 seconds; a stored failure is thrown before the liveness check, so a
			// job that crashed reports why.
			thread.join(30000);
			if (failure != null) {
				throw failure;
			}
			assertFalse("device still busy", thread.isAlive());
		}
	}

	static Device onOtherDevice(Job job) throws Exception {
		return new Device(job);
	}

	/**
	 * Every field except label and coordX is fixed, so tests can compare legend, coordY, altitude
	 * and time against these values after a transfer.
	 */
	static Waypoint waypoint(String label, int x) {
		Waypoint w = new Waypoint();
		w.label = label;
		w.legend = "spring";
		w.coordX = x;
		w.coordY = 5140000;
		w.altitude = 45000;
		w.time = 1200000000000L;
		return w;
	}

	static String shownText() {
		Displayable d = Phone.current();
		// Screens other than Message read as "", so waits on a message title simply keep polling.
		return d instanceof Message ? ((Message) d).getTitle() : "";
	}

	static List<String> waypointNames() throws Exception {
		return Arrays.asList(StorageSystem.getInstance().getAvailableWaypoints().names);
	}

	/** Waits for the device list and chooses a device with OK. */
	static void choose(String device) {
		// The device list appears only after the search ends, hence the wait of up to 10 seconds.
		Phone.waitFor(() -> Phone.current() instanceof DevicesList, 10000);
		DevicesList list = (DevicesList) Phone.current();
		// Selects the row whose text equals the name; if no row matches, the assertion below fails
		// unless the preselected row already held it.
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(device)) {
				list.setSelectedIndex(i, true);
			}
		}
		assertEquals(device, list.getString(list.getSelectedIndex()));
		Phone.command(Texts.CMD_OK);
	}

	/** Opens Manager > Waypoints with the named waypoints selected or marked. */
	static MenuList waypointList(String... names) throws Exception {
		MenuList ml = (MenuList) Phone.open(1, 0);
		for (String name : names) {
			// The row index is taken from the storage's name array, so this relies on the list
			// showing waypoints in that same order.
			ml.setSelectedIndex(waypointNames().indexOf(name), true);
			// A single name is only selected, as Send needs; with several names each one is also
			// marked, for Send marked.
			if (names.length > 1) {
				Phone.command(Texts.CMD_MARK);
			}
		}
		return ml;
	}

	/** @return true while a thread of the program waits for the Bluetooth client to connect */
	static boolean clientWaits() {
		// Scans every live thread: one counts if it is WAITING with a BtClientManager frame in
		// send or connectToAny. Tests poll until this is false, to check that a cancelled search
		// leaves no client thread blocked.
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.WAITING
				&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().endsWith("BtClientManager")
						&& (f.getMethodName().equals("send") || f.getMethodName().equals("connectToAny"))));
	}

	/** Chooses a GPS type in Settings > GPS and saves. */
	static void chooseGps(String name) {
		// Settings > GPS; the choice group of GPS types is the form's first item.
		ChoiceGroup cg = (ChoiceGroup) ((Form) Phone.open(3, 6)).get(0);
		for (int i = 0; i < cg.size(); i++) {
			// Passes true only for the entry that matches, so the named type ends up selected
			// before saving.
			cg.setSelectedIndex(i, cg.getString(i).equals(name));
		}
		Phone.command(Texts.CMD_SAVE);
	}

	/** Reads the index that the receiving phone sends first: signal 0, maps, tracks, waypoints. */
	static List<String> readIndex(DataInputStream in) throws Exception {
		// The index must open with SIGNAL_INITMAPOBJ, or the job fails.
		assertEquals(BtServerConst.SIGNAL_INITMAPOBJ, in.readInt());
		List<String> index = new ArrayList<>();
		// Three lists in turn, each a count followed by entries; an entry is a UTF name and an int
		// that is read and dropped.
		for (int list = 0; list < 3; list++) {
			for (int n = in.readInt(); n > 0; n--) {
				index.add(in.readUTF());
				in.readInt();
			}
		}
		return index;
	}

	/** Receiving phone on another device: reads what BtClientManager sends, as BtServerManager does. */
	static class Receiver {
		String name;
		/**
		 * Filled on the device's thread; tests read it only after device.join().
		 */
		final List<Waypoint> waypoints = new ArrayList<>();
		final Device device;

		Receiver() throws Exception {
			// The constructor returns only after the service is registered, so the program's
			// search that follows can find it.
			CountDownLatch ready = new CountDownLatch(1);
			device = onOtherDevice(() -> {
				name = LocalDevice.getLocalDevice().getFriendlyName();
				StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open("btspp://localhost:"
						+ BtServerConst.UUID_BRAVAZO + ";name=" + BtServerConst.serviceName);
				ready.countDown();
				// Serves a single connection, then closes the service.
				StreamConnection con = service.acceptAndOpen();
				DataInputStream in = con.openDataInputStream();
				// Reads until SIGNAL_DISCONNECT; any signal other than a waypoint fails the job,
				// and join() rethrows that failure.
				for (int signal; (signal = in.readInt()) != BtServerConst.SIGNAL_DISCONNECT;) {
					assertEquals(BtServerConst.SIGNAL_SENDING_WAYPOINT, signal);
					// The Waypoint constructor reads the body that Waypoint.write produced, and
					// the label follows as UTF, the same order phone A writes in the test below.
					Waypoint w = new Waypoint(in);
					w.label = in.readUTF();
					waypoints.add(w);
				}
				con.close();
				service.close();
			});
			ready.await();
		}

		List<String> labels() {
			return waypoints.stream().map(w -> w.label).collect(Collectors.toList());
		}
	}

	@Test
	public void receivedWaypointsAndTracksAreStored() throws Throwable {
		// Opens Manager item 3, after which the program must show that it waits for a sender.
		Phone.open(1, 3);
		assertEquals(Texts.BT_WAITING_FOR, shownText());
		// An array lets the device's lambda hand its name back to the test thread.
		String[] phoneA = {null};
		// connected: phone A has read the index; checked: the test has seen the connected message,
		// and A sends only after that.
		CountDownLatch connected = new CountDownLatch(1), checked = new CountDownLatch(1);
		// Phone A does what BtClientManager.send writes
		Device a = onOtherDevice(() -> {
			phoneA[0] = LocalDevice.getLocalDevice().getFriendlyName();
			StreamConnection con = (StreamConnection) Connector.open(MapSender.findService());
			DataInputStream in = con.openDataInputStream();
			DataOutputStream out = con.openDataOutputStream();
			// The index has to list at least W1 and W2, stored in startProgram.
			assertTrue(readIndex(in).containsAll(waypointNames()));
			connected.countDown();
			checked.await();
			out.writeInt(BtServerConst.SIGNAL_SENDING_WAYPOINT);
			// The label inside the waypoint body is empty; the name "WP A" travels after it as
			// UTF.
			waypoint("", 1370000).write(out);
			out.writeUTF("WP A");
			Track t = new Track(false);
			// Three points, 100 apart in coordX and 1000 apart in time, which the assertions at
			// the end read back.
			for (int i = 0; i < 3; i++) {
				t.coordsX.addElement(1350000 + i * 100);
				t.coordsY.addElement(5140000);
				t.altitudes.addElement(40000 + i * 100);
				t.times.addElement(1200000000000L + i * 1000);
			}
			out.writeInt(BtServerConst.SIGNAL_SENDING_TRACK);
			t.write(out);
			out.writeUTF("TR A");
			out.flush();
			// One SENT_OK for the waypoint, then one for the track.
			assertEquals(BtServerConst.SIGNAL_SENT_OK, in.readInt());
			assertEquals(BtServerConst.SIGNAL_SENT_OK, in.readInt());
			out.writeInt(BtServerConst.SIGNAL_DISCONNECT);
			out.flush();
			con.close();
		});
		a.await(connected);
		Phone.waitFor(() -> shownText().equals(Texts.BT_CONNECTED_TO + phoneA[0]), 5000);
		checked.countDown();
		a.join();
		Phone.waitFor(() -> shownText().equals(Texts.BT_DISCONN_FROM + phoneA[0]), 5000);
		// "WP A" is now in storage; opening the list with it selected also checks that the name
		// shows in the list.
		MenuList ml = waypointList("WP A");
		assertEquals("WP A", ml.getString(ml.getSelectedIndex()));
		StorageList wpts = StorageSystem.getInstance().getAvailableWaypoints();
		// ids runs parallel to the list rows, so the selected row gives the stored waypoint's id.
		Waypoint w = StorageSystem.getInstance().getWaypoint(wpts.ids[ml.getSelectedIndex()]);
		assertEquals(Arrays.asList("spring", 1370000, 5140000, 45000, 1200000000000L),
				Arrays.asList(w.legend, w.coordX, w.coordY, w.altitude, w.time));
		StorageList trks = StorageSystem.getInstance().getTracks();
		// The track is located by its name "TR A" in the names array, and its id is taken from the
		// same position.
		Track tr = StorageSystem.getInstance().getTrack(trks.ids[Arrays.asList(trks.names).indexOf("TR A")]);
		assertEquals(Arrays.asList(1350000, 1350100, 1350200), tr.coordsX);
		assertEquals(Arrays.asList(1200000000000L, 1200000001000L, 1200000002000L), tr.times);
	}

	@Test
	public void sendAndSendMarkedReachTheReceiver() throws Throwable {
		// The receiver must exist before Send, so the program's device search finds its service.
		Receiver b = new Receiver();
		MenuList ml = waypointList("W1");
		Phone.command(Texts.CMD_SEND);
		Phone.waitFor(() -> shownText().equals(Texts.BT_SEARCHING_FOR), 5000);
		choose(b.name);
		// join() returns once the receiver has seen DISCONNECT, so its waypoint list is complete.
		b.device.join();
		assertEquals(Arrays.asList("W1"), b.labels());
		Waypoint w = b.waypoints.get(0);
		assertEquals(Arrays.asList("spring", 1350000, 5140000, 45000, 1200000000000L),
				Arrays.asList(w.legend, w.coordX, w.coordY, w.altitude, w.time));
		Phone.waitFor(() -> shownText().equals(Texts.BT_DISCONN_FROM + b.name), 5000);
		// Right soft key on the disconnected message goes back to the waypoint list.
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(ml, Phone.current());
		// The first receiver closed its service, so a new device with a new name is needed.
		Receiver b2 = new Receiver();
		waypointList("W1", "W2");
		Phone.command(Texts.CMD_SEND_MARKED);
		choose(b2.name);
		b2.device.join();
		assertEquals(Arrays.asList("W1", "W2"), b2.labels());
	}

	/** @return the pixels the map paints now */
	static int[] paintMap() throws Exception {
		MapManager map = MapManager.getInstance();
		Image img = Image.createImage(map.getWidth(), map.getHeight());
		CountDownLatch done = new CountDownLatch(1);
		// callSerially paints on the event thread, so the painting does not overlap the program's
		// own painting; the latch waits for it to finish.
		Phone.display().callSerially(() -> {
			map.paint(img.getGraphics());
			done.countDown();
		});
		done.await();
		int[] px = new int[map.getWidth() * map.getHeight()];
		// getRGB fills px row by row, width times height values.
		img.getRGB(px, 0, map.getWidth(), 0, 0, map.getWidth(), map.getHeight());
		return px;
	}

	@Test
	public void sentMapIsStoredActivatedDrawnAndDeleted() throws Throwable {
		Phone.open(1, 3);
		// Sends the map files of src/main/resources/m1 under map id 0x2a.
		MapSender sender = new MapSender(new File("src/main/resources/m1"), 0x2a);
		// join() waits until the sender has finished, so its answer is set when read below.
		onOtherDevice(sender::run).join();
		assertEquals(BtServerConst.SIGNAL_SENT_OK, sender.answer);
		Phone.waitFor(() -> shownText().startsWith(Texts.BT_DISCONN_FROM), 5000);
		MapInformation mi = StorageSystem.getInstance().getMapInformation(0x2a);
		assertTrue(mi.isInRMS);
		// Centres the view between the map's bounds, so the map covers the screen once it is
		// active.
		MapManager.getInstance().setMapPosition((mi.boundWest + mi.boundEast) / 2, (mi.boundNorth + mi.boundSouth) / 2, false);
		// Painted before the map is active, as the baseline for the comparison below.
		int[] empty = paintMap();
		MenuList maps = (MenuList) Phone.open(1, 2);
		int[] ids = StorageSystem.getInstance().getAvailableMaps().ids;
		// Finds the list row of id 0x2a, assuming rows follow the order of the ids array.
		int i = IntStream.range(0, ids.length).filter(k -> ids[k] == 0x2a).findFirst().getAsInt();
		assertEquals(mi.name, maps.getString(i));
		maps.setSelectedIndex(i, true);
		maps.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, maps);
		int[] drawn = paintMap();
		// More than 500 changed pixels count as the map being drawn.
		assertTrue(IntStream.range(0, drawn.length).filter(p -> drawn[p] != empty[p]).count() > 500);
		maps = (MenuList) Phone.open(1, 2);
		maps.setSelectedIndex(i, true);
		Phone.command(Texts.CMD_DELETE);
		assertFalse(StorageSystem.getInstance().maps.containsKey(0x2a));
	}

	@Test
	public void refusedMapLeavesNothingBehind() throws Throwable {
		File bad = Files.createTempDirectory("map").toFile();
		for (File f : new File("src/main/resources/m1").listFiles()) {
			Files.copy(f.toPath(), new File(bad, f.getName()).toPath());
		}
		// a page outside the map's bounds
		Files.write(new File(bad, "0.0.0.d").toPath(), new byte[] {1});
		Phone.open(1, 3);
		MapSender sender = new MapSender(bad, 0x2b);
		onOtherDevice(sender::run).join();
		assertTrue(sender.answer != BtServerConst.SIGNAL_SENT_OK);
		Phone.waitFor(() -> shownText().startsWith(Texts.BT_DISCONN_FROM), 5000);
		assertFalse(StorageSystem.getInstance().maps.containsKey(0x2b));
		// No record store named RS_MAPS followed by 0 may remain after the refusal.
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains(StorageSystem.RS_MAPS + 0));
	}

	/** Waits for a new Bluetooth GPS fix of the stand-in's file on the map and in satellite info. */
	static void newBluetoothFix(GPSLocation old) throws Exception {
		// A fix counts only if it is a new location object whose latitude is within 20 of the
		// file's latitude.
		Phone.waitFor(() -> MapManager.getInstance().lastLocation != old
				&& Math.abs(MapManager.getInstance().lastLocation.getLatitude() - 4811730) < 20, 10000);
		assertEquals(GPSProvider.GPS_BLUETOOTH, GPSProvider.getInstance().getGPSType());
		SatelliteInfo si = (SatelliteInfo) Phone.open(4, 0);
		// myLocation is private and read by reflection.
		Field f = SatelliteInfo.class.getDeclaredField("myLocation");
		f.setAccessible(true);
		Phone.waitFor(() -> {
			try {
				return Math.abs(((GPSLocation) f.get(si)).getLongitude() - 1151667) < 20;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}, 5000);
	}

	/** Chooses the Bluetooth GPS and the stand-in receiver, waits for its fix, and turns it off. */
	static void useBluetoothGps() throws Exception {
		// Saving the Bluetooth type starts a device search, answered by choose() below.
		chooseGps(Texts.MENU_GPS_BLUETOOTH);
		// saving made the saved position the last location
		GPSLocation old = MapManager.getInstance().lastLocation;
		choose(gpsName);
		newBluetoothFix(old);
		// Switches back to none, so the next step starts without a GPS source running.
		chooseGps(Texts.MENU_GPS_NONE);
	}

	@Test
	public void bluetoothGpsWorksAgainAfterCancelAndSend() throws Exception {
		useBluetoothGps();
		MenuList ml = waypointList("W1");
		Phone.command(Texts.CMD_SEND);
		Phone.waitFor(() -> shownText().equals(Texts.BT_SEARCHING_FOR), 5000);
		// Right soft key cancels the search and must bring the waypoint list back.
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(ml, Phone.current());
		Phone.waitFor(() -> !clientWaits(), 3000);
		// The GPS has to work again after the cancelled search.
		useBluetoothGps();
		// The GPS receiver offers no BravaZo service
		waypointList("W1");
		Phone.command(Texts.CMD_SEND);
		choose(gpsName);
		// The exact message names the GPS device and why it was rejected.
		Phone.waitFor(() -> shownText().equals(Texts.BT_DISCONN_FROM + gpsName + " - not a BravaZo server"), 5000);
		useBluetoothGps();
	}

	@Test
	public void backCancelAndDisconnectEndWhatRuns() throws Throwable {
		MenuList ml = waypointList("W1");
		Phone.command(Texts.CMD_SEND);
		Phone.waitFor(() -> Phone.current() instanceof DevicesList, 10000);
		// Back on the send device list returns to the waypoint list.
		Phone.command(Texts.CMD_BACK);
		assertEquals(ml, Phone.current());
		Phone.waitFor(() -> !clientWaits(), 3000);
		// Back on the GPS device list: no GPS source is left running
		chooseGps(Texts.MENU_GPS_BLUETOOTH);
		Phone.waitFor(() -> Phone.current() instanceof DevicesList, 10000);
		Phone.command(Texts.CMD_BACK);
		assertEquals(MapManager.getInstance(), Phone.current());
		// Leaving the GPS device list must leave no provider initiated and no client thread
		// waiting.
		Phone.waitFor(() -> !GPSProvider.isInitiated() && !clientWaits(), 3000);
		// Cancel while waiting for data withdraws the service
		Phone.open(1, 3);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(Menu.getInstance(), Phone.current());
		// A search from a new device must find no service; an IOException from findService is the
		// expected outcome.
		onOtherDevice(() -> {
			try {
				MapSender.findService();
				fail("service still offered");
			} catch (IOException e) {
			}
		}).join();
		// Disconnect on the receiving phone: the sending side is told and the menu is back
		Phone.open(1, 3);
		CountDownLatch connected = new CountDownLatch(1);
		// Phone A connects, reads the index, and then expects only SIGNAL_DISCONNECT.
		Device a = onOtherDevice(() -> {
			StreamConnection con = (StreamConnection) Connector.open(MapSender.findService());
			DataInputStream in = con.openDataInputStream();
			readIndex(in);
			connected.countDown();
			assertEquals(BtServerConst.SIGNAL_DISCONNECT, in.readInt());
			con.close();
		});
		a.await(connected);
		Phone.waitFor(() -> shownText().startsWith(Texts.BT_CONNECTED_TO), 5000);
		// Left soft key on the connected screen disconnects; a.join() then confirms that A
		// received the signal.
		Phone.key(Phone.SOFT_LEFT);
		a.join();
		assertEquals(Menu.getInstance(), Phone.current());
	}
}
