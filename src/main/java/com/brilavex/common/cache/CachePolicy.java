package com.brilavex.common.cache;

import java.util.Enumeration;

/**
 * This class specifies a way for a cache to tell a storage what kinds of
 * things to delete.
 */

public abstract class CachePolicy {

   protected Cache cache;
   protected CacheStorage storage;

   /** Constructs a new <code>CachePolicy</code> object. */
   public CachePolicy() {
   }

   /** Sets the cache storage and the owner cache */
   public void setCache(Cache cache, CacheStorage storage) {
      this.cache = cache;
      this.storage = storage;
   }

   /**
    * Returns the entries of the given location that should be deleted to
    * free up the desired amount of space.
    */
   public abstract Enumeration getDeletableEntries(String location, long desiredSpace);

}
