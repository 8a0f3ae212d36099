/*
 * Keeps log lines in memory, one Vector per section name in a single Hashtable. loadLog creates a
 * section on first access, and log appends a line and then trims the oldest to the maxLines cap.
 */
package com.brilavex.common.logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MemoryStorageProvider implements StorageProvider {

    /**
     * Zero or less means no cap.
     */
    private int maxLines = 0;
    private final Hashtable storage = new Hashtable();

    public void clearLog() {
        storage.clear();
    }

    public void clearLog(String logSection) {
        // Clearing a section that does not exist creates it empty.
        Vector section = loadLog(logSection);
        section.removeAllElements();
    }

    public Enumeration getLogSections() {
        return storage.keys();
    }

    public Vector loadLog(String logSection) {
        // Returns the stored Vector itself, so callers' changes alter the stored log.
        Vector section = (Vector) storage.get(logSection);
        if (section == null) {
            section = new Vector();
            storage.put(logSection, section);
        }
        return section;
    }

    public void log(String logSection, String message) {
        Vector section = loadLog(logSection);
        section.addElement(message);
        trimLog(section);
    }

    public void setMaxLogLines(int maxLines) {
        this.maxLines = maxLines;
    }

    // expects that var section is not null
    private void trimLog(Vector section) {
        if (maxLines > 0) {
            // Removes from the front, oldest first; with a cap of 3, adding a fourth line drops
            // the first.
            while (section.size() > maxLines) {
                section.removeElementAt(0);
            }
        }
    }
}
