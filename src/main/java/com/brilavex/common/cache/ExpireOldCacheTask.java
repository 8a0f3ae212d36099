package com.brilavex.common.cache;

import java.util.Enumeration;

/**
 * This is a CacheTask implementation that expires old entries in the given
 * storage locations. This must be added to a Cache for it to be run.
 *
 * How it works:
 *
 * Instantiate the task with the array of locations and the creation and/or
 * last use times to compare against. An entry is kept only if it was last
 * used at or after deleteUsedBefore, or created at or after
 * deleteCreatedBefore; a zero value disables that check. All other entries
 * are deleted.
 */

public class ExpireOldCacheTask extends CacheTask {

   private long deleteUsedBefore;
   private long deleteCreatedBefore;
   private String[] sections;

   /** Constructs a new <tt>ExpireOldCacheTask</tt> object. */
   public ExpireOldCacheTask(String[] sections, long deleteUsedBefore, long deleteCreatedBefore) {
      this.sections = sections;
      this.deleteUsedBefore = deleteUsedBefore;
      this.deleteCreatedBefore = deleteCreatedBefore;
   }

   /**
    * When both thresholds are zero, nothing is kept and every entry in the sections is removed.
    * For example, with deleteUsedBefore of 1000 and deleteCreatedBefore of 0, an entry last used
    * at 999 is removed.
    */
   public void runTask() {
      for (int i = 0; i < sections.length; i++) {
         // A null enumeration for an unknown section is skipped.
         Enumeration e = storage.getCacheEntries(sections[i]);
         if (e != null) {
            while (e.hasMoreElements()) {
               CacheEntry entry = (CacheEntry)e.nextElement();
               if (entry != null) {
                  long created = entry.getCreated();
                  long used = entry.getAccessed();

                  if ((deleteUsedBefore != 0 && used >= deleteUsedBefore) ||
                      (deleteCreatedBefore != 0 && created >= deleteCreatedBefore)) {
                     continue;
                  }
                  storage.removeData(entry.getID(), sections[i]);
               }
            }
         }
      }
   }

}
