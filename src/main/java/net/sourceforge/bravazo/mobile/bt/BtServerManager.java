package net.sourceforge.bravazo.mobile.bt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import net.sourceforge.bravazo.mobile.StorageSystem;
import net.sourceforge.bravazo.mobile.Track;
import net.sourceforge.bravazo.mobile.Waypoint;

/**
 * Server side of the BravaZo service: offers the service, accepts one client, sends it the index
 * of stored objects and stores the tracks, waypoints and maps it sends.
 */
public class BtServerManager implements Runnable {

	/**
	 * signal current service priority
	 */
	protected static int currentPriority;

	/**
	 * single instance of the class
	 */
	private static BtServerManager instance;

	/**
	 * connection listener
	 */
	private static BtConnectionListener btListener;

	/**
	 * offered service; null when none is offered
	 */
	private static StreamConnectionNotifier notifier;

	/**
	 * connection to the client; null when no client is connected
	 */
	private static StreamConnection con;
	private static DataInputStream dIn;
	private static DataOutputStream dOut;

	/**
	 * name of the connected client
	 */
	private static String remDevName;

	private BtServerManager() {
		btListener = BtMenuManager.getInstance();
	}

	public static BtServerManager getInstance() {
		if (instance == null)
			instance = new BtServerManager();
		return instance;
	}

	/**
	 * Set class which will listen for events of the connection
	 * @param listener
	 */
	public void setBtConnectionListener(BtConnectionListener listener) {
		btListener = listener;
	}

	/**
	 * Offers the service and waits for a client on its own thread; returns at once.
	 */
	public void start() {
		try {
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + BtServerConst.UUID_BRAVAZO + ";name=" + BtServerConst.serviceName);
			new Thread(this).start();
		} catch (Exception e) {
			e.printStackTrace();
			btListener.disconnected(e.toString());
		}
	}

	/**
	 * Accepts one client and reads its signals until it sends SIGNAL_DISCONNECT or the connection fails.
	 */
	public void run() {
		StreamConnectionNotifier own = notifier;
		int signal;
		try {
			con = own.acceptAndOpen();
			dIn = con.openDataInputStream();
			dOut = con.openDataOutputStream();
			remDevName = RemoteDevice.getRemoteDevice(con).getFriendlyName(false);
			btListener.deviceConnected(remDevName);
			while ((signal = dIn.readInt()) != BtServerConst.SIGNAL_DISCONNECT) {
				if (signal == BtServerConst.SIGNAL_REQUEST_AVAILABLE_MEMORY) {
					// Too little memory for the announced number of bytes ends the connection
					if (dIn.readInt() > StorageSystem.getInstance().getAvailableMemory())
						break;
					answer(BtServerConst.SIGNAL_ENOUGH_MEM);
				} else {
					switch (signal) {
						case BtServerConst.SIGNAL_SENDING_TRACK:
							Track t = new Track(dIn);
							t.label = dIn.readUTF();
							StorageSystem.getInstance().addTrack(t);
							break;
						case BtServerConst.SIGNAL_SENDING_WAYPOINT:
							Waypoint w = new Waypoint(dIn);
							w.label = dIn.readUTF();
							StorageSystem.getInstance().addWaypoint(w);
							break;
						case BtServerConst.SIGNAL_SENDING_MAP:
							receiveMap();
							break;
						default:
							throw new IOException("Unknown signal " + signal);
					}
					btListener.dataReceived(null);
					answer(BtServerConst.SIGNAL_SENT_OK);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Nothing to do when disconnect has already ended this session
		if (notifier == own)
			disconnect();
	}

	/**
	 * Sends a signal to the client. BtClientManager closes its side without waiting for answers,
	 * so a failed answer is ignored and what the client sent is still read.
	 */
	private void answer(int signal) {
		try {
			dOut.writeInt(signal);
			dOut.flush();
		} catch (IOException e) {
		}
	}

	/**
	 * Reads a map: int map id, meta block, then pages (int 1, int depth, int x, int y, block) and
	 * index parts (int 2, int index, int part, block) until int 0. A block is an int length
	 * followed by that many bytes.
	 */
	private void receiveMap() throws Exception {
		StorageSystem ss = StorageSystem.getInstance();
		int kind;
		ss.addMapStart(dIn.readInt(), readBlock());
		try {
			while ((kind = dIn.readInt()) != 0) {
				if (kind == 1)
					ss.addMapData(dIn.readInt(), dIn.readInt(), dIn.readInt(), readBlock());
				else
					ss.addMapIndex(dIn.readInt(), dIn.readInt(), readBlock());
			}
		} catch (Exception e) {
			ss.addMapFinish(false);
			throw e;
		}
		ss.addMapFinish(true);
	}

	/**
	 * Reads an int length and that many bytes (sent in packets of at most MAX_BYTES)
	 */
	private byte[] readBlock() throws IOException {
		byte[] data = new byte[dIn.readInt()];
		dIn.readFully(data);
		return data;
	}

	/**
	 * Stops offering the service and closes the connection, telling the peer with
	 * SIGNAL_DISCONNECT; does nothing when idle.
	 */
	public synchronized void disconnect() {
		try {
			if (notifier != null)
				notifier.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifier = null;
		if (con == null)
			return;
		btListener.disconnected(remDevName);
		try {
			dOut.writeInt(BtServerConst.SIGNAL_DISCONNECT);
			dOut.flush();
		} catch (Exception e) {
		}
		try {
			dOut.close();
			dIn.close();
			con.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		con = null;
	}

	/**
	 * Layout as BtClientManager.sendBravazoObjectIndex: signal 0, then for maps, tracks and
	 * waypoints in turn an int count followed by count (UTF name, int id) pairs.
	 */
	public void sendBravazoObjectIndex(String[] mapNames, int[] mapIDs, String[] trkNames, int[] trkIDs, String[] wptNames, int[] wptIDs) {
		try {
			dOut.writeInt(BtServerConst.SIGNAL_INITMAPOBJ);
			writeNames(mapNames, mapIDs);
			writeNames(trkNames, trkIDs);
			writeNames(wptNames, wptIDs);
			dOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeNames(String[] names, int[] ids) throws Exception {
		dOut.writeInt(names.length);
		for (int i = 0; i < names.length; i++) {
			dOut.writeUTF(names[i]);
			dOut.writeInt(ids[i]);
		}
	}
}
