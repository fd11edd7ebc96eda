package net.sourceforge.bravazo.mobile.bt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Message;
import net.sourceforge.bravazo.mobile.StorageList;
import net.sourceforge.bravazo.mobile.StorageSystem;
import net.sourceforge.bravazo.mobile.Track;
import net.sourceforge.bravazo.mobile.Waypoint;

/**
 * class implements DiscoveryListener and performs device inquiry
 * search service record and connect; 
 */
public class BtClientManager implements Runnable, DiscoveryListener {

	/**
	 * lock used in synchronizing 
	 */
	private static Integer lock;
	/**
	 * UUIDs array for search service; 
	 */
	private static UUID[] uuids;
	/**
	 * attribute set for search service;
	 */
	private static int[] attrSet;
	
	/**
	 * local device;
	 */
	private static LocalDevice device;
	/**
	 * discovery agent for the current local device;
	 */
	private static DiscoveryAgent agent;
	/**
	 * vector (list) of remote devices from inquiry;
	 */
	private static Vector btDevs;
	/**
	 * vector (list) of device classes from inquiry;
	 */
	private static Vector btDevsClass;
	/**
	 * vector (list) of service records from searchServices method;
	 */
	private static Vector records;
	/**
	 * iterator for the vector of remote devices;
	 * value -1 means a specific device was selected 
	 */
	private static int deviceIterator = 0;
	
	/**
	 * stream connection to the found service;
	 */
	private static StreamConnection con;
	/**
	 * input stream from connection;
	 */
	private static InputStream inStream;
	/**
	 * output stream from connection;
	 */
	private static OutputStream outStream;
	
	/**
	 * Data wrappers over inStream and outStream. isAvailable looks only at the raw streams, and
	 * disconnect clears only those and con.
	 */
	private static DataInputStream dIn; 
	private static DataOutputStream dOut;

	
	/**
	 * connection listener 
	 */
	private static BtConnectionListener btListener;
	/**
	 * single instance of the class 
	 */
	private static BtClientManager instance;
	/**
	 * current remote device for inquiry
	 */
	private static RemoteDevice remDevice;
	/**
	 * current remote device name 
	 */
	private static String remDevName;
	/**
	 * current remote device class 
	 */
	private static DeviceClass remDeviceClass;
	
	/**
	 * signal current service priority
	 */
	protected static int currentPriority = BtClientConst.PRIORITY_GPS;
	
	/**
	 * indicate if server was notified by client
	 */
	private static boolean clientActive = false;
	
	/**
	 * indicate if inquiry process is running
	 */
	private static boolean inquiryInProgress;
	
	/**
	 * indicate if serviceSearching process is running
	 */
	private static boolean serviceSearchInProgress;
	
	/**
	 * BtClientManager constructor; 
	 * initialize attribute fields for service search && inquiry;
	 */
	private BtClientManager() {
		btDevs = new Vector();
		btDevsClass = new Vector();
		records = new Vector();
		// Attribute IDs to fetch in service search.
		attrSet = new int[4];
		attrSet[0] = BtServerConst.SERVICE_AVAIL;
		attrSet[1] = BtServerConst.SERVICE_NAME;
		attrSet[2] = BtServerConst.SERVICE_DESCRIPTION;
		attrSet[3] = BtServerConst.SERVICE_DEVICE_CLASS;
		inquiryInProgress = false;
		serviceSearchInProgress = false;
		// Default listener; setBtConnectionListener replaces it.
		btListener = BtMenuManager.getInstance();
		
	}
	
	/**
	 * Created on first call. The constructor runs once, so the device lists persist across later
	 * inquiries.
	 */
	public static BtClientManager getInstance() {
		if (instance == null)
			instance = new BtClientManager();
		return instance;
	}
	
	/**
	 * begin device discovering;
	 */
	public void run() {
		// startInquiry returns at once and results arrive through deviceDiscovered and
		// inquiryCompleted. On failure inquiryInProgress is cleared, so connectToAny and send do
		// not wait.
		try {
			device = LocalDevice.getLocalDevice();
			agent = device.getDiscoveryAgent();
			// Set before starting, because inquiryCompleted ignores completions while this is
			// false.
			inquiryInProgress = true;
			agent.startInquiry(DiscoveryAgent.GIAC, this);
			System.out.println("Inquiry started"); // remove on production
		} catch (Exception e) {
			e.printStackTrace();
			inquiryInProgress = false;
		}
	}

	/**
	 * Cancel started inquiry process;
	 */
	public void cancelInquiry() {
		if (inquiryInProgress) {
			// Cleared first so the completion callback for the cancelled inquiry is ignored.
			inquiryInProgress = false;
			agent.cancelInquiry(instance);
		}
		wakeCaller();
	}
	
	/**
	 * Cancel started service search process;
	 */
	public void cancelServiceSearch() {
		if (serviceSearchInProgress) {
			serviceSearchInProgress = false;
			agent.cancelServiceSearch(0);
		}
	}
	
	/**
	 * Returns true when nothing is open or after closing. Returns false when a connection is open
	 * and currentPriority is greater than priority. For example, current SERVER (2) with
	 * disconnect(CLIENT = 1) is refused, while USER (3) closes any lower one.
	 */
	public boolean disconnect(int priority) {
		if (!isAvailable()) {
			if (currentPriority <= priority) {
				try {
					btListener.disconnected(remDevName);
					if (dOut != null) {
						// The peer is told first with SIGNAL_DISCONNECT (-1), then the streams are
						// closed. A peer that has already closed the link fails this write, and the
						// streams and connection are still closed.
						try {
							dOut.writeInt(BtServerConst.SIGNAL_DISCONNECT);
							dOut.flush();
							dOut.close();
						} catch (Exception e) {
							e.printStackTrace();
							outStream.close();
						}
					}
					if (dIn != null)
						dIn.close();
					if (con != null)
						con.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					inStream = null;
					outStream = null;
					con = null;
					return true;
				}
			} else return false;
		}	
		return true;
	}
	
	/**
	 * Check is connection available (is opened or no);
	 */
	public boolean isAvailable() {
		// True means no connection is open, not that one is ready.
		if (inStream == null && outStream == null) 
			return true;
		else 
			return false;
	}
	
	/**
	 * Data sending, invokes from MenuManager;
	 * start client if no connection is opened;
	 * send bravazo data;  
	 */
	
	public void send(int[] waypointIds, int[] trackIds) {
		// With nothing open, the client flow is started and, while the inquiry runs, this thread
		// blocks until serviceSearchCompleted, a failure or a cancel notifies lock. If no
		// connection exists afterwards, nothing is sent.
		if ((trackIds != null || waypointIds != null) && isAvailable()) {
			lock = new Integer(0);
			synchronized (lock) {
				try {
					BtMenuManager.getInstance().beginClient();
					if (inquiryInProgress) lock.wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (isAvailable()) {
				currentPriority = BtClientConst.PRIORITY_GPS;
				return;
			}
		}
		int iter, i;
		StorageList list;
		if (trackIds != null) {
			try {
				list = StorageSystem.getInstance().getTracks();
				// Finds the index of the id to look up its name. An id not in the list leaves iter
				// at ids.length, so names[iter] throws and the remaining tracks are skipped by the
				// catch.
				for (i = 0; i < trackIds.length; i++) {
					for (iter = 0; iter < list.ids.length; iter++) {
						if (list.ids[iter] == trackIds[i])
							break;
					}
					sendTrackData(StorageSystem.getInstance().getTrack(trackIds[i]), list.names[iter]);						
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (waypointIds != null) {
			try {
				list = StorageSystem.getInstance().getAvailableWaypoints();
				for (i = 0; i < waypointIds.length; i++) {
					for (iter = 0; iter < list.ids.length; iter++) {
						if (list.ids[iter] == waypointIds[i])
							break;
					}
					sendWaypointData(StorageSystem.getInstance().getWaypoint(waypointIds[i]), list.names[iter]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Closes only if the connection is not held at a priority above CLIENT.
		disconnect(BtClientConst.PRIORITY_CLIENT);
		currentPriority = BtClientConst.PRIORITY_GPS;
	}
	/**
	 * send track data to server
	 * @param t - track object 
	 */
	private void sendTrackData(Track t, String s) {
		try {
			// Wire order is int signal 5, the track's own serialization, then the name as
			// writeUTF. The receiver must read in the same order.
			dOut.writeInt(BtClientConst.SIGNAL_RECEIVING_TRACK);
			dOut.flush();
			t.write(dOut);
			dOut.writeUTF(s);
			dOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * send waypoint data to server
	 * @param w - waypoint object 
	 */
	private void sendWaypointData(Waypoint w, String s) {
		try {
			dOut.writeInt(BtClientConst.SIGNAL_RECEIVING_WAYPOINT); //sending servConst.SIGNAL_SENDING_WAYPOINT
			dOut.flush();
			w.write(dOut);
			dOut.writeUTF(s);
			dOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Layout is signal 0, then for maps, tracks and waypoints in turn: an int count followed by
	 * count (UTF name, int id) pairs. Each ID array must be at least as long as its name array.
	 * Any failure, including a null array, is reported through disconnected with the exception
	 * text as the name.
	 */
	public void sendBravazoObjectIndex(String[] mapNames, int[] mapIDs, String[] trkNames, int[] trkIDs, String[] wptNames, int[] wptIDs) {
		int i;
		try {
			dOut.writeInt(BtClientConst.SIGNAL_INITMAPOBJ);
			dOut.flush();
			dOut.writeInt(mapNames.length);
			for (i = 0; i < mapNames.length; i++){
				dOut.writeUTF(mapNames[i]);
				dOut.writeInt(mapIDs[i]);
			}
			dOut.writeInt(trkNames.length);
			dOut.flush();
			for (i = 0; i < trkNames.length; i++) {
				dOut.writeUTF(trkNames[i]);
				dOut.writeInt(trkIDs[i]);
				dOut.flush();
			}
			dOut.writeInt(wptNames.length);
			dOut.flush();
			for (i = 0; i < wptNames.length; i++) {
				dOut.writeUTF(wptNames[i]);
				dOut.writeInt(wptIDs[i]);
				dOut.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			btListener.disconnected(e.toString());
		}
		
	}

	/**
	 * Search service record on the specified device;
	 */
	public void connectToSpecified(String friendlyName) {
		uuids = new UUID[1];
		// GPS mode uses the 16-bit short UUID. Otherwise it uses the 128-bit BravaZo UUID parsed
		// from hex (false selects the long form).
		uuids[0] = (currentPriority == BtClientConst.PRIORITY_GPS)?(new UUID(BtClientConst.UUID_GPS)) : new UUID(BtServerConst.UUID_BRAVAZO, false);
		int i = 0;
		try {
			// btDevs and btDevsClass are parallel, so the same index is used in both.
			for(; i < btDevs.size(); i++) {
				remDevice = ((RemoteDevice) btDevs.elementAt(i));
				remDeviceClass = ((DeviceClass) btDevsClass.elementAt(i));
			
				if (((remDevice.getFriendlyName(false)).equals(friendlyName))){
					// -1 makes serviceSearchCompleted connect to the first record instead of
					// stepping through the device list.
					deviceIterator = -1; //not search records for the rest of the devices
					serviceSearchInProgress = true;
					records.removeAllElements();
					agent.searchServices(attrSet, uuids, remDevice, this);		
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			serviceSearchInProgress = false;
			wakeCaller();
			BtMenuManager.getInstance().setConnectMessageText(e.toString(), "ok", null);
			Bravazo.getInstance().display.setCurrent(new Message(e.toString(), "ok", null, (byte) 0));
		}
	}
	
	/**
	 * Search service record with specified UUID on the first found device;
	 * @param serviceUUID
	 * @param tryLast
	 * @return true if scenario has started; false if scenario has started already 
	 */
	public boolean connectToAny(long serviceUUID, boolean tryLast) {
		// Refused while an inquiry or search runs, or when a service with a higher priority number
		// is current. Otherwise it blocks on lock until connected or failed. With devices found,
		// that wait lasts until the user picks one.
		if ((!inquiryInProgress) && (!serviceSearchInProgress)) {
			uuids = new UUID[1];
			uuids[0] = new UUID(serviceUUID);
			int priority =  (serviceUUID == BtClientConst.UUID_GPS)?BtClientConst.PRIORITY_GPS:BtClientConst.PRIORITY_CLIENT;
			
			if (currentPriority > priority) //service is started with higher priority;
				return false;
			BtMenuManager.getInstance().showGpsMessage();	
			
			lock = new Integer(0);
			synchronized (lock) {
				try {
					run();
					if (inquiryInProgress) lock.wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Search service record with specified UUID on the first found device;
	 * @param serviceUUID
	 * @param tryLast
	 * @return true if scenario has started; false if scenario has started already 
	 */
	public boolean connectToAny(String serviceUUID, boolean tryLast) {
		if ((!inquiryInProgress) && (!serviceSearchInProgress)) {
			uuids = new UUID[1];
			uuids[0] = new UUID(serviceUUID, false);
			// Exact string match, so a UUID differing only in letter case is treated as GPS.
			int priority =  (serviceUUID.equals(BtServerConst.UUID_BRAVAZO))?BtClientConst.PRIORITY_CLIENT:BtClientConst.PRIORITY_GPS;
			
			if (currentPriority > priority) //service is started with higher priority;
				return false;
			
			lock = new Integer(0);
			synchronized (lock) {
				try {
					run();
					if (inquiryInProgress) lock.wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		} else {
			return false;
		}
	}
	/**
	 *  Store a newly discovered device and its class;
	 */
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		// A device reported twice is kept once, which keeps both vectors index-aligned.
		if (!btDevs.contains(btDevice)) {
			btDevs.addElement(btDevice);
			btDevsClass.addElement(cod);
			System.out.println("Device discovered "+btDevice.getBluetoothAddress());
		}
	}
	
	public void inquiryCompleted(int discType) {
		if (!inquiryInProgress) return;
		inquiryInProgress = false;
		try {
			for (int i = 0; i < btDevs.size(); i++) {
				BtMenuManager.getInstance().appendDeviceName(((RemoteDevice)btDevs.elementAt(i)).getFriendlyName(false));		
			}
		} catch (Exception e) {
			e.printStackTrace();	
		} finally {
			BtMenuManager.getInstance().showMenuList();
			if (lock != null) {
				synchronized (lock) {
					// The waiter is woken only when nothing was found. Otherwise it keeps waiting
					// for the device choice and service search.
					if (btDevs.size() == 0) {
						lock.notifyAll();
					}
				}
			}
		}
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		System.out.println("Discovered a service ....");
		// remove on production
		for (int i = 0; i < servRecord.length; i++) {
			// serviceSearchCompleted connects to the first one.
			records.addElement(servRecord[i]);
		}
	}

	/**
	 * Check if we have service records  
	 */
	public void serviceSearchCompleted(int transID, int respCode) {
		System.out.println("Service search completed ........... "); //TODO: remove on production
		boolean exceptionCatched = false;
		if (!serviceSearchInProgress) return;
		// With no records, firstElement throws and the catch reports "not a BravaZo server".
		if (deviceIterator == -1 || currentPriority == BtClientConst.PRIORITY_GPS) {
			serviceSearchInProgress = false;
			try {
				ServiceRecord sr = (ServiceRecord) records.firstElement();
				con = (StreamConnection) Connector.open(sr.getConnectionURL(0, false));
				inStream = con.openInputStream();
				outStream = con.openOutputStream();
				dIn = new DataInputStream(inStream);
				dOut = new DataOutputStream(outStream);
				
				System.out.println("Service connected to");//TODO: remove on production
				remDevName = remDevice.getFriendlyName(false);
				btListener.deviceConnected(remDevName);
			} catch (Exception e) {
				e.printStackTrace();
					btListener.disconnected(remDevice.getFriendlyName(false)+" - not a BravaZo server");
					exceptionCatched = true;	
			} finally {
				// Always wakes the waiter, success or not. On a successful client connection it
				// then stays in signalCatching on this callback thread.
				if (lock != null) {
					synchronized (lock) {
						lock.notifyAll();
					}
				}
				if (currentPriority == BtClientConst.PRIORITY_CLIENT && !exceptionCatched) { //TODO:Data sending from client take place here
					signalCatching();
				}
				return;
			}
		} else {
			// Drops a device without records and searches the next, which has shifted into the
			// same index. For example, [A,B,C] at 0 with A empty becomes [B,C] and B is searched.
			// The search stops when the index reaches the end.
			if (records.size() == 0) {
				btDevs.removeElementAt(deviceIterator);
				if (btDevs.size() == deviceIterator) return;
				try {
					agent.searchServices(attrSet, uuids, (RemoteDevice) btDevs.elementAt(deviceIterator), this);	
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// All devices were checked, so the remaining ones are listed.
			if (btDevs.size() == deviceIterator) {
				try {
					for (int i = 0; i < btDevs.size(); i++) {
						BtMenuManager.getInstance().appendDeviceName(((RemoteDevice)btDevs.elementAt(i)).getFriendlyName(false));		
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				BtMenuManager.getInstance().showMenuList();
			} else {
				try {
					agent.searchServices(attrSet, uuids, (RemoteDevice) btDevs.elementAt(deviceIterator), this);	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * receiving signal broadcasted by client 
	 */
	private void signalCatching(){
		int signal;
		
		clientActive = true;
		// Reads one int signal at a time until a read fails. Unknown signals are ignored.
		while (clientActive) {
			try {
				signal = dIn.readInt();
				switch (signal) {
					/*
					 * we'll never receive SIGNAL_INITMAPOBJ
					 */
					case BtServerConst.SIGNAL_DISCONNECT:
						disconnect(BtClientConst.PRIORITY_CLIENT); 
						break;
						//TODO: show message here
					case BtClientConst.SIGNAL_RECEIVED_OK:
						System.out.println("Data transfered successfully\n"); //TODO: remove on production
						btListener.dataReceived(null); //MapObject is never returned, that is why it can be null
						break; //TODO: show message here
				}
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
				clientActive = false;
				return;
			}
		}
	}
	
	/**
	 * Wakes the caller waiting on lock in send or connectToAny
	 */
	private static void wakeCaller() {
		if (lock != null) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}
	
	/**
	 * Set class which will listen for events of duplex bt connections
	 * @param listener
	 */
	public void setBtConnectionListener(BtConnectionListener listener) {
		btListener = listener;
	}
	
	/**
	 * Getter for input stream
	 * @return InputStream
	 */	
	public InputStream getInputStream() {
		// Null when no connection is open.
		return inStream;
	}	
	
	/**
	 * Getter for output stream
	 * @return OutputStream
	 */	
	
	public OutputStream getOutputStream() {
		return outStream;
	}
	
	
}
