/*
 * Turns each catalog operation into one binary POST to a proxy server and decodes the typed
 * answer. Every public request method packs its arguments into an Object array plus a matching
 * array of wire type codes and calls invokeServer. invokeServer writes a short 1, the int request
 * id and each tagged parameter, then reads a short status followed by either a tagged result, a
 * server error or a failure message. writeObject and readObject keep the tag scheme on both sides,
 * and readObject recurses for nested records and arrays. A status field guarded by statusSync lets
 * other threads pause, resume or cancel a call, and every typed read of ProgressedDataInputStream
 * checks it and counts bytes for getProgress.
 */
package com.sun.cds.shopping.comm;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.network.TransactionPool;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.utils.ShaOneBytes;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;
import com.sun.cds.shopping.proxy.data.AuthenticationResponse;
import com.sun.cds.shopping.proxy.data.Category;
import com.sun.cds.shopping.proxy.data.CategoryData;
import com.sun.cds.shopping.proxy.data.Comment;
import com.sun.cds.shopping.proxy.data.ContentPreview;
import com.sun.cds.shopping.proxy.data.ContentResponse;
import com.sun.cds.shopping.proxy.data.ExtendedAuthenticationResponse;
import com.sun.cds.shopping.proxy.data.HistoryData;
import com.sun.cds.shopping.proxy.data.HistoryResponse;
import com.sun.cds.shopping.proxy.data.IconsAndAdsResponse;
import com.sun.cds.shopping.proxy.data.PartialContentResponse;
import com.sun.cds.shopping.proxy.data.PricingResponse;
import com.sun.cds.shopping.proxy.data.PurchaseResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance holds the cookie store, the session marker, the current response stream and the
 * pause/cancel status, so calls made through the same instance share all of them. pause, resume
 * and cancel take the statusSync lock, which is also the monitor the reading thread waits on while
 * paused.
 */
public class CDSProxyListenerClient
{
    /**
     * Used by login(partnerId, sharedSecret) as the count for both history and bookmarks, with MIN
     * as the start index for both.
     */
    public static final int MAX = 100;
    public static final int MIN = 0;
    /**
     * Sent on every request as the version header, and by the two-argument login as the version
     * parameter of request 22.
     */
    private static String version = "2.0";
    private static final Object[] EMPTY_OBJECTS = new Object[0];
    /**
     * Maps the decimal string of a request id to a name array whose first element is the method
     * name that paramVerbose logs. The remaining entries are not read here, and ids absent from
     * the map log an empty name.
     */
    private static Hashtable paramVerboseHash = new Hashtable();
    
    /**
     * Set by cancel, carried into the CancelException that cancelConnectionCheck throws, and
     * returned by getCancelMsg.
     */
    private String cancelMessage;
    /**
     * Handed to CookieConnector.open on every request, and emptied through
     * CookieConnector.removeCookies on each call until a response body has been opened once.
     */
    public Vector cookieStore = new Vector();
    /**
     * Last value returned by getProgress. -1 means there is no progress to report, and
     * invokeServer resets it to -1 after a successful call.
     */
    private float prevProgress = -1;

    static {
        paramVerboseHash.put("2", new String[]{"getSearchContent", "searchString", "authKey", "start", "numResults", "sortString"});
        paramVerboseHash.put("4", new String[]{"getContentPreview", "authKey", "contentId", "previewIndicesInContent", "width", "height"});
        paramVerboseHash.put("5", new String[]{"getContentWithUpdates", "authKey", "contentIds", "versions"});
        paramVerboseHash.put("6", new String[]{"getHistory", "authKey", "start", "numResults", "sortString"});
        paramVerboseHash.put("7", new String[]{"getRootCategories", "authKey"});
        paramVerboseHash.put("13", new String[]{"getBookMarks", "authKey", "start", "numResults"});
        paramVerboseHash.put("14", new String[]{"tellAFriend", "authkey", "friendsNumber", "message", "contentID"});
        paramVerboseHash.put("15", new String[]{"purchase", "authKey", "contentId", "pid", "returnOnlyJadFile"});
        paramVerboseHash.put("16", new String[]{"addBookMark", "authKey", "contentID"});
        paramVerboseHash.put("17", new String[]{"removeBookMark", "authKey", "ContentID"});
        paramVerboseHash.put("18", new String[]{"getIconsForContentIDs", "authKey", "contentIdArray", "iconsize"});
        paramVerboseHash.put("19", new String[]{"confirmDownload", "authKey", "contentId"});
        paramVerboseHash.put("21", new String[]{"getContentByID", "authkey", "contentID"});
        paramVerboseHash.put("22", new String[]{"login", "msisdn", "version", "deviceId", "locale", "additionalParams"});
        paramVerboseHash.put("23", new String[]{"getSortedSubCategoryDataAndAds", "categoryId", "authKey", "start", "numResults", "sortString", "lightweightResults", "returnAds"});
        paramVerboseHash.put("26", new String[]{"setRating", "authKey", "classId", "rating"});
        paramVerboseHash.put("27", new String[]{"flagInappropriate", "authKey", "classId", "flag"});
        paramVerboseHash.put("28", new String[]{"flagProblematic", "authKey", "classId", "flag"});
        paramVerboseHash.put("29", new String[]{"downloadFailed"});
        paramVerboseHash.put("30", new String[]{"purchaseSingleBinaryContent"});
        paramVerboseHash.put("42", new String[]{"purchaseWithoutBinary"});
        paramVerboseHash.put("43", new String[]{"getLicense", "hash", "MDN", "MEID", "keyword"});
        paramVerboseHash.put("44", new String[]{"getHistoryByKeyword"});
    }
    
    /**
     * Only whether it is null matters. It is null until invokeServer first opens a response body,
     * then holds a fixed marker, so the cookie store is cleared only on calls made before that
     * point.
     */
    private String sessionCookie;
    HttpConnection connection; 
    /**
     * Response stream of the current or last call. getProgress reads it from any thread, and
     * cancelConnectionCheck closes and clears it on cancellation.
     */
    ProgressedDataInputStream input;
    /**
     * Content length reported for the last response. readSize uses it as an upper bound for array
     * counts when it is positive, and it is the first denominator for progress.
     */
    private long responseLength;

    /**
     * serverSSLURL may be null; in that case the eleven-argument login posts to serverURL instead
     * of the secure URL.
     */
    public CDSProxyListenerClient(PlatformAdapter adapter, String serverURL, String serverSSLURL)
    {
        super();
        this.adapter = adapter;
        this.serverURL = serverURL;
        this.serverSSLURL = serverSSLURL;
    }

    /**
     * Fetches fresh records for the given content ids. The reply is cast to
     * PartialContentResponse[], so a reply with any other tag makes the cast throw
     * ClassCastException.
     */
    public PartialContentResponse[] getContentWithUpdates(String authKey, int[] contentIds, String[] versions) throws IOException, CDSException, CancelException {
        // 5
        Object[] parameters = new Object[]{authKey, contentIds, versions};
        HLogger.info("getContentWithUpdates authKey=***");
        // The last argument lists one wire type code per parameter, in the same order: 10 for a
        // string, 17 for an int[] and 21 for a String[], as writeObject encodes them. The two
        // arrays must stay the same length and in the same order.
        return (PartialContentResponse[])invokeServer(5, parameters, new int[]{10, 17, 21});
    }

    /**
     * start and numResults become tagged ints (18) and sortString a tagged string (10). A null
     * sortString is sent as the null tag -1 rather than failing, because writeObject checks for
     * null before looking at the code.
     */
    public HistoryResponse getHistory(String authKey, int start, int numResults, String sortString) throws IOException, CDSException, CancelException {
        // 6
        Object[] parameters = new Object[]{authKey, new Integer(start), new Integer(numResults), sortString};
        HLogger.info("getHistory authKey=***");
        return (HistoryResponse)invokeServer(6, parameters, new int[]{10, 18, 18, 10});
    }

    /**
     * Void requests like this one ignore whatever result invokeServer returns. Success is only the
     * absence of an exception, and a server status 3 still raises CDSException.
     */
    public void delete(String authKey, int contentId) throws IOException, CDSException, CancelException {
        // 1
        Object[] parameters = new Object[]{authKey, new Integer(contentId)};
        HLogger.info("delete authKey=***");
        invokeServer(1, parameters, new int[]{10, 18});
    }

    /**
     * The session key is the only argument. The cookie store and the session marker of this
     * instance are left unchanged.
     */
    public void logout(String authKey) throws IOException, CDSException, CancelException {
        // 11
        Object[] parameters = new Object[]{authKey};
        int[] paramIDs = {10};
        HLogger.info("logout authKey=***");
        invokeServer(11, parameters, paramIDs);
    }

    /**
     * previewIndicesInContent is sent as a length-prefixed int[]. A null array goes out as the
     * null tag, not as an empty array.
     */
    public ContentPreview[] getContentPreview(String authKey, int contentId, int[] previewIndicesInContent, int width, int height) throws IOException, CDSException, CancelException {
        HLogger.info("getContentPreview authKey=***");
        Object[] parameters = new Object[]{authKey, new Integer(contentId), previewIndicesInContent, new Integer(width), new Integer(height)};
        return (ContentPreview[])invokeServer(4, parameters, new int[]{10, 18, 17, 18, 18});
    }
    
    /**
     * Uses request 40 and selects previews by targetType instead of by indices. width and height
     * still go as ints and targetType as a string.
     */
    public ContentPreview[] getContentPreview(String authKey, int contentId, int width, int height, String targetType) throws IOException, CDSException, CancelException {
        Object[] parameters = new Object[]{authKey, new Integer(contentId), new Integer(width), new Integer(height), targetType};
        HLogger.info("getContentPreview 2 authKey=***");
        return (ContentPreview[])invokeServer(40, parameters, new int[]{10, 18, 18, 18, 10});
    }
    
    /**
     * The reply must decode as a Category[] (tag 4), whose elements are untagged Category records.
     */
    public Category[] getRootCategories(String authKey) throws IOException, CDSException, CancelException
    {
        Object[] parameters = new Object[] { authKey};
        HLogger.info("getRootCategories authKey=***");
        int[] paramIDs = {10};        
        return (Category[]) invokeServer(7, parameters, paramIDs);
    }

    /**
     * categoryId is sent first, ahead of authKey, unlike most requests here. The reply is a
     * CategoryData record (tag 2).
     */
    public CategoryData getSortedCategoryData(int categoryId, String authKey, int start, int numResults, String sortString) throws IOException, CDSException, CancelException {
        // 3
        Object[] parameters = new Object[]{new Integer(categoryId), authKey, new Integer(start), new Integer(numResults), sortString};
        HLogger.info("getSortedCategoryData authKey=***");
        return (CategoryData)invokeServer(3, parameters, new int[]{18, 10, 18, 18, 10});
    }

    /**
     * searchString goes first, then authKey; both are tagged strings (10).
     */
    public CategoryData getSearchContent(String searchString, String authKey, int start, int numResults, String sortString) throws IOException, CDSException, CancelException {
        // 2
        Object[] parameters = new Object[]{searchString, authKey, new Integer(start), new Integer(numResults), sortString};
        HLogger.info("getSearchContent authKey=***");
        return (CategoryData)invokeServer(2, parameters, new int[]{10, 10, 18, 18, 10});
    }

    /**
     * Decodes as CategoryData like the browse requests, with start and count sent as ints.
     */
    public CategoryData getGiftsReceived(String authKey, int start, int numResults) throws IOException, CDSException, CancelException {
        // 12
        Object[] parameters = new Object[]{authKey, new Integer(start), new Integer(numResults)};
        HLogger.info("getGiftsReceived authKey=***");
        return (CategoryData)invokeServer(12, parameters, new int[]{10, 18, 18});
    }

    public CategoryData getBookMarks(String authKey, int start, int numResults, String sortString) throws IOException, CDSException, CancelException {
        // 13
        Object[] parameters = new Object[]{authKey, new Integer(start), new Integer(numResults), sortString};
        HLogger.info("getBookMarks authKey=***");
        return (CategoryData)invokeServer(13, parameters, new int[]{10, 18, 18, 10});
    }

    /**
     * Declares only IOException and CancelException although invokeServer can throw CDSException.
     * Java allows this only because CDSException is either unchecked or a subclass of one of the
     * declared types.
     */
    public void tellAFriend(String authkey, String friendsNumber, String message, int contentID) throws IOException, CancelException {
        // 14
        HLogger.info("tellAFriend authKey=***");
        Object[] parameters = new Object[]{authkey, friendsNumber, message, new Integer(contentID)};
        invokeServer(14, parameters, new int[]{10, 10, 10, 18});
    }

    /**
     * returnOnlyJadFile travels as a boolean (14). The reply's three byte arrays are read into
     * memory unless the calling thread has registered a destination stream.
     */
    public PurchaseResponse purchase(String authKey, int contentId, int pid, boolean returnOnlyJadFile) throws IOException, CDSException, CancelException {
        // 15
        HLogger.info("purchase authKey=***");
        Object[] parameters = new Object[]{authKey, new Integer(contentId), new Integer(pid), new Boolean(returnOnlyJadFile)};
        return (PurchaseResponse)invokeServer(15, parameters, new int[]{10, 18, 18, 14});
    }

    public void addBookMark(String authKey, int contentID) throws IOException, CDSException, CancelException {
        // 16
        HLogger.info("addBookMark authKey=***");
        Object[] parameters = new Object[]{authKey, new Integer(contentID)};
        invokeServer(16, parameters, new int[]{10, 18});
    }

    /**
     * addBookMark and removeBookMark send the same two-field frame and differ only in request id,
     * 16 versus 17.
     */
    public void removeBookMark(String authKey, int ContentID) throws IOException, CDSException, CancelException {
        // 17
        HLogger.info("removeBookMark authKey=***");
        Object[] parameters = new Object[]{authKey, new Integer(ContentID)};
        invokeServer(17, parameters, new int[]{10, 18});
    }

    /**
     * iconsize is boxed as a Short and sent with code 22, a two-byte value. The reply is a
     * byte[][] (tag 25) with one tagged byte array per icon, so an entry can come back as null.
     */
    public byte[][] getIconsForContentIDs(String authKey, int[] contentIdArray, short iconsize) throws IOException, CDSException, CancelException {
        // 18
        HLogger.info("getIconsForContentIDs authKey=***");
        Object[] parameters = new Object[]{authKey, contentIdArray, new Short(iconsize)};
        return (byte[][])invokeServer(18, parameters, new int[]{10, 17, 22});
    }

    public void confirmDownload(String authKey, int contentId) throws IOException, CDSException, CancelException {
        // 19
        HLogger.info("confirmDownload authKey=***");
        Object[] parameters = new Object[]{authKey, new Integer(contentId)};
        invokeServer(19, parameters, new int[]{10, 18});
    }

    /**
     * Request 20 returns a byte[][] that is decoded element by element, like the icon list.
     */
    public byte[][] purchaseBlackberry(String authKey, int contentId, int pid) throws IOException, CDSException, CancelException {
        // 20
        HLogger.info("purchaseBlackberry authKey=***");
        Object[] parameters = new Object[]{authKey, new Integer(contentId), new Integer(pid)};
        return (byte[][])invokeServer(20, parameters, new int[]{10, 18, 18});
    }

    public ContentResponse getContentByID(String authkey, int contentID) throws IOException, CDSException, CancelException {
        // 21
        HLogger.info("getContentByID authKey=***");
        Object[] parameters = new Object[]{authkey, new Integer(contentID)};
        return (ContentResponse)invokeServer(21, parameters, new int[]{10, 18});
    }

    /**
     * additionalParameters is sent as an Object[] (36), so each element is tagged by its runtime
     * class: hashValue as byte[] (12), the four Integers as ints (18) and the two Booleans as
     * booleans (14). Here version is the parameter, not the static field.
     */
    public ExtendedAuthenticationResponse login(byte[] hashValue, String msisdn, String version, String deviceId, String locale, int startHistory, int numHistory, int startBookmarks, int numBookmarks, boolean returnRoots, boolean returnHistory) throws IOException, CDSException, CancelException {
        // 22
        Object[] additionalParameters = new Object[]{hashValue, new Integer(startHistory), new Integer(numHistory), new Integer(startBookmarks), new Integer(numBookmarks), new Boolean(returnRoots), new Boolean(returnHistory)};
        Object[] parameters = new Object[]{msisdn, version, deviceId, locale, additionalParameters};
        int[] paramIDs = new int[]{10, 10, 10, 10, 36};
        // Uses serverSSLURL only when one was configured; otherwise useSSL is false and the
        // request goes to serverURL.
        return (ExtendedAuthenticationResponse)invokeServer(22, parameters, paramIDs, (serverSSLURL != null));
    }

    /**
     * Logs in as this phone: the hash is SHA-1 of partner id + secret + MSISDN + network time in
     * units of 10^6 ms + device id, and the answer carries the roots, history and bookmarks.
     */
    public ExtendedAuthenticationResponse login(String partnerId, String sharedSecret) throws IOException, CDSException, CancelException {
        // The stored phone number takes priority; a missing or empty one falls back to the
        // adapter's MSISDN.
        String msisdn = Preferences.getInstance().getPhoneNumber();
        if (msisdn == null || msisdn.length() == 0) {
            msisdn = adapter.getMSISDN();
        }
        String deviceId = adapter.getESN();
        // Example: a network time of 1234567890123 becomes the string "1234567". The division
        // truncates, so every time within the same million-unit window yields the same hash input.
        String seconds = Long.toString(adapter.getNetworkTime() / 1000000);
        // getBytes uses the platform default charset, so non-ASCII input changes the digest with
        // that charset. Any change to the concatenation order also changes the digest.
        byte[] data = (partnerId + sharedSecret + msisdn + seconds + deviceId).getBytes();
        ShaOneBytes sha = new ShaOneBytes();
        sha.update(data, 0, data.length);
        // Requests history and bookmarks starting at index 0 with a count of 100 each, sets both
        // flags to true and passes the UI locale.
        return login(sha.digest(), msisdn, version, deviceId, UiManager.getLocale(), MIN, MAX, MIN, MAX, true, true);
    }

    /**
     * The two trailing booleans are each sent as code 14 after the sort string.
     */
    public CategoryData getSortedSubCategoryDataAndAds(int categoryId, String authKey, int start, int numResults, String sortString, boolean lightweightResults, boolean returnAds) throws IOException, CDSException, CancelException {
        // 23
        Object[] parameters = new Object[]{new Integer(categoryId), authKey, new Integer(start), new Integer(numResults), sortString, new Boolean(lightweightResults), new Boolean(returnAds)};
        HLogger.info("getSortedSubCategoryDataAndAds authKey=***");
        return (CategoryData)invokeServer(23, parameters, new int[]{18, 10, 18, 18, 10, 14, 14});
    }

    /**
     * contentIdArray and contentIDs are two separate int[] parameters. The reply is an
     * IconsAndAdsResponse (tag 30) holding a byte[][] of icons and a ContentPreview[] of ads.
     */
    public IconsAndAdsResponse getIconsAndAdsForContentIDs(String authKey, int[] contentIdArray, short iconsize, int[] contentIDs, int adWidth, int adHeight) throws IOException, CDSException, CancelException {
        // 24
        HLogger.info("getIconsAndAdsForContentIDs authKey=***");
        Object[] parameters = new Object[]{authKey, contentIdArray, new Short(iconsize), contentIDs, new Integer(adWidth), new Integer(adHeight)};
        return (IconsAndAdsResponse)invokeServer(24, parameters, new int[]{10, 17, 22, 17, 18, 18});
    }

    /**
     * rating is sent as a two-byte short (22); classId is sent as a four-byte int.
     */
    public void setRating(String authKey, int classId, short rating) throws IOException, CDSException, CancelException {
        // 26
        Object[] parameters = new Object[]{authKey, new Integer(classId), new Short(rating)};
        HLogger.info("setRating authKey=***");
        invokeServer(26, parameters, new int[]{10, 18, 22});
    }

    /**
     * flagInappropriate and flagProblematic share the string, int and boolean frame and differ
     * only in request id.
     */
    public void flagInappropriate(String authKey, int classId, boolean flag) throws IOException, CDSException, CancelException {
        // 27
        Object[] parameters = new Object[]{authKey, new Integer(classId), new Boolean(flag)};
        HLogger.info("flagInappropriate authKey=***");
        invokeServer(27, parameters, new int[]{10, 18, 14});
    }

    public void flagProblematic(String authKey, int classId, boolean flag) throws IOException, CDSException, CancelException {
        // 28
        Object[] parameters = new Object[]{authKey, new Integer(classId), new Boolean(flag)};
        HLogger.info("flagProblematic authKey=***");
        invokeServer(28, parameters, new int[]{10, 18, 14});
    }

    public void downloadFailed(String authKey, int contentId) throws IOException, CDSException, CancelException {
        // 29
        Object[] parameters = new Object[]{authKey, new Integer(contentId)};
        HLogger.info("downloadFailed authKey=***");
        invokeServer(29, parameters, new int[]{10, 18});
    }

    /**
     * Streams a single binary payload into dataDestination instead of returning it. string is
     * parsed as the third int parameter.
     */
    public void purchaseSingleBinaryContent(String authKey, int contentId, String string, OutputStream dataDestination) throws IOException,
                                                                                                                               CDSException,
                                                                                                                               CancelException {
        // 30
        HLogger.info("purchaseSingleBinaryContent authKey=***");
        Integer i = new Integer(0);
        try {
            // A null or non-numeric string leaves the value at 0, because Integer.parseInt throws
            // NumberFormatException in both cases.
            i = new Integer(Integer.parseInt(string));
        }
        catch (NumberFormatException ignored) {
        }
        Object[] parameters = new Object[]{authKey, new Integer(contentId), i};
        // Registering the destination and the current thread makes the byte[] branch of readObject
        // write the payload to dataDestination in 4096-byte chunks and return an Integer count.
        // invokeServer's finally block then passes this stream to Utils.close.
        byteArrayReturnStream = dataDestination;
        byteArrayStreamThread = Thread.currentThread();
        Object purchase_data = invokeServer(30, parameters, new int[]{10, 18, 18});
        // A null result comes either from a null tag sent by the server or from a decoding
        // exception that invokeServer catches before returning null. Both cases surface here as a
        // CDSException with code "100".
        if (purchase_data == null)
            throw new CDSException("Returing NULL from the server", "100");
        
        byteArrayReturnStream = null;
        byteArrayStreamThread = null;
    }
    
    /**
     * classId goes as a long (15). sortType and sortOrder are copied into new String objects
     * first, so a null for either throws NullPointerException in the String constructor instead of
     * going out as the null tag.
     */
    public Comment[] getComments(long classId, String sortType, 
                                 String sortOrder, int from, int to, String authKey) throws IOException, 
                                                                                            CDSException, 
                                                                                            CancelException {
        // 33
        HLogger.info("getComments authKey=***");
        Object[] parameters = new Object[] { new Long(classId), new String(sortType),
                                             new String(sortOrder), new Integer(from), new Integer(to), authKey };
        Comment[] result = (Comment[]) invokeServer(33, parameters, new int[] {
                                                                 15, 10, 10, 18, 18, 10 });
        return result;
    }

    public long makeComment(long classid, String title, String message, String authKey) throws IOException, 
                                                                          CDSException, 
                                                                          CancelException {
        // 34
        HLogger.info("makeComment authKey=***");
        Object[] parameters = new Object[] { new Long(classid), new String(title), new String(message), authKey };
        // The reply must be a tagged long. Casting to Long and calling longValue produce the
        // returned number, and a null reply throws NullPointerException.
        return ((Long)invokeServer(34, parameters, new int[] { 15, 10, 10, 10 })).longValue();
    }

    public Comment getComment(long classId, long commentId, String authKey) throws IOException,
                                                                                          CDSException, CancelException {
        // 35
        Object[] parameters = new Object[] { new Long(classId), new Long(commentId), authKey };
        HLogger.info("getComment authKey=***");
        return (Comment)invokeServer(35, parameters, new int[] {15, 15, 10});
    }

    /**
     * Identifies the comment by classId alone, sent as a long, together with the session key.
     */
    public void deleteComment(long classId, String authKey) throws IOException,
                                                                                          CDSException, CancelException {
        // 36
        Object[] parameters = new Object[] { new Long(classId), authKey };
        HLogger.info("deleteComment authKey=***");
        invokeServer(36, parameters, new int[] {15, 10});
    }

    public void flagCommentInappropriate(long classId, long commentId, String authKey) throws IOException,
                                                                                          CDSException, CancelException {
        // 37
        HLogger.info("flagCommentInappropriate authKey=***");
        Object[] parameters = new Object[] { new Long(classId), new Long(commentId), authKey };
        // The comment is addressed by the pair of classId and commentId, both sent as longs (15).
        invokeServer(37, parameters, new int[] {15, 15, 10});
    }

    public void flagCommentUseful(long classId, long commentId, boolean isUseful, String authKey) throws IOException,
                                                                                          CDSException, CancelException {
        // 38
        HLogger.info("flagCommentUseful authKey=***");
        Object[] parameters = new Object[] { new Long(classId), new Long(commentId),
                                             new Boolean(isUseful), authKey };
        invokeServer(38, parameters, new int[] {15, 15, 14, 10});
    }
    
    public Category[] searchCategory(String authKey, int categoryId, String searchString) throws IOException,
                                                                                          CDSException, CancelException {
        // 39
        HLogger.info("searchCategory authKey=***");
        // searchString is copied into a new String, so a null value throws NullPointerException
        // before anything is sent.
        Object[] parameters = new Object[] { authKey, new Integer(categoryId), new String(searchString) };
        return (Category[])invokeServer(39, parameters, new int[] {10, 18, 10});
    }

    public CategoryData alsoBought(String authKey, int classId, int start, int numResults, String sortString) throws IOException,
                                                                                          CDSException, CancelException {
        // 41
        HLogger.info("alsoBought authKey=***");
        Object[] parameters = new Object[] {authKey, new Integer(classId), new Integer(start), new Integer(numResults), sortString};
        // Same paging shape as the browse requests, with classId in second place, and the reply
        // decodes as CategoryData.
        return (CategoryData)invokeServer(41, parameters, new int[] {10, 18,18, 18, 10});
    }
    
    public Boolean purchaseWithoutBinary(String authKey, int contentId, int pid) throws IOException, CancelException {
        //42
        Object[] parameters = new Object[] { authKey, new Integer(contentId), new Integer(pid) };
        HLogger.info("purchaseWithoutBinary authKey=***");
        // Returns the server's Boolean unchanged, so the result is null when the server sends the
        // null tag.
        return (Boolean)invokeServer(42, parameters, new int[] {10, 18, 18});
    }

    public byte[] getLicense(byte[] hashValue, String MDN, String MEID, String keyword) throws IOException, CDSException, CancelException {
        //43
        Object[] parameters = new Object[] { hashValue,  MDN, MEID, keyword };
        // hashValue goes as a length-prefixed byte[] (12). No session key is sent, and the reply
        // is cast to a plain byte array.
        return (byte [])invokeServer(43, parameters, new int[] {12, 10, 10, 10});
    } 

    public HistoryData getHistoryByKeyword(String authKey,String keyword) throws IOException, CDSException, CancelException {
       // 44
       HLogger.info("getHistoryByKeyword authKey=***");
       Object[] parameters = new Object[]{authKey,keyword};
       // The reply is cast to a single HistoryData, so it must arrive as a tagged record (tag 20).
       return (HistoryData)invokeServer(44, parameters, new int[]{10, 10});
    }

    public byte[] getLicense(String authKey, String MDN, String MEID, String keyword) throws IOException, CDSException, CancelException {
        //45
        HLogger.info("getLicense authKey=***");
        Object[] parameters = new Object[] { authKey, MDN, MEID, keyword };
        // Same shape as request 43, but request 45 sends authKey as a string in place of the hash
        // bytes.
        return (byte[])invokeServer(45, parameters, new int[] { 10, 10, 10, 10});
    }
    
    private Object invokeServer(int requestID, Object[] parameters, int[] paramIDs) throws IOException, CancelException {
        // Plain requests always go to serverURL; only the eleven-argument login can ask for the
        // secure URL.
        return invokeServer(requestID, parameters, paramIDs, false);
    }

    /**
     * Performs one complete round trip and returns the decoded result, or null when decoding
     * threw. Status 3 becomes a CDSException built from an error code and a message read in that
     * order, and any other non-success status becomes an IOException carrying the server's text.
     * The finally block releases the input stream, a stream registered by this thread, the output
     * and the connection on every exit.
     */
    private Object invokeServer(int requestID, Object[] parameters, int[] paramIDs, boolean useSSL) throws IOException, CancelException {
        HttpConnection connection = null;
        DataOutputStream output = null;
        ProgressedDataInputStream localInput = null;
        boolean consistent = false;
        try {
            // changing the status to STARTED
            synchronized(statusSync) {
                // Setting STARTED here also clears a pause or cancellation left over from an
                // earlier call. A cancel therefore only affects a request that is running or that
                // reaches its next check afterwards.
                status = STARTED;
            }

            String userAgent = null;

            if (userAgent == null || userAgent.equals("null")) {
                // The user agent comes from the application property named UserAgent.
                userAgent = HornbillApplication.getApplicationDelegate().getApplicationProperty("UserAgent");
            }
            HLogger.info("Network", "UserAgent=["+userAgent+"]");
            // In logging or simulator builds, a non-empty override from Preferences replaces the
            // user agent.
            if(DeviceConfiguration.showLogging() || DeviceConfiguration.isSimulator()) {
            	String newAgent = Preferences.getInstance().getUserAgentOverride();
            	if(newAgent!=null && newAgent.length() > 0) {
            		HLogger.info("Forcing user agent to "+newAgent+" from "+userAgent);
            		userAgent = newAgent;
            	}
            }
            
            // Counted before the first cancel check, so a cancelled attempt is still counted as a
            // transaction.
            TransactionPool.totalTransactions++;
        	// First cancellation point: a cancel issued before any connection exists throws
        	// CancelException before anything is sent.
        	cancelConnectionCheck();
			// check if the status is PAUSED, if so wait 
            pauseReadCheck();
            String url = serverURL;
            if (useSSL) url = serverSSLURL;
            
            connection = CookieConnector.open(adapter, url, cookieStore); 
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Accept", "application/octet-stream");
            
            if (userAgent != null) connection.setRequestProperty("user-agent", userAgent); 
            connection.setRequestProperty("version", version); 
            // While no response body has been opened on this instance, the store is emptied on
            // each call, after the connection has been opened.
            if( sessionCookie == null) //first time
                CookieConnector.removeCookies(cookieStore);

            paramVerbose(requestID, parameters, paramIDs, url);
            output = connection.openDataOutputStream();
            // Request frame: the short 1, the int request id, then each parameter as a tagged
            // value. For logout this is two bytes of 1, four bytes of 11, then tag 10 followed by
            // the key in modified UTF-8.
            output.writeShort(1);
            output.writeInt(requestID);
            // paramIDs is read in step with parameters, so a shorter type array throws
            // ArrayIndexOutOfBoundsException before the output is closed.
            for (int index = 0; index < parameters.length; index++) {
                writeObject(output, parameters[index], paramIDs[index]);
            }
            // Closing the output ends the request body; the response code is read only after that.
            output.close();
            
            int response;
            try {
                // Any IOException here is replaced by a new one whose message names serverURL; the
                // original exception is not kept.
                response = connection.getResponseCode();
            }
            catch (IOException e) {
            	throw new IOException("No response from " + serverURL);
            }
            // Only HTTP 200 is accepted. Anything else, including other 2xx codes, becomes an
            // IOException with a message such as "404 Not Found".
            if (response != 200) {
                throw new IOException(response + " " + connection.getResponseMessage());
            }
            // When the reported length is zero or negative, readSize applies only its negative
            // check.
            responseLength = connection.getLength();
            TransactionPool.totalDownloaded += responseLength;
        		// Second cancellation and pause point, after the server has answered but before
        		// the body is read.
        		cancelConnectionCheck();
            // check if the status is PAUSED, if so wait 
            pauseReadCheck();
            try {
                // Any failure while reading or storing the date is ignored, so a missing or
                // malformed Date header cannot fail the call.
                connection.getDate();
                String dateStr = connection.getHeaderField("Date");
                HLogger.info("CDSProxyListenerClient.invokeServer(): Date header: " + dateStr);  
                long lastNetworkTime = connection.getHeaderFieldDate( "Date", 0);
                // getHeaderFieldDate returns the default 0 when the header is absent, so 0 is
                // treated as having no date.
                if( lastNetworkTime != 0) {
                    HornbillPlatformAdapter.getInstance().setLastNetworkTime(lastNetworkTime);
                }
            } catch (Exception e) {
                // ignore ...
            }
            
            // The stream is stored in the field as well as in the local, so getProgress and
            // cancelConnectionCheck on other threads see the active stream. The local is the copy
            // this method closes.
            input = new ProgressedDataInputStream(connection.openDataInputStream());
            localInput = input;
            // The total response length is the first progress denominator; a byte array in the
            // body later replaces it with the array's own size.
            localInput.setLength(responseLength);

            // some cookies stuff - syncing between the connections
            sessionCookie = "not first time";

            // The session marker is set before this status is read, so a call ending in a server
            // error still stops further cookie clearing. Status 1 means a tagged result follows, 3
            // means a code string and a message string follow, and any other value is followed by
            // one failure string.
            short errorCode  = localInput.readShort();
            if (errorCode == 1) { // ok
              Object result = null;
              try {
                  // A decoding failure, including a ClassCastException from a nested cast, is
                  // caught here and leaves result null. If this thread registered a destination
                  // stream, that stream is closed immediately.
                  result = readObject(localInput);
              } catch (Exception e) {
                  if(byteArrayStreamThread == Thread.currentThread()) {
                      Utils.close(byteArrayReturnStream);
                  }
              }
              // Last cancellation point after decoding. A cancel that arrived while the body was
              // being read still throws here, and the decoded result is discarded.
              cancelConnectionCheck();
				// check if the status is PAUSED, if so wait 
                pauseReadCheck();
              
              // The locals are set to null after closing, so the finally block gets null for them,
              // and consistent keeps it from closing the input a second time.
              localInput.close();
              connection.close();
              consistent = true;
              localInput = null;
              connection = null;
              // returning the initial values
              prevProgress = -1;
              return result;
          }
          if (errorCode == 3) { // CdsException
                // The error code is read before the message, but the CDSException constructor
                // takes the message first and the code second.
                String cdsError = localInput.readUTF();
                String cdsMessage = localInput.readUTF();
                CDSException e = new CDSException(cdsMessage, cdsError);
                throw e;
            } else {
                throw new IOException(localInput.readUTF());
            }        
        }
        finally {
            // On any failure path the input is closed here; consistent keeps the success path from
            // closing it twice.
            if (!consistent && localInput != null) {
                localInput.close();
            }
            // A destination stream is released on every exit, success included, whenever this
            // thread is the one that registered it.
            if(byteArrayStreamThread == Thread.currentThread()) {
                Utils.close(byteArrayReturnStream);
            }
            Utils.close(output);
            Utils.close(connection);
        }
        
    }
    
    /**
     * Writes a two-byte tag, then the value in DataOutputStream big-endian form; a null of any
     * type becomes tag -1 with no body. Arrays carry an int count, so int[] {7, 9} becomes tag 17,
     * count 2 and the two ints, 14 bytes in all. The id chooses the encoding and the value is cast
     * to match it, so a value of the wrong class throws ClassCastException, and an id outside
     * these cases throws IllegalArgumentException.
     */
    private void writeObject(DataOutputStream out, Object value, int id) throws IOException {
        if (value == null) {
            out.writeShort(-1);
        }
        else {
            switch (id) {
                case 18 : { // int
                    out.writeShort(18);
                    out.writeInt(((Integer)value).intValue());
                    break;
                }
                case 13 : { // byte
                    out.writeShort(13);
                    out.writeByte(((Byte)value).byteValue());
                    break;
                }
                case 14 : { // boolean
                    out.writeShort(14);
                    out.writeBoolean(((Boolean)value).booleanValue());
                    break;
                }
                case 22 : { // short
                    out.writeShort(22);
                    out.writeShort(((Short)value).shortValue());
                    break;
                }
                case 15 : { // long
                    out.writeShort(15);
                    out.writeLong(((Long)value).longValue());
                    break;
                }
                case 10 : { // string
                    out.writeShort(10);
                    // writeUTF writes a two-byte length followed by modified UTF-8, so a string
                    // whose encoding exceeds 65535 bytes throws UTFDataFormatException.
                    out.writeUTF((String)value);
                    break;
                }      
                case 12 : { // byte[]
                    out.writeShort(12);
                    byte[] bytes = (byte[])value;
                    out.writeInt(bytes.length);
                    out.write(bytes, 0, bytes.length);
                    break;
                }
                case 17 : { // int[]
                    out.writeShort(17);
                    int[] ints = (int[])value;
                    out.writeInt(ints.length);
                    for (int i = 0; i < ints.length; i++) {
                        out.writeInt(ints[i]);
                    }
                    break;
                }
                case 21 : { // String[]
                    out.writeShort(21);
                    String[] strings = (String[])value;
                    out.writeInt(strings.length);
                    for (int i = 0; i < strings.length; i++) {
                        // Each element is written as a full tagged string, so a null element
                        // becomes tag -1 inside the array.
                        writeObject(out, strings[i], 10);
                    }
                    break;
                }
                case 36 : { // Object[]
                    out.writeShort(36);
                    Object[] objects = (Object[])value;
                    out.writeInt(objects.length);
                    for (int i = 0; i < objects.length; i++) {
                        // Element codes come from the runtime class, so only byte[], Integer,
                        // Boolean and String elements are accepted; a Long or Short element throws
                        // IllegalArgumentException.
                        Object object = objects[i];
                        if (object instanceof byte[]) {
                            writeObject(out, object, 12);
                        }
                        else if (object instanceof Integer) {
                            writeObject(out, object, 18);
                        }
                        else if (object instanceof Boolean) {
                            writeObject(out, object, 14);
                        }
                        else if (object instanceof String) {
                            writeObject(out, object, 10);
                        }
                        else {
                            throw new IllegalArgumentException("Unsupported parameter type in Object[]: " + object.getClass());
                        }
                    }
                    break;
                }
                default : {
                    throw new IllegalArgumentException("Unsupported parameter type: " + value.getClass());
                }
            }
        }                        
    }

    // thread that is attempting to read bytes into byteArrayReturnStream
    protected volatile Thread byteArrayStreamThread = null;
    // stream into which to write bytes
    protected volatile OutputStream byteArrayReturnStream = null;
    
    private Object readObject(ProgressedDataInputStream in) throws IOException, CancelException {
        // Reads the tag from the stream first, then the value it names.
        return readObject(in, -1);
    }

    // every array element takes at least one byte of the response body
    private int readSize(ProgressedDataInputStream in) throws IOException, CancelException {
        // Example: with responseLength 500, a count of 800 is rejected. With a length of 0 or
        // less, only negative counts are rejected.
        int size = in.readInt();
        if (size < 0 || (responseLength > 0 && size > responseLength)) {
            throw new IOException("Invalid array size in response: " + size);
        }
        return size;
    }

    /**
     * A type of -1 means the value describes itself and its tag is read first. Any other type
     * means the caller already knows the layout and the value has no tag on the wire; arrays read
     * their elements this way and records read fixed fields this way. Records are decoded field by
     * field in a fixed order that must match the server's writer, with primitive fields read raw
     * and object fields read tagged. A tag of -1 from the stream returns null, and an unknown type
     * throws IllegalArgumentException.
     */
    private Object readObject(ProgressedDataInputStream in, int type) throws IOException, CancelException {
        if (type == -1) {
            type = in.readShort();
        }
        
        switch (type) {
            case -1 : { // null
                return null;
            }
            case 18 : { // int
                return new Integer(in.readInt());
            }
            case 13 : { // byte
                return new Byte(in.readByte());
            }
            case 14 : { // boolean
                return new Boolean(in.readBoolean());
            }
            case 15 : { // long
                return new Long(in.readLong());
            }
            case 10 : { // string
                return in.readUTF(); 
            }
            case 12 : { // byte[]
                // when a destination stream is registered for this thread, the bytes go there instead of into memory
                if( byteArrayReturnStream != null && byteArrayStreamThread == Thread.currentThread()) {
                    int bytebufferSize = 1024*4;
                    //calculate the length by using the data size header
                    int totalsize = in.readInt();
                    HLogger.info("CDSProxyListenerClient - reported size of byte array: "+totalsize);
                    // From here on, progress is measured against the array size, while the byte
                    // counter keeps the bytes already read from the response.
                    in.setLength(totalsize);
                    byte[] cbuffer = new byte[bytebufferSize];
                    int totalBytesRead=0;
                    while (totalBytesRead < totalsize) {
                        int bytesRead= in.readBytes(cbuffer,0,bytebufferSize);
                        byteArrayReturnStream.write(cbuffer, 0, bytesRead);
                        byteArrayReturnStream.flush();
                        totalBytesRead += bytesRead;
                    }
                    HLogger.info("CDSProxyListenerClient - byte array downloaded. "+totalBytesRead+" bytes read");
                    // Callers receive an Integer count in place of the array, so a record field
                    // that casts this value to byte[] throws ClassCastException;
                    // purchaseSingleBinaryContent only checks the result for null.
                    return new Integer(totalBytesRead);
                }
                //calculate the length by using the data size header
                int size = readSize(in);
                in.setLength(size);
                byte[] bytes = new byte[size];
                    int bytebufferSize = 1024*4;
                    byte[] cbuffer = new byte[bytebufferSize];
                int totalBytesRead=0;
                    int bytesRead = 0;
                    // The loop also stops at end of stream (-1), in which case the unread tail of
                    // the array stays zero-filled.
                    while (totalBytesRead < size && bytesRead >-1) {
                        int remaining = size - totalBytesRead;
                        // handle the last ready bytes
                        if (remaining < bytebufferSize)
                            bytebufferSize = remaining;
                        bytesRead = in.readBytes(cbuffer, 0, bytebufferSize);
                        if (bytesRead > 0) {
                            System.arraycopy(cbuffer, 0, bytes, totalBytesRead, bytesRead);
                            totalBytesRead += bytesRead;
                        }
                    }
                    
                    return bytes;
            }

            // Each element is read with its own tag, so an entry may be null, or may be streamed
            // to a registered destination like any other byte array.
            case 25: { // byte[][]
                int size = readSize(in);
                byte [][] arr = new byte[size][];
                for (int i = 0; i < size; i++) {
                    arr[i] = (byte [])readObject(in);
                }
                return arr;
            }

            // The count is followed by untagged ContentResponse records, using layout 5.
            case 1: { // ContentResponse[]
                int size = readSize(in);
                ContentResponse[] array = new ContentResponse[size];
                for (int i = 0; i < size; i++) {
                    array[i] = (ContentResponse)readObject(in, 5);
                }
                return array;
            }
            // Layout: a tagged Category[] and a tagged PartialContentResponse[], either of which
            // may be null, then the start and total as raw ints.
            case 2: { // CategoryData
                CategoryData categoryData = new CategoryData();
                    Category[] subcats = (Category[]) readObject(in);
                categoryData.setSubCats(subcats);
                    PartialContentResponse[] content = (PartialContentResponse[]) readObject(in);
                categoryData.setContent(content);
                categoryData.setStart(in.readInt());
                categoryData.setTotal(in.readInt());
                // The warning fires only for two non-null empty arrays; null arrays pass without a
                // warning.
                if(subcats!=null && subcats.length==0 && content!=null && content.length==0) {
                    HLogger.warn("CDSProxyListenerClient: Warning: Category loaded with zero subcats and zero content!");
                }
                return categoryData;
            }
            // Layout: three tagged strings, a raw int device id, three raw booleans, then two
            // tagged strings. Login reads this record untagged inside layout 29.
            case 3: { // AuthenticationResponse
                AuthenticationResponse authResponse = new AuthenticationResponse();
                authResponse.setErrorCode((String)readObject(in));
                authResponse.setErrorMessage((String)readObject(in));
                authResponse.setAuthKey((String)readObject(in));
                authResponse.setDeviceId(in.readInt());
                authResponse.setIsAnonymous(in.readBoolean());
                authResponse.setIsProvisioned(in.readBoolean());
                authResponse.setIsTestRole(in.readBoolean());
                authResponse.setLocaleCode((String)readObject(in));
                authResponse.setSymmetricKey((String)readObject(in));
                return authResponse;
            }
            case 4: { // Category[]
                int size = readSize(in);
                Category[] categories = new Category[size];
                for (int i = 0; i < size; i++) {
                    categories[i] = (Category)readObject(in, 9);
                }
                return categories;
            }
            // Fixed fields come first, in wire order. The rating count and sum are read as
            // untagged longs, which is the same as a raw readLong, and pricings are an untagged
            // PricingResponse[] with its own count.
            case 5: { // ContentResponse
                ContentResponse contentResponse = new ContentResponse();
                    boolean forceUnrated = false;
                contentResponse.setClassId(in.readInt());
                contentResponse.setDate(in.readLong());
                contentResponse.setDownloads(in.readInt());
                contentResponse.setId(in.readInt());
                contentResponse.setIsActive(in.readBoolean());
                contentResponse.setIsBundle(in.readBoolean());
                contentResponse.setIsPurchaseRequired(in.readBoolean());
                contentResponse.setIsUnsubscribeAvailable(in.readBoolean());
                contentResponse.setIsValidOnDevice(in.readBoolean());
                contentResponse.setDevName((String)readObject(in));
                contentResponse.setLongDesc((String)readObject(in));
                contentResponse.setMimeType((String)readObject(in));
                contentResponse.setName((String)readObject(in));
                contentResponse.setRatingCount(((Long)readObject(in, 15)).longValue());
                contentResponse.setRatingSum(((Long)readObject(in, 15)).longValue());
                contentResponse.setShortDescription((String)readObject(in)); 
                contentResponse.setSize((String)readObject(in));
                contentResponse.setType((String)readObject(in));
                contentResponse.setVersion((String)readObject(in));
                contentResponse.setPricings((PricingResponse[])readObject(in, 11));
                contentResponse.setNumberOfPreviews(in.readInt());
                contentResponse.setKeyword((String)readObject(in));
                // The trailing extras are an int count of tagged key/value string pairs; keys not
                // named below are read and dropped.
                int size = in.readInt();
                for (int i = 0; i < size; i++) {
                // Each pair has its own guard, so a parse failure such as a non-numeric
                // ItemUserRatingTotal is printed and the loop moves on, with the stream already
                // past both strings. A null key is caught the same way.
                try{
                    String key = (String)readObject(in);
                    String val = (String)readObject(in);
                    if( key.compareTo("ItemTitle-es") == 0) {  
                        contentResponse.setName_es( val);
                    } else     
                    if( key.compareTo("ItemDescShort-es") == 0) {  
                        contentResponse.setShortDescription_es( val);
                    } else     
                    if( key.compareTo("ItemDescLong-es") == 0) {  
                        contentResponse.setLongDesc_es( val);
                    } else
                    if( key.compareTo("ItemPublisherURL") == 0) {  
                        contentResponse.setItemPublisherURL( val);
                    } else 
                    if( key.compareTo("ItemMinimumVersion") == 0) {  
                        contentResponse.setItemMinimumVersion( val);
                    } else 
                    if( key.compareTo("ItemAgeRating") == 0) {  
                        contentResponse.setItemAgeRating( val);
                    } else 
                    if( key.compareTo("ItemRing") == 0) {  
                        contentResponse.setItemRing( val);
                    } else 
                    if( key.compareTo("ItemUserRatingTotal") == 0) {  
                        contentResponse.setItemUserRatingTotal( Long.parseLong(val));
                    } else 
                    if( key.compareTo("ItemUserRatingCount") == 0) {  
                        contentResponse.setItemUserRatingCount( Integer.parseInt(val));
                    } else 
                    if( key.compareTo("ItemPreviewsAvailable") == 0) {  
                        contentResponse.setItemPreviewsAvailable( val);
                    } else
                    if( key.compareTo("ItemAOCText") == 0) {
                        contentResponse.setItemAOCText( val);
                    }
                    // This test and the ebook test sit outside the else-if chain, so they run for
                    // every key, including keys the chain already matched.
                    if( key.compareTo("RIM-COD-Module-Name") == 0) {
                        contentResponse.setRimCodModuleName( val);
                    }
                    if( key.compareTo("ebook") == 0) {
                        forceUnrated = "true".equals(val);
                    }
                    
                } 
                catch (Exception e){
                    e.printStackTrace();
                    }
                }
                    // Applied after all pairs, so an ebook value of true clears the age rating
                    // even when ItemAgeRating comes later in the list. With several ebook pairs,
                    // the last one decides.
                    if(forceUnrated) {
                        contentResponse.setItemAgeRating("");
                    }
                return contentResponse;
            }
            // A zero-length array is sent as its own tag and is always decoded to the same shared
            // empty array.
            case 8: { // empty Object[]
                return EMPTY_OBJECTS;
            }
            // Two tagged strings, then the preview as an untagged byte array (a count and the
            // bytes, with no tag), which still honours a registered destination stream.
            case 7: { // ContentPreview
                ContentPreview contentPreview = new ContentPreview();
                contentPreview.setMimeType((String)readObject(in));
                contentPreview.setTarget((String)readObject(in));
                contentPreview.setPreview((byte[])readObject(in, 12));
                return contentPreview;
            }
            // Icon and banner are tagged byte arrays, so either may be null.
            case 9: { // Category
                Category category = new Category();
                category.setContentCount(in.readInt());
                category.setDesc((String)readObject(in));
                category.setId(in.readInt());
                category.setIsLeaf(in.readBoolean());
                category.setName((String)readObject(in));
                category.setIconUrl((String)readObject(in));
                category.setBannerUrl((String)readObject(in));
                category.setKeyword((String)readObject(in));
                category.setIcon((byte[])readObject(in));
                category.setBanner((byte[])readObject(in));
                return category;
            }
            // Differs from layout 5: there is no long or short description, the ratings come after
            // the preview count as raw longs, and the extras loop has no per-pair guard. A
            // non-numeric rating value therefore throws NumberFormatException out of the whole
            // decode, and invokeServer then returns null.
            case 27: { // PartialContentResponse
                PartialContentResponse partialContent = new PartialContentResponse();
                    boolean forceUnrated = false;
                partialContent.setClassId(in.readInt());
                partialContent.setDate(in.readLong());
                partialContent.setDownloads(in.readInt());
                partialContent.setId(in.readInt());
                partialContent.setIsActive(in.readBoolean());
                partialContent.setIsBundle(in.readBoolean());
                partialContent.setIsPurchaseRequired(in.readBoolean());
                partialContent.setIsUnsubscribeAvailable(in.readBoolean());
                partialContent.setIsValidOnDevice(in.readBoolean());
                partialContent.setDevName((String)readObject(in)); 
                partialContent.setMimeType((String)readObject(in));
                partialContent.setName((String)readObject(in));
                partialContent.setSize((String)readObject(in));
                partialContent.setType((String)readObject(in));
                partialContent.setVersion((String)readObject(in));
                partialContent.setPricings((PricingResponse[])readObject(in, 11));
                partialContent.setNumberOfPreviews(in.readInt());
                partialContent.setRatingCount(in.readLong());
                partialContent.setRatingSum(in.readLong());
                partialContent.setKeyword((String)readObject(in));
                
                int size = in.readInt();
                for (int i = 0; i < size; i++) {
                    String key = (String)readObject(in);
                    String val = (String)readObject(in);
                    if( key.compareTo("ItemTitle-es") == 0) {  
                        partialContent.setName_es( val);
                    } else 
                    if( key.compareTo("ItemMinimumVersion") == 0) {  
                        partialContent.setItemMinimumVersion( val);
                    } else 
                    if( key.compareTo("ItemAgeRating") == 0) {  
                        partialContent.setItemAgeRating( val);
                    } else 
                    if( key.compareTo("ItemRing") == 0) {  
                        partialContent.setItemRing( val);
                    } else 
                    if( key.compareTo("ItemUserRatingTotal") == 0) {  
                        partialContent.setItemUserRatingTotal( Long.parseLong(val));
                    } else 
                    if( key.compareTo("ItemUserRatingCount") == 0) {  
                        partialContent.setItemUserRatingCount( Integer.parseInt(val));
                    } else 
                    if( key.compareTo("RIM-COD-Module-Name") == 0) {
                        partialContent.setRimCodModuleName( val);
                    }
                    if( key.compareTo("ebook") == 0) {
                        forceUnrated = "true".equals(val);
                    }
                    
                } 
                    if(forceUnrated) {
                        partialContent.setItemAgeRating("");
                    }
                return partialContent;
            }
            // The count is followed by untagged PricingResponse records, using layout 16.
            case 11: { // PricingResponse[]
                int size = readSize(in);
                PricingResponse[] pricings = new PricingResponse[size];
                for (int i = 0; i < size; i++) {
                    pricings[i] = (PricingResponse)readObject(in, 16);
                }
                return pricings;
            }
            // Two raw booleans, then four tagged strings.
            case 16: { // PricingResponse
                PricingResponse pricingResponse = new PricingResponse();
                pricingResponse.setIsFree(in.readBoolean());
                pricingResponse.setIsTrial(in.readBoolean());
                pricingResponse.setLabelLine((String)readObject(in));
                pricingResponse.setPriceLine((String)readObject(in));
                pricingResponse.setTermsLine((String)readObject(in));
                pricingResponse.setPricingId((String)readObject(in));
                return pricingResponse;
            }
            // Start and total come before the tagged HistoryData[], the reverse of the
            // CategoryData order.
            case 24: { // HistoryResponse
                HistoryResponse historyResponse = new HistoryResponse();
                historyResponse.setStart(in.readInt());
                historyResponse.setTotal(in.readInt());
                historyResponse.setHistoryData((HistoryData[])readObject(in));
                return historyResponse;
            }
            case 19: { // HistoryData[]
                int size = readSize(in);
                HistoryData[] array = new HistoryData[size];
                for (int i = 0; i < size; i++) {
                    array[i] = (HistoryData)readObject(in, 20);
                }
                return array;
            }
            // Eight raw booleans follow the purchase date. The pricing is one untagged
            // PricingResponse, so it is never null.
            case 20: { // HistoryData
                HistoryData historyData = new HistoryData();
                historyData.setId(in.readInt());
                historyData.setClassId(in.readInt());
                historyData.setPurchaseDate((String)readObject(in));
                historyData.setBundle(in.readBoolean());
                historyData.setDownloaded(in.readBoolean());
                historyData.setOnDevice(in.readBoolean());
                historyData.setUpdateAvailable(in.readBoolean());
                historyData.setSubscriptionExpired(in.readBoolean());
                historyData.setUsageConsumed(in.readBoolean());
                historyData.setLimitedTimeExpired(in.readBoolean());
                historyData.setValidOnDevice(in.readBoolean());
                historyData.setName((String)readObject(in));
                historyData.setTicket((String)readObject(in));

                historyData.setPricing((PricingResponse)readObject(in, 16));
                historyData.setRIMCODModuleName((String)readObject(in));
                historyData.setDevName((String)readObject(in));
                historyData.setKeyword((String)readObject(in));
                return historyData;
            }
            // Each of the three byte arrays is tagged and may be null.
            case 23: { // PurchaseResponse
                PurchaseResponse purchaseResponse = new PurchaseResponse();
                purchaseResponse.setDescriptorFile((byte[])readObject(in));
                purchaseResponse.setBinary((byte[])readObject(in));
                purchaseResponse.setRightsObject((byte[])readObject(in));
                return purchaseResponse;
            }
            case 26: { // ContentPreview[]
                int size = readSize(in);
                ContentPreview[] array = new ContentPreview[size];
                for (int i = 0; i < size; i++) {
                    array[i] = (ContentPreview)readObject(in, 7);
                }
                return array;
            }
            case 28: { // PartialContentResponse[]
                int size = readSize(in);
                PartialContentResponse[] array = new PartialContentResponse[size];
                for (int i = 0; i < size; i++) {
                    array[i] = (PartialContentResponse)readObject(in, 27);
                }
                return array;
            }
            case 29: { // ExtendedAuthenticationResponse
                ExtendedAuthenticationResponse extendedResponse = new ExtendedAuthenticationResponse();
                // The login part is read untagged as layout 3. The additional parameters are read
                // as a tagged value cast to Object[], so tag 36, tag 8 or the null tag all fit.
                extendedResponse.setLoginResponse((AuthenticationResponse)readObject(in, 3));
                extendedResponse.setAdditionalParameters((Object[])readObject(in));
                return extendedResponse;
            }
            case 30: { // IconsAndAdsResponse
                IconsAndAdsResponse iconsAndAds = new IconsAndAdsResponse();
                // Icons arrive as a tagged byte[][] and ads as a tagged ContentPreview[], in that
                // order.
                iconsAndAds.setIcons((byte[][])readObject(in));
                iconsAndAds.setAds((ContentPreview[])readObject(in));
                return iconsAndAds;
            }
            case 34: { // Comment[]
                int size = readSize(in);
                Comment[] array = new Comment[size];
                for (int i = 0; i < size; i++) {
                    array[i] = (Comment)readObject(in, 35);
                }
                return array;
            }
            // Unlike the other records, every long here is tagged and read through readObject, so
            // each must arrive with tag 15; a null tag makes longValue throw NullPointerException.
            case 35 : { // Comment
                Comment comment = new Comment();
                comment.setCommentId(((Long)readObject(in)).longValue());
                comment.setResourceClassId(((Long)readObject(in)).longValue());
                comment.setTitle((String)readObject(in));
                comment.setMessage((String)readObject(in));
                comment.setUsefulCount(((Long)readObject(in)).longValue());
                comment.setNonUsefulCount(((Long)readObject(in)).longValue());
                comment.setCreationDate((String)readObject(in)); 
                comment.setLastModificationDate((String)readObject(in)); 
                return comment;
            }
            // Each element carries its own tag and may be of any type this method decodes,
            // including null.
            case 36 : { // Object[]
                int size = readSize(in);
                Object[] objects = new Object[size];
                for (int i = 0; i < size; i++) {
                    Object object = readObject(in);
                    objects[i] = object;
                }
                return objects;
            }
        }
        // Reached only for a type that matches no case above.
        throw new IllegalArgumentException("Unsupported return type (" + type + ")");
    }

    /**
     * Returns the percentage of counted bytes over the current length; for example, 2048 of 8192
     * bytes gives 25.0. While input is null, a last value strictly between 0 and 100 becomes 100
     * and anything else becomes -1, so a call made before any request returns -1.
     */
    public float getProgress() {
        try {
            prevProgress = input.getProgress();
        } catch (NullPointerException e) {
            // no response stream yet or any more
            if (prevProgress > 0 && prevProgress < 100) {
                prevProgress = 100;
            } else {
                prevProgress = -1;
            }
        }
        return prevProgress;
    }
    
    /**
     * An inner class, so every typed read first runs the enclosing instance's cancel and pause
     * checks; each read is a point where a cancel throws CancelException and a pause blocks. Byte
     * counts use a fixed size per primitive and feed getProgress.
     */
    public class ProgressedDataInputStream {
    private static final int BOOLEAN = 1;
    
    private static final int BYTE = 1;
    
    private static final int INT = 4;
    
    private static final int LONG = 8;
    
    private static final int SHORT = 2;
    
    /**
     * Denominator for getProgress. It stays 0 until setLength is called, and 0 read bytes over a
     * length of 0 gives NaN.
     */
    private long length;

    private long bytesRead = 0;
    
    private DataInputStream dis;
    
    private boolean isInProgress;
    
    public ProgressedDataInputStream(DataInputStream dis) {
        super();
        this.dis = dis;
        this.isInProgress = true;
    }
    
    public void setLength(long length) {
        this.length = length;
    }

    public float getProgress() {
        return (float) ((bytesRead / (double) length) * 100);
    }

    public int readInt() throws IOException, CancelException {
        cancelConnectionCheck();
		// check if the status is PAUSED, if so wait 
        pauseReadCheck();
        // The counter is advanced before the read, so a read that throws still counts its bytes.
        bytesRead += INT;
        return dis.readInt();
    }

    public short readShort() throws IOException, CancelException {
    	cancelConnectionCheck();
		// check if the status is PAUSED, if so wait 
        pauseReadCheck();
        bytesRead += SHORT;
        return dis.readShort();
    }

    public String readUTF() throws IOException, CancelException {
        cancelConnectionCheck();
		// check if the status is PAUSED, if so wait 
        pauseReadCheck();
        
        String result = dis.readUTF();
        // The counter grows by the UTF-8 length of the decoded text, for example 3 for "abc".
        bytesRead += result.getBytes("UTF-8").length;
        return result;
    }

    public long readLong() throws IOException, CancelException {
        cancelConnectionCheck();
		// check if the status is PAUSED, if so wait 
        pauseReadCheck();       
        bytesRead += LONG;
        return dis.readLong();
    }

    public boolean readBoolean() throws IOException, CancelException {
        cancelConnectionCheck();
		// check if the status is PAUSED, if so wait 
        pauseReadCheck();        
        bytesRead += BOOLEAN;
        return dis.readBoolean();
    }

    public byte readByte() throws IOException, CancelException {
        cancelConnectionCheck();
		// check if the status is PAUSED, if so wait 
        pauseReadCheck();        
        bytesRead += BYTE;
        return dis.readByte();
    }
    
    /**
     * Returns the count from the underlying read, which may be less than len, or -1 at end of
     * stream; only positive counts are added.
     */
    public int readBytes(byte[] buffer, int start, int len) throws IOException, CancelException {
		cancelConnectionCheck();
		// check if the status is PAUSED, if so wait 
        pauseReadCheck();
        int bytesRead = dis.read(buffer, start, len);
        if (bytesRead > 0) {
            this.bytesRead += bytesRead;
        }
        return bytesRead;
    }

    /**
     * Counts bytes like readBytes but skips the cancel and pause checks, so it never throws
     * CancelException.
     */
    public int read(byte[] buffer, int start, int length) throws IOException {
		int bytesRead = dis.read(buffer, start, length);
        if (bytesRead > 0) {
            this.bytesRead += bytesRead;
        }
        return bytesRead;
    }

    /**
     * isInProgress becomes false before the underlying close runs, even if that close then fails.
     */
    public void close() throws IOException, CancelException {
        isInProgress = false;
        dis.close();
    }

    public boolean isInProgress() {
        return isInProgress;
    }
}

    
    /*
     * controls
     * 
     */
    private final int NOT_STARTED = 0, STARTED = 1, PAUSED = 2, CANCELED = 3;
    /**
     * NOT_STARTED until the first call, STARTED when invokeServer begins, PAUSED only from
     * STARTED, and CANCELED from any state. Writers change it under statusSync, while the reading
     * thread checks it without the lock.
     */
    private int status = NOT_STARTED;
    /**
     * Guards status and cancelMessage, and is the monitor a paused reader waits on.
     */
    private final Object statusSync = new Object();
    /**
     * On CANCELED, closes the stream and connection fields if they are set and prints any close
     * error, resets progress to -1, nulls both fields, then throws CancelException with the cancel
     * message. The status stays CANCELED, so every later check throws until unCancel or the next
     * invokeServer sets STARTED.
     */
    private void cancelConnectionCheck()
        throws CancelException {
            if (status == CANCELED) {
            	try {
            		if (input != null) {
            			input.close();
            		}
            		if (connection != null) {
            			connection.close();
            		}
            	} catch (IOException e) {
            		e.printStackTrace();
            	}

               /*
                * returning the initial values
                */ 
               prevProgress = -1;
               this.input = null;
               this.connection = null;

               // throws an exception
               throw new CancelException(cancelMessage);
            }	
    }
    
    /**
     * Blocks the reading thread on statusSync until resume calls notify; an interrupt is printed
     * and reading continues. It returns without checking the status again, so a cancellation that
     * arrived during the pause is seen at the next cancel check.
     */
    private void pauseReadCheck() {
        if( status == PAUSED) {
            // wait on statusSync
            try {
                synchronized( statusSync) {
                    statusSync.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
    }

    /**
     * A paused reader is woken first through resume, and CANCELED is set under the same lock. By
     * the time the woken thread can run, the status is already CANCELED and its next check throws.
     */
    public void cancel(String msg) {
        synchronized( statusSync) {
            if( isPaused()) {
                resume();
            }
            status = CANCELED;
            this.cancelMessage = msg;
        }
    }
    
    // undoes the former cancellation
    public void unCancel() {
        // A paused call is returned to STARTED through resume, which also wakes its reader.
        synchronized( statusSync) {
            if(isPaused()) {
                resume();
            } else {
                status = STARTED;
            }
        }
    }
    
    public void pause() {
        synchronized( statusSync) {
            // A pause requested before a call has started, or after a cancellation, is ignored.
            if( isStarted() && !isCanceled() ){
                // we can PAUSE only from STARTED
                status = PAUSED; 
            }
        }
    }
    
    public void resume () {
        synchronized( statusSync) {
            // undos the former pause
            status = STARTED; 
            // notify wakes only one thread waiting on statusSync.
            statusSync.notify();
        }
    }
    
    public boolean isCanceled() {
        synchronized(statusSync) {
            return (status == CANCELED);
        }
    }
    
    public String getCancelMsg() {
        synchronized(statusSync) {
            return cancelMessage;
        }
    }
    
    public boolean isPaused() {
        synchronized(statusSync) {
            return (status == PAUSED);
        }
    }
    
    public boolean isStarted() {
        synchronized(statusSync) {
            return (status == STARTED);
        }
    }
    
    /**
     * Supplies the MSISDN, device id and network time for login, and is passed to the cookie
     * connector on every request.
     */
    private PlatformAdapter adapter = null;
    
    private static final short CDS_ERROR_CODE = 3;
    
    private String serverURL;
    private String serverSSLURL;
    
    /**
     * Logs only the method name for the request id and the target URL; this method writes no
     * parameter values to the log.
     */
    private void paramVerbose(int requestID, Object[] parameters, int[] paramIDs, String url) {
        String[] vParams = null;
        String methodName = "";
        try {
            // The request id is turned into its decimal string to match the map keys. The catch
            // covers a failed cast and logs a reminder to add the id to the map.
            vParams = (String[])paramVerboseHash.get(requestID+"");
            if( vParams != null && vParams.length>0) {
                methodName = vParams[0];
            } else {
                methodName = "";
            }
        }catch (Throwable t) {
            HLogger.info("Update paramVerboseHash for request ID " + requestID);
        }
        HLogger.info("Network", methodName + ": requestID = " + requestID + ", url = " + url);
    }
}
