package com.brilavex.cache;

import com.brilavex.common.logger.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A CacheStorage that stores objects in memory.
 */
public class MemoryStorage implements CacheStorage
{
	/**
	 * Maps each location name to its own Hashtable of ID to CacheEntry. Only names passed to
	 * initialize() get a table, so stores to any other location return false.
	 */
	private Hashtable bins = new Hashtable();
	private long ceiling;
	private long floor;
	private Cache owner;

	/**
	 * Adds an entry to the cache.
	 * @param id        A unique identifier for the entry.
	 * @param data      Byte array data.
	 * @param type      The entry type.
	 * @param location   Where the data should be stored (dependent on specific storage).
	 * @return true if the data was successfully stored.
	 */
	public boolean storeData(String id, byte[] data, int type, String location)
	{
		CacheEntry oENTRY = new CacheEntry(type, id, data);
		return storeEntry(location,oENTRY);
	}

	/**
	 * Adds an entry to the cache.
	 * @param id        A unique identifier for the entry.
	 * @param data      Int array data.
	 * @param type      The entry type.
	 * @param location   Where the data should be stored (dependent on specific storage).
	 * @return true if the data was successfully stored.
	 */
	public boolean storeInts(String id, int[] data, int type, String location)
	{   
		CacheEntry oENTRY = new CacheEntry(type, id, data);
		return storeEntry(location,oENTRY);
	}

	/**
	 * Adds an entry to the cache.
	 * @param id        A unique identifier for the entry.
	 * @param data      Object data.
	 * @param dataLength The length of the data.
	 * @param type      The entry type.
	 * @param location   Where the data should be stored (dependent on specific storage).
	 * @return true if the data was successfully stored.
	 */
	public boolean storeObject(String id, Object data, long dataLength, int type, String location) 
	{
		CacheEntry oENTRY;
		oENTRY = new CacheEntry(type, id, (byte[])null);
		oENTRY.setObject(data, dataLength);
		return storeEntry(location,oENTRY);        
	}

	/**
	 * Stores the given entry oENTRY at the indicated location under its ID,
	 * pruning the owning cache first if the ceiling would be exceeded.
	 * @param location
	 * @param oENTRY
	 * @return true if the entry was stored.
	 */
	public boolean storeEntry(String location, CacheEntry oENTRY) {
		// How far the new entry would push the total of all locations past the ceiling. For
		// example, a ceiling of 2,000,000, 1,900,000 already stored and a 150,000 entry give
		// 50,000. An entry already stored under the same ID is not counted, since it is replaced.
		CacheEntry oOLD = retrieveCacheEntry(oENTRY.getID(), location, false);
		long requestedBytes = oENTRY.getSize() + this.getSize() - (oOLD != null ? oOLD.getSize() : 0) - ceiling;
		if (requestedBytes > 0) {
			if (this.owner != null)
			{
                if (owner.isLogging())
					Logger.info("Entry "+oENTRY.getID()+" size="+oENTRY.getSize()+" needs "+requestedBytes+" bytes from cache.");
				// The owner may free space in any location, not only the one being written.
				this.owner.prune(requestedBytes);
			}
			// Checked again after pruning. The store is refused if there is no owner or pruning
			// freed too little.
			oOLD = retrieveCacheEntry(oENTRY.getID(), location, false);
			if ((oENTRY.getSize() + this.getSize() - (oOLD != null ? oOLD.getSize() : 0) - ceiling) > 0) {
				return false;
			}
		}
		boolean isCataloged = false;
		// The store still fails for an unknown location even if pruning has already removed
		// entries.
		Hashtable oTABLE = (Hashtable)bins.get(location);
		if (oTABLE!=null)
		{
			oTABLE.put(oENTRY.getID(), oENTRY);
			isCataloged = true;
		}
		return isCataloged;
	}

	/**
	 * Retrieves a byte array from the cache.
	 * @param id        A unique identifier for the entry.
	 * @param location   Where the data should be stored (dependent on specific storage).
	 * @return The requested byte array.
	 */
	public byte[] retrieveData(final String ID, final String LOCATION) {
		final CacheEntry ENTRY = retrieveCacheEntry(ID,LOCATION,false);
		byte[] retVal = null;
		if (ENTRY != null) {
			// Every successful read refreshes the access time. retrieveCacheEntry() alone does
			// not.
			ENTRY.setAccessed(System.currentTimeMillis());
			retVal = ENTRY.getData();
		}
		return retVal;
	}

	/**
	 * Retrieves an int array from the cache.
	 * @param id        A unique identifier for the entry.
	 * @param location   Where the data should be stored (dependent on specific storage).
	 * @return The requested int array.
	 */
	public int[] retrieveInts(final String ID, final String LOCATION) {
		final CacheEntry ENTRY = retrieveCacheEntry(ID,LOCATION,false);
		int[] retVal = null;
		if (ENTRY != null) {
			ENTRY.setAccessed(System.currentTimeMillis());
			retVal = ENTRY.getInts();
		}
		return retVal;
	}

	/**
	 * Retrieves an object from the cache.
	 * @param id        A unique identifier for the entry.
	 * @param location   Where the data should be stored (dependent on specific storage).
	 * @return The requested object, or null if no object was found.
	 */
	public Object retrieveObject(final String ID, final String LOCATION) {
		final CacheEntry ENTRY = retrieveCacheEntry(ID,LOCATION,false);
		Object retVal = null;
		if (ENTRY != null) {
			ENTRY.setAccessed(System.currentTimeMillis());
			retVal = ENTRY.getObject();
		}
		return retVal;
	}

	/**
	 * Returns the entry without touching its access time. CLEAR_DATA empties the entry's data but
	 * leaves the entry in its table, so hasData() still reports it.
	 */
	public CacheEntry retrieveCacheEntry(final String ID, final String LOCATION, final boolean CLEAR_DATA)
	{
		Hashtable oTABLE = ((Hashtable)bins.get(LOCATION));
		if (oTABLE!=null)
		{
			CacheEntry oENTRY = (CacheEntry)oTABLE.get(ID);
			if (oENTRY != null) {
				if (CLEAR_DATA) {
					oENTRY.clearData();
				}
				return oENTRY;
			}
		}
		return null;
	}

	/**
	 * Tests whether or not an entry exists for the ID at the indicated location.
	 * @param id        A unique identifier for the entry.
	 * @param location   Where the data should be stored (dependent on specific storage).
	 * @return true if the requested data exists in the cache, else false.
	 */
	public boolean hasData(final String ID, final String LOCATION) {
		Hashtable oTABLE = ((Hashtable)bins.get(LOCATION));
		return (oTABLE!=null?oTABLE.containsKey(ID):false);
	}

	/**
	 * Deletes all items at the given location.
	 * @param location   Where the data is stored (dependent on specific storage).
	 */
	public void wipeLocation(final String LOCATION) {        
		Hashtable oTABLE = ((Hashtable)bins.get(LOCATION));
		if (oTABLE!=null)
			oTABLE.clear();
	}
	
	/**
	 * Remove the specified cache entry from its location.
	 *@param id        A unique identifier for the entry.
	 */
	public void removeData(final String ID, final String LOCATION) {
		Hashtable oTABLE = ((Hashtable)bins.get(LOCATION));
		if (oTABLE!=null)
			oTABLE.remove(ID);
	}

	public Enumeration getCacheEntries(String location)
	{
		Hashtable oTABLE = ((Hashtable)bins.get(location));
		// Null rather than an empty enumeration when the location was never initialized.
		return (oTABLE!=null?oTABLE.elements():null);
	}

	/**
	 * Initializes the storage mechanism.
	 * @param locations A list of location names.
	 */
	public void initialize(String root, String[] locations) {
		// Re-initializing a location replaces its table and drops its entries. root is not used
		// here.
		for (int x=0; x<locations.length; x++) {            
			bins.put(locations[x], new Hashtable());
		}
	}

	/**
	 * Returns the size of the given cache location in bytes.
	 */
	public long getSize(String location) {
		// Sum of getSize() over the location's entries, or 0 if the location is unknown.
		long size = 0;
		Hashtable oTABLE = ((Hashtable)bins.get(location));
		if (oTABLE!=null)
		{
			for (Enumeration oENUM = oTABLE.elements(); oENUM.hasMoreElements(); ) {
				CacheEntry oENTRY = (CacheEntry)oENUM.nextElement();
				size += oENTRY.getSize();
			}
		}
		return size;
	}

	/**
	 * If no cache location is provided to getSize(), the size of all cache locations is indicated.
	 */
	public long getSize() {
		long size = 0;
		if (bins == null) return 0;
		for (Enumeration oLOCATIONS = bins.keys(); oLOCATIONS.hasMoreElements(); ) {
			size += getSize((String)oLOCATIONS.nextElement());
		}
		return size;
	}

	/**
	 * The limit for the total across all locations. Until it is set it is 0, so any store of a
	 * positive size asks the owner to prune first.
	 */
	public void setCeiling(long max) {
		this.ceiling=max;
	}

	/**
	 * Not used by this class itself. PriorityCache reads it as the per-location size that its
	 * first pruning pass will not go below.
	 */
	public void setFloor(long min) {
		this.floor=min;
	}

	public long getCeiling() {
		return this.ceiling;
	}

	public long getFloor() {
		return this.floor;
	}

	/**
	 * The cache asked to prune when a store would pass the ceiling.
	 */
	public void setCache(Cache cache) {
		this.owner=cache;
	}
}
