package com.brilavex.cache;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Evicts the least recently accessed entries first.
 */
public class LRUPolicy extends CachePolicy {
    /**
     * Entries of the location currently being examined.
     */
    private Enumeration entries;

    /**
     * Floor given at construction.
     */
    private long floor;

    /**
     * Creates an LRUPolicy with the given floor.
     * @param floor
     */
    public LRUPolicy(long floor) {
        this.floor = floor;
    }

    /**
     * Returns an <code>Enumeration</code> of the least recently used entries of
     * the given location that can be deleted such that at least <code>sizeAmount</code>
     * bytes are freed up. 
     * @param source location to examine
     * @param sizeAmount amount to free up for cache
     * @return Enumeration of objects to be removed
     */
    public Enumeration getDeletableEntries(String source, long sizeAmount) {
        Vector v = new Vector();

        // don't do anything if we can't access the entries...
        entries = storage.getCacheEntries(source);

        // A location with no entries yields an empty enumeration.
        if (entries == null) {
            return v.elements();
        }

        Object o;
        while (entries.hasMoreElements()) {
            o = entries.nextElement();
            if (o != null) {
                v.addElement(o);
            }
        }

        Object currentEntry;
        Object nextEntry;
        boolean switchedAny;
        int vSize;
        vSize = v.size();

        // sort elements, using a basic bubblesort scheme
        do {
            switchedAny = false;
            for (int i = 0; i <= v.size() - 2; i++) {
                currentEntry = v.elementAt(i);
                nextEntry = v.elementAt(i + 1);
                if (((CacheEntry) currentEntry).getAccessed() > ((CacheEntry) nextEntry).getAccessed()) {
                    v.setElementAt(currentEntry, i + 1);
                    v.setElementAt(nextEntry, i);
                    switchedAny = true;
                }
            }
        } while (switchedAny);

        // remove only as many elements as needed to reach desired floor...
        int toRemove = 0;
        int numElems = vSize;
        // Takes the oldest entries until their sizes reach sizeAmount. For example, sizes 100, 50,
        // 80 with 120 requested take the first two (150). Zero or less takes none, and too little
        // in total takes all.
        while ((toRemove < numElems) && (sizeAmount > 0)) {
            sizeAmount -= ((CacheEntry) v.elementAt(toRemove)).getSize();
            toRemove++;
        }

        // remove all other elements
        for (int index = toRemove; index < numElems; index++) {
            // Always removes at toRemove, since later elements shift down.
            v.removeElementAt(toRemove);
        }

        // resize vector to correct-sized array
        v.setSize(toRemove);

        return v.elements();
    }
}
