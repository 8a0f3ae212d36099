package com.brilavex.cache;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This Cache Drop Policy marks all cached resources as deletable.
 */
public class ResetAllPolicy extends CachePolicy
{
	/**
	 * Fetched anew for the given location whenever the previous enumeration is used up,
	 * as it is after every call.
	 */
	private Enumeration entries;
	
	/**
	 * Returns all entries of the location as deletable.
	 * @param location The location in the cache to measure.
	 * @param space The size of the cache object that needs space.
	 * @return The deletable entries.
	 */
	public Enumeration getDeletableEntries(String location, long space) {
		// space is not used. Every remaining entry is returned.
		Vector deletable = new Vector();
		
		if (entries == null || !entries.hasMoreElements()) {
			entries = storage.getCacheEntries(location);
		}
		
		if (entries != null) {
			while (entries.hasMoreElements()) {
				CacheEntry curEnt = (CacheEntry)entries.nextElement();
				deletable.addElement(curEnt);
			}
		}
		return deletable.elements();
	}
}
