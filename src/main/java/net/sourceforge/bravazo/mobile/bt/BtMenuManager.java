/*
 * Drives the Bluetooth screens and acts as the connection listener for both the client and server
 * managers. beginClient remembers the current screen as parent, shows a searching message and
 * starts the client inquiry at CLIENT priority. BtClientManager then fills devList through
 * appendDeviceName and calls showMenuList, and choosing a device with OK connects to it by
 * friendly name. beginServer instead waits for incoming connections at SERVER priority. The
 * display, the parent screen and the device list are static and shared by all these flows, and
 * back or cancel returns to parent after closing connections.
 */
package net.sourceforge.bravazo.mobile.bt;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import net.sourceforge.bravazo.mobile.CmdListener;
import net.sourceforge.bravazo.mobile.DevicesList;
import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.MapObject;
import net.sourceforge.bravazo.mobile.Menu;
import net.sourceforge.bravazo.mobile.Message;
import net.sourceforge.bravazo.mobile.StorageList;
import net.sourceforge.bravazo.mobile.StorageSystem;
import net.sourceforge.bravazo.mobile.Texts;

public class BtMenuManager implements CommandListener, BtConnectionListener, CmdListener{

	private static BtMenuManager instance;
	private static Display display;	
	private static Vector devList;
	private static DevicesList devicesList;
	private static Message inquiryMessage;
	private static Message connectMessage;
	private static Displayable parent;
	private static Command okCommand = new Command(Texts.CMD_OK, Command.OK, 0);//"OK"
	private static Command backCommand = new Command(Texts.CMD_BACK, Command.BACK, 1);//"Back"
	private static Command selectCommand = new Command(Texts.CMD_OK, Command.OK, 1);//"OK"
	
	/**
	 * The display ends up as Bravazo's own display field, and parent starts as the main menu until
	 * beginClient or setParent replaces it.
	 */
	private BtMenuManager() {		
		devList = new Vector();
		display = Display.getDisplay(Bravazo.getInstance());
		parent = Menu.getInstance();
		display = Bravazo.getInstance().display;
	}
	
	public static BtMenuManager getInstance() {
		if (instance == null) instance = new BtMenuManager();
		return instance;
	}
	
	public void setDisplay(Display d){
		display = d;
	}
	public void setParent(Displayable p){
		parent = p;
	}
	
	/**
	 * Priority and listener are set before run, so the inquiry and later connect callbacks see
	 * CLIENT mode and report to this object.
	 */
	public void beginClient() {
		parent = display.getCurrent();
		devList.removeAllElements();
		showGpsMessage();
	    BtClientManager.currentPriority = BtClientConst.PRIORITY_CLIENT;
	    BtClientManager.getInstance().setBtConnectionListener(this);
	    BtClientManager.getInstance().run();
	}
	
	public void beginServer() {
		devList.removeAllElements();
		inquiryMessage = new Message(Texts.BT_WAITING_FOR, null, Texts.CMD_CANCEL, (byte) 2);// "Waiting for connections...", null, "Cancel"
		inquiryMessage.setCmdListener(this);
		display.setCurrent(inquiryMessage);
		BtServerManager.currentPriority = BtClientConst.PRIORITY_SERVER;
	    BtServerManager.getInstance().setBtConnectionListener(this);
	    BtServerManager.getInstance().start();
	}
	
	/**
	 * Each call builds a new message, so setInquiryMessageText afterwards changes only the latest
	 * one.
	 */
	public void showGpsMessage() {
		inquiryMessage = new Message(Texts.BT_SEARCHING_FOR, null, Texts.CMD_CANCEL, (byte) 2);// "Searching for device...", null, "Cancel"
		inquiryMessage.setCmdListener(this);
		display.setCurrent(inquiryMessage);
	}
	
	public void setInquiryMessageText(String s) {
		inquiryMessage.setTitle(s);
	}
	
	public void setConnectMessageText(String s, String leftCmd, String rightCmd) {
		connectMessage = new Message(s, leftCmd, rightCmd, (byte) 2);
		connectMessage.setCmdListener(this);
		display.setCurrent(connectMessage);
	}
	
	/**
	 * With no names collected, a single no-devices entry is shown without the OK command, so only
	 * Back can be chosen.
	 */
	public void showMenuList() {
		if (devList.isEmpty()) {
			devList.addElement(Texts.BT_NO_DEV); //No devices found
			devicesList = new DevicesList(devList);
		}else{
			devicesList = new DevicesList(devList);
			devicesList.addCommand(okCommand); //OK	
		}
		devicesList.addCommand(backCommand); //Back
		devicesList.setCommandListener(this);
		display.setCurrent(devicesList);
	}
	
	
	public void appendDeviceName(String devName) {
		devList.addElement(devName);
	}

	
	/**
	 * Back disconnects the client at USER priority, the highest, so any open client link passes
	 * the priority check and is closed.
	 */
	public void keyAction(byte keyCode){	
		if (keyCode == 0){ // back
			BtClientManager.getInstance().disconnect(BtClientConst.PRIORITY_USER);
			BtServerManager.getInstance().disconnect();
			display.setCurrent(parent);					
		}
		if (keyCode == 1){ // cancel
			// With no client connection open, the client's inquiry and search are cancelled at
			// USER priority. The server side is disconnected in any case.
			if(BtClientManager.getInstance().isAvailable()){
				BtClientManager.getInstance().cancelInquiry();
				BtClientManager.getInstance().cancelServiceSearch();
				BtClientManager.getInstance().disconnect(BtClientConst.PRIORITY_USER);
			}
			BtServerManager.getInstance().disconnect();
			display.setCurrent(parent);
		}
	}
	
	/**
	 * The selected index points into devList, which holds friendly names in the order
	 * appendDeviceName received them. connectToSpecified matches that name and searches
	 * asynchronously, so the connecting screen is shown first.
	 */
	public void commandAction(Command com, Displayable d) {
		if (com == okCommand){
			connectMessage = new Message (Texts.BT_CONNECT_SERVER,null, Texts.CMD_CANCEL, (byte) 2);//"Connecting to server...", null, "Cancel" 
			connectMessage.setCmdListener(this);
			display.setCurrent(connectMessage);			
			BtClientManager.getInstance().connectToSpecified((String)devList.elementAt(devicesList.getSelectedIndex()));
		}else if (com == selectCommand) {
			BtClientManager.getInstance().setBtConnectionListener(this);
			devList.removeAllElements();
		} else if (com == backCommand){
			// cancelInquiry also wakes any caller blocked in send or connectToAny.
			BtClientManager.getInstance().cancelInquiry();
			devList.removeAllElements();
			display.setCurrent(parent);
		}
	}
	/**
	 * With an open client link, GPS mode just returns to parent and CLIENT mode shows the sending
	 * screen. Any other case, such as a server-side connection, shows the connected screen and
	 * pushes the local object index to the peer.
	 */
	public void deviceConnected(String friendlyName) {
    	if(!BtClientManager.getInstance().isAvailable()){
    		if(BtClientManager.currentPriority==BtClientConst.PRIORITY_GPS){
    			display.setCurrent(parent);
    			return;
    		}else if(BtClientManager.currentPriority==BtClientConst.PRIORITY_CLIENT){
    			connectMessage = new Message (Texts.BT_SENDING_DATA+friendlyName , Texts.CMD_CANCEL, null, (byte) 0); //"Sending data to ","Cancel",null
    			connectMessage.setCmdListener(this);
    			display.setCurrent(connectMessage);
    			return;
    		}
    	}
		connectMessage = new Message(Texts.BT_CONNECTED_TO+friendlyName, Texts.MENU_DISCONNECT, null, (byte) 0); //"Connected to "," Disconnect", null
		connectMessage.setCmdListener(this);
		display.setCurrent(connectMessage);
		sendBravazoDataIndex();
	}
	
	public void sendBravazoDataIndex() {
		// If reading storage throws, these lists created up front are what the finally block
		// sends, so the peer still receives an index.
		StorageList mapList = new StorageList(0);
		StorageList trkList = new StorageList(0);
		StorageList wptList = new StorageList(0);
		
		try {
			mapList = StorageSystem.getInstance().getAvailableMaps();
			trkList = StorageSystem.getInstance().getTracks();
			wptList = StorageSystem.getInstance().getAvailableWaypoints();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BtServerManager.getInstance().sendBravazoObjectIndex(mapList.names, mapList.ids, trkList.names, trkList.ids, wptList.names, wptList.ids);
		}
	}
	
	public void errorMessage(int code) {
		
	}

	public void disconnected(String friendlyName) {
		// A null name gives the generic disconnected message.
		if (friendlyName == null)
			connectMessage = new Message(Texts.BT_DISCONN_DEV, null, Texts.CMD_OK, (byte) 2); //"Disconnected from a device","OK"
		else
			connectMessage = new Message(Texts.BT_DISCONN_FROM+friendlyName, null, Texts.CMD_OK, (byte) 2);  //"Disconnected from ", "OK"
		connectMessage.setCmdListener(this);
		display.setCurrent(connectMessage);
	}
	public void dataReceived(MapObject mObject) {
		
	}
}
