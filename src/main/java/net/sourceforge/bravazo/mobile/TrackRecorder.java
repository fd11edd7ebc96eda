/*
 * Records GPS fixes into one RecordStore so a track survives the application closing, and later
 * rebuilds it as a Track. Record 1 holds the track name. Each later record holds one flushed batch
 * of points: latitude, longitude and altitude ints, plus a time. startStoring or
 * recoverFromOffline register the singleton as a GPS listener, locationUpdated filters and buffers
 * fixes, and flushToRMS appends the buffer as a new record. A non-null storedName marks that the
 * store holds a track.
 */
package net.sourceforge.bravazo.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import net.sourceforge.bravazo.mobile.GPS.GPSListener;
import net.sourceforge.bravazo.mobile.GPS.GPSLocation;
import net.sourceforge.bravazo.mobile.GPS.GPSProvider;

public class TrackRecorder implements GPSListener {

    private static final String RS_NAME = "bravazo.trackrecorder";  
    /**
     * This also sizes the read buffer in retrieveData, because one record holds at most BUF_SIZE
     * points.
     */
    private static final int BUF_SIZE = 40;
    private static final int MIN_DISTANCE = 10; 
    private static final int MIN_ALT_DIFF = 10; 
    /**
     * Milliseconds from lastBufferWriteTime, which comes from System.currentTimeMillis, to the
     * timestamp of the newest fix.
     */
    private static final int MAX_BUFFERING_TIME = 60000; //1min
    private static final int MIN_TIME_DIFFERENCE = 500;
    
	private static TrackRecorder instance;
    
    private boolean working; 
    /**
     * The timestamp of the first stored point, or -1 while no point has been written; every later
     * point is stored as an offset from it.
     */
    private long initialTime;
    private long lastBufferWriteTime; 
    private GPSLocation[] buffer;
    private int bufferFill;
    private String storedName;
    
    /**
     * Reads the name from record 1 if there is one. A new or empty store has no record 1, so
     * getRecord throws InvalidRecordIDException, a RecordStoreException, and storedName stays
     * null.
     */
    private TrackRecorder() {
        buffer = new GPSLocation[BUF_SIZE];
        bufferFill = 0;
        working = false;
        storedName = null;
        
        RecordStore rs = null;
        
        try {
            rs = RecordStore.openRecordStore(RS_NAME, true);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            
            if (data != null) {                
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                storedName = dis.readUTF();      
            }
        }
        catch(IOException e) {
            forceCloseRecordStore(rs);
            e.printStackTrace();
        }
        catch(RecordStoreException e) {
            forceCloseRecordStore(rs);
            System.out.println("No track recorder data in RMS.");
        }
    }
	
	public static synchronized TrackRecorder getInstance() {
		if (instance == null) {
			instance = new TrackRecorder();
		}
		return instance;
	}
	
    public String containsData() {
        return storedName;
    }
    
	public void startStoring(String trackName) throws TrackRecorderException {

        RecordStore rs = null;
        
        if (working) {
          throw new TrackRecorderException(TrackRecorderException.WORKING);  
        }
        
        if (storedName != null) {
          throw new TrackRecorderException(TrackRecorderException.CONTAINS_DATA);  
        }
        
        try { 
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);   
            
            rs = RecordStore.openRecordStore(RS_NAME, true);
            dos.writeUTF(trackName);
            dos.flush();
            byte[] data = os.toByteArray();
            
            // addRecord returns the new record's ID. Any ID other than 1 means the store already
            // held records, so the store is treated as holding data.
            if (rs.addRecord(data, 0, data.length) != 1) {
                rs.closeRecordStore();
                throw new TrackRecorderException(TrackRecorderException.CONTAINS_DATA);    
            }
            storedName = trackName;
            
            dos.close();
            rs.closeRecordStore();
            // -1 makes the first flushed point write its full timestamp as the base.
            initialTime = -1;
            lastBufferWriteTime = System.currentTimeMillis();
        }
        catch(IOException e) {
            forceCloseRecordStore(rs);
            e.printStackTrace();
            throw new TrackRecorderException(TrackRecorderException.RS_FAULT);
        }
        catch(RecordStoreException e) {
            forceCloseRecordStore(rs);
            e.printStackTrace();
            throw new TrackRecorderException(TrackRecorderException.RS_FAULT);
        }

        // working is set last, so locationUpdated ignores any fix that arrives before the name
        // record is written and the listener is registered.
        startGPSListener();
        working = true;
    }
    
	public synchronized void stopStoring() throws TrackRecorderException {       
        // Buffered points are written before the listener is removed; no fix comes in between.
        flushToRMS();
        working = false;
        stopGPSListener();
    }
	
	public void deleteStored() throws TrackRecorderException {        
        if (working) {
          throw new TrackRecorderException(TrackRecorderException.WORKING);  
        }      
        
        if (storedName == null) {
            return;
        }
        
        try {
            // Deleting the whole store removes the name and all point records, so the next
            // startStoring gets record ID 1 again.
            RecordStore.deleteRecordStore(RS_NAME);
            storedName = null;
        }
        catch(RecordStoreException e) {
            e.printStackTrace();
            throw new TrackRecorderException(TrackRecorderException.RS_FAULT);
        }
    }
	
	public Track recoverFromOffline() throws TrackRecorderException {
        if (working) {
          throw new TrackRecorderException(TrackRecorderException.WORKING);  
        }        
        
        if (storedName == null) {
            throw new TrackRecorderException(TrackRecorderException.NO_DATA);              
        }
        
        Track track = retrieveData();
        // Resuming keeps the stored base time so new offsets stay relative to the same first
        // point; with no point stored yet the next one writes its full timestamp.
        initialTime = track.times.size() > 0 ? ((Long)track.times.elementAt(0)).longValue() : -1;
        lastBufferWriteTime = System.currentTimeMillis();
        startGPSListener();
        working = true;

        return track;                
    }
	
	public Track retrieveStored() throws TrackRecorderException {
        if (working) {
          throw new TrackRecorderException(TrackRecorderException.WORKING);  
        }      

        if (storedName == null) {
            throw new TrackRecorderException(TrackRecorderException.NO_DATA);              
        }
        
        Track track = retrieveData();
        // Reading and then deleting hands the track to the caller and leaves the store empty for a
        // new recording.
        deleteStored();
        
        return track;
    }
    
    /** Receives location updates while recording. A point is skipped when it is too close
     *  to the previous one in distance and altitude, or in time. The buffer is written
     *  into the RecordStore when it is full or after MAX_BUFFERING_TIME.
     */
    public synchronized void locationUpdated(GPSProvider provider, GPSLocation location) {

        if (!working) {
            return;
        }        

        // Both filters compare with the newest buffered point only, so the first fix after a flush
        // is always kept.
        if (bufferFill > 0 && buffer[bufferFill - 1].distanceTo(location) < MIN_DISTANCE &&
            Math.abs(buffer[bufferFill - 1].getAltitude() - location.getAltitude()) < MIN_ALT_DIFF) {
            return;
        }
        
        // A fix is kept only if at least MIN_TIME_DIFFERENCE ms have passed since the last kept
        // fix: after a stamp of 1000, a fix at 1400 is skipped and one at 1500 is kept.
        if (bufferFill > 0 && buffer[bufferFill - 1].getTimeStamp() + MIN_TIME_DIFFERENCE > location.getTimeStamp()) {
            return;
        }
        
        buffer[bufferFill++] = location;

        // Flushing at BUF_SIZE resets bufferFill before the next store could pass the array end;
        // when the flush fails, the newest fix is dropped and the next one tries again.
        if ((location.getTimeStamp() - lastBufferWriteTime) > MAX_BUFFERING_TIME || bufferFill == BUF_SIZE) {
            try {
                flushToRMS();
            }
            catch (TrackRecorderException e) {
                e.printStackTrace();
                if (bufferFill == BUF_SIZE) {
                    bufferFill--;
                }
            }
        }
    }

    public void providerStateChanged(GPSProvider provider) {
    }

	/* Methods for recording event */
	public static void startGPSListener() {
        GPSProvider gps = null;
        try {
            gps = GPSProvider.getInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
		if (gps != null) {
	        gps.addLocationListener(instance);
		}
	}

	public static void stopGPSListener() {
        GPSProvider gps = null;
        try {
            gps = GPSProvider.getInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
		if (gps != null) {
	        gps.removeLocationListener(instance);
		}
	}
    
    /**
     * Reads records from ID 2 upward until getRecord throws InvalidRecordIDException at the first
     * missing ID.
     */
    private Track retrieveData() throws TrackRecorderException {
        RecordStore rs = null;
        int recNum = 2;
        long initialTime = -1;
        byte[] recordData;
        Track track = new Track();
        track.label = storedName;
        
        try {      
            // A full record fits in BUF_SIZE * 16 + 4 bytes: 40 points of 16 bytes, with the
            // track's first point 4 bytes longer for its long timestamp.
            recordData = new byte[BUF_SIZE * 16 + 4];
            rs = RecordStore.openRecordStore(RS_NAME, false);        
            
            while(true) { 
                int bytesRead;
                
                try {
                  bytesRead = rs.getRecord(recNum++, recordData, 0);
                }
                catch(InvalidRecordIDException e) {
                    break;
                }
                
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(recordData));
                
                // bytesRead / 16 gives the point count even for the first record: 40 points take
                // 644 bytes, and 644 / 16 is 40.
                for (int i = 0; i < bytesRead / 16; i++) {
					// Latitude is written first, so it goes to coordsY, and longitude goes to
					// coordsX.
					track.coordsY.addElement(new Integer(is.readInt()));
					track.coordsX.addElement(new Integer(is.readInt()));
					track.altitudes.addElement(new Integer(is.readInt()));
                    
                    // The first point overall carries a long base time; every later point, in any
                    // record, carries an int offset from it.
                    if (initialTime == -1) {
                        initialTime = is.readLong();
                        track.times.addElement(new Long(initialTime));
                    }
                    else {
                        track.times.addElement(new Long(initialTime + is.readInt()));
                    }
                }
            }                
            rs.closeRecordStore();
        }
        catch(RecordStoreException e) {
            forceCloseRecordStore(rs);
            e.printStackTrace();
            throw new TrackRecorderException(TrackRecorderException.RS_FAULT);
        }
        catch(IOException e) {
            forceCloseRecordStore(rs);
            e.printStackTrace();
            throw new TrackRecorderException(TrackRecorderException.BUFFER_FAULT);
        }
        
        return track;
    }
    
    /**
     * Synchronized with locationUpdated and stopStoring, so the buffer does not change while it is
     * written. Each call appends one record, even when the buffer is empty. Offsets are measured
     * from initialTime, not from the previous point as in Track.write.
     */
    private synchronized void flushToRMS()  throws TrackRecorderException { 

        RecordStore rs = null;
        
        try {         
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);     
            
            rs = RecordStore.openRecordStore(RS_NAME, true);
            
            for (int i = 0; i < bufferFill; i++) {
                dos.writeInt(buffer[i].getLatitude());
                dos.writeInt(buffer[i].getLongitude());
                dos.writeInt(buffer[i].getAltitude());
                
                if (initialTime == -1) {
                    dos.writeLong(initialTime = buffer[i].getTimeStamp());
                }
                else {
                    dos.writeInt((int)(buffer[i].getTimeStamp() - initialTime));
                }
                
                // Clearing each slot lets the fix objects be collected once they are written.
                buffer[i] = null;
            }
            
            dos.flush();
            // Resetting the fill and the write time restarts the MAX_BUFFERING_TIME window for the
            // next batch.
            bufferFill = 0;           
            lastBufferWriteTime = System.currentTimeMillis();
            byte[] data = os.toByteArray();
            rs.addRecord(data, 0, data.length);
            dos.close();
            rs.closeRecordStore();
        }
        catch(IOException e) {
            forceCloseRecordStore(rs);
            e.printStackTrace();
            throw new TrackRecorderException(TrackRecorderException.BUFFER_FAULT);
        }
        catch(RecordStoreException e) {
            forceCloseRecordStore(rs);
            e.printStackTrace();
            throw new TrackRecorderException(TrackRecorderException.RS_FAULT);
        }
    }
    
    /**
     * Used on error paths, where rs may be null or already closed; any exception from closing,
     * including a NullPointerException, is ignored.
     */
    private static void forceCloseRecordStore(RecordStore rs) {

        try {
            rs.closeRecordStore();
        }
        catch (Exception e) {
            
        }
    }
}
