package net.sourceforge.bravazo.mobile.socket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import net.sourceforge.bravazo.mobile.GPS.GPSListener;
import net.sourceforge.bravazo.mobile.GPS.GPSLocation;
import net.sourceforge.bravazo.mobile.GPS.GPSProvider;
import net.sourceforge.bravazo.mobile.StorageSystemException;
import net.sourceforge.bravazo.mobile.VariableStorage;

/** Provides socket connection to server. Now <b>singleton</b>. */
public class ServerConnection implements GPSListener, Runnable {

    public static final short OK = 0;

    public static final short AUTH_FAIL = 1;

    public static final short VER_NSUPP = 2;

    public static final short MESG_NREC = 3;

    public static final short INV_CHKS = 4;

    public static final short INV_MSG = 5;

    public static final short INV_DATA = 6;

    public static final short USR_NEX = 7;

    public static final short NO_DATA = 8;

    public static final short CONN_FAIL = 9;

    public static final short DUPL_NAME = 10;

    public static final short TIMEOUT = 11;

    public static final short CLOSED = 12;

    private static final int HEADER_LENGTH = 2;

    private static final byte[] HEADER_CONN_EST_ME = new byte[] { 'C', 'E' };

    private static final byte[] HEADER_CONN_EST_SR = new byte[] { 'C', 'E' };

    private static final byte[] HEADER_MOBILE_INFO = new byte[] { 'M', 'I' };

    private static final byte[] HEADER_TRACK_USER = new byte[] { 'T', 'U' };

    private static final byte[] HEADER_GRANT_ACCESS = new byte[] { 'G', 'A' };

    private static final byte[] HEADER_AYA_ME = new byte[] { 'A', 'A' };

    private static final byte[] HEADER_SERVER_RESP = new byte[] { 'S', 'R' };

    private static final byte[] HEADER_REQUEST_POS = new byte[] { 'R', 'P' };

    private static final byte[] HEADER_STOP_TRACK = new byte[] { 'S', 'T' };

    private static final byte[] HEADER_PARKING_PARAM = new byte[] { 'P', 'T' };

    private static final byte[] HEADER_AYA_SR = new byte[] { 'A', 'A' };

    private static final byte[] HEADER_USER_INFO = new byte[] { 'U', 'I' };

    private static final byte[] HEADER_MOBILE_RESP = new byte[] { 'M', 'R' };

    private static final String FORMAT_REQUEST_POS = "";

    private static final String FORMAT_STOP_TRACK = "ui";

    private static final String FORMAT_PARKING_PARAM = "ubbbiibi";

    private static final String FORMAT_AYA_SR = "";

    private static final String FORMAT_USER_INFO = "uiisss";

    public static final String VS_PREFIX = "ServerConnection";

    public static final String VS_SERVERNAME = "serverName";

    public static final String VS_SERVERPORT = "serverPort";

    public static final String VS_LOGIN = "login";

    public static final String VS_PASSWORD = "password";

    public static final String VS_CONNECT = "connect";

    public static final String VS_INTERVAL = "interval";

    public static final String VS_PARKING_ENABLED = "parkingTracking";

    public static final String VS_PARKING_PASSWORD = "parkingPassword";

    public static final String VS_PARKING_X = "parkingPositionX";

    public static final String VS_PARKING_Y = "parkingPositionY";

    public static final String VS_PARKING_TRIGGER_DIST = "parkingTriggerDistance";

    public static final String VS_PARKING_LAG = "parkingLag";

    public static final byte GA_REVOKE_ALL = 0;

    public static final byte GA_REVOKE_SELECTED = 1;

    public static final byte GA_GRANT_SELECTED = 2;

    public static final byte GA_GRANT_ALL = 3;

    private static final int INITIAL_BUFFER_SIZE = 512;

    private static final short PROTOCOL_VERSION = 1;

    /** Stands for not received server protocol version */
    private static final short INVALID_PROTOCOL_VERSION = -1;

    private static final int IMEI_LENGTH = 15;

    /** Lists various properties that stores IMEI, depending on phone manufacturer */
    private static final String[] IMEI_PROPERTIES = { "com.siemens.IMEI", "com.samsung.imei", "com.sonyericsson.imei",
            "IMEI", "com.motorola.IMEI", "phone.imei", "com.nokia.IMEI", "com.nokia.mid.imei", "device.imei" };

    private static final long TIMEOUT_TIME = 30000;

    private static final byte MAX_SUBSEQ_ERRORS = 3;

    public ServerListener listener = null;

    /** Maintains a list of listeners for the trace operation */
    private Vector traceListeners = new Vector();

    /** Enapsulates the last positions of traced users */
    private UserLocations userLocations = UserLocations.getInstance();

    private SocketConnection connection;

    private InputStream connIn;

    private OutputStream connOut;

    /** Indicates last socket error, used for synchronization */
    private short lastErrorCode;

    private short serverProtocolVersion;

    public String serverName;

    public int serverPort;

    public boolean connect;

    public String login;

    public String password;

    /** An interval in millisecond between two consequent transmissions */
    public int interval;

    /** Used for pausing parking tracking, pass 0 to perform immediate parking tracking when the
     *  car stops, Long.MAX_VALUE to disable parking tracking
     */
    public long parkingTrackingStart;

    /** The value of the password used for parking tracking configuration */
    public String parkingPassword;

    /** The coordinates of parking lot */
    public GPSLocation parkingBase;

    /** The maximum distance between parkingBase and current location when the car is considered
     *  to be in parking lot stored in meters
     */
    public int parkingTriggerDistance;

    /** Indicates the time in milliseconds when position has been taken out of the parking when it
     *  will be considered as moving
     */
    public int parkingLag;

    /** The time when the parking position changed, 0 if unchanged, negated when the position
     *  returned to the parking lot
     */
    private long parkingPosChanged;

    /** Device's IMEI */
    private byte[] imeiNumber;

    /** A thread used for receiving data from server */
    private Thread thread;

    /** The time of the last sent mobile information message, 0 if no message has been sent yet */
    private long lastMobileInformationTime;

    private static ServerConnection instance = null;

    private int subsequentErrors;

    /** The last position of the mobile terminal */
    public GPSLocation location;

    /** Creates new instance of ServerConnection to serverName on port serverPort and using
     *  login and password specified, retrieves all the necessary configuration variables from
     *  VariableStorage and connects to server if configured so.
     */
    private ServerConnection() throws ConnectionException {
        // read configuration from storage
        VariableStorage vs;
        try {
            vs = VariableStorage.getInstance();
        }
        catch (StorageSystemException e) {
            e.printStackTrace();
            throw new ConnectionException(ConnectionException.VS_ERROR);
        }
        serverName = vs.getStringVariable(VS_PREFIX, VS_SERVERNAME);
        serverPort = vs.getIntegerVariable(VS_PREFIX, VS_SERVERPORT);
        login = vs.getStringVariable(VS_PREFIX, VS_LOGIN);
        password = vs.getStringVariable(VS_PREFIX, VS_PASSWORD);
        if (serverName == null || serverName.length() == 0 || serverPort == 0 || login == null || login.length() == 0
                || password == null || password.length() == 0) {
            throw new ConnectionException(ConnectionException.DATA_MISSING);
        }
        connect = vs.getIntegerVariable(VS_PREFIX, VS_CONNECT) == 1;
        interval = vs.getIntegerVariable(VS_PREFIX, VS_INTERVAL);
        parkingTrackingStart = vs.getIntegerVariable(VS_PREFIX, VS_PARKING_ENABLED) != 0 ? 0 : Long.MAX_VALUE;
        parkingPassword = vs.getStringVariable(VS_PREFIX, VS_PARKING_PASSWORD);
        parkingBase = new GPSLocation(vs.getIntegerVariable(VS_PREFIX, VS_PARKING_X),
                vs.getIntegerVariable(VS_PREFIX, VS_PARKING_Y), 0);
        parkingTriggerDistance = vs.getIntegerVariable(VS_PREFIX, VS_PARKING_TRIGGER_DIST);
        parkingLag = vs.getIntegerVariable(VS_PREFIX, VS_PARKING_LAG);
        
        // initialize connection to server
        retrieveImei();
        if (connect)
            connect();
    }

    /** Returns the instance of singleton */
    public static ServerConnection getInstance() throws ConnectionException {
        if (instance == null) {
            instance = new ServerConnection();
        }
        return instance;
    }

    /** Attempts to connect to server specified by serverName on port serverPort, starts
     *  new thread to listen from server, sends a CE message to server containing
     *  IMEI and authorization details, blocks.
     *
     *  @return the value that represents if connection succeeded or failed, clients
     *  must check the resulting value before starting work with connection
     */
    public short connect() throws ConnectionException {
        if (connection != null)
            close();
        try {
            connection = (SocketConnection) Connector.open("socket://" + serverName + ":" + serverPort);
            connOut = connection.openOutputStream();
            connIn = connection.openInputStream();
        }
        catch (Exception e) {
            e.printStackTrace();
            // close() does nothing before the reader has started, so what opened is closed here
            try {
                if (connOut != null)
                    connOut.close();
                if (connection != null)
                    connection.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            connOut = null;
            connection = null;
            return CONN_FAIL;
        }
        subsequentErrors = 0;
        lastErrorCode = TIMEOUT;
        thread = new Thread(this);
        thread.start();

        serverProtocolVersion = INVALID_PROTOCOL_VERSION;
        // send CE message to server
        ByteArrayOutputStream os;
        DataOutputStream osd;
        byte[] message;
        try {
            os = new ByteArrayOutputStream();
            osd = new DataOutputStream(os);
            // message name
            osd.write(HEADER_CONN_EST_ME);
            // protocol version
            osd.writeShort(PROTOCOL_VERSION);
            // IMEI
            osd.write(imeiNumber);
            // authorization
            osd.writeUTF(login);
            osd.writeUTF(password);
            // place for CRC
            osd.writeShort(0);
            osd.flush();
            message = os.toByteArray();
            osd.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException(ConnectionException.WRITE_ERROR);
        }

        short errorCode = send(message, true);
        if (errorCode == TIMEOUT || errorCode == CONN_FAIL)
            return CONN_FAIL;
        if (errorCode == INV_CHKS)
            sendMobileResponse(INV_CHKS);
        else
        if (serverProtocolVersion != PROTOCOL_VERSION)
            sendMobileResponse(VER_NSUPP);
        if (errorCode != OK)
            close();
        return errorCode;
    }

    /** Collects the current location of user and sends to server mobile information message */
    public short sendPosition() throws ConnectionException {
        return sendMobileInformation(false, true);
    }

    /** Requests tracking of user identified by login */
    public short startTracing(String login) throws ConnectionException {
        short errCode = traceUser(true, login);
        // the position sent with the OK may be stored already
        if (errCode == OK)
            synchronized (userLocations) {
                if (!userLocations.logins.contains(login))
                    userLocations.updateUser(login, null);
            }
        return errCode;
    }

    /** Cancels tracking of user identified by login */
    public short stopTracing(String login) throws ConnectionException {
        short errCode = traceUser(false, login);
        if (errCode == OK)
            userLocations.removeUser(login);
        return errCode;
    }

    /** Grants access to the requestor rights in commands specified, if command is GA_GRANT_SELECTED,
     *  login parameter can specify the list of logins either of one login
     *
     *  @param command is one of REVOKE_ALL, REVOKE_SELECTED, GRANT_SELECTED, GRANT_ALL constants
     *  @param login a list of logins detailing which requestors must have a right in command
     *  @return a result code returned from server
     */
    public short grantAccess(byte command, String login) throws ConnectionException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream osd = new DataOutputStream(os);
        byte[] message;
        try {
            osd.write(HEADER_GRANT_ACCESS);
            osd.writeByte(command);
            if (command == GA_GRANT_SELECTED || command == GA_REVOKE_SELECTED)
                osd.writeUTF(login);
            else
                osd.writeUTF("");
            osd.writeShort(0);
            osd.flush();
            message = os.toByteArray();
            osd.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException(ConnectionException.WRITE_ERROR);
        }
        return send(message, true);
    }

    /** Sets traceListener */
    public void setTraceListener(TraceListener listener) {
        synchronized (traceListeners) {
            if (!traceListeners.contains(listener))
                traceListeners.addElement(listener);
        }
    }

    /** Unsets traceListener */
    public void unsetTraceListener(TraceListener listener) {
        synchronized (traceListeners) {
            traceListeners.removeElement(listener);
        }
    }

    /** Called when location has been changed, sends the new location if client reporting
     *  or parking tracking requires it
     */
    public void locationUpdated(GPSProvider provider, GPSLocation location) {
        long curTime = System.currentTimeMillis();
        boolean send = false;
        boolean parkingTracking = false;
        if (connect) {
            if (curTime - lastMobileInformationTime > interval) {
                if (this.location == null || location.distanceTo(this.location) > 0)
                     send = true;
            }
        }
        if (curTime > parkingTrackingStart) {
            int distance = location.distanceTo(parkingBase);
            if (distance > parkingTriggerDistance * 100
                    && parkingPosChanged != 0
                    && curTime - parkingPosChanged > parkingLag) {
                send = true;
                parkingTracking = true;
            }
            else
            if (distance > parkingTriggerDistance * 100 && parkingPosChanged == 0) {
                parkingPosChanged = curTime;
            }
            else
            if (distance <= parkingTriggerDistance * 100
                    && parkingPosChanged != 0
                    && curTime - Math.abs(parkingPosChanged) > parkingLag) {
                if (parkingPosChanged > 0)
                    parkingPosChanged = -curTime;
                else
                    parkingPosChanged = 0;
            }
        }
        if (send) {
            this.location = location;
            try {
                sendMobileInformation(parkingTracking, false);
                lastMobileInformationTime = curTime;
            }
            catch (ConnectionException e) {
                e.printStackTrace();
                listener.connectionError(e);
            }
        }
    }
    
    public void providerStateChanged(GPSProvider provider) {}

    public void run() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);
        DataOutputStream bufferData = new DataOutputStream(buffer);
        byte[] curMsgName = new byte[10];
        while (thread == Thread.currentThread()) {
            try {
                // read message name from stream, EOFException when the server has closed it
                new DataInputStream(connIn).readFully(curMsgName, 0, HEADER_LENGTH);
                // if message is not CE message and handshake has not been completed yet
                // report an unrecognized message
                if (serverProtocolVersion == INVALID_PROTOCOL_VERSION && !checkMessageName(curMsgName, HEADER_CONN_EST_SR)) {
                    handleMalformedMessage(MESG_NREC, true);
                    continue;
                }
                if (serverProtocolVersion == INVALID_PROTOCOL_VERSION) {
                    handleConnectionEstablish(curMsgName);
                    continue;
                }
                if (checkMessageName(curMsgName, HEADER_SERVER_RESP)) {
                    handleServerResponse(curMsgName);
                    continue;
                }
                // read message depending on its type
                short parseError;
                if ((parseError = parseServerMessage(curMsgName, bufferData)) == OK) {
                    // read CRC
                    short serverCRC = (short) (connIn.read() << 8 | connIn.read());
                    byte[] message = buffer.toByteArray();
                    buffer.reset();
                    // check CRC, reports an error if CRC is not the same as calculated on the message
                    if (serverCRC != computeCRC16(message))
                        handleMalformedMessage(INV_CHKS, false);
                    else
                        // handle message
                        handleValidMessage(message);
                }
                else {
                    // drops the name already copied, so the next message starts an empty buffer
                    buffer.reset();
                    handleMalformedMessage(parseError, true);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                // only the reader of the current connection closes it
                synchronized (this) {
                    if (thread != Thread.currentThread())
                        break;
                    close();
                }
                listener.serverError(CONN_FAIL);
            }
            catch (ConnectionException e) {
                e.printStackTrace();
                listener.connectionError(e);
            }
        }
    }

    /** Closes socket and stops event monitor thread, does nothing when already closed */
    public synchronized void close() {
        if (thread == null)
            return;
        thread.interrupt();
        thread = null;
        // notify that socket has been closed
        synchronized (connOut) {
            lastErrorCode = CLOSED;
            connOut.notify();
        }
        try {
            connOut.close();
            connIn.close();
            connection.close();
            connOut = null;
            connIn = null;
            connection = null;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** @return true if connection is alive, false otherwise */
    public boolean connected() {
        return thread != null;
    }

    /** @return the last obtained users' locations */
    public UserLocations getUserLocations() {
        return userLocations;
    }

    /** Starts GPS listener riding on the provider connected to device's GPS receiver */
    public static void startGPSListener() {
        GPSProvider gps = null;
        try {
            gps = GPSProvider.getInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (gps != null)
            gps.addLocationListener(instance);
    }

    /** Stops GPS listener riding on the provider connected to device's GPS receiver */
    public static void stopGPSListener() {
        GPSProvider gps = null;
        try {
            gps = GPSProvider.getInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (gps != null)
            gps.removeLocationListener(instance);
    }

    /** Goes through IMEI_PROPERTIES and stores the value of the first system property that is set
     *  as the device's IMEI.
     */
    private void retrieveImei() {
        String imei = null;
        imeiNumber = new byte[IMEI_LENGTH];
        for (int i = 0; i < IMEI_PROPERTIES.length; i++) {
            imei = System.getProperty(IMEI_PROPERTIES[i]);
            if (imei != null)
                break;
        }
        if (imei != null)
            System.arraycopy(imei.getBytes(), 0, imeiNumber, 0, Math.min(imei.getBytes().length, IMEI_LENGTH));
    }

    /** Computes CRC16 of first bound items of byte array */
    private static short computeCRC16(byte[] array, int bound) {
        short crc = -1;
        for (int j = 0; j < bound; j++)
            for (byte c = array[j], i = 0; i < 8; i++) {
                boolean c15 = (crc >> 15 & 1) == 1;
                boolean bit = (c >> (7 - i) & 1) == 1;
                crc <<= 1;
                if (c15 ^ bit)
                    crc ^= 0x1021;
            }
        return crc;
    }

    /** Computes CRC16 of the whole array of bytes */
    private static short computeCRC16(byte[] array) {
        return computeCRC16(array, array.length);
    }

    private short send(byte[] message, boolean waitForResult) {
        // last two bytes of message are reserved for CRC checksum
        short crc = computeCRC16(message, message.length - 2);
        message[message.length - 2] = (byte) (crc >> 8);
        message[message.length - 1] = (byte) (crc & 0xFF);
        // send message and wait for server response
        if (connOut == null)
            return CLOSED;
        synchronized (connOut) {
            if (waitForResult)
                lastErrorCode = TIMEOUT;
            try {
                connOut.write(message);
            }
            catch (IOException e) {
                e.printStackTrace();
                return CONN_FAIL;
            }
            if (!waitForResult)
                return OK;
            try {
                connOut.wait(TIMEOUT_TIME);
                return lastErrorCode;
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                return CONN_FAIL;
            }
        }
    }

    /** Used for comparision of message names, compares to message names, returns true if
     *  first HEADER_LENGTH bytes of input array of bytes match name parameter; none of input
     *  or name parameter must have less than HEADER_LENGTH elements, otherwise results are
     *  undefined, a possible <code>ArrayIndexOutOfBoundsException</code> error must be thrown
     */
    private static boolean checkMessageName(byte[] input, byte[] name) {
        return input[0] == name[0] && input[1] == name[1];
    }

    /** Sends to server MR message with error code specified */
    private void sendMobileResponse(short errorCode) {
        byte[] message = new byte[HEADER_LENGTH + 4];
        // name
        System.arraycopy(HEADER_MOBILE_RESP, 0, message, 0, HEADER_MOBILE_RESP.length);
        // error code
        message[message.length - 4] = (byte) (errorCode >> 8);
        message[message.length - 3] = (byte) (errorCode & 0xFF);
        send(message, false);
    }

    /** Handles server response, called when the name of received message has been read */
    private void handleServerResponse(byte[] buffer) throws IOException {
        int bufferPos = HEADER_LENGTH;
        // read error code
        buffer[bufferPos] = (byte) connIn.read();
        buffer[bufferPos + 1] = (byte) connIn.read();
        short errorCode = (short) (buffer[bufferPos] << 8 | buffer[bufferPos + 1]);
        bufferPos += 2;
        // read CRC
        short serverCRC = (short) (connIn.read() << 8 | connIn.read());
        // check CRC, reports an error if CRC is not the same as calculated on the message
        if (serverCRC != computeCRC16(buffer, bufferPos)) {
            handleMalformedMessage(INV_CHKS, false);
            return;
        }
        // notify caller about completion of operation
        synchronized (connOut) {
            lastErrorCode = errorCode;
            subsequentErrors = 0;
            connOut.notify();
        }
    }

    /** Handles response to connection establish request, called when the name of received message has been read */
    private void handleConnectionEstablish(byte[] buffer) throws IOException {
        int bufferPos = HEADER_LENGTH;
        // read protocol version
        buffer[bufferPos] = (byte) connIn.read();
        buffer[bufferPos + 1] = (byte) connIn.read();
        short protocolVersion = (short) (buffer[bufferPos] << 8 | buffer[bufferPos + 1]);
        bufferPos += 2;
        // read CRC
        short serverCRC = (short) (((short) connIn.read() << 8) | (short) connIn.read());
        // check CRC, reports an error if CRC is not the same as calculated on the message
        if (serverCRC != computeCRC16(buffer, bufferPos)) {
            handleMalformedMessage(INV_CHKS, true);
            return;
        }
        // the caller is woken by the SR message that answers the CE request
        synchronized (connOut) {
            serverProtocolVersion = protocolVersion;
            subsequentErrors = 0;
        }
    }

    /** Parses message from input stream depending on messageName copying message data to buffer */
    private short parseServerMessage(byte[] messageName, DataOutputStream buffer) throws ConnectionException {
        try {
            buffer.write(messageName, 0, HEADER_LENGTH);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new ConnectionException(ConnectionException.WRITE_ERROR);
        }
        if (checkMessageName(messageName, HEADER_REQUEST_POS))
            return parseFormat(buffer, FORMAT_REQUEST_POS);
        if (checkMessageName(messageName, HEADER_STOP_TRACK))
            return parseFormat(buffer, FORMAT_STOP_TRACK);
        if (checkMessageName(messageName, HEADER_PARKING_PARAM))
            return parseFormat(buffer, FORMAT_PARKING_PARAM);
        if (checkMessageName(messageName, HEADER_AYA_SR))
            return parseFormat(buffer, FORMAT_AYA_SR);
        if (checkMessageName(messageName, HEADER_USER_INFO))
            return parseFormat(buffer, FORMAT_USER_INFO);
        return MESG_NREC;
    }

    /** Handles malformed message from server
     *
     *  @param errorCode an error code to return to caller or send via MR message
     *  @param sendMR send MR message to server if true
     */
    private void handleMalformedMessage(short errorCode, boolean sendMR) {
        if (sendMR)
            sendMobileResponse(errorCode);
        // closes outside the lock on connOut, which close() takes after its own
        synchronized (connOut) {
            subsequentErrors++;
            if (subsequentErrors < MAX_SUBSEQ_ERRORS) {
                lastErrorCode = errorCode;
                connOut.notify();
                return;
            }
        }
        close();
    }

    /** Called to handle the message received from server */
    private void handleValidMessage(byte[] message) throws ConnectionException {
        if (checkMessageName(message, HEADER_REQUEST_POS)) {
            sendMobileResponse(OK);
            sendMobileInformation(false, false);
        }
        else
        if (checkMessageName(message, HEADER_STOP_TRACK))
            handleStopTrackingCommand(message);
        else
        if (checkMessageName(message, HEADER_PARKING_PARAM))
            handleParkingParamChange(message);
        else
        if (checkMessageName(message, HEADER_AYA_SR))
            sendMobileResponse(OK);
        else
        if (checkMessageName(message, HEADER_USER_INFO))
            handleUserInfoMessage(message);
    }

    /** Sends to server mobile information message containing its last location */
    private short sendMobileInformation(boolean isTracking, boolean waitForResult) throws ConnectionException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream osd = new DataOutputStream(os);
        byte[] message;
        if (location == null)
            throw new ConnectionException(ConnectionException.DATA_MISSING);
        try {
            // message name
            osd.write(HEADER_MOBILE_INFO);
            // location latitude and longitude 
            osd.writeInt(location.getLatitude());
            osd.writeInt(location.getLongitude());
            // velocity, altitude and course received from GPS device
            osd.writeShort((short) location.getSpeed());
            osd.writeShort((short) location.getAltitude());
            osd.writeShort((short) location.getCourse());
            // boolean representation of tracking status
            osd.writeByte(isTracking ? '1' : '0');
            // place for CRC
            osd.writeShort(0);
            osd.flush();
            message = os.toByteArray();
            osd.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException(ConnectionException.WRITE_ERROR);
        }
        return send(message, waitForResult);
    }

    /**  Copies data from connection input stream to buffer output stream, non-recognized
     *   characters in formatString are skipped
     *  
     *  @param buffer output stream for parsed data 
     *  @param formatString a series of chars representing the format of input stream: INT - 'i', SHORT - 's', 
     *         BYTE - 'b', UTF - 'u'
     *  @return INV_DATA if IOException occurred(object passed from connIn), OK otherwise
     */
    private short parseFormat(DataOutputStream buffer, String formatString) throws ConnectionException {
        DataInputStream in = new DataInputStream(connIn);
        short s = 0;
        byte b = 0;
        int i = 0;
        String u = null;
        for (int j = 0; j < formatString.length(); j++) {
            try {
                switch (formatString.charAt(j)) {
                    case 's':
                        s = in.readShort();
                        break;
                    case 'b':
                        b = in.readByte();
                        break;
                    case 'i':
                        i = in.readInt();
                        break;
                    case 'u':
                        u = in.readUTF();
                        break;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                return INV_DATA;
            }
            
            try {
                switch (formatString.charAt(j)) {
                    case 's':
                        buffer.writeShort(s);
                        break;
                    case 'b':
                        buffer.writeByte(b);
                        break;
                    case 'i':
                        buffer.writeInt(i);
                        break;
                    case 'u':
                        buffer.writeUTF(u);
                        break;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw new ConnectionException(ConnectionException.WRITE_ERROR);
            }
        }
        return OK;
    }

    /** Handles the stop tracking message received from server */
    private void handleStopTrackingCommand(byte[] message) throws ConnectionException {
        ByteArrayInputStream is = new ByteArrayInputStream(message);
        DataInputStream ids = new DataInputStream(is);
        try {
            // skip name
            ids.skip(HEADER_LENGTH);
            String password = ids.readUTF();
            int amountOfTime = ids.readInt();
            // if passwords matches, store the sum of current time and
            // time specified by server
            if (password.equals(parkingPassword)) {
                if (amountOfTime == 0)
                    parkingTrackingStart = 0;
                else
                    parkingTrackingStart = System.currentTimeMillis() + amountOfTime * 1000;
                sendMobileResponse(OK);
            }
            else
                sendMobileResponse(AUTH_FAIL);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException(ConnectionException.READ_ERROR);
        }
    }

    /** Handles the parking parameters change message received from server */
    private void handleParkingParamChange(byte[] message) throws ConnectionException {
        ByteArrayInputStream is = new ByteArrayInputStream(message);
        DataInputStream ids = new DataInputStream(is);
        try {
            // skip name
            ids.skip(HEADER_LENGTH);
            String password = ids.readUTF();
            if (password.equals(parkingPassword)) {
                //  if boolean values are not 1, the parameters associated with them shold
                //  not be changed
                if (ids.readByte() == '1')
                    parkingTrackingStart = ids.readByte() == '1' ? 0 : Long.MAX_VALUE;
                else
                    ids.readByte();
                if (ids.readByte() == '1') {
                    int coordY = ids.readInt();
                    int coordX = ids.readInt();
                    parkingBase = new GPSLocation(coordX, coordY, 0);
                }
                else {
                    ids.readInt();
                    ids.readInt();
                }
                if (ids.readByte() == '1') {
                    parkingTriggerDistance = ids.readInt();
                }
                else
                    ids.readInt();
                sendMobileResponse(OK);
            }
            else
                sendMobileResponse(AUTH_FAIL);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException(ConnectionException.READ_ERROR);
        }
    }

    /** Handles user information received from server being tracked, updates user location and
     *  notified all the listeners
     */
    private void handleUserInfoMessage(byte[] message) throws ConnectionException {
        ByteArrayInputStream is = new ByteArrayInputStream(message);
        DataInputStream ids = new DataInputStream(is);
        GPSLocation newUserLocation = null;
        String userName = null;
        try {
            // skip name
            ids.skip(HEADER_LENGTH);
            userName = ids.readUTF();
            int coordY = ids.readInt();
            int coordX = ids.readInt();
            short speed = ids.readShort();
            short altitude = ids.readShort();
            short course = ids.readShort();
            newUserLocation = new GPSLocation(coordX, coordY, altitude, course, speed);
            sendMobileResponse(OK);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException(ConnectionException.READ_ERROR);
        }
        userLocations.updateUser(userName, newUserLocation);
        synchronized (traceListeners) {
            for (int i = 0; i < traceListeners.size(); i++)
                ((TraceListener)traceListeners.elementAt(i)).positionChanged(userLocations);
        }
    }

    /** Sends message to server requesting it to start or stop tracking of user specified by login,
     *  waits for confirmation from server
     *
     *  @param login user's name
     */
    private short traceUser(boolean start, String login) throws ConnectionException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream osd = new DataOutputStream(os);
        byte[] message;
        try {
            osd.write(HEADER_TRACK_USER);
            osd.writeByte(start ? '1' : '0');
            osd.writeUTF(login);
            osd.writeShort(0);
            osd.flush();
            message = os.toByteArray();
            osd.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException(ConnectionException.WRITE_ERROR);
        }
        return send(message, true);
    }

    private class Sender implements Runnable {

        public void run() {
        }
    }
}
