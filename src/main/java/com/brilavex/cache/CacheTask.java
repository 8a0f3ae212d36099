/*
 * Base for maintenance jobs run by Cache.runTasks against the storage given through setCache.
 */
package com.brilavex.cache;

public abstract class CacheTask {
    protected Cache cache;
    protected CacheStorage storage;

    public void setCache(Cache cache, CacheStorage storage) {
        this.cache = cache;
        this.storage = storage;
    }

    public abstract void runTask();
}
