package com.brilavex.app.hornbill.cache;

import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.model.Category;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.common.cache.Cache;
import com.brilavex.common.cache.ExpireOldCacheTask;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.Utils;

/**
 * An ODP cache implementation with separate sections for images and catalog data.
 */
public class HornbillCache extends Cache {

    /**
     * Used to mark this entry as being a stored image.
     */
    private static final int TYPE_IMAGE = 1;

    /**
     * Type codes are stored with each entry; changing a value changes how entries already stored
     * are read.
     */
    private static final int TYPE_CATEGORY = 2;

    private static final int TYPE_CONTENT = 3;

    private static HornbillCache instance = new HornbillCache();

    /**
     * Section names are passed as the location part of every storage call.
     */
    private static final String RECORD_STORE_NAME_IMAGE = "ODPImageCache";

    private static final String RECORD_STORE_NAME_CATALOG = "ODPCatalogCache";

    public static HornbillCache getInstance() {
        return instance;
    }

    /**
     * A missing entry or any exception while building the image gives null.
     */
    public GImage getImage(String url) {
        try {
            byte[] data = getImageBytes(url);

            if (data != null) {
                return GFactory.createImage(data, 0, data.length);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Loads the cached data for a category.
     */
    public boolean loadCategory(Category c) {
        try {
            byte[] bytes = getCategoryBytes(c);
            if (bytes != null) {
                // True only when deserialize succeeds; a missing entry or an exception gives
                // false.
                return (Utils.deserialize(c, bytes));
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Loads the cached data for a piece of content.
     */
    public boolean loadContent(Content c) {
        try {
            byte[] bytes = getContentBytes(c);
            if (bytes != null) {
                return (Utils.deserialize(c, bytes));
            }
        } catch (Exception e) {
        }
        return false;
    }

    public byte[] getImageBytes(String url) {
        return storage.retrieveData(url, RECORD_STORE_NAME_IMAGE);
    }

    private byte[] getCategoryBytes(Category c) {
        return storage.retrieveData(getCategoryURL(c), RECORD_STORE_NAME_CATALOG);
    }

    private byte[] getContentBytes(Content c) {
        return storage.retrieveData(getContentURL(c), RECORD_STORE_NAME_CATALOG);
    }

    public boolean hasImage(String url) {
        return storage.hasData(url, RECORD_STORE_NAME_IMAGE);
    }

    public boolean hasCategory(Category c) {
        return storage.hasData(getCategoryURL(c), RECORD_STORE_NAME_CATALOG);
    }

    public boolean storeImage(String url, byte[] data) {
        return storage.storeData(url, data, TYPE_IMAGE, RECORD_STORE_NAME_IMAGE);
    }

    /**
     * Stores the category under its ID and, if it differs, also under its alternate ID.
     */
    public boolean storeCategory(Category node) {
        if (node != null) {
            Persistent newID = node.getId();
            Persistent oldID = node.getAlternateID();

            // Also stored under the alternate ID so lookups by either ID find the node; only the
            // result of the primary store is returned.
            if (oldID != null && !oldID.equals(newID)) {
                storage.storeData(getCategoryURL(node.getAlternateID()), Utils.serialize(node), TYPE_CATEGORY,
                        RECORD_STORE_NAME_CATALOG);
            }

            return storage.storeData(getCategoryURL(node), Utils.serialize(node), TYPE_CATEGORY, RECORD_STORE_NAME_CATALOG);
        } else {
            Logger.warn("Not storing null category.");
            return false;
        }
    }

    public boolean storeContent(Content node) {
        return storage.storeData(getContentURL(node), Utils.serialize(node), TYPE_CONTENT, RECORD_STORE_NAME_CATALOG);
    }

    public void removeCategory(Category node) {
        storage.removeData(getCategoryURL(node), RECORD_STORE_NAME_CATALOG);
    }

    public void removeContent(Content node) {
        storage.removeData(getContentURL(node), RECORD_STORE_NAME_CATALOG);
    }

    /**
     * Returns a URL suitable for use in the cache using a given ID for categories
     */
    private String getCategoryURL(Persistent categoryID) {
        // Categories get "_1" and content gets ":type", so equal IDs do not clash in the shared
        // catalog section; id 42 gives "42_1", and content 42 of type 3 gives "42:3".
        return categoryID + "_1";
    }

    /**
     * Returns a URL suitable for use in the cache using the cached ID of the category.
     */
    private String getCategoryURL(Category c) {
        return getCategoryURL(c.getId());
    }

    private String getContentURL(Content c) {
        return c.getId() + ":" + c.getType();
    }

    public void wipeImageCache() {
        storage.wipeLocation(RECORD_STORE_NAME_IMAGE);
    }

    public void wipeCatalogCache() {
        storage.wipeLocation(RECORD_STORE_NAME_CATALOG);
    }

    /**
     * Initializes the storage sections and schedules expiry of old catalog entries.
     */
    public void initialize(long maxTimeNoSeen, long maxTimeNoChanged) {
        // Both sections must be listed here before any store or read uses them.
        String[] storageLocations = { RECORD_STORE_NAME_IMAGE, RECORD_STORE_NAME_CATALOG };
        storage.initialize(HornbillDeviceConfiguration.getFileStorageRoot(), storageLocations);

        // Only the catalog section expires old entries.
        ExpireOldCacheTask expireOldTask = new ExpireOldCacheTask(new String[] {
            RECORD_STORE_NAME_CATALOG }, maxTimeNoChanged, maxTimeNoSeen);
        expireOldTask.setCache(this, storage);
        // Added to tasks so the base Cache runs the expiry.
        tasks.addElement(expireOldTask);
    }

    /**
     * Images are pruned before catalog data.
     */
    public void prune() {
        pruneSection(RECORD_STORE_NAME_IMAGE);
        pruneSection(RECORD_STORE_NAME_CATALOG);
    }
}
