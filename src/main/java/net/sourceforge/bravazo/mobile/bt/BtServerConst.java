package net.sourceforge.bravazo.mobile.bt;

/**
 * Class contains constants used by BT Server
 * methods for data exchange with client
 */

public final class BtServerConst {
	
	/**
	 * maximal allowed bytes for one data packet 
	 * 
	 */
	public static final int MAX_BYTES = 300; 

	/**
	 * service name field of service record 
	 * 
	 */
	public static final String serviceName = "BravaZo service";
	
	/**
	 * service description field of service record 
	 * 
	 */
	public static final String serviceDesc = "Exchange map data";
	    
	/**
	 * UUID for BravaZo Service
	 */	
	
	public static final String UUID_BRAVAZO = "EDCF4370FDDF11DC95FF0800200C9A66";
	
	/**
	 * device class 
	 */	
	
    public static final int DEVICE_CLASS = 0x00020000;

	/**
	 * Service availability indicator (always available)
	 */	
    
	public static final int SERVICE_AVAIL = 0x0008;
	
	/**
	 * Service id
	 */
	public static final int SERVICE_ID = 0x0003;
	
	/**
	 * Service class code
	 */
	
	public static final int SERVICE_CLASS_CODE = 0x00040204;
	
	/**
	 * Service name 
	 */

	public static final int SERVICE_NAME = 0x0103;
	
	/**
	 * Service description
	 */
		
	public static final int SERVICE_DESCRIPTION = 0x0203;
	
	/**
	 * Service device class
	 */
	
	public static final int SERVICE_DEVICE_CLASS = 0x0603;
	
	/**
	 * Signal to disconnect client and server
	 */	
	
	public static final int SIGNAL_DISCONNECT = -1; 
	
	/**
	 * Signal to initialize map index objects 
	 */	
	public static final int SIGNAL_INITMAPOBJ = 0;
	
	/**
	 * Signal that server have enough memory to receive data 
	 */	
	
	public static final int SIGNAL_ENOUGH_MEM = 1;
	
	/**
	 * Signal to request available memory size;
	 */	
	
	public static final int SIGNAL_REQUEST_AVAILABLE_MEMORY = 3;
	
	/**
	 * Signal to server map will be sent;
	 */	
	public static final int SIGNAL_SENDING_MAP = 4;
	
	/**
	 * Signal to server track will be sent;
	 */	
	public static final int SIGNAL_SENDING_TRACK = 5;
	
	/**
	 * Signal to server waypoint will be sent;
	 */	
	public static final int SIGNAL_SENDING_WAYPOINT = 6;
	
	/**
	 * Server signal that all data was received successfully;
	 */	
	public static final int SIGNAL_SENT_OK = 7;	
	
	/**
	 * Signal request for BravazoObject list
	 */
	public static final int SIGNAL_REQUEST_BRAVAZOOBJ = 8;
	
	/**
	 * Client signals if BravazoObject was sent to client
	 */
	public static final int SIGNAL_OBJECT_SENT = 9;
	
	/**
	 * Client signal if map was requested 
	 */
	public static final int SIGNAL_REQUEST_MAP = 10;
	
	/**
	 * Client signal if track was requested
	 */
	public static final int SIGNAL_REQUEST_TRACK = 11;
	
	/**
	 * Client signal if waypoint was requested
	 */
	public static final int SIGNAL_REQUEST_WAYPOINT = 12;
	
	/**
	 * Sending map to client
	 */
	public static final int SIGNAL_RECEIVING_REQUESTED_MAP = 13;
	
	/**
	 * Sending track to client
	 */
	public static final int SIGNAL_RECEIVING_REQUESTED_TRACK = 14;
	
	/**
	 * Sending waypoint to client
	 */
	public static final int SIGNAL_RECEIVING_REQUESTED_WAYPOINT = 15;
}
