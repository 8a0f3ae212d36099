/*
 * Base cache that forwards store, retrieve and remove calls to a CacheStorage and prunes it
 * through a CachePolicy. setStorage must be called first: it picks the policy, links policy,
 * storage and cache, pushes the limits into the storage and clears queued tasks; until then the
 * forwarding methods return false or null or do nothing. Pruning asks the policy which entries of
 * a source to delete and removes them from storage, and runTasks runs queued CacheTask objects in
 * order.
 */
package com.brilavex.cache;

import java.util.Enumeration;
import java.util.Vector;

public abstract class Cache {
    protected boolean log;
    protected CachePolicy policy;
    protected CacheStorage storage;
    protected Vector tasks = new Vector();

    public static final int POLICY_RESET_ALL = 1;
    public static final int POLICY_REACH_FLOOR = 2;

    private long ceiling;
    private long floor;

    protected Cache() {
    }

    public void setStorage(CacheStorage storage, int policyType, long ceiling, long floor) {
        this.storage = storage;

        // POLICY_REACH_FLOOR builds an LRUPolicy with the same floor; any other type throws
        // IllegalArgumentException.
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
        policy.setCache(this, storage);
        storage.setCeiling(ceiling);
        storage.setFloor(floor);
        storage.setCache(this);

        // Tasks queued before this call are discarded, so tasks have to be added afterwards.
        tasks.removeAllElements();

        this.ceiling = ceiling;
        this.floor = floor;
    }

    public void setCeiling(long ceiling) {
        if (storage != null) {
            storage.setCeiling(ceiling);
        }
    }

    /**
     * Changes the floor that pruneSection(String) uses and the storage's floor.
     */
    public void setFloor(long floor) {
        this.floor = floor;
        if (storage != null) {
            storage.setFloor(floor);
        }
    }

    boolean storeData(String id, byte[] data, int version, String source) {
        return storage == null ? false : storage.storeData(id, data, version, source);
    }

    byte[] retrieveData(String id, String source) {
        return storage == null ? null : storage.retrieveData(id, source);
    }

    boolean storeInts(String id, int[] data, int version, String source) {
        return storage == null ? false : storage.storeInts(id, data, version, source);
    }

    int[] retrieveInts(String id, String source) {
        return storage == null ? null : storage.retrieveInts(id, source);
    }

    boolean storeObject(String id, Object data, long objectSize, int version, String source) {
        return storage == null ? false : storage.storeObject(id, data, objectSize, version, source);
    }

    Object retrieveObject(String id, String source) {
        return storage == null ? null : storage.retrieveObject(id, source);
    }

    boolean hasData(String id, String source) {
        return storage == null ? false : storage.hasData(id, source);
    }

    void removeData(String id, String source) {
        if (storage != null) {
            storage.removeData(id, source);
        }
    }

    public void prune() {
    }

    /**
     * Prune data up to target pruneAmount.
     * @param targetPruneAmount amount to attempt to prune
     * @return amount pruned
     */
    public long prune(long targetPruneAmount) {
        // The base version runs prune() and reports 0 bytes freed whatever the target.
        prune();
        return 0;
    }

    public void pruneSection(String source) {
        // Asks the policy to free the excess over the floor: usage 1200 with floor 1000 requests
        // 200 bytes. With LRUPolicy a usage at or under the floor gives a zero or negative amount
        // and nothing is removed.
        long usage = storage.getSize(source);
        Enumeration deletables = policy.getDeletableEntries(source, usage - floor);

        while (deletables.hasMoreElements()) {
            CacheEntry e = (CacheEntry) deletables.nextElement();
            storage.removeData(e.getID(), source);
        }
    }

    public long pruneSection(String source, long sizeAmount) {
        long usage = storage.getSize(source);
        Enumeration deletables = policy.getDeletableEntries(source, sizeAmount);

        while (deletables.hasMoreElements()) {
            CacheEntry e = (CacheEntry) deletables.nextElement();
            storage.removeData(e.getID(), source);
        }

        // Reports the bytes actually freed as the drop in the source's size, which can exceed
        // sizeAmount because whole entries are removed.
        return usage - storage.getSize(source);
    }

    public void runTasks() {
        CacheTask t;
        int len = tasks.size();
        for (int i = 0; i < len; i++) {
            t = (CacheTask) tasks.elementAt(i);
            t.runTask();
        }
    }

    public void setLogging(boolean l) {
        log = l;
    }

    public boolean isLogging() {
        return log;
    }
}
