/*
 * Sends catalog, search, purchase, download, bookmark, history, rating and license calls as
 * JSON-RPC POST requests to one proxy URL, and parses the replies into the app's model objects.
 * Each public call fills a typed request-data object with a type code and a listener, then submits
 * an ALUClientTransaction to the pool; its makeAttempt builds the JSON and hands it to the
 * RpcClient with that object as callback data. The RpcClient reports back through success or
 * failure, where the type code picks the parsing branch and the listener method to call. Login
 * hashes a shared prefix, phone number, time and device id; its reply yields the static authKey
 * and releases initSession, which waits on initLock for it. Expired-authentication errors lead to
 * reAuthenticate, which logs in again and resubmits the pending transaction.
 */
package com.brilavex.network.hornbill;

import com.brilavex.app.hornbill.AdAgency;
import com.brilavex.app.hornbill.Bookmarks;
import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.app.hornbill.Ratings;
import com.brilavex.app.hornbill.model.Advertisement;
import com.brilavex.app.hornbill.model.AdvertisementSet;
import com.brilavex.app.hornbill.model.Bookmark;
import com.brilavex.app.hornbill.model.CatalogNode;
import com.brilavex.app.hornbill.model.Category;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.Friend;
import com.brilavex.app.hornbill.model.History;
import com.brilavex.app.hornbill.model.Preview;
import com.brilavex.app.hornbill.model.PurchaseOption;
import com.brilavex.app.hornbill.model.PurchasedContent;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.io.File;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.network.TransactionListener;
import com.brilavex.common.network.TransactionPool;
import com.brilavex.common.network.TxCancelException;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.RpcClient;
import com.brilavex.utils.InstallListener;
import com.brilavex.utils.ShaOneBytes;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;
import com.brilavex.utils.hornbill.IDFactory;
import com.brilavex.utils.hornbill.IDPair;
import com.brilavex.utils.hornbill.PersistentInt;
import com.sun.cds.shopping.comm.CancelException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener twice: the RpcClient it creates reports parsed JSON through success and
 * failure, and each ALUClientTransaction reports pool-level errors through transactionFailed.
 */
public class ALUODPClient
	implements
		ODPClient,
		RpcClient.RpcClientListener,
		TransactionListener {
	/**
	 * Exposed through cancelCompleteFlag; no code in this class assigns it.
	 */
	public volatile boolean cancelComplete;

	/**
	 * Currency prefix that fixPriceContent both looks for and adds.
	 */
	private static final String Dollar = "$";// \u0024

	/**
	 * First part of the login hash input; logIn and logInAndCheckLicense append the phone number,
	 * the shortened network time and the device id to it.
	 */
	private static final String SHARED_SECRET_PART_1 = "SHARED_SECRET_PLACEHOLDER";

	/**
	 * Turns the asynchronous license transaction into a blocking call for getLicense. Both
	 * callbacks write under the shared lock and then call notifyAll, so the thread waiting in
	 * getLicense wakes up once licenseComplete is true.
	 */
	private class CheckLicenseListener implements TransactionListener {
		/**
		 * Set by either callback; getLicense loops until it reads true.
		 */
		private boolean licenseComplete;
		/**
		 * The same object getLicense waits on; it belongs to one getLicense call.
		 */
		private Object licenseLock;
		/**
		 * Raw bytes of the licenseXml string on success, an empty array on transport failure, or
		 * null when the reply could not be parsed.
		 */
		private byte[] responseData;

		public CheckLicenseListener(Object lock) {
			this.licenseLock = lock;
		}

		/**
		 * @return the responseData
		 */
		public byte[] getResponseData() {
			return responseData;
		}

		/**
		 * @return the licenseComplete
		 */
		public boolean isLicenseComplete() {
			return licenseComplete;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.brilavex.common.network.TransactionListener#downloadProgress
		 * (long, long)
		 */
		public void downloadProgress(long block, long total) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.brilavex.common.network.TransactionListener#statusReceived
		 * (java.lang.Object, int)
		 */
		public void statusReceived(Object listenerData, int status) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.brilavex.common.network.TransactionListener#transactionFailed
		 * (java.lang.Object, java.lang.Throwable)
		 */
		public void transactionFailed(Object listenerData, Throwable cause) {
			// A failed transport gives an empty array, not null, so getLicense returns zero bytes
			// in this case.
			synchronized (this.licenseLock) {
				// Empty array marks a failed transport; only a parse error leaves the field null.
				this.responseData = new byte[0];
				this.licenseComplete = true;
				this.licenseLock.notifyAll();
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.brilavex.common.network.TransactionListener#transactionSucceeded
		 * (java.lang.Object, byte[])
		 */
		public void transactionSucceeded(Object listenerData, byte[] data) {
			// licenseComplete is set before parsing, so a reply without result or licenseXml still
			// ends the wait: the JSONException is dropped and getLicense returns null.
			synchronized (this.licenseLock) {
				this.licenseComplete = true;
				String respString = new String(data);
				Logger.info("License response: " + respString.toString());
				// Ends the timing interval that getLicense started under PROXY_GET_LICENSE.
				HLogger.stopTiming("Get License", PROXY_GET_LICENSE, null);
				try {
					JSONObject resObj = new JSONObject(respString);
					JSONObject resultObj = resObj.getJSONObject("result");
					// Expected reply shape: {"result": {"licenseXml": "..."}}; the XML text is
					// returned as bytes in the platform default encoding.
					String licenseXML = resultObj.getString("licenseXml");
					this.responseData = licenseXML.getBytes();
				} catch (JSONException e) {
				}
				// Runs after a parse failure too, so the waiting thread is always released.
				this.licenseLock.notifyAll();
			}
		}
	}

	/**
	 * Wrapper transaction with no URL or body of its own; each anonymous subclass overrides
	 * makeAttempt to build the JSON call and start the real request through the RpcClient.
	 */
	private class ALUClientTransaction extends Transaction {
		/**
		 * The request started by RpcClient.execute inside makeAttempt; kept so cancel can reach
		 * the network call that is actually running. Volatile because cancel may run on a
		 * different thread from the attempt.
		 */
		protected volatile Transaction nestedTransaction;
		private RpcClient client;

		/**
		 * The listener is normally this ALUODPClient and listenerData the request-data object, so
		 * pool errors reach transactionFailed with the request type.
		 */
		public ALUClientTransaction(RpcClient client, TransactionListener listener,
				Object listenerData, TransactionPool pool, long[] retries) {
			// Method is fixed to POST; the URL, body and headers stay null because the nested RPC
			// call carries them.
			super(null, listener, listenerData, pool, "POST", null,
					null, retries, null);
			this.client = client;
		}

		/**
		 * Cancels the wrapper first, then the nested request if one was started; a wrapper
		 * cancelled before its attempt has nothing nested to stop.
		 */
		@Override
		public void cancel() {
			super.cancel();
			if (this.nestedTransaction != null) {
				this.nestedTransaction.cancel();
			}
		}
	}

	private class ODPAddBookmarkRequestData extends ODPRequestData {
	}

	private class ODPCancelSubscription extends ODPRequestData {
	}

	/**
	 * Filled by requestCategory for TYPE_CATEGORY and by requestBannerAds for TYPE_BANNER_ADS;
	 * success parses the reply into catalogNode.
	 */
	private class ODPCategoryRequestData extends ODPRequestData {
		/**
		 * Set by requestBannerAds; in processAds, true reuses the ad set already stored for the
		 * category instead of a new one.
		 */
		public boolean append;
		public Category catalogNode;
	}

	/**
	 * Built by checkForUpdates, which answers from the local history without a server call.
	 */
	private class ODPCheckUpdatesRequestData extends ODPRequestData {
		public Vector contents;
		/**
		 * Maps each non-null content id to its PurchasedContent node.
		 */
		public Hashtable keyedContents;
	}

	/**
	 * kind holds the raw complaint code given to complain.
	 */
	private class ODPComplainRequestData extends ODPRequestData {
		public int kind;
	}

	private class ODPConfirmDownloadRequestData extends ODPRequestData {
	}

	private class ODPContentRequestData extends ODPRequestData {
		public Content catalogNode;
	}

	private class ODPDeleteBookmarkRequestData extends ODPRequestData {
	}

	/**
	 * Declared for download-failure reports; downloadFailed reads the transaction id from the
	 * content instead.
	 */
	private class ODPDownloadFailedRequestData extends ODPRequestData {
		public String transactionId;
	}

	/**
	 * Handed to the purchase listener when the download URL is not delivered directly; download
	 * reads the node, the URL and the original purchase request from it.
	 */
	private class ODPDownloadRequestData extends ODPRequestData {
		public CatalogNode catalogNode;
		public float fileSize;
		/**
		 * The ODPPurchaseRequestData whose listener download notifies when the file transfer ends.
		 */
		public Object response;
		public String url;
	}

	private class ODPGetBookmarksRequestData extends ODPRequestData {
		public Bookmarks bookmarks;
	}

	private class ODPGetHistoryRequestData extends ODPRequestData {
		public Category catalogNode;
	}

	private class ODPGetPromotedContentRequestData extends ODPRequestData {
		public Category container;
	}

	/**
	 * Carries the listener for loginAndCheckLicense; the reply branch passes the licenseXml to it.
	 */
	private class ODPLoginAndCheckLicenseRequestData extends ODPRequestData {
		public CatalogNode catalogNode;
		public Object response;
	}

	/**
	 * Created by logIn and reused by initSession, which sets the models and switches type to
	 * TYPE_INIT_SESSION so the second reply fills them.
	 */
	private class ODPLoginRequestData extends ODPRequestData {
		public Bookmarks bookmarks;
		Vector contents;
		public History history;
		String licenseInfo;
		public Category roots;
		/**
		 * contents and updates start null; the init-session branch of success allocates them,
		 * sized to the history length, on first use.
		 */
		Vector updates;
	}

	private class ODPPurchaseRequestData extends ODPRequestData {
		public CatalogNode catalogNode;
		public Object response;
	}

	private class ODPRateContentRequestData extends ODPRequestData {
	}

	/**
	 * Common class for handling the network commands. Base class stores a
	 * command ID so that when this class returns, we know which listener to
	 * fire.
	 */
	private class ODPRequestData {
		/**
		 * Cast in success and failure to the listener interface that matches type.
		 */
		protected ODPListener listener;
		/**
		 * Set by doTransaction; reAuthenticate resubmits this exact transaction after a new login.
		 */
		public Transaction transaction;
		/**
		 * One of the TYPE_ constants; success and failure choose their branch by it.
		 */
		public int type;
	}

	private class ODPSearchRequestData extends ODPRequestData {
		public Category basis;
	}

	private class ODPTellFriendRequestData extends ODPRequestData {
	}

	private class ODPUpdateSelfRequestData extends ODPRequestData {
		public InstallListener installListener;
		public Object response;
	}

	/**
	 * PROXY_ values name timing intervals passed to HLogger.startTiming and stopTiming; they are
	 * not sent to the server.
	 */
	private static final int PROXY_ADD_BOOKMARK = 112;

	private static final int PROXY_CANCEL_SUBSCRIPTION = 122;

	private static final int PROXY_CONFIRM_DOWNLOAD = 110;

	private static final int PROXY_FINISH_LOGIN = 102;

	private static final int PROXY_GET_BOOKMARKS = 111;

	private static final int PROXY_GET_CATEGORIES = 104;

	private static final int PROXY_GET_CONTENT = 109;

	private static final int PROXY_GET_CONTENT_WITH_UPDATES = 107;

	private static final int PROXY_GET_HISTORY = 106;

	private static final int PROXY_GET_HISTORY_BY_KEYWORD = 120;

	private static final int PROXY_GET_ICONS = 116;

	private static final int PROXY_GET_LICENSE = 117;

	private static final int PROXY_GET_PREVIEW = 115;

	private static final int PROXY_GET_ROOTS = 103;

	private static final int PROXY_GET_SORTED_CATEGORIES = 108;

	private static final int PROXY_INIT_SESSION = 121;

	private static final int PROXY_LOGIN = 101;

	private static final int PROXY_PURCHASE = 118;

	private static final int PROXY_PURCHASE_WITHOUT_BINARY = 119;

	private static final int PROXY_REMOVE_BOOKMARK = 113;

	private static final int PROXY_SEARCH = 105;

	private static final int PROXY_TELL_A_FRIEND = 114;

	/**
	 * Node type codes that travel in the "type" field of id objects. processCategories builds a
	 * Content for CONTENT_ITEM or CONTENT_KEYWORD ids and a Category for any other type.
	 */
	private static final byte CATEGORY = 2;

	public static final byte CONTENT_ITEM = 10;

	/**
	 * Sent as the id type whenever a content item is looked up by keyword rather than by id.
	 */
	public static final byte CONTENT_KEYWORD = 11;

	private static final byte CONTENT_PREVIEW = 6;

	private static final byte CONTENT_PRODUCT = 13;

	private static final byte CONTENT_PROVIDER = 7;

	public static final byte EXTERNAL_CONTENT = 12;

	public static final byte EXTERNAL_LINK = 3;

	public static final byte EXTERNAL_OFFER = 9;

	public static final byte PORTAL_ROOT = 1;

	/**
	 * Shared by all instances; success sets it from the decoded login reply, and getAuthKey and
	 * getAuthenticationKey read it.
	 */
	public static String authKey = null;

	public static String getUserAgent;

	public static boolean isEnableInitFeature;

	/**
	 * True while reAuthenticate is logging in again: logIn then skips initSession, and the login
	 * reply calls loginComplete directly so the pending command is resubmitted. Reset after that
	 * resubmission.
	 */
	public static boolean reAuthenticated = false;

	/**
	 * Serialises login attempts so that concurrent calls send at most one startSession while
	 * loggedIn is false.
	 */
	private Object logInMutex = new Object();

	/**
	 * initSession waits on this lock until the login reply sets initComplete and notifies.
	 */
	private Object initLock = new Object();

	/**
	 * Set as soon as startSession is issued and again when its reply arrives; failure,
	 * transactionFailed on error 508 and retry clear it so the next logIn sends a new
	 * startSession. getPromotedContent polls it.
	 */
	private volatile boolean loggedIn = false;

	private volatile boolean initComplete = false;// set once the login
													// response has been
													// processed; initSession
													// waits for it

	/**
	 * "Private" consts used to represent request/response types
	 */
	private static final int TYPE_LOGIN = 0, TYPE_CATEGORY = 1,
			TYPE_CONTENT = 2, TYPE_PURCHASE = 3, TYPE_SEARCH = 4,
			TYPE_GET_BOOKMARKS = 5, TYPE_ADD_BOOKMARK = 6,
			TYPE_DELETE_BOOKMARK = 7, TYPE_TELL_FRIEND = 8,
			TYPE_GET_HISTORY = 9, TYPE_RATE_CONTENT = 10,
			TYPE_CONFIRM_DOWNLOAD = 11, TYPE_COMPLAIN = 12,
			TYPE_UPDATE_SELF = 13, TYPE_INIT_SESSION = 14,
			TYPE_BANNER_ADS = 15, TYPE_CHECK_UPDATES = 16,
			TYPE_PURCHASE_LICENSE = 17, TYPE_DOWNLOAD_FAILED = 18,
			TYPE_DOWNLOAD_CONTENT = 19, TYPE_CANCEL_SUBSCIPTION = 20,
			TYPE_GET_PROMOTED_CONTENT = 20, TYPE_LOGIN_AND_CHECKLICENSE = 22;

	private long fileSize;

	/** This is used to store the ODP node and check for the updates */
	private Content odpNode;

	/** The transaction pool */
	private TransactionPool pool;

	/**
	 * Endpoint for every JSON-RPC POST and for the raw license request.
	 */
	private String proxyURL;

	private File tempFile;

	private long[] retryPolicy;

	/**
	 * Becomes true on the first success callback and stays true.
	 */
	private boolean everConnected;

	private PlatformAdapter adapter;

	private HornbillPlatformAdapter hornbillAdapter;

	private RpcClient client;

	/**
	 * JSON-RPC request id counter; only constructCommon reads and increments it.
	 */
	private int requestID;

	/**
	 * Constructor. Creates the RPC client used for all ODP requests.
	 *
	 * @param proxyUrl
	 */
	public ALUODPClient(TransactionPool pool, String proxyUrl, PlatformAdapter adapter,
			HornbillPlatformAdapter hornbillPlatformAdapter) {
		// The RpcClient gets this object as its listener, so every reply comes back through
		// success or failure here.
		this.pool = pool;
		this.proxyURL = proxyUrl;
		this.adapter = adapter;
		this.hornbillAdapter = hornbillPlatformAdapter;
		this.client = new RpcClient(this, this.pool, adapter);
	}

	/**
	 * True once a getClientUpdate reply has been parsed into odpNode; updateSelf downloads that
	 * node.
	 */
	public boolean hasODPUpgrade() {
		return this.odpNode != null;
	}

	/**
	 * Submits the transaction to the pool and records it on the request.
	 *
	 * @param request
	 * @param transaction
	 * @return
	 */
	private Transaction doTransaction(ODPRequestData request, Transaction transaction) {
		// The returned transaction is stored on the request so that reAuthenticate can hand the
		// same object to the pool again later.
		Transaction t = this.pool.doCustomTransaction(transaction);
		request.transaction = t;
		Logger.info(" Request transaction returned" + request.transaction);
		return t;
	}

	static String getAuthenticationKey() {
		return authKey;
	}

	public boolean everConnected() {
		return everConnected;
	}

	/**
	 * Null-tolerant, since several request methods return null when their JSON could not be built.
	 */
	public void cancel(Transaction t) {
		if (t != null) {
			t.cancel();
		}
	}

	/**
	 * Only ALUTransaction instances, such as the file download started by download, track
	 * progress; RPC wrappers and null give 0.
	 */
	public float getDownloadProgress(Transaction t) {
		if (t != null && t instanceof ALUTransaction) {
			return ((ALUTransaction) t).getProgress();
		} else {
			return 0;
		}
	}

	public String getServerURL() {
		return this.proxyURL;
	}

	public String getAuthKey() {
		return authKey;
	}

	/**
	 * Plain login without models; the later init-session reply then finds null roots, bookmarks
	 * and history.
	 */
	public Transaction logIn(ODPLoginListener listener) {
		return logIn(listener, null, null, null);
	}

	/**
	 * @param listener
	 * @param deffered
	 *            if this command requires an active log in, deffered will
	 *            contain that pending command.
	 * @return
	 */
	private Transaction logIn(ODPLoginListener listener, final Transaction deffered) {
		// Used by reAuthenticate, which passes the pending transaction and no models.
		return logIn(listener, deffered, null, null, null);
	}

	public Transaction logIn(ODPLoginListener listener, Category rootModel,
			Bookmarks bookmarksModel, History historyModel) {
		// Starts a full login whose init-session reply fills the given root, bookmark and history
		// models.
		return logIn(listener, null, rootModel, bookmarksModel, historyModel);
	}

	/**
	 * @param listener
	 * @param defered
	 *            if this command requires an active log in, defered will
	 *            contain that pending command.
	 * @return
	 */
	private Transaction logIn(ODPLoginListener listener, final Transaction defered,
			Category rootModel, Bookmarks bookmarksModel, History historyModel) {
		// The request goes out under TYPE_LOGIN; its reply sets authKey and releases initSession,
		// which is chained from inside this attempt.
		ODPLoginRequestData request = new ODPLoginRequestData();
		request.type = TYPE_LOGIN;
		request.listener = listener;
		Logger.info("loggedIn : " + loggedIn);
		Transaction t = doTransaction(request, new ALUClientTransaction(this.client, this,
				request, this.pool, this.retryPolicy) {
			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * com.brilavex.common.network.Transaction#makeAttempt()
			 */
			@Override
			protected boolean makeAttempt() throws IOException, TxCancelException {
				// A second concurrent login waits here, then finds loggedIn true, skips
				// startSession and only chains initSession.
				synchronized (logInMutex) {
					try {
						if (!loggedIn) {
							// Network time is padded to at least seven digits and its last six are
							// dropped. Example: 1234567890123 becomes "1234567", and 5000 becomes
							// "0005000" and then "0".
							String seconds = Long.toString(adapter
									.getNetworkTime());
							while (seconds.length() < 7) {
								seconds = "0" + seconds;
							}
							seconds = seconds
									.substring(0, seconds.length() - 6);

							// Checked after the time lookup so a cancelled login sends nothing.
							if (canceled) {
								return false;
							}

							// deviceID stays null unless both MSISDN and ESN are available; a null
							// then enters the hash string as the text "null".
							String deviceID = null;
							if (adapter.getMSISDN() != null
									&& adapter.getESN() != null) {
								adapter.getMSISDN();
								deviceID = adapter.getESN();
							}

							// The phone number saved in Preferences wins; the adapter's MSISDN is
							// used only when none was saved.
							String msisdn = Preferences.getInstance()
									.getPhoneNumber();
							if (msisdn == null || msisdn.length() == 0) {
								msisdn = adapter.getMSISDN();
							}
							String sharedSecret = SHARED_SECRET_PART_1;

							HLogger.info("MSISDN :" + msisdn);
							HLogger.info("DeviceID :" + deviceID);

							// The server has to rebuild this exact order, prefix + phone + seconds
							// + device id, to check the SHA-1 hash, which is sent base64-encoded
							// as "hash".
							String uncoded = sharedSecret + msisdn + seconds
									+ deviceID;
							byte[] uncodedBytes = uncoded.getBytes();
							ShaOneBytes createHash = new ShaOneBytes();
							createHash.update(uncodedBytes, 0,
									uncodedBytes.length);
							byte[] hashedAuth = createHash.digest();
							String encodedString = Utils.base64Encode(hashedAuth);
							JSONObject params = new JSONObject();
							JSONObject subscriberId = new JSONObject();
							subscriberId.put("type", "mobile");
							subscriberId.put("value", msisdn);
							params.put("subscriberId", subscriberId);
							JSONObject deviceObj = new JSONObject();
							deviceObj.put("value", deviceID);
							// IMEI is added only for 4G devices with a non-empty value; any
							// exception from the adapter is ignored so login goes on without it.
							try {
							String imeiNumber = adapter.getIMEI();
							if( adapter.is4GDevice() && imeiNumber != null
									&& imeiNumber.length() > 0) {
								deviceObj.put("imei", imeiNumber);
							}
							} catch( Exception e ) {
							}
							params.put("deviceId", deviceObj);

							// Only "es" is passed on; any other preferred locale is sent as "en".
							if (Preferences.getInstance().getLocale().equals("es")) {
								params.put("locale", "es");
							} else {
								params.put("locale", "en");
							}

							params.put("hash", encodedString);
							// Fetches a fresh JSON-RPC id for every attempt, so a retried login
							// gets a new id.
							JSONObject loginStartSessionJSON = constructCommon("startSession");
							loginStartSessionJSON.put("params", params);

							HLogger.startTiming(PROXY_FINISH_LOGIN, null, false);
							// request is the callback data, so the reply reaches the TYPE_LOGIN
							// branch of success.
							this.nestedTransaction = client.execute(proxyURL,
									"POST", loginStartSessionJSON, null,
									false, request);
							// Marked before the reply arrives, so further logIn calls skip
							// startSession while this one is in flight.
							loggedIn = true;
						}

						// initSession is chained here but blocks until the login reply; during
						// re-authentication it is skipped because the reply resubmits the pending
						// command instead.
						if ( !reAuthenticated ) {
							initSession(rootModel, bookmarksModel,
								historyModel, request);
						}
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			}
		});
		return t;
	}

	/**
	 * Sends loginAndCheckLicense with the caller's MDN and MEID instead of the stored phone number
	 * and device id. It does not look at loggedIn, so it always sends, and its reply gives the
	 * listener the licenseXml.
	 */
	public Transaction logInAndCheckLicense(String keyword, String MDN,String MEID,
			ODPLoginAndCheckLicenseListener odpLoginAndCheckLicenseListener) {
		ODPLoginAndCheckLicenseRequestData request = new ODPLoginAndCheckLicenseRequestData();
		request.type = TYPE_LOGIN_AND_CHECKLICENSE;
		request.listener = odpLoginAndCheckLicenseListener;
		Transaction t = doTransaction(request, new ALUClientTransaction(this.client, this,
				request, this.pool, this.retryPolicy) {
			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * com.brilavex.common.network.Transaction#makeAttempt()
			 */
			@Override
			protected boolean makeAttempt() throws IOException, TxCancelException {
				synchronized (logInMutex) {
					try {
						// Same time shortening as logIn: pad to seven digits, drop the last six.
						String seconds = Long.toString(adapter
								.getNetworkTime());
						while (seconds.length() < 7) {
							seconds = "0" + seconds;
						}
						seconds = seconds
								.substring(0, seconds.length() - 6);

						if (canceled) {
							return false;
						}

						String msisdn = MDN;
						String deviceID = MEID;
						String sharedSecret = SHARED_SECRET_PART_1;

						HLogger.info("MSISDN :" + msisdn);
						HLogger.info("DeviceID :" + deviceID);

						// Hash input order matches logIn, with the given MDN and MEID in place of
						// the looked-up values.
						String uncoded = sharedSecret + msisdn + seconds
								+ deviceID;
						byte[] uncodedBytes = uncoded.getBytes();
						ShaOneBytes createHash = new ShaOneBytes();
						createHash.update(uncodedBytes, 0,
								uncodedBytes.length);
						byte[] hashedAuth = createHash.digest();
						String encodedString = Utils.base64Encode(hashedAuth);
						JSONObject params = new JSONObject();
						JSONObject subscriberId = new JSONObject();
						subscriberId.put("type", "mobile");
						subscriberId.put("value", msisdn);
						params.put("subscriberId", subscriberId);
						JSONObject deviceObj = new JSONObject();
						JSONObject id = new JSONObject();
						// The keyword identifies the content whose license is checked.
						id.put("type", CONTENT_KEYWORD);
						id.put("value", keyword);
						params.put("id", id);
						deviceObj.put("value",deviceID);

							String imeiNumber = adapter.getIMEI();
							// IMEI is included for 4G devices; an exception here reaches the outer
							// catch and ends the attempt with false.
							if( adapter.is4GDevice()){
								deviceObj.put("imei", imeiNumber);
							}
						params.put("deviceId", deviceObj);
						params.put("id", id);
						params.put("hash", encodedString);

						JSONObject loginStartSessionJSON = constructCommon("loginAndCheckLicense");
						loginStartSessionJSON.put("params", params);
						HLogger.startTiming(PROXY_FINISH_LOGIN, null, false);
						this.nestedTransaction = client.execute(proxyURL,
								"POST", loginStartSessionJSON, null,
								false, request);
						// Marks the session active, so later logIn calls do not send startSession.
						loggedIn = true;

						return true;
					} catch (Exception e) {
						return false;
					}
				}
			}
		});
		return t;
	}


	/**
	 * Waits for the login reply, then asks for the catalog roots, purchase history and bookmarks
	 * in one initSession call. The login request object is reused with its type switched, so the
	 * reply goes to the TYPE_INIT_SESSION branch, which fills roots, bookmarks and history and
	 * calls loginComplete.
	 */
	public Transaction initSession(final Category roots,
			final Bookmarks bookmarks, final History history,
			final ODPLoginRequestData request) {

		Transaction t = doTransaction(request, new ALUClientTransaction(this.client, this,
				request, this.pool, this.retryPolicy) {
			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * com.brilavex.common.network.Transaction#makeAttempt()
			 */
			@Override
			protected boolean makeAttempt() throws IOException, TxCancelException {
				// The flag is checked before each wait, so no wait happens once the reply has been
				// handled; the loop also covers wakeups that arrive before the flag is set.
				while( initComplete == false ) {
					synchronized ( initLock ) {
						try {
							initLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Ratings are cleared before the history in the reply records users' ratings
				// again.
				Ratings.getInstance().reset();
				HLogger.info("Network", "Log In Authenticated !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				request.roots = roots;
				request.bookmarks = bookmarks;
				request.history = history;
				// The type change makes success treat the reply as session data, not as a login
				// token.
				request.type = TYPE_INIT_SESSION;
				JSONObject paramsObj = new JSONObject();
				JSONObject jsonObj;
				try {
					// All three lists are requested with start 0 and count 0.
					paramsObj.put("rootParams",
							getDiscoveryParamsObj(0, 0));
					paramsObj.put("historyParams",
							getDiscoveryParamsObj(0, 0));
					paramsObj.put("bookmarksParams",
							getDiscoveryParamsObj(0, 0));

					jsonObj = constructCommon("initSession");
					jsonObj.put("params", paramsObj);
					HLogger.startTiming(PROXY_INIT_SESSION, null);
					this.nestedTransaction = client.execute(proxyURL,
							"POST", jsonObj, null, false, request);
				} catch (Exception e) {
					// A build error is only printed, and the attempt still returns true without
					// sending anything.
					e.printStackTrace();
				}

				return true;
			}
		});

		return t;
	}

	/**
	 *  Sets up the common fields
	 * @param methodName
	 * @return
	 * @throws JSONException 
	 */
	private synchronized JSONObject constructCommon( String methodName ) throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put( "id", new Integer( this.requestID++ ) );
		jsonObj.put( "jsonrpc", "2.0" );
		jsonObj.put( "method", methodName );
		
		return jsonObj;
	}
	
	
	/**
	 * Turns a "field_order" string into a one-element sorting array, or returns null when sort is
	 * null or has no underscore. Example: "rating_desc" gives type "rating" with isAscendingOrder
	 * false; "price_asc" gives type "price" with true.
	 */
	public JSONArray getSortingParams(String sort, Category basis)
			throws JSONException {

		if (sort == null) {
			return null;
		} else {
			JSONObject sortingParams = new JSONObject();
			if (sort.indexOf("_") != -1) {
				// break the string up in to the sort and the order type
				int index = sort.indexOf('_');
				String sortVal = sort.substring(0, index);
				// "asc" may appear anywhere after the first underscore; any other suffix means
				// descending.
				int order = sort.substring(index + 1, sort.length()).indexOf(
						"asc");
				if (order != -1) {
					sortingParams.put("isAscendingOrder", true);
				} else {
					sortingParams.put("isAscendingOrder", false);
				}
				sortingParams.put("type", sortVal);
				// A non-null basis adds node type 11, the same value as CONTENT_KEYWORD; search
				// always supplies a non-null basis.
				if (basis != null) {
					sortingParams.put("nodeType", 11); // keyword node type
				}
				JSONArray sortArray = new JSONArray();
				sortArray.put(0, sortingParams);
				return sortArray;
			} else {
				return null;
			}
		}
	}

	/**
	 * Retrieve a content item from the ODP.
	 *
	 * @param id
	 *            - id matching the content to retrieve.
	 */
	public Transaction requestContent( Persistent id, ODPContentListener listener) {
		Content c = new Content();
		return requestContent(id, listener, c);
	}

	/**
	 * Retrieves a category from the ODP and stores it in basis.
	 */
	public Transaction requestCategory( Persistent id,
			ODPCategoryListener listener, Category basis) {
		return requestCategory(id, listener, basis, null, 0, 0);
	}

	/**
	 * Retrieve a content item from the ODP.
	 *
	 * @param id
	 *            - id matching the content to retrieve.
	 */
	public Transaction requestContent( Persistent id, ODPContentListener listener,
			Content basis) {
		// The id must be an IDPair and the JSON is built before anything is submitted, so a
		// JSONException or a bad cast returns null and the listener is never called. The reply
		// fills basis in the TYPE_CONTENT branch of success.
		ODPContentRequestData request = new ODPContentRequestData();
		request.type = TYPE_CONTENT;
		request.listener = listener;
		request.catalogNode = basis;
		// The basis carries the requested id until the reply sets the ids from the node info.
		basis.setId(id);
		Transaction t;
		try {
			JSONObject paramsObj = new JSONObject();
			JSONObject idObj = new JSONObject();
			idObj.put("type", ((IDPair) id).getType());
			idObj.put("value", ((IDPair) id).getID().toString());
			paramsObj.put("id", idObj);
			// Asks for up to 25 entries starting at 0.
			JSONObject discoveryParamsObj = getDiscoveryParamsObj(0, 25);
			paramsObj.put("params", discoveryParamsObj);

			JSONObject jsonObj = constructCommon("getItem");
			jsonObj.put("params", paramsObj);

			t = doTransaction(request, new ALUClientTransaction(this.client, this, request,
					this.pool, this.retryPolicy) {
				/*
				 * (non-Javadoc)
				 *
				 * @see com.brilavex.common.network.Transaction#makeAttempt
				 * ()
				 */
				@Override
				protected boolean makeAttempt() throws IOException, TxCancelException {
				      // Timing starts on every attempt and is stopped when success parses the
				      // reply.
				      HLogger.startTiming(PROXY_GET_CONTENT, null, false);
					  this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);

					return true;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			t = null;
		}

		return t;
	}

	/**
	 * Retrieve a content item from the ODP.
	 *
	 * @param keyword
	 *            - keyword matching the content to retrieve.
	 */
	public Transaction requestContentByKeyword( String keyword,
			ODPContentListener listener) {
		Content c = new Content();
		return requestContentByKeyword(keyword, listener, c);
	}

	/**
	 * Retrieve a content item from the ODP.
	 *
	 * @param keyword
	 *            - keyword matching the content to retrieve.
	 */
	public Transaction requestContentByKeyword( String keyword,
			ODPContentListener listener, Content basis) {
		// Same getItem call as requestContent, with a keyword id object; the reply goes through
		// the TYPE_CONTENT branch, which sets the ids from the server's node info.
		ODPContentRequestData request = new ODPContentRequestData();
		request.type = TYPE_CONTENT;
		request.listener = listener;
		// A null basis is replaced so the reply always has a node to fill.
		request.catalogNode = (basis == null) ? new Content() : basis;

		Transaction t;
		try {
			JSONObject paramsObj = new JSONObject();
			JSONObject keywordObj = new JSONObject();
			keywordObj.put("type", CONTENT_KEYWORD);
			keywordObj.put("value", keyword);
			// Keyword lookups ask for start 0 and count 0.
			JSONObject discoveryParamsObj = getDiscoveryParamsObj(0, 0);
			paramsObj.put("id", keywordObj);
			paramsObj.put("params", discoveryParamsObj);

			JSONObject jsonObj = constructCommon("getItem");
			jsonObj.put("params", paramsObj);

			t = doTransaction(request, new ALUClientTransaction(this.client, this, request,
					this.pool, this.retryPolicy) {
				/*
				 * (non-Javadoc)
				 *
				 * @see com.brilavex.common.network.Transaction#makeAttempt
				 * ()
				 */
				@Override
				protected boolean makeAttempt() throws IOException, TxCancelException {
					this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);
					return true;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			t = null;
		}

		return t;
	}

	/**
	 * Retrieves a category from the ODP into a new Category.
	 */
	public Transaction requestCategory( Persistent id,
			ODPCategoryListener listener) {
		// Loads the whole category into a new model with start and count 0.
		Category c = new Category();
		return requestCategory(id, listener, c, null, 0, 0);
	}

	/**
	 * Retrieves a page of a category from the ODP and stores it in basis.
	 */
	public Transaction requestCategory( Persistent id, ODPCategoryListener listener,
			Category basis, int start, int count) {
		// Pages through a category already held by the caller; the reply branch appends to basis
		// or resets it.
		return requestCategory(id, listener, basis, null, start, count);
	}

	/**
	 * Retrieves a sorted page of a category from the ODP and stores it in
	 * basis. Banner ads for the category are requested as well.
	 */
	public Transaction requestCategory( final Persistent id, ODPCategoryListener listener,
			final Category basis, final String sort, final int start, final int count) {
		// The JSON is built inside makeAttempt, so every retry rebuilds it with a new RPC id; a
		// JSONException ends that attempt with false. Once the category request is started, a
		// separate banner-ad request goes out with the same parameters.
		ODPCategoryRequestData request = new ODPCategoryRequestData();
		request.catalogNode = basis;
		request.listener = listener;
		request.type = TYPE_CATEGORY;
		// Set before sending, so the model has an id while the reply is pending.
		basis.setId(id);

		Transaction t = doTransaction(request, new ALUClientTransaction(this.client, this, request,
				ALUODPClient.this.pool, this.retryPolicy) {
			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * com.brilavex.common.network.Transaction#makeAttempt()
			 */
			@Override
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					JSONObject jsonObj = null;
					JSONObject paramsObj = new JSONObject();
					JSONObject contentObj = new JSONObject();
					contentObj.put("type", ((IDPair) id).getType());
					contentObj.put("value", ((IDPair) id).getID());
					paramsObj.put("id", contentObj);
					JSONObject discoveryParamsObj;
					Logger.info("SORT value" + sort);
					// 0 is sent as the price filter whenever a sort is given.
					byte priceFilterOption = 0;
					JSONArray sortingParams = getSortingParams(sort,basis);
					// With no usable sort, the shorter discovery params are sent, which leave out
					// origin and price filter.
					if (sortingParams != null) {
						discoveryParamsObj = getDiscoveryParamsObj(
								start,
								count, sortingParams, priceFilterOption);
					} else {
						discoveryParamsObj = getDiscoveryParamsObj(start,
								count);
					}
					paramsObj.put("params", discoveryParamsObj);

					// Root ids use getRoot and all other ids use getCategory; both replies share
					// the TYPE_CATEGORY branch.
					if (!IDFactory.isRoot(id)) {
						jsonObj = constructCommon("getCategory");
					} else {
						jsonObj = constructCommon("getRoot");
					}

					jsonObj.put("params", paramsObj);

					HLogger.startTiming(HLogger.INTERVAL_CATEGORY, null, false);
					this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null,
								false, request);

                    // Started right after the category request; the ads reply goes through
                    // TYPE_BANNER_ADS and updates AdAgency for the same category node.
                    requestBannerAds( paramsObj, request.catalogNode );

				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}

				return true;
			}
		});

		return t;
	}

	/**
	 * Requests banner ads that replace the category's current set.
	 */
	private Transaction requestBannerAds( final JSONObject paramsObj, final Category catalogNode ) throws JSONException {
	    return requestBannerAds( paramsObj, catalogNode, false );
	}

	/**
	 * The ad reply is routed by TYPE_BANNER_ADS to processAds for catalogNode. No listener is set,
	 * so a failure reaches no caller.
	 */
	private Transaction requestBannerAds( final JSONObject paramsObj, final Category catalogNode, final boolean append ) throws JSONException {
        ODPCategoryRequestData request = new ODPCategoryRequestData();
        request.type = TYPE_BANNER_ADS;
        request.catalogNode = catalogNode;
        request.append = append;

        Transaction t = this.doTransaction(request, new ALUClientTransaction(this.client, this, request,
                this.pool, this.retryPolicy) {
            /*
             * (non-Javadoc)
             *
             * @see
             * com.brilavex.common.network.Transaction#makeAttempt()
             */
            @Override
            protected boolean makeAttempt() throws IOException, TxCancelException {
                try {
                    JSONObject jsonObj = null;
                    // Built per attempt so each retry gets its own RPC id.
                    jsonObj = constructCommon("getBannerAds");
                    jsonObj.put("params", paramsObj);
                    this.nestedTransaction = client.execute(proxyURL, "POST", jsonObj,
                                null, false, request);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        });

        return t;
	}

	/**
	 * Rates content on the ODP.
	 *
	 * @param listener
	 *            - gets callbacks
	 * @param id
	 *            - ID of the content to rate
	 * @param rating
	 *            - rating to assign to this content; sent divided by 20
	 * @return data handle that can be used to cancel this request, or null if
	 *         the request could not be built.
	 */
	public Transaction rateContent( final ODPRateContentListener listener,
			final Persistent id, final int rating) {
		// The JSON is built before submission; a JSONException returns null and sends nothing.
		ODPRateContentRequestData request = new ODPRateContentRequestData();
		request.type = TYPE_RATE_CONTENT;
		request.listener = listener;

		Transaction t;
		try {
			JSONObject idObj = new JSONObject();
			idObj.put("type", ((IDPair) id).getType());
			idObj.put("value", ((IDPair) id).getID());

			JSONObject paramsObj = new JSONObject();
			paramsObj.put("id", idObj);

			// Integer division maps the rating into the server's range: 100 sends 5, 90 sends 4,
			// and anything under 20 sends 0.
			int rateInfo = (rating / 20);
			Logger.info(new StringBuilder().append("Rating Info").append(
					rateInfo).toString());
			paramsObj.put("rating", rateInfo);
			final JSONObject jsonObj = constructCommon("rateContent");
			jsonObj.put("params", paramsObj);

			t = doTransaction(request, new ALUClientTransaction(this.client, this, request,
					this.pool, this.retryPolicy) {
				/*
				 * (non-Javadoc)
				 *
				 * @see com.brilavex.common.network.Transaction#makeAttempt
				 * ()
				 */
				@Override
				protected boolean makeAttempt() throws IOException, TxCancelException {

					this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);

					return true;
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
			t = null;
		}

		return t;
	}

	/**
	 * Sends reportProblem with the given content id. Only complaint codes 1 and 2 add a "code"
	 * field; any other value sends just the id. The requery flag is not read.
	 */
	public Transaction complain( final ODPComplainListener listener,
			final Persistent id, final int complaint, boolean requery) {
		ODPComplainRequestData request = new ODPComplainRequestData();
		request.type = TYPE_COMPLAIN;
		request.kind = complaint;
		request.listener = listener;

		final JSONObject idObj = new JSONObject();
		final JSONObject paramsObj = new JSONObject();
		try {
			idObj.put("type", ((IDPair) id).getType());
			idObj.put("value", ((IDPair) id).getID());

			// Codes are passed through one to one; other values are left out, not mapped.
			if (complaint == 1) {
				paramsObj.put("code", 1);
			} else if (complaint == 2) {
				paramsObj.put("code", 2);
			}
			paramsObj.put("id", idObj);

			final JSONObject jsonObj = constructCommon("reportProblem");
			jsonObj.put("params", paramsObj);

			return doTransaction(request, new ALUClientTransaction(this.client, this, request,
					this.pool, this.retryPolicy) {
				/*
				 * (non-Javadoc)
				 *
				 * @see com.brilavex.common.network.Transaction#makeAttempt
				 * ()
				 */
				@Override
				protected boolean makeAttempt() throws IOException, TxCancelException {

					this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);
					return true;
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Purchases content from the ODP. On success the purchase listener is
	 * handed either the download URL or the download request data.
	 *
	 * @param content
	 *            the content item itself
	 * @param price
	 *            the chosen purchase option
	 * @param listener
	 *            receives the purchase result
	 * @param installListener
	 *            not used by this request
	 * @return the purchase transaction
	 */
	public Transaction purchase( final Content content, final PurchaseOption price,
			final ODPPurchaseListener listener, final InstallListener installListener) {
		// Sends purchaseContent with the content's original id, the chosen option's purchase token
		// and the device origin. The reply goes through the TYPE_PURCHASE branch, which stores the
		// transaction id and URL on the content and gives the listener either a URL string or
		// download request data.
		ODPPurchaseRequestData request = new ODPPurchaseRequestData();
		request.type = TYPE_PURCHASE;
		request.listener = listener;
		request.catalogNode = content;
		return doTransaction(request, new ALUClientTransaction(this.client, this, request,
				this.pool, this.retryPolicy) {

			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * com.brilavex.common.network.Transaction#makeAttempt()
			 */
			@Override
			protected boolean makeAttempt() throws IOException, TxCancelException, ALUClientException {
				try {
						  // The original id is used, not getId, because getId may hold an itemId
						  // or upgrade id taken from the server.
						  Persistent id = content.getOriginalId();

					JSONObject idObj = new JSONObject();

					idObj.put("type", ((IDPair) id).getType());
					idObj.put("value", ((IDPair) id).getID());
					JSONObject param = new JSONObject();
					param.put("id", idObj);
					param.put("purchaseToken", price.getPricingID());
					String origin = HornbillDeviceConfiguration.getOrigin();

					param.put("origin", origin);

					final JSONObject jsonObj = constructCommon("purchaseContent");
					jsonObj.put("params", param);
					HLogger.startTiming(PROXY_PURCHASE, null);
					this.nestedTransaction = client.execute(proxyURL,
							"POST", jsonObj, null, false, request);
				} catch (Exception e) {
					// Any build or send error is rethrown as IOException carrying only the
					// message.
					throw new IOException(e.getMessage());
				} finally {
						// Releases the wake lock after every attempt, whether it succeeds or
						// fails.
						HornbillPlatformAdapter.getInstance()
								.releaseWakeLock();
				}

				return true;
			}
		});

	}

	/**
	 * Sends purchaseLicense with the content id and purchase token; the TYPE_PURCHASE_LICENSE
	 * reply gives the listener the licenseXml string rather than a URL.
	 */
	public Transaction purchaseWithoutBinary( final String authKey,
			final Persistent contentId, final Object pid,
			final ODPPurchaseListener listener) throws TxCancelException, IOException {
		HLogger.info("Calling Purchase without binary");
		ODPPurchaseRequestData request = new ODPPurchaseRequestData();
		request.type = TYPE_PURCHASE_LICENSE;
		request.listener = listener;
		return doTransaction(request, new ALUClientTransaction(this.client, this, request,
				this.pool, this.retryPolicy) {
			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * com.brilavex.common.network.Transaction#makeAttempt()
			 */
			@Override
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					JSONObject idObj = new JSONObject();
					idObj.put("type", ((IDPair) contentId).getType());
					idObj.put("value", ((IDPair) contentId).getID());
					final JSONObject jsonObj = constructCommon("purchaseLicense");
					final JSONObject paramsObj = new JSONObject();
					paramsObj.put("id", idObj);
					paramsObj.put("purchaseToken", pid.toString());
					jsonObj.put("params", paramsObj);

					this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);
				} catch (JSONException e) {
					// A build error is logged, and the attempt still returns true without sending
					// anything.
					Logger.info(e.getMessage());
				}

				return true;
			}
		});
	}

	/**
	 * Blocks the calling thread until the checkLicense reply arrives. The request goes through a
	 * raw ALUTransaction, not the RpcClient, so the reply reaches CheckLicenseListener instead of
	 * success. The result is the licenseXml bytes, an empty array on transport failure, or null if
	 * the reply could not be parsed. The mdn and meid arguments are not sent.
	 */
	public byte[] getLicense(final String mdn, final String meid, final String keyword) throws IOException {
		HLogger.info("Getting License from keyword " + keyword);
		Object callbackData = null;
		JSONObject checkLicenseJSON = null;
		JSONObject idObject;
		try {
			idObject = new JSONObject();
			idObject.put("type", CONTENT_KEYWORD);
			idObject.put("value", keyword);

			checkLicenseJSON = constructCommon("checkLicense");
			JSONObject paramsObj = new JSONObject();
			paramsObj.put("id", idObject);
			checkLicenseJSON.put("params", paramsObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HLogger.startTiming(PROXY_GET_LICENSE, null, false);
		// The whole JSON-RPC object is serialized here and posted as the raw request body.
		byte[] data = checkLicenseJSON.toString().getBytes();
		// A lock
		final Object licenseLock = new Object();
		CheckLicenseListener listener = new CheckLicenseListener(licenseLock);
		ALUTransaction alt = new ALUTransaction(this.proxyURL, listener, callbackData, this.pool,
				"POST", data, this.adapter);
		this.pool.doCustomTransaction(alt);
		// block until the listener reports success or failure
		while (true) {
			// The flag is checked before each wait, so a reply that is already handled is returned
			// at once.
			if (listener.isLicenseComplete()) {
				return listener.getResponseData();
			}
			synchronized (licenseLock) {
				try {
					licenseLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reports that the download of a content item failed.
	 *
	 * @param odpNode
	 *            content whose download failed; needs a transaction id.
	 * @param listener
	 *            called back with the result.
	 * @return the transaction, or null if the content has no transaction id.
	 */
	public Transaction downloadFailed( final Content odpNode,
			final ODPDownloadFailedListener listener) {
		// Sends deliveryNotify with code -1 for a content that has a server transaction id.
		// Without a transaction id nothing is sent, null is returned and the listener is not
		// called.
		HLogger.info("Download Failed");
		ODPDownloadFailedRequestData request = new ODPDownloadFailedRequestData();
		request.type = TYPE_DOWNLOAD_FAILED;
		request.listener = listener;
		Logger.info("Content Transaction id is" + odpNode.getTransactionId());
		if (odpNode.getTransactionId() != null
				&& odpNode.getTransactionId().length() != 0) {
			return doTransaction( request, new ALUClientTransaction(
					this.client, this, request, this.pool, this.retryPolicy ) {
				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * com.brilavex.common.network.Transaction#makeAttempt()
				 */
				@Override
				protected boolean makeAttempt() throws IOException,	TxCancelException {
					try {
						JSONObject paramsObj = new JSONObject();
						Logger.info("Transaction id"
								+ odpNode.getTransactionId());
						paramsObj.put("transactionId",
								odpNode.getTransactionId());
						// -1 marks the delivery as failed; confirmDownload sends 0 through the
						// same deliveryNotify method.
						paramsObj.put("code", -1);
						paramsObj.put("message", "Download failed");
						final JSONObject jsonObj = constructCommon("deliveryNotify");
						jsonObj.put("params", paramsObj);
						this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);
					} catch (Exception e) {
						// A build error is reported straight to the listener, since no reply will
						// arrive through success.
						Logger.info("Exception occured in download failed"
								+ e.getMessage());
						((ODPDownloadFailedListener) request.listener)
								.error(e);
						return false;
					}

					return true;
				}
			} );
		}
		return null;

	}

	/**
	 * Updates the application itself via the ODP.
	 *
	 * @param listener
	 *            - not called back.
	 * @param installListener
	 *            - receives install errors.
	 * @return null
	 */
	public Transaction updateSelf( final ODPUpdateSelfListener listener,
	        final InstallListener installListener) {
		// Downloads odpNode, the app update found by checkForSelfUpdate. purchaseComplete runs
		// twice on the normal path: first with download request data, which starts download, and
		// then with the saved file path, which starts the install.
		downloadContent(this.odpNode,
				new ODPPurchaseListener() {

					/*
					 * (non-Javadoc)
					 *
					 * @see
					 * com.brilavex.network.hornbill.ODPPurchaseListener
					 * #purchaseComplete(java.lang.Object)
					 */
					public void purchaseComplete(Object content) {
						Logger.info("Purchase complete");
						try {
							// A String is either a direct download URL or the temp-file path
							// passed by download; either way it goes to the installer.
							if ((content instanceof String)) {
								Logger.info("Instance of String");
								Logger.info("purchaseComplete called"
										+ content);
								HornbillPlatformAdapter.getInstance().startInstall(
										ALUODPClient.this, odpNode, content,
										1, installListener);
							} else {
								Logger.info("Not an instance of String");
								// Anything else must be the ODPDownloadRequestData built in the
								// TYPE_PURCHASE branch, because download casts it.
								ALUODPClient.this.download(content);
							}

						} catch (Exception e) {
							error(e);
						}
					}

					/*
					 * (non-Javadoc)
					 *
					 * @see
					 * com.brilavex.network.hornbill.ODPListener
					 * #error(java.lang.Throwable)
					 */
					public void error(Throwable th) {
					    // The install listener hears the error first, then the server is told the
					    // delivery failed.
					    Logger.info("Got throwable in error() for purchase().");
						installListener.installError(th);
						// Tell the server the download did not succeed so it
						// can be tried again.
						HLogger.info("Calling download failed after purchase error.");
						// If odpNode has no transaction id, downloadFailed sends nothing and this
						// listener is never called.
						downloadFailed(odpNode, new ODPDownloadFailedListener() {

							public void error(Throwable t) {
								installListener.installError(t);
							}

							public void downloadFailedComplete() {
							    // do nothing
							}
                            });

					}

                    public void purchaseInComplete( Throwable th ) {
                        // do nothing.
                    }
				});

		// The download transaction is not returned, so callers cannot cancel it through this call.
		return null;
	}

	/**
	 * Previews are not retrieved by this client.
	 *
	 * @return null
	 */
	public Transaction getPreviews( ODPPreviewListener listener, Persistent id,
			int[] indices, int width, int height) {
		// No preview request is made; previews come with the item details in the TYPE_CONTENT
		// reply.
		return null;
	}

	/**
	 * Icons are not retrieved by this client.
	 *
	 * @return null
	 */
	public Transaction getIcons( ODPGetIconsListener listener, Vector v,
			short size) {
		return null;
	}

	/**
	 * Requests the download of a content item from the ODP. On success the
	 * listener is handed either the download URL or the download request data.
	 *
	 * @param listener
	 *            receives the result.
	 * @param content
	 *            the content item itself.
	 * @return the transaction.
	 */
	public Transaction downloadContent( Content content, ODPPurchaseListener listener) {
		// Sends downloadContent with the original id and origin but no purchase token. It shares
		// TYPE_PURCHASE with purchase, so its reply is handled the same way, and updateSelf relies
		// on that.
		ODPPurchaseRequestData request = new ODPPurchaseRequestData();
		request.type = TYPE_PURCHASE;
		request.listener = listener;
		request.catalogNode = content;
		Logger.info("Downloading the content");
		return doTransaction(request, new ALUClientTransaction(this.client, this, request,
				this.pool, this.retryPolicy) {

			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * com.brilavex.common.network.Transaction#makeAttempt()
			 */
			@Override
			protected boolean makeAttempt() throws IOException, TxCancelException, ALUClientException {
				try{
					try {
						Persistent id = content.getOriginalId();

						JSONObject idObj = new JSONObject();

						idObj.put("type", ((IDPair) id).getType());
						idObj.put("value", ((IDPair) id).getID());
						JSONObject param = new JSONObject();
						param.put("id", idObj);
						String origin = HornbillDeviceConfiguration.getOrigin();

						param.put("origin", origin);

						final JSONObject jsonObj = constructCommon("downloadContent");
						jsonObj.put("params", param);
						this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);
					} catch (Exception e) {
						// Errors are only logged and the attempt ends with false, so the pool
						// decides what follows.
						HLogger.info(e.getMessage());
						return false;
					}

					return true;
				} finally {
						// The outer finally releases the wake lock for both the return true and
						// the return false path.
						HornbillPlatformAdapter.getInstance()
								.releaseWakeLock();
				}
			}
		});

	}

	/**
	 * Reports a successful download to the ODP.
	 *
	 * @param content
	 *            the downloaded content; its transaction id is sent.
	 * @param listener
	 *            called when the confirmation has been sent.
	 * @return a cancellable data element.
	 */
	public Transaction confirmDownload(final Content content, final ODPConfirmDownloadListener listener) {
		// Sends deliveryNotify with code 0 and the content's transaction id; the listener's
		// confirmationComplete runs when the reply arrives.
		HLogger.info("Calling Confirm Download on " + content.getId());
		final ODPConfirmDownloadRequestData request = new ODPConfirmDownloadRequestData();
		request.type = TYPE_CONFIRM_DOWNLOAD;
		request.listener = listener;
		return doTransaction(request, new ALUClientTransaction(this.client, this, request,
				this.pool, this.retryPolicy) {
			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * com.brilavex.common.network.Transaction#makeAttempt()
			 */
			@Override
			protected boolean makeAttempt() throws IOException, TxCancelException {

				try {
					JSONObject paramsObj = new JSONObject();
					paramsObj.put("transactionId",
							content.getTransactionId());
					paramsObj.put("code", 0);
					paramsObj.put("message", "Download success");
					final JSONObject jsonObj = constructCommon("deliveryNotify");
					jsonObj.put("params", paramsObj);
					this.nestedTransaction = client.execute(proxyURL,
							"POST", jsonObj, null, false, request);
				} catch (JSONException e) {
					Logger.warn("Download failed transaction was cancelled: " + e.getMessage());
					return false;
				}

				return true;
			}
		});
	}

	/**
	 * Quick search by keywords.
	 */
	public Transaction search( String keywords, ODPSearchListener listener) {
		// Sends -1 as the page size for a quick search.
		return search(keywords, null, null, listener, 0, -1, null);

	}

	/**
	 * Executes a search based on the keywords of the search with the results
	 * begining at index start and getting count results.
	 */

	public Transaction search( String keywords, ODPSearchListener listener, int start, int count) {
		return search(keywords, null, null, listener, start, count, null);
	}

	/**
	 * Searches for content within the given category.
	 */
	public Transaction search( String keywords, Category subGroup,
			ODPSearchListener listener, int listStartIndex, int listPageSize) {
		// Leaves the sort order and price filter at their defaults.
		return search(keywords, null, subGroup, listener, listStartIndex,
				listPageSize, null, 0);
	}

	/**
	 * Searches for content and stores the results in the category model object
	 * basis and invokes listener with the basis category.
	 */
	public Transaction search( String keywords, Category basis,
			Category subGroup, ODPSearchListener listener, int listStartIndex,
			int listPageSize) {
		return search(keywords, basis, subGroup, listener, listStartIndex,
				listPageSize, null, 0);
	}

	/**
	 * Searches for content and stores the results in the category model object
	 * basis and invokes listener with the basis category.
	 */
	public Transaction search( String keywords, Category basis,
			Category subGroup, ODPSearchListener listener, int listStartIndex,
			int listPageSize, String orderBy) {
		return search(keywords, basis, subGroup, listener, listStartIndex,
				listPageSize, orderBy, 0);
	}

	/**
	 * Searches for content and stores the results in the category model object
	 * basis and invokes listener with the basis category. The price filter
	 * option is passed to the server as is.
	 */
	public Transaction search( String keywords, Category basis,
			Category subGroup, ODPSearchListener listener, int listStartIndex,
			int listPageSize, String orderBy, int priceFilterOption) {
		// The reply fills basis in the TYPE_SEARCH branch, which replaces its id and name with the
		// server's current node. A JSON or cast error returns null before anything is submitted.
		HLogger.info("Searching using " + keywords);
		final ODPSearchRequestData request = new ODPSearchRequestData();
		request.type = TYPE_SEARCH;
		request.listener = listener;
		// A null basis becomes a new Category with a null id, so the reply always has a model to
		// fill.
		if (basis == null) {
			basis = new Category();
			basis.setId(null);
		}
		request.basis = basis;
		Transaction t = null;
		try {
			JSONObject paramsObj = new JSONObject();

			// With a subGroup, its id scopes the search; without one, no "id" field is sent.
			if (subGroup != null) {
				JSONObject contentObj = new JSONObject();
				contentObj.put("type", ((IDPair) subGroup.getId()).getType());
				contentObj
						.put("value", ((IDPair) subGroup.getId()).getID());
			paramsObj.put("id", contentObj);
			}

			// Narrowed to a byte before sending: 3 stays 3, while 300 becomes 44.
			byte priceFilter = (byte) priceFilterOption;
			JSONObject discoveryParamsObj = getDiscoveryParamsObj(
					listStartIndex, listPageSize,
					getSortingParams(orderBy, basis), priceFilter);
			paramsObj.put("params", discoveryParamsObj);
			paramsObj.put("keyword", keywords);
			final JSONObject jsonObj = constructCommon("search");
			jsonObj.put("params", paramsObj);
			t = doTransaction(request, new ALUClientTransaction(this.client, this, request,
					this.pool, this.retryPolicy) {
				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * com.brilavex.common.network.Transaction#makeAttempt()
				 */
				@Override
				protected boolean makeAttempt() throws IOException, TxCancelException {
						HLogger.startTiming(PROXY_SEARCH, null, false);
						this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);

					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			t = null;
		}
		return t;

	}

	/**
	 * Builds the paging block with origin, sort and price filter. With org.json, putting a null
	 * sortingParameters leaves that key out of the object.
	 */
	public JSONObject getDiscoveryParamsObj( int startIndex, int maxResults,
			JSONArray sortingParameters, byte priceFilterOption) {
		JSONObject discoveryParamsObj = new JSONObject();

		try {
			discoveryParamsObj.put( "origin", HornbillDeviceConfiguration.getOrigin() );
			discoveryParamsObj.put("startIndex", startIndex);
			discoveryParamsObj.put("maxResults", maxResults);
			discoveryParamsObj.put("sortingParameters", sortingParameters);
			discoveryParamsObj.put("priceFilterOption", priceFilterOption);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return discoveryParamsObj;
	}

	/**
	 * Short form with only startIndex and maxResults; origin and filters are not included.
	 */
	public JSONObject getDiscoveryParamsObj(int startIndex, int maxResults) {
		JSONObject discoveryParamsObj = new JSONObject();

		try {
			discoveryParamsObj.put("startIndex", startIndex);
			discoveryParamsObj.put("maxResults", maxResults);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return discoveryParamsObj;
	}

	/**
	 * The reply replaces the content of bookmarksNode through processBookmarks, using the server's
	 * menuSize as the count.
	 */
	public Transaction getBookmarks( final ODPGetBookmarksListener listener,
			Bookmarks bookmarksNode) {
		HLogger.info("Getting bookmarks");
		final ODPGetBookmarksRequestData request = new ODPGetBookmarksRequestData();
		request.type = TYPE_GET_BOOKMARKS;
		request.listener = listener;
		request.bookmarks = bookmarksNode;
		Transaction t = null;
		try {
			JSONObject paramsObj = new JSONObject();
			JSONObject inParamsObj = getDiscoveryParamsObj(0, 0);
			paramsObj.put("params", inParamsObj);
			final JSONObject jsonObj = constructCommon("getBookmarks");
			jsonObj.put("params", paramsObj);
			t = doTransaction(request, new ALUClientTransaction(this.client, this, request,
					this.pool, this.retryPolicy) {
				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * com.brilavex.common.network.Transaction#makeAttempt()
				 */
				@Override
				protected boolean makeAttempt() throws IOException, TxCancelException {
					this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);

					return true;
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			t = null;
		}
		return t;
	}

	/**
	 * The bookmark id is the text after the last '/' in its CLU: "a/b/123" gives "123", and a CLU
	 * with no slash is used whole because lastIndexOf gives -1 and the substring starts at 0.
	 */
	public Transaction addBookmark( final ODPAddBookmarkListener listener,
			final Bookmark bookmark) {
		ODPAddBookmarkRequestData request = new ODPAddBookmarkRequestData();
		request.type = TYPE_ADD_BOOKMARK;
		request.listener = listener;
		Persistent id = IDFactory.getID(bookmark.getCLU().substring(
				bookmark.getCLU().lastIndexOf('/') + 1));
		HLogger.info("Adding bookmark " + id);
		Transaction t = null;
		try {
			JSONObject idObj = new JSONObject();
			idObj.put("type", ((IDPair) id).getType());
			idObj.put("value", ((IDPair) id).getID());

			JSONObject paramsObj = new JSONObject();
			paramsObj.put("id", idObj);

			JSONObject jsonObj = constructCommon("addBookmark");
			jsonObj.put("params", paramsObj);
			t = doTransaction(request, new ALUClientTransaction(this.client, this, request,
					this.pool, this.retryPolicy) {
				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * com.brilavex.common.network.Transaction#makeAttempt()
				 */
				@Override
				protected boolean makeAttempt() throws IOException, TxCancelException {
						HLogger.startTiming(PROXY_ADD_BOOKMARK, null, false);
						this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);

					return true;
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
			t = null;
		}

		return t;
	}

	/**
	 * Removes a bookmark on the ODP.
	 */
	public Transaction deleteBookmark( final ODPDeleteBookmarkListener listener,
			final Bookmark bookmark) {
		// The id is derived the same way as in addBookmark and sent to removeBookmark.
		ODPDeleteBookmarkRequestData request = new ODPDeleteBookmarkRequestData();
		request.type = TYPE_DELETE_BOOKMARK;
		request.listener = listener;

		Persistent id = IDFactory.getID(bookmark.getCLU().substring(
				bookmark.getCLU().lastIndexOf('/') + 1));
		HLogger.info("Deleting bookmark " + id);
		Transaction t = null;
		try {
			JSONObject idObj = new JSONObject();
			idObj.put("type", ((IDPair) id).getType());
			idObj.put("value", ((IDPair) id).getID());

			JSONObject paramsObj = new JSONObject();
			paramsObj.put("id", idObj);

			JSONObject jsonObj = constructCommon("removeBookmark");
			jsonObj.put("params", paramsObj);
			t = doTransaction(request, new ALUClientTransaction(this.client, this, request,
					this.pool, this.retryPolicy) {
				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * com.brilavex.common.network.Transaction#makeAttempt()
				 */
				@Override
				protected boolean makeAttempt() throws IOException, TxCancelException {
						this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);

					return true;
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
			t = null;
		}

		return t;
	}

	/**
	 * Sends tellAFriend to a single phone number; the reply calls tellAFriendComplete with a count
	 * of 1.
	 */
	public Transaction tellFriend( String address, Persistent contentID, String message,
			final ODPTellFriendListener listener) {
		ODPTellFriendRequestData request = new ODPTellFriendRequestData();
		request.type = TYPE_TELL_FRIEND;
		request.listener = listener;
		JSONObject idObj = new JSONObject();
		Transaction t = null;
		try {
			idObj.put("type", ((IDPair) contentID).getType());
			idObj.put("value", ((IDPair) contentID).getID());

			JSONObject paramsObj = new JSONObject();
			paramsObj.put("id", idObj);
			paramsObj.put("targetMobileNumber", address);
			paramsObj.put("message", message);
			final JSONObject jsonObj = constructCommon("tellAFriend");
			jsonObj.put("params", paramsObj);
			t = doTransaction(request, new ALUClientTransaction(this.client, this, request,
					this.pool, this.retryPolicy) {
				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * com.brilavex.common.network.Transaction#makeAttempt()
				 */
				@Override
				protected boolean makeAttempt() throws IOException, TxCancelException {
						this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);

					return true;
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
			t = null;
		}

		return t;
	}

	/**
	 * One request per contact; the same listener hears from each, and only the last transaction is
	 * returned, which is null for an empty vector.
	 */
	public Transaction tellFriends( Vector contacts, Persistent contentID, String message,
			final ODPTellFriendListener listener) {
		// One request for each contact, as a phone number; the last one is returned.
		Transaction t = null;
		for (int i = 0; i < contacts.size(); i++) {
			t = tellFriend(((Friend) contacts.elementAt(i)).getAddressAsPhoneNumber(), contentID, message, listener);
		}
		return t;
	}

	/**
	 * Retrieves the purchase history into a new History.
	 *
	 * @param listener
	 *            callback where you want to get results
	 * @return handle with which you can cancel this operation.
	 */
	public Transaction getHistory( ODPGetHistoryListener listener) {
		// Loads the history into a new model.
		History c = new History();
		return getHistory(listener, c);
	}

	public Transaction getHistory( final ODPGetHistoryListener listener,
			final History history) {
		HLogger.info("Calling getHistory");
		final ODPGetHistoryRequestData request = new ODPGetHistoryRequestData();
		request.type = TYPE_GET_HISTORY;
		request.listener = listener;
		request.catalogNode = history;
		Transaction t = null;
		try {
			// Cached UI resources are released before the history list is rebuilt.
			UiManager.releaseCachedResources();
			JSONObject inParamsObj = getDiscoveryParamsObj(0, 0);
			JSONObject paramsObj = new JSONObject();
			paramsObj.put("params", inParamsObj);
			final JSONObject jsonObj = constructCommon("getPurchaseHistory");
			jsonObj.put("params", paramsObj);

			t = doTransaction(request, new ALUClientTransaction(this.client, this, request,
					this.pool, this.retryPolicy) {
				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * com.brilavex.common.network.Transaction#makeAttempt()
				 */
				@Override
				protected boolean makeAttempt() throws IOException, TxCancelException {
						HLogger.startTiming(PROXY_GET_HISTORY, null, false);
						this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);
						// Stopped right after the request is handed over, so the interval covers
						// sending, not the reply.
						HLogger.stopTiming(PROXY_GET_HISTORY, null);

					return true;
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
			t = null;
		}

		return t;
	}

	/**
	 * @param keyword
	 * @param listener
	 * @return
	 * @throws IOException
	 * @throws ALUClientException
	 */
	public Transaction getHistoryByKeyword( final String keyword,
			final ODPGetHistoryDataListener listener) throws IOException, ALUClientException {
		// Shares getPurchaseHistory and the TYPE_GET_HISTORY reply branch with getHistory.
		HLogger.info("Calling GetHistory by Keyword" + keyword);
		final ODPGetHistoryRequestData request = new ODPGetHistoryRequestData();
		request.type = TYPE_GET_HISTORY;
		request.listener = listener;

		Transaction t = null;

		try {
			JSONObject paramsObj = new JSONObject();
			final JSONObject keywordObj = new JSONObject();
			keywordObj.put("type", CONTENT_KEYWORD);
			keywordObj.put("value", keyword);

			JSONObject inParamsObj = getDiscoveryParamsObj(0, 0);
			paramsObj.put("params", inParamsObj);
			final JSONObject jsonObj = constructCommon("getPurchaseHistory");
			jsonObj.put("params", paramsObj);

			t = doTransaction(request, new ALUClientTransaction(this.client, this, request,
					this.pool, this.retryPolicy) {
				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * com.brilavex.common.network.Transaction#makeAttempt()
				 */
				@Override
				protected boolean makeAttempt() throws IOException, TxCancelException {
						HLogger.startTiming(PROXY_GET_CONTENT_WITH_UPDATES, null, false);
						this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);
						HLogger.stopTiming(PROXY_GET_CONTENT_WITH_UPDATES, null);

					return true;
				}
			});
		} catch ( Exception e) {
			HLogger.info(e.getMessage());
			t = null;
		}

		return t;
	}

	/**
	 * Answers from the local history without a network call: every content whose id the history
	 * knows with an update available goes into the updates vector. The listener is called
	 * synchronously before null is returned. Contents with null ids are skipped, and an empty
	 * vector gives an empty updates list.
	 */
	public Transaction checkForUpdates(
			final ODPCheckUpdatesListener listener, final Vector contents) {
		HLogger.info("Checking for update");
		ODPCheckUpdatesRequestData request = new ODPCheckUpdatesRequestData();
		request.type = TYPE_CHECK_UPDATES;
		request.listener = listener;
		request.contents = contents;
		int size = contents.size();
		Persistent[] ids = new Persistent[size];
		String[] versions = new String[size];
		Hashtable keyedContents = new Hashtable();
		for (int i = 0; i < size; i++) {
			PurchasedContent node = (PurchasedContent) contents.elementAt(i);
			Persistent id = node.getId();
			if (id != null) {
				ids[i] = id;
				versions[i] = node.getVersion();
				keyedContents.put(id, node);
			}
			// Runs once per element but always assigns the same table, so after the loop the
			// request holds the full map.
			request.keyedContents = keyedContents;
		}

		// No server round trip: report the updates that the history already knows for these ids.
		ODPCheckUpdatesRequestData data = request;
		Vector updates = new Vector();
		History history = ((HornbillApplication) ClockworkApplication.getInstance()).getHistory();
		for (int i = 0; i < size; i++) {
			// A null id slot means that content had no id and is left out.
			PurchasedContent known = ids[i] == null ? null : history.getPurchasedContent(ids[i]);
			if (known != null && known.isUpdateAvailable())
				updates.addElement(known);
		}

		((ODPCheckUpdatesListener) data.listener).updatesChecked(
				data.contents, updates);
		return null;
	}

	/**
	 * Cancels a subscription by content id; the reply calls subscriptionCanceled.
	 */
	public Transaction delete(final Persistent contentId, ODPCancelSubscriptionListener odpCancelSubscriptionListener) {
		ODPCancelSubscription request = new ODPCancelSubscription();
		request.type = TYPE_CANCEL_SUBSCIPTION;
		request.listener = odpCancelSubscriptionListener;
		Transaction t = null;
		HLogger.info("Cancel Subscription" + request);
		try {
			JSONObject idObj = new JSONObject();
			JSONObject paramsObj = new JSONObject();
			idObj.put("type", ((IDPair) contentId).getType());
			idObj.put("value", ((IDPair) contentId).getID());

			paramsObj.put("id", idObj);

			final JSONObject jsonObj = constructCommon("cancelSubscription");
			jsonObj.put("params", paramsObj);
			t = doTransaction(request, new ALUClientTransaction(this.client, this, request,
					this.pool, this.retryPolicy) {
				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * com.brilavex.common.network.Transaction#makeAttempt()
				 */
				@Override
				protected boolean makeAttempt() throws IOException, TxCancelException {
						HLogger.startTiming(PROXY_CANCEL_SUBSCRIPTION, null);
						this.nestedTransaction = client.execute(proxyURL,
								"POST", jsonObj, null, false, request);

					return true;
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			t = null;
		}

		return t;
	}

	/**
	 * Prefers the "itemId" object and falls back to "id". Content nodes therefore take getId from
	 * itemId when present, while getPersistentOriginalId always reads "id".
	 */
	public Persistent getPersistentId(JSONObject jsonNodeObj) throws JSONException {
		Persistent tempId = getPersistentId(jsonNodeObj, "itemId");
		Logger.info("Item id" + tempId);
		if (tempId == null)
			return getPersistentId(jsonNodeObj, "id");
		else {
			return tempId;
		}
	}

	public Persistent getPersistentOriginalId(JSONObject jsonNodeObj) throws JSONException {
		return getPersistentId(jsonNodeObj, "id");
	}

	/**
	 * Reads the id from the object under idString, or from jsonNodeObj itself when that key is
	 * missing. Example: {"id":{"type":10,"value":"abc"}} with "id" gives IDPair(10,"abc"), and
	 * {"type":2,"value":"x"} with a missing key gives IDPair(2,"x"). An empty or missing value
	 * gives null; a missing type gives 0.
	 */
	public Persistent getPersistentId(JSONObject jsonNodeObj, String idString)
			throws JSONException {
		if (jsonNodeObj != null) {
			Persistent id = null;
			JSONObject idObj = jsonNodeObj;
			if (idObj != null && idString != null) {
				idObj = jsonNodeObj.optJSONObject(idString);
			}

			if (idObj == null) {
				idObj = jsonNodeObj;
			}

			if (idObj != null) {
				int idtype = idObj.optInt("type");
				String idval = idObj.optString("value");
				if (idval != null && idval.length() > 0) {
					id = new IDPair((byte) idtype, idval);
					return id;
				}
			}
		}

		return null;
	}

	/**
	 * Formats a server price for display. Examples: "$1.99" is kept as it is, "0" gives "Free",
	 * "1.5" gives "$1.50" because the dot is at index 1, "12.5" gives "$12.5", "3" gives "$3.00",
	 * and null gives null.
	 */
	public String fixPriceContent(String orgPrice) {
		String price = null;
		if (orgPrice != null) {
			if (orgPrice.startsWith(Dollar)) {
				price = orgPrice;
			} else if (orgPrice.equals("0")) {
				price = "Free";
			} else if (orgPrice.indexOf(".") != -1) {
				if (orgPrice.lastIndexOf('.') == 1) {
					price = Dollar + orgPrice + "0";
				} else {
					price = Dollar + orgPrice;
				}
			} else {
				price = Dollar + orgPrice + ".00";
			}
		}
		return price;
	}

	/**
	 * Copies shared node fields into a Content. The id comes from itemId or id and the original id
	 * from id, which later purchase calls send. The price falls back to Free, and "Is Widget"
	 * switches the node to the widget content type.
	 */
	public void processContentNodeInfo(JSONObject jsonNodeObj, CatalogNode child)
			throws JSONException {

		Content contentChild = (Content) child;
		contentChild.setId(getPersistentId(jsonNodeObj));
		contentChild.setOriginalId(getPersistentOriginalId(jsonNodeObj));

		contentChild.setName(jsonNodeObj.optString("name"));

		try {
			// Replaces the name set just above with one re-encoded through UTF-8 bytes and decoded
			// in the platform default charset; description is handled the same way.
			contentChild.setName(new String(jsonNodeObj.optString("name")
					.getBytes("UTF8")));
			contentChild.setDescription(new String(jsonNodeObj.optString(
					"description").getBytes("UTF8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NullPointerException ne) {
			ne.printStackTrace();
		}

		contentChild.setPublisher(jsonNodeObj.optString("partnerName"));
		contentChild.setContentType(jsonNodeObj.optString("mediaType"));

		JSONObject ratingObj = jsonNodeObj.optJSONObject("ratingInfo");
		if (ratingObj != null) {
			contentChild.setRatingCount(ratingObj.optInt("numRatings"));
			// averageRating is doubled to the model's scale: "3.5" gives 7 and "4" gives 8.
			contentChild.setRating((int) (Double.parseDouble(ratingObj
					.optString("averageRating")) * 2.0));
		}
		String keyword = null;
		if (contentChild.getId() != null) {
			// The keyword is the id's value string, so a keyword lookup can find the item again.
			keyword = ((IDPair) contentChild.getId()).getID();
		}

		contentChild.setKeyword(keyword);
		PurchaseOption purchaseOption = new PurchaseOption();
		String price = null;
		// A suggested price adds a single display option marked as suggested; without one, a
		// "Free" option is added. processPrices later replaces these options when full prices
		// arrive.
		if (jsonNodeObj.opt("suggestedPrice") != null) {
			price = fixPriceContent(jsonNodeObj.opt("suggestedPrice").toString());
			purchaseOption.setSuggested(true);
		} else {
			price = fixPriceContent("0"); // no price given: treat as free
		}

		purchaseOption.setDisplay(price);
		purchaseOption.setLabel(price);
		contentChild.addPurchaseOption(purchaseOption);

		contentChild.setAgeRating(jsonNodeObj.optString("contentRating"));
		contentChild.setThumbnailURL(jsonNodeObj.optString("iconUrl"));
		String previousEmail = contentChild.getPublisherEmail();
		// An email already on the node is kept; only an empty one is filled from developersEmail.
		if (previousEmail == null || previousEmail.length() == 0) {
		contentChild.setPublisherEmail(jsonNodeObj
				.optString("developersEmail"));
		}
		contentChild.setContentNetworkUsage(jsonNodeObj.optString("Network Usage"));
		Logger.info("Content network usage" + contentChild.getContentNetworkUsage());


		if (jsonNodeObj.optBoolean("Is Widget")) {
			contentChild.setContentType("application/widget");
			// Widgets use their id value as the locator.
			contentChild.setLocator(((IDPair)contentChild.getId()).getID());
		}
	}

	public void processUpdates( Category purchasedContentHistoryItems, Vector contents, Vector updates )
	{
	    for( int i = 0; i < purchasedContentHistoryItems.getChildCount(); i++ )
	    {
	        contents.addElement( new Integer( purchasedContentHistoryItems.getChildCount() ) );
	        if( ( (PurchasedContent) purchasedContentHistoryItems.getChild( i ) ).isUpdateAvailable() )
	        {
	            // do nothing
	        }
	        updates.addElement( purchasedContentHistoryItems.getChild( i ) );
	    }
	}

	/**
	 * Fills a PurchasedContent from one history entry. With hasContentNodeInfo true, node details
	 * come from "nodeInfo", or from "menu" when nodeInfo is missing. Callers that already parsed
	 * the node details pass false. An "upgradeVersionId" replaces the content's id and flags an
	 * update when the current version is installed.
	 */
	public void processPurchaseContent(JSONObject purchaseHistoryItem,
			PurchasedContent purchasedContent, boolean hasContentNodeInfo)
			throws JSONException {
			JSONObject nodeInfoObj;
			Logger.info("Process Single Purchase content");
			if (purchaseHistoryItem.has("nodeInfo")
					&& hasContentNodeInfo == true) {
				nodeInfoObj = purchaseHistoryItem.optJSONObject("nodeInfo");
				processContentNodeInfo(nodeInfoObj, purchasedContent);
			} else if (hasContentNodeInfo) {
				// no node info in the history item; use its menu entry
				nodeInfoObj = purchaseHistoryItem.optJSONObject("menu");
			    processContentNodeInfo(nodeInfoObj, purchasedContent);
			}
			purchasedContent.setPurchaseDate(purchaseHistoryItem
					.optString("purchaseTime"));
			// isPurchased sets both the downloaded and the purchased flags.
			purchasedContent.setDownloaded(purchaseHistoryItem
					.optBoolean("isPurchased"));
			purchasedContent.setTerms(purchaseHistoryItem.optString("terms"));
			purchasedContent.setSubscriptionExpiration(purchaseHistoryItem
					.optString("expirationTime"));
			// The user's rating is doubled to the same scale as averageRating.
			purchasedContent.setUserRating(purchaseHistoryItem.
					optInt("usersRating") * 2);
			purchasedContent.setVersion(purchaseHistoryItem
					.optString("purchasedVersionCode"));
			purchasedContent.setLocator(purchaseHistoryItem
					.optString("contentIdentifier"));
			purchasedContent.setPurchased(purchaseHistoryItem
					.optBoolean("isPurchased"));
			// Purchase is required exactly when the server says the item is not downloadable.
			purchasedContent.setIsPurchaseRequired(!purchaseHistoryItem
					.optBoolean("isDownloadable"));
			String previousEmail = purchasedContent.getPublisherEmail();
			if (previousEmail == null || previousEmail.length() == 0) {
				purchasedContent.setPublisherEmail(purchaseHistoryItem
						.optString("developersEmail"));
				Logger.info("Setting developer email" + purchasedContent.getPublisherEmail());
			}
			boolean isSubcriptioncancelled = purchaseHistoryItem
					.optBoolean("isSubscriptionCancelled", false);
			purchasedContent.setSubscriptionCancelled(isSubcriptioncancelled);
			purchasedContent.setCompatible(purchaseHistoryItem
					.optBoolean("isDiscoverable", true));// true by default
			purchasedContent.setHistoryValid(true);

			JSONObject upgradeVersionId = purchaseHistoryItem
					.optJSONObject("upgradeVersionId");
			if (upgradeVersionId != null) {
				Persistent id = getPersistentId(upgradeVersionId);

				if (id != null) {
					// switch to the upgrade's id; flag an update if the
					// content is installed
					purchasedContent.setId(getPersistentId(upgradeVersionId));
					// The update flag is set only when the adapter reports this content as
					// installed.
					if (hornbillAdapter
							.isInstalled(purchasedContent)) {
						purchasedContent.setUpdateAvailable(true);
					}
				}
			}
		}

	/**
	 * Parses menuSize history entries into PurchasedContent children and records each user's
	 * rating. Entries whose id comes out null are not added as children but are still counted in
	 * setTotalChildren.
	 */
	public void processAllPurchaseContents(JSONArray purchaseHistoryArray,
			CatalogNode category, int menuSize) throws JSONException {
		for (int i = 0; i < menuSize; i++) {
			Logger.info("processALL purchase" + menuSize);
			JSONObject o = purchaseHistoryArray.getJSONObject(i);
			PurchasedContent purchasedContent = new PurchasedContent();

			processPurchaseContent(o, purchasedContent, true);

			Ratings.getInstance().recordRating(purchasedContent.getId(),
					purchasedContent.getUserRating());

			if (purchasedContent.getId() != null) {
				((Category) category).addChild(purchasedContent);
			}

		}

		((Category) category).setTotalChildren(menuSize);

		category.setLoaded(true);
	}



	/**
	 * Exact comparison, so only a price that parses to exactly 0 counts as free.
	 */
	public boolean isFree(float price) {
		if (price == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Replaces all purchase options with one per server price. The display text joins the
	 * formatted price and its type: price "1.99" with type "monthly" shows "$1.99 monthly". A
	 * price-level "AOC Override Message" wins over itemAOC, and a description containing "Trial"
	 * marks the option as a trial.
	 */
	public void processPrices(JSONArray pricesArray, Content content,
			String itemAOC) throws JSONException {
		content.clearPriceOptions();// First clear the price options
		Logger.info("Price array length" + pricesArray.length());
		for (int index = 0; index < pricesArray.length(); index++) {
			JSONObject priceObj = pricesArray.getJSONObject(index);
			PurchaseOption option = new PurchaseOption();

			String orgPrice = fixPriceContent(priceObj.opt("price").toString());
			String pricingID = priceObj.getString("purchaseToken");
			option.setPricingID(pricingID);
			Logger.info("pricing id is" + option.getPricingID());
			String priceLabel = priceObj.optString("priceType");

			option.setDisplay(orgPrice + " " + priceLabel);
			option.setLabel(priceLabel);
			// getString("price") is parsed separately from the display text, so "0" and "0.00"
			// both give a free option.
			option.setFree(isFree(Float.parseFloat(priceObj.getString("price"))));
			String aoc = priceObj.optString("AOC Override Message");
			if ( aoc != null && aoc.length() > 0 ) {
				option.setAdviceOfCharge( aoc );
			} else {
				option.setAdviceOfCharge( itemAOC );
			}

			String descr = priceObj.optString("description");

			if (descr != null && descr.indexOf("Trial") != -1) {
				option.setTrial(true);
			}

			content.addPurchaseOption(option);
		}
	}

	/**
	 * Replaces all previews with the first previewSize entries; each id is its index, so order in
	 * the array is display order.
	 */
	public void processPreviews(JSONArray previewArray, CatalogNode child,
			int previewSize) throws JSONException {
		((Content) child).removePreviews();// First remove all the previews
		for (int index = 0; index < previewSize; index++) {
			JSONObject previewObj = previewArray.getJSONObject(index);

			PersistentInt previewId = new PersistentInt(index);// Previews come
			// in order
			Preview preview = new Preview();
			preview.setId(previewId);

			preview.setUrl(previewObj.optString("fileUrl"));
			Logger.info("The url " + index + " is" + preview.getUrl());
			preview.setType(1);

			((Content) child).addPreview(preview);
		}
	}

	/**
	 * Clears and rebuilds the bookmark list while holding the model's monitor, then notifies
	 * threads waiting on that model. Entries that fail to parse are skipped, so the list can be
	 * shorter than menuSize.
	 */
	public void processBookmarks(JSONArray bookmarksArray, Bookmarks bookmarks,
			int menuSize) throws JSONException {

		synchronized (bookmarks) {
			bookmarks.deleteAll();
			for (int i = 0; i < menuSize; i++) {
				try {
					JSONObject bookmarkObj = bookmarksArray.getJSONObject(i);
					Content content = new Content();
					processContentNodeInfo(bookmarkObj, content);
					Bookmark bookmark = new Bookmark();
					bookmark.setFromContent(content);
					bookmark.setThumbnailUrl( bookmarkObj.optString("iconUrl") );
					// getString throws when partnerName is missing, and the catch below then drops
					// that entry.
					bookmark.setPublisher(bookmarkObj.getString("partnerName"));
					bookmarks.addBookmark(bookmark);
				} catch (Exception ex) {
				}
			}
			bookmarks.setLoaded(true);
			bookmarks.notifyAll();
		}
	}

	/**
	 * Builds a plain Category from a menu node. A failed id parse leaves the id null, and the
	 * thumbnail is set only for a non-empty iconUrl.
	 */
	private Category createCategory( JSONObject jsonNodeObject )
	{
	    Category result = new Category();

        try
        {
            result.setId( getPersistentId( jsonNodeObject ) );
        }
        catch( JSONException e )
        {
        }
        String name = jsonNodeObject.optString( "name" );
        result.setTitle( name );
        result.setName( name );
        if( jsonNodeObject.optString( "iconUrl" ) != null && jsonNodeObject.optString( "iconUrl" ).length() != 0 )
        {
            result.setThumbnailURL( jsonNodeObject.optString( "iconUrl" ) );
        }
        return result;
	}

	/**
	 * Adds childCount entries as children: ids of type CONTENT_ITEM or CONTENT_KEYWORD become
	 * Content nodes filled by processContentNodeInfo, all others become Category nodes. The
	 * category is then marked loaded.
	 */
	public void processCategories(JSONArray categoryNodeArray,
			Category category, int childCount) throws JSONException {

		for (int i = 0; i < childCount; i++) {
			JSONObject jsonNodeObj = (JSONObject) categoryNodeArray.get(i);
			CatalogNode child;
			if ( (((IDPair) getPersistentId(jsonNodeObj)).getType() == CONTENT_ITEM)
					|| (((IDPair) getPersistentId(jsonNodeObj)).getType() == CONTENT_KEYWORD)) {
				child = new Content();
				processContentNodeInfo(jsonNodeObj, child);
			} else {
				child = createCategory( jsonNodeObj );
			}
			category.addChild(child);
		}
		category.setLoaded(true);
	}

	private void processAds( CatalogNode category, JSONObject result ) throws JSONException
	{
	    processAds( category, result, false );
	}

	/**
	 * Synchronized so ad replies for different categories cannot interleave their updates to
	 * AdAgency. With append true the category's existing set is extended, otherwise a new set is
	 * built. Each item needs a url; items without one, or items that throw, are skipped with a
	 * warning.
	 */
	private synchronized void processAds( CatalogNode category, JSONObject result, boolean append ) throws JSONException
	{
	    AdAgency adAgency = AdAgency.getInstance();
	    AdvertisementSet ads = null;
	    if ( append ) {
	        // no worries if this is null -- we paper over below.
	        ads = adAgency.getAdsForCategory(category.getId() );
	    }
        if ( ads == null ) {
            ads = new AdvertisementSet();
        }
        // The version is the current millisecond count modulo 1000, a value from 0 to 999.
        ads.setVersion((int) (System.currentTimeMillis() % 1000l));
        ads.setName( "category" + category.getId() );
        JSONArray adNodes = result.getJSONArray( "items" );
        int adCount = adNodes.length();
        Logger.info("Banner count" + adCount);
        for ( int x = 0; x < adCount; x++ ) {
            try {
                JSONObject adNode = adNodes.getJSONObject( x );
                String imageUrl = adNode.optString( "url" );
                if ( imageUrl == null || imageUrl.length() == 0 ) {
                    Logger.warn( "Didn't receive a URL for banner #" + x + ", skipping." );
                    continue;
                }
                adNode.optString( "weight" );
                Persistent p = getPersistentId( adNode );
                Advertisement ad = new Advertisement();
                // The ad id is the category id, an underscore, and the ad's own id or its index.
                // Example: category "5" with an id-less ad at index 2 gives "5_2".
                ad.setId( "" + category.getId() + "_" + (p == null ? "" + x : p.toString() ) );
                ad.setDisplayTime( HornbillDeviceConfiguration.getDefaultAdDisplayTimeMS() );
                category.getName();

                if ( p != null ) {
                    // Ads with an id open that id through this link scheme; others get no action.
                    ad.setAction( "vzw://id/" + p );
                }
                ad.setImageURL( imageUrl );
                ads.addAd( ad );
            } catch ( Exception e ) {
                Logger.warn( "Skipping invalid banner #" + x + ": " + e.getMessage() );
            }
        }
        boolean saveContentEvenIfEmpty = true;
        // saveContentEvenIfEmpty is true, so even an empty set is handed over and replaces the
        // previous ads.
        if ( saveContentEvenIfEmpty || !ads.getAds().isEmpty() ) {
            adAgency.adsRetrieved(ads);
        }
	}

	public long getFileSize() {
		return this.fileSize;
	}

	public boolean cancelCompleteFlag() {
		return this.cancelComplete;
	}

	public void statusReceived(Object callbackData, int status) {
	}

	public void downloadProgress(long bytes, long total) {
	}

	/**
	 * The success method is called when a JSON result is parsed from the RPC
	 * server.
	 */
	public void success(Object callbackData, JSONObject jsonObj) {
		this.everConnected = true;

		ODPRequestData requestData = (ODPRequestData) callbackData;
		JSONObject resultObj = null;
		Logger.info("" + requestData);
		try {
			// { "jsonrpc": "%VERSION%", "id": %ID%, "result": { data } }
			if (!jsonObj.has("result")) {
				resultObj = jsonObj;
			} else {
				resultObj = jsonObj.getJSONObject("result");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A "result" that is a string rather than an object leaves resultObj null and
			// processing continues; a result of any other type ends processing.
			try {
				jsonObj.getString("result");
			} catch (JSONException ex) {
				HLogger.error("Error occured parsing JSON Response"
						+ ex.getMessage());
				ex.printStackTrace();
				return;
			}
		}

		// Without request data there is no type or listener to dispatch to.
		if (requestData == null) {
			return;
		}

		try {
			if (requestData.type == TYPE_LOGIN) {
				if (resultObj != null) {
					final String authenticationToken = resultObj
							.getString("authenticationToken");
					final String symmetricKey = resultObj.getString("symmetricKey");

					// Token and key arrive base64-encoded; the adapter combines them into the auth
					// key, which is stored base64-encoded again.
					byte[] authTokenBytes = Utils.base64Decode(authenticationToken);
					byte[] symmetricKeyBytes = Utils.base64Decode(symmetricKey);
					byte[] authKeyBytes = hornbillAdapter.decodeAuthKey(authTokenBytes, symmetricKeyBytes);
					authKey = Utils.base64Encode(authKeyBytes);
					HLogger.info("Auth key received");

					loggedIn = true;

					// During re-authentication, loginComplete goes straight to reAuthenticate's
					// listener, which resubmits the pending transaction.
					if ( reAuthenticated ) {
						ODPLoginRequestData data = (ODPLoginRequestData) requestData;
						((ODPLoginListener) data.listener).loginComplete();
					}
					// Wakes initSession's waiting attempt; notify releases one waiter, and any
					// other waiter sees the flag at its next check.
					synchronized ( initLock ) {
					    initComplete = true;
						initLock.notify();
					}
				}

				// Runs even when the result was null.
				HLogger.stopTiming("Login", PROXY_FINISH_LOGIN, null);
				return;
			} else if(requestData.type == TYPE_INIT_SESSION) {
				ODPLoginRequestData data = (ODPLoginRequestData) requestData;
				if (jsonObj != null) {
					// First catalog root.
					Category rootNode = data.roots;
					JSONArray topPackages = resultObj.optJSONArray("topPackages");

					if (topPackages != null) {
						// The root's existing ads are cleared before packages add new ones.
						AdAgency adAgency = AdAgency.getInstance();
		                AdvertisementSet ads = adAgency.getAdsForCategory( rootNode.getId() );
		                if ( ads != null ) {
		                    ads.reset(); // just blow out all existing ones.
		                    adAgency.adsRetrieved( ads );
		                }
						// The loop count comes from topPackageListSize, not from the array length.
						int topPackageSize = resultObj.getInt("topPackageListSize");
						Logger.info("Top package count" + topPackageSize);
						for ( int k = 0; k < topPackageSize; k++) {
							JSONObject topLevelObj = topPackages.getJSONObject(k);
							int menuSize = topLevelObj.optInt("menuSize");
							if (topLevelObj != null) {

								JSONObject currentLevelObj = topLevelObj.getJSONObject("currentNode");

								Category currentCategoryItem = createCategory( currentLevelObj );

								// With several packages, each becomes a child category of the root
								// holding its own menu, and its ads are requested twice: once to
								// replace and once to append. With one package, its menu items go
								// straight under the root.
								if (topPackageSize > 1) {
									processCategories(topLevelObj.optJSONArray("menu"),
																currentCategoryItem, menuSize);
                                    rootNode.addChild( currentCategoryItem );

							        JSONObject paramsObj = new JSONObject();
							        JSONObject contentObj = new JSONObject();
							        IDPair id = (IDPair) currentCategoryItem.getId();
						            contentObj.put( "type", id.getType() );
						            contentObj.put( "value", id.getID() );
						            paramsObj.put( "id", contentObj );

						            JSONObject discoveryParamsObj = getDiscoveryParamsObj( 0, 0 );

							        paramsObj.put( "params", discoveryParamsObj );
							        requestBannerAds( paramsObj, currentCategoryItem );
							        requestBannerAds( paramsObj, currentCategoryItem, true );
								}
								else {
                                    processCategories(topLevelObj.optJSONArray("menu"),
                                                              rootNode, menuSize);

                                    JSONObject paramsObj = new JSONObject();
                                    JSONObject contentObj = new JSONObject();
                                    IDPair id = (IDPair) currentCategoryItem.getId();
                                    contentObj.put( "type", id.getType() );
                                    contentObj.put( "value", id.getID() );
                                    paramsObj.put( "id", contentObj );

                                    JSONObject discoveryParamsObj = getDiscoveryParamsObj( 0, 0 );

                                    paramsObj.put( "params", discoveryParamsObj );
									requestBannerAds( paramsObj, rootNode );
									requestBannerAds( paramsObj, rootNode, true );

								}

							}

						}
						rootNode.setLoaded(true);
					} else {

							JSONArray rootArray = resultObj.optJSONArray("roots");
							if (rootNode != null) {
								if (rootArray != null) {
									int rootSize = resultObj.getInt("rootListSize");
									// A single root replaces the root model's id and name; several
									// roots become its children.
									if (rootSize == 1) {
										rootNode.reset();
										rootNode.setId( getPersistentId( rootArray.getJSONObject( 0 ) ) );
										rootNode.setName( rootArray.getJSONObject( 0 ).getString( "name" ) );
									} else {
										processCategories(rootArray, rootNode, rootSize);
									}
								}

								rootNode.setLoaded(true);
								JSONObject paramsObj = new JSONObject();
								JSONObject contentObj = new JSONObject();
                                contentObj.put( "type", 0 );
                                contentObj.put( "value", "mig_catid_1" );
                                paramsObj.put( "id", contentObj );

                                JSONObject discoveryParamsObj = getDiscoveryParamsObj( 0, 0 );

                                paramsObj.put( "params", discoveryParamsObj );
                                // The root's banner ads are requested under a fixed category id.
                                requestBannerAds( paramsObj, rootNode ); // for the root "category", which is "mig_catid_1"
							}

						}//Parsing the root catalog ends here

						// getJSONArray throws when "purchaseHistory" or, further down, "bookmarks"
						// is missing; the outer catch then ends processing before loginComplete is
						// called.
						JSONArray historyMenuArray = resultObj
								.getJSONArray("purchaseHistory");

						History historyNode = data.history;
	                    if ( historyNode != null && historyMenuArray != null
									&& historyMenuArray.length() != 0) {
							int historyMenuSize = historyMenuArray.length();

	                        Vector updates = data.updates;
	                        Vector contents = data.contents;
	                        // The vectors are allocated only on first use, sized to the history
	                        // length.
	                        if (updates == null) {
                                data.updates = new Vector(historyMenuSize);
	                        }

	                        if (contents == null) {
                                data.contents = new Vector(historyMenuSize);
	                        }

	                        processAllPurchaseContents(historyMenuArray, historyNode, historyMenuSize);
	                        processUpdates( historyNode, data.updates, data.contents );
	                    }

	                    if ( historyNode != null ) {
							historyNode.setLoaded(true);
						}

					JSONArray bookmarkMenuArray = resultObj.getJSONArray("bookmarks");
					Bookmarks bookmarkNode = data.bookmarks;
	                if ( bookmarkNode != null && bookmarkMenuArray.length() != 0)   {
							// The bookmark count comes from bookmarkListSize, not from the array
							// length.
							int bookmarkMenuSize = resultObj.getInt("bookmarkListSize");
							processBookmarks(bookmarkMenuArray, bookmarkNode, bookmarkMenuSize);
					}

					if ( bookmarkNode != null ) {
						bookmarkNode.setLoaded(true);
					}

					String encodedConfig = resultObj.optString("configInfo");
					// Configuration is parsed only when present; a parse failure is logged and
					// does not stop login.
					if ( encodedConfig != null && encodedConfig.length() > 0 ) {
						try {
							String deviceCode = DeviceConfiguration.getDeviceCode();
							HLogger.info("Parsing config file [" + deviceCode + "]: \n" + encodedConfig);
							HornbillDeviceConfiguration.parseConfigData(encodedConfig, deviceCode);
						} catch (Exception t) {
							HLogger.error("Problem parsing config ["
									+ encodedConfig + "]", t);
						}
					}
				}

				// Every init session also checks for an update of this client; the reply sets
				// odpNode.
				checkForSelfUpdate(new ODPUpdateSelfListener() {
					public void updateSelfComplete() {
						HLogger.info("Updated self");
					}

					public void error(Throwable t) {
						HLogger.error("Could not do upgrade.");
					}
				});

				((ODPLoginListener) data.listener).loginComplete();
				HLogger.stopTiming("Init Session", PROXY_INIT_SESSION, null);
				return;
			} else if ( requestData.type == TYPE_CANCEL_SUBSCIPTION ) {
				ODPCancelSubscription data = (ODPCancelSubscription)requestData;
				((ODPCancelSubscriptionListener) data.listener).subscriptionCanceled();
				HLogger.stopTiming( "Cancel Subscription", PROXY_CANCEL_SUBSCRIPTION, null );
				return;
			} else if ( requestData.type == TYPE_CATEGORY ) {
				HLogger.stopTiming( "Got Category information from server.", HLogger.INTERVAL_CATEGORY, null);

				HLogger.startTiming(HLogger.INTERVAL_PARSE_CATEGORY_DATA, null, false);
				ODPCategoryRequestData data = (ODPCategoryRequestData) requestData;
				Category category = data.catalogNode;
				if (jsonObj != null) {
					synchronized (category) {

						JSONObject currentLevelObj = resultObj	.getJSONObject("currentNode");

						category.setId(getPersistentId(currentLevelObj));
						category.setTitle(currentLevelObj.getString("name"));
						category.setName(currentLevelObj.getString("name"));
						// Total comes from menuSize and is set before the check below.
						category.setTotalChildren (resultObj.optInt("menuSize"));

						JSONArray menuArray = resultObj.getJSONArray("menu");
						int menusize = menuArray.length();

						// start over once the category is complete or its
						// size is unknown
						if (category.getChildCount() == category.getTotalChildren()
							|| category.getTotalChildren() < 0 ) {
							category.reset();
						}

						if (menusize != 0) {
							processCategories(menuArray, category, menusize);
						}
					}
				}

				// Marked loaded even when jsonObj is null.
				category.setLoaded(true);

				((ODPCategoryListener) data.listener).categoryReceived(category);
				HLogger.stopTiming("Category data parsing done", HLogger.INTERVAL_PARSE_CATEGORY_DATA, null);
				return;
			} else if ( requestData.type == TYPE_BANNER_ADS ) {
	            // A banner-ad reply always goes to processAds with append false.
	            ODPCategoryRequestData data = (ODPCategoryRequestData) requestData;
	            Category category = data.catalogNode;
	            if ( jsonObj != null ) {
	                processAds( category, resultObj, false );
	            }
	            return;
			} else if ( requestData.type == TYPE_CONTENT ) {
				HLogger.stopTiming( "Application Details received from server",
						PROXY_GET_CONTENT, null );
				HLogger.startTiming(HLogger.INTERVAL_PARSE_APPLICATION_DETAILS, null, false);
				ODPContentRequestData data = (ODPContentRequestData) requestData;
				Content node = data.catalogNode;
				if (jsonObj != null) {
					// Item details: size, node info, previews, prices and inventory all come from
					// this one reply.
					JSONObject nodeObj = resultObj.getJSONObject("nodeInfo");
					node.setSize(resultObj.getLong("fileSize"));
					String previousEmail = node.getPublisherEmail();
					if (previousEmail == null || previousEmail.length() == 0) {
						node.setPublisherEmail(resultObj.optString("developersEmail"));// not under nodeinfo
					}
					processContentNodeInfo(nodeObj, node);

					JSONArray previewArray = resultObj.optJSONArray("previews");
					// previews is read with optJSONArray but used without a null check, so the
					// reply must contain it.
					int previewSize = previewArray.length();
					processPreviews(previewArray, node, previewSize);

					String itemAOC = nodeObj.optString("AOC Override Message");
					JSONArray pricesArray = resultObj.optJSONArray("prices");
					processPrices(pricesArray, node, itemAOC);


					JSONObject purchaseHistoryItem = resultObj.getJSONObject("productInventoryInfo");

					boolean ILBS = nodeObj.optBoolean("LBS Contract", false);

					PurchasedContent purchasedContent = null;

					// The LBS message is kept only when "LBS Contract" is true.
					if (ILBS == true) {
						String message = nodeObj.optString("LBS Message");
						node.setLBSMessage(message);
					}

					HornbillApplication midlet = (HornbillApplication) ClockworkApplication
							.getInstance();

					History history = null;
					if (midlet != null) {
						history = midlet.getHistory();
					}

					if (history != null) {
						Logger.info("Got history of the content" + history.getPurchasedContent(node.getId()));
					}

					// Three outcomes. A node that is already a PurchasedContent is rebuilt from
					// the inventory or, when there is none, taken from the local history. A node
					// the history knows is wrapped and filled from the inventory. A node that the
					// server marks as purchased but the history lacks is added to the history.
					// Anything else is returned as plain content.
					if (node instanceof PurchasedContent) {
						HLogger.info("Content Node " + node.getId()	+ "has been purchased");
						purchasedContent = new PurchasedContent(node);
						Logger.info("Purchased history Item" + purchaseHistoryItem);

						if (purchaseHistoryItem == null && history != null) {
							// keep the locally known state, e.g. subscription
							// cancellation
							purchasedContent = (PurchasedContent) history.getAnyChildById("" + node.getId());
						} else {
							// false skips node info, which was already parsed into the node above.
							processPurchaseContent(purchaseHistoryItem, purchasedContent, false);
						}
						Logger.info("Purchase content keyword" + purchasedContent.isSubscriptionCancelled());
						((ODPContentListener) data.listener)
								.contentReceived(purchasedContent);
					} else if (history != null
									&& history.getPurchasedContent(node.getId()) != null) {
						Logger.info("GOT history of the purchase content");
						purchasedContent = new PurchasedContent( node );
						processPurchaseContent(purchaseHistoryItem, purchasedContent, false);
						((ODPContentListener) data.listener).contentReceived(purchasedContent);
					} else {
						if( purchaseHistoryItem != null && purchaseHistoryItem.optBoolean( "isPurchased" ) ) {
							Logger.warn( "Item looks like it was purchased but wasn't in history, adding now." );
							purchasedContent = new PurchasedContent(node);
							processPurchaseContent(purchaseHistoryItem, purchasedContent, false);
							if (history != null) {
								history.addToHistory(purchasedContent);
							}
							((ODPContentListener) data.listener).contentReceived(purchasedContent);
						} else {
							Logger.info("Not an instance of purchase content");
							((ODPContentListener) data.listener).contentReceived(node);
						}
					}

				}

				HLogger.stopTiming("Finished parsing application details", HLogger.INTERVAL_PARSE_APPLICATION_DETAILS, null);
				return;
			} else if ( requestData.type == TYPE_PURCHASE ) {
				ODPPurchaseRequestData requestdata = (ODPPurchaseRequestData) requestData;
				String transactionId = (String) resultObj.get("transactionId");
				String downloadUrl = resultObj.getString("url");
				Content node = (Content) requestdata.catalogNode;

				HLogger.info("Purchasing Content" + node.getId());
				node.setDownloadUrl(downloadUrl);
				node.setTransactionId(transactionId);
				// Result object
				final ODPDownloadRequestData downloadrequestdata = new ODPDownloadRequestData();
				downloadrequestdata.catalogNode = node;
				downloadrequestdata.url = downloadUrl;
				downloadrequestdata.response = requestdata;

				boolean providedURL = false;

				if ( requestdata.catalogNode instanceof Content) {
					Content c = (Content) requestdata.catalogNode;
					String type = c.getContentType();
					// For the cod MIME type, widgets, or URLs containing ".cod" or ".jad", the
					// listener gets the URL string; everything else gets the download request data
					// for download().
					if (type.equals("application/vnd.rim.cod")
							|| c.isWidget()
							|| downloadUrl.indexOf(".cod") != -1
							|| downloadUrl.indexOf(".jad") != -1) {
						((ODPPurchaseListener) requestdata.listener).purchaseComplete(downloadUrl);
						providedURL = true;
					}
				}

				if (!providedURL) {
					((ODPPurchaseListener) requestdata.listener).purchaseComplete(downloadrequestdata);
				}

				HLogger.stopTiming("Purchase", PROXY_PURCHASE, null);

				return;
			} else if ( requestData.type == TYPE_PURCHASE_LICENSE ) {

				// The license reply gives the listener the licenseXml string rather than a URL.
				String licenseXML = resultObj.getString("licenseXml");

				ODPPurchaseRequestData data = (ODPPurchaseRequestData) requestData;
				((ODPPurchaseListener) data.listener).purchaseComplete(licenseXML);
				return;
			} else if ( requestData.type == TYPE_LOGIN_AND_CHECKLICENSE ) {

				String licenseXML = resultObj.getString("licenseXml");

				ODPLoginAndCheckLicenseRequestData data = (ODPLoginAndCheckLicenseRequestData) requestData;
				((ODPLoginAndCheckLicenseListener) data.listener).loginAndCheckLicenseComplete(licenseXML);
				return;
			} else if ( requestData.type == TYPE_UPDATE_SELF ) {
				// Builds odpNode from the client-update reply and records the latest version; the
				// wake lock is released even when parsing throws.
				ODPUpdateSelfRequestData data = (ODPUpdateSelfRequestData) requestData;

				if ( jsonObj != null ) {
				    try {
		                this.odpNode = new Content();

		                JSONObject nodeObj = resultObj.getJSONObject( "nodeInfo" );

		                this.odpNode.setSize(resultObj.getLong("fileSize"));

		                String versionCode = resultObj.getString("versionCode");

		                HornbillDeviceConfiguration.setLatestODPVersion(versionCode);
		                processContentNodeInfo(nodeObj, this.odpNode);
		                JSONArray previewArray = resultObj.optJSONArray("previews");
		                int previewSize = previewArray.length();
		                processPreviews(previewArray, odpNode, previewSize);

		                resultObj.optJSONArray("prices");
		                JSONObject nodeInfo = resultObj.getJSONObject("nodeInfo");
		                // The id is set again from nodeInfo with the same itemId-first rule.
		                this.odpNode.setId(getPersistentId(nodeInfo));
		                Logger.info("Content Node Id" + this.odpNode.getId());
		                odpNode.setLoaded(true);
		                ((ODPUpdateSelfListener) data.listener).updateSelfComplete();
				    } finally {
		                // even if we fail above, always remove our wake lock since
		                // nobody else knows about it.
		                HornbillPlatformAdapter.getInstance().releaseWakeLock();
		            }
				}
				return;
			} else if ( requestData.type == TYPE_CONFIRM_DOWNLOAD ) {
				ODPConfirmDownloadRequestData data = (ODPConfirmDownloadRequestData) requestData;
				((ODPConfirmDownloadListener) data.listener).confirmationComplete();
				return;
			} else if ( requestData.type == TYPE_SEARCH ) {
				// Search reply: the basis takes the server's current node id and name, its total
				// comes from menuSize, and the returned page is added as children.
				ODPSearchRequestData data = (ODPSearchRequestData) requestData;
				Category category = data.basis;

				JSONObject currentNodeObj = resultObj.getJSONObject("currentNode");

				category.setId(getPersistentId( currentNodeObj ));
				category.setName(currentNodeObj.optString("name"));

				JSONArray menuArray = resultObj.getJSONArray("menu");
				int totalSize = resultObj.optInt("menuSize");
				category.setTotalChildren(totalSize);
				int menusize = menuArray.length();

				processCategories(menuArray, category, menusize);

				((ODPSearchListener) data.listener).searchComplete( category);
				HLogger.stopTiming("Search", PROXY_SEARCH, null);
				return;
			} else if ( requestData.type == TYPE_GET_BOOKMARKS ) {
				ODPGetBookmarksRequestData data = (ODPGetBookmarksRequestData) requestData;
				Bookmarks bookmarks = data.bookmarks;

				if (resultObj != null) {
					if (resultObj.has("menu")) {
						JSONArray bookmarkMenuArray = resultObj
								.getJSONArray("menu");
						// The bookmark count comes from menuSize, not from the array length.
						int bookmarkMenuSize = resultObj.getInt("menuSize");

						processBookmarks(bookmarkMenuArray, bookmarks,
								bookmarkMenuSize);
					}

				}

				bookmarks.setLoaded(true);
				((ODPGetBookmarksListener) data.listener)
						.bookmarksReceived(bookmarks);
				return;
			} else if ( requestData.type == TYPE_ADD_BOOKMARK ) {
				ODPAddBookmarkRequestData data = (ODPAddBookmarkRequestData) requestData;

				((ODPAddBookmarkListener) data.listener).bookmarkAdded();
				HLogger.stopTiming("Add bookmark", PROXY_ADD_BOOKMARK, null);
				return;
			} else if ( requestData.type == TYPE_DELETE_BOOKMARK ) {
				ODPDeleteBookmarkRequestData data = (ODPDeleteBookmarkRequestData) requestData;

				((ODPDeleteBookmarkListener) data.listener).bookmarkDeleted();
				return;
			} else if ( requestData.type == TYPE_RATE_CONTENT ) {
				ODPRateContentRequestData data = (ODPRateContentRequestData) requestData;
				((ODPRateContentListener) data.listener).contentRated(8, 20); // fixed values
				return;
			} else if ( requestData.type == TYPE_COMPLAIN ) {
				ODPComplainRequestData data = (ODPComplainRequestData) requestData;
				((ODPComplainListener) data.listener).complaintSent();
				return;
			} else if ( requestData.type == TYPE_TELL_FRIEND ) {
				ODPTellFriendRequestData data = (ODPTellFriendRequestData) requestData;
				((ODPTellFriendListener) data.listener).tellAFriendComplete(1);
				return;
			} else if ( requestData.type == TYPE_GET_HISTORY ) {
				Logger.info("Getting Purchase history");
				ODPGetHistoryRequestData data = (ODPGetHistoryRequestData) requestData;
				// The history is reset and rebuilt from listSize entries of productList.
				Category category = data.catalogNode;//This is really a history node but lets call it category as in the general case
				category.reset();
				int listSize = resultObj.getInt("listSize");

				JSONArray historyArray = resultObj
						.getJSONArray("productList");

				processAllPurchaseContents(historyArray, category, listSize);

				category.setLoaded(true);
				((ODPGetHistoryListener) data.listener)
						.historyReceived((History) category);
				return;
            } else if ( requestData.type == TYPE_DOWNLOAD_FAILED ) {
				// The failure notice was accepted by the server.
				HLogger.info("Download failed...");
				((ODPDownloadFailedListener) requestData.listener)
						.downloadFailedComplete();
			}
		} catch (JSONException ex) {
			HLogger.error("Error occured parsing JSON Response"
					+ ex.getMessage());
			ex.printStackTrace();
		}

	}

	/**
	 * Any failure with request data clears loggedIn, so the next logIn sends startSession again.
	 * Download-failure reports and purchases have their own error callbacks. Error codes 508 and
	 * 505 on any request other than login lead to reAuthenticate, and all other failures go to the
	 * listener's error.
	 */
	public void failure(Object callbackData, Throwable cause) {
		ODPRequestData requestData = (ODPRequestData) callbackData;
		if (requestData != null) {
			this.loggedIn = false;
			ODPListener listener = requestData.listener;
			if (requestData.type == TYPE_DOWNLOAD_FAILED) {
				Logger.info("Error in download failed");
				((ODPDownloadFailedListener) listener).error(cause);
			} else if (requestData.type == TYPE_PURCHASE) {
				((ODPPurchaseListener) listener).purchaseInComplete(cause);
			} else if (cause instanceof ALUClientException
					&& (((ALUClientException) cause).getErrorCode() ==  508 || ((ALUClientException) cause).getErrorCode() ==  505)
						&& requestData.type != TYPE_LOGIN ) {
				reAuthenticate( requestData );
			} else if( listener != null ) {
				listener.error(cause);
			}
		}
	}

	/**
	 * Pool-level failures: only error code 508 on a request other than login triggers
	 * re-authentication. Everything else goes to the adapter's error report and then to the
	 * listener.
	 */
	public void transactionFailed( Object callbackData, Throwable cause ) {
		ODPRequestData requestData = (ODPRequestData) callbackData;
		if ((cause instanceof ALUClientException && (((ALUClientException) cause)
				.getErrorCode() == 508) && requestData.type != TYPE_LOGIN)) {
			this.loggedIn = false;
			reAuthenticate( requestData );
		} else {
			HornbillPlatformAdapter.getInstance().reportError( cause );
			ODPListener listener = requestData.listener;
			if ( listener != null ) {
				HLogger.error("Throwing error " + cause);
				listener.error(cause);
			}
		}
	}

    // force reauthentication, then re-run the pending command
    private void reAuthenticate( final ODPRequestData requestData )
    {
        // Sets reAuthenticated so the login skips initSession. When the login reply calls
        // loginComplete, the original transaction is resubmitted and the flag is cleared; if the
        // login fails, the original listener gets the error.
        HLogger.info("Network", "Old auth key expired, automatically re-acquiring.");

        reAuthenticated = true;
        // re-acquire authentication token and continue.
        logIn(new ODPLoginListener() {

                public void loginComplete() {
                    HLogger.info("Network", "Successfully re-logged in, executing pending command.");

                    if ( requestData != null && requestData.transaction != null)
                        {
                        // The same transaction object is resubmitted, so the original listener
                        // still receives the reply.
                        pool.doCustomTransaction(requestData.transaction);
                        reAuthenticated = false;
                        }
                }

                public void error(Throwable t) {
                    HLogger.error("Re-login failed.");
                    if ( requestData != null && requestData.listener != null) {
                        requestData.listener.error(t);
                    }
                }

        }, requestData.transaction);
    }

	/**
	 * RPC replies arrive parsed through success, so raw transaction data is not used here.
	 */
	public void transactionSucceeded( Object callbackData, byte[] responseData )
	{

	}

	/**
	 * Downloads the file behind a purchase reply into "temp_<id>.apk" with a GET that uses a
	 * five-slot retry array. On success the original purchase listener gets the file path as a
	 * String, which updateSelf then installs. requestdata must be the ODPDownloadRequestData built
	 * in the TYPE_PURCHASE branch.
	 */
	public Transaction download( Object requestdata )
			throws IOException {
		ODPDownloadRequestData downloadRequestData = (ODPDownloadRequestData) requestdata;
		downloadRequestData.type = TYPE_DOWNLOAD_CONTENT;
		Content node = (Content) downloadRequestData.catalogNode;
		Logger.info("Size of node is" + node.getSize());
		String downloadUrl = downloadRequestData.url;
		final ODPPurchaseRequestData purchaserequestdata = (ODPPurchaseRequestData) downloadRequestData.response;
		File tempFile = null;
		try {
			// Errors from creating the temp file are only printed, and tempFile is used on the
			// next line anyway.
			tempFile = this.adapter.getTempFile("temp_"
					+ node.getId().toString() + ".apk", false);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		final String destinationPath = tempFile.getPath();
		HLogger.info("Going to start download the application on"
				+ tempFile.getPath());
		Logger.info("File to write" + tempFile + "path" + destinationPath);
		long retries[] = new long[5];

		ALUTransaction alutransaction = new ALUTransaction(downloadUrl,
				new TransactionListener() {

					public void transactionSucceeded( Object listenerData, byte[] data )
					{
						Logger.info("Transaction now call purchase");
						((ODPPurchaseListener) purchaserequestdata.listener)
								.purchaseComplete(destinationPath);
					}

					public void transactionFailed( Object listenerData, Throwable cause )
					{
						Logger.info("Transaction failed in purhase State");
						( (ODPPurchaseListener) purchaserequestdata.listener )
								.error( cause );
					}

                    public void statusReceived( Object data, int status ) {
                        // do nothing
                    }

                    public void downloadProgress( long block, long total ) {
                        // do nothing
                    }

				}, requestdata, this.pool, "GET", null, null, retries,
				destinationPath, this.adapter, node.getSize());
		// The file size is given to the transaction, which uses it for progress reports.
		return this.pool.doCustomTransaction(alutransaction);
	}

	/**
	 * Forces a new login and then resubmits the request's pending transaction.
	 */
	public void retry( Object data )
	{
		this.loggedIn = false;
		ODPRequestData requestData = (ODPRequestData) data;
		reAuthenticate(requestData);
	}

	/**
	 * Replaces the container's featured list only when displayItems has children. A child whose
	 * name contains "://" is used as its link; otherwise the link is built from its id.
	 */
	private void addFeaturedContent( Category container, Category displayItems )
	{
        if ( displayItems != null && displayItems.getChildCount() > 0 ) {
	        container.resetFeaturedContent();

            for( int x = 0; x < displayItems.getChildCount(); x++ ) {
                CatalogNode child = displayItems.getChild( x );
                if ( child instanceof Content ) {
                    Persistent id = child.getId();
                    String url = child.getName();
                    if ( url == null || url.indexOf( "://" ) == -1 ) {
                        url = "vzw://id/" + id;
                    }
                    container.addFeaturedContent( id, url );
                }
            }
        }
	}

    /**
     * Finds the first category whose name the configuration marks as promotional, requests it so
     * its content items become the container's featured content, and saves its id in Preferences
     * for getPromotedContent. The loop stops after the first match.
     */
    private void retrievePromoIcons( final Category container, final JSONArray categories )
    {
        try {
            JSONObject someCategory = null;
            JSONObject someCategoryID = null;
            for( int x = 0; x < categories.length(); x++ ) {
                someCategory = categories.getJSONObject( x );
                if ( HornbillDeviceConfiguration.isPromotionalCategory( someCategory.optString( "name" ) ) ) {
                    try {
                        Category c = new Category(); // throw away whatever comes back.
                        someCategoryID = someCategory.getJSONObject( "id" );
                        requestCategory( getPersistentId( someCategory ), new ODPCategoryListener() {

                            public void categoryReceived( Category c ) {
                                addFeaturedContent( container, c );
                            }

                            public void error( Throwable t ) {
                            }

                        }, c );
                    } catch ( Exception e ) {
                        HLogger.error( "Couldn't retrieve special promos", e );
                    }
                    break;
                }
            }
            // someCategoryID is set only inside a match, so this saves the matched category's id.
            if ( someCategoryID != null && someCategory != null ) {
                Preferences prefs = Preferences.getInstance();
                prefs.setFeaturedContentCategory( getPersistentId( someCategory ) );
                prefs.persist();
            }
        }
        catch ( JSONException jse ) {
            Logger.warn( "Couldn't retrieve promos", jse );
        }
    }

    /**
     * Loads a known featured category and passes its content to the container; the listener, when
     * given, is told of success or error.
     */
    private void retrievePromoIcons( final Category container, final Persistent catID, ODPPromotedContentListener listener ) throws IOException, CancelException
    {
        Category items = new Category();
        requestCategory( catID, new ODPCategoryListener() {

            public void categoryReceived( Category c ) {
                addFeaturedContent( container, c );
                if ( listener != null ) {
                    listener.promotedContentReceived( container );
                }
            }

            public void error( Throwable t ) {
                if ( listener != null ) {
                    listener.error( t );
                }
            }

        }, items );
    }

    /**
     * Waits for login by polling loggedIn every 500 ms, at most 200 times. It then loads the
     * featured category saved in Preferences, unless none is saved or the saved id is a
     * PersistentInt. A CancelException becomes a TxCancelException.
     */
    public Transaction getPromotedContent(
            final Category container,  final ODPPromotedContentListener listener ) {
        ODPGetPromotedContentRequestData request = new ODPGetPromotedContentRequestData();
        request.type = TYPE_GET_PROMOTED_CONTENT;
        request.listener = listener;
        request.container = container;
        Transaction t = doTransaction( request, new ALUClientTransaction(client, this, request, pool, retryPolicy) {

            /*
             * (non-Javadoc)
             *
             * @see
             * com.brilavex.common.network.Transaction#makeAttempt()
             */
            @Override
            protected boolean makeAttempt() throws IOException,
                    TxCancelException {
                // wait for the login to complete
                for ( int x = 0; x < 200; x++ ) {
                    if ( x == 200 ) {
                        return false;
                    }
                    if ( loggedIn ) {
                        break;
                    }
                    try {
                        Thread.sleep( 500 );
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Persistent id = Preferences.getInstance().getFeaturedContentCategory();
                    if ( id != null && !( id instanceof PersistentInt ) ) {
                        retrievePromoIcons( container, id, null );
                    }
                    return true;
                } catch (CancelException e) {
                    throw new TxCancelException( e.getMessage() );
                }
            }
        } );
        return t;
    }

	/**
	 * Sends getClientUpdate only when a catalog id is configured; -1 makes the attempt throw an
	 * IOException. The reply fills odpNode, which hasODPUpgrade reports and updateSelf downloads.
	 * The wake lock is released after every attempt.
	 */
	public Transaction checkForSelfUpdate( final ODPUpdateSelfListener odpUpdateSelfListener )
	{
	    ODPUpdateSelfRequestData request = new ODPUpdateSelfRequestData();
		request.type = TYPE_UPDATE_SELF;
		request.listener = odpUpdateSelfListener;

		Transaction t = doTransaction( request, new ALUClientTransaction(this.client, this, request,
				this.pool, this.retryPolicy) {
			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * com.brilavex.common.network.Transaction#makeAttempt()
			 */
			@Override
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
				    Logger.info( "Transaction.updateSelf()$makeAttempt() starting." );
		            int odpCatalogRootId = HornbillDeviceConfiguration.getOdpCatalogID();
		            if ( odpCatalogRootId != -1 ) {
                        JSONObject paramsObj = new JSONObject();
                        final JSONObject jsonObj = constructCommon("getClientUpdate");
                        jsonObj.put("params", paramsObj);

                        this.nestedTransaction = client.execute(proxyURL,
                                    "POST", jsonObj, null, false, request);
		            } else {
		                throw new IOException( "Bad ODP id " + odpCatalogRootId + ": need to provide ID in configuration." );
		            }
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				} finally {
				    HornbillPlatformAdapter.getInstance().releaseWakeLock();
				}

				return true;
			}
		});

		return t;
	}

}
