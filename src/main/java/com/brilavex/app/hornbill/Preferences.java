/*
 * Holds the app's settings in one lazily created object and turns them into a stored record and
 * back. The settings cover the current plain and secure server URLs with their alternate lists and
 * index, the transport type, several flags, phone number, locale, user-agent override, search
 * history, the proxy list for phones without ESNs and a featured-category value. encode and decode
 * walk these fields in one fixed order, so the two must change together, and persist hands the
 * whole object to FileUtils under RMS_RECORD_NAME. The ALU server URL is a static field, so every
 * instance reads and writes the same value.
 */
package com.brilavex.app.hornbill;

import com.brilavex.common.utils.FileUtils;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.utils.hornbill.IDFactory;
import com.brilavex.utils.hornbill.PersistentInt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Implements Persistent through getDataVersion, encode and decode, which is what lets FileUtils
 * store the object.
 */
public class Preferences implements Persistent {

	public static final String RMS_RECORD_NAME      = "Preferences";
	/**
	 * Reported by getDataVersion as the data version of this object's stored form.
	 */
	private static final int VERSION                 = 65;

	public static final String DEFAULT_ALU_SERVER   = "http://203.0.113.10:7006/MCMProxy/proxy";
	
	private static final String DEFAULT_ALT_SECURE_SERVER_1        = "https://test.appstore.example/CDSProxy/servlet/com.sun.cds.proxy.servlet.CDSProxyListenerServlet";
	private static final String DEFAULT_ALT_SECURE_SERVER_2        = "https://wcprod.appstore.example/CDSProxy/servlet/com.sun.cds.proxy.servlet.CDSProxyListenerServlet";
	private static final String DEFAULT_ALT_SECURE_SERVER_3        = "https://wctest.appstore.example/CDSProxy/servlet/com.sun.cds.proxy.servlet.CDSProxyListenerServlet";
	private static final String DEFAULT_ALT_SECURE_SERVER_4        = "https://www.appstore.example/CDSProxy/servlet/com.sun.cds.proxy.servlet.CDSProxyListenerServlet";	
	
	private static final String DEFAULT_ALT_SERVER_1        = "http://test.appstore.example/CDSProxy/servlet/com.sun.cds.proxy.servlet.CDSProxyListenerServlet";
	private static final String DEFAULT_ALT_SERVER_2        = "http://wcprod.appstore.example/CDSProxy/servlet/com.sun.cds.proxy.servlet.CDSProxyListenerServlet";
	private static final String DEFAULT_ALT_SERVER_3        = "http://wctest.appstore.example/CDSProxy/servlet/com.sun.cds.proxy.servlet.CDSProxyListenerServlet";
	private static final String DEFAULT_ALT_SERVER_4        = "http://www.appstore.example/CDSProxy/servlet/com.sun.cds.proxy.servlet.CDSProxyListenerServlet";

	public static final String DEFAULT_SERVER               = "http://www.appstore.example/CDSProxy/servlet/com.sun.cds.proxy.servlet.CDSProxyListenerServlet";
	private static final String DEFAULT_SECURE_SERVER       = "https://www.appstore.example/CDSProxy/servlet/com.sun.cds.proxy.servlet.CDSProxyListenerServlet";
	public static final String DEFAULT_PHONE_NUMBER         = "";
	public static final String INITIAL_NON_ESN_PROXY        = "https://203.0.113.20/CDSProxy/servlet/com.sun.cds.proxy.servlet.CDSProxyListenerServlet";
	public static final String RICH_NON_ESN_PROXY        = "http://odp.relay.example/carrier/sslproxy/proxy.php?target=203.0.113.20";

	public static final String PROD_ALU_SERVER 		= "http://store.appstore.example/MCMProxy/proxy";
	public static final String PROD_ALU_SERVER_2 	= "https://wdnsubprod.partnerapps.example/MCMProxy/proxy";
	
	public static String SECURE_TEST_PROD_ALU_SERVER = "https://wdnsubbench.bench.example/MCMProxy/proxy";
	public static String TEST_PROD_ALU_SERVER = "http://wdnsubbench.bench.example/MCMProxy/proxy";
	public static String SECURE_PROD_ALU_SERVER = "https://store.appstore.example/MCMProxy/proxy";
	
	/**
	 * Values for transportType; a new object starts with TRANSPORT_ALU.
	 */
	public static final int TRANSPORT_CDS                   = 0;
	public static final int TRANSPORT_ALU                   = 1;

	/**
	 * Single shared object, built on the first getInstance call.
	 */
	private static Preferences instance                   = null;

	private boolean previouslyRun                            = false;
	private int transportType                               = TRANSPORT_ALU;

	private String serverURL                                = Preferences.DEFAULT_SERVER;
	private String secureServerURL                          = Preferences.DEFAULT_SECURE_SERVER;
	/**
	 * Stored and restored with the other settings and set back to 0 by resetServerURL; nothing in
	 * this class ties it to serverURL or to the URL lists.
	 */
	private int serverIndex                                 = 0;
	private String userAgentOverride                        = "";
	private String currentVersion                          	= "";

	/**
	 * Alternate plain and secure server URLs. The constructor fills each list with five defaults,
	 * with the current default first, and decode replaces their contents with the stored lists.
	 */
	private Vector serverURLs;
	private Vector secureServerURLs;

	// ALU server URL, not included in serverURLs
	private static String aluServerUrl      = TEST_PROD_ALU_SERVER;

	private String phoneNumber      = Preferences.DEFAULT_PHONE_NUMBER;

	private boolean acceptedTerms                           = false;
	private int inputMode;
	private boolean showedAddShortcutPrompt;
	private boolean fixedRootCategories                     = false;
	private boolean bypassAuthentication                    = false;
	private boolean exclusivelyWiFi                         = false;
	/**
	 * Starts as an integer value of 0 and is encoded and decoded through IDFactory rather than
	 * field by field.
	 */
	private Persistent featuredContentCategory                = new PersistentInt(0);

	/**
	 * Newest search first, with its length capped by addSearch.
	 */
	private Vector previousSearches = new Vector();

	// proxies for phones without ESNs
	private Vector nonESNProxies =  new Vector();
	/**
	 * Stays empty unless the constructor gets a locale from the platform adapter, or setLocale or
	 * decode sets one.
	 */
	private String locale = "";

	/**
	 * Fills the URL and proxy lists with defaults. It stores the platform locale as given, without
	 * the two-letter trimming that setLocale applies; with no platform adapter the locale stays
	 * empty.
	 */
	private Preferences() {

		nonESNProxies.addElement(INITIAL_NON_ESN_PROXY);
		nonESNProxies.addElement(RICH_NON_ESN_PROXY);

		serverURLs = new Vector();
		serverURLs.addElement(Preferences.DEFAULT_SERVER);
		serverURLs.addElement(Preferences.DEFAULT_ALT_SERVER_1);
		serverURLs.addElement(Preferences.DEFAULT_ALT_SERVER_2);
		serverURLs.addElement(Preferences.DEFAULT_ALT_SERVER_3);
		serverURLs.addElement(Preferences.DEFAULT_ALT_SERVER_4);

		secureServerURLs = new Vector();		
		secureServerURLs.addElement(Preferences.DEFAULT_SECURE_SERVER);
		secureServerURLs.addElement(Preferences.DEFAULT_ALT_SECURE_SERVER_1);
		secureServerURLs.addElement(Preferences.DEFAULT_ALT_SECURE_SERVER_2);
		secureServerURLs.addElement(Preferences.DEFAULT_ALT_SECURE_SERVER_3);
		secureServerURLs.addElement(Preferences.DEFAULT_ALT_SECURE_SERVER_4);

		PlatformAdapter platformAdapter = HornbillApplication.getPlatformAdapter();
		if (platformAdapter != null) {
			locale = platformAdapter.getLocale();
		}
	}

	/**
	 * The first call builds an object that holds only defaults; no stored record is read here.
	 */
	public static Preferences getInstance() {

		if (instance == null) {
			instance = new Preferences();
		}
		return instance;
	}
	
	public String getCurrentVersoin(){
		return currentVersion;
	}
	
	public void setCurrentVersion(String ver){
		currentVersion = ver;
	}

	public int getInputMode() {

		return inputMode;
	}

	public void setInputMode(final int inputMode) {

		this.inputMode = inputMode;
	}

	public boolean wasPreviouslyRun() {
		return previouslyRun;
	}

	public void setPreviouslyRun(final boolean previouslyRun){
		this.previouslyRun = previouslyRun;
	}

	public String getServerURL() {
		return serverURL;
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	public void setPhoneNumber(final String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setServerURL(final String serverURL) {

		this.serverURL = serverURL;
	}

	/**
	 * An index equal to the list size appends and a smaller index overwrites that entry; a larger
	 * one makes Vector.setElementAt throw ArrayIndexOutOfBoundsException. For example, with five
	 * URLs, index 5 adds a sixth and index 2 replaces the third. The current serverURL is not
	 * changed.
	 */
	public void setServerURL(final String serverURL, int index) {
		if(serverURLs.size() == index) {
			serverURLs.insertElementAt(serverURL, index);
		} else {
			serverURLs.setElementAt(serverURL, index);
		}				
	}

	public String getSecureServerURL() {
		return secureServerURL;
	}

	public void setSecureServerURL(final String secureServerURL) {

		this.secureServerURL = secureServerURL;
	}

	/**
	 * Uses the same append-or-replace rule as setServerURL(String, int), applied to the secure
	 * list.
	 */
	public void setSecureServerURL(final String secureServerURL, int index) {
		if(secureServerURLs.size() == index) {
			secureServerURLs.insertElementAt(secureServerURL, index);
		} else {
			secureServerURLs.setElementAt(secureServerURL, index);
		}		
	}	

	/**
	 * Returns an empty string instead of throwing when index is at or past the end; a negative
	 * index still reaches elementAt.
	 */
	public String getServerURL(int index) {

		return (serverURLs.size() > index ? (String) serverURLs.elementAt(index) : "");
	}

	public int getServerURLCount() {
		return serverURLs.size();
	}	

	public String getSecureServerURL(int index) {

		return (secureServerURLs.size() > index ? (String) secureServerURLs.elementAt(index) : "");
	}

	public int getSecureServerURLCount() {
		return secureServerURLs.size();
	}	
	
	public int getTransportType() {

		return transportType;
	}

	public void setTransportType(final int transportType) {

		this.transportType = transportType;
	}

	public int getServerIndex() {

		return serverIndex;
	}

	public void setServerIndex(final int serverIndex) {

		this.serverIndex = serverIndex;
	}

	public String getUserAgentOverride() {

		return userAgentOverride;
	}

	public void setUserAgentOverride(final String userAgentOverride) {

		this.userAgentOverride = userAgentOverride;
	}

	public boolean isAcceptedTerms() {

		return acceptedTerms;
	}

	public void setAcceptedTerms(final boolean acceptedTerms) {

		this.acceptedTerms = acceptedTerms;
	}

	/**
	 * Returns the live vector, so changes a caller makes to it are written by the next encode.
	 */
	public Vector getPreviousSearches() {

		return previousSearches;
	}

	/**
	 * Returns the live vector, which holds the two constructor defaults unless decode loaded a
	 * non-empty stored list.
	 */
	public Vector getNonESNProxies() {

		return nonESNProxies;
	}

	public String getLocale() {

		return this.locale;
	}
	
	/**
	 * A five-character value keeps only its first two characters, so "en_US" becomes "en"; a value
	 * of any other length is stored unchanged.
	 */
	public void setLocale(final String locale) {
		
		this.locale = (locale.length() == 5) ? locale.substring(0, 2) : locale;
	}

	public boolean showedAddShortcutPrompt() {

		return showedAddShortcutPrompt;
	}

	public void setShowedAddShortcutPrompt(final boolean showedAddShortcutPrompt) {

		this.showedAddShortcutPrompt = showedAddShortcutPrompt;
	}

	public boolean isFixedRootCategories() {

		return fixedRootCategories;
	}

	public void setFixedRootCategories(final boolean fixedRootCategories) {

		this.fixedRootCategories = fixedRootCategories;
	}

	public boolean isBypassAuthentication() {

		return bypassAuthentication;
	}

	public void setBypassAuthentication(final boolean bypassAuthentication) {

		this.bypassAuthentication = bypassAuthentication;
	}

	public boolean isExclusivelyWiFi() {

		return exclusivelyWiFi;
	}

	public void setExclusivelyWiFi(final boolean exclusivelyWiFi) {

		this.exclusivelyWiFi = exclusivelyWiFi;
	}

	public Persistent getFeaturedContentCategory() {

		return featuredContentCategory;
	}

	public void setFeaturedContentCategory(final Persistent featuredContentCategory) {

		this.featuredContentCategory = featuredContentCategory;
	}

	/**
	 * Add a new search term to the beginning of the search history list
	 * 
	 * @param search The term used in the search
	 */
	public void addSearch(final String search) {

		// Removing an existing copy first keeps each term once and moves a repeated term to the
		// front, so [b, a] plus "a" becomes [a, b].
		if (previousSearches.contains(search)) {
			previousSearches.removeElement(search);
		}

		previousSearches.insertElementAt(search, 0);

		// Only the oldest entry is dropped per call. With a limit of 2, [b, a] plus "c" becomes
		// [c, b, a] and then [c, b].
		if (previousSearches.size() > HornbillDeviceConfiguration.getSearchHistoryLimit()) {
			previousSearches.removeElementAt(previousSearches.size() - 1);
		}
	}

	/**
	 * Puts the current URLs and index back to their defaults; the alternate URL lists are left as
	 * they are.
	 */
	public void resetServerURL() {

		serverIndex = 0;
		serverURL = Preferences.DEFAULT_SERVER;
		secureServerURL = DEFAULT_SECURE_SERVER;
	}

	/**
	 * Writes the fields in a fixed order that decode reads back exactly, writing each list as a
	 * count followed by its strings. Every string field must be non-null, since writeUTF rejects
	 * null.
	 */
	public void encode(final DataOutputStream dos) throws IOException {

		// Version data comes first, matching the verifyVersion call that opens decode.
		Utils.writeVersion(this, dos);

		dos.writeBoolean(previouslyRun);
		dos.writeBoolean(acceptedTerms);

		dos.writeInt(inputMode);
		dos.writeInt(transportType);

		dos.writeUTF(serverURL);
		dos.writeUTF(secureServerURL);		

		int serverURLSize = getServerURLCount();
		dos.writeInt(serverURLSize);
		for(int i = 0; i < serverURLSize; i++) {
			dos.writeUTF((String) serverURLs.elementAt(i));
		}		

		int secureServerURLSize = getSecureServerURLCount();
		dos.writeInt(secureServerURLSize);
		for(int i = 0; i < secureServerURLSize; i++) {
			dos.writeUTF((String) secureServerURLs.elementAt(i));
		}		

		dos.writeInt(serverIndex);
		int searchHistorySize = previousSearches.size();
		dos.writeInt(searchHistorySize);
		for (int i = 0; i < searchHistorySize; ++i) {
			dos.writeUTF((String) previousSearches.elementAt(i));
		}
		int nonESNProxiesSize = nonESNProxies.size();
		dos.writeInt(nonESNProxiesSize);
		for (int i = 0; i < nonESNProxiesSize; ++i) {
			dos.writeUTF((String) nonESNProxies.elementAt(i));
		}

		dos.writeUTF(locale);
		dos.writeUTF(userAgentOverride);
		// The static URL is saved with the instance fields, so it survives restarts like the other
		// settings.
		dos.writeUTF(aluServerUrl);
		dos.writeUTF(phoneNumber);

		dos.writeBoolean(showedAddShortcutPrompt);

		dos.writeBoolean(fixedRootCategories);
		dos.writeBoolean(bypassAuthentication);
		dos.writeBoolean(exclusivelyWiFi);
		// Goes through IDFactory so that decode can rebuild it with IDFactory.decodeID.
		IDFactory.encode(featuredContentCategory,dos);
		dos.writeUTF(currentVersion);
	}

	/**
	 * Reads in the order encode wrote. Each stored count resizes the existing vector with setSize
	 * and then every slot is overwritten, so the stored lists replace the constructor defaults.
	 */
	public void decode(final DataInputStream dis) throws IOException {

		Utils.verifyVersion(this, dis);

		previouslyRun = dis.readBoolean();
		acceptedTerms = dis.readBoolean();

		inputMode = dis.readInt();
		transportType = dis.readInt();

		serverURL = dis.readUTF();
		secureServerURL = dis.readUTF();

		int serverURLSize = dis.readInt();
		serverURLs.setSize(serverURLSize);
		for(int i = 0; i < serverURLSize; i++) {
			String serverURL = dis.readUTF();
			serverURLs.setElementAt(serverURL, i);
		}	

		int secureServerURLSize = dis.readInt();
		secureServerURLs.setSize(secureServerURLSize);		
		for(int i = 0; i < secureServerURLSize; i++) {
			String secureServerURL = dis.readUTF();
			secureServerURLs.setElementAt(secureServerURL, i);
		}	

		serverIndex = dis.readInt();

		int searchHistorySize = dis.readInt();
		previousSearches.setSize(searchHistorySize);

		for (int i = 0; i < searchHistorySize; ++i) {
			String search = dis.readUTF();
			previousSearches.setElementAt(search, i);
		}
		int nonESNProxiesSize = dis.readInt();
		// A stored count of zero leaves the current proxies in place, such as the two constructor
		// defaults, rather than emptying the list.
		if (nonESNProxiesSize > 0) {
			nonESNProxies.setSize(nonESNProxiesSize);
			for (int i = 0; i < nonESNProxiesSize; ++i) {
				String nonESNProxie = dis.readUTF();
				nonESNProxies.setElementAt(nonESNProxie, i);
			}
		}
		locale = dis.readUTF();
		userAgentOverride = dis.readUTF();		
		// Assigns the static field that is shared by every Preferences object.
		aluServerUrl = dis.readUTF();
		phoneNumber = dis.readUTF();
		showedAddShortcutPrompt = dis.readBoolean();

		HLogger.info("Preferences: loaded userAgentOverride: " + userAgentOverride);
		fixedRootCategories = dis.readBoolean();
		bypassAuthentication = dis.readBoolean();
		exclusivelyWiFi = dis.readBoolean();
		// Replaces the default PersistentInt with whatever object IDFactory decodes.
		featuredContentCategory = IDFactory.decodeID(dis);
		currentVersion = dis.readUTF();
	}

	/**
	 * Saves the whole object under RMS_RECORD_NAME through FileUtils.
	 */
	public void persist() {

		FileUtils.setRmsObject(RMS_RECORD_NAME, this);
	}

	public int getDataVersion() {

		return VERSION;
	}

	/**
	 * An instance setter for a static field: the value is shared, and it is what the next encode
	 * writes.
	 */
	public void setALUServerUrl(String url) {

		aluServerUrl = url;
	}

	public String getALUServerURL() {

		return aluServerUrl;
	}
}
