package com.brilavex.common.cache;

import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.Utils;
import com.brilavex.common.utils.WTKUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * <P>CacheStorage implementation that wraps RMS for persistence of the cache and its data.
 * <b>NOTE:</b>  int[] arrays and Objects are not supported by this class.</P>
 */
public class RMSStorage implements CacheStorage
{
	/**
	 * Both limits apply to each location separately. storeEntry compares one location's size
	 * against ceiling.
	 */
	private long ceiling,floor;
	private Cache owner;

	/**
	 * saves the given cache data with the given parameters
	 *
	 * @param id URL or object ID to store
	 * @param bytes data to store
	 * @param priority priority in the list of caches for this entry
	 * @param subcache the subcache in which to store this data
	 * @return whether saving was successful or not
	 */
	public boolean storeData(String id, byte[] bytes, int priority, String subcache)
	{
		CacheEntry c = new CacheEntry(priority,id,bytes);
		return storeEntry(subcache,c);
	}

	/**
	 * Stores a CacheEntry in RMS at the given location.
	 *
	 * @param location cache section to store
	 * @param c the entry to store
	 * @return whether saving was successful or not
	 */
	public boolean storeEntry(String location, CacheEntry c)
	{
		// The check is per location: the entry's size plus what that location already occupies. If
		// that would exceed the ceiling, the owning cache is asked to prune and the check is
		// repeated. With no owner set, or if pruning did not free enough, the store is refused.
		if( (c.getSize()+getSize(location)) > ceiling)
		{
			if(owner!=null)
				owner.prune();
			if( (c.getSize()+getSize(location)) > ceiling)
				return false;
		}
		RecordStore rs=null;
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;

		try {
			// Passing true creates the record store when it does not exist yet. Each entry becomes
			// one new record, and an existing record for the same id is not replaced here.
			rs = RecordStore.openRecordStore(location,true);
			bos=new ByteArrayOutputStream();
			dos=new DataOutputStream(bos);
			c.encode(dos);
			dos.flush();
			byte[] record=bos.toByteArray();
			rs.addRecord(record, 0, record.length);
			return true;
		} 
		catch (RecordStoreException rse) { 
			Logger.error("Unable to cache entry "+c.getID(), rse); 
		}
		catch (IOException ioe) { 
			Logger.error("Unable to write entry "+c.getID(), ioe); 
		}
		finally 
		{  
			// Resources are closed on every path, including after an exception. The exception is
			// logged and the method returns false.
			WTKUtils.close(rs);
			Utils.close(bos);
			Utils.close(dos);
		}
		return false;
	}


	/**
	 * returns the data for the given cacheentry
	 *
	 * @param id URL or object ID of the stored object
	 * @param location the subcache from which to retrieve the entry
	 * @return the data retrieved, null if not found
	 */
	public byte[] retrieveData(String id, String location)
	{
		CacheEntry e = retrieveCacheEntry(id,location,false);
		byte[] b=null;
		if(e!=null)
		{
			// The entry is rewritten with a fresh access time: the old record is removed and the
			// entry is appended as a new one. The returned bytes come from the entry read before
			// removal, so they are returned even if storing it back fails.
			e.setAccessed(System.currentTimeMillis());
			removeData(id,location);
			storeEntry(location,e);
			b=e.getData();
		}
		return b;
	}

	/**
	 * saves the given integer data to a location
	 *
	 * @param id URL or object ID to store
	 * @param ints integer array of data to store
	 * @param priority priority in the list of caches for this entry
	 * @param subcache the subcache in which to store this data
	 * @return whether saving was successful or not
	 */
	public boolean storeInts(String id, int[] ints, int priority, String subcache)
	{
		// Callers that store int[] or objects must use another CacheStorage, because these four
		// methods always throw.
		throw new IllegalStateException("int[] arrays are not supported by RMSStorage.");
	}

	/**
	 * retrieves an array of integers from the cache and returns the raw list of
	 * integers of size specified when data was stored
	 *
	 * @param id URL or object ID of the stored object
	 * @param location the subcache from which to retrieve the entry
	 * @return the array of integers, null if not found
	 */
	public int[] retrieveInts(String id, String location)
	{
		throw new IllegalStateException("int[] arrays are not supported by RMSStorage.");
	}


	/**
	 * saves a non-serializable object to cache
	 *
	 * @param id URL or object ID to store
	 * @param o Object data to store
	 * @param size the size of the object to store
	 * @param priority priority in the list of caches for this entry
	 * @param subcache the subcache in which to store this data
	 * @return whether saving was successful or not
	 */
	public boolean storeObject(String id, Object o, long size, int priority, String subcache)
	{
		throw new IllegalStateException("Objects are not supported by RMSStorage.");
	}


	/**
	 * retrieves an object stored in the cache and returns it
	 *
	 * @param id URL or object ID of the stored object
	 * @param location the subcache from which to retrieve the entry
	 * @return the Object if it was found, null if not found
	 */
	public Object retrieveObject(String id, String location)
	{
		throw new IllegalStateException("Objects are not supported by RMSStorage.");
	}


	/**
	 * retrieves a cache entry from the cache
	 *
	 * @param id URL or object ID of the stored object
	 * @param location the subcache from which to retrieve the entry
	 * @param clearData flag indicating whether the data portion of the CacheEntry should be erased
	 * @return the CacheEntry if it was found, null if not found
	 */
	public CacheEntry retrieveCacheEntry(String id, String location, boolean clearData)
	{
		RecordStore rs=null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;

		try {
			rs = RecordStore.openRecordStore(location,true); 
			// This is a linear scan that decodes every record until an id matches, and the first
			// matching record wins. No filter or comparator is given, so record order is whatever
			// RMS yields.
			RecordEnumeration re=rs.enumerateRecords(null,null,false);

			while(re.hasNextElement())
			{
				byte[] encoded = re.nextRecord();
				bis=new ByteArrayInputStream(encoded);
				dis=new DataInputStream(bis);
				CacheEntry c=new CacheEntry();
				c.decode(dis);
				if( c.getID().equals(id) )
				{
					// clearData lets callers read an entry's metadata without keeping its payload.
					if(clearData)
						c.clearData();
					return c;
				}
			}
		} 
		catch (RecordStoreException rse) { 
			Logger.error("Unable to retrieve bytes for "+id, rse); 
		}
		catch (IOException ioe) { 
			Logger.error("Unable to read bytes for "+id, ioe); 
		}
		finally { 
			WTKUtils.close(rs);
			Utils.close(bis);
			Utils.close(dis);
		}
		return null;
	}
	/**
	 * checks if cache contains an entry for a given id
	 *
	 * @param id key of the entry to check for
	 * @param subcache subcache at which to check for the entry
	 */
	public boolean hasData(String id, String subcache)
	{
		RecordStore rs=null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;

		try {
			rs = RecordStore.openRecordStore(subcache,true); 
			RecordEnumeration re=rs.enumerateRecords(null,null,false);

			while(re.hasNextElement())
			{
				byte[] encoded = re.nextRecord();
				bis=new ByteArrayInputStream(encoded);
				dis=new DataInputStream(bis);
				CacheEntry c=new CacheEntry();
				c.decode(dis);
				if( c.getID().equals(id) )
					return true;
			}
		} 
		catch (RecordStoreException rse) { 
			Logger.error("Unable to check "+id, rse); 
		}
		catch (IOException ioe) { 
			Logger.error("Unable to check"+id, ioe); 
		}
		finally { 
			WTKUtils.close(rs);
			Utils.close(bis);
			Utils.close(dis);
		}
		return false;
	}


	/**
	 * wipe everything at a given location
	 *
	 * @param id the location to wipe
	 */
	public void wipeLocation(String id)
	{
		try
		{
			// This deletes the whole record store. A missing store, or one still open, raises a
			// RecordStoreException, which is only logged.
			RecordStore.deleteRecordStore(id);
		}
		catch(RecordStoreException rse)
		{
			Logger.error("Unable to wipe RMS location "+id, rse); 
		}

	}
	/**
	 * removes the data for a given key from the requested subcache
	 *
	 * @param id key of the entry to remove
	 * @param subcache subcache from which to remove the entry
	 */
	public void removeData(String id, String subcache)
	{
		RecordStore rs=null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;

		try {
			rs = RecordStore.openRecordStore(subcache,true); 
			RecordEnumeration re=rs.enumerateRecords(null,null,false);

			while(re.hasNextElement())
			{
				// The record id is read first so the matching record can be deleted. Only the
				// first match is removed.
				int rid=re.nextRecordId();
				byte[] encoded = rs.getRecord(rid);
				bis=new ByteArrayInputStream(encoded);
				dis=new DataInputStream(bis);
				CacheEntry c=new CacheEntry();
				c.decode(dis);
				if( c.getID().equals(id) )
				{
					rs.deleteRecord(rid);
					return;
				}

			}
		} 
		catch (RecordStoreException rse) { 
			Logger.error("Unable to remove data for "+id, rse); 
		}
		catch (IOException ioe) { 
			Logger.error("Unable to read bytes for "+id, ioe); 
		}
		finally { 
			WTKUtils.close(rs);
			Utils.close(bis);
			Utils.close(dis);
		}		
	}

	/**
	 * returns stored cache entries at a given location
	 *
	 * @param subcache location at which to retrieve entries
	 * @return an enumeration of all the CacheEntries stored at the location
	 */
	public Enumeration getCacheEntries(String subcache)
	{
		RecordStore rs=null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;

		try {
			rs = RecordStore.openRecordStore(subcache,true); 
			RecordEnumeration re=rs.enumerateRecords(null,null,false);
			Vector v=new Vector();
			while(re.hasNextElement())
			{
				byte[] encoded = re.nextRecord();
				bis=new ByteArrayInputStream(encoded);
				dis=new DataInputStream(bis);
				CacheEntry c=new CacheEntry();
				c.decode(dis);
				// Entries are returned without their data, so the enumeration holds only metadata.
				// On any error null is returned, not an empty enumeration.
				c.clearData();
				v.addElement(c);
			}
			return v.elements();
		} 
		catch (RecordStoreException rse) { 
			Logger.error("Unable to get cache entries at "+subcache, rse); 
		}
		catch (IOException ioe) { 
			Logger.error("Unable to get data at "+subcache, ioe); 
		}
		finally {           //closing the streams
			WTKUtils.close(rs);
			Utils.close(bis);
			Utils.close(dis);
		}		
		return null;
	}

	/**
	 * sets the cache root and subcaches
	 *
	 * @param cacheRoot - root directory on the device for the cache
	 * @param subcaches - arrays of locations to scan to manage multiple sub caches
	 */
	public void initialize(String cacheRoot, String[] subcaches)
	{
		// not necessary to do anything in RMS-land
	}


	/**
	 * returns the total size of data in the subcache
	 *
	 * @param subcache subcache on which to count the size of its entries
	 */
	public long getSize(String subcache)
	{
		RecordStore rs=null;
		try 
		{
			// RecordStore.getSize reports the space the whole store occupies, including RMS
			// overhead, not just the sum of entry sizes. Opening with true creates an empty store
			// for an unknown name, and 0 is returned on failure.
			rs = RecordStore.openRecordStore(subcache,true); 
			return rs.getSize();
		} 
		catch (RecordStoreException rse) { 
			Logger.warn("Unable to get read entries at "+subcache, rse); 
		} 
		finally {           
			WTKUtils.close(rs);
		}
		return 0;
	}

	/**
	 * Sets the maximum size in bytes for each possible subcache
	 *
	 * @param ceiling max size per subcache
	 */
	public void setCeiling(long ceiling)
	{
		this.ceiling=ceiling;
	}

	/**
	 * Sets the minimum size in bytes for each possible subcache.
	 * 
	 * @param floor min size per subcache
	 */
	public void setFloor(long floor)
	{
		this.floor=floor;
	}

	/**
	 * Gets the maximum size in bytes for each subcache
	 *
	 * @return the ceiling, the maximum size per subcache
	 */
	public long getCeiling()
	{
		return this.ceiling;
	}

	/**
	 * Gets the minimum size in bytes for each subcache
	 *
	 * @return the floor, the minimum size per subcache
	 */
	public long getFloor()
	{
		return this.floor;
	}

	/**
	 * used to set a reference to the parent cache (eg: for callbacks)
	 *
	 * @param c the cache that "owns" this CacheStorage instance
	 */
	public void setCache(Cache c)
	{
		// storeEntry uses this to prune when a store would pass the ceiling. It may stay null.
		owner=c;	
	}

}
