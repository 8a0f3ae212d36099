/*
 * Contract for the backing store behind a Cache: entries are keyed by id inside a named source,
 * with ceiling and floor limits, per-source entry enumeration and size totals that policies, tasks
 * and pruning rely on.
 */
package com.brilavex.cache;

import java.util.Enumeration;

public interface CacheStorage {
    public void setCeiling(long ceiling);

    public void setFloor(long floor);

    public long getCeiling();

    public long getFloor();

    public void setCache(Cache cache);

    void removeData(String id, String source);

    boolean storeData(String id, byte[] data, int version, String source);

    byte[] retrieveData(String id, String source);

    boolean storeInts(String id, int[] data, int version, String source);

    int[] retrieveInts(String id, String source);

    public boolean storeObject(String id, Object data, long size, int config, String source);

    public Object retrieveObject(String id, String source);

    boolean hasData(String id, String source);

    Enumeration getCacheEntries(String source);

    /**
     * Cache.pruneSection compares this total against the floor.
     */
    long getSize(String source);

    public void initialize(String prefix, String[] storeNames);

    public void wipeLocation(String prefix);
}
