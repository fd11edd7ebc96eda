package net.sourceforge.bravazo.mobile.bt;

/**
 * Class contains constants used by BT Client
 * methods for data exchange with server
 */

public final class BtClientConst {
	/**
	 * UUID for GPS Service;
	 */	
	public static final long UUID_GPS = 0x00000100L; //16-bit UUID
	
	/**
	 * Priority for GPS Service;
	 */	
	public static final int PRIORITY_GPS = 0; //GPS handling
	
	/**
	 * Priority for connecting as Client;
	 */
	public static final int PRIORITY_CLIENT = 1; //Waiting for accept
	
	/**
	 * Priority for BravaZo Service;
	 */
	public static final int PRIORITY_SERVER = 2; //BravaZo handling
	
	/**
	 * Priority for user communication;
	 */
	public static final int PRIORITY_USER = 3; //User communication
	
	/**
	 * Signal for client to initialize map index objects 
	 */
	public static final int SIGNAL_INITMAPOBJ = 0;
	/**
	 * Signal for client map receiving;
	 */
	public static final int SIGNAL_RECEIVING_MAP = 4;
	
	/**
	 * Signal for client track receiving;
	 */
	public static final int SIGNAL_RECEIVING_TRACK = 5;
	
	/**
	 * Signal for client waypoint receiving;
	 */
	public static final int SIGNAL_RECEIVING_WAYPOINT = 6;
	
	/**
	 * Signal that all data was received successfully;
	 */
	public static final int SIGNAL_RECEIVED_OK = 7;	
}
