package com.brilavex.common.cache;

import com.brilavex.common.logger.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

/** Keeps all cached data in memory. */

public class MemoryStorage implements CacheStorage {

   private Hashtable bins;

   private long ceiling;
   private long floor;

   private Cache owner;

   /** Constructs a new <code>MemoryStorage</code> object. */
   public MemoryStorage() {
      bins = new Hashtable();
   }

   /** Saves data directly in memory. The id should be a URL to some file... */
   public boolean storeData(String id, byte[] data, int type, String location) {
      CacheEntry entry = new CacheEntry(type, id, data);
      return storeEntry(location, entry);
   }

   /** Stores ints directly. */
   public boolean storeInts(String id, int[] ints, int type, String location) {
      CacheEntry entry = new CacheEntry(type, id, ints);
      return storeEntry(location, entry);
   }

   /** Stores an object. */
   public boolean storeObject(String id, Object object, long objectSize, int type, String location) {
      CacheEntry entry = new CacheEntry(type, id, (byte[])null);
      entry.setObject(object, objectSize);
      return storeEntry(location, entry);
   }

   /**
    * This stores an entry. If it needs room, it will attempt to call into the
    * Cache's prune method to free things up.
    */
   public boolean storeEntry(String location, CacheEntry entry) {
      // Example: with a ceiling of 1000, a current total of 900 and a 150-byte entry, the overage
      // is 50, and the owner is asked to prune 50.
      CacheEntry existing = retrieveCacheEntry(entry.getID(), location, false);
      long overage = (entry.getSize() + getSize() - (existing != null ? existing.getSize() : 0)) - ceiling;
      boolean valid = true;

      if (overage > 0) {
         if (owner != null) {
            if (owner.isLogging()) {
               Logger.info("Entry " + entry.getID() + " size=" + entry.getSize() + " needs " + overage + " bytes from cache.");
            }
            owner.prune(overage);
         }
         // The check is repeated after pruning, and the entry is rejected if it still does not
         // fit. An existing entry with the same ID is not counted, since it will be replaced.
         existing = retrieveCacheEntry(entry.getID(), location, false);
         if ((entry.getSize() + getSize() - (existing != null ? existing.getSize() : 0)) - ceiling > 0) valid = false;
      }

      if (valid) {
         Hashtable bin = (Hashtable)bins.get(location);
         if (bin != null) {
            bin.put(entry.getID(), entry);
            valid = true;
         }
         else {
            // Storing into a location that initialize never created fails.
            valid = false;
         }
      }

      return valid;
   }

   /** Retrieves some data bytes given a URL... */
   public byte[] retrieveData(String id, String location) {
      CacheEntry e = retrieveCacheEntry(id, location, false);
      byte[] data;

      if (e != null) {
         data = e.getData();
         // Each read refreshes the access time that LRUPolicy sorts on.
         e.setAccessed(System.currentTimeMillis());
      }
      else {
         data = null;
      }

      return data;
   }

   /** Retrieves int data. */
   public int[] retrieveInts(String id, String location) {
      CacheEntry e = retrieveCacheEntry(id, location, false);
      int[] data;

      if (e != null) {
         data = e.getInts();
         e.setAccessed(System.currentTimeMillis());
      }
      else {
         data = null;
      }

      return data;
   }

   /** Retrieves an object. */
   public Object retrieveObject(String id, String location) {
      CacheEntry e = retrieveCacheEntry(id, location, false);
      Object object;

      if (e != null) {
         object = e.getObject();
         e.setAccessed(System.currentTimeMillis());
      }
      else {
         object = null;
      }

      return object;
   }

   /** Retrieves a CacheEntry object given a URL. */
   public CacheEntry retrieveCacheEntry(String id, String location, boolean clearData) {
      Hashtable bin = (Hashtable)bins.get(location);
      if (bin != null) {
         CacheEntry entry = (CacheEntry)bin.get(id);
         if (entry != null) {
            if (clearData) entry.clearData();
            return entry;
         }
      }
      return null;
   }

   /** Returns <code>true</code> if this Cache contains the url. */
   public boolean hasData(String id, String location) {
      Hashtable bin = (Hashtable)bins.get(location);
      if (bin != null) {
         // Checking for an entry does not count as an access.
         return bin.containsKey(id);
      }
      return false;
   }

   /** Removes all items from a particular location. */
   public void wipeLocation(String location) {
      Hashtable bin = (Hashtable)bins.get(location);
      if (bin != null) {
         bin.clear();
      }
   }

   /** Remove a piece of data given a URL. */
   public void removeData(String id, String location) {
      Hashtable bin = (Hashtable)bins.get(location);
      if (bin != null) {
         bin.remove(id);
      }
   }

   /** Gets an enumeration of all CacheEntries in a location. */
   public Enumeration getCacheEntries(String location) {
      Hashtable bin = (Hashtable)bins.get(location);
      // Returns a view of the live bin, or null when the location is unknown.
      return bin != null ? bin.elements() : null;
   }

   /** Creates an empty bin for each of the specified locations. */
   public void initialize(String root, String[] subsections) {
      // root is not used. Re-initializing a location replaces its bin with an empty one.
      for (int i = 0; i < subsections.length; i++) {
         bins.put(subsections[i], new Hashtable());
      }
   }

   /** Returns the amount of data stored in a particular location. */
   public long getSize(String location) {
      long size;

      Hashtable bin = (Hashtable)bins.get(location);
      if (bin != null) {
         long total = 0;
         Enumeration e = bin.elements();
         while (e.hasMoreElements()) {
            CacheEntry entry = (CacheEntry)e.nextElement();
            total += entry.getSize();
         }
         size = total;
      }
      else {
         size = 0;
      }

      return size;
   }

   /** Returns the total data stored in this storage. */
   public long getSize() {
      long size;

      // With no bins, the total is 0. Otherwise it is the sum of every location's size.
      if (bins == null) {
         size = 0;
      }
      else {
         long total = 0;
         Enumeration e = bins.keys();
         while (e.hasMoreElements()) {
            String location = (String)e.nextElement();
            total += getSize(location);
         }
         size = total;
      }

      return size;
   }

   public void setCeiling(long ceiling) {
      this.ceiling = ceiling;
   }

   public void setFloor(long floor) {
      this.floor = floor;
   }

   public long getCeiling() {
      return ceiling;
   }

   public long getFloor() {
      return floor;
   }

   public void setCache(Cache owner) {
      this.owner = owner;
   }

}
