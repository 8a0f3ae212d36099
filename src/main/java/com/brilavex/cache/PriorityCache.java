/*
 * Keeps cache entries in three priority sections, low, medium and high, held in memory storage,
 * and checks, reads, removes or wipes an ID across them in that order. Lookups return the first
 * section that holds the ID, so low wins when an ID sits in more than one section. Pruning frees
 * space in two passes: first it keeps each section at its floor, then it drops that limit.
 */
package com.brilavex.cache;

import com.brilavex.common.logger.Logger;

public class PriorityCache extends Cache {
    public final static String LOW = "low";
    public final static String MEDIUM = "medium";
    public final static String HIGH = "high";
    
    String[] locations = null;
    
    public PriorityCache() {
        super();
        
        locations = new String[3];
        
        locations[0] = LOW;
        locations[1] = MEDIUM;
        locations[2] = HIGH;

        // Uses policy type 2, a 2,000,000 ceiling and a 1,500,000 minimum. The locations array
        // must be filled before this call, because setStorage passes it to initialize.
        setStorage(new MemoryStorage(), 2, 2000000, 1500000, locations);
    }
    
    public void setStorage(CacheStorage storage, int policyType, long maxSize, long minSize, String[] locs)
    {
        super.setStorage(storage, policyType, maxSize, minSize);
        storage.initialize("", locs);
    }
    
    public boolean hasData(String id) {
        if (locations != null) {
        for (int c=0; c<locations.length; c++) {
            if (storage.hasData(id, locations[c])) return true;
        }
        return false;
        } else return false;
    }
    
    public void removeData(String id) {
        if (locations != null) {
            for (int c=0; c<locations.length; c++) {
                storage.removeData(id, locations[c]);
            }
        }
    }

    public Object getObject(String id) {
        if (locations != null) {
        for (int c=0; c<locations.length; c++) {
            Object data =  storage.retrieveObject(id, locations[c]);
            if (data != null) return data;
        }
        return null;
    } else return null;
    }

    public int[] getInts(String id) {
        if (locations != null) {
        for (int c=0; c<locations.length; c++) {
            int[] data =  storage.retrieveInts(id, locations[c]);
            if (data != null) return data;
        }
        return null;
        } else return null;
    }
    
    public void wipeAllData() {
        if (locations != null) {
        for (int c=0; c<locations.length; c++) {
            storage.wipeLocation(locations[c]);
        }
        }
    }
    
    public void wipeLocation(String location) {
        storage.wipeLocation(location);
    }

    public void prune()
    {
        if (locations != null) {
            for (int c=0; c<locations.length; c++) {
                pruneSection(locations[c]);
            }
        }
    }
    
	public long prune(long desiredSpace)
	{
		if (locations != null) {
			if (log) Logger.info("Pruning "+desiredSpace+" bytes.");
			if (log) Logger.info("   Begin: low="+storage.getSize(LOW)+",  med="+storage.getSize(MEDIUM)+",  high="+storage.getSize(HIGH)+", ");
			long freed = 0;
			// First pass: prune each section no further than its floor.
			for (int c=0; c<locations.length; c++)	{
				long size = storage.getSize(locations[c]);
				// Limiting the target to size minus floor keeps each section at its floor in this
				// pass. For example, with 300,000 wanted, a 1,500,000 floor and 1,600,000 in low,
				// low is asked for 100,000 and the other 200,000 carries on to medium.
				long lowerSize = size-storage.getFloor();
				long curFreeTarget = desiredSpace > lowerSize ? lowerSize : desiredSpace;
				long toFree = pruneSection(locations[c], curFreeTarget);
				freed += toFree;
				// toFree is checked against what is still wanted, not the first request.
				if (toFree >= desiredSpace) {
					if (log) Logger.info("   End: low="+storage.getSize(LOW)+",  med="+storage.getSize(MEDIUM)+",  high="+storage.getSize(HIGH)+", ");
					return freed;
				}
				desiredSpace -= toFree;
			}
			// Second pass: prune past the floor if still needed.
			for (int i=0; i<locations.length; i++) {
				long toFree = pruneSection(locations[i],desiredSpace);
				freed += toFree;
				if (toFree >= desiredSpace) {
					if (log) Logger.info("   End: low="+storage.getSize(LOW)+",  med="+storage.getSize(MEDIUM)+",  high="+storage.getSize(HIGH)+", ");
					return freed;
				}
				desiredSpace -= toFree;
			}
			// The total can be less than the request if both passes together freed less.
			return freed;
		} else return 0;
	}
}
