/*
 * Tests tracking between the phone and a TrackingServer that each test starts on a free port with
 * five accounts. The phone is logged in as one account through settings written by phone() and a
 * restart, while Client objects log in as the other accounts over their own sockets, send requests
 * and position reports, and collect the server's answers on a reader thread. Results are checked
 * on the phone's screens, in UserLocations, in the map's blue pixels and in what clients receive.
 * Some tests put a bare ServerSocket thread in the server's place that only logs the phone in, to
 * see how the phone handles a closed connection or an unknown message.
 */
package net.sourceforge.bravazo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.bravazo.mobile.GPS.GPSLocation;
import net.sourceforge.bravazo.mobile.GPS.GPSProvider;
import net.sourceforge.bravazo.mobile.socket.ServerConnection;
import net.sourceforge.bravazo.mobile.socket.UserLocations;
import net.sourceforge.bravazo.server.TrackingServer;

/**
 * Map > Trace, Stop tracing, Permission to trace me and the own position reports, with the stand-in
 * tracking server on a free port; the phone is user anna, a small client here the other users.
 */
public class TracingTest {
	private TrackingServer server;
	/**
	 * Every Client made by client(), kept so that stopServer can close each socket after the test.
	 */
	private final List<Client> clients = new ArrayList<>();

	@BeforeClass
	public static void startProgram() throws Exception {
		Phone.start();
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server pick a free port, read back with getPort; each account is given
		// as login:password.
		server = new TrackingServer(0, "anna:a1", "ben:b1", "cyril:c1", "dan:d1", "eve:e1").start();
		phone("localhost", server.getPort(), "a1", 0);
	}

	@After
	public void stopServer() throws Exception {
		for (Client c : clients) {
			c.socket.close();
		}
		server.close();
	}

	/** Writes the Tracking server settings as the settings form does and restarts the program. */
	private static void phone(String host, int port, String password, int connect) throws Exception {
		// A null host deletes the server name, which the missing-settings check relies on; the
		// restart at the end makes the program read the new values.
		VariableStorage vs = VariableStorage.getInstance();
		String g = ServerConnection.VS_PREFIX;
		if (host == null) {
			vs.deleteVariable(g, ServerConnection.VS_SERVERNAME);
		} else {
			vs.setStringVariable(g, ServerConnection.VS_SERVERNAME, host);
		}
		vs.setIntegerVariable(g, ServerConnection.VS_SERVERPORT, port);
		vs.setStringVariable(g, ServerConnection.VS_LOGIN, "anna");
		vs.setStringVariable(g, ServerConnection.VS_PASSWORD, password);
		vs.setIntegerVariable(g, ServerConnection.VS_CONNECT, connect);
		// The 1500 ms interval is what the position test's spacing check of at least 1400 ms is
		// measured against.
		vs.setIntegerVariable(g, ServerConnection.VS_INTERVAL, 1500);
		Phone.restart();
	}

	private Client client(String login) throws Exception {
		// The password is the login's first letter followed by "1", matching the accounts in
		// startServer, e.g. "ben" gives "b1".
		Client c = new Client(server.getPort(), login, login.charAt(0) + "1");
		clients.add(c);
		return c;
	}

	/** Map > Trace: types the login and presses OK; returns the screen shown then. */
	private static Displayable trace(String login) {
		Form form = (Form) Phone.open(0, 3);
		((TextField) Phone.item(form, Texts.MENU_TRACED_OBJECT)).setString(login);
		Phone.command(Texts.CMD_OK);
		return Phone.current();
	}

	/** Map > Permission to trace me: types the login and fires the command. */
	private static Displayable permission(String login, String command) {
		Form form = (Form) Phone.open(0, 5);
		((TextField) Phone.item(form, Texts.MENU_TRACER_LOGIN)).setString(login);
		Phone.command(command);
		return Phone.current();
	}

	private static String alertText() {
		Displayable d = Phone.current();
		// Fails with a description of the current screen when it is not an Alert, rather than with
		// a ClassCastException.
		assertTrue("an error is shown: " + Phone.describe(d), d instanceof Alert);
		return ((Alert) d).getString();
	}

	private static GPSLocation located(String login) {
		UserLocations ul = UserLocations.getInstance();
		// logins and locations are parallel vectors, so the login's index picks its location; a
		// login that is not traced gives null.
		int i = ul.logins.indexOf(login);
		return i < 0 ? null : (GPSLocation) ul.locations.elementAt(i);
	}

	/** @return which pixels the map paints pure blue, the colour of traced users */
	private static boolean[] blue(MapManager map) {
		// Paints the map into an offscreen image of the same size and reads its pixels; masking
		// with 0xFFFFFF drops alpha, so only RGB 0,0,255 counts.
		Image img = Image.createImage(map.getWidth(), map.getHeight());
		map.paint(img.getGraphics());
		int[] px = new int[map.getWidth() * map.getHeight()];
		img.getRGB(px, 0, map.getWidth(), 0, 0, map.getWidth(), map.getHeight());
		boolean[] m = new boolean[px.length];
		for (int i = 0; i < px.length; i++) {
			m[i] = (px[i] & 0xFFFFFF) == 0x0000FF;
		}
		return m;
	}

	/** @return mean x of the blue pixels of the map that are not in before, or -1 */
	private static double blueX(MapManager map, boolean[] before) {
		// Only pixels blue now but not in before count, so blue that the map already showed is
		// ignored; the x of pixel i is i % width, e.g. new pixels in columns 10 and 14 give 12.
		boolean[] now = blue(map);
		double x = 0, n = 0;
		for (int i = 0; i < now.length; i++) {
			if (now[i] && !before[i]) {
				x += i % map.getWidth();
				n++;
			}
		}
		return n == 0 ? -1 : x / n;
	}

	@Test
	public void traceDrawsAPermittedUserAndFollowsItsReports() throws Exception {
		Client ben = client("ben");
		Client dan = client("dan");
		// A GA request with byte 2 naming the phone's login is answered 0; dan's reply is later
		// treated as permission to trace.
		assertEquals(0, ben.request("GA", (byte) 2, "anna"));
		assertEquals(0, dan.request("GA", (byte) 2, "anna"));
		ben.report(5000000, 1450000);
		// This request waits for its SR answer, which the server sends after reading the report
		// written before it on the same connection.
		assertEquals(0, ben.request("GA", (byte) 2, "anna"));

		MapManager map = (MapManager) Phone.open(0, 0);
		// The map takes longitude then latitude, the reverse of report(), so it is centred on
		// ben's reported position; before records the blue pixels drawn without any traced user.
		map.setMapPosition(1450000, 5000000, false);
		boolean[] before = blue(map);

		// dan has permitted but reported nothing yet: listed without a position, drawn nowhere
		assertTrue(trace("dan") instanceof Menu);
		assertTrue(UserLocations.getInstance().logins.contains("dan"));
		assertTrue(trace("ben") instanceof Menu);
		Phone.waitFor(() -> located("ben") != null, 5000);
		assertEquals(5000000, located("ben").getLatitude());
		assertEquals(1450000, located("ben").getLongitude());

		double at = blueX(map, before);
		assertEquals("ben's cross and login at the centre", map.getWidth() / 2, at, 25);

		// a new position repaints the map, which listens to the connection
		java.lang.reflect.Field listeners = ServerConnection.class.getDeclaredField("traceListeners");
		listeners.setAccessible(true);
		assertTrue(((java.util.Vector<?>) listeners.get(ServerConnection.getInstance())).contains(map));
		java.lang.reflect.Field step = MapManager.class.getDeclaredField("step");
		step.setAccessible(true);
		// Forty times the map's step[0] is used as a longitude change; the drawing must then move
		// 40 pixels east, within 2 pixels.
		int dx = (int) (40 * ((double[]) step.get(map))[0]);
		ben.report(5000000, 1450000 + dx);
		Phone.waitFor(() -> located("ben").getLongitude() == 1450000 + dx, 5000);
		assertEquals("moved 40 pixels east", at + 40, blueX(map, before), 2);

		trace("cyril");
		// The alert shows the numeric server code as its text.
		assertEquals("cyril has not permitted it", "" + ServerConnection.AUTH_FAIL, alertText());
		assertFalse(UserLocations.getInstance().logins.contains("cyril"));
	}

	@Test
	public void stopTracingOneMarkedAndAll() throws Exception {
		String[] users = {"ben", "cyril", "dan", "eve"};
		Client[] c = new Client[4];
		// Each user grants permission and is traced, so the list at tab 0, item 4 holds four
		// entries.
		for (int i = 0; i < 4; i++) {
			c[i] = client(users[i]);
			assertEquals(0, c[i].request("GA", (byte) 2, "anna"));
			assertTrue(trace(users[i]) instanceof Menu);
		}
		MenuList list = (MenuList) Phone.open(0, 4);
		assertEquals(4, list.size());

		list.setSelectedIndex(0, true);
		// Firing SELECT_COMMAND on entry 0 stops tracing ben, and the remaining entries move up.
		list.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
		assertEquals(3, list.size());
		assertEquals("cyril", list.getString(0));
		assertFalse(UserLocations.getInstance().logins.contains("ben"));
		// the server has stopped it too: ben's report, sent before cyril's, reaches anna no more
		c[0].report(100, 100);
		c[0].request("GA", (byte) 2, "anna");
		c[1].report(200, 200);
		Phone.waitFor(() -> located("cyril") != null, 5000);
		assertFalse(UserLocations.getInstance().logins.contains("ben"));

		// After the removal, index 1 is dan; marking it and stopping the marked leaves cyril and
		// eve.
		list.setSelectedIndex(1, true);
		Phone.command(Texts.CMD_MARK);
		Phone.command(Texts.CMD_STOP_MARKED);
		assertEquals(2, list.size());
		assertEquals("cyril", list.getString(0));
		assertEquals("eve", list.getString(1));
		assertEquals(2, UserLocations.getInstance().logins.size());

		Phone.command(Texts.CMD_STOP_ALL);
		assertEquals(0, list.size());
		assertEquals(0, UserLocations.getInstance().logins.size());
	}

	@Test
	public void permissionChangesWhatTheServerAllows() throws Exception {
		Client ben = client("ben");
		// TU with byte '1' naming the phone's login fails with AUTH_FAIL until the phone permits
		// ben, and again after each revoke; the all-users commands take an empty login.
		assertEquals(ServerConnection.AUTH_FAIL, ben.request("TU", (byte) '1', "anna"));
		assertTrue("answered, the form stays", permission("ben", Texts.CMD_PERMIT) instanceof Form);
		assertEquals(0, ben.request("TU", (byte) '1', "anna"));
		assertTrue(permission("ben", Texts.CMD_REVOKE) instanceof Form);
		assertEquals(ServerConnection.AUTH_FAIL, ben.request("TU", (byte) '1', "anna"));
		assertTrue(permission("", Texts.CMD_PERMIT_ALL) instanceof Form);
		assertEquals(0, ben.request("TU", (byte) '1', "anna"));
		assertTrue(permission("", Texts.CMD_REVOKE_ALL) instanceof Form);
		assertEquals(ServerConnection.AUTH_FAIL, ben.request("TU", (byte) '1', "anna"));
		permission("nobody", Texts.CMD_PERMIT);
		assertEquals("" + ServerConnection.USR_NEX, alertText());
	}

	@Test
	public void ownPositionReachesTheServerEveryInterval() throws Exception {
		VariableStorage vs = VariableStorage.getInstance();
		// Runs the GPS simulator around the given centre so the phone has moving positions to
		// send; the finally block sets GPS_NONE again so later restarts do not start it.
		vs.setIntegerVariable(GPSProvider.VS_PREFIX, GPSProvider.VS_TYPE, GPSProvider.GPS_SIMULATOR);
		vs.setIntegerVariable(GPSProvider.VS_PREFIX, GPSProvider.VS_SIMULATOR_CENTER_X, 1450000);
		vs.setIntegerVariable(GPSProvider.VS_PREFIX, GPSProvider.VS_SIMULATOR_CENTER_Y, 5000000);
		vs.setIntegerVariable(GPSProvider.VS_PREFIX, GPSProvider.VS_SIMULATOR_RADIUS, 500);
		vs.setIntegerVariable(GPSProvider.VS_PREFIX, GPSProvider.VS_SIMULATOR_SPEED, 3000);
		// Connect 1 makes the program connect at startup, as the next assertion checks.
		phone("localhost", server.getPort(), "a1", 1);
		try {
			assertTrue(ServerConnection.getInstance().connected());
			assertTrue(permission("ben", Texts.CMD_PERMIT) instanceof Form);
			Client ben = client("ben");
			assertEquals(0, ben.request("TU", (byte) '1', "anna"));
			assertNotNull(ben.userInfo.poll(10, TimeUnit.SECONDS));
			Thread.sleep(300);
			// The first UI message shows that reports flow; after 300 ms the queue is cleared, so
			// the timestamps checked below come from steady reports rather than a backlog.
			ben.userInfo.clear();
			long last = 0;
			Object[] prev = null;
			for (int i = 0; i < 3; i++) {
				Object[] ui = ben.userInfo.poll(10, TimeUnit.SECONDS);
				assertNotNull("reports keep coming", ui);
				assertEquals("anna", ui[0]);
				long t = (Long) ui[6];
				// 1400 ms leaves 100 ms of timing slack below the 1500 ms interval; each report
				// must also change latitude or longitude from the one before.
				assertTrue("not before the interval: " + (t - last), last == 0 || t - last >= 1400);
				assertTrue("the position moves", prev == null || !ui[1].equals(prev[1]) || !ui[2].equals(prev[2]));
				last = t;
				prev = ui;
			}
		} finally {
			vs.setIntegerVariable(GPSProvider.VS_PREFIX, GPSProvider.VS_TYPE, GPSProvider.GPS_NONE);
		}
	}

	/** A fake server's side of the login: reads the phone's CE request and answers OK. */
	private static DataInputStream logIn(Socket s) throws IOException {
		// Reads the login that Client sends: 2 name bytes, a 2-byte short and a 15-byte block,
		// then the login and password strings, then the trailing checksum short; it answers with
		// CE carrying 1 and SR carrying 0.
		DataInputStream in = new DataInputStream(s.getInputStream());
		in.readFully(new byte[2 + 2 + 15]);
		in.readUTF();
		in.readUTF();
		in.readShort();
		s.getOutputStream().write(Client.message("CE", (short) 1));
		s.getOutputStream().write(Client.message("SR", (short) 0));
		return in;
	}

	@Test
	public void missingSettingsWrongPasswordNoServerOrAClosedConnectionShowAnError() throws Exception {
		phone(null, server.getPort(), "a1", 0);
		trace("ben");
		assertEquals(Texts.CE_DATA_MISSING, alertText());

		phone("localhost", server.getPort(), "wrong", 0);
		// Start time for the three failures below, which together must take less than 15 seconds.
		long t = System.currentTimeMillis();
		trace("ben");
		assertEquals("" + ServerConnection.AUTH_FAIL, alertText());
		assertFalse(ServerConnection.getInstance().connected());

		// Opening and then closing a ServerSocket on port 0 yields a port where nothing listens,
		// so the phone's connection attempt is refused.
		ServerSocket free = new ServerSocket(0);
		free.close();
		phone("localhost", free.getLocalPort(), "a1", 0);
		trace("ben");
		assertEquals("" + ServerConnection.CONN_FAIL, alertText());
		assertTrue("nothing waits for a timeout", System.currentTimeMillis() - t < 15000);

		// a server that logs the phone in at the start and then closes the connection
		try (ServerSocket closing = new ServerSocket(0)) {
			Thread fake = new Thread(() -> {
				// Accepts one connection, logs the phone in, waits 300 ms, then try-with-resources
				// closes the socket; the phone, set to connect at startup, must then show
				// CONN_FAIL and report itself disconnected.
				try (Socket s = closing.accept()) {
					logIn(s);
					Thread.sleep(300);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			fake.start();
			phone("localhost", closing.getLocalPort(), "a1", 1);
			Phone.waitFor(() -> Phone.current() instanceof Alert, 5000);
			assertEquals("" + ServerConnection.CONN_FAIL, alertText());
			assertFalse(ServerConnection.getInstance().connected());
		}
	}

	@Test
	public void aServerMessageThePhoneDoesNotKnowLeavesTheNextOneReadable() throws Exception {
		try (ServerSocket newer = new ServerSocket(0)) {
			List<Short> codes = new ArrayList<>();
			Thread fake = new Thread(() -> {
				try (Socket s = newer.accept()) {
					DataInputStream in = logIn(s);
					// after the login's OK has reached the settings form
					Thread.sleep(300);
					// ZZ is a message name the phone does not know; AA follows it to show that the
					// phone can still read the next message after it.
					s.getOutputStream().write(Client.message("ZZ"));
					s.getOutputStream().write(Client.message("AA"));
					// the phone's MR answers, until its OK to AA or the end of the connection
					while (codes.isEmpty() || codes.get(codes.size() - 1) != 0) {
						assertEquals("MR", new String(new byte[] {in.readByte(), in.readByte()}));
						codes.add(in.readShort());
						in.readShort();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			fake.start();
			phone("localhost", newer.getLocalPort(), "a1", 0);
			// Tab 3, item 5 is the server settings form; choice 0 of the group at index 4 is
			// selected before saving, which makes the phone connect.
			Phone.open(3, 5);
			((ChoiceGroup) ((Form) Phone.current()).get(4)).setSelectedIndex(0, true);
			Phone.command(Texts.CMD_SAVE);
			fake.join(10000);
			assertEquals("answers " + codes, Short.valueOf(ServerConnection.OK), codes.get(codes.size() - 1));
		}
	}

	@Test
	public void refusedLoginsAndAccountChangesEndInTheMenuOrTheError() throws Exception {
		// each save on a live connection races the old connection's reader against the new one
		String[] accounts = {"anna", "a1", "ben", "b1", "anna", "zz"};
		for (int i = 0; i < 30; i++) {
			Form form = (Form) Phone.open(3, 5);
			((TextField) form.get(2)).setString(accounts[i % 3 * 2]);
			((TextField) form.get(3)).setString(accounts[i % 3 * 2 + 1]);
			((ChoiceGroup) form.get(4)).setSelectedIndex(0, true);
			Phone.command(Texts.CMD_SAVE);
			if (i % 3 == 2) {
				assertEquals("" + ServerConnection.AUTH_FAIL, alertText());
			} else {
				assertTrue(Phone.describe(Phone.current()), Phone.current() instanceof Menu);
			}
		}
	}

	@Test
	public void thePositionSentWithTheOkOfATraceIsKept() throws Exception {
		Client ben = client("ben");
		Client cyril = client("cyril");
		// Ben reports before the trace request, so his position reaches the phone together with
		// the trace's OK; each of the 20 rounds then waits up to 2 s for it.
		ben.report(5000000, 1450000);
		assertEquals(0, ben.request("GA", (byte) 2, "anna"));
		assertEquals(0, cyril.request("GA", (byte) 2, "anna"));
		assertTrue(trace("cyril") instanceof Menu);
		for (int i = 0; i < 20; i++) {
			// cyril's many reports keep the phone busy when the OK and ben's position come
			for (int j = 0; j < 500; j++) {
				cyril.report(j, j);
			}
			assertTrue(trace("ben") instanceof Menu);
			Phone.waitFor(() -> located("ben") != null, 2000);
		}
	}

	/** A user of the tracking server on the test's side. */
	static class Client {
		final Socket socket;
		private final DataOutputStream out;
		/**
		 * SR codes in the order they arrive; request() takes the next one, so requests on one
		 * Client must not overlap.
		 */
		private final BlockingQueue<Short> answers = new LinkedBlockingQueue<>();
		/** UI messages: login, lat, lon, speed, alt, course, time received */
		final BlockingQueue<Object[]> userInfo = new LinkedBlockingQueue<>();

		Client(int port, String login, String password) throws Exception {
			socket = new Socket("localhost", port);
			out = new DataOutputStream(socket.getOutputStream());
			// The reader starts before the CE login so that the login's SR answer is caught; as a
			// daemon thread it does not keep the JVM alive.
			Thread reader = new Thread(this::read);
			reader.setDaemon(true);
			reader.start();
			assertEquals(0, request("CE", (short) 1, new byte[15], login, password));
		}

		private void read() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					// At end of stream read() returns -1, which becomes a name matching no case,
					// so the reader stops; any unrecognised name stops it as well.
					String name = "" + (char) in.read() + (char) in.read();
					if (name.equals("SR")) {
						answers.add(in.readShort());
					} else if (name.equals("CE")) {
						in.readShort();
					} else if (name.equals("UI")) {
						// Login, latitude, longitude, three shorts and the local time of receipt,
						// which the position test uses to measure spacing.
						userInfo.add(new Object[] {in.readUTF(), in.readInt(), in.readInt(), in.readShort(), in.readShort(),
							in.readShort(), System.currentTimeMillis()});
					} else if (!name.equals("RP") && !name.equals("AA")) {
						return;
					}
					// Skips the checksum short that ends every message the loop accepts.
					in.readShort();
				}
			} catch (IOException e) {
				// closed
			}
		}

		/** Sends a request and returns the code of the server's SR answer. */
		short request(String name, Object... fields) throws Exception {
			out.write(message(name, fields));
			Short code = answers.poll(5, TimeUnit.SECONDS);
			assertNotNull("the server answers " + name, code);
			return code;
		}

		/**
		 * Sends an MI position report with three zero shorts and the byte '0'; no answer is
		 * awaited.
		 */
		void report(int lat, int lon) throws IOException {
			out.write(message("MI", lat, lon, (short) 0, (short) 0, (short) 0, (byte) '0'));
		}

		static byte[] message(String name, Object... fields) throws IOException {
			// Each field is encoded by its runtime type: String as writeUTF with a 2-byte length,
			// Integer as 4 bytes, Short as 2, Byte as 1, and anything else written as a raw byte
			// array.
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeBytes(name);
			for (Object f : fields) {
				if (f instanceof String) {
					d.writeUTF((String) f);
				} else if (f instanceof Integer) {
					d.writeInt((Integer) f);
				} else if (f instanceof Short) {
					d.writeShort((Short) f);
				} else if (f instanceof Byte) {
					d.writeByte((Byte) f);
				} else {
					d.write((byte[]) f);
				}
			}
			// CRC over the name and all fields: starting from 0xFFFF, each byte is XORed into the
			// high byte, then eight shifts apply polynomial 0x1021 whenever bit 15 is set. Bits
			// above 16 are never masked, but they do not affect the low 16 bits, which are the
			// only ones writeShort sends.
			int crc = 0xFFFF;
			for (byte x : b.toByteArray()) {
				crc ^= (x & 0xFF) << 8;
				for (int i = 0; i < 8; i++) {
					crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
				}
			}
			d.writeShort(crc);
			return b.toByteArray();
		}
	}
}
