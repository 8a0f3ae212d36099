/*
 * Turns catalog, purchase, bookmark, history and account operations into pooled network
 * transactions against a CDSProxyListenerClient, and converts the server's data objects into the
 * application's catalog model. Each public operation fills an ODPRequestData subclass tagged with
 * a TYPE_ constant. It wraps the remote call in a CDSTransaction, whose makeAttempt runs in the
 * pool and stores the raw reply on that request object, and returns the Transaction. The pool then
 * calls transactionSucceeded or transactionFailed with the request object, and the type tag picks
 * the model conversion and the listener method. The auth key from login is used by every later
 * call, and the update and promoted-content requests wait on the volatile loggedIn flag, so a
 * login is expected to be started first.
 */
package com.brilavex.network.hornbill;

import com.brilavex.app.hornbill.AdAgency;
import com.brilavex.app.hornbill.Bookmarks;
import com.brilavex.app.hornbill.CatalogUIDispatcher;
import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.ImageDepot;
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
import com.brilavex.app.hornbill.model.LocalNode;
import com.brilavex.app.hornbill.model.Preview;
import com.brilavex.app.hornbill.model.PurchaseOption;
import com.brilavex.app.hornbill.model.PurchasedContent;
import com.brilavex.app.hornbill.utils.HornbillUtils;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.io.File;
import com.brilavex.common.io.FileFactory;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.network.TransactionListener;
import com.brilavex.common.network.TransactionPool;
import com.brilavex.common.network.TxCancelException;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.utils.InstallListener;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;
import com.brilavex.utils.hornbill.IDFactory;
import com.brilavex.utils.hornbill.PersistentInt;
import com.sun.cds.shopping.comm.CDSException;
import com.sun.cds.shopping.comm.CDSProxyListenerClient;
import com.sun.cds.shopping.comm.CancelException;
import com.sun.cds.shopping.proxy.data.CategoryData;
import com.sun.cds.shopping.proxy.data.ContentPreview;
import com.sun.cds.shopping.proxy.data.ContentResponse;
import com.sun.cds.shopping.proxy.data.ExtendedAuthenticationResponse;
import com.sun.cds.shopping.proxy.data.HistoryData;
import com.sun.cds.shopping.proxy.data.HistoryResponse;
import com.sun.cds.shopping.proxy.data.PartialContentResponse;
import com.sun.cds.shopping.proxy.data.PricingResponse;
import com.cybemex.ValidPricingOptions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The CDSODPClient is an implemention of ODPClient for the CDSProxyListener.
 * CDSODPClient is thus really a proxy for CDSProxyListener.  All of the
 * ODProxy primitives should go through the CDSODPClient.
 */
public class CDSODPClient implements ODPClient, TransactionListener {
	// stored variables
	private String serverURL;
	/**
	 * Passed to the proxy client at construction; kept here only as the value it was built with.
	 */
	String secureProxyURL;
	private TransactionPool pool;
	/**
	 * Set by a successful login attempt and read by every later remote call; until a login
	 * succeeds it holds whatever was last stored, starting as null.
	 */
	String authKey;
	/**
	 * An empty policy array handed to every CDSTransaction; how an empty array affects retries is
	 * decided by Transaction.
	 */
	private long[] retryPolicy;
	/**
	 * Becomes true on the first successful transaction of any type and is never reset, so
	 * everConnected() reports whether the server was ever reached.
	 */
	private boolean everConnected = false;

	// for grabbing/holding context between threads
	Object logInMutex = new Object();
	/**
	 * Volatile because it is written on the pool thread running the login attempt and polled by
	 * other transactions' worker threads in their wait loops; it is cleared when the server
	 * reports an expired auth key.
	 */
	volatile boolean loggedIn = false;
	private static final String SHARED_SECRET_PART_1 = "<SHARED_SECRET_PART_1>";

	// components/helpers
	CDSProxyListenerClient client;
	/**
	 * Used to obtain the temporary file that non-cloud purchases and self-updates are downloaded
	 * into.
	 */
	PlatformAdapter platformAdapter;
	HornbillPlatformAdapter hornbillPlatformAdapter;

	// transaction types
	public static final int TYPE_LOGIN = 0;
	/**
	 * The TYPE_ values tag each request object; transactionSucceeded and transactionFailed cast
	 * the request data and listener according to this tag, so a request must carry the type that
	 * matches its ODPRequestData subclass and listener interface.
	 */
	public static final int TYPE_CATEGORY = 1;
	public static final int TYPE_CONTENT = 2;
	public static final int TYPE_PURCHASE = 3;
	public static final int TYPE_SEARCH = 4;
	public static final int TYPE_GET_BOOKMARKS = 5;
	public static final int TYPE_ADD_BOOKMARK = 6;
	public static final int TYPE_DELETE_BOOKMARK = 7;
	public static final int TYPE_TELL_FRIEND = 8;
	public static final int TYPE_GET_HISTORY = 9;
	public static final int TYPE_RATE_CONTENT = 10;
	public static final int TYPE_CONFIRM_DOWNLOAD = 11;
	public static final int TYPE_GET_PREVIEW = 12;
	public static final int TYPE_GET_ICONS = 13;
	public static final int TYPE_CHECK_UPDATES = 14;
	public static final int TYPE_COMPLAIN = 15;
	public static final int TYPE_UPDATE_SELF = 16;
	public static final int TYPE_GET_HISTORY_DATA = 17;
	public static final int TYPE_DOWNLOAD_FAILED = 18;
	public static final int TYPE_GET_PROMOTED_CONTENT = 19;

	// Remote proxy method constants, used to time the proxy calls.
	private static final int PROXY_LOGIN = 101;
	/**
	 * The PROXY_ values are only keys for HLogger.startTiming/stopTiming pairs, so each remote
	 * call is timed under its own code.
	 */
	private static final int PROXY_FINISH_LOGIN = 102;

	private static final int PROXY_GET_ROOTS = 103;
	private static final int PROXY_GET_CATEGORIES = 104;
	private static final int PROXY_SEARCH = 105;
	private static final int PROXY_GET_HISTORY = 106;
	private static final int PROXY_GET_CONTENT_WITH_UPDATES = 107;
	private static final int PROXY_GET_SORTED_CATEGORIES = 108;
	private static final int PROXY_GET_CONTENT = 109;
	private static final int PROXY_CONFIRM_DOWNLOAD = 110;
	private static final int PROXY_GET_BOOKMARKS = 111;
	private static final int PROXY_ADD_BOOKMARK = 112;
	private static final int PROXY_REMOVE_BOOKMARK = 113;
	private static final int PROXY_TELL_A_FRIEND = 114;
	private static final int PROXY_GET_PREVIEW = 115;
	private static final int PROXY_GET_ICONS = 116;
	private static final int PROXY_GET_LICENSE = 117;
	private static final int PROXY_PURCHASE = 118;
	private static final int PROXY_PURCHASE_WITHOUT_BINARY = 119;
	private static final int PROXY_GET_HISTORY_BY_KEYWORD = 120;

	// some mimetypes
	private static final String AD_CONTENT_TYPE = "AdContent";

	// some categories
	private static final String CATEGORY_ADS = "ADCONTENT";
	/**
	 * Subcategory names the server uses to mark ring structure: a category whose children are
	 * exactly these ring entries is redirected by isRingCategory/processRings instead of being
	 * shown directly.
	 */
	private static final String CATEGORY_ONDECK = "ONDECK";
	private static final String CATEGORY_OFFDECK = "OFFDECK";
	private static final String CATEGORY_ODP = "ODP";

	// binary data stuff
	private static final String CLOUD_SIZE_PACKAGE_PREFIX = ".fs.";

	/**
	 * Prefixed to a keyword so the search call asks for an exact keyword match rather than a
	 * wildcard search.
	 */
	private static final String KEYWORD_EXACT_PREFIX = "keyword_exact:";

	/**
	 * Only the proxy client is built here; no network call is made until a transaction runs in the
	 * pool.
	 */
	public CDSODPClient(TransactionPool pool, String url, String secureProxyURL, PlatformAdapter platformAdapter, HornbillPlatformAdapter hornbillPlatformAdapter) {
		this.pool = pool;
		this.serverURL = url;
		this.secureProxyURL = secureProxyURL;
		client = new CDSProxyListenerClient(platformAdapter, url, secureProxyURL);
		retryPolicy = new long[]{};
		this.platformAdapter = platformAdapter;
		this.hornbillPlatformAdapter = hornbillPlatformAdapter;
	}

	/**
	 * Get the current auth key.
	 * @return
	 */
	public String getAuthKey() {
		return authKey;
	}

	/**
	 * Get the server URL.
	 * @return	what it sez.
	 */
	public String getServerURL() {
		return serverURL;
	}

	/**
	 * Convenience method to run a CDSTransaction.
	 *
	 * @param request
	 * @param t
	 * @return
	 */
	private Transaction doTransaction(ODPRequestData request, CDSTransaction t) {
		// The Transaction is stored on the request so a later re-authentication can resubmit the
		// same transaction after a fresh login.
		Transaction tx = pool.doCustomTransaction(t);
		request.transaction = tx;
		return tx;
	}

	// implementation of ODPClient

	public Transaction logIn(final ODPLoginListener listener) {
		// Plain login: no deferred transaction and no model objects to fill from the login reply.
		return logIn(listener, null, null, null, null);
	}

	/**
	 * Passing roots, bookmarks and history lets the single login reply refresh those models in
	 * transactionSucceeded without separate requests.
	 */
	public Transaction logIn(ODPLoginListener listener, Category roots, Bookmarks bookmarks, History history) {
		return logIn(listener, null, roots, bookmarks, history);
	}

	/**
	 * Used by reAuthenticate, which records the transaction to be replayed after the login
	 * completes.
	 */
	private Transaction logIn(final ODPLoginListener listener, Transaction deferred) {
		return logIn(listener, deferred, null, null, null);
	}

	/**
	 * Builds an ODPLoginRequestData and runs the authentication call in the pool; results are
	 * applied to the supplied models in transactionSucceeded, not here.
	 */
	private Transaction logIn(final ODPLoginListener listener, Transaction deferred, Category roots, Bookmarks bookmarks, History history) {
		HLogger.info("Login", client.toString());

		ODPLoginRequestData request = new ODPLoginRequestData();
		request.type = TYPE_LOGIN;
		request.listener = listener;
		request.deferred = deferred;
		request.roots = roots;
		request.bookmarks = bookmarks;
		request.history = history;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			// Runs on a pool thread; returning true marks the attempt as done, and any IOException
			// or CDSException is passed to transactionFailed by the pool.
			protected boolean makeAttempt() throws IOException, TxCancelException {
				// do the login steps
				Logger.info("Logging into CDS.");
				final ExtendedAuthenticationResponse response;

				try {
					HLogger.startTiming(PROXY_LOGIN, null, false);
					// Authenticates with the configured partner id and a shared secret generated
					// on each attempt.
					response = client
							.login(HornbillConfig.CDSProxyPartnerId, ODPClientFactory.generateSharedSecret());
					HLogger.stopTiming(PROXY_LOGIN, null);
					// A null reply is turned into an IOException so it reaches transactionFailed
					// rather than leaving authKey unset with a success callback.
					if(response == null) {
						throw new IOException("Null response from authentication");
					}
					// authKey is stored before loggedIn is set, so threads polling loggedIn see
					// the new key once the flag turns true.
					authKey = response.getAuthKey();
					request.response = response;
					loggedIn = true;

					HLogger.markRollingTimer("Complete authentication");
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
				return true;
			}
		});
	}

	/**
	 * Starts a new login whose listener resubmits the request's existing transaction on success or
	 * reports the error to the request's own listener on failure.
	 */
	private void reAuthenticate(final ODPRequestData requestData) {
		HLogger.info("Network", "Old auth key expired, automatically re-acquiring.");

		logIn(new ODPLoginListener() {
			public void loginComplete() {
				HLogger.info("Network", "Successfully re-logged in, executing pending command.");
				// The transaction was saved on the request by doTransaction; handing the same
				// object back to the pool replays the original call with the new authKey.
				if(requestData.transaction != null) {
					pool.doCustomTransaction(requestData.transaction);
				}
			}

			public void error(Throwable t) {
				HLogger.error("Re-login failed.");
				// The error goes to the original request's listener, since the login listener here
				// exists only to chain the retry.
				if(requestData.transaction != null) {
					requestData.listener.error(t);
				}
			}
		}, requestData.transaction);
	}

	public void transactionFailed(Object callbackData, Throwable t) {
		// The callback data is always the request object that the issuing method gave to its
		// CDSTransaction, so its type tag decides the handling below.
		ODPRequestData requestData = (ODPRequestData)callbackData;

		// An expired auth key is the one failure that does not reach the listener directly. The
		// client is marked logged out and the request is replayed after a fresh login. Login
		// requests are excluded, so a login that itself fails with this code goes to the error
		// path instead of re-authenticating without end. A purchase the server refuses goes to
		// purchaseInComplete, as on ALU.
		if(	t instanceof CDSException &&
				((CDSException)t).getErrorCode().equals("CDS_EX_INVALID_AUTH_KEY") &&
				requestData.type != TYPE_LOGIN ) {
			// Clearing the flag makes the update and promoted-content requests wait until the new
			// login sets it again.
			loggedIn = false;
			reAuthenticate(requestData);
		} else if(t instanceof CDSException && requestData.type == TYPE_PURCHASE) {
			((ODPPurchaseListener)requestData.listener).purchaseInComplete(t);
		} else {
			// Every other failure is reported to the platform adapter with the request type before
			// the listener, if any, is told.
			HornbillPlatformAdapter.getInstance().reportError(t, requestData.type);
			ODPListener listener = requestData.listener;
			if(listener != null) {
				listener.error(t);
			}
		}
	}

	/**
	 * Returns true when the category's children are a ring pair (ONDECK with OFFDECK in either
	 * order), a single ONDECK entry, or ONDECK paired with ADCONTENT; in the last case it also
	 * rewrites result to hold only the ONDECK entry, so callers see the ad entry removed.
	 */
	private boolean isRingCategory(CategoryData result) {
		if(result != null) {
			com.sun.cds.shopping.proxy.data.Category[] subCats = result.getSubCats();
			if(subCats != null) {
				// Example: children [ADCONTENT, ONDECK] fall past the first test, match ONDECK on
				// the second, and are trimmed to [ONDECK] before returning true.
				if(subCats.length == 2) {
					String first = subCats[0].name;
					String second = subCats[1].name;
					
					// Both orders are accepted because the server does not fix the order of the
					// two ring entries.
					if(( CATEGORY_ONDECK.equals(first) && CATEGORY_OFFDECK.equals(second) ) || ( CATEGORY_ONDECK.equals(second) && CATEGORY_OFFDECK.equals(first))) {
						return true;
					} else if(first.equals(CATEGORY_ONDECK) || second.equals(CATEGORY_ONDECK)) {
						// The ad entry is dropped from the array so processRings, which reads
						// cats[1] when cats[0] is not ONDECK, only sees real ring entries.
						if(first.equals(CATEGORY_ADS)) {
							subCats = new com.sun.cds.shopping.proxy.data.Category[] { subCats[1] };
							result.setSubCats(subCats);
							return true;
						} else if(second.equals(CATEGORY_ADS)) {
							subCats = new com.sun.cds.shopping.proxy.data.Category[] { subCats[0] };
							result.setSubCats(subCats);
							return true;
						}
					}
				} else if(subCats.length == 1) {
					// A lone ONDECK child still counts as a ring, so a result already trimmed by
					// an earlier call keeps being recognized.
					if(CATEGORY_ONDECK.equals(subCats[0].name)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Picks the ONDECK id as the category to display and the other ring as a follow-on category,
	 * then issues a fresh requestCategory for the ONDECK id; that new transaction's success is
	 * what reaches the listener, which is why transactionSucceeded skips ring results.
	 */
	private void processRings(ODPCategoryRequestData requestData, CategoryData result, Category categoryNode,
			ODPCategoryListener listener, String sort, int start, int count) {
		// -1 marks a ring that was not found; only a found, non-empty second ring becomes the
		// virtual child.
		int ring2ID = -1;
		int ring3ID = -1;
		boolean populatedRing3 = false;
		com.sun.cds.shopping.proxy.data.Category[] cats = result.getSubCats();
		// Example: children [ONDECK id 7, OFFDECK id 9 with 12 items] give ring2ID 7, ring3ID 9
		// and populatedRing3 true; the reversed order takes the else branch and yields the same
		// ids.
		if(cats[0].name.equals(CATEGORY_ONDECK)) {
			ring2ID = cats[0].id;
			if(cats.length > 1) {
				ring3ID = cats[1].id;
				if(cats[1].contentCount > 0) {
					populatedRing3 = true;
				} else {
					populatedRing3 = false;
				}
			}
		} else {
			ring3ID = cats[0].id;
			ring2ID = cats[1].id;
			if(cats[0].contentCount > 0) {
				populatedRing3 = true;
			} else {
				populatedRing3 = false;
			}
		}

		// re-request the child according to the ring id
		// save the ring id for later when loading additional content

		categoryNode.setAlternateID(categoryNode.getId());
		// The original id is saved as the alternate id first because requestCategory overwrites
		// the node's id with the ONDECK ring id.
		requestCategory(new PersistentInt(ring2ID), listener, categoryNode, sort, start, count);

		// The virtual child is read by processCategory once every child is loaded, adding a "more"
		// category that points at the second ring.
		if(populatedRing3 && ring3ID != -1) {
			categoryNode.setVirtualChildCategory(new PersistentInt(ring3ID));
		}
	}

	/**
	 * Builds an AdvertisementSet named after the category from the trailing AdContent items of the
	 * result and hands it to AdAgency.
	 */
	private void processAds(int categoryID, CategoryData result) {

		AdAgency adAgency = AdAgency.getInstance();

		AdvertisementSet ads = new AdvertisementSet();
		ads.setName("category" + categoryID);
		// The version is the current time modulo 1000, so it is a value from 0 to 999 that changes
		// between calls.
		ads.setVersion((int)(System.currentTimeMillis() % 1000));
		
		PartialContentResponse[] content = result.getContent();
		if(content != null) {
			// Walks backwards and stops at the first non-ad item, so only a run of AdContent items
			// at the end of the list is collected; ads placed before ordinary content are not
			// picked up.
			for(int i = content.length - 1; i >= 0; --i) {
				PartialContentResponse item = content[i];
				if(!AD_CONTENT_TYPE.equals(item.getType())) break;

				Advertisement ad = new Advertisement();
				ad.setId("" + item.getClassId());
				ad.setDisplayTime(HornbillDeviceConfiguration.getDefaultAdDisplayTimeMS());
				String name = item.getName();
				if(name != null) {
					ad.setTitle(name);
					// An ad title containing "://" doubles as the ad's action link.
					if(name.indexOf("://") != -1) {
						ad.setAction(name);
					}
				}
				// The image is addressed by the item's class id and capped to the device's
				// configured ad width and height.
				String imageURL = ImageDepot.buildImageString(new PersistentInt(item.getClassId()), 0, 1, HornbillDeviceConfiguration.getAdMaxW(), HornbillDeviceConfiguration.getAdMaxH());
				ad.setImageURL(imageURL);
				ads.addAd(ad);
			}
		}

		boolean saveContentEvenIfEmpty = true;		// using this to control short-cut elimination of next condition
		// With the flag fixed at true the set is handed over even when it holds no ads, so an
		// empty result replaces any ads previously stored for the category.
		if(saveContentEvenIfEmpty || !ads.getAds().isEmpty()) {
			adAgency.adsRetrieved(ads);
		}
	}

	/**
	 * Dispatches on the request type to apply the stored reply to the caller's model and then call
	 * the matching listener method; the byte array from the pool is not used because each attempt
	 * stored its reply on the request object.
	 */
	public void transactionSucceeded(Object callbackData, byte[] ignore) {
		everConnected = true;
		ODPRequestData requestData = (ODPRequestData)callbackData;

		if(requestData.type == TYPE_CATEGORY) {
			ODPCategoryRequestData data = (ODPCategoryRequestData)requestData;
			Category categoryNode = data.catalogNode;
			CategoryData result = data.response;
			// isRingCategory is evaluated again here on the same result object, which makeAttempt
			// may already have trimmed; a trimmed [ONDECK] still counts as a ring.
			boolean foundRingCat = isRingCategory(result);

			// ring categories have already been re-requested by their transaction
			if(!foundRingCat) {
				if(result != null) {
					synchronized(categoryNode) {
						// The node is cleared only when it is already complete or its total is
						// unknown (negative); otherwise the new page is appended. Example: 20
						// children loaded of 50 total means no reset, so a page starting at 20
						// adds to the list.
						if(	categoryNode.getChildCount() == categoryNode.getTotalChildren() ||
								categoryNode.getTotalChildren() < 0 ) {
							categoryNode.reset();
						}
						processCategory(categoryNode, result);
						// Ads in a category reply are filed under the node's current id, which is
						// the ring id when the request came from processRings.
						processAds(((PersistentInt)categoryNode.getId()).intValue(), result);
					}
				} else {
					HLogger.warn("Got back a null response for category " + categoryNode.getId());
				}

				// Root nodes also refresh the featured promo content from the subcategory list.
				if(IDFactory.isRoot(categoryNode.getId())) {
					retrievePromoIcons(categoryNode, data.response.getSubCats());
				}

				((ODPCategoryListener)data.listener).categoryReceived(categoryNode);
			}
		} else if(requestData.type == TYPE_CONTENT) {
			ODPContentRequestData data = (ODPContentRequestData)requestData;
			Content contentNode = data.catalogNode;
			processContent(contentNode, data.response);
			(((ODPContentListener)data.listener)).contentReceived(contentNode);
		} else if(requestData.type == TYPE_LOGIN) {
			ODPLoginRequestData data = (ODPLoginRequestData)requestData;

			// A login reply may carry roots, history and bookmarks; each is applied only when the
			// caller supplied the matching model object.
			if(data.response != null) {
				com.sun.cds.shopping.proxy.data.Category[] receivedRoot = data.response.getRoots();
				if(data.roots != null && receivedRoot != null) {
					synchronized(data.roots) {		// this is really probably unnecessary, but not harmful
						CategoryData rootData = new CategoryData();
						rootData.setSubCats(receivedRoot);
						// The roots are rebuilt from scratch on each login by wrapping the
						// received root array in a CategoryData so processCategory can be reused.
						data.roots.reset();
						processCategory(data.roots, rootData);

						// now update the featured content if need-be
						retrievePromoIcons(data.roots, rootData.getSubCats());
					}
				}

				// Login history is appended without a reset, unlike the getHistory path, which
				// resets the node first.
				HistoryResponse receivedHistory = data.response.getHistory();
				if(data.history != null && receivedHistory != null) {
					processHistory(data.history, receivedHistory);
				}

				CategoryData receivedBookmarks = data.response.getBookmarks();
				if(data.bookmarks != null && receivedBookmarks != null) {
					processBookmarks(data.bookmarks, receivedBookmarks);
				}
			}

			((ODPLoginListener)data.listener).loginComplete();
		} else if(requestData.type == TYPE_PURCHASE) {
			ODPPurchaseRequestData data = (ODPPurchaseRequestData)requestData;
			(((ODPPurchaseListener)data.listener)).purchaseComplete(data.response);
		} else if(requestData.type == TYPE_UPDATE_SELF) {
			ODPUpdateSelfRequestData data = (ODPUpdateSelfRequestData)requestData;
			(((ODPUpdateSelfListener)data.listener)).updateSelfComplete();
		} else if(requestData.type == TYPE_GET_PROMOTED_CONTENT) {
			ODPGetPromotedContentRequestData data = (ODPGetPromotedContentRequestData)requestData;
			(((ODPPromotedContentListener)data.listener)).promotedContentReceived(data.container);
		} else if(requestData.type == TYPE_CONFIRM_DOWNLOAD) {
			ODPConfirmDownloadRequestData data = (ODPConfirmDownloadRequestData)requestData;
			(((ODPConfirmDownloadListener)data.listener)).confirmationComplete();
		} else if(requestData.type == TYPE_GET_PREVIEW) {
			ODPPreviewRequestData data = (ODPPreviewRequestData)requestData;
			(((ODPPreviewListener)data.listener)).previewsReceived(data.response);
		} else if(requestData.type == TYPE_CHECK_UPDATES) {
			// Only contents the server reported as updated and that match a caller's item are
			// returned; the listener also receives the full original list.
			ODPCheckUpdatesRequestData data = (ODPCheckUpdatesRequestData)requestData;
			Vector updates = processUpdates(data.keyedContents, data.updates);
			((ODPCheckUpdatesListener)data.listener).updatesChecked(data.contents, updates);
		} else if(requestData.type == TYPE_GET_ICONS) {
			ODPGetIconsRequestData data = (ODPGetIconsRequestData)requestData;
			((ODPGetIconsListener)data.listener).iconsReceived(data.contents, data.icons);
		} else if(requestData.type == TYPE_SEARCH) {
			ODPSearchRequestData data = (ODPSearchRequestData)requestData;
			Category category = data.basis;
			// The id is cleared so the search result node is not treated as a real catalog
			// category.
			category.setId(null);
			processCategory(category, data.response);
			(((ODPSearchListener)data.listener)).searchComplete(category);
		} else if(requestData.type == TYPE_GET_BOOKMARKS) {
			ODPGetBookmarksRequestData data = (ODPGetBookmarksRequestData)requestData;
			processBookmarks(data.bookmarks, data.response);
			(((ODPGetBookmarksListener)data.listener)).bookmarksReceived(data.bookmarks);
		} else if(requestData.type == TYPE_ADD_BOOKMARK) {
			ODPAddBookmarkRequestData data = (ODPAddBookmarkRequestData)requestData;
			((ODPAddBookmarkListener)data.listener).bookmarkAdded();
		} else if(requestData.type == TYPE_DELETE_BOOKMARK) {
			ODPDeleteBookmarkRequestData data = (ODPDeleteBookmarkRequestData)requestData;
			((ODPDeleteBookmarkListener)data.listener).bookmarkDeleted();
		} else if(requestData.type == TYPE_RATE_CONTENT) {
			// The listener gets the fixed values 8 and 20 rather than values from the server's
			// reply.
			ODPRateContentRequestData data = (ODPRateContentRequestData)requestData;
			(((ODPRateContentListener)data.listener)).contentRated(8, 20);
		} else if(requestData.type == TYPE_COMPLAIN) {
			ODPComplainRequestData data = (ODPComplainRequestData)requestData;
			(((ODPComplainListener)data.listener)).complaintSent();
		} else if(requestData.type == TYPE_TELL_FRIEND) {
			ODPTellFriendRequestData data = (ODPTellFriendRequestData)requestData;
			(((ODPTellFriendListener)data.listener)).tellAFriendComplete(1);		// num friends
		} else if(requestData.type == TYPE_GET_HISTORY) {
			// History requests replace the node's children: reset first, then rebuild from the
			// reply.
			ODPGetHistoryRequestData data = (ODPGetHistoryRequestData)requestData;
			Category categoryNode = data.catalogNode;
			categoryNode.reset();
			processHistory(categoryNode, data.response);
			(((ODPGetHistoryListener)data.listener)).historyReceived((History)categoryNode);
		} else if(requestData.type == TYPE_GET_HISTORY_DATA) {
			ODPGetHistoryDataByKeyword data = (ODPGetHistoryDataByKeyword)requestData;
			(((ODPGetHistoryDataListener)data.listener)).historyDataReceived(data.response);
		} else if(requestData.type == TYPE_DOWNLOAD_FAILED) {
			(((ODPDownloadFailedListener)requestData.listener)).downloadFailedComplete();
		}
	}

	/**
	 * Creates a new Content node and fills it through setContent, so bookmarks and self-update
	 * share the same field mapping.
	 */
	private Content transformContent(PartialContentResponse item) {
		Content child = new Content();
		setContent(child, item);
		return child;
	}

	/**
	 * Copies a server item into a Content node: localized name, id, type, rating, publisher,
	 * pricing, size, previews, description for full responses, and finally the install locator
	 * with any cloud size. It is also used to refresh existing PurchasedContent nodes when updates
	 * are found.
	 */
	private void setContent(Content contentNode, PartialContentResponse item) {

		// With forced cloud mode the module name is replaced by one carrying a large ".fs." size
		// suffix, so setLocator below marks every item as cloud content.
		if(HornbillDeviceConfiguration.isForceCloud()) {
			item.setRimCodModuleName("com.cybemex.sample.fs.100000000");	// big one -- pretty much always cloud
		}

		// A missing locale is treated as English so the startsWith checks below cannot fail on
		// null.
		String locale = UiManager.getLocale();
		if(locale == null) {
			locale = "en";
		}

		// Any locale starting with "es" prefers the Spanish name when one is present and
		// non-empty, falling back to the English name.
		if(locale.startsWith("es")) {
			if(item.getName_es() != null && item.getName_es().length() > 0) {
				contentNode.setName(item.getName_es());
				contentNode.setTitle(item.getName_es());
			} else {													// default to english if no spanish
				contentNode.setName(item.getName());
				contentNode.setTitle(item.getName());
			}
		} else {														// default to english
			contentNode.setName(item.getName());
			contentNode.setTitle(item.getName());
		}

		// The class id is the node's catalog id, and the same id builds the thumbnail reference
		// and preview ids below.
		contentNode.setId(new PersistentInt(item.getClassId()));
		contentNode.setContentType(item.getMimeType());
		contentNode.setKeyword(item.getKeyword());
		contentNode.setUnsubscribeAvailable(item.isIsUnsubscribeAvailable());
		contentNode.setIsPurchaseRequired(item.isIsPurchaseRequired());

		// The server's rating sum is divided by the count and then by 10. Example: sum 85 over
		// count 2 gives 42 in integer division, then 4; with count 0 no rating is set and any
		// previous rating stays.
		long total = (int)item.getRatingSum();
		int count = (int)item.getRatingCount();
		if(count > 0) {
			int rating = (int)((total / count) / 10);		// get rid of the decimal
			contentNode.setRating(rating);
			contentNode.setRatingCount(count);
		}

		contentNode.setPublisher(item.getDevName());
		// The thumbnail is a reference of the form "icon=" plus the class id, not a full URL.
		contentNode.setThumbnailURL("icon=" + item.getClassId());

		// pricing
		contentNode.clearPriceOptions();
		// Options were cleared just before, so each call rebuilds the list from this reply alone;
		// an item with no pricings ends up with no options.
		PricingResponse[] prices = item.getPricings();
		for(int i = 0; prices != null && i < prices.length; i++) {
			PricingResponse price = prices[i];
			processPrice(contentNode, price, item);
		}

		// The size string is in kilobytes and may be fractional. Example: "12.5" becomes 12800
		// bytes. A malformed string throws NumberFormatException out of this method.
		String sizeString = item.getSize();
		if(sizeString != null && sizeString.length() > 0) {
			double sizeKB = Double.parseDouble(sizeString);
			contentNode.setSize((long)(sizeKB * 1024.0d));
		}
		
		// Existing previews were removed just before, so the preview list is rebuilt from this
		// reply.
		contentNode.setAgeRating(item.getItemAgeRating());

		// previews and descriptions
		contentNode.removePreviews();

		// The server reports only a count of previews; each placeholder uses the item's id as a
		// PNG image and is fetched later by index through getPreviews.
		int n = item.getNumberOfPreviews();
		for(int i = 0; i < n; ++i) {
			Preview p = new Preview();
			p.setId(new PersistentInt(item.getClassId()));
			p.setMimeType("image/png");
			p.setType(1);
			contentNode.addPreview(p);
		}

		// Only a full ContentResponse carries a long description, so only those mark the node as
		// loaded; partial items from lists stay unloaded until requested individually.
		if(item instanceof ContentResponse) {
			String desc = ((ContentResponse)item).getLongDesc();
			if(locale.startsWith("es")) {							// a spanish locale
				String spanishDesc = ((ContentResponse)item).getLongDesc_es();
				if(spanishDesc != null && spanishDesc.length() > 0) {
					desc = spanishDesc;
				}
			}
			if(desc != null) {
				contentNode.setDescription(desc);
			}
			contentNode.setLoaded(true);
		}

		// Runs last because setLocator adds the cloud size to the size set above; reversing the
		// order would lose that addition.
		setLocator(contentNode, item.getRimCodModuleName());
	}

	/**
	 * Stores the locator, then, if it contains ".fs." followed by a positive integer, adds that
	 * integer to the size, marks the node as cloud and strips the suffix. Example: "pkg.fs.2048"
	 * adds 2048 to the size and leaves "pkg" as the locator.
	 */
	private void setLocator(Content contentNode, String locator) {
		contentNode.setLocator(locator);

		if(locator != null && locator.indexOf(CLOUD_SIZE_PACKAGE_PREFIX) != -1) {
			// Everything after the first ".fs." is parsed, so any further text after the number
			// makes the parse fail.
			String cloudSizeString = locator.substring(locator.indexOf(CLOUD_SIZE_PACKAGE_PREFIX) + CLOUD_SIZE_PACKAGE_PREFIX.length());
			try {
				// A non-numeric or non-positive suffix leaves the locator as given and the node
				// not marked as cloud.
				int cloudSize = Integer.parseInt(cloudSizeString);
				if(cloudSize > 0) {
					contentNode.setSize(contentNode.getSize() + cloudSize);
					contentNode.setCloud(true);
					String barePackage = locator.substring(0, locator.indexOf(CLOUD_SIZE_PACKAGE_PREFIX));
					contentNode.setLocator(barePackage);
				}
			} catch(NumberFormatException nfe) {
			}
		}
	}

	/**
	 * Copies only the name and id; content count and other fields of the server category are not
	 * carried over.
	 */
	private Category transformCategory(com.sun.cds.shopping.proxy.data.Category subCat) {
		Category child = new Category();
		child.setName(subCat.name);
		child.setId(new PersistentInt(subCat.id));
		return child;
	}

	/**
	 * Appends the reply's content items and subcategories to the node, corrects the server total
	 * for entries it hides, and adds a "more" entry pointing at a second ring once the node is
	 * complete; the caller decides beforehand whether the node is reset.
	 */
	private void processCategory(Category categoryNode, CategoryData result) {
		// A null reply is treated as an empty one, so the node is still marked loaded with no
		// children.
		if(result == null) {
			result = new CategoryData();
		}

		// process the content

		// NOTE: may need to strip out the first AdContent items returned by the call

		PartialContentResponse[] content = result.getContent();
		if(content != null) {
			for(int i = 0; content != null && i < content.length; i++) {
				PartialContentResponse item = content[i];
				Content child = transformContent(item);
				// Ad items are not shown as children, so each one lowers the reported total to
				// keep it comparable with the child count.
				if(AD_CONTENT_TYPE.equals(item.getType())) {
					result.setTotal(result.getTotal() - 1);		// TODO: should be resetting
				} else {
					categoryNode.addChild(child);
				}
			}
		}

		// process the subcategories

		com.sun.cds.shopping.proxy.data.Category[] categories = result.getSubCats();

		// These counts are for the log line only; they include items and subcategories that were
		// skipped.
		int numContent = content != null ? content.length : 0;
		int numSubcats = categories != null ? categories.length : 0;

		Logger.info("Category " + categoryNode.getId() + ": " + numContent + " items, " + numSubcats + " subcats, " + result.getTotal() + " total available.");

		// Each hidden subcategory lowers the total by one. Example: a server total of 10 with one
		// ADCONTENT entry and one empty subcategory ends as 8.
		for(int i = 0; categories != null && i < categories.length; i++) {
			com.sun.cds.shopping.proxy.data.Category subCat = categories[i];
			if(CATEGORY_ADS.equals(subCat.name)) {
				try {
					// The ad subcategory is fetched synchronously on the current thread, up to
					// 1000 entries including ads, and its failure is only logged so the rest of
					// the category still loads.
					CategoryData ads = client.getSortedSubCategoryDataAndAds(subCat.id, authKey, 0, 1000, null, true, true);
					if(ads != null) {
						processAds(((PersistentInt)categoryNode.getId()).intValue(), ads);
					}
				} catch(Exception e) {
					HLogger.error("Could not load ads for category " + subCat.id, e);
				}
				result.setTotal(result.getTotal() - 1);

			} else if(HornbillDeviceConfiguration.isPromotionalCategory(subCat.name)) {
				// TODO: At this point, should already have grabbed the icons.  FIGURE THIS OUT!
				result.setTotal(result.getTotal() - 1);

			} else if(CATEGORY_ODP.equals(subCat.name)) {
				result.setTotal(result.getTotal() - 1);
			} else if (subCat.contentCount > 0) {
				// Only subcategories with content are shown; empty ones fall to the last branch
				// and are dropped from the total.
				Category c = transformCategory(subCat);
				// Icon assignment applies to children of root nodes only.
				if(IDFactory.isRoot(categoryNode.getId())) {						// icon mapping
					HornbillUtils.checkAndAssignIcon(c);							// only done for root categories
				}
				categoryNode.addChild(c);
			} else {
				result.setTotal(result.getTotal() - 1);
			}
		}

		// add in any extra static categories that need to be added in

		if(IDFactory.isRoot(categoryNode.getId()) && (HornbillDeviceConfiguration.isSimulator() || DeviceConfiguration.showLogging())) {
			// On the simulator or with logging shown, root nodes get an extra local Testing entry;
			// it is added after the total was computed and is not counted in it.
			LocalNode child = new LocalNode(100);
			child.setName("Testing");
			child.setId(IDFactory.STATE_TESTING);
			categoryNode.addChild(child);
		}

		// The total is set only after all decrements above, so it counts the visible server
		// entries.
		categoryNode.setTotalChildren(result.getTotal());

		// if all our children have been loaded AND we have reason to believe
		// we're following the Ring Leader
		// then add in an extra category that points ahead

		if(categoryNode.getChildCount() == categoryNode.getTotalChildren()) {
			// Once the child count matches the total, a category with a virtual child set by
			// processRings gets an extra localized "more" entry that opens the second ring.
			PersistentInt virtualChildCategory = (PersistentInt)categoryNode.getVirtualChildCategory();
			// A zero id is treated like no virtual child, as is null.
			if (virtualChildCategory!=null && virtualChildCategory.intValue()!=0) {
				Category ring3 = new Category();
				ring3.setName(UiFactory.loadKeyString("i18n_moreCategory", null, false));
				ring3.setTitle(UiFactory.loadKeyString("i18n_moreCategory", null, false) + categoryNode.getName());
				ring3.setId(categoryNode.getVirtualChildCategory());
				categoryNode.addChild(ring3);
			}
		}

		// Set even when nothing was added, so an empty reply still counts as loaded.
		categoryNode.setLoaded(true);
	}

	/**
	 * Appends one PurchasedContent per history record, skipping the ODP catalog's own entry, and
	 * fills purchase, rating, compatibility, expiry and installed-version details; the caller
	 * decides whether the node is reset first.
	 */
	private void processHistory(Category categoryNode, HistoryResponse result) {		// TODO: Need to add in info, etc.
		HistoryData[] data = result.getHistoryData();
		for(int i = 0; data != null && i < data.length; ++i) {
			HistoryData item = data[i];
			int id = item.getClassId();

			// The application's own catalog entry is left out of the visible history.
			if(id == HornbillDeviceConfiguration.getOdpCatalogID()) continue;	// skip ODP

			PurchasedContent child = new PurchasedContent();
			child.setHistoryData(item);
			child.setDownloaded(item.isDownloaded());
			child.setThumbnailURL("icon=" + item.getClassId());
			child.setName(item.getName());
			child.setId(new PersistentInt(id));
			child.setPurchaseDate(item.getPurchaseDate());

			Ratings.RatingData rating = Ratings.getInstance().getRating(new PersistentInt(id));
			if(rating != null) {
				child.setUserRating(rating.lastVote);
			}

			child.setPublisher(item.getDevName());
			child.setCompatible(item.isValidOnDevice());
			child.setKeyword(item.getKeyword());

			// An item counts as expired when any of its subscription, time limit or usage limit
			// has run out.
			child.setSubscriptionExpired(item.isSubscriptionExpired() || item.isLimitedTimeExpired() || item.isUsageConsumed());
			child.setHistoryValid(ValidPricingOptions.isHistoryValid(false, item, this));

			// Each history record is expected to carry a pricing; its label line is shown on the
			// entry.
			PricingResponse price = item.getPricing();
			child.setLabelLine(price.getLabelLine());

			// The locator goes through setLocator so cloud packages in history get the same size
			// and flag handling as catalog items.
			setLocator(child, item.getRIMCODModuleName());

			// The installed version is read from the device for each entry; it is what
			// checkForUpdates later sends to the server.
			String version = HornbillPlatformAdapter.getInstance().getInstalledVersionNumber(child);
			child.setVersion(version);

			categoryNode.addChild(child);
		}

		categoryNode.setLoaded(true);
	}

	/**
	 * Replaces the bookmarks' contents from a server reply under the bookmarks' lock and wakes
	 * threads waiting on that object.
	 */
	private void processBookmarks(Bookmarks bookmarks, CategoryData response) {
		synchronized(bookmarks) {
			// All bookmarks are deleted even when the reply is null, so a null reply leaves an
			// empty, loaded list.
			bookmarks.deleteAll();
			if(response != null) {
				PartialContentResponse[] content = response.getContent();
				for(int i = 0; content != null && i < content.length; i++) {
					PartialContentResponse item = content[i];
					Bookmark bookmark = new Bookmark();
					Content contentItem = transformContent(item);
					bookmark.setFromContent(contentItem);
					bookmarks.addBookmark(bookmark);
				}

				com.sun.cds.shopping.proxy.data.Category[] categories = response.getSubCats();
				for(int i = 0; categories != null && i < categories.length; i++) {
					com.sun.cds.shopping.proxy.data.Category item = categories[i];
					Bookmark bookmark = new Bookmark();
					bookmark.setText(item.name);
					// Category bookmarks store a CLU built from the category id; addBookmark and
					// deleteBookmark read the id back from it through HornbillUtils.idFromCLU.
					bookmark.setCLU("vzw://ca/" + item.id);
					bookmarks.addBookmark(bookmark);
				}
			}

			// Loaded is set before notifyAll so woken threads see the finished list.
			bookmarks.setLoaded(true);
			bookmarks.notifyAll();			// wake up any blocked threads
		}
	}

	/**
	 * Matches each updated server item to the caller's PurchasedContent by class id, flags it as
	 * updatable, refreshes its fields from the server item and returns the matches in server
	 * order.
	 */
	private Vector processUpdates(Hashtable contents, PartialContentResponse[] updatedContent) {

		// A null updates array throws here, since its length is read without a check.
		Vector updates = new Vector(updatedContent.length);

		Logger.info("Found " + updatedContent.length + " updates.");
		for(int i = 0; i < updatedContent.length; ++i) {
			PartialContentResponse response = updatedContent[i];
			// The table is keyed by Integer ids built in checkForUpdates; server items with no
			// matching key are skipped.
			PurchasedContent original = (PurchasedContent)contents.get(new Integer(response.getClassId()));
			if(original != null) {
				Logger.info(original.getId() + ":" + original.getName() + ":" + response.getVersion());

				original.setUpdateAvailable(true);
				// setContent overwrites the stored node's name, pricing, size and locator with the
				// server's newer item.
				setContent(original, response);
				updates.addElement(original);
			}
		}

		return updates;
	}

	/**
	 * Fills a Content node from a full server reply and, when the item is in the current history,
	 * updates the purchased entry's purchase flag and marks it updatable if the installed version
	 * is older than the server's.
	 */
	private void processContent(Content contentNode, ContentResponse response) {
		Logger.info("Processing content " + contentNode.getId());
		setContent(contentNode, response);

		// The history is taken from the running application instance, so this step depends on the
		// application having loaded one.
		HornbillApplication midlet = (HornbillApplication)ClockworkApplication.getInstance();
		History history = midlet.getHistory();

		if(history != null) {
			Logger.info("Got history");
			// History entries are looked up by the content id as a string.
			PurchasedContent node = (PurchasedContent)history.getAnyChildById("" + contentNode.getId());
			if(node != null) {
				Logger.info("Got purchased content");
				HistoryData historyData = node.getHistoryData();

				// The reply's pricings are filtered against the purchase record; setContent above
				// has already built the node's options from the unfiltered list.
				response.setPricings(ValidPricingOptions.cleanPricing(response.getPricings(), historyData));

				// TODO: Add in comparison (log it)  between isPurchaseRequired()/trial

				Logger.info("Setting isPurchaseRequired on " + node + " from " + contentNode + " with value " + contentNode.isPurchaseRequired());
				node.setIsPurchaseRequired(contentNode.isPurchaseRequired());

				Logger.info("Finished with purchased content");

				String installedVersion = HornbillPlatformAdapter.getInstance().getInstalledVersionNumber(contentNode);
				final String availableVersion = response.getVersion();

				Logger.info("Comparing version " + installedVersion + " to " + availableVersion);
				// A negative comparison means the installed version is older. Example: installed
				// "1.0" against available "1.2" gives a negative value and the entry is flagged.
				int compare = Utils.compareVersionStrings(installedVersion, availableVersion);

				if(compare < 0) {
					node.setUpdateAvailable(true);
				}
			}
		}

		contentNode.setLoaded(true);
		Logger.info("Done processing content " + contentNode.getId());
	}

	/**
	 * Converts one server pricing into a PurchaseOption on the node, attaching the item's
	 * advice-of-charge text when an item is given and the text is non-empty.
	 */
	private void processPrice(Content c, PricingResponse price, PartialContentResponse item) {
		PurchaseOption option = new PurchaseOption();
		
		// The item may be null; then the option has no advice-of-charge text.
		if(item != null) {					// this is the case for directly-loaded items
			String aoc = item.getItemAOCText();
			if(aoc != null && aoc.length() > 0) {
				option.setAdviceOfCharge(aoc);
			}
		}
		
		option.setPricingID(price.getPricingId());
		option.setDisplay(price.getPriceLine());
		option.setLabel(price.getLabelLine());
		option.setFree(price.isIsFree());
		if(price.isIsTrial()) {
			Logger.info("Setting trial price on " + c.getName());
		}
		option.setTrial(price.isIsTrial());
		c.addPurchaseOption(option);
	}

	/**
	 * Loads the first 1000 entries with no sort order into the given node.
	 */
	public Transaction requestCategory(Persistent id, ODPCategoryListener listener, Category c) {
		return requestCategory(id, listener, c, null, 0, 1000);
	}
	
	/**
	 * Paged variant; start and count are passed through with no sort order.
	 */
	public Transaction requestCategory(Persistent id, ODPCategoryListener listener, Category c, int start, int count) {
		return requestCategory(id, listener, c, null, start, count);
	}

	/**
	 * Fetches one page of a category into c; id 0 asks for the root categories, any other id for
	 * that category's sorted children. Ring categories start a second request for their ONDECK
	 * entry from inside the worker thread.
	 */
	public Transaction requestCategory(final Persistent idObj, final ODPCategoryListener listener, final Category c, final String sort, final int start, final int count) {
		// The id must be a PersistentInt; other Persistent types fail this cast.
		final int id = ((PersistentInt)idObj).intValue();
		ODPCategoryRequestData request = new ODPCategoryRequestData();
		request.type = TYPE_CATEGORY;
		request.listener = listener;
		request.catalogNode = c;
		// The node's id is overwritten here, which is why processRings saves the original id
		// before calling back into this method.
		c.setId(new PersistentInt(id));

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.requestCategory()$makeAttempt() starting.");
					// The root list has no content, ads or total; it is wrapped in a CategoryData
					// so processing is the same as for other categories.
					if(id == 0) {
						HLogger.startTiming(PROXY_GET_ROOTS, null, false);
						com.sun.cds.shopping.proxy.data.Category[] roots = client.getRootCategories(authKey);
						HLogger.stopTiming(PROXY_GET_ROOTS, null);
						CategoryData data = new CategoryData();
						data.setSubCats(roots);
						request.response = data;
					} else {
						// A null sort is sent as an empty string.
						String localSort = sort;
						if(localSort == null || localSort.length() == 0) {
							localSort = "";
						}
						// Only the first page asks for ads, so later pages do not add the ad items
						// again.
						boolean z = start == 0;			// if start position is 0, include ads - else don't
						HLogger.startTiming(PROXY_GET_SORTED_CATEGORIES, idObj, false);
						request.response = client.getSortedSubCategoryDataAndAds(id, authKey, start, count, localSort, true, z);
						HLogger.stopTiming(PROXY_GET_SORTED_CATEGORIES, idObj);
						HLogger.markRollingTimer("Loaded category");
					}

					// Ring handling runs on the pool thread right after the reply, before
					// transactionSucceeded; that callback then skips listener notification for
					// this request.
					if(isRingCategory(request.response)) {
						processRings(request, request.response, c, (ODPCategoryListener)request.listener, sort, start, count);
					}

					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * Finds the first promotional category among the roots, loads its content (or, if it has none,
	 * the content of its ONDECK ring, else its OFFDECK ring) as featured content, and records the
	 * category id used in Preferences for getPromotedContent.
	 */
	private void retrievePromoIcons(Category rootModel, com.sun.cds.shopping.proxy.data.Category[] rootData) {
		// Zero means no promotional category was processed, so nothing is persisted.
		int catID = 0;
		PartialContentResponse[] content = null;

		for(int i = 0; i < rootData.length; ++i) {
			// Non-promotional categories are skipped; the break at the end of the loop body means
			// only the first promotional category is tried.
			if(!HornbillDeviceConfiguration.isPromotionalCategory(rootData[i].name)) continue;

			try {
				catID = rootData[i].id;
				// Requests exactly as many entries as the promotional category reports.
				CategoryData promoData = client.getSortedSubCategoryDataAndAds(rootData[i].id, authKey, 0, rootData[i].contentCount, null, true, true);
				if(promoData != null) {
					content = promoData.getContent();
				}

				// A promotional category without direct content is treated as a ring container.
				if(content == null) {
					com.sun.cds.shopping.proxy.data.Category[] rings = promoData.getSubCats();
					for(int k = 0; rings != null && k < rings.length; ++k) {
						com.sun.cds.shopping.proxy.data.Category category = rings[k];
						// An ONDECK ring replaces whatever was found; OFFDECK is used only while
						// nothing non-empty has been found yet.
						if(CATEGORY_ONDECK.equals(rings[k].getName())) {
							content = client.getSortedSubCategoryDataAndAds(rings[k].getId(), authKey, 0, rings[k].getContentCount(), null, true, true).getContent();
							catID = rings[k].getId();
						} else if(CATEGORY_OFFDECK.equals(rings[k].getName()) && (content == null || content.length == 0)) {
							content = client.getSortedSubCategoryDataAndAds(rings[k].getId(), authKey, 0, rings[k].getContentCount(), null, true, true).getContent();
							catID = rings[k].getId();
						}
					}
				}

				// Errors in the fetch chain are caught below and only logged, so the login or
				// category callback that called this still completes.
				addFeaturedContent(rootModel, content);

			} catch(Exception e) {
				HLogger.error("Couldn't retrieve special promos", e);
			}
			// Runs whether or not the fetch succeeded, so a failure does not fall through to later
			// promotional categories.
			break;
		}

		// The id is persisted only when content was obtained, so the next getPromotedContent can
		// go straight to this category.
		if(catID != 0 && content != null) {
			Preferences prefs = Preferences.getInstance();
			prefs.setFeaturedContentCategory(new PersistentInt(catID));
			prefs.persist();
		}
	}

	/**
	 * Loads up to 50 entries of a known featured category as featured content; errors propagate to
	 * the calling transaction.
	 */
	private boolean retrievePromoIcons(Category rootModel, int catID) throws IOException, CancelException {
		PartialContentResponse[] content = null;
		CategoryData promoData = client.getSortedSubCategoryDataAndAds(catID, authKey, 0, 50, null, true, true);
		if(promoData != null) {
			content = promoData.getContent();
		}
		addFeaturedContent(rootModel, content);
		return true;
	}

	/**
	 * Replaces the featured list only when content is non-empty, so an empty reply keeps the
	 * previous featured items.
	 */
	private void addFeaturedContent(Category rootModel, PartialContentResponse[] content) {
		if(content != null && content.length > 0) {
			rootModel.resetFeaturedContent();
			for(int j = 0; j < content.length; ++j) {
				int id = content[j].getClassId();
				String url = content[j].getName();
				// A name containing "://" is used as the link; otherwise a link is built from the
				// class id.
				if(url == null || url.indexOf("://") == -1) {
					url = "vzw://id/" + id;
				}
				rootModel.addFeaturedContent(new PersistentInt(id), url);
			}
		}
	}

	/**
	 * Uses a new Content node as the target.
	 */
	public Transaction requestContentByKeyword(final String keyword, final ODPContentListener listener) {
		Content c = new Content();
		return requestContentByKeyword(keyword, listener, c);
	}

	/**
	 * Resolves a keyword to exactly one content item by an exact-match search and then loads that
	 * item in full; zero or several matches fail the transaction.
	 */
	public Transaction requestContentByKeyword(final String keyword, final ODPContentListener listener, Content c) {
		ODPContentRequestData request = new ODPContentRequestData();
		request.type = TYPE_CONTENT;
		request.listener = listener;
		// A null target is replaced with a new node so transactionSucceeded has something to fill.
		request.catalogNode = c == null ? new Content() : c;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.requestContentByKeyword()$makeAttempt() starting.");

					String sendQuery = KEYWORD_EXACT_PREFIX + keyword;
					HLogger.startTiming(PROXY_GET_CONTENT, null, false);
					HLogger.info("Requesting content by Keyword.  Search query: " + sendQuery);

					String sort = "";
					// At most 50 matches are requested; one is the only accepted count.
					CategoryData response = client.getSearchContent(sendQuery, authKey, 0, 50, sort);
					if(response == null) {
						response = new CategoryData();
					}

					HLogger.info("Response start: " + response.getStart());
					HLogger.info("Response total: " + response.getTotal());

					// Each mismatch throws CDSException with a content-not-available code, which
					// transactionFailed passes to the listener's error method.
					PartialContentResponse[] pcr = response.getContent();
					if (pcr == null) {
						throw new CDSException("No partial content response array returned -- request failed.", "CDS_EX_CONTENT_NOT_AVAILABLE");
					}

					HLogger.info("Response length: " + pcr.length);	

					if(pcr.length == 0) {
						throw new CDSException("Zero items in partial content response array -- request failed.", "CDS_EX_CONTENT_NOT_AVAILABLE");
					}

					if(pcr.length > 1) {
						throw new CDSException("More than one data item returned -- request failed.", "CDS_EX_CONTENT_NOT_AVAILABLE");
					}

					int id = pcr[0].getClassId();

					HLogger.info("Keyword lookup succeeded with exactly 1 match.  Loading full item data.");

					// The search result is partial, so a second call fetches the full item,
					// including the description that marks the node loaded.
					request.response = client.getContentByID(authKey, id);
					HLogger.stopTiming(PROXY_GET_CONTENT, null);

					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * Fetches the full record for one id into c; the id must be a PersistentInt and is set on c
	 * before the request runs.
	 */
	public Transaction requestContent(final Persistent idObj, final ODPContentListener listener, Content c) {
		ODPContentRequestData request = new ODPContentRequestData();
		request.type = TYPE_CONTENT;
		request.listener = listener;
		request.catalogNode = c;
		final int id = ((PersistentInt)idObj).intValue();
		c.setId(idObj);

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.requestContent()$makeAttempt() starting.");
					HLogger.startTiming(PROXY_GET_CONTENT, idObj, false);
					request.response = client.getContentByID(authKey, id);
					HLogger.stopTiming(PROXY_GET_CONTENT, idObj);
					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * Uses a new Content node as the target.
	 */
	public Transaction requestContent(Persistent id, ODPContentListener listener) {
		Content c = new Content();
		return requestContent(id, listener, c);
	}

	/**
	 * Same as the three-argument form with a new Category node as the target.
	 */
	public Transaction requestCategory(Persistent id, ODPCategoryListener listener) {
		Category c = new Category();
		return requestCategory(id, listener, c, null, 0, 1000);
	}

	/**
	 * Fills container with featured content, using the category saved in Preferences when there is
	 * one and otherwise finding the promotional category from the roots.
	 */
	public Transaction getPromotedContent(final Category container, ODPPromotedContentListener listener) {
		ODPGetPromotedContentRequestData request = new ODPGetPromotedContentRequestData();
		request.type = TYPE_GET_PROMOTED_CONTENT;
		request.listener = listener;
		request.container = container;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				// Polls loggedIn every 500 ms for at most 200 rounds (about 100 seconds) before
				// going on, since the calls below need a valid authKey.
				for(int i = 0; i < 200; ++i) {
					if(i == 200) return false;

					if(!loggedIn) {
						try {
							Thread.sleep(500);
						} catch(InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						break;
					}
				}

				// Stays 0 when no positive saved id exists, which selects the root search below.
				int catID = 0;
				try {
					Persistent id = Preferences.getInstance().getFeaturedContentCategory();
					// Only a positive integer id counts as a saved featured category.
					if(id != null && id instanceof PersistentInt) {
						catID = ((PersistentInt)id).intValue();
						if(catID > 0) {
							retrievePromoIcons(container, catID);
						}
					}

					if(catID <= 0) {
						// The root search also saves the category it uses, so later calls take the
						// direct path.
						com.sun.cds.shopping.proxy.data.Category[] roots = client.getRootCategories(authKey);
						if(roots != null && roots.length > 0) {
							retrievePromoIcons(container, roots);
						}
					}
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}

				return true;
			}
		});
	}

	/**
	 * Looks up the application's own catalog entry, buys it with its first pricing into a
	 * temporary file, and starts installing that file with the given install listener.
	 */
	public Transaction updateSelf(final ODPUpdateSelfListener purchaseListener, final InstallListener installListener) {
		ODPUpdateSelfRequestData request = new ODPUpdateSelfRequestData();
		request.type = TYPE_UPDATE_SELF;
		request.listener = purchaseListener;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {

				try {
					Logger.info("Transaction.updateSelf()$makeAttempt() starting.");
					// -1 means no catalog id was configured; that case fails before any network
					// call.
					int id = HornbillDeviceConfiguration.getOdpCatalogID();

					if(id == -1) {
						throw new IOException("Bad ODP id " + id + ": need to provide ID in configuration.");
					}

					// look it up
					PartialContentResponse[] responses = client.getContentWithUpdates(authKey, new int[]{ id }, new String[]{ "0" });
					// The entry is queried with version "0" so the server returns it.
					if(responses == null || responses.length == 0) {
						throw new IOException("Could not look up ODP with content ID " + id);
					}

					// resolve the pricing, etc.
					PricingResponse[] pricings = responses[0].getPricings();
					// The first pricing is the one used for the purchase.
					if(pricings == null || pricings.length == 0) {
						throw new IOException("ODP id " + id + " has no pricings associated.");
					}

					String pricingID = pricings[0].getPricingId();
					// Converts the server item so the purchase and the installer get a normal
					// Content node.
					Content content = transformContent(responses[0]);

					// do the purchase
					PurchaseOption price = new PurchaseOption();
					price.setPricingID(pricingID);

					HornbillPlatformAdapter adapter = HornbillPlatformAdapter.getInstance();
					// A missing temp file and a stream that cannot be opened both end in the
					// IOException below.
					File tempFile = platformAdapter.getTempFile();

					OutputStream returnData = null;
					if(tempFile != null) {
						returnData = new DataOutputStream(tempFile.openOutputStream(false));
					}

					if(returnData == null) {
						throw new IOException("Can't open temp file to write downloaded data to.");
					}

					// The wake lock is held during the download and released in the finally block
					// on every exit path.
					HornbillPlatformAdapter.getInstance().acquireWakeLock();
					adapter.doPurchaseContent(client, authKey, content, price, returnData);

					// The stream is closed before the file is reopened by path for installation.
					returnData.close();

					request.response = tempFile;

					File tempF = FileFactory.getFile(tempFile.getPath());
					// Installation starts inside the transaction, so an installer exception fails
					// the transaction too.
					adapter.startInstall(CDSODPClient.this, content, tempF, 1, installListener);

				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				} finally {
					HornbillPlatformAdapter.getInstance().releaseWakeLock();
				}

				return true;
			}
		});
	}


	/**
	 * Buys content with the chosen price, writing a cloud item into memory and any other item into
	 * a temporary file; the success callback gets the byte stream for cloud items and the temp
	 * file path otherwise.
	 */
	public Transaction purchase(final Content content, final PurchaseOption price, final ODPPurchaseListener listener, final InstallListener installListener) {
		ODPPurchaseRequestData request = new ODPPurchaseRequestData();
		request.type = TYPE_PURCHASE;
		request.listener = listener;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException, CDSException {

				try {
					PurchaseOption localPrice = price;
					// Without a price the content is refetched and its first server pricing is
					// added as a purchase option and used.
					if(price == null) {		// we can get here if purchasing from the Preview screen
						ContentResponse priceCheck = client.getContentByID(authKey, ((PersistentInt)content.getId()).intValue());
						PricingResponse[] pricings = priceCheck.getPricings();
						if(pricings != null && pricings.length > 0) {
							processPrice(content, pricings[0], priceCheck);
							// The option read is the node's first; since processPrice appends, a
							// node that already had options yields its earlier first option.
							localPrice = content.getPurchaseOption(0);
						}
					}

					// An item with no server pricings leaves the price null and fails here before
					// any purchase call.
					if(localPrice == null) {
						throw new IOException("Content " + content.getId() + " has no available pricing options.");
					}

					// purchase it

					// we need a return value that can either be:
					//   A) a TempFile, if this is a binary content
					//   B) if cloud, some kind of object/file that holds the various return streams from the CDS
					//      can be repackaged into something the ODP Code Installer can deal with.

					HornbillPlatformAdapter adapter = HornbillPlatformAdapter.getInstance();
					File tempFile = platformAdapter.getTempFile();

					OutputStream returnData = null;
					// Cloud items keep the download in memory because the cloud flag set by
					// setLocator marks them as delivered in parts rather than as one file.
					if(content.isCloud()) {
						returnData = new ByteArrayOutputStream();
					} else {
						if(tempFile != null) {
							returnData = tempFile.openOutputStream(false);
						}
						if(returnData == null) {
							throw new IOException("Can't open temp file to write downloaded data to.");
						}
					}

					// The lock is taken just before the download and released in the finally
					// block.
					HornbillPlatformAdapter.getInstance().acquireWakeLock();
					HLogger.startTiming(PROXY_PURCHASE, content.getId());
					adapter.doPurchaseContent(client, authKey, content, localPrice, returnData);
					HLogger.stopTiming(PROXY_PURCHASE, content.getId());
					// Closing before storing the response makes the file complete or the byte
					// buffer final when the listener receives it.
					returnData.close();

					if(content.isCloud()) {
						request.response = returnData;
					} else {
						request.response = tempFile.getPath();
					}
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				} finally {
					// Runs even when the lock was not taken because an earlier step threw.
					HornbillPlatformAdapter.getInstance().releaseWakeLock();
				}

				return true;
			}
		});
	}

	/**
	 * Records a purchase on the server without downloading anything; the auth key parameter is
	 * used instead of the stored field, and pid must be an Integer.
	 */
	public Transaction purchaseWithoutBinary(final String authKey, final Persistent contentIDObj, final Object pid, final ODPPurchaseListener listener) throws TxCancelException, IOException {
		ODPPurchaseRequestData request = new ODPPurchaseRequestData();
		request.type = TYPE_PURCHASE;
		request.listener = listener;

		// contentID - required - same as getContentByID

		final int contentID = ((PersistentInt)contentIDObj).intValue();

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {

				// purchase it

				try {
					// The makeAttempt result is the server's boolean reply; a null reply fails on
					// the unboxing.
					Boolean b = Boolean.FALSE;
					HLogger.startTiming(PROXY_PURCHASE_WITHOUT_BINARY, contentIDObj);
					b = client.purchaseWithoutBinary(authKey, contentID, (Integer)pid);
					HLogger.stopTiming(PROXY_PURCHASE_WITHOUT_BINARY, contentIDObj);
					return b.booleanValue();
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * Runs synchronously on the caller's thread and returns the raw license bytes from the server.
	 */
	public byte[] getLicense(String mdn, String MEID, String keyword) throws CancelException, IOException {
		HLogger.startTiming(PROXY_GET_LICENSE, null, false);
		byte[] licenseData = client.getLicense(authKey, mdn, MEID, keyword);
		HLogger.stopTiming(PROXY_GET_LICENSE, null);
		return licenseData;
	}

	/**
	 * Tells the server a download finished for the content's id, which must be a PersistentInt.
	 */
	public Transaction confirmDownload(final Content content, final ODPConfirmDownloadListener listener) {
		ODPConfirmDownloadRequestData request = new ODPConfirmDownloadRequestData();
		request.type = TYPE_CONFIRM_DOWNLOAD;
		request.listener = listener;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.confirmDownload()$makeAttempt() starting.");
					Persistent id = content.getId();
					HLogger.startTiming(PROXY_CONFIRM_DOWNLOAD, id, false);
					client.confirmDownload(authKey, ((PersistentInt)id).intValue());
					HLogger.stopTiming(PROXY_CONFIRM_DOWNLOAD, id);
					Logger.info("Transaction.confirmDownload()$makeAttempt() ending.");
					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * Delegates to the transaction's cancel, which for a CDSTransaction also cancels the proxy
	 * client.
	 */
	public void cancel(Transaction t) {
		if(t != null) { 				// can get a null transaction
			t.cancel();
		}
	}

	/** If you don't pass in a basis, a new one will be created for you. */
	public Transaction search(String query, ODPSearchListener listener) {
		// Count -1 is passed through to the server unchanged.
		return search(query, null, null, listener, 0, -1, null);
	}

	/** If you don't pass in a basis, a new one will be created for you. */
	public Transaction search(String query, ODPSearchListener listener, int begin, int count) {
		return search(query, null, null, listener, begin, count, null);
	}

	/** If you don't pass in a basis, a new one will be created for you. */
	public Transaction search(String query, Category restriction, ODPSearchListener listener, int begin, int count) {
		// The restriction limits results to one category path; the filter stays 0, so no price
		// filter is applied.
		return search(query, null, restriction, listener, begin, count, null, 0);
	}

	/** If you don't pass in a basis, a new one will be created for you. */
	public Transaction search(String query, Category basis, Category restriction, ODPSearchListener listener, int begin, int count) {
		return search(query, basis, restriction, listener, begin, count, null, 0);
	}

	/** If you don't pass in a basis, a new one will be created for you. */
	public Transaction search(String query, Category basis, Category restriction, ODPSearchListener listener, int begin, int count, String sort) {
		return search(query, basis, restriction, listener, begin, count, sort, 0);
	}

	/** If you don't pass in a basis, a new one will be created for you. */
	public Transaction search(final String query, Category basis, final Category restriction, final ODPSearchListener listener, final int begin, final int count, final String sort, final int filter) {
		// Builds a wildcard query from the text and options and runs it; the result node is filled
		// in transactionSucceeded.
		ODPSearchRequestData request = new ODPSearchRequestData();
		request.type = TYPE_SEARCH;
		request.listener = listener;
		if(basis == null) {
			basis = new Category();
			basis.setId(null);
		}
		request.basis = basis;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.search()$makeAttempt() starting.");

					// The query is lower-cased and ends with "*". Example: "Chess" with
					// restriction id 42 and filter 1 becomes "chess* AND categorypath:42 AND
					// cmprice_value:0 NOT ctype:AdContent".
					String sendQuery = (query == null ? "" : query.toLowerCase()) + "*";
					if(restriction != null) {
						sendQuery += " AND categorypath:" + restriction.getId();
					}

					// Filter 1 restricts results to free items; any other value adds nothing.
					if(filter == 1) {
						sendQuery += " AND cmprice_value:0";
					}
					// Ad items are excluded from every search.
					sendQuery += " NOT ctype:AdContent";

					HLogger.startTiming(PROXY_SEARCH, null, false);
					HLogger.info("Search query: " + sendQuery);
					request.response = client.getSearchContent(sendQuery, authKey, begin, count, sort);
					HLogger.stopTiming(PROXY_SEARCH, null);
					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * The reply replaces the contents of bookmarks in transactionSucceeded.
	 */
	public Transaction getBookmarks(ODPGetBookmarksListener listener, Bookmarks bookmarks) {
		ODPGetBookmarksRequestData request = new ODPGetBookmarksRequestData();
		request.type = TYPE_GET_BOOKMARKS;
		request.listener = listener;
		request.bookmarks = bookmarks;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.getBookmarks()$makeAttempt() starting.");
					HLogger.startTiming(PROXY_GET_BOOKMARKS, null, false);
					// Count -1 and the dispatcher's current sort order are sent with the request.
					request.response = client.getBookMarks(authKey, 0, -1, CatalogUIDispatcher.getSort());
					HLogger.stopTiming(PROXY_GET_BOOKMARKS, null);
					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * The content id is read back from the bookmark's CLU string.
	 */
	public Transaction addBookmark(ODPAddBookmarkListener listener, final Bookmark bookmark) {
		ODPAddBookmarkRequestData request = new ODPAddBookmarkRequestData();
		request.type = TYPE_ADD_BOOKMARK;
		request.listener = listener;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.addBookmark()$makeAttempt() starting.");
					PersistentInt id = new PersistentInt(HornbillUtils.idFromCLU(bookmark.getCLU()));
					HLogger.startTiming(PROXY_ADD_BOOKMARK, id, false);
					client.addBookMark(authKey, id.intValue());
					HLogger.stopTiming(PROXY_ADD_BOOKMARK, id);
					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * Uses the same CLU-to-id conversion as addBookmark.
	 */
	public Transaction deleteBookmark(ODPDeleteBookmarkListener listener, final Bookmark bookmark) {
		ODPDeleteBookmarkRequestData request = new ODPDeleteBookmarkRequestData();
		request.type = TYPE_DELETE_BOOKMARK;
		request.listener = listener;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.deleteBookmark()$makeAttempt() starting.");
					PersistentInt id = new PersistentInt(HornbillUtils.idFromCLU(bookmark.getCLU()));
					HLogger.startTiming(PROXY_REMOVE_BOOKMARK, id, false);
					client.removeBookMark(authKey, id.intValue());
					HLogger.stopTiming(PROXY_REMOVE_BOOKMARK, id);
					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * The rating is narrowed to a short before sending.
	 */
	public Transaction rateContent(ODPRateContentListener listener, Persistent idObj, final int rating) {
		ODPRateContentRequestData request = new ODPRateContentRequestData();
		request.type = TYPE_RATE_CONTENT;
		request.listener = listener;
		final int id = ((PersistentInt)idObj).intValue();

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.rateContent()$makeAttempt() starting.");
					// No timing is recorded for this call.
					client.setRating(authKey, id, (short)rating);
					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * Type 1 flags content as inappropriate and type 2 as problematic; any other type sends
	 * nothing and still succeeds. The set flag turns the mark on or off.
	 */
	public Transaction complain(ODPComplainListener listener, Persistent idObj, final int type, final boolean set) {
		ODPComplainRequestData request = new ODPComplainRequestData();
		request.type = TYPE_COMPLAIN;
		request.kind = type;
		request.listener = listener;
		final int id = ((PersistentInt)idObj).intValue();

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.complain()$makeAttempt() starting.");
					if(type == 1) {
						client.flagInappropriate(authKey, id, set);
					} else if(type == 2) {
						client.flagProblematic(authKey, id, set);
					}
					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * An empty vector starts nothing and returns null.
	 */
	public Transaction tellFriends(Vector addresses, Persistent contentID, String message, ODPTellFriendListener listener) {
		// One request for each contact, as a phone number; the last one is returned.
		Transaction t = null;
		// Each friend gets a separate transaction with the same listener, so the listener is
		// called once per address.
		for(int i = 0; i < addresses.size(); i++) {
			t = tellFriend(((Friend)addresses.elementAt(i)).getAddressAsPhoneNumber(), contentID, message, listener);
		}
		return t;
	}

	/**
	 * Sends one recommendation to one address.
	 */
	public Transaction tellFriend(final String address, final Persistent contentID, final String message, ODPTellFriendListener listener) {
		ODPTellFriendRequestData request = new ODPTellFriendRequestData();
		request.type = TYPE_TELL_FRIEND;
		request.listener = listener;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.tellFriend()$makeAttempt() starting.");
					HLogger.startTiming(PROXY_TELL_A_FRIEND, contentID, false);
					client.tellAFriend(authKey, address, message, ((PersistentInt)contentID).intValue());
					HLogger.stopTiming(PROXY_TELL_A_FRIEND, contentID);
					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * The reply replaces the children of basis in transactionSucceeded.
	 */
	public Transaction getHistory(ODPGetHistoryListener listener, History basis) {
		ODPGetHistoryRequestData request = new ODPGetHistoryRequestData();
		request.type = TYPE_GET_HISTORY;
		request.listener = listener;
		request.catalogNode = basis;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.getHistory()$makeAttempt() starting.");
					HLogger.startTiming(PROXY_GET_HISTORY, null, false);
					// The first 1000 history entries are requested in the dispatcher's current
					// sort order.
					request.response = client.getHistory(authKey, 0, 1000, CatalogUIDispatcher.getSort());
					HLogger.stopTiming(PROXY_GET_HISTORY, null);
					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * Sends the ids and installed versions of the given PurchasedContent items and reports which
	 * ones the server says have updates.
	 */
	public Transaction checkForUpdates(ODPCheckUpdatesListener listener, Vector contents) {
		ODPCheckUpdatesRequestData request = new ODPCheckUpdatesRequestData();
		request.type = TYPE_CHECK_UPDATES;
		request.listener = listener;
		request.contents = contents;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {

				// Waits up to about 100 seconds in 500 ms steps for loggedIn, since the request
				// needs a valid authKey.
				for(int i = 0; i < 200; ++i) {
					if(i == 200) return false;

					if(!loggedIn) {
						try {
							Thread.sleep(500);
						} catch(InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						break;
					}
				}

				try {
					Logger.info("Transaction.checkForUpdates()$makeAttempt() starting.");

					// The id and version arrays are parallel, index for index.
					int size = contents.size();
					int[] ids = new int[size];
					String[] versions = new String[size];

					Hashtable keyedContents = new Hashtable();
					for(int i = 0; i < size; i++) {
						PurchasedContent content = (PurchasedContent)contents.elementAt(i);
						int id = ((PersistentInt)content.getId()).intValue();
						ids[i] = id;
						versions[i] = content.getVersion();

						// processUpdates uses this table to map server replies back to these
						// PurchasedContent objects; duplicate ids keep the last item.
						keyedContents.put(new Integer(id), content);
						Logger.info(id + ":" + content.getName() + ":" + content.getVersion());
					}

					request.keyedContents =keyedContents;

					HLogger.startTiming(PROXY_GET_CONTENT_WITH_UPDATES, null, false);
					request.updates = client.getContentWithUpdates(authKey, ids, versions);
					HLogger.stopTiming(PROXY_GET_CONTENT_WITH_UPDATES, null);
					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * Uses a new History node as the target.
	 */
	public Transaction getHistory(ODPGetHistoryListener listener) {
		History c = new History();
		return getHistory(listener, c);
	}

	/**
	 * The listener receives the single history record the server returns for the keyword.
	 */
	public Transaction getHistoryByKeyword(final String keyword, ODPGetHistoryDataListener listener) throws IOException, CDSException, CancelException {
		ODPGetHistoryDataByKeyword request = new ODPGetHistoryDataByKeyword();
		request.type = TYPE_GET_HISTORY_DATA;
		request.listener = listener;
		request.keyword = keyword;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			@Override
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					HLogger.startTiming(PROXY_GET_HISTORY_BY_KEYWORD, null);
					request.response = client.getHistoryByKeyword(authKey, request.keyword);
					HLogger.stopTiming(PROXY_GET_HISTORY_BY_KEYWORD, null);
					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * Fetches the preview images at the given indices, scaled to the requested size, for one
	 * content id.
	 */
	public Transaction getPreviews(ODPPreviewListener listener, final Persistent id, final int[] indices, final int width, final int height) {
		ODPPreviewRequestData request = new ODPPreviewRequestData();
		request.type = TYPE_GET_PREVIEW;
		request.listener = listener;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.getPreviews()$makeAttempt() starting.");
					HLogger.startTiming(PROXY_GET_PREVIEW, id, false);
					request.response = client.getContentPreview(authKey, ((PersistentInt)id).intValue(), indices, width, height);
					HLogger.stopTiming(PROXY_GET_PREVIEW, id);
					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * Icons are returned in a byte array per item, in the same order as contents.
	 */
	public Transaction getIcons(ODPGetIconsListener listener, Vector contents, final short iconSize) {
		ODPGetIconsRequestData request = new ODPGetIconsRequestData();
		request.type = TYPE_GET_ICONS;
		request.listener = listener;
		request.contents = contents;

		return doTransaction(request, new CDSTransaction(client, this, request, pool, retryPolicy) {
			protected boolean makeAttempt() throws IOException, TxCancelException {
				try {
					Logger.info("Transaction.getIcons()$makeAttempt() starting.");
					// Every element must be a Content whose id is a PersistentInt.
					int[] ids = new int[contents.size()];
					for(int i = 0; i < ids.length; ++i) {
						ids[i] = ((PersistentInt)((Content)contents.elementAt(i)).getId()).intValue();
					}
					HLogger.startTiming(PROXY_GET_ICONS, null, false);
					request.icons = client.getIconsForContentIDs(authKey, ids, iconSize);
					HLogger.stopTiming(PROXY_GET_ICONS, null);

					return true;
				} catch(CancelException e) {
					throw new TxCancelException(e.getMessage());
				}
			}
		});
	}

	/**
	 * Status and progress notifications from transactions are accepted and ignored.
	 */
	public void statusReceived(Object data, int status) {
		// TODO: Setup any global statuses
	}

	public void downloadProgress(long bytesRead, long bytesTotal) {
		// TODO: Setup any global progress
	}

	public boolean everConnected() {
		return everConnected;
	}

	/**
	 * Progress comes from the shared proxy client, so the transaction argument is not used.
	 */
	public float getDownloadProgress(Transaction t) {
		return client.getProgress();
	}

	/**
	 * Reports a failed download to the server; errors are logged and the attempt returns false
	 * instead of throwing, so transactionFailed is not called for them.
	 */
	public Transaction downloadFailed(Content content, ODPDownloadFailedListener listener) {
		ODPRequestData req = new ODPRequestData();
		req.type = TYPE_DOWNLOAD_FAILED;
		req.listener = listener;
		return doTransaction(req, new CDSTransaction(client, this, req, pool, retryPolicy) {
			protected boolean makeAttempt() {
				try {
					client.downloadFailed(authKey, ((PersistentInt)content.getId()).intValue());
					return true;
				} catch(IOException e) {
					Logger.warn("Caught exception trying to notify CDS of failed download: " + e.getMessage());
				} catch(CancelException e) {
					Logger.warn("Download failed transaction was cancelled: " + e.getMessage());
				}
				return false;
			}
		});
	}

	/**
	 * These operations are not carried out by this client and return null.
	 */
	public Transaction download(Object requestdata) {
		return null;
	}

	public Transaction downloadContent(Content content, ODPPurchaseListener listener) {
		return null;
	}

	public Transaction checkForSelfUpdate(ODPUpdateSelfListener odpUpdateSelfListener) {
		return null;
	}

	/**
	 * Runs synchronously on the caller's thread, logs any failure, returns null and does not call
	 * the listener.
	 */
	public Transaction delete(Persistent contentId, ODPCancelSubscriptionListener odpCancelSubscriptionListener) {
		try {
			client.delete(authKey, ((PersistentInt)contentId).intValue());
		} catch(IOException e) {
			Logger.error("Caught exception trying to remove subscription: " + e);
		} catch(CancelException e) {
			Logger.error("Delete transaction was cancelled: " + e);
		}

		return null;
	}

	/**
	 * Always reports that no upgrade is available.
	 */
	public boolean hasODPUpgrade() {
		return false;	// TODO: Get management of DUOT versus ODP version in place
	}

	public Transaction logInAndCheckLicense(final String keyword, final String MDN, final String MEID, final ODPLoginAndCheckLicenseListener listener) {
		return null;
	}

	/**
	 * Common fields for every request: the type tag read by the dispatch methods, the caller's
	 * listener, and the transaction kept for replay after re-login.
	 */
	private class ODPRequestData {
		public int type;
		public ODPListener listener;
		public Transaction transaction;
	}

	/**
	 * Carries the login reply and the optional model objects to fill from it; deferred is the
	 * transaction to replay after a re-login.
	 */
	class ODPLoginRequestData extends ODPRequestData {
		public ExtendedAuthenticationResponse response;
		public Transaction deferred;
		public Category roots;
		public Bookmarks bookmarks;
		public History history;
	}

	/**
	 * The target node and the raw category reply applied to it on success.
	 */
	private class ODPCategoryRequestData extends ODPRequestData {
		public Category catalogNode;
		public CategoryData response;
	}

	private class ODPContentRequestData extends ODPRequestData {
		public Content catalogNode;
		public ContentResponse response;
	}

	private class ODPSearchRequestData extends ODPRequestData {
		public Category basis;
		public CategoryData response;
	}

	/**
	 * response holds a byte stream for cloud purchases or a temp file path otherwise.
	 */
	private class ODPPurchaseRequestData extends ODPRequestData {
		public Object response;
		public CatalogNode catalogNode;
	}

	private class ODPConfirmDownloadRequestData extends ODPRequestData {
	}

	private class ODPPreviewRequestData extends ODPRequestData {
		public ContentPreview[] response;
	}

	/**
	 * keyword is kept on the request and read by the attempt.
	 */
	private class ODPGetHistoryDataByKeyword extends ODPRequestData {
		public HistoryData response;
		public String keyword;
	}

	private class ODPGetHistoryRequestData extends ODPRequestData {
		public Category catalogNode;
		public HistoryResponse response;
	}

	private class ODPGetBookmarksRequestData extends ODPRequestData {
		public CategoryData response;
		public Bookmarks bookmarks;
	}

	private class ODPAddBookmarkRequestData extends ODPRequestData {
	}

	private class ODPDeleteBookmarkRequestData extends ODPRequestData {
	}

	private class ODPRateContentRequestData extends ODPRequestData {
	}

	private class ODPComplainRequestData extends ODPRequestData {
		public int kind;
	}

	private class ODPTellFriendRequestData extends ODPRequestData {
	}

	/**
	 * contents is the caller's list, keyedContents the id lookup built from it, and updates the
	 * server's reply.
	 */
	private class ODPCheckUpdatesRequestData extends ODPRequestData {
		public PartialContentResponse[] updates;
		public Hashtable keyedContents;
		public Vector contents;
	}

	private class ODPGetIconsRequestData extends ODPRequestData {
		public byte[][] icons;
		public Vector contents;
	}

	/**
	 * Holds the temp file the self-update was downloaded into.
	 */
	private class ODPUpdateSelfRequestData extends ODPRequestData {
		public Object response;
	}

	/**
	 * The node that receives featured content.
	 */
	private class ODPGetPromotedContentRequestData  extends ODPRequestData {
		public Category container;
	}

	// TODO: A wrapper class around InputStream that records the amount of downloaded data that
	// is read back, and can thus use the percentage complete...

	// TODO: A wrapper class around OutputStream that has HTTP listeners for send tracking

	class CDSTransaction extends Transaction {
		/** Used by the CDSTransaction to reference its source. */
		private CDSProxyListenerClient client;

		/**
		 * Our own private constructor.
		 * @param proxyClient	the CDSProxyListenerClient associated with this transaction
		 * @param listener	the listener associated with this transaction
		 * @param listenerData	any data the listener needs to know during callback
		 * @param pool	the transaction pool
		 * @param retries	the network attemp recovery policy (see Transaction.java for more)
		 */
		public CDSTransaction(CDSProxyListenerClient proxyClient, TransactionListener listener, Object listenerData, TransactionPool pool, long[] retries) {
			// No URL, body or headers are given to Transaction; the work is done in each
			// subclass's makeAttempt through the proxy client.
			super(null, listener, listenerData, pool, "POST", null, null, retries, null);
			// Every transaction from this class is given the outer class's single proxy client.
			this.client = proxyClient;
		}

		/**
		 * Our override to cancel that lets us propagate the cancellation command down
		 * to the client.
		 */
		public void cancel() {
			super.cancel();
			// Because the client is shared, this cancel is sent to the same proxy client used by
			// all transactions of this class.
			client.cancel("CDSODPClient.CDSTransaction.cancel() invoked.");
		}
	}
}
