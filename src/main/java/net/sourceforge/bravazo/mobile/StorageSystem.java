package net.sourceforge.bravazo.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * StorageSystem provides methods for maps, waypoints and tracks storage.
 * Stores maps by sectors of squares.
*/

public class StorageSystem {

	/**
	 * Filename of the JAR index file (number of maps followed by
	 * the IDs of the maps stored in the JAR).
	 */
	static public final String JAR_INDEX_FILE="/maps.dat";

	/**
	 * Prefix for all map data in JAR.
	 */
	static public final String JAR_MAP_PREFIX="/m";

	/**
	 * Directory separator used in JAR.
	 */
	static public final String JAR_MAP_DIRSEP="/";
	
    /**
     * Name of the map meta data file in JAR.
     */
    static public final String MAP_META="meta";

    /**
     * Used for separation between X and Y coordinate in data
     * files storage.
     */
    static public final String OBJDATA_SEP=".";

    /**
     * Used for data files storage - suffix of data file in JAR.
     */
    static public final String OBJDATA_SUFF=".d";

    /**
     * Used for separation between index number and quadrant number
     * in index files storage.
     */
    static public final String IDXDATA_SEP="-";

    /**
     * Used for index files storage - suffix of index file in JAR.
     */
    static public final String IDXDATA_SUFF=".x";

    /**
     * Name prefix of the map record stores (followed by the RS number).
     */
    static public final String RS_MAPS="bravazo.maps.";

    /**
     * Record store number denoting that the record is invalid.
     */
    static public final short RS_INVALID=0;

    /**
     * Contains the name for main index record store.
     */
    static public final String MAIN_RS_INDEX="bravazo.main";

    /**
     * Denotes maximal number of indexes in a map.
     */
    static public final byte MAX_INDEX=32;

    /**
     * Contains the name for waypoint record store.
     */
    static public final String RS_WAYPOINT="bravazo.waypoints";

    /**
     * Contains the name for track record store.
     */
    static public final String RS_TRACK="bravazo.tracks";
    
    // JAR file read buffers
    
    /**
     * Contains the maximal size of one record while reading JAR file.
     */
    static public final int JAR_READ_BUF_SIZE=512;

    public static StorageSystem instance;
    
    // Record store operations
    
    public short lastRSUsed;

    // Operations on maps

    /**
	 * Contains data about maps loaded in the device.
	 * Key: map ID
     * Data: MapStorageEntry
     * @stereotype collection
     * @label Karte
     */
	public Hashtable maps;
	
	/**
	 * Contains a list of open map raw data files.
	 * Key: handle for the map
     * Data: MapDataEntry
	 * @stereotype collection
	 * @label Kartendateien
	 */
	public Hashtable openFiles;
	
	/**
	 * Contains the last handle value assigned in openMapData()
	 */
	public int lastHandleValue;
	
	/**
	 * Contains the indexes and meta of the currently being uploaded map
	 */
    public MapStorageEntry uploadedMapEntry;
    
    /**
     * Contains the ids of the data records while the map is being uploaded
     */
    public MapUploadData uploadedMapData;
	
	// Waypoints

	public int waypointRecNo;
	
	// Constructor
	
	public StorageSystem()
		throws StorageSystemException
	{
		DataInputStream inMapsDatData, inMapInfoData, inRSIndex;
		InputStream inMapsDat, inMapInfo;
		RecordStore inRS=null, mapRecordStore=null, waypointRS=null,
			trackRS=null;
		byte[] out;
		
		int mapsNum, mapId;
		int i;
		
		maps=new Hashtable();
		openFiles=new Hashtable();
		lastHandleValue=0;
		
		// Read JAR data (map indexes)
		inMapsDat=getClass().getResourceAsStream(JAR_INDEX_FILE);
		// JAR index file layout: int map count, then one int id per map. The meta data of each map
		// is read from "/m<hex id>/meta". Example: id 255 gives "/mff/meta".
		try {
			if (inMapsDat!=null) {
				inMapsDatData=new DataInputStream(inMapsDat);
				// Read integer - number of maps described in JAR file
				mapsNum=inMapsDatData.readInt();
				for (i=0;i<mapsNum;i++) {
					// Read integer - ID of the map
					mapId=inMapsDatData.readInt();
					// Open meta data information				
					inMapInfo=getClass().getResourceAsStream(
						JAR_MAP_PREFIX+Integer.toString(mapId,16)+
						JAR_MAP_DIRSEP+MAP_META);
					// A map listed without a meta file is skipped.
					if (inMapInfo!=null) {
						inMapInfoData=new DataInputStream(inMapInfo);
						// Add the map to list of maps
						maps.put(new Integer(mapId),new MapStorageEntry(
							new MapInformation(inMapInfoData,false)));
						inMapInfo.close();
					}
				}
				inMapsDat.close();
			} else {
				System.out.println("No map index in JAR.");
			}
		} catch(IOException e) {
			// JAR stream could not be read!
			e.printStackTrace();
			System.out.println("StorageSystem: could not read JAR maps list");
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		}

		// Read RMS data (main index)
		try {
            int metaRSNum, metaRecNum;
            short openRSNum=-1;
			// Open main record store
            inRS = RecordStore.openRecordStore(MAIN_RS_INDEX, true);
			// Open input stream for reading it
			inRSIndex = new DataInputStream(new ByteArrayInputStream(
				inRS.getRecord(1)));
			// Read number of current RS used
			lastRSUsed=inRSIndex.readShort();
			// Read number of maps in RMS
			mapsNum=inRSIndex.readInt();
			// Do loop for each map
			for (i=0;i<mapsNum;i++) {
				// Read map ID of the map
				mapId=inRSIndex.readInt();
				// Read pointer to record store where meta record resides
				metaRSNum=inRSIndex.readShort();
				// Read pointer to the meta record meta
				metaRecNum=inRSIndex.readInt();
				// Open meta record store - if not already open
				if (mapRecordStore==null || metaRSNum!=openRSNum) {
					// If other RS open, close it
					if (mapRecordStore!=null) mapRecordStore.closeRecordStore();
					// Open required RMS
					mapRecordStore = RecordStore.openRecordStore(
						RS_MAPS+metaRSNum, false);
					openRSNum=(short)metaRSNum;
                }
				// Open input stream for meta
				inMapInfoData = new DataInputStream(new ByteArrayInputStream(
					mapRecordStore.getRecord(metaRecNum)));
				// Create meta entry
                MapStorageEntry mapEntry = new MapStorageEntry(
					new MapInformation(inMapInfoData, true));
				inMapInfoData.close();
				mapEntry.metaRSNum=(short)metaRSNum;
				mapEntry.metaRecNum=metaRecNum;					
				// Read index location informations
                // In same order as was in file
                int indexCounter = mapEntry.map.indexesPresent;
				while(indexCounter!=0) {
					// Position of the lowest set bit is the index number
					int indexNo=0;
					while (((indexCounter>>>indexNo)&1)==0) indexNo++;
					// Read the position
					mapEntry.indexRSNum[indexNo] =
						inRSIndex.readShort();
					// Read the position
					mapEntry.indexRecNum[indexNo] =
						inRSIndex.readInt();
                    // Clears the lowest set bit, so the loop runs once per present index. Example:
                    // 0b1010 & 0b1001 = 0b1000.
                    indexCounter&=(indexCounter-1);
				}
				// Read zoom levels location informations
                for (int zoomCounter=0;
					zoomCounter<mapEntry.map.zoomLevels; zoomCounter++) {
					// Read the position
					mapEntry.zoomLevelsRSNum[zoomCounter] =
						inRSIndex.readShort();
					// Read the position
					mapEntry.zoomLevelsRecNum[zoomCounter] =
						inRSIndex.readInt();
				}
				inRSIndex.close();
				// Store all the map information!
				maps.put(new Integer(mapId),mapEntry);
			}
			if (mapRecordStore!=null)
				// Close map meta record store if open
				mapRecordStore.closeRecordStore();
			// Close main RMS
			inRS.closeRecordStore();
		} catch(InvalidRecordIDException e) {
			// If there is no record with proper index...
			e.printStackTrace();
			System.out.println("No map index in RMS.");
			// Create new RMS and fill it with dummy data
			try {
				// Create index for main RS
				out=new byte[6];
				lastRSUsed=1;
				// Write index number of currently used RS
				out[0]=(byte)(lastRSUsed>>>8);
				out[1]=(byte)(lastRSUsed&0xff);
				// Store the index and close main record store
				inRS.addRecord(out,0,out.length);
				inRS.closeRecordStore();
				// Open Map record store to force it's setup
				inRS=RecordStore.openRecordStore(RS_MAPS+lastRSUsed,true);
				inRS.closeRecordStore();
			} catch(RecordStoreException e2) {
				// If there is an RMS problem while creating it (aka no mem)
				closeRecordStore(inRS);
				closeRecordStore(mapRecordStore);
				e2.printStackTrace();
				System.out.println(
					"StorageSystem: could not create empty RS maps list");
				throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
			}
		} catch(IOException e) {
			// If there is ordinary IO exceptiion... BAD
			e.printStackTrace();
			System.out.println("StorageSystem: could not read RS maps list");
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		} catch(RecordStoreException e) {
			closeRecordStore(inRS);
			closeRecordStore(mapRecordStore);
			e.printStackTrace();
			System.out.println(
				"StorageSystem: could not read RS maps list (hw)");
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		}

		try {
			// Check if there was corruption while opening, repair it...
			closeRecordStore(RecordStore.openRecordStore(RS_MAPS+0, false));
			if (checkMapStorage()) RecordStore.deleteRecordStore(RS_MAPS+0);
		} catch (Exception e) {
			// Yeah, it should normally throw exception!
		}

		// Read waypoint data

		try {
			// Open waypoint record store
			waypointRS=RecordStore.openRecordStore(RS_WAYPOINT, true);
			// Check if there is nothing in record store
			if (waypointRS.getNumRecords()==0) {
				// Force initialisation - add main record (8 bytes)
				try {
					byte[] masterData=new byte[8];
					byte[] fullData=new byte[0];
					// Fill out basic data
					waypointRS.addRecord(masterData, 0, masterData.length);
					waypointRecNo=waypointRS.addRecord(fullData,0,fullData.length);
					// Save record number where resides waypoint #
					masterData[0]=(byte)(waypointRecNo>>>24);
					masterData[1]=(byte)(waypointRecNo>>>16);
					masterData[2]=(byte)(waypointRecNo>>>8);
					masterData[3]=(byte)waypointRecNo;					
					waypointRS.setRecord(1,masterData,0,masterData.length);
				} catch (RecordStoreException e) {
					e.printStackTrace();
					System.out.println(
						"StorageSystem: could not create empty waypoints list");
					throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
				}
			} else {
				// Synchronise waypoint record data
				byte[] masterData=waypointRS.getRecord(1);
				// Big-endian int from bytes 0..3; each byte is masked to stop sign extension.
				waypointRecNo=(((masterData[0]<<24)&0xff000000)|
					((masterData[1]<<16)&0x00ff0000)|
					((masterData[2]<<8)&0x0000ff00)|
					((masterData[3])&0x000000ff));
			}
			// All done
			waypointRS.closeRecordStore();
		} catch (RecordStoreException e) {
			closeRecordStore(waypointRS);
			e.printStackTrace();
			System.out.println("StorageSystem: could not read waypoints");
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		}

		// Read track data
		try {
			// Open track record store
			trackRS=RecordStore.openRecordStore(RS_TRACK, true);
			// Check if there is nothing in record store
			if (trackRS.getNumRecords()==0) {
				// Initialise record as no track info
				byte[] zeros=new byte[4];
				trackRS.addRecord(zeros,0,zeros.length);
			}
			// All done
			trackRS.closeRecordStore();
		} catch (RecordStoreException e) {
			closeRecordStore(trackRS);
			e.printStackTrace();
			System.out.println("StorageSystem: could not read tracks");
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		}
	}

	/**
	 * Gets the address of the StorageSystem object
	 * @return Address of this class' object
	 */
	static public StorageSystem getInstance() 
		throws StorageSystemException
	{
		if (instance==null)
			instance=new StorageSystem();
		return instance;
	}

	/**
	 * Get amount of free space available for map storage.
	 * @return Amount of bytes left in storage system
	 */
	public long getAvailableMemory()
		throws StorageSystemException
	{
		RecordStore lastRs;
		int mem=0;
		
		try {
			lastRs=RecordStore.openRecordStore(
				RS_MAPS+lastRSUsed, false);
			// Only the last used store is measured, since new records go there first.
			mem=lastRs.getSizeAvailable();
			lastRs.closeRecordStore();
		} catch (RecordStoreException e) {
			// Left size could not be found!
			e.printStackTrace();
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		}
		return mem;
	}
	
	/**
	 * Return list of what maps are in memory.
	 * @return IDs and data (names) of all currently present maps
     * @stereotype query
	 */
	public StorageList getAvailableMaps() {
		Enumeration mapList=maps.keys();
		MapStorageEntry currentMapEntry;
		Integer currentMapId;
		StorageList result=new StorageList(maps.size());
		int i=0;
		
		while (mapList.hasMoreElements()) {
			currentMapId=(Integer)mapList.nextElement();
			currentMapEntry=(MapStorageEntry)maps.get(currentMapId);
			result.ids[i]=currentMapId;
			result.names[i]=currentMapEntry.map.name;
			i++;
		}
		return result;
	}

	/**
	 * Gets map information for specific map ID
	 * @param mapId Map ID whose data should be retrieved
	 * @return MapInformation data class with information
     * @stereotype query
	 */
	public MapInformation getMapInformation(int mapId)
		throws StorageSystemException
	{
		try {
			// An unknown id yields null, and the resulting NullPointerException is reported as
			// INVALID_OBJECT.
			return ((MapStorageEntry)maps.get(
					new Integer(mapId))).map;
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new StorageSystemException(StorageSystemException.INVALID_OBJECT);
		}
	}

	/**
	 * Get map index data in raw format as InputStream
	 * @param mapId ID of map whose index to load
	 * @param indexNo Index number (it is bit mask)
	 * @param partNo Fragment of the index
	 * @return InputStream with data
     * @stereotype query
	 */
	public InputStream getRawMapIndex(int mapId, byte indexNo, int partNo)
		throws StorageSystemException
    {
		InputStream out=null;
		MapStorageEntry mapEntry;
		
		try {
			mapEntry=((MapStorageEntry)maps.get(
				new Integer(mapId)));
			// Check if this index exists
			if ((mapEntry.map.indexesPresent&(1<<indexNo))==0)
				throw new StorageSystemException(StorageSystemException.INVALID_OBJECT);
			// If map is in RMS
			if (mapEntry.map.isInRMS) {
				out=new ByteArrayInputStream(
					openRMSRecord(mapEntry.indexRSNum[indexNo],
						mapEntry.indexRecNum[indexNo], partNo));
			} else {
				// Load the index part from the JAR
				out=getClass().getResourceAsStream(
					JAR_MAP_PREFIX+Integer.toString(mapId,16)+
					JAR_MAP_DIRSEP+Integer.toString(indexNo,16)+
					IDXDATA_SEP+Integer.toString(partNo,16)+IDXDATA_SUFF);
				if (out==null)
					throw new StorageSystemException(StorageSystemException.READ_ERROR);
			}
		} catch (RecordStoreException e) {
			// It appears that there was an error getting an RS for
			// some reason. This should not occur...
			e.printStackTrace();
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		} catch (Exception e) {
			// Map ID does not exist...
			e.printStackTrace();
			throw new StorageSystemException(StorageSystemException.INVALID_OBJECT);
		}
		return out;
	}
	
	/**
	 * Gets the InputStream object with raw map data.
	 * @param mapId ID of the map whose data should be retrieved
	 * @param depth Zoom depth
	 * @param coordX X coordinate of the check
	 * @param coordY Y coordinate of the check 
     * @stereotype query
	 * @return InputStream of raw map data
	 */
	public InputStream getRawMapData(int mapId, int depth, int coordX, int coordY)
		throws StorageSystemException
	{
		return openRawMapData(mapId, depth, coordX, coordY).stream;
	}

	/**
	 * Opens a MapDataEntry object - simulation of Open method for raw map data.
	 * @param mapId ID of the map whose data should be retrieved
	 * @param depth Zoom depth
	 * @param coordX X coordinate of the check
	 * @param coordY Y coordinate of the check 
     * @stereotype instantiation
	 * @return Handle to an open MapDataEntry
	 */
	public int openMapData(int mapId, int depth, int coordX, int coordY)
		throws StorageSystemException
	{
		int result=0;
		MapDataEntry file;
		
		file=openRawMapData(mapId, depth, coordX, coordY);
		file.openDataInputStream();
		synchronized(openFiles) {
			// Handles start at 1 and skip values still in use.
			lastHandleValue++;
			while(openFiles.containsKey(
				new Integer(lastHandleValue))) lastHandleValue++;
			openFiles.put(new Integer(lastHandleValue), file);
			result=lastHandleValue;
		}
		return result;
	}
	
	/**
	 * Closes a MapDataEntry object
	 * @param handle handle to the MapDataEntry object
     * @stereotype destruction
	 */
	public void closeMapData(int handle)
	{
		MapDataEntry record=null;
		
		synchronized(openFiles) {
			record=(MapDataEntry)openFiles.remove(new Integer(handle));
		}
		if (record!=null) {
			record.closeAll();
		}
	}

	/**
	 * Gets a MapDataEntry data
	 * @param handle handle to the MapDataEntry object
	 * @param data object to be read into
     * @stereotype accessor
	 * @return true if valid data, false if no more data (equals to EOF return)
	 */
	public boolean getMapData(int handle, MapObject data)
		throws StorageSystemException
	{
		MapDataEntry entry=(MapDataEntry)openFiles.get(new Integer(handle));
		try {
			// The cast requires openDataInputStream to have run first, as openMapData and
			// resetMapData do. End of stream is reported as false, not as an error.
			data.readDataFromStream((DataInputStream)entry.stream);
			return true;
		} catch (EOFException e) {
			// No more data, end...
			return false;
		} catch (Exception e) {
			// It appears there was an error during IO
			e.printStackTrace();
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		}
	}

	/**
	 * Resets the stream of a MapDataEntry object
	 * @param handle handle to the MapDataEntry object
     * @stereotype process
	 */
	public void resetMapData(int handle)
	{
		MapDataEntry record=(MapDataEntry)openFiles.get(
			new Integer(handle));
		// resetStream leaves a plain byte stream, so the DataInputStream wrapper must be rebuilt
		// for getMapData's cast.
		record.resetStream();
		record.openDataInputStream();
	}

	/**
	 * Start map addition.
	 * Cannot add a map with same ID twice.
	 * 
	 * @param mapId Id of the added map
	 * @param metaInfo Meta information about the map
	 */
	public void addMapStart(int mapId, byte[] metaInfo)
		throws StorageSystemException 
	{
		RMSAddress metaRec;
		DataInputStream mapMetaRead;
		
		if (maps.containsKey(new Integer(mapId)))
			throw new StorageSystemException(StorageSystemException.EXISTS);
		try {
			// Mark map upload process as started
			closeRecordStore(RecordStore.openRecordStore(RS_MAPS+0, true));
			// Add meta record
			metaRec=addRMSRecord(metaInfo);
			// Add map to the list of available maps
			mapMetaRead=new DataInputStream(
				new ByteArrayInputStream(metaInfo));
			uploadedMapEntry=new MapStorageEntry(
				new MapInformation(mapMetaRead, true));
			mapMetaRead.close();
			uploadedMapEntry.metaRSNum= metaRec.rs;
			uploadedMapEntry.metaRecNum = metaRec.rec;
			// Map uploading process started successfully
			uploadedMapData=new MapUploadData(uploadedMapEntry.map, mapId);
		} catch (Exception e) {
			// Any failure while starting the upload is reported as write error
			e.printStackTrace();
			throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
		}
	}
	
	/**
	 * Indicts that map was not uploaded successfully (as specified) or to finalise if successful.
	 * @param successful Did process of uploading went as expected?
	 */
	public void addMapFinish(boolean successful)
		throws StorageSystemException 
	{
		RMSAddress resultAddress;
		
		if (successful) {
			try {
				// Copy all indexes to RMS
				for (int i=0;i<MAX_INDEX;i++) {
					if (uploadedMapData.indexes[i]!=null) {
						resultAddress = addRMSRecord(
							sortRMSAddressVector(uploadedMapData.indexes[i]));
						uploadedMapEntry.indexRSNum[i] = resultAddress.rs;
						uploadedMapEntry.indexRecNum[i] = resultAddress.rec;
					}
				}
				// Copy all the zoom levels to RMS
				for (int i=0; i<uploadedMapEntry.map.zoomLevels; i++) {
					resultAddress=addRMSRecord(
						sortRMSAddressVector(uploadedMapData.zoomLevel[i]));
					uploadedMapEntry.zoomLevelsRSNum[i] = resultAddress.rs;
					uploadedMapEntry.zoomLevelsRecNum[i] = resultAddress.rec;
				}
			} catch (StorageSystemException e) {
				// Some record could not have been added - probably not enough memory
				// Delete everything we have added until now
				deleteUploadedRecords();
				deleteMapRecords(uploadedMapEntry);
				e.printStackTrace();
				// Notice that map upload failed
				throw e;
			}
			// In case something works, put map information in table
			try {
				// The entry must be in the table before updateMapList, which builds the main index
				// from the table.
				maps.put(new Integer(uploadedMapData.id),uploadedMapEntry);
				// Update the main index
				updateMapList();
			} catch (Exception e) {
				maps.remove(new Integer(uploadedMapData.id));
				deleteMapRecords(uploadedMapEntry);
				e.printStackTrace();
				// Notice that map upload failed
				throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
			}
			// Reached only after the main index is written, so removing the marker here marks the
			// upload complete.
			try {
				// Mark map upload process as completed
				RecordStore.deleteRecordStore(RS_MAPS+0);
			}catch(Exception e){}
		} else {
			// Delete all records
			deleteUploadedRecords();
			deleteMapRecords(uploadedMapEntry);
		}
		uploadedMapEntry=null;
		uploadedMapData=null;
		System.gc();
	}

	/**
	 * Deletes the data records of the map being uploaded that no stored master record lists yet,
	 * since deleteMapRecords finds data records only through the master records.
	 */
	private void deleteUploadedRecords() {
		Vector records;
		RMSAddress addr;
		RecordStore rs=null;

		for (int i=0;i<MAX_INDEX+uploadedMapEntry.map.zoomLevels;i++) {
			// Indexes first, then the zoom levels
			if (i<MAX_INDEX) records=uploadedMapEntry.indexRSNum[i]==RS_INVALID?
				uploadedMapData.indexes[i] : null;
			else records=uploadedMapEntry.zoomLevelsRSNum[i-MAX_INDEX]==RS_INVALID?
				uploadedMapData.zoomLevel[i-MAX_INDEX] : null;
			for (int j=0;records!=null && j<records.size();j++) {
				addr=(RMSAddress)records.elementAt(j);
				try {
					rs=RecordStore.openRecordStore(RS_MAPS+addr.rs, false);
					rs.deleteRecord(addr.rec);
					rs.closeRecordStore();
				} catch (Exception e) {
					System.out.println("Deletion of an uploaded record failed");
					closeRecordStore(rs);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds single map data record of the map being uploaded.
	 * @param depth Zoom level of the record
	 * @param coordX X coordinate inside the record square
	 * @param coordY Y coordinate inside the record square
	 * @param data Raw record data
	 */
	public void addMapData(int depth, int coordX, int coordY, byte[] data)
		throws StorageSystemException
	{
		int recPos;
		RMSAddress dataAddr;
		
		// Check if these coordinates are within map data area
		if (!uploadedMapEntry.coordinatesCheck(coordX, coordY)) {
			System.out.println("Coord check false:"+coordX+" "+coordY);
			throw new StorageSystemException(StorageSystemException.INVALID_OBJECT);
		}
		// The record position is its square's number in row-major order within the zoom level. It
		// becomes the entry's order in the zoom level's master record.
		recPos=uploadedMapEntry.computeRecordPosition(depth, coordX, coordY);
		// Check if already uploaded
		if (uploadedMapData.containsData(depth, recPos)) {
			System.out.println("Duplicate:"+depth+" "+recPos);
			throw new StorageSystemException(StorageSystemException.EXISTS);
		}
		// Store the record now; the address list is sorted
		// when the upload is finished
		dataAddr = addRMSRecord(data);
		dataAddr.order=recPos;
		uploadedMapData.zoomLevel[depth].addElement(dataAddr);
	}
	
	/**
	 * Adds single map index record of the map being uploaded.
	 * @param indexNo Index number
	 * @param partNo Number of the index part
	 * @param data Raw index data
	 */
	public void addMapIndex(int indexNo, int partNo, byte[] data)
		throws StorageSystemException
	{
		RMSAddress dataAddr;
		
		// Check if this index is present in the map
		if ((uploadedMapEntry.map.indexesPresent&(1<<indexNo))==0) {
			System.out.println("Index number invalid:"+
				uploadedMapEntry.map.indexesPresent +
				" "+indexNo);
			throw new StorageSystemException(StorageSystemException.INVALID_OBJECT);
		}
		// Check if already uploaded
		if (uploadedMapData.containsIndex(indexNo, partNo)) {
			System.out.println("Index already exists:"+indexNo+" "+partNo);
			throw new StorageSystemException(StorageSystemException.EXISTS);
		}
		dataAddr = addRMSRecord(data);
		dataAddr.order=partNo;
		uploadedMapData.indexes[indexNo].addElement(dataAddr);
	}

	/**
	 * Deletes a map from memory, including all its zoom levels and indexes.
	 * @param mapId ID of the map to be deleted
     * @stereotype destruction
	 */
	public void deleteMap(int mapId)
		throws StorageSystemException 
	{
		MapStorageEntry entry;
		// Check if map exists in memory
		entry=(MapStorageEntry)maps.get(new Integer(mapId));
		if (entry==null) {
			// Cancel operation
			System.out.println("Invalid map id for deletion:"+mapId);
			throw new StorageSystemException(StorageSystemException.INVALID_OBJECT);
		}
		// Else remove the map from list of available maps!
		maps.remove(new Integer(mapId));
		try {
			// Mark map process as started and update the map list
			closeRecordStore(RecordStore.openRecordStore(RS_MAPS+0, true));
			updateMapList();
		} catch (Exception e) {
			// If record store was not opened or updateMapList
			// return an exception then error...
			System.out.println("Could not delete map:"+mapId);
			throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
		}
		deleteMapRecords(entry);
	}	
	
	/**
	 * Gets all the data about waypoints
     * @stereotype query
	 * @return stream with the raw waypoint data record
	 */
	public InputStream getRawWaypoints()
		throws StorageSystemException
	{
		RecordStore rs=null;
		
		// Open the waypoint RMS
		try {
			rs=RecordStore.openRecordStore(RS_WAYPOINT, true);
			byte[] data = rs.getRecord(waypointRecNo);
			rs.closeRecordStore();
			return new ByteArrayInputStream(data);
		} catch (RecordStoreException e) {
			// Unable to retrieve waypoints
			closeRecordStore(rs);
			e.printStackTrace();
			System.out.println("getRawWaypoints failed");
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		}
	}

	/**
	 * Gets all available information about waypoints
     * @stereotype query
	 * @return A list of IDs and data (names) of currently available waypoints
	 */
    
	public StorageList getAvailableWaypoints()
		throws StorageSystemException
	{
		RecordStore rs=null;
		DataInputStream wData;
		int waypointsNum;
		
		try {
			// Open waypoint record store
			rs=RecordStore.openRecordStore(RS_WAYPOINT, true);
			// Read record with all waypoints additional data
			wData = new DataInputStream(new ByteArrayInputStream(
				rs.getRecord(1)));
			// Skip the waypoint data record number
			wData.readInt();
			waypointsNum = wData.readInt();
			StorageList out=new StorageList(waypointsNum);
			for (int i=0;i<waypointsNum;i++) {
				out.ids[i]=wData.readInt();
				out.names[i]=wData.readUTF();
			}
			rs.closeRecordStore();
			return out;
		} catch (Exception e) {
			// Could not read waypoints info
			closeRecordStore(rs);
			e.printStackTrace();
			System.out.println("GetAvailableWaypoints failed");
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		}
	}

	/**
	 * Gets waypoint data from current map
	 * @param waypointId ID of the waypoint to load
     * @stereotype query
	 * @return Waypoint object for the waypoint
	 */
	public Waypoint getWaypoint(int waypointId)
		throws StorageSystemException
	{
		RecordStore rs=null;
		DataInputStream stream;
		Waypoint out;
		
		// Try to retrieve the waypoint info
		try {
			// Open waypoint record store
			rs=RecordStore.openRecordStore(RS_WAYPOINT, false);
			// Open stream to the current waypoint
			stream=new DataInputStream(new ByteArrayInputStream(
				rs.getRecord(waypointRecNo)));
			// Jump to variable location
			stream.skip(waypointId);
			// Read it an return it
			out=new Waypoint(stream);
			stream.close();
			out.id=waypointId;
			rs.closeRecordStore();
			return out;
		} catch (Exception e) {
			// Unable to read waypoint specific information
			closeRecordStore(rs);
			e.printStackTrace();
			System.out.println("GetWaypoint failed");
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		}
	}
	
	/**
	 * Add new waypoint to RMS
	 * @param waypoint Waypoint to add
     * @stereotype process
	 * @return ID of the newly added waypoint
	 */
	public int addWaypoint(Waypoint waypoint)
		throws StorageSystemException
	{
		ByteArrayOutputStream way;
		DataOutputStream wayStream;
		byte[] wayData;
		try {
			way = new ByteArrayOutputStream();
			wayStream = new DataOutputStream(way);
			waypoint.write(wayStream);
			wayData = way.toByteArray();
			wayStream.close();
			return addRawWaypoint(wayData,waypoint.label);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("AddWaypoint failed");
			throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
		}
	}

	public int addRawWaypoint(byte[] waypointData,String label)
		throws StorageSystemException
	{
		RecordStore rs=null;
		int newId;
		ByteArrayOutputStream out;
		DataOutputStream outStream;
		byte[] inData, outData;	

		try {
			rs=RecordStore.openRecordStore(RS_WAYPOINT, false);
			// Add new waypoint
			inData = rs.getRecord(waypointRecNo);
			if (inData==null)
				inData=new byte[0];
			out = new ByteArrayOutputStream(inData.length+100);
			outStream = new DataOutputStream(out);
			outStream.write(inData);
			outStream.write(waypointData);
			outData=out.toByteArray();
			outStream.close();
			rs.setRecord(waypointRecNo,outData,0,outData.length);
			// Waypoint record added, now add waypoint records info
			newId=inData.length;
			inData=rs.getRecord(1);
			// Read in old version of record
			outStream = new DataOutputStream(out =
				new ByteArrayOutputStream(inData.length+100));
			// Bytes 0..3 (the data record number) are copied unchanged, and the count in bytes
			// 4..7 is rewritten one higher.
			outStream.write(inData,0,4);
			int waypointsNum=
				(((inData[4]<<24)&0xff000000)|
				((inData[5]<<16)&0x00ff0000)|
				((inData[6]<<8)&0x0000ff00)|
				((inData[7])&0x000000ff));
			// Increment number of waypoints in "record table"
			waypointsNum++;
			outStream.writeInt(waypointsNum);
			// Write old record
			outStream.write(inData,8,inData.length-8);
			// Add record information
			outStream.writeInt(newId);
			outStream.writeUTF(label);
			// This is the end - write in memory and live done
			outData=out.toByteArray();
			outStream.close();
			rs.setRecord(1,outData,0,outData.length);
			rs.closeRecordStore();
			// all done
			return newId;
		} catch (RecordStoreFullException e) {
			closeRecordStore(rs);
			e.printStackTrace();
			System.out.println("AddRawWaypoint: record store full");
			throw new StorageSystemException(StorageSystemException.OUT_OF_MEMORY);
		} catch (Exception e) {
			closeRecordStore(rs);
			e.printStackTrace();
			System.out.println("AddRawWaypoint: write error");
			throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
		}
	}
	
	/**
	* Removes the waypoint
	* @param waypointId Identification number of the waypoint to delete
     * @stereotype drop
     */
	public void deleteWaypoint(int waypointId)
		throws StorageSystemException
	{
		// Read old waypoint records
		StorageList list=getAvailableWaypoints();
		RecordStore rs=null;
		int size=-1, pos=-1;

		// Check how much is length if waypoint and where is it
		for (int i=0;i<list.ids.length;i++) {
			if (pos!=-1) list.ids[i]-=size;
			else if (list.ids[i]==waypointId && i<list.ids.length-1) {
				pos=i; size=list.ids[i+1]-list.ids[i];
			} else if (list.ids[i]==waypointId) {
				pos=i;
			}
		}
		if (pos==-1) {
			System.out.println("Invalid waypoint ID for deletion:"+waypointId);
			throw new StorageSystemException(StorageSystemException.INVALID_OBJECT);
		}
		
		// Remove from record store

		// Now recalculate and rewrite waypoint data record
		try {
			// Open waypoint record store
			DataOutputStream outStream;
			ByteArrayOutputStream out;
			byte[] outData, inData;

			rs=RecordStore.openRecordStore(RS_WAYPOINT, false);

			outStream = new DataOutputStream(out=new ByteArrayOutputStream());
			outStream.writeInt(waypointRecNo);
			outStream.writeInt(list.ids.length-1);
			for (int i=0;i<list.ids.length;i++) {
				if (i!=pos) {
					outStream.writeInt(list.ids[i]);
					outStream.writeUTF(list.names[i]);
				}
			}
			outData=out.toByteArray();
			out.close();
			rs.setRecord(1,outData,0,outData.length);

			// Delete waypoint among others
			inData=rs.getRecord(waypointRecNo);
			out=new ByteArrayOutputStream(inData.length);
			// Bytes before the waypoint are kept. The tail after it is copied only when it was not
			// the last one, since the last one runs to the end of the record.
			out.write(inData,0,waypointId);
			if (pos<list.ids.length-1)
				out.write(inData,waypointId+size,
					inData.length-waypointId-size); 
			outData=out.toByteArray();
			out.close();
			rs.setRecord(waypointRecNo,outData,0,outData.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			// Unable to read waypoint specific information
			closeRecordStore(rs);
			e.printStackTrace();
			System.out.println("DeleteWaypoint failed");
			throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
		}
	}
				
    /**
     * Gets the list of stored tracks
     * @return a list of IDs and data (names) for tracks available in the storage system
     * @stereotype query
    */
	public StorageList getTracks()
		throws StorageSystemException
	{
		RecordStore rs=null;
		DataInputStream tStream;
		int trackNum;
		
		try {
			rs=RecordStore.openRecordStore(RS_TRACK, false);
			tStream=new DataInputStream(new ByteArrayInputStream(
				rs.getRecord(1)));
			trackNum=tStream.readInt();
			StorageList result=new StorageList(trackNum);
			for (int i=0;i<trackNum;i++) {
				result.ids[i]=tStream.readInt();
				result.names[i]=tStream.readUTF();
			}
			tStream.close();
			rs.closeRecordStore();
			return result;
		} catch (Exception e) {
			// Could not read track info
			closeRecordStore(rs);
			e.printStackTrace();
			System.out.println("GetTracks failed");
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		}
	}

    /**
     * Loads the raw InputStream-formated track data
     * @param trackId ID of the track
     * @return InputStream variable for reading of raw data
     * @stereotype query
    */
	public InputStream getRawTrackData(int trackId)
		throws StorageSystemException
	{
		RecordStore rs=null;
		
		// Try to retrieve the track data
		try {
			// Open track record store
			rs=RecordStore.openRecordStore(RS_TRACK, false);
			// Open stream to the current track
			byte[] data=rs.getRecord(trackId);
			rs.closeRecordStore();
			return new ByteArrayInputStream(data);
		} catch (RecordStoreException e) {
			// Unable to retrieve track data
			closeRecordStore(rs);
			e.printStackTrace();
			System.out.println("GetRawTrackData failed");
			throw new StorageSystemException(StorageSystemException.INVALID_OBJECT);
		}
	}
	
    /**
     * Loads track data into Track object
     * @param trackId ID of the track to be loaded 
     * @stereotype query
     * @return Track class with data of the track
    */
	public Track getTrack(int trackId)
		throws StorageSystemException
	{
		try {
			DataInputStream in=new DataInputStream(getRawTrackData(trackId));
			Track out=new Track(in);
			in.close();
			out.id=trackId;
			return out;
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("GetTrack failed");
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		}
	}
	
    /**
     * Adds new track record with raw data
	 * @param track Track object to add
     * @stereotype process
     * @return ID of the newly added track 
    */
	public int addTrack(Track track)
		throws StorageSystemException
	{
		byte[] trkData;
		ByteArrayOutputStream trkBytes;
		DataOutputStream trkStream;
		
		try {
			// Serialise the track
            trkBytes = new ByteArrayOutputStream();
			trkStream = new DataOutputStream(trkBytes);
			// Write it(try) and return it
			track.write(trkStream);
			trkData=trkBytes.toByteArray();
			trkStream.close();
			return addRawTrack(trkData,track.label);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("AddTrack failed");
			throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
		}
	}
	
	
	public int addRawTrack(byte[] trackData, String label)
		throws StorageSystemException
	{
		RecordStore rs=null;
		int trackId;
		ByteArrayOutputStream trkBytes;
		DataOutputStream trkStream;

		try {
			rs=RecordStore.openRecordStore(RS_TRACK, false);
			// Write the track record
			trackId=rs.addRecord(trackData,0,trackData.length);
			// Add to master list
			byte[] masterIn=rs.getRecord(1);
			trkBytes = new ByteArrayOutputStream(
				masterIn.length+label.length()+40);
			trkStream = new DataOutputStream(trkBytes);
			// The old count is read big-endian from bytes 0..3, and the old entries are copied
			// verbatim after the new count.
			int trackCount=(((masterIn[0]<<24)&0xff000000)|
				((masterIn[1]<<16)&0x00ff0000)|
				((masterIn[2]<<8)&0x0000ff00)|
				((masterIn[3])&0x000000ff));
			trackCount++;
			trkStream.writeInt(trackCount);
			trkStream.write(masterIn,4,masterIn.length-4);
			trkStream.writeInt(trackId);
			trkStream.writeUTF(label);
			trkStream.flush();
			byte[] masterOut=trkBytes.toByteArray();
			trkStream.close();
			rs.setRecord(1,masterOut,0,masterOut.length);
			rs.closeRecordStore();
			return trackId;
		} catch (Exception e) {
			closeRecordStore(rs);
			e.printStackTrace();
			System.out.println("AddRawTrack failed");
			throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
		}
	}
	
    /**
     * Deletes the track
	 * @param trackId identification of the track to be deleted
     * @stereotype drop
    */
	public void deleteTrack(int trackId)
		throws StorageSystemException
	{
		// Read old track records
		StorageList tracks=getTracks();
		ByteArrayOutputStream trkBytes;
		DataOutputStream trkStream;
		byte[] trkData;
		int pos=-1;
		RecordStore rs=null;

		for (int i=0;i<tracks.ids.length;i++) {
			if (tracks.ids[i]==trackId) pos=i;
		}
		if (pos==-1) {
			System.out.println("Invalid track ID for deletion:"+trackId);
			throw new StorageSystemException(StorageSystemException.INVALID_OBJECT);
		}
		
		try {
			trkBytes = new ByteArrayOutputStream();
			trkStream = new DataOutputStream(trkBytes);
			// Open track record store
			rs=RecordStore.openRecordStore(RS_TRACK, false);
			// Now write in new(?) records
			trkStream.writeInt(tracks.ids.length-1);
			for (int i=0;i<tracks.ids.length;i++) {
				if (i!=pos) {
					trkStream.writeInt(tracks.ids[i]);
					trkStream.writeUTF(tracks.names[i]);
				}
			}
			trkStream.flush();
			trkData=trkBytes.toByteArray();
			trkStream.close();
			// Write back the list
			rs.setRecord(1,trkData,0,trkData.length);
			// Delete the track record (not necessary to rewrite track no).
			rs.deleteRecord(trackId);
			rs.closeRecordStore();
		} catch (Exception e) {
			closeRecordStore(rs);
			e.printStackTrace();
			System.out.println("DeleteTrack failed");
			throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
		}
	}

	// Misc methods

	/**
	 * Formats all the data in Storage System.
	 */
	public void formatAllData() {
		int i;

		// The tables are nulled, so this instance must not be used again; getInstance builds a new
		// one.
		maps=null;
		lastHandleValue=0;
		openFiles=null;
		waypointRecNo=0;

		uploadedMapData=null;
		uploadedMapEntry=null;
		
		// Delete all record stores
		// Delete main record
		try {
			RecordStore.deleteRecordStore(MAIN_RS_INDEX);
		} catch (RecordStoreException e) {
			System.out.println("Delete main RS index failed.");
			e.printStackTrace();
		}
		// Delete map record stores
		for (i=0; i<=lastRSUsed;i++) {
			try {
				RecordStore.deleteRecordStore(RS_MAPS+i);
			} catch (RecordStoreException e2) {
				System.out.println("Could not delete map RS:"+i);
				e2.printStackTrace();
			}
		}
		// Delete track RS
		try {
			RecordStore.deleteRecordStore(RS_TRACK);
		} catch (RecordStoreException e) {
			System.out.println("Could not delete track RS.");
			e.printStackTrace();
		}
		// Delete waypoint RS
		try {
			RecordStore.deleteRecordStore(RS_WAYPOINT);
		} catch (RecordStoreException e) {
			System.out.println("Could not delete waypoint RS.");
			e.printStackTrace();
		}
		// Next getInstance() creates a fresh storage system
		instance=null;
	}


// Check storage for duplicates & alike

    /**
     * Method which verifies intactness of storage
     * @return true if data in storage system is valid...
     * @stereotype query
     */
	public boolean checkMapStorage() {
        // For each map record store, every record starts out as dead (range 1..Integer.MAX_VALUE).
        // The ids referenced by the zoom level and index master records, and by the master records
        // list, are then cut out. Whatever is left is deleted.
        String[] recordStores;
		byte[] masterIndexes;
		Vector deadRangesLo = new Vector(), deadRangesHi = new Vector();
		int rsNum;
		// Only the failure paths assign status, and they set it to false.
		boolean status = true;

		// Find all map record stores...
		recordStores = RecordStore.listRecordStores();
		// With no record stores at all there is nothing to check.
		if (recordStores==null) return true;
		// Create a list of all map records
		if ((masterIndexes=createMasterRecordsList())==null)
			return false;
		for (int i=0;i<recordStores.length;i++) {
			// Only map record stores are checked
			if (recordStores[i].startsWith(RS_MAPS)) {
				// Retrieve the index of RS we are working with
				rsNum = Integer.parseInt(recordStores[i].substring(
					RS_MAPS.length()));
				// Assume all records are dead...
				deadRangesLo.addElement(new Integer(1));
				deadRangesHi.addElement(new Integer(java.lang.Integer.MAX_VALUE));
				
				// Remove the records referenced by all the maps
				// (zoom levels and indexes) from the dead ranges
				try {
					Enumeration maps = this.maps.elements();
					MapStorageEntry mapEntry;
					while (maps.hasMoreElements()) {
						mapEntry = (MapStorageEntry)maps.nextElement();
						if (!mapEntry.map.isInRMS) continue;
						// Get zoom levels records
						for (int level=0;
							level<mapEntry.zoomLevelsRSNum.length; level++) {
							RecordStore rs = RecordStore.openRecordStore(
								RS_MAPS+ mapEntry.zoomLevelsRSNum[level], false);
							byte[] record = rs.getRecord(
								mapEntry.zoomLevelsRecNum[level]);
							closeRecordStore(rs);
							// Remove live records from the dead ranges
							findDeadRanges(record, rsNum, deadRangesLo, deadRangesHi);
						}
						// Get index records
						for (int indexNo=0;
							indexNo<mapEntry.indexRSNum.length; indexNo++) {
							if (mapEntry.indexRSNum[indexNo]!=RS_INVALID) {
								RecordStore rs = RecordStore.openRecordStore(
									RS_MAPS+ mapEntry.indexRSNum[indexNo], false);
								byte[] record = rs.getRecord(
									mapEntry.indexRecNum[indexNo]);
								closeRecordStore(rs);
								// Remove live records from the dead ranges
								findDeadRanges(record, rsNum, deadRangesLo, deadRangesHi);
							}
						}
					}
					// Remove used records from the dead ranges list
					findDeadRanges(masterIndexes, rsNum, deadRangesLo,
						deadRangesHi);
					// Delete remaining records
					deleteDeadRecords(rsNum, deadRangesLo, deadRangesHi);
				} catch (Exception e) {
				// Some record was not found here...
					System.out.println("CheckMapStorage error");
					e.printStackTrace();
					status = false;
				}
				deadRangesLo.removeAllElements();
				deadRangesHi.removeAllElements();
			}
		}
		return status;
	}

	/**
	 * Lists, as 6-byte addresses, the meta record and the zoom level and index master records of
	 * every RMS map. These records are live even though no data master record points at them.
	 * Unused index slots are written as store 0, record 0.
	 */
	private byte[] createMasterRecordsList() {
		DataOutputStream outData;
		ByteArrayOutputStream outBytes;
		Enumeration maps;
		MapStorageEntry mapEntry;
		byte[] masterIndexes;

		try {
			outData = new DataOutputStream(
				outBytes = new ByteArrayOutputStream());
			maps = this.maps.elements();
			while (maps.hasMoreElements()) {
				mapEntry = (MapStorageEntry)maps.nextElement();
				if (!mapEntry.map.isInRMS) continue;
				// Write meta position
				outData.writeShort(mapEntry.metaRSNum);
				outData.writeInt(mapEntry.metaRecNum);
				
				// Write all zoom level positions
				for (int level=0;
					level<mapEntry.zoomLevelsRSNum.length; level++) {
					outData.writeShort(mapEntry.zoomLevelsRSNum[level]);
					outData.writeInt(mapEntry.zoomLevelsRecNum[level]);
				}

				// Write index location informations
				for (int indexNo=0;
					indexNo<mapEntry.indexRSNum.length; indexNo++) {
					outData.writeShort(mapEntry.indexRSNum[indexNo]);
					outData.writeInt(mapEntry.indexRecNum[indexNo]);
				}
			}
			outData.flush();
			masterIndexes = outBytes.toByteArray();
			outData.close();
		} catch (Exception e) {
			// Error building the list
			System.out.println("CreateMapMasterRecordsList failed");
			return null;
		}
		return masterIndexes;
	}
	
	/**
	 * Scans 6-byte addresses and groups consecutive record ids within store rsNum into runs, then
	 * removes each run from the dead ranges. Example: records 5, 6, 7, 10 in the checked store
	 * give runs [5,7] and [10,10].
	 */
	public void findDeadRanges(byte[] index, int rsNum, Vector deadRangesLo,
		Vector deadRangesHi) {
		int curRecNum,rangeStart=-1,rangeEnd=-1, curRS;
		for (int i=0;i<index.length/6;i++) {
			// Only addresses in the checked RS are of interest
			curRS = (index[6*i]<<8)|(0xff&index[6*i+1]);
			// The high byte is not masked here, unlike the low byte, so store numbers above 32767
			// read as negative.
			if (curRS!=rsNum) continue;
			curRecNum=(index[6*i+2]<<24)|(0x00ff0000&(index[6*i+3]<<16))|
				(0x0000ff00&(index[6*i+4]<<8))|(0x000000ff&index[6*i+5]);
			// Extend the current range if the record follows it
			if (curRecNum==rangeEnd+1) rangeEnd++;
			else {
				// If there is a gap here...
				if (rangeEnd>=0) // Valid range to check?
					removeRange(rangeStart, rangeEnd, deadRangesLo, deadRangesHi);
				// Start new range
				rangeStart=curRecNum;
				rangeEnd=curRecNum;
			}
		}
		// Remove last range
		if (rangeEnd>=0)
			removeRange(rangeStart, rangeEnd, deadRangesLo, deadRangesHi);
	}
	
	/**
	 * Removes the live run [rangeLo, rangeHi] from the first dead range that fully contains it. A
	 * run that fits in no single dead range is left alone. Example: dead [1,MAX] minus [5,7] gives
	 * [1,4] plus a new [8,MAX].
	 */
	private void removeRange(int rangeLo, int rangeHi, Vector deadRangesLo,
		Vector deadRangesHi) {
		for (int j=0; j<deadRangesLo.size(); j++) {
			if (rangeLo<((Integer)deadRangesLo.elementAt(j)).intValue()||
				rangeHi>((Integer)deadRangesHi.elementAt(j)).intValue()) {
				continue;}
			// Cut the ranges - live record is checked
			if (((Integer)deadRangesLo.elementAt(j)).intValue()==rangeLo &&
				((Integer)deadRangesHi.elementAt(j)).intValue()==rangeHi) {
				deadRangesLo.removeElementAt(j);
				deadRangesHi.removeElementAt(j);
			} else if (((Integer)deadRangesLo.elementAt(j)).intValue()==rangeLo)
				deadRangesLo.setElementAt(new Integer(rangeHi+1), j);
			else if (((Integer)deadRangesHi.elementAt(j)).intValue()==rangeHi)
				deadRangesHi.setElementAt(new Integer(rangeLo-1), j);
			else {
				// Split the range into two
				deadRangesHi.addElement(
					deadRangesHi.elementAt(j));
				deadRangesLo.addElement(new Integer(rangeHi+1));
				deadRangesHi.setElementAt(new Integer(rangeLo-1), j);
			}
			break;
		}
	}
	
	/**
	 * Deletes every record in store rsNum whose id lies in any dead range. The store is removed
	 * too when it ends up empty.
	 */
	public boolean deleteDeadRecords(int rsNum, Vector deadRangesLo,
		Vector deadRangesHi) {
		RecordStore rs=null;
		RecordEnumeration records = null;
		boolean status = true;
		try {
			rs=RecordStore.openRecordStore(RS_MAPS+rsNum, false);
			// Not kept updated, so deleting records while walking the enumeration does not change
			// which ids it yields.
			records = rs.enumerateRecords(null,null,false);
		} catch (Exception e) {
			System.out.println("DeleteDeadRecords - could not open record store");
			e.printStackTrace();
			closeRecordStore(rs);
			return false;
		}
		while (records.hasNextElement()) {
			try {
				int id=records.nextRecordId();
				for (int i=0;i<deadRangesLo.size();i++) {
					if (id>=((Integer)deadRangesLo.elementAt(i)).intValue()&&
						id<=((Integer)deadRangesHi.elementAt(i)).intValue()) {
						rs.deleteRecord(id);
						break;
					}
				}
			} catch (Exception e) {
				System.out.println("DeleteDeadRecords - could not open record store");
				e.printStackTrace();
				status = false;
			}
		}
		try	{
			// Delete RS if all the records got erased from it
			if (rs.getNumRecords()==0) {
				closeRecordStore(rs);
				RecordStore.deleteRecordStore(RS_MAPS+rsNum);
			}
		} catch (Exception e) {
			System.out.println("DeleteDeadRecords - could not delete empty RS");
			e.printStackTrace();
			status = false;
		}
		closeRecordStore(rs);
		return status;
	}
	
// Map record management
    
    public class MapStorageEntry {
        // RMS addressing
        // Actual map header
        public MapInformation map;
        public short metaRSNum;
        public int metaRecNum;

        public short[] indexRSNum;
        public int[] indexRecNum;

        public short[] zoomLevelsRSNum;
        public int[] zoomLevelsRecNum;

        // For easier calculations... number of elements in one line
        public int[] zoomLevelsLine;
    
        // Constructors
        public MapStorageEntry(MapInformation map) {
            this.map=map;
            // Initialise index storage stuff
            indexRSNum=new short[MAX_INDEX];
            indexRecNum=new int[MAX_INDEX];
            // RS_INVALID (0) marks slots with no stored master record; deletion and checking skip
            // them.
            for (int i=0; i<MAX_INDEX;i++) indexRSNum[i]=RS_INVALID;
        
            // Initialise zoomLevels storage stuff
            zoomLevelsRSNum=new short[this.map.zoomLevels];
            zoomLevelsRecNum=new int[this.map.zoomLevels];
            for (int i=0; i<this.map.zoomLevels; i++) zoomLevelsRSNum[i]=RS_INVALID;
        
            // The number of squares in one row of each zoom level. It is rounded up so a partial
            // square at the east edge gets its own column. Example: width 95, square width 10
            // gives 10.
            zoomLevelsLine=new int[this.map.zoomLevels];
            for (int i=0; i <this.map.zoomLevels; i++) // Calculate line in current depth
                zoomLevelsLine[i]=
                    (int)Math.ceil((double)(this.map.boundEast-this.map.boundWest)/
                        this.map.rectangleSizesX[i]);
        }
    
        /**
         * Row-major square number from the west and south bounds. Example: west 0, south 0, square
         * 10x10, row length 10, point (37,42): column 3 + 10*row 4 = 43.
         */
        public int computeRecordPosition(int depth, int coordX, int coordY) {
            return (coordX-map.boundWest)/map.rectangleSizesX[depth]+
                zoomLevelsLine[depth]*((coordY-map.boundSouth)/map.rectangleSizesY[depth]);
        }
    
        /**
         * Bounds are inclusive on all four sides.
         */
        public boolean coordinatesCheck(int coordX, int coordY) {
            if (coordX<map.boundWest|| coordX>map.boundEast||
                coordY<map.boundSouth|| coordY>map.boundNorth) return false;
                else return true;
        }
    }

    public class RMSAddress {
        int order;
        short rs;
        int rec;
    }
    
    public class MapUploadData {
        Vector[] zoomLevel;
        Vector[] indexes;
        public int id;
    
        MapUploadData(MapInformation map, int id) {
            // Vectors exist only for indexes present in the meta data; addMapIndex checks the bit
            // before using one.
            zoomLevel=new Vector[map.zoomLevels];
            indexes=new Vector[MAX_INDEX];
            this.id=id;
            // Create the index/Data storage vectors
            for (int i=0; i<MAX_INDEX; i++)
                if ((map.indexesPresent&(1<<i))!=0) indexes[i]=new Vector();
            for (int i=0; i<map.zoomLevels; i++) zoomLevel[i]=new Vector();
        }
        public boolean containsData(int depth, int recPos) {
            for (int i=0;i<zoomLevel[depth].size();i++) {
                if (((RMSAddress)zoomLevel[depth].
                        elementAt(i)).order==recPos) return true;
            }
            return false;
        }
        public boolean containsIndex(int indexNo, int partNo) {
            for (int i=0;i<indexes[indexNo].size();i++) {
                if (((RMSAddress)indexes[indexNo].elementAt(i)).order==partNo)
                    return true;
            }
            return false;
        }
    }
    
    public class MapDataEntry {
        public InputStream stream;
        /**
         * The raw bytes are kept so that resetStream can restart from the beginning.
         */
        public byte[] data;
    
        public MapDataEntry() {;}
        
        public MapDataEntry(byte[] data) {
            this.data=data;
            stream=new ByteArrayInputStream(this.data);
        }

        public void openDataInputStream() {
            stream=new DataInputStream(stream);
        }

        public void resetStream() {
            try {
                stream.close();
                stream=null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            stream=new ByteArrayInputStream(this.data);
        }
    
        public void closeAll() {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            stream=null;
            data=null;
        }
    }

//  Helpers for RMS operations

    public byte[] openRMSRecord(short masterRSNum, int masterRecNum, int masterOrder)
        throws RecordStoreException {
        RecordStore rs=null;
        byte[] record;
        short desiredRSNum;
        int desiredRecNum;
        
        try {
            rs = RecordStore.openRecordStore(RS_MAPS+masterRSNum, false);
            record = rs.getRecord(masterRecNum);
            // If we have to change RS number...
            desiredRSNum = (short)((record[6*masterOrder]<<8)|(0xff&record[6*masterOrder+1]));
            desiredRecNum = ((record[6*masterOrder+2]<<24)|(0x00ff0000&(record[6*masterOrder+3]<<16))|
                (0x0000ff00&(record[6*masterOrder+4]<<8))|(0x000000ff&record[6*masterOrder+5]));
            record=null;
            // The data record may sit in another store than its master record, because
            // addRMSRecord moves on when a store fills up.
            if (desiredRSNum!=masterRSNum) {
                rs.closeRecordStore();
                rs=RecordStore.openRecordStore(RS_MAPS+desiredRSNum, false);
            }
            record=rs.getRecord(desiredRecNum);
            rs.closeRecordStore();
            
        } catch (RecordStoreException e) {
            System.out.println("OpenRMSRecord failed:"+masterRSNum+
                " "+masterRecNum+" "+masterOrder);
            closeRecordStore(rs);
            throw e;
        }
        return record;
    }

    public RMSAddress addRMSRecord(byte[] data)
        throws StorageSystemException {
    
        byte[] mainMaster;
        RecordStore rs=null;
        RMSAddress addr;
        short curRS;
        try {
            addr=new RMSAddress();
            rs = RecordStore.openRecordStore(RS_MAPS+lastRSUsed, true);
            curRS=lastRSUsed;
            while (true) {
                try {
                    addr.rec=rs.addRecord(data,0,data.length);
                    addr.rs=curRS;
                    break;
                } catch (RecordStoreFullException e) {
                    // A full store that holds no records cannot take even this one record, so
                    // moving on would never succeed; give up with OUT_OF_MEMORY instead of looping.
                    if (rs.getNumRecords()==0) {
                        rs.closeRecordStore();
                        throw new StorageSystemException(StorageSystemException.OUT_OF_MEMORY);
                    }
                    // RMS full, go to next record store - if no next record store, generate one.  
                    curRS=(((short)(curRS+1))==RS_INVALID? (short)(curRS+2) : 
                        (short)(curRS+1));
                    rs.closeRecordStore();
                    rs=RecordStore.openRecordStore(RS_MAPS+curRS, true);
                }
            }
            rs.closeRecordStore();
            // The current store number is persisted in the first two bytes of main index record 1,
            // big-endian, so the next startup resumes in the same store. Example: lastRSUsed 260
            // gives bytes 0x01, 0x04.
            if (curRS!=lastRSUsed) {
                // Update lastRS if we used next to the last RMS
                lastRSUsed=curRS;
                rs=RecordStore.openRecordStore(MAIN_RS_INDEX, false);
                mainMaster=rs.getRecord(1);
                // Store information about last used RS
                mainMaster[0]=(byte)(lastRSUsed>>>8);
                mainMaster[1]=(byte)(lastRSUsed&0xff);
                rs.setRecord(1,mainMaster,0,mainMaster.length);
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // Addition to RMS failed
            closeRecordStore(rs);
            e.printStackTrace();
            System.out.println("AddRMSRecord failed.");
            throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
        }
        return addr;
    }

    // Sort the RMSAddress records in Vector and pack them into bytes
    
    byte[] sortRMSAddressVector(Vector data) throws StorageSystemException {
        RMSAddress tmp,current;
        
        boolean change=true;
        // Bubble sort by order. It stops early after a pass with no swap, and each pass shortens
        // the unsorted tail by one.
        for (int passes=1;change&&passes<=data.size();passes++) {
            change=false;
            for (int i=0;i<data.size()-passes;i++) {
                if (((RMSAddress)data.elementAt(i)).order>
                    ((RMSAddress)data.elementAt(i+1)).order) {
                    tmp=(RMSAddress)data.elementAt(i);
                    data.setElementAt(data.elementAt(i+1),i);
                    data.setElementAt(tmp, i+1);
                    change=true;
                }
            }
        }
        // Each address is packed into 6 big-endian bytes: a 2-byte store number followed by a
        // 4-byte record id. Example: rs 2, rec 300 gives 00 02 00 00 01 2C.
        byte[] result=new byte[data.size()*6];
        
        for (int i=0;i<data.size();i++) {
            current=(RMSAddress)data.elementAt(i);
            // Validation of order data
            if (current.order!=i) {
                System.out.println("SortRMSAddressVector error");
                throw new StorageSystemException(StorageSystemException.READ_ERROR);
            }
            result[i*6]=(byte)(current.rs>>>8);
            result[i*6+1]=(byte)(current.rs);
            result[i*6+2]=(byte)(current.rec>>>24);
            result[i*6+3]=(byte)(current.rec>>>16);
            result[i*6+4]=(byte)(current.rec>>>8);
            result[i*6+5]=(byte)(current.rec);
        }
        return result;
    }
    
    // Deletes the records of a map: the records referenced by the
    // indexes and zoom levels, these master records, and the meta record
    public void deleteMapRecords (MapStorageEntry entry) {
        RecordStore rs=null;
        boolean status=true;
        
        // Delete all indexes and zoom levels
        for (int i=0;i<MAX_INDEX;i++) {
            try {
                // Delete indexes
                if ((entry.map.indexesPresent&(1<<i))!=0) {
                    // Store 0 means the slot was never written, for example when an upload failed
                    // before its master records were stored.
                    if (entry.indexRSNum[i]==RS_INVALID) continue;
                    rs=RecordStore.openRecordStore(RS_MAPS+entry.indexRSNum[i], false);
                    byte[] rec=rs.getRecord(entry.indexRecNum[i]);
                    rs.deleteRecord(entry.indexRecNum[i]);
                    deleteRMSRecords(rec);
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                System.out.println("Deletion of the map index records failed:"
                    +entry.map.name);
                closeRecordStore(rs);
                e.printStackTrace();
                status=false;
            }
        }
        // Delete zoom levels
        for (int i=0;i<entry.map.zoomLevels; i++) {
            try {
                if (entry.zoomLevelsRSNum[i]==RS_INVALID) continue;
                if (entry.zoomLevelsRSNum[i]!=RS_INVALID) {
                    rs=RecordStore.openRecordStore(RS_MAPS+
                        entry.zoomLevelsRSNum[i], false);
                    byte[] rec=rs.getRecord(entry.zoomLevelsRecNum[i]);
                    rs.deleteRecord(entry.zoomLevelsRecNum[i]);
                    deleteRMSRecords(rec);
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                System.out.println("Deletion of the map zoom level records failed:"
                    +entry.map.name);
                closeRecordStore(rs);
                e.printStackTrace();
                status=false;
            }
        }
        // Delete meta record
        try {
            if (entry.metaRSNum!=RS_INVALID) {
                rs=RecordStore.openRecordStore(RS_MAPS+entry.metaRSNum, false);
                rs.deleteRecord(entry.metaRecNum);
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("Deletion of the meta record failed:"
                +entry.map.name);
            closeRecordStore(rs);
            e.printStackTrace();
            status=false;
        }
        // The marker is cleared only if every deletion succeeded. After any failure it stays, so
        // the next startup runs the storage check.
        if (status)
            try {
            RecordStore.deleteRecordStore(RS_MAPS+0);
        } catch (Exception e2) {System.out.println("Could not mark RS clean");}
    }

    /**
     * Deletes each data record listed in a packed address array, and drops any store that becomes
     * empty. The store is reopened for each address because consecutive addresses may lie in
     * different stores.
     */
    public void deleteRMSRecords (byte[] addresses)
        throws RecordStoreException {
        RecordStore rs=null;
        short rsNo;
        int recNo, numOfRecsInRS;
        
        try {
            for (int i=0;i<addresses.length;i+=6) {
                rsNo=(short)((addresses[i]<<8)|(0xff&addresses[i+1]));
                recNo=((addresses[i+2]<<24)|(0x00ff0000&(addresses[i+3]<<16))|
                    (0x0000ff00&(addresses[i+4]<<8))|(0x000000ff&addresses[i+5]));
                rs=RecordStore.openRecordStore(RS_MAPS+rsNo, false);
                rs.deleteRecord(recNo);
                numOfRecsInRS=rs.getNumRecords();
                rs.closeRecordStore();
                // Remove the record store once it is empty
                if (numOfRecsInRS==0) {
                    RecordStore.deleteRecordStore(RS_MAPS+rsNo);
                }
            }
        } catch (RecordStoreException e) {
            System.out.println("DeleteRMSRecords failed");
            closeRecordStore(rs);
            throw e;
        }
    }

    /**
     * Rewrites main index record 1 as: short lastRSUsed, int count of RMS maps, then for each RMS
     * map: int id, short+int meta address, short+int per present index in ascending bit order,
     * short+int per zoom level. The constructor reads back exactly this layout.
     */
    public void updateMapList()
		throws RecordStoreException, IOException
	{
        RecordStore mainIdxRS=null;
        DataOutputStream outData;
        ByteArrayOutputStream out;
        Enumeration mapsEnum;
        byte[] record;
        Integer curId;
		MapStorageEntry curMap;
        int mapCount =0;
        
        try {
            mainIdxRS=RecordStore.openRecordStore(MAIN_RS_INDEX, false);
            outData=new DataOutputStream(out=new ByteArrayOutputStream());
            // Count maps present in RMS
			mapsEnum=maps.elements();
			while (mapsEnum.hasMoreElements()) {
				if (((MapStorageEntry)mapsEnum.nextElement()).map.isInRMS)
                    mapCount++;
			}
			// Write last used RS and number of maps
            outData.writeShort(lastRSUsed);
            outData.writeInt(mapCount);
			mapsEnum=maps.keys();
			while (mapsEnum.hasMoreElements()) {
				curId=(Integer)mapsEnum.nextElement();
				curMap=((MapStorageEntry)maps.get(curId));
                if (!curMap.map.isInRMS) continue;
                // Write map ID
                outData.writeInt(curId.intValue());
                // Write meta position
                outData.writeShort(curMap.metaRSNum);
                outData.writeInt(curMap.metaRecNum);
                // Write all index positions in ascending order
                for (int i=0;i<MAX_INDEX;i++) if ((curMap.map.indexesPresent&(1<<i))!=0) {
                    outData.writeShort(curMap.indexRSNum[i]);
                    outData.writeInt(curMap.indexRecNum[i]);
                }
                // Write all zoom level positions
                for (int i=0;i<curMap.map.zoomLevels;i++) {
                    outData.writeShort(curMap.zoomLevelsRSNum[i]);
                    outData.writeInt(curMap.zoomLevelsRecNum[i]);
                }
            }
            // Now write the data
            outData.flush();
            record=out.toByteArray();
            outData.close();
            mainIdxRS.setRecord(1,record,0,record.length);
            mainIdxRS.closeRecordStore();
        } catch (IOException e) {
            System.out.println("UpdateMapList failed");
            closeRecordStore(mainIdxRS);
            throw e;
        } catch (RecordStoreException e) {
            System.out.println("UpdateMapList failed");
            closeRecordStore(mainIdxRS);
            throw e;
        }
    }
	
	public MapDataEntry openRawMapData(int mapId, int depth, int coordX, int coordY)
		throws StorageSystemException
	{
		MapDataEntry retVal=null;
		MapStorageEntry mapEntry;

		// Check if the parameters are okay
		try {
			mapEntry=((MapStorageEntry)maps.get(
				new Integer(mapId)));
			// Check if called for wrong coordinates
			if (!mapEntry.coordinatesCheck(coordX, coordY)) {
				System.out.println("OpenRawMapData called with invalid coordinates:"+
					mapId+" "+depth+" "+coordX+" "+coordY);
				throw new StorageSystemException(StorageSystemException.INVALID_OBJECT);
			}
			if (mapEntry.map.isInRMS) {
				int recOrder=mapEntry.computeRecordPosition(depth,coordX,coordY);
				retVal=new MapDataEntry(openRMSRecord(
					mapEntry.zoomLevelsRSNum[depth],
					mapEntry.zoomLevelsRecNum[depth],
					recOrder));
			} else {
				// JAR squares are named by their south-west corner, snapped to the grid. Example:
				// west 100, square 50, x 237 gives 100 + 2*50 = 200, written in hex as "c8".
				int squareX=mapEntry.map.boundWest+
					((coordX-mapEntry.map.boundWest)/
					mapEntry.map.
					rectangleSizesX[depth])*
					mapEntry.map.
					rectangleSizesX[depth];
				int squareY=mapEntry.map.boundSouth+
					((coordY-mapEntry.map.boundSouth)/
					mapEntry.map.
					rectangleSizesY[depth])*
					mapEntry.map.
					rectangleSizesY[depth];
				// Path "/m<hex map id>/<decimal depth>.<hex x>.<hex y>.d". The depth is
				// concatenated as a decimal int, unlike the other parts.
				String filename=
					JAR_MAP_PREFIX+Integer.toString(mapId,16)+
					JAR_MAP_DIRSEP+
					depth+OBJDATA_SEP+Integer.toString(squareX,16)+OBJDATA_SEP+
					Integer.toString(squareY,16)+OBJDATA_SUFF;
				retVal=new MapDataEntry(getFileContents(filename));
			}
		} catch (RecordStoreException e) {
			// It appears that there was an error getting an RS for
			// some reason. This should not occur...
			System.out.println("OpenRawMapData - record does not exist:"+
				mapId+" "+depth+" "+coordX+" "+coordY);
			e.printStackTrace();
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		} catch (Exception e) {
			// Map ID does not exist...
			System.out.println("OpenRawMapData - invalid operation:"+
				mapId+" "+depth+" "+coordX+" "+coordY);
			e.printStackTrace();
			throw new StorageSystemException(StorageSystemException.INVALID_OBJECT);
		}
		return retVal;
		
	}

	public byte[] getFileContents(String filename)
		throws IOException {
		
		InputStream is=getClass().getResourceAsStream(filename);
		int fileSize;
		byte[] contents;
		
		// When the stream cannot report its size, it is read in 512-byte chunks, which are joined
		// once the total length is known.
		if ((fileSize=is.available())<=0) {
			int lastRead=0, totalSize=0, offset=0;
			Vector bufs=new Vector();
			Vector sizes=new Vector();
			byte[] curBuf;
			// Read all the JAR_READ_BUF_SIZE buffers first and then process them
			for (lastRead=is.read(curBuf=new byte[JAR_READ_BUF_SIZE]);
				lastRead!=-1;lastRead=is.read(curBuf=new byte[JAR_READ_BUF_SIZE])) {
				// Store value and BUF for later reassemblence
				bufs.addElement(curBuf);
				sizes.addElement(new Integer(lastRead));
			}
			// Read all buffer sizes
			for (int i=0;i<sizes.size();i++) {
				totalSize+=((Integer)sizes.elementAt(i)).intValue();
			}
			// Reassemble after read has finished
			contents=new byte[totalSize];
			for (int i=0;i<sizes.size();i++) {
				System.arraycopy(((byte[])bufs.elementAt(i)),0,
					contents, offset, ((Integer)sizes.elementAt(i)).intValue());
				offset+=((Integer)sizes.elementAt(i)).intValue();
			}
		} else {
			int read = 0, totalBytes=0;
			contents=new byte[fileSize];
			// File can offer exact size
			while ((read!=-1)&&(totalBytes<fileSize))
				totalBytes+=(read=is.read(contents,totalBytes,fileSize-totalBytes)); 
		}
		is.close();
		return contents;
	}

	/**
	 * Accepts null and ignores every failure, so error paths can call it on stores that may never
	 * have been opened.
	 */
	static public void closeRecordStore(RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch (Exception e1) {}
	}	


}
