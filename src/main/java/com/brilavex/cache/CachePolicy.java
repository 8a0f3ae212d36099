/*
 * Strategy that picks which entries of a storage source to delete to free a requested number of
 * bytes.
 */
package com.brilavex.cache;

import java.util.Enumeration;

public abstract class CachePolicy {
    protected Cache cache;
    protected CacheStorage storage;

    public void setCache(Cache cache, CacheStorage storage) {
        this.cache = cache;
        this.storage = storage;
    }

    public abstract Enumeration getDeletableEntries(String source, long size);
}
