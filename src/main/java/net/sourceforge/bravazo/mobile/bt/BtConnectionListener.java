package net.sourceforge.bravazo.mobile.bt;

import net.sourceforge.bravazo.mobile.MapObject;

/**
 * interface implemented by all classes which listen for events of bt connections
 */


public interface BtConnectionListener {
	
	/**
	 * Performs if device was connected
	 */
	public void deviceConnected(String friendlyName);
	
	/**
	 * Performs with number istead of String if we want to display error message
	 */
	public void errorMessage(int code);
	
	/**
	 * Performs if device was disconnected
	 */
	public void disconnected(String friendlyName);
	
	/**
	 * Performs if some bt data was received
	 */
	public void dataReceived(MapObject mObject);
	
}
