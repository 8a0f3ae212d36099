package com.brilavex.common.cache;

import java.util.Enumeration;
import java.util.Vector;

/** This is the base class for all of the caches. */

public abstract class Cache {

   public static final int POLICY_RESET_ALL = 1;
   public static final int POLICY_REACH_FLOOR = 2;

   protected CacheStorage storage;

   private long ceiling;
   private long floor;

   protected Vector tasks = new Vector();

   protected boolean log;

   /** The policy of this cache. */
   protected CachePolicy policy;

   /** Constructs a new <code>Cache</code> object. */
   protected Cache() {
   }

   /** Sets the <code>CacheStorage</code>. */
   public void setStorage(CacheStorage storage, int policyType, long ceiling, long floor) {
      // The storage field is already replaced when an unknown policy type throws below.
      this.storage = storage;

      switch (policyType) {
         case POLICY_RESET_ALL:
            policy = new ResetAllPolicy();
            break;
         case POLICY_REACH_FLOOR:
            policy = new LRUPolicy(floor);
            break;
         default:
            throw new IllegalArgumentException("Invalid cache policy type " + policyType);
      }

      // The policy needs the storage to list entries, so it is wired before any pruning can
      // happen.
      policy.setCache(this, storage);

      storage.setCeiling(ceiling);
      storage.setFloor(floor);
      storage.setCache(this);
      // Tasks added for an earlier storage are dropped.
      tasks.removeAllElements();

      this.ceiling = ceiling;
      this.floor = floor;
   }

   /** Sets the <code>ceiling</code> size of the cache. */
   public void setCeiling(long ceiling) {
      // Updates only the storage. pruneSection(String) uses the floor from setStorage or setFloor.
      if (storage != null) {
         storage.setCeiling(ceiling);
      }
   }

   /** Sets the <code>floor</code> size of the cache. */
   public void setFloor(long floor) {
      this.floor = floor;
      if (storage != null) {
         storage.setFloor(floor);
      }
   }


   /****************************************
    * Storage interface methods. These call the similarly named methods in
    * the CacheStorage object given to this Cache with the setStorage()
    * method. Subclasses should add any post/preprocessing (such as adding
    * and removing priorities in a priority-based cache) in their own versions
    * of these methods...
    ****************************************/

   /** Stores raw data. */
   boolean storeData(String url, byte[] data, int type, String location) {
      // With no storage, each wrapper returns false or null instead of throwing.
      return (storage == null ? false : storage.storeData(url, data, type, location));
   }

   /** Returns raw data. */
   byte[] retrieveData(String url, String location) {
      return (storage == null ? null : storage.retrieveData(url, location));
   }

   /** Stores int data. */
   boolean storeInts(String url, int[] data, int type, String location) {
      return (storage == null ? false : storage.storeInts(url, data, type, location));
   }

   /** Retrieves int data. */
   int[] retrieveInts(String url, String location) {
      return (storage == null ? null : storage.retrieveInts(url, location));
   }

   /** Stores any object. */
   boolean storeObject(String url, Object object, long objectSize, int type, String location) {
      return (storage == null ? false : storage.storeObject(url, object, objectSize, type, location));
   }

   /** Retrieves any object. */
   Object retrieveObject(String url, String location) {
      return (storage == null ? null : storage.retrieveObject(url, location));
   }

   /** Returns <code>true</code> if this Cache contains the url. */
   boolean hasData(String url, String location) {
      return (storage == null ? false : storage.hasData(url, location));
   }

   /** Removes the specified item from the cache. */
   void removeData(String url, String location) {
      if (storage != null) {
         storage.removeData(url, location);
      }
   }

   /** Used to prune the cache if it's necessary. */
   public void prune() {
   }

   /** Used to prune the cache by the specified amount. Returns the amount freed. */
   public long prune(long pruneAmount) {
      // The default frees nothing and returns 0. MemoryStorage calls this when it is over its
      // ceiling, so a subclass must override it to make room.
      prune();
      return 0L;
   }

   /**
    * Used to prune this cache section down to the floor. It removes the entries
    * returned by the policy's getDeletableEntries() call.
    */
   public void pruneSection(String storeName) {
      // Uses the storage and policy set by setStorage. The policy is asked for usage minus floor;
      // for example, a usage of 500 with a floor of 300 requests 200.
      long currentUsage = storage.getSize(storeName);
      Enumeration toDelete = policy.getDeletableEntries(storeName, currentUsage - floor);

      CacheEntry e;
      while (toDelete.hasMoreElements()) {
         e = (CacheEntry)toDelete.nextElement();
         storage.removeData(e.getID(), storeName);
      }
   }

   /** Used to prune this cache section by the specified amount. */
   public long pruneSection(String storeName, long pruneAmount) {
      long currentUsage = storage.getSize(storeName);
      Enumeration toDelete = policy.getDeletableEntries(storeName, pruneAmount);

      CacheEntry e;
      while (toDelete.hasMoreElements()) {
         e = (CacheEntry)toDelete.nextElement();
         storage.removeData(e.getID(), storeName);
      }

      // Returns the drop actually measured, which can be more or less than pruneAmount.
      return (currentUsage - storage.getSize(storeName));
   }


   /** Runs all added tasks. */
   public void runTasks() {
      // Tasks added while running are not run in this pass.
      int size = tasks.size();
      for (int i = 0; i < size; i++) {
         ((CacheTask)tasks.elementAt(i)).runTask();
      }
   }

   /** Sets logging on or off. */
   public void setLogging(boolean enableLogging) {
      log = enableLogging;
   }

   /** Returns <code>true</code> if logging is enabled. */
   public boolean isLogging() {
      return log;
   }

}
