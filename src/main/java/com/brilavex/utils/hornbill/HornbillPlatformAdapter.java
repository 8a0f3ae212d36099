/*
 * Base platform adapter: start registers the instance as a singleton and keeps the application and
 * the lower-level PlatformAdapter. Many platform hooks here only return false, null or -1, or do
 * nothing. The working parts are server-time lookup from an HTTP Date header, cached for ten
 * minutes, and mapping of errors to result codes through CHAPIListener, with server-URL resets. It
 * also has contact helpers, version and hex parsing, and deletion of the temporary install file.
 * getInstance returns null until start has run.
 */
package com.brilavex.utils.hornbill;

import com.brilavex.app.hornbill.CHAPIListener;
import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.app.hornbill.cache.HornbillCache;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.Friend;
import com.brilavex.app.hornbill.model.InstalledApp;
import com.brilavex.app.hornbill.model.PurchaseOption;
import com.brilavex.common.app.ApplicationDelegate;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.content.Invocation;
import com.brilavex.common.content.InvocationFactory;
import com.brilavex.common.io.File;
import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.network.HttpResponseException;
import com.brilavex.common.utils.Persistent;
import com.brilavex.utils.hornbill.PersistentInt;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ALUClientException;
import com.brilavex.network.hornbill.ODPClient;
import com.brilavex.utils.InstallListener;
import com.sun.cds.shopping.comm.CDSException;
import com.sun.cds.shopping.comm.CDSProxyListenerClient;
import com.sun.cds.shopping.comm.CancelException;
import com.pelvatix.vcast.apps.DatabaseHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class HornbillPlatformAdapter {
    public static final int TYPE_FULL = 1;
    public static final int TYPE_UPGRADE = 2;
    public static final int TYPE_RIGHTS = 3;
    public static final int TYPE_RE_ENABLE = 4;

    /**
     * Assigned only in start, so getInstance returns null before then and reflects the most recent
     * start call afterwards.
     */
    protected static HornbillPlatformAdapter instance = null;

    protected PlatformAdapter platformAdapter;
    /**
     * getInstalledApps only returns this field, and reloadInstalledApps nulls it first, so in this
     * class both calls yield null after a reload.
     */
    protected volatile Hashtable installedApps; //for caching
    protected ClockworkApplication application;

    /**
     * lastNetworkTime is the server time from the last successful fetch or setLastNetworkTime, and
     * lastLocalTime is the device clock at that moment. Both stay 0 until the first of these.
     */
    private volatile long lastNetworkTime = 0, lastLocalTime = 0;
    /**
     * MILLIS_IN_HOUR / 6 is 600,000 ms, the ten-minute window used throughout getNetworkTime.
     */
    private static long MILLIS_IN_HOUR = 1000 * 60 * 60;

    long freeDisk;
    long totalDisk = 500000;

    public HornbillPlatformAdapter() {
        HLogger.info("HornbillPlatformAdapter.ctor()");
    }

    public static HornbillPlatformAdapter getInstance() {
        return instance;
    }

    public void start(ClockworkApplication midlet, PlatformAdapter adapter) {
        application = midlet;
        platformAdapter = adapter;
        instance = this;
    }

    public Hashtable getInstalledApps() {
        return installedApps;
    }

    public Hashtable reloadInstalledApps() {
        installedApps = null;
        return getInstalledApps();
    }

    /**
     * The cache is cleared before the application is told, so code reacting to the notice reads
     * fresh state. The cast fails unless the application is a HornbillApplication.
     */
    public void notifyInstalledAppsModified() {
        reloadInstalledApps();
        if (application != null) {
            ((HornbillApplication)application).notifyInstalledAppsModified();
        }
    }

    public boolean deleteApp(InstalledApp app) { return false; }
    public boolean deleteApp(Content app) { return false; }
    public boolean launchContent(Content content) { return false; }
    public boolean isLaunchable(Content content) { return false; }

    public boolean isContentWidget(Content content) {
        // The public form passes no install data and facility -1, so only the protected overload
        // needs overriding.
        return isContentWidget(content, null, -1);
    }

    protected boolean isContentWidget(Content content, Object installData, int facility) {
        return false;
    }

    protected String parseUniqueLocator(String locatorURL) {
        return locatorURL;
    }

    public String getTimeUrl() {
        String timeUrl;

        if (HornbillApplication.getServerType() == 1) {
            timeUrl = Preferences.getInstance().getALUServerURL();
        } else {
            String lastToken = "CDSProxyListenerServlet";
            Preferences prefs = Preferences.getInstance();

            int index = prefs.getServerIndex();
            String url = prefs.getServerURL();
            boolean isSimulator = HornbillDeviceConfiguration.isSimulator();

            if (isSimulator) {
                url = "http://localhost:8123/";
            }

            // The index is used only when it is valid in both the plain and secure URL lists.
            // Index 0 keeps the default from getServerURL(), and index -1 falls back to the first
            // listed URL.
            if (index > 0 && index < prefs.getServerURLCount() && index < prefs.getSecureServerURLCount()) {
                url = prefs.getServerURL(index);
            }
            if (index == -1) {
                url = prefs.getServerURL(0);
            }

            int tokenPos = url.indexOf(lastToken);
            timeUrl = url.substring(0, tokenPos + lastToken.length());
        }

        timeUrl = Utils.replaceAll(timeUrl, "https://", "http://");

        HLogger.info("HornbillPlatformAdapter.getTimeUrl(): time url = " + timeUrl);
        return timeUrl;
    }

    /**
     * This is used to replace the device's system time with a server time.
     * The server time is fetched again when the last one differs from the local time by more than ten minutes.
     * @return the server time in milliseconds since the epoch - 0 if it cannot be retrieved
     */
    public long getNetworkTime() {
        // If the clock is within ten minutes of the last server time, the later of the two is
        // returned. Example: server 1,000,000 and local 1,300,000 gives 1,300,000.
        long currentLocalTime = System.currentTimeMillis();
        long timeDifference = Math.abs(currentLocalTime - lastNetworkTime);
        if (timeDifference > MILLIS_IN_HOUR / 6) // 10min
        {
            long timeSinceLastUpdate = Math.abs(currentLocalTime - lastLocalTime);

            // A recent sync with a skewed clock returns the stored server time without advancing
            // it. Example: lastNetworkTime 1,000,000, lastLocalTime 4,000,000 and now 4,300,000
            // returns 1,000,000, since only 300,000 ms have passed locally.
            if (timeSinceLastUpdate < MILLIS_IN_HOUR / 6 && lastNetworkTime > 0) {
                // we've synchronized recently, and should use the same time that we
                // synchronized.
                return lastNetworkTime;
            }
            HttpConnection c = null;
            try {
                String timeUrlStr = getTimeUrl();

                HLogger.info("HornbillPlatformAdapter.getNetworkTime(): Fetching time from server. URL = " + timeUrlStr);
                c = platformAdapter.open(timeUrlStr);
                int response = c.getResponseCode();

                // Every status outside 400–499 counts as success, including 5xx, and its Date
                // header is read.
                if (response < 400 || response >= 500) {
                    c.getDate();
                    String date = c.getHeaderField("Date");

                    HLogger.info("HornbillPlatformAdapter.getNetworkTime(): Fetch time complete. Date header: " + date);

                    // A missing or unparsable Date header keeps the previous lastNetworkTime as
                    // the default.
                    lastNetworkTime = c.getHeaderFieldDate("Date", lastNetworkTime);
                    HLogger.info("HornbillPlatformAdapter.getNetworkTime(): local time: " + currentLocalTime + ", server time: " + lastNetworkTime);
                    currentLocalTime = lastNetworkTime;
                    lastLocalTime = System.currentTimeMillis();
                }
                else {
                    HLogger.info("PlatformAdapter.getNetworkTime(): error fetching time from server, response=" + response);
                    HLogger.info("PlatformAdapter.getNetworkTime(): using local time instead.");
                    // A 4xx response or any exception makes the method return 0, as the javadoc
                    // states.
                    currentLocalTime = 0;
                }
            }
            catch (Exception e) {
                HLogger.info("PlatformAdapter.getNetworkTime(): error fetching time from server", e);
                HLogger.info("PlatformAdapter.getNetworkTime(): using local time instead.");
                currentLocalTime = 0;
            }
            finally {
                // Close failures are swallowed so they cannot replace the time being returned.
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception e) {
                    }
                }
            }

        } else {
            if (lastNetworkTime > currentLocalTime) {
                currentLocalTime = lastNetworkTime;
            }
        }

        HLogger.info("PlatformAdapter.getNetworkTime(): done. Time = " + currentLocalTime);
        return currentLocalTime;
    }

    /**
     * Pairs the given server time with the current local clock, so the next ten minutes of calls
     * reuse it without a fetch.
     */
    public void setLastNetworkTime(long time) {
        lastNetworkTime = time;
        lastLocalTime = System.currentTimeMillis();
    }

    public void startInstall(ODPClient client, Content content, Object data, int facility, InstallListener listener) {
    }

    public void cancelInstall() {
    }

    public void reportError(Throwable t) {
        // Transaction type 0 is neither 12 nor 13, so a content-not-available error from this form
        // wipes the catalog cache.
        reportError(t, 0);
    }

    /**
     * Each branch sets one CHAPI result code, except the never-connected IOException branch, which
     * resets and persists the server URL instead.
     */
    public void reportError(Throwable t, int transactionType) {
        Preferences prefs = Preferences.getInstance();

        if (t instanceof HttpResponseException) {
            CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(), 103);
        } else if (t instanceof CDSException) {
            CDSException cdsEx = (CDSException)t;
            String errorCode = cdsEx.getErrorCode();

            if (errorCode.equals("CDS_EX_INVALID_CREDENTIALS") ||
                errorCode.equals("CDS_EX_INVALID_AUTH_KEY")) {
                CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(), 106);
                // Returning to index 0 happens only when a later server URL is in use; at index 0
                // or -1 nothing changes.
                if (prefs.getServerIndex() > 0) { // Only reset URL if ANOTHER url has been tried.
                ((HornbillApplication)application).changeURLIndex(0);
            }
            } else if (errorCode.equals("CDS_EX_CONTENT_NOT_AVAILABLE")) {
                CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(), 104);
                // Transaction types 12 and 13 keep the catalog cache; every other type wipes it.
                if (transactionType != 13 &&
                    transactionType != 12) {
                    HornbillCache.getInstance().wipeCatalogCache();
                }
            } else {
            CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(), 104);
            }
        }
        else if (t instanceof ALUClientException) {
            int status = ((ALUClientException)t).getErrorCode();

            // ALU statuses 501 and 502 are handled like invalid credentials: code 106 and a URL
            // reset when the index is above 0.
            if (status == 502 || status == 501) {
                CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(), 106);
                if (prefs.getServerIndex() > 0) { // Only reset URL if ANOTHER url has been tried.
                    ((HornbillApplication)application).changeURLIndex(0);
                }
            } else {
                CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(), 104);
            }
        }
        else if (t instanceof IOException && ((HornbillApplication)application).getClient() != null && !((HornbillApplication)application).getClient().everConnected()) {
            prefs.resetServerURL();
            prefs.persist();
        }
        else {
            CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(), 101);
        }
    }

    /**
     * Digits are counted while spaces and hyphens are skipped; any other character rejects the
     * number at once. "555-333-1000" has 10 digits and passes. "+1 555 3331000" fails on '+'. An
     * empty string has 0 digits and fails.
     */
    public boolean isValidPhoneNumber(String phoneNumber) {
        int count = 0;
        for (int i = 0; i < phoneNumber.length(); i++) {
            char current = phoneNumber.charAt(i);
            if (current >= '0' && current <= '9') {
                count++;
            }
            else if (current == ' ' || current == '-') {
                //ignore
            }
            else {//other character
                return false;
            }
        }
        if (count == 7 || count == 10 || count == 11) { //valid phone numbers have 7, 10 or 11 digits
            return true;
        }

        return false;
    }

    public boolean trueDuplicateContactExists(Vector contacts, Friend newFriend) {
        // A true duplicate is when the names and addresses match
        for(int i=0; i < contacts.size(); i++) {
            Friend existing = (Friend)contacts.elementAt(i);
            // Addresses compare null-safely, so two entries with null addresses match. Names use
            // equals directly and must be non-null on the existing entry.
            boolean sameAddress = existing.address == null ? newFriend.address == null : existing.address.equals(newFriend.address);
            if ( existing.name.equals(newFriend.name) && sameAddress) {
                return true;
            }
        }

        return false;
    }

    public void insertFriendIntoContactsInSortedOrder(Vector contacts, Friend newFriend) {
        int i=0;
        // A linear scan stops at the first entry whose name is not less than the new one.
        // Comparison is case-sensitive by UTF-16 code unit, and the list is assumed to be sorted
        // already. Inserting "Bo" into ["Ann", "Cy"] stops at i = 1. An equal name goes before its
        // existing twin.
        while (i < contacts.size() && newFriend.name.compareTo(((Friend)contacts.elementAt(i)).name) > 0 ) {
            i++;
        }
        // insertElementAt grows the vector as needed, so this call does not limit where the
        // element can go.
        contacts.ensureCapacity(i);
        contacts.insertElementAt(newFriend, i);
    }

    public Vector getContacts(int rsvpOption) {
        Vector list = null;

        // Outside test mode the result is null, so callers must handle null. The test list repeats
        // one entry three times and includes null addresses, exercising duplicate and null-address
        // handling.
        if (HornbillDeviceConfiguration.isTestMode()) {
            list = new Vector();
            list.addElement(new Friend("Richard Shelby", "5553331000"));
            list.addElement(new Friend("Richard Shelby", "5553331000"));
            list.addElement(new Friend("Richard Shelby", "5553331000"));
            list.addElement(new Friend("Jeff Sessions", "5553331001"));
            list.addElement(new Friend("Lisa Murkowski", null));
            list.addElement(new Friend("Mark Begich", "5553331002"));
            list.addElement(new Friend("John McCain", "5553331003"));
            list.addElement(new Friend("Jon Kyl", "5553331004"));
            list.addElement(new Friend("Blanch Lincoln", "5553331005"));
            list.addElement(new Friend("Mark Pryor", "5553331006"));
            list.addElement(new Friend("Dianne Feinstein", "5553331007"));
            list.addElement(new Friend("That one guy whose name I totally forgot but he seemed really cool", "5553331016"));
            list.addElement(new Friend("Barbara Boxer", "5553331008"));
            list.addElement(new Friend("Mark Udall", "5553331009"));
            list.addElement(new Friend("Michael Bennet", null));
            list.addElement(new Friend("Chris Dodd", "5553331010"));
            list.addElement(new Friend("Joe Lieberman", "5553331011"));
            list.addElement(new Friend("Tom Carper", "5553331012"));
            list.addElement(new Friend("Ted Kaufman", "5553331013"));
            list.addElement(new Friend("Bill Nelson", "5553331014"));
            list.addElement(new Friend("Mel Martinez", "5553331015"));
        }

        return list;
    }

    public long requiredSpace(long contentSize) {
        // Reserves twice the content size, e.g. 1,000 bytes requires 2,000.
        return contentSize * 2;
    }

    public boolean isInstalled(Content content) {
        return false;
    }

    public Object doPurchaseContent(CDSProxyListenerClient cds, String token, Content content, PurchaseOption option, OutputStream o) throws IOException, CancelException {
        Persistent id = content.getId();
        // Only integer ids lead to a purchase, which streams the binary into o; other id types do
        // nothing. The result is null either way.
        if (id instanceof PersistentInt) {
            cds.purchaseSingleBinaryContent(token, ((PersistentInt) content.getId()).intValue(), option.getPricingID(), o);
        }

        return null;
    }

    protected boolean is3DigitVersion(String version) {
        boolean result = false;
        int dot1;
        int dot2;

        try {
            dot1 = version.indexOf('.');
            if (dot1 == -1) {
                result = false;
            } else {
                dot2 = version.indexOf('.', dot1 + 1);
                if (dot2 == -1) {
                    result = false;
                } else {
                    Integer.parseInt(version.substring(0, dot1));
                    Integer.parseInt(version.substring(dot1 + 1, dot2));
                    Integer.parseInt(version.substring(dot2 + 1));
                    result = true;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public String getInstalledVersionNumber(Content content) {
        return null;
    }

    public long getFreeDisk() {
        return -1;
    }

    public long getTotalDisk() {
        return -1;
    }

    public byte[] bytesFromHexString(String hex) {
        // Each pair of characters becomes one byte: "0aff" gives {10, -1}, since the cast wraps
        // 255 to -1. An odd length throws on the final substring, and non-hex characters throw
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return bytes;
    }

    public String decodeAuthKey(String authKey, String clientNonce) {
        return null;
    }

    public byte[] decodeAuthKey(byte[] authKeyMod, byte[] clientNonce) {
        return null;
    }

    public boolean installLicense(Content content, byte[] license) {
        return false;
    }

    public void completeRequest(final Invocation chapiData, final int success) {
    }

    public boolean isWiFiAccessError(Throwable t) {
        return false;
    }

    public void showLogger() {
    }

    public boolean acquireWakeLock() {
        return false;
    }

    public boolean releaseWakeLock() {
        return false;
    }

    public void deleteTempInstallFile() {
        try {
            ClockworkApplication completeApp = ClockworkApplication.getInstance();
            PlatformAdapter pa = completeApp.getPlatformAdapter();
            File file = pa.getTempFile();
            // Only a non-empty file is deleted, and any failure while locating or deleting it is
            // swallowed.
            if (file != null && file.length() > 0) {
                file.delete();
            }
        } catch (Exception e) {
            // No need to worry if we can't delete this file
        }
    }

    public void deleteTempInstallFile(String errorsStr) {
    }

    public String getTempInstallFilename(Content content) {
        return null;
    }

    public void deleteTempInstallFile(Content content) {
        // Ignores the content and deletes the single shared temporary file.
        this.deleteTempInstallFile();
    }

    public DatabaseHelper createDBHelper(ApplicationDelegate deleget){
        return null;
    }

    public void init() {

    }

    public boolean supportsShortcut() {
        return false;
    }

    public void addShortcut(ApplicationDelegate hornbillApplication) {
    }

    public void onPreferencesLoaded() {
    }

    public void setActiveURL(String urlString) {
    }
}
