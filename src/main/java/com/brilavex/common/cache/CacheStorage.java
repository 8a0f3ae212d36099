package com.brilavex.common.cache;

import java.util.Enumeration;

/**
 * This interface specifies a way for <code>Cache</code> objects to store their
 * data, either in memory, on the filesystem, or wherever.
 */

public interface CacheStorage {

   /** Initializes the storage system with the specified subsections. */
   public void initialize(String root, String[] subsections);

   /** Stores data directly. */
   public boolean storeData(String id, byte[] data, int type, String location);

   /** Stores ints directly. */
   public boolean storeInts(String id, int[] ints, int type, String location);

   /** Stores a generic object. The long is the total size in bytes of the object's data. */
   public boolean storeObject(String id, Object object, long objectSize, int type, String location);

   /** Returns data directly. */
   public byte[] retrieveData(String id, String location);

   /** Returns ints directly. */
   public int[] retrieveInts(String id, String location);

   /**
    * Returns the raw CacheEntry objects within the storage. This can be
    * used for directly checking the types of the entries, or their ages
    */
   public Enumeration getCacheEntries(String location);

   /** Retrieves a generic object. */
   public Object retrieveObject(String id, String location);

   /** Returns <code>true</code> if the storage contains the specified ID. */
   public boolean hasData(String id, String location);

   /** Removes all data in a particular location. */
   public void wipeLocation(String location);

   /** Removes data. */
   public void removeData(String id, String location);


   /** Returns the size in some units of a section of the storage. */
   public long getSize(String location);

   /** Sets the ceiling of the storage. This is the point at which it will delete things if necessary. */
   public void setCeiling(long ceiling);

   /** Sets the floor of the storage. When deleting, it will attempt to reach this floor. */
   public void setFloor(long floor);

   /** Gets the ceiling of the storage. */
   public long getCeiling();

   /** Gets the floor of the storage. */
   public long getFloor();

   /**
    * Registers the Cache that owns this storage. MemoryStorage calls its prune when a store would
    * exceed the ceiling.
    */
   public void setCache(Cache owner);

}
