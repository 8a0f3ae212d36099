/*
 * Keeps an in-memory log of usage events as text lines, one per recorded action, and saves or
 * restores that log as a versioned record named "UsageData". Each record method passes a
 * two-letter tag, an optional ID and an optional value to updateStats, which timestamps and
 * appends a line. upload counts the outgoing lines and hands that count to usageSent, which drops
 * that many lines from the front, so lines added afterwards survive; error keeps every line by
 * zeroing the count. One shared instance is created eagerly and reached through getInstance.
 */
package com.brilavex.app.hornbill;

import com.brilavex.common.utils.FileUtils;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.UsageListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles all tracking of device usage data.
 */
public class UsageTracker implements UsageListener, Persistent {

    private static final int VERSION = 1;

    private static UsageTracker instance = new UsageTracker();

    private static final String TAG_LAUNCH = "la";

    private static final String TAG_CATEGORY = "ca";

    private static final String TAG_CONTENT = "co";

    private static final String TAG_BUY = "bu";
    
    private static final String TAG_HISTORY = "dl";

    private static final String TAG_HIT = "hi";

    private static final String TAG_IMPRESSION = "im";

    private static final String TAG_CHAPI = "ch";

    private static final String TAG_ERROR = "er";

    private static final String TAG_PREVIEW = "pr";

    private static final String TAG_SMS = "sm";

    private static final String TAG_SEARCH = "se";
    
    private static final String TAG_BOOKMARK_ADD = "ba";
    
    private static final String TAG_BOOKMARK_DELETE = "bd";
    
    private static final String TAG_BOOKMARK_VISIT = "bv";

    /**
     * Pending lines in append order, oldest at index 0, which usageSent relies on when it trims
     * from the front.
     */
    private Vector log;

    /**
     * Number of leading log lines counted by the latest upload; 0 when none are outstanding, and
     * both usageSent and error reset it.
     */
    private int uploadingLines;

    private UsageTracker() {
        log = new Vector();
    }

    public static UsageTracker getInstance() {
        return instance;
    }

    public void recordVisitCategory(Persistent categoryID) {
        updateStats(TAG_CATEGORY, categoryID, null);
    }

    public void recordVisitHistory() {
    	updateStats(TAG_HISTORY, null, null);
    }
    
    public void recordVisitContent(Persistent contentID) {
        updateStats(TAG_CONTENT, contentID, null);
    }

    public void recordImpression(String adID) {
    }

    public void recordHit(String adID) {
    }

    public void recordStart() {
        updateStats(TAG_LAUNCH, null, null);
    }

    public void recordCHAPI(String chapiCommand) {
        updateStats(TAG_CHAPI, null, chapiCommand);
    }

    public void recordSMS(String sms) {
        updateStats(TAG_SMS, null, sms);
    }

    public void recordPurchase(Persistent itemID) {
        updateStats(TAG_BUY, itemID, null);
    }

    public void recordError(String error) {
        updateStats(TAG_ERROR, null, error);
    }

    public void recordPreviewSeen(Persistent itemID, String previewURL) {
        updateStats(TAG_PREVIEW, itemID, previewURL);
    }
    
	public void recordSearch(String query) {
        updateStats(TAG_SEARCH, null, query);
		
	}
	
	public void recordAddBookmark() {
        updateStats(TAG_BOOKMARK_ADD, null, null);
		
	}
	
	public void recordDeleteBookmark() {
        updateStats(TAG_BOOKMARK_DELETE, null, null);
		
	}
	
	public void recordVisitBookmark() {
        updateStats(TAG_BOOKMARK_VISIT, null, null);
		
	}

    /**
     * Appends one line of the form tag[id]:time[value] to the log.
     */
    private synchronized void updateStats(String tag, Persistent id, String value) {
        // Example: tag "ca", an ID printing as 42, no value, at time 1000 gives "ca42:1000\n"; a
        // value follows the time directly, so recordSearch("x") gives "se:1000x\n".
        log.addElement(tag + (id == null ? "" : id.toString()) + ':'
                + System.currentTimeMillis() + (value == null ? "" : value) + '\n');
    }

    public synchronized void upload() {
        // An empty log sends nothing and leaves uploadingLines untouched.
        if (log.size() > 0) {
            uploadingLines = log.size();
            // Called at once with the count just taken, so every line present at this point is
            // removed from the log.
            usageSent();
        }
    }

    public synchronized void persist() {
        FileUtils.setRmsObject("UsageData", this);
    }

    public synchronized void load() {
        FileUtils.loadRmsObject("UsageData", this);
    }

    public void encode(DataOutputStream dos) throws IOException {
        Utils.writeVersion(this, dos);

        // Layout is version, line count, then each line via writeUTF (two-byte length plus
        // modified UTF-8), the order decode reads back.
        dos.writeInt(log.size());
        Enumeration e = log.elements();
        while (e.hasMoreElements()) {
            String s = (String) e.nextElement();
            dos.writeUTF(s); // Make sure all characters are shrunk to UTF-8
        }
    }

    public void decode(DataInputStream dis) throws IOException {
        Utils.verifyVersion(this, dis);

        // Cleared first so loading replaces, rather than adds to, lines recorded before load.
        log.removeAllElements();
        int size = dis.readInt();
        for (int i = 0; i < size; i++) {
            log.addElement(dis.readUTF());
        }
    }

    /**
     * Drops the lines that were being uploaded from the log.
     */
    public synchronized void usageSent() {
        // If nothing was appended since upload the whole log goes in one call; otherwise the
        // counted lines are removed one at a time from index 0. Example: 5 counted, 2 appended
        // later, 5 removals leave the 2 new lines. With a count of 0 nothing is removed unless the
        // log is also empty.
        if (log.size() == uploadingLines) {
            log.removeAllElements();
        } else {
            for (int i = 0; i < uploadingLines; i++)
                log.removeElementAt(0);
        }
        uploadingLines = 0;
    }

    public void error(Throwable t) {
        HLogger.error("Failed to send usage data", t);
        // Zeroing the count leaves every line in the log, so a later upload counts them again.
        uploadingLines = 0;
    }

    /**
     * @see com.brilavex.common.utils.Persistent#getDataVersion()
     */
    public int getDataVersion() {
        return VERSION;
    }
}
