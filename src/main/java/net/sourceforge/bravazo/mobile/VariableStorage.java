package net.sourceforge.bravazo.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Variables live in one record store, sorted into named groups. Record 1 is the master record: an
 * int group count, then a UTF name and an int record id for each group. Each group record is a run
 * of entries: a UTF name, a type byte, and then a UTF value for STRING or an int otherwise. For
 * array types the int is the id of a separate record that holds the raw bytes.
 */
public class VariableStorage
{
	public static final byte NONE = 0;
	public static final byte STRING = 1;
	public static final byte INTEGER = 2;
	public static final byte BYTE_ARRAY = 3;
	public static final byte BOOL_ARRAY = 4;
	private static final String RS_NAME = "bravazo.variables";
	private static VariableStorage instance;
	private Hashtable varGroups;
	
	/**
	 * vytvori storage systemu
	 * 
	 * @throws StorageSystemException		chyba storage systemu
	 */
	private VariableStorage()
		throws StorageSystemException
	{
		RecordStore rs = null;
		varGroups = new Hashtable();
		
		try
		{
			rs = RecordStore.openRecordStore(RS_NAME, true);
			
			//nacitame udaje
			byte[] masterData = rs.getRecord(1);
			DataInputStream masterStream = new DataInputStream
				(new ByteArrayInputStream(masterData));

			int groupNum = masterStream.readInt();

			for (int i = 0; i < groupNum; ++i)
			{
				String groupName = masterStream.readUTF();
				int recNum = masterStream.readInt();

				varGroups.put(groupName, new Integer(recNum));
			}
			
			masterStream.close();
		}
		catch (InvalidRecordIDException e)
		{
			try
			{
				// A fresh store has no record 1. These four zero bytes are a group count of 0, and
				// as the first record added they get id 1, which the rest of the class treats as
				// the master record.
				byte[] emptyMain = new byte[4];
				rs.addRecord(emptyMain, 0, emptyMain.length);
				rs.closeRecordStore();
			}
			catch (RecordStoreException e1)
			{
				e1.printStackTrace();
				throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
			}
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
			throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new StorageSystemException(StorageSystemException.READ_ERROR);
		}
		finally
		{
			StorageSystem.closeRecordStore(rs);
		}
	}
	
	/**
	 * zisti z recordstore zoznam premennych
	 * 
	 * @return VariableStorage			vratime singleton
	 * 
	 * @throws StorageSystemException		chyba storage systemu
	 */
	public static VariableStorage getInstance()
		throws StorageSystemException
	{
		// Built on the first call. If construction throws, instance stays null and the next call
		// tries again.
		if (instance == null)
		{
			instance = new VariableStorage();
		}
		
		return instance;
	}

	/**
	 * vrati datovy typ premennej
	 * @param variable
	 * @return <code>byte</code>		typ premennej
	 */
	public byte getVariableType(String group, String variable)
	{
		Integer recNum = (Integer)varGroups.get(group);
		
		if (recNum == null)
			return NONE;
		
		try
		{
			// Mode NONE makes scanIndex return the type as a Byte. An absent variable gives null,
			// whose unboxing throws and ends as NONE.
			return ((Byte)scanIndex(recNum, variable, NONE)).byteValue();
		}
		catch (Exception e)
		{
			return NONE;
		}
	}

	/**
	 * vrati hodnotu premennej typu string
	 * @param variable
	 * @return <code>String</code>		hodnota
	 */
	public String getStringVariable(String group, String variable)
	{
		Integer recNum = (Integer)varGroups.get(group);
		
		if (recNum == null)
			return "";
		
		try
		{
			// A missing variable, or one of another type, comes back as null because the cast lets
			// null through. An empty string comes only from a missing group or a store error.
			return (String)scanIndex(recNum, variable, STRING);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * vrati hodnotu premennej typu integer
	 * @param variable
	 * @return <code>int</code>		hodnota
	 */
	public int getIntegerVariable(String group, String variable)
	{
		Integer recNum = (Integer)varGroups.get(group);
		
		if (recNum == null)
			return 0;

		try
		{
			// An absent or differently typed variable gives null, and unboxing it throws, so it
			// reads as 0.
			return ((Integer)scanIndex(recNum, variable, INTEGER)).intValue();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * vrati hodnotu premennej typu byte pole
	 * @param variable
	 * @return <code>byte[]</code>		hodnota
	 */
	public byte[] getByteArrayVariable(String group, String variable)
	{
		return getByteArray(group, variable, VariableStorage.BYTE_ARRAY);
	}
	
	/**
	 * vrati hodnotu premennej typu boolean pole
	 * @param variable
	 * @return <code>boolean[]</code>		hodnota
	 */
	public boolean[] getBoolArrayVariable(String group, String variable)
	{
		byte[] data = getByteArray(
			group, variable, VariableStorage.BOOL_ARRAY);
		boolean[] retVal = null;
		
		if (data != null)
		{
			retVal = new boolean[data.length];
			
			for (int i = 0; i < data.length; ++i)
			{
				// Any nonzero byte reads as true.
				retVal[i] = (data[i] == 0) ? false : true;
			}
		}
		
		return retVal;
	}

	/**
	 * nastavi hodnotu premennej, ak premenna este neexistuje je vytvorena
	 * 
	 * @param name
	 * @param value
	 * @throws StorageSystemException		chyba storage systemu
	 */
	public void setStringVariable(String group, String name, String value)
		throws StorageSystemException
	{
		Integer recNum;
		
		recNum = (Integer)varGroups.get(group);
		
		if (recNum == null)
		{
			try
			{
				// The first variable in a new group gets a record of its own. The master record
				// must then be rewritten so the group is found again by the constructor.
				recNum = new Integer(createNewRecord
					(name, STRING, value));
				varGroups.put(group, recNum);
				updateGroupsRecord();
			}
			catch (Exception e)
			{
				throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
			}
		}
		else
		{
			try
			{
				setNewValue(recNum.intValue(), name, STRING, value);
			}
			catch (Exception e)
			{
				throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
			}
		}
	}

	/**
	 * nastavi hodnotu premennej, ak premenna este neexistuje je vytvorena
	 * 
	 * @param name
	 * @param value
	 * @throws StorageSystemException		chyba storage systemu
	 */
	public void setIntegerVariable(String group, String name, int value)
		throws StorageSystemException
	{
		Integer recNum;
		
		recNum = (Integer)varGroups.get(group);
		
		if (recNum == null)
		{
			try
			{
				recNum = new Integer(createNewRecord
					(name, INTEGER, new Integer(value)));
				varGroups.put(group, recNum);
				updateGroupsRecord();
			}
			catch (Exception e)
			{
				throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
			}
		}
		else
		{
			try
			{
				setNewValue(recNum.intValue(), name, INTEGER,
					new Integer(value));
			}
			catch (Exception e)
			{
				throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
			}
		}
	}
	
	/**
	 * @param group
	 * @param name
	 * @param value
	 * @throws StorageSystemException
	 */
	public void setByteArrayVariable(
		String group, String name, byte[] value)
		throws StorageSystemException
	{
		setByteArray(group, name, value, BYTE_ARRAY);
	}
	
	/**
	 * @param group
	 * @param name
	 * @param value
	 * @throws StorageSystemException
	 */
	public void setBoolArrayVariable(
		String group, String name, boolean[] value)
		throws StorageSystemException
	{
		// A null value throws NullPointerException here, not StorageSystemException.
		byte[] data = new byte[value.length];
		
		//set up bool values
		for (int i = 0; i < value.length; ++i)
		{
			data[i] = (byte)((value[i]) ? 1 : 0);
		}
		
		setByteArray(group, name, data, BOOL_ARRAY);
	}

	/**
	 * zmaze premennu
	 * 
	 * @param name
	 * @throws StorageSystemException		neda sa vymazat
	 */
	public void deleteVariable(String group, String name)
		throws StorageSystemException
	{
		RecordStore rs = null;
		Integer groupRecNum = (Integer)varGroups.get(group);
		// An unknown group is a no-op; an unknown name rewrites the record unchanged.
		if (groupRecNum == null)
			return;
		
		try
		{
			rs = RecordStore.openRecordStore(RS_NAME, false);

			DataInputStream streamIn = new DataInputStream(
				new ByteArrayInputStream(
				rs.getRecord(groupRecNum.intValue())));
			
			ByteArrayOutputStream data;
			DataOutputStream streamOut = new DataOutputStream(data = new ByteArrayOutputStream());
			int oldRecNum = copyAllButOne(streamIn, streamOut, name);
				
			// Record ids start at 1, so 0 means the removed entry had no array data record to
			// delete.
			if (oldRecNum > 0)
			{
				rs.deleteRecord(oldRecNum);
			}
			
			streamOut.flush();
			byte[] bytes = data.toByteArray();
			streamOut.close();
			
			// Removing the last entry empties the record, so the group record is deleted and the
			// group is dropped from the master record.
			if (bytes.length == 0)
			{
				rs.deleteRecord(groupRecNum.intValue());
				varGroups.remove(group);
				updateGroupsRecord();
			}
			else
			{
				rs.setRecord(groupRecNum.intValue(), bytes, 0, bytes.length);
			}
		}
		catch (Exception e)
		{
			throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
		}
		finally
		{
			StorageSystem.closeRecordStore(rs);
		}
	}
	
	/**
	 * Zmaze vsetky skupiny aj premenne.
	 */
	public void formatAllData()
	{
		// The map is emptied first, so this instance reports no groups even if deleting the store
		// fails. Failures are only printed.
		varGroups = new Hashtable();
		 
		try
		{
			RecordStore.deleteRecordStore(RS_NAME);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The next getInstance() writes the master record of a new store again
		instance = null;
	}
	
	/**
	 * zapise hodnoty sekcii do riadku 1
	 * 
	 * @throws IOException			nepodarilo sa zapisat udaje
	 */
	private void updateGroupsRecord() throws RecordStoreException, IOException
	{
		RecordStore rs = null;
		
		ByteArrayOutputStream data;
		DataOutputStream stream = new DataOutputStream(data = new ByteArrayOutputStream());
		// Hashtable order is arbitrary. The constructor relies only on the count and the pairs,
		// not on their order.
		Enumeration groupNames = varGroups.keys();
		String groupName;
		int groupNumber;
		
		stream.writeInt(varGroups.size());
		//cez vsetky group
		while (groupNames.hasMoreElements())
		{
			groupName = (String)groupNames.nextElement();
			groupNumber = ((Integer)varGroups.get(groupName)).intValue();
			
			stream.writeUTF(groupName);
			stream.writeInt(groupNumber);
		}
		
		stream.flush();
		byte[] bytes = data.toByteArray();
		stream.close();

		try
		{
			rs = RecordStore.openRecordStore(RS_NAME, false);
			// This always overwrites record 1, the master record.
			rs.setRecord(1, bytes, 0, bytes.length);
		}
		finally
		{
			StorageSystem.closeRecordStore(rs);
		}
	}
	
	/**
	 * prehlada zadany zaznam a vrati hodnotu hladanej premennej
	 * 
	 * @param recNum		cislo riadku skupiny
	 * @param needle		meno hladanej premennej
	 * @param mode			co sa ma vratit; NONE vrati typ premennej
	 * 
	 * @return <code>Object</code>	typ (Byte), hodnota (String, Integer)
	 * 					alebo cislo riadku pola (Integer); null ak
	 * 					sa premenna pozadovaneho typu nenasla
	 */
	private Object scanIndex(int recNum, String needle, byte mode)
		throws RecordStoreException, IOException
	{
		RecordStore rs = null;
		byte[] record = null;
		DataInputStream in = null;
		Object varValue = null;
		boolean found = false;
		
		try
		{
			rs = RecordStore.openRecordStore(RS_NAME, false);
			// The record is copied into memory, so parsing runs after the store is closed.
			record = rs.getRecord(recNum);
			in = new DataInputStream(new ByteArrayInputStream(record));
		}
		finally
		{
			StorageSystem.closeRecordStore(rs);
		}
		
		try
		{
			// The loop has no end check of its own. Reading past the last entry throws
			// EOFException, which is caught below and leaves null.
			while (!found)
			{
				String varName = in.readUTF();
				byte varType = in.readByte();
	
				if (varName.equals(needle))
				{
					found = true;
					
					// Once the name matches, the loop stops even if the stored type differs from
					// mode, so a type mismatch also returns null.
					switch (mode)
					{
					case NONE:
						varValue = new Byte(varType);
						break;
					case STRING:
						if (varType == STRING)
							varValue = in.readUTF();
						break;
					case INTEGER:
						if (varType == INTEGER)
							varValue = new Integer(in.readInt());
						break;
					case BYTE_ARRAY:
						if (varType == BYTE_ARRAY)
							varValue = new Integer(in.readInt());
						break;
					case BOOL_ARRAY:
						if (varType == BOOL_ARRAY)
							varValue = new Integer(in.readInt());
						break;
					}
				}
				else
				{
					// Other entries are skipped by reading their value in the same layout the
					// writers use.
					switch (varType)
					{
					case STRING:
						in.readUTF();
						break;
					case INTEGER:
					case BYTE_ARRAY:
					case BOOL_ARRAY:
						in.readInt();
						break;
					}
				}
			}
		}
		catch (IOException e)
		{
		}
		
		
		in.close();
		
		return varValue;
	}
	
	/**
	 * skopiruje do nového streamu vsetky premenne s vynimkou prvku
	 * 
	 * @param in			cez tento stream bude cita≈•
	 * @param out			do neho bude zapisovat
	 * @param name			nazov vynechavaneho prvku
	 * 
	 * @return int			ak je dany prvok pole, je
	 * 					vratene cislo riadku s nim spojene
	 * @throws IOException
	 */
	private int copyAllButOne
		(DataInputStream in, DataOutputStream out, String name)
		throws IOException
	{
		String varName = null;
		byte varType = NONE;
		int varIntValue = -1;
		String varStringValue = null;
		
		int retVal = 0;
		
		// The loop ends only on EOFException while reading a name, that is, at an entry boundary.
		// A record cut inside an entry throws to the caller.
		while (true)
		{
			try
			{
				varName = in.readUTF();
			}
			catch (EOFException e)
			{
				break;
			}
			
			varType = in.readByte();

			// Every type other than STRING carries an int value.
			if (varType == STRING)
			{
				varStringValue = in.readUTF();
			}
			else
			{
				varIntValue = in.readInt();
			}

			if (!varName.equals(name))
			{
				out.writeUTF(varName);
				out.writeByte(varType);
				
				if (varType == STRING)
				{
					out.writeUTF(varStringValue);
				}
				else
				{
					out.writeInt(varIntValue);
				}
			}
			else
			{
				// Every entry with this name is dropped. If there are several, the id of the last
				// array one is returned.
				if (varType == BYTE_ARRAY || varType == BOOL_ARRAY)
				{
					retVal = varIntValue;
				}
			}
		}

		return retVal;
	}
	
	/**
	 * vytvori a prida novy zaznam s udajmi neexistujucej premennej
	 * 
	 * @param name			meno premennej
	 * @param type			typ premennej
	 * @param value			hodnota premennej
	 * @return <code>int</code>		cislo vytvoreneho zaznamu
	 * 
	 * @throws IOException			nepodarilo sa zapisat udaje
	 */
	private int createNewRecord(String name, byte type, Object value)
		throws IOException, RecordStoreException
	{
		// Builds a record holding this single entry. The returned id is what the master record
		// stores for the group.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(data);
		RecordStore rs = null;
		
		stream.writeUTF(name);
		stream.writeByte(type);
		
		if (type == STRING)
			stream.writeUTF((String)value);
		else
			stream.writeInt(((Integer)value).intValue());

		stream.flush();
		byte[] bytes = data.toByteArray();
		stream.close();

		try
		{
			rs = RecordStore.openRecordStore(RS_NAME, false);
			return rs.addRecord(bytes, 0, bytes.length);
		}
		finally
		{
			StorageSystem.closeRecordStore(rs);
		}
	}
	
	/**
	 * nastavi novu hodnotu premennej v existujucom zazname
	 * 
	 * @param recNum			cislo riadku do ktoreho ideme zapisovat
	 * @param name				meno premennej
	 * @param type				typ premennej
	 * @param value				stringova alebo integerova hodnota premennej
	 * @throws RecordStoreException	chyba pri manipulacii s recordstore
	 * @throws IOException		nepodarilo sa zapisat udaje
	 */
	private void setNewValue(int recNum, String name, byte type, Object value)
		throws RecordStoreException, IOException
	{
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore(RS_NAME, false);

			DataInputStream streamIn = new DataInputStream(
				new ByteArrayInputStream(rs.getRecord(recNum)));
			
			ByteArrayOutputStream data;
			DataOutputStream streamOut = new DataOutputStream(data = new ByteArrayOutputStream());
			// Dropping the old entry and then appending moves the variable to the end of the
			// record and lets its type change. An old array's data record is deleted here.
			int oldRecNum = copyAllButOne(streamIn, streamOut, name);
				
			if (oldRecNum > 0)
			{
				rs.deleteRecord(oldRecNum);
			}
			
			//zapiseme do streamu novu/aktualizovanu premennu
			streamOut.writeUTF(name);
				
			streamOut.writeByte(type);
			
			if (type == STRING)
				streamOut.writeUTF((String)value);
			else
				streamOut.writeInt(((Integer)value).intValue());
	
			streamOut.flush();
			byte[] bytes = data.toByteArray();
			streamOut.close();
				
			rs.setRecord(recNum, bytes, 0, bytes.length);
		}
		finally
		{
			StorageSystem.closeRecordStore(rs);
		}
	}
	
	/**
	 * @param group
	 * @param variable
	 * @param desiredType		BYTE_ARRAY or BOOL_ARRAY
	 * @return <code>byte[]</code>		stored data or null
	 */
	private byte[] getByteArray(String group, String variable, byte desiredType)
	{
		Integer recNum = (Integer)varGroups.get(group);
		RecordStore rs = null;
		
		if (recNum == null)
			return null;

		try
		{
			// scanIndex gives null when the variable is missing or is stored as the other array
			// type. Unboxing then throws, and the method returns null.
			int targetRec = ((Integer)scanIndex(
				recNum, variable, desiredType)).intValue();
			rs = RecordStore.openRecordStore(RS_NAME, false);
			// An empty array is stored as an empty record, which getRecord returns as null.
			byte[] retVal = rs.getRecord(targetRec);
			rs.closeRecordStore();
			
			return retVal;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			StorageSystem.closeRecordStore(rs);
		}
	}
	
	/**
	 * @param group
	 * @param name
	 * @param value
	 * @param desiredType		should be BYTE_ARRAY or BOOL_ARRAY
	 * 
	 * @throws StorageSystemException
	 */
	private void setByteArray(
		String group, String name, byte[] value, byte desiredType)
		throws StorageSystemException
	{
		Integer recNum = (Integer)varGroups.get(group);
        int valueRecNum = 0;
        RecordStore rs = null;
        
		//add value to rs
		try
		{
			rs = RecordStore.openRecordStore(RS_NAME, false);
	        // The bytes go into a record of their own first, and the entry written below holds
	        // only that record's id. A null value throws NullPointerException, not
	        // StorageSystemException.
	        valueRecNum = rs.addRecord(value, 0, value.length);
		}
		catch (RecordStoreException e)
		{
			throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
		}
		finally
		{
			StorageSystem.closeRecordStore(rs);
		}
        
		//set our variable
		if (recNum == null)
		{
			try
			{
				recNum = new Integer(
					createNewRecord(name, desiredType, new Integer(valueRecNum)));
				varGroups.put(group, recNum);
				updateGroupsRecord();
			}
			catch (Exception e)
			{
				throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
			}
		}
		else
		{
			try
			{
				setNewValue(recNum.intValue(), name,
					desiredType, new Integer(valueRecNum));				
			}
			catch (Exception e)
			{
				throw new StorageSystemException(StorageSystemException.WRITE_ERROR);
			}
		}
	}
}
