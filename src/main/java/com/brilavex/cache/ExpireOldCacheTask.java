/*
 * Maintenance task that removes old entries from the listed sections, judged by last access and
 * creation time against fixed cutoffs.
 */
package com.brilavex.cache;

import java.util.Enumeration;

public class ExpireOldCacheTask extends CacheTask {
    private String[] sections;
    private long deleteUsedBefore;
    private long deleteCreatedBefore;

    public ExpireOldCacheTask(String[] sections, long deleteUsedBefore, long deleteCreatedBefore) {
        this.sections = sections;
        this.deleteUsedBefore = deleteUsedBefore;
        this.deleteCreatedBefore = deleteCreatedBefore;
    }

    public void runTask() {
        for (int i = 0; i < sections.length; i++) {
            Enumeration e = storage.getCacheEntries(sections[i]);
            if (e != null) {
                CacheEntry entry;
                while (e.hasMoreElements()) {
                    entry = (CacheEntry) e.nextElement();
                    if (entry != null) {
                        long created = entry.getCreated();
                        long used = entry.getAccessed();
                        // A cutoff of 0 disables that test, and an entry is removed only when it
                        // is older than every enabled cutoff, so with both at 0 each entry goes.
                        // Example: deleteUsedBefore T with deleteCreatedBefore 0 removes entries
                        // last accessed before T.
                        if ((deleteUsedBefore == 0 || used < deleteUsedBefore)
                                && (deleteCreatedBefore == 0 || created < deleteCreatedBefore)) {

                            storage.removeData(entry.getID(), sections[i]);
                        }
                    }
                }
            }
        }
    }
}
