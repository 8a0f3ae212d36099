/*
 * Stores cache entries as one file per ID under a directory per location part, through a
 * FileProvider, and refuses writes that would push a directory past a ceiling. storeData builds
 * the path from the ID's hash, asks the owning Cache to prune when space is short, then hands off
 * to storeEntry, which serializes a CacheEntry. Reads go through retrieveCacheEntry, which
 * retrieveData uses for whole entries and getCacheEntries uses without payloads; wipeLocation
 * deletes what that listing finds. Directory sizes come from FileUtils, and only byte arrays are
 * accepted.
 */
package com.brilavex.app.hornbill.cache;

import com.brilavex.common.cache.Cache;
import com.brilavex.common.cache.CacheEntry;
import com.brilavex.common.cache.CacheStorage;
import com.brilavex.common.io.File;
import com.brilavex.common.io.FileProvider;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.FileUtils;
import com.brilavex.common.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class FileStorage implements CacheStorage {

    private String root; // The root of all cache locations

    private FileProvider provider;

    private long currentSize = -1;

    /**
     * Cache asked to prune when a store would exceed the ceiling; when null, storeData only
     * rechecks the size.
     */
    private Cache owner;

    /**
     * Upper bound in bytes for entry size plus directory size; 0 until setCeiling, so any store
     * with a positive total is refused.
     */
    private long ceiling;

    /**
     * Only reported in the warning when a store fails; no check in this class reads it.
     */
    private long floor;

    /**
     * Creates a store using the specified file provider.
     */
    public FileStorage(FileProvider provider) {
        this.provider = provider;
    }

    public boolean storeData(String id, byte[] data, int type, String locationPart) {
        // The file name is the absolute value of the ID's hash, so the ID itself does not appear
        // in the path.
        String location = getPath(id, locationPart);

        CacheEntry entry = new CacheEntry(type, id, data);

        // Example: ceiling 1000, directory 900, entry 200 gives 1100, so the owner prunes; if that
        // leaves 700, the recheck sees 900 and the entry is stored.
        if (entry.getSize() + getSize(locationPart) > ceiling) {
            if (owner != null) {
                owner.prune();
            }

            // Size is read again because pruning may have freed space; if still over, nothing is
            // written and false is returned.
            if (entry.getSize() + getSize(locationPart) > ceiling) {
                Logger.warn("Could not free up " + entry.getSize() + " bytes for storage.  Currently using " + getSize(locationPart)
                        + " out of " + ceiling + " maximum and " + floor + " minimum bytes.");
                return false;
            }
        }

        return storeEntry(location, entry);
    }

    /**
     * Stores the entire entry at this location.
     */
    public boolean storeEntry(String location, CacheEntry entry) {
        File f = provider.getFile(location);

        OutputStream dos = null;
        try {
            // A missing file is created before opening so the output stream has a target.
            if (!f.exists()) {
                f.createFile();
            }

            dos = f.openOutputStream(false);
            entry.encode(new DataOutputStream(dos));
            dos.flush();
            // True only after encode and flush both finish; an IOException is logged and falls
            // through to false, and the finally block closes the stream on both paths.
            return true;
        } catch (IOException ioe) {
            Logger.error("Unable to persist data at " + location, ioe);
        } finally {
            Utils.close(dos);
        }

        return false;
    }

    public byte[] retrieveData(String id, String locationPart) {
        String location = getPath(id, locationPart);
        // Null here covers both a missing file and a failed decode.
        CacheEntry e = retrieveCacheEntry(location, false);
        if (e != null) {
            e.setAccessed(System.currentTimeMillis());

            // Rewrite the entry so the new access time is kept.
            storeEntry(location, e);

            // The rewrite's result is ignored, so the data is returned even if the new access time
            // could not be saved.
            return e.getData();
        } else {
            return null;
        }
    }

    public boolean hasData(String id, String locationPart) {
        String location = getPath(id, locationPart);
        // Checks the size through FileUtils by path, not the provider, so an empty file counts as
        // no data.
        return FileUtils.getFileSize(location) > 0;
    }

    /**
     * Reads a cache entry, optionally dropping its data so only the metadata is kept.
     */
    private CacheEntry retrieveCacheEntry(String location, boolean nullData) {
        File f = provider.getFile(location);

        DataInputStream dis = null;

        try {
            if (!f.exists()) {
                return null;
            }

            dis = f.openInputStream();
            CacheEntry entry = new CacheEntry();
            entry.decode(dis);

            // Drops the payload for callers that only need the entry's other fields, as
            // getCacheEntries does.
            if (nullData) {
                entry.clearData();
            }

            return entry;
        } catch (IOException ioe) {
            Logger.error("Unable to retrieve cache entry at " + location, ioe);

            return null;
        } finally {
            Utils.close(dis);
        }
    }

    public void removeData(String id, String locationPart) {
        String location = getPath(id, locationPart);
        File f = provider.getFile(location);

        try {
            // A missing file is skipped; any exception, not only IOException, is logged and
            // swallowed.
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception ioe) {
            Logger.error("Unable to delete data " + id + " at path " + location, ioe);
        }
    }

    public void wipeLocation(String location) {
        Logger.info("Location is" + location);
        Enumeration entries = getCacheEntries(location);

        if (entries != null) {
            while (entries.hasMoreElements()) {
                CacheEntry entry = (CacheEntry) entries.nextElement();

                // Null elements stand for files that could not be read; they are skipped, so
                // wiping leaves those files in place.
                if (entry != null) {
                    // The path is rebuilt from the stored ID's hash, matching the file name
                    // storeData gave the entry.
                    removeData(entry.getID(), location);
                }
            }
        }
    }

    public Enumeration getCacheEntries(String locationPart) {
        try {
            String prefix = getDirectory(locationPart);
            File f = provider.getFile(prefix);

            // Returns null, not an empty enumeration, when the directory is missing, listing
            // yields null or any exception occurs.
            if (!f.exists()) {
                return null;
            }

            Vector results = new Vector();
            File[] files = f.list();

            if (files == null) {
                return null;
            } else {
                for (int i = 0; i < files.length; i++) {
                    String name = files[i].getPath();
                    
                    // Bare file names get the directory prefix so retrieveCacheEntry can open
                    // them.
                    if (name.indexOf('/') == -1) {
                        name = prefix + name;
                    }

                    CacheEntry entry = retrieveCacheEntry(name, true);
                    // An unreadable file adds a null element, which callers must skip.
                    results.addElement(entry);
                }
            }

            return results.elements();
        } catch (Exception ioe) {
            Logger.error("Unable to get data at " + locationPart, ioe);
            return null;
        }
    }

    /**
     * Returns the full path (location minus id) for the specified location part.
     */
    private String getDirectory(String locationPart) {
        return locationPart + "/";
    }

    /**
     * Returns the full path for the specified location and id.
     */
    private String getPath(String id, String locationPart) {
        // Example: location part "img" and an ID hashing to -77 give "img/77".
        return getDirectory(locationPart) + Math.abs(id.hashCode());
    }

    public void initialize(String root, String[] locations) {
        Logger.info("Initializing.  Root = " + root);
        // locations must not be null, since its length is read before anything is set up.
        Logger.info(locations.length + " locations.");
        this.root = root;
        FileUtils.initialize(root, locations);
    }

    public long getSize(String location) {
        String path = getDirectory(location);
        try {
            return FileUtils.getFileSize(path);
        } catch (Exception ioe) {
            Logger.error("Unable to retrieve cache directory size for " + path, ioe);
        }

        // Failures are logged and reported as 0 bytes, so storeData then treats the directory as
        // empty.
        return 0;
    }

    public void setCeiling(long ceiling) {
        this.ceiling = ceiling;
    }

    public void setFloor(long floor) {
        this.floor = floor;
    }

    public long getCeiling() {
        return ceiling;
    }

    public long getFloor() {
        return floor;
    }

    public void setCache(Cache owner) {
        this.owner = owner;
    }

    /**
     * FileStorage does not support ints.
     * 
     * @throws IllegalStateException
     */
    public boolean storeInts(String id, int[] ints, int type, String locationPart) {
        throw new IllegalStateException("int[] arrays are not supported by RMSStorage.");
    }

    /**
     * FileStorage does not support ints.
     * 
     * @throws IllegalStateException
     */
    public int[] retrieveInts(String id, String location) {
        throw new IllegalStateException("int[] arrays are not supported by RMSStorage.");
    }

    /**
     * FileStorage does not support storing objects
     * 
     * @throws IllegalStateException
     */
    public boolean storeObject(String id, Object javaObject, long objectSize, int type, String location) {
        throw new IllegalStateException("Objects are not supported by FileStorage.");
    }

    /**
     * FileStorage does not support objects
     * 
     * @throws IllegalStateException
     */
    public Object retrieveObject(String id, String location) {
        throw new IllegalStateException("Objects are not supported by FileStorage.");
    }
}
