package com.brilavex.common.cache;

import com.brilavex.common.logger.Logger;

/**
 * <p> The PriorityCache wraps a CacheStorage implementation and uses a simple prioritization scheme
 * to decide what entries should be displaced from the cache.
 * When space must be made, lower-priority entries are first displaced before higher-priority locations are purged. </p>
 */
public class PriorityCache extends Cache
{	
		
	public static final String LOW = "low";
	public static final String MEDIUM = "medium";
	public static final String HIGH = "high";
	String[] locations = null; 


	public PriorityCache()
	{
		// Order matters: lookups and pruning walk this array from index 0, so LOW is searched and
		// pruned first and HIGH last. It must be set before setStorage, which hands it to the
		// storage.
		locations = new String[] {LOW, MEDIUM, HIGH};
		// Ceiling of 2000000 bytes and floor of 1500000 bytes.
		setStorage(new MemoryStorage(), 2, 2000000, 1500000, locations);	//2meg, 1.5meg 
	}

	/**
	 * sets the backing storage for the cache
	 * 
	 * @param store the storage implementation to use
	 * @param policy type of Displacement policy behavior to use when choosing what entries should be removed.
	 * @param ceiling absolute max size of the cache.  Puts may be rejected if they go over this amount
	 * @param floor level to reduce the cache contents once the ceiling is reached.  This prevents the cache from needing to exceed the ceiling
	 * before purging starts.
	 * @param sections names for each section of caches to store.  These cache sections help partition and prioritize the contents of the cache.
	 */
	public void setStorage(CacheStorage store, int policy, long ceiling, long floor, String[] sections)
	{
		super.setStorage(store, policy, ceiling, floor);
		store.initialize("",sections);
	}

	/**
	 * checks if cache contains an entry for a given id
	 *
	 * @param id key of the entry to check for
	 */
	public boolean hasData(String id)
	{
		// Stops at the first section, in LOW-to-HIGH order, that holds the id.
		if(locations != null) 
			for(int i=0; i<locations.length; i++)
			{
				if (storage.hasData(id,locations[i]))
					return true;
			}
		else
			return false;
		return false;
	}

	/**
	 * removes the cache entry for the given url from storage
	 *
	 * @param id key of the entry to remove
	 */
	public void removeData(String id)
	{
		// An id may sit in more than one section, so every section is visited rather than stopping
		// at the first hit.
		if(locations != null) 
			for(int i=0; i<locations.length; i++)
			{
				storage.removeData(id,locations[i]);
			}
	}

	/**
	 * retrieves the raw Object stored at the given id
	 *
	 * @param id key of the object to return
	 * @return object of the entry
	 */
	public Object getObject(String id)
	{
		if(locations != null) 
			for(int i=0; i<locations.length; i++)
			{
				// If the same id is stored in several sections, the copy in the lowest-priority
				// section is returned.
				Object o = storage.retrieveObject(id,locations[i]);
				if(o!=null)
					return o;
			}
		else
			return null;
		return null;
	}

	/**
	 * retrieves the raw int[] stored at the given id
	 *
	 * @param id key of the object to return
	 * @return object of the entry
	 */
	public int[] getInts(String id)
	{
		if(locations != null) 
			for(int i=0; i<locations.length; i++)
			{
				int[] o = storage.retrieveInts(id,locations[i]);
				if(o!=null)
					return o;
			}
		else
			return null;
		return null;
	}

	/**
	 * Delete all data at all cache locations
	 *
	 */
	public void wipeAllData()
	{
		if(locations != null) 
			for(int i=0; i<locations.length; i++)
			{
				storage.wipeLocation(locations[i]);
			}
	}

	/**
	 * Convenience method to delete the contents residing at the given location
	 *
	 * @param location cache location to erase
	 */
	public void wipeLocation(String location)
	{
		// The location is passed straight through and need not be one of the sections in
		// locations.
		storage.wipeLocation(location);
	}

	/**
	 * Prunes lower priority cache data from the cache until the cache size reaches its "floor". 
	 */
	public void prune()
	{	
		if(locations != null)
		{
			// Sections are visited LOW first, then MEDIUM, then HIGH.
			for(int i=0; i<locations.length; i++)
				pruneSection(locations[i]);
		}
	}

	/**
	 *	Prunes cache data from the cache from lower priority levels to higher priority levels up to the given amount.
	 *  The priority is determined by the HIGH, MEDIUM, and LOW constants.  This prevents cached data of a 
	 *  higher priority from being mistakenly removed from the cache by data of a lower priority.
	 * @param remaining  the number of bytes to prune
	 * @return the number of bytes pruned
	 */
	public long prune(long remaining)
	{
		// With no sections, nothing is pruned and 0 is returned.
		if(locations != null)
		{	

			if (log) Logger.info("Pruning "+remaining+" bytes.");

			if (log) Logger.info("   Begin: low="+storage.getSize(LOW)+",  med="+storage.getSize(MEDIUM)+",  high="+storage.getSize(HIGH)+", ");

			long removed = 0;
			long sectionRemoved, sectionMax;
			long available;
			int i;
			// Remove from LOW level caches first.
			for(i=0; i<locations.length; i++)
			{
				// Get the cache's current size
				available = storage.getSize(locations[i]);

				// Only remove what we can.  Don't go below the storage cache "floor" amount.
				sectionMax = available-storage.getFloor();
				// In the first pass, a section is asked for at most its size above the floor,
				// clipped to what is still wanted. For example, 1800000 bytes held with a 1500000
				// floor allows at most 300000. If only 100000 remain, 100000 is asked for.
				if(remaining>sectionMax)
					sectionMax = sectionMax;
				else
					sectionMax = remaining;

				// Remove data from cache, see how much we removed.
				sectionRemoved = pruneSection(locations[i],sectionMax);
				removed+=sectionRemoved;

				// Check if the amount removed is enough (we're done)
				if(sectionRemoved>=remaining)
				{
					if (log) Logger.info("   End: low="+storage.getSize(LOW)+",  med="+storage.getSize(MEDIUM)+",  high="+storage.getSize(HIGH)+", ");
					return removed;
				}
				else
				{
					// Not enough yet, so the next section is asked only for the shortfall.
					remaining-=sectionRemoved;
				}
			}

			// If we made it here, all three cache priorities were searched and more needs to be removed.
			// Let's try pruning entire levels now.
			for(i=0; i<locations.length; i++)
			{
				// The second pass ignores the floor and asks each section, again LOW first, for
				// the whole shortfall.
				sectionRemoved = pruneSection(locations[i],remaining);
				removed+=sectionRemoved;
				if(sectionRemoved>=remaining)
				{
					if (log) Logger.info("   End: low="+storage.getSize(LOW)+",  med="+storage.getSize(MEDIUM)+",  high="+storage.getSize(HIGH)+", ");
					return removed;
				}
				else
				{
					remaining-=sectionRemoved;
				}
			}

			// Both passes ran without covering the request, so removed can be less than what was
			// asked for.
			return removed;
		}
		else
			return 0;
	}

}
