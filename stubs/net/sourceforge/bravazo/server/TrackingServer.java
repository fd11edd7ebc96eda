/*
 * Stand-in for the tracking server (an outside program that cannot be had here) that the phone's
 * socket.ServerConnection talks to. Written from ServerConnection: each message is a 2-letter name,
 * big-endian fields (writeUTF strings) and a CRC-16/CCITT-FALSE of all bytes before it.
 * Start: java -cp <classes> net.sourceforge.bravazo.server.TrackingServer <port> login:password ...
 */
package net.sourceforge.bravazo.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps accounts, who may trace whom (GA) and who traces whom (TU); sends each reported position
 * (MI) as UI to every logged-in user who traces its sender and is permitted.
 */
public class TrackingServer implements Runnable {
	static final short VERSION = 1;
	static final short OK = 0, AUTH_FAIL = 1, VER_NSUPP = 2, MESG_NREC = 3, INV_CHKS = 4, USR_NEX = 7;

	private final ServerSocket serverSocket;
	private final Map<String, String> passwords = new HashMap<>();
	/** login -> logins it permits to trace it */
	private final Map<String, Set<String>> permitted = new HashMap<>();
	/** login -> logins it traces */
	private final Map<String, Set<String>> traces = new HashMap<>();
	/** login -> its logged-in session */
	private final Map<String, Session> online = new HashMap<>();
	/** login -> last reported position: lat, lon, speed, alt, course */
	private final Map<String, int[]> positions = new HashMap<>();

	/**
	 * @param port port on this machine, 0 for any free one
	 * @param accounts login:password pairs
	 */
	public TrackingServer(int port, String... accounts) throws IOException {
		for (String a : accounts) {
			int colon = a.indexOf(':');
			passwords.put(a.substring(0, colon), a.substring(colon + 1));
			permitted.put(a.substring(0, colon), new HashSet<>());
			traces.put(a.substring(0, colon), new HashSet<>());
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** @return the port it listens on */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Starts accepting connections on a daemon thread. */
	public TrackingServer start() {
		Thread t = new Thread(this, "tracking-server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void run() {
		try {
			while (true) {
				Session s = new Session(serverSocket.accept());
				Thread t = new Thread(s, "tracking-session");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: TrackingServer <port> login:password ...");
			System.exit(1);
		}
		String[] accounts = new String[args.length - 1];
		System.arraycopy(args, 1, accounts, 0, accounts.length);
		TrackingServer server = new TrackingServer(Integer.parseInt(args[0]), accounts);
		System.out.println("tracking server on localhost:" + server.getPort() + ", accounts " + server.passwords.keySet());
		server.run();
	}

	/** Counts a CRC-16/CCITT-FALSE over every byte read through it. */
	static class CrcInputStream extends FilterInputStream {
		int crc = 0xFFFF;

		CrcInputStream(InputStream in) {
			super(in);
		}

		public int read() throws IOException {
			int b = in.read();
			if (b >= 0) {
				crc = crc16(crc, b);
			}
			return b;
		}

		public int read(byte[] buf, int off, int len) throws IOException {
			int n = in.read(buf, off, len);
			for (int i = 0; i < n; i++) {
				crc = crc16(crc, buf[off + i] & 0xFF);
			}
			return n;
		}
	}

	static int crc16(int crc, int b) {
		crc ^= b << 8;
		for (int i = 0; i < 8; i++) {
			crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}

	/** One phone's connection. */
	class Session implements Runnable {
		private final Socket socket;
		private final OutputStream out;
		private String login;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
		}

		public void run() {
			try {
				CrcInputStream crcIn = new CrcInputStream(socket.getInputStream());
				DataInputStream in = new DataInputStream(crcIn);
				while (true) {
					crcIn.crc = 0xFFFF;
					String name = "" + (char) in.readUnsignedByte() + (char) in.readUnsignedByte();
					Object[] f;
					switch (name) {
						case "CE":
							byte[] imei = new byte[15];
							short version = in.readShort();
							in.readFully(imei);
							f = new Object[] {version, in.readUTF(), in.readUTF()};
							break;
						case "TU":
						case "GA":
							f = new Object[] {in.readByte(), in.readUTF()};
							break;
						case "MI":
							f = new Object[] {in.readInt(), in.readInt(), in.readShort(), in.readShort(), in.readShort(), in.readByte()};
							break;
						case "MR":
							f = new Object[] {in.readShort()};
							break;
						default:
							send("SR", MESG_NREC);
							return;
					}
					int crc = crcIn.crc;
					if (in.readUnsignedShort() != crc) {
						if (!name.equals("MI") && !name.equals("MR")) {
							send("SR", INV_CHKS);
						}
						continue;
					}
					handle(name, f);
				}
			} catch (IOException e) {
				// the phone went away
			} finally {
				synchronized (TrackingServer.this) {
					if (login != null && online.get(login) == this) {
						online.remove(login);
					}
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		private void handle(String name, Object[] f) throws IOException {
			synchronized (TrackingServer.this) {
				if (name.equals("CE")) {
					send("CE", VERSION);
					if ((Short) f[0] != VERSION) {
						send("SR", VER_NSUPP);
					} else if (!((String) f[2]).equals(passwords.get(f[1]))) {
						send("SR", AUTH_FAIL);
					} else {
						login = (String) f[1];
						online.put(login, this);
						// a new session of the phone starts with nobody traced
						traces.get(login).clear();
						send("SR", OK);
					}
				} else if (name.equals("MR")) {
					// the phone's answer to UI
				} else if (login == null) {
					if (!name.equals("MI")) {
						send("SR", AUTH_FAIL);
					}
				} else if (name.equals("TU")) {
					traceUser((Byte) f[0] == '1', (String) f[1]);
				} else if (name.equals("GA")) {
					grantAccess((Byte) f[0], (String) f[1]);
				} else {
					int[] p = {(Integer) f[0], (Integer) f[1], (Short) f[2], (Short) f[3], (Short) f[4]};
					positions.put(login, p);
					for (Map.Entry<String, Session> e : online.entrySet()) {
						if (traces.get(e.getKey()).contains(login) && permitted.get(login).contains(e.getKey())) {
							e.getValue().sendUserInfo(login, p);
						}
					}
				}
			}
		}

		private void traceUser(boolean start, String user) throws IOException {
			if (!passwords.containsKey(user)) {
				send("SR", USR_NEX);
			} else if (!start) {
				traces.get(login).remove(user);
				send("SR", OK);
			} else if (!permitted.get(user).contains(login)) {
				send("SR", AUTH_FAIL);
			} else {
				traces.get(login).add(user);
				send("SR", OK);
				if (positions.containsKey(user)) {
					sendUserInfo(user, positions.get(user));
				}
			}
		}

		/** @param command 0 revoke all, 1 revoke one, 2 permit one, 3 permit all */
		private void grantAccess(byte command, String user) throws IOException {
			Set<String> mine = permitted.get(login);
			if ((command == 1 || command == 2) && !passwords.containsKey(user)) {
				send("SR", USR_NEX);
				return;
			}
			if (command == 0) {
				mine.clear();
			} else if (command == 1) {
				mine.remove(user);
			} else if (command == 2) {
				mine.add(user);
			} else {
				mine.addAll(passwords.keySet());
				mine.remove(login);
			}
			send("SR", OK);
		}

		private void sendUserInfo(String user, int[] p) throws IOException {
			send("UI", user, p[0], p[1], (short) p[2], (short) p[3], (short) p[4]);
		}

		/** Sends a message: name, fields (String as UTF, Integer, Short), CRC. */
		void send(String name, Object... fields) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bytes);
			d.writeBytes(name);
			for (Object o : fields) {
				if (o instanceof String) {
					d.writeUTF((String) o);
				} else if (o instanceof Integer) {
					d.writeInt((Integer) o);
				} else {
					d.writeShort((Short) o);
				}
			}
			int crc = 0xFFFF;
			for (byte b : bytes.toByteArray()) {
				crc = crc16(crc, b & 0xFF);
			}
			d.writeShort(crc);
			synchronized (out) {
				out.write(bytes.toByteArray());
				out.flush();
			}
		}
	}
}
