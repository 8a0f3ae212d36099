/*
 * For one storage location, chooses the least recently accessed entries whose sizes add up to at
 * least the requested space, oldest first.
 */
package com.brilavex.common.cache;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A cache policy that selects the least recently used entries for deletion.
 */

public class LRUPolicy extends CachePolicy {

   private long floor;

   public LRUPolicy(long floor) {
      this.floor = floor;
   }

   /** Gets a list of deletable entries order by last accessed time. */
   public Enumeration getDeletableEntries(String location, long desiredSpace) {
      Vector v = new Vector();
      // An unknown location gives a null enumeration, and the result is then an empty enumeration.
      Enumeration e = storage.getCacheEntries(location);
      CacheEntry entry;

      if (e != null) {
         while (e.hasMoreElements()) {
            entry = (CacheEntry)e.nextElement();
            if (entry != null) v.addElement(entry);
         }

         // bubble sort by last access time, oldest first
         CacheEntry entry2;
         boolean swapped;
         int size = v.size();

         // Bubble sort in ascending last-access time; passes repeat until a pass makes no swap.
         do {
            swapped = false;
            for (int i = 0; i <= v.size() - 2; i++) {
               entry = (CacheEntry)v.elementAt(i);
               entry2 = (CacheEntry)v.elementAt(i + 1);

               if (entry.getAccessed() > entry2.getAccessed()) {
                  v.setElementAt(entry, i + 1);
                  v.setElementAt(entry2, i);
                  swapped = true;
               }
            }
         } while (swapped);

         int i = 0;
         // For a request of 100 with sorted sizes 60, 50 and 30: after 60, 40 remains; after 50,
         // -10 remains; the loop stops with i=2. A request of zero or less selects nothing.
         while (i < size && desiredSpace > 0) {
            entry = (CacheEntry)v.elementAt(i);
            desiredSpace -= entry.getSize();
            i++;
         }

         // Every entry from index lastItem onward is removed, so only the selected prefix is
         // returned.
         int lastItem = i;
         while (i < size) {
            v.removeElementAt(lastItem);
            i++;
         }
         v.setSize(lastItem);
      }

      return v.elements();
   }

}
