package com.brilavex.common.cache;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Cache policy that treats every entry at a location as deletable.
 */
public class ResetAllPolicy extends CachePolicy
{
	private Enumeration entries;
	
	/**
	 * This policy returns back a list of ALL entries in an attempt to free up enough space for the
	 * new entry you are trying to cache.
	 *
	 * @param location location at which to consider entries to remove
	 * @param size cache desired space to delete, from current size
	 */
	public Enumeration getDeletableEntries(String location, long size)
	{
		// size is ignored, and every entry at the location is offered for deletion.
		Vector results=new Vector();
		if (entries == null)
			entries = storage.getCacheEntries(location);
		// getCacheEntries returns null on storage errors, which yields an empty enumeration here.
		if(entries != null) {
			while(entries.hasMoreElements()) {
				CacheEntry ce = (CacheEntry) entries.nextElement();
				results.addElement(ce);
			}
		}
		entries = null;
		return results.elements();
	}	
}
