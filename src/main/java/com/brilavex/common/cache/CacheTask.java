package com.brilavex.common.cache;

/**
 * This is an abstract class for tasks that are run by a <code>Cache</code>.
 */

public abstract class CacheTask {

   protected Cache cache;
   protected CacheStorage storage;

   public CacheTask() {
   }

   public void setCache(Cache cache, CacheStorage storage) {
      this.cache = cache;
      this.storage = storage;
   }

   public abstract void runTask();
}
