/*
 * Drives the detail screen for one catalog item. It fills the summary screen from a Content node
 * and its purchase-history entry. Depending on install and license status, it shows either run,
 * download, update and cancel buttons or a list of price options. UI events become pushed states
 * (purchase, license, menus, tell-a-friend) or asynchronous network calls (rate, complain,
 * bookmark, cancel subscription). updateFields is the central refresh: it first calls isLicensed,
 * which reads or downloads a license and caches isSubscription, price and priceType, and
 * buildPriceMenu then reads those cached fields. Preview strips are cut into frames and animated
 * by a Flipper thread that runs only while its image is still currentStrip.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.ImageDepot;
import com.brilavex.app.hornbill.Ratings;
import com.brilavex.app.hornbill.UsageTracker;
import com.brilavex.app.hornbill.model.Bookmark;
import com.brilavex.app.hornbill.model.CatalogNode;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.Preview;
import com.brilavex.app.hornbill.model.PurchaseOption;
import com.brilavex.app.hornbill.model.PurchasedContent;
import com.brilavex.app.hornbill.utils.HornbillUtils;
import com.brilavex.common.app.AppState;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.io.File;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.ImageCallback;
import com.brilavex.common.ui.Img;
import com.brilavex.common.ui.Layout;
import com.brilavex.common.ui.Menu;
import com.brilavex.common.ui.Rect;
import com.brilavex.common.ui.Screen;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ALUClientException;
import com.brilavex.network.hornbill.ODPAddBookmarkListener;
import com.brilavex.network.hornbill.ODPCancelSubscriptionListener;
import com.brilavex.network.hornbill.ODPComplainListener;
import com.brilavex.network.hornbill.ODPContentListener;
import com.brilavex.network.hornbill.ODPDeleteBookmarkListener;
import com.brilavex.network.hornbill.ODPRateContentListener;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;
import com.sun.cds.shopping.comm.CDSException;
import com.sun.cds.shopping.proxy.data.PricingResponse;
import com.pelvatix.vcast.apps.LicenseAuthenticator;
import com.pelvatix.vcast.apps.LicenseManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Registers as an ImageCallback so that preview images requested from the image depot are
 * delivered to imageAvailable.
 */
public class ContentState extends CatalogNodeState implements ImageCallback {

	/**
	 * Names of the UI screens that the UiManager lookups in this class search for widgets.
	 */
	private static final String CONTENT_SCREEN_NAME = "ContentSummary";
	private static final String RATINGS_SCREEN_NAME = "RatingsDialog";
	private static final String COMPLAIN_SCREEN_NAME = "ReportProblem";
	private static final String CANCEL_WARNING_SCREEN_NAME = "CancelSubscriptionWarning";
	public static final String PREVIEW_SCREEN_NAME = "Preview";
	/**
	 * Screen ids passed to setScreen; childSetScreen maps each id to one of the screen names
	 * above.
	 */
	private static final int SCR_SUMMARY = 0;
	public static final int SCR_PREVIEW = 1;
	private static final int SCR_PURCHASE = 2;
	private static final int SCR_RATINGS = 4;
	private static final int SCR_COMPLAIN = 5;

	private static final int SCR_CANCEL_WARN = 6;

	/**
	 * Volatile because the cancel-subscription callback replaces this node from a network thread
	 * while UI handlers read it.
	 */
	private volatile Content content;
	private String ratingsLabel;
	/**
	 * Rebuilt from the current content on every updateBookmarkButton call, so the add, remove and
	 * menu checks always compare against up-to-date data; stays null until that method has run
	 * with non-null content.
	 */
	private Bookmark bookmark; // cached for comparison purposes
	/**
	 * Deep-link parameters read by checkForPreview: "dm" equal to "1" opens the preview screen,
	 * and "pi" gives the starting preview index.
	 */
	private Hashtable params;

	private Img preview;
	private Text positionText;
	/**
	 * Template whose % placeholders are filled with the 1-based preview position and the preview
	 * count.
	 */
	private String positionMessage;
	private Menu contentMenu;

	private Img runButton;
	private Img priceButton;
	private Img updateButton;
	private Img downloadButton;
	private Img licenseButton;

	private Screen contentScreen;
	private Transaction rateTransaction;
	/**
	 * Zero-based index of the preview on screen; the left and right events wrap it at both ends.
	 */
	private int previewIndex;
	/**
	 * URL last put on the preview image; imageAvailable compares incoming ids against it to
	 * recognise a strip for the current preview.
	 */
	private volatile String currentPreview;

	private Flipper flipper;
	/**
	 * Set by updateFields only when the item is in history and the platform adapter reports it
	 * installed; buildPriceMenu branches on it.
	 */
	private boolean installed;

	/**
	 * These three values are filled by isLicensed from license text and read by buildPriceMenu;
	 * when no license is read they keep whatever an earlier call left.
	 */
	private volatile boolean isSubscription;
	private volatile String price;
	private volatile String priceType;
	private static final String PRICING_ID_ATTRIBUTE = "pricingID";
	private static final String PURCHASE_SELECTED = "purchaseSelected";

	private static final String SEND_RATING = "sendRating";
	/**
	 * A preview id containing this query fragment, when it matches currentPreview, is treated as a
	 * multi-frame strip.
	 */
	private static final String STRIP_TYPE = "t=2";
	/**
	 * Largest preview size requested from the image depot, computed once in the constructor from
	 * device configuration.
	 */
	private int previewMaxW;
	private int previewMaxH;
	/**
	 * Kept on a 0 to 10 scale: each star stands for 2 points, so three stars give 6. The value is
	 * stored clamped at 0 or above by updateFields and sent by submitRating.
	 */
	private volatile int curUserRating = 0; // cache the custom rating the user
											// set
	private Transaction complainTransaction;

	boolean cancelCompleteFlag;
	Object cancelCompleteMutex = new Object();

	/**
	 * Optional price label on the summary screen; every use checks it for null.
	 */
	protected Text priceText;

	//this flag is used to determine if free content downloads always require a get -http leagcy or properly use purchaseSelected event
	private boolean legacy;

	/**
	 * Convenience constructor with no deep-link parameters.
	 */
	public ContentState(HornbillApplication application, Content content) {
		this(application, content, null);
	}

	/**
	 * Creates the state with no content; setData supplies the node later.
	 */
	public ContentState(HornbillApplication application) {
		this(application, null, null);
	}

	public void clearCachedUI() {
	}

	@Override
	public void setData(CatalogNode node) {
		// Only Content nodes are accepted, and the exception message reports the class received,
		// or "null".
		if (!(node instanceof Content)) {
			throw new IllegalArgumentException("Expected a Content, but got " + (node != null ? node.getClass().toString() : "null"));
		}

		content = (Content) node;
		updateFields();
		//in case market preview
		UsageTracker.getInstance().recordVisitContent(content.getId());
		Img prevImg = UiManager.findImage(CONTENT_SCREEN_NAME, "thumb");
		Layout prevLay = UiManager.findLayout(CONTENT_SCREEN_NAME, "previews");

		// With no usable first preview, the preview layout and the thumbnail are both hidden.
		if (content.getPreviewCount() == 0 || content.getPreview(0) == null) {
			prevLay.setActive(-1);
			prevImg.setActive(-1);
			prevImg.setImage("null", 0);
		} else {
			prevLay.setActive(1);
			prevImg.setActive(1);
			Preview previewData = content.getPreview(0);

			String mime = previewData.getMimeType();

			// The thumbnail source is chosen in this order: a mime field that holds an http URL,
			// then the preview's own URL, then a depot image string built for the thumbnail's
			// size.
			if (mime != null && mime.startsWith("http")) {
				prevImg.setImage(mime, 0);
			} else {
				if (previewData.getUrl() != null && previewData.getUrl().length() != 0) {
					System.out.println("Url is" + previewData.getUrl());
					prevImg.setImage(previewData.getUrl(), 0);

				} else
					prevImg.setImage(ImageDepot.buildImageString(content.getId(), 0, previewData.getType(), prevImg.getW(), prevImg.getH()), 0);
			}
			// Previous and next arrows are hidden for a single preview because wrapping would
			// always land on the same image.
			if (content.getPreviewCount() == 1) {
				Img prev = UiManager.findImage(PREVIEW_SCREEN_NAME, "prev");
				Img next = UiManager.findImage(PREVIEW_SCREEN_NAME, "next");
				prev.setActive(-1);
				next.setActive(-1);
			} else {
				Img prev = UiManager.findImage(PREVIEW_SCREEN_NAME, "prev");
				Img next = UiManager.findImage(PREVIEW_SCREEN_NAME, "next");
				prev.setActive(1);
				next.setActive(1);

			}
		}
	}

	/**
	 * Returns true when the new parameters have opened the preview screen.
	 */
	public boolean setParams(Hashtable params) {
		this.params = params;
		return checkForPreview();
	}

	/**
	 * Dispatches on the event type string. Most types match exactly, but purchaseSelected and
	 * sendRating match by prefix and carry data in the rest of the string. Some branches mark the
	 * event consumed, some defer to the superclass after acting, and unmatched types go straight
	 * to the superclass.
	 */
	public boolean handleEvent(Event event, Node srcNode) {
		System.out.println("Handle event from Content State" + event.getType());
		boolean consumed = false;
		String type = event.getType();

		if ("previewSelected".equals(type)) {
			startPreview();
			consumed = true;
		}

		else if ("run".equals(type)) {

			// Launching is only possible for a purchased node; for anything else the event is
			// consumed without effect.
			if (content instanceof PurchasedContent) {
				hornbillPlatformAdapter.launchContent(content);
			}
			consumed = true;
		} else if ("download".equals(type)) {
			PurchaseOption option;

			// Relies on a history entry existing for this content. The purchase option comes from
			// the stored pricing response when history data exists, and otherwise from the entry's
			// first purchase option.
			if (application.getHistory().getPurchasedContent(content.getId()).getHistoryData() != null) {
				PricingResponse pr = application.getHistory().getPurchasedContent(content.getId()).getHistoryData().getPricing();

				option = content.getPurchaseOptionByPricingResponse(pr);
			} else {
				// this may be a download that has been cancelled, so a
				// history item will exist.  the history item should
				// inform the SingleDownloadOption so it can be correctly
				// interrogated
				Logger.info("Contet to be burchased" + content.getId() + "Its pricing Id is" + content.getPurchaseOption(0));
				option = application.getHistory().getPurchasedContent(content.getId()).getPurchaseOption(0);
			}
			PurchaseState state = new PurchaseState(application, content, option, false);
			application.pushState(state);
			consumed = true;
		} else if ("update".equals(type)) {
			PurchaseOption option;
			if (application.getHistory().getPurchasedContent(content.getId()).getHistoryData() != null) {
				PricingResponse pr = application.getHistory().getPurchasedContent(content.getId()).getHistoryData().getPricing();

				option = content.getPurchaseOptionByPricingResponse(pr);
			} else {
				// this may be a download that has been cancelled, so a
				// history item will exist.  the history item should
				// inform the SingleDownloadOption so it can be correctly
				// interrogated
				Logger.info("Contet to be burchased" + content.getId() + "Its pricing Id is" + content.getPurchaseOption(0));
				option = application.getHistory().getPurchasedContent(content.getId()).getPurchaseOption(0);
			}

			// When no option was found and the item needs no purchase, the item's own first option
			// is used; the true flag marks the PurchaseState as an update.
			if (option == null && !content.isPurchaseRequired()) {
				option = content.getPurchaseOption(0);
			}
			PurchaseState state = new PurchaseState(application, content, option, true);
			application.pushState(state);
			consumed = true;
		} else if ("reportAProblem".equals(type)) {
			UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_LEFT);
			setScreen(SCR_COMPLAIN);
			Text publisherEmailText = UiManager.findText(COMPLAIN_SCREEN_NAME, "publisherEmail");
			if (publisherEmailText != null)
				publisherEmailText.setText(content.getPublisherEmail());
			consumed = true;
		} else if ("submitComplaint".equals(type)) {
			// The complaint kind comes from the selected radio child's name; with no menu or no
			// selection, nothing is sent.
			Menu complaints = UiManager.findMenu(COMPLAIN_SCREEN_NAME, "options");
			Rect child = null;
			if (complaints != null) {
				child = complaints.getRadioChild();
			}

			String rName = null;
			if (child != null) {
				rName = child.name;
			}
			if (rName != null) {
				// A child named "inappropriate" is sent as complaint type 1 only. Any other choice
				// is sent as type 2 and also opens an email to the publisher.
				boolean inappropriate = rName.equals("inappropriate");
				sendComplaint(inappropriate);
				if (!inappropriate) {
					platformAdapter.composeEmail(content.getPublisherEmail(), "Problem with " + content.getName() + " app", "Please describe your problem below...\n");
				}
			}

			consumed = true;
		} else if ("tellAFriend".equals(type)) {
			tellAFriend();
			consumed = true;
		} else if ("gift".equals(type)) {
			AppState dummyState = new DummyState(application, "DemoGiftMessage");
			application.pushState(dummyState);
			consumed = true;
		} else if ("buy".equals(type)) {
			// Uses the first purchase option only; without one, no purchase state is pushed, but
			// the event still reaches the superclass.
			HLogger.startTiming(4, content.getId());
			PurchaseOption option = content.getPurchaseOption(0);
			if (option != null) {
				PurchaseState state = new PurchaseState(application, content, option, false);
				application.pushState(state);
			}
			consumed = super.handleEvent(event, srcNode);
		} else if (type.startsWith(PURCHASE_SELECTED)) {

			// The pricing id is taken first from the attribute that showPrices stores on the node.
			// Otherwise it comes from the event type suffix, so "purchaseSelected42" yields "42".
			// An empty id pushes nothing.
			String pricingId = srcNode.get(PRICING_ID_ATTRIBUTE);

			//old style initialization for radio buttons
			if (pricingId == null || pricingId.equals(""))
				pricingId = type.substring(PURCHASE_SELECTED.length());
			System.out.println("Purchase is selected" + pricingId);

			if (pricingId != null && pricingId.length() > 0) {

				HLogger.startTiming(4, content.getId());
				System.out.println("Purchase Option got in ContentState " + content.getPurchaseOptionById(pricingId));
				PurchaseState state = new PurchaseState(application, content, content.getPurchaseOptionById(pricingId), false);

				System.out.println("state in Purchase " + state);
				application.pushState(state);
			}
			consumed = true;
		} else if ("rateContent".equals(type)) {
			setScreen(SCR_RATINGS);
			Logger.info("current user rating" + curUserRating);
			// The OK button ("button2") is made inactive until the user has picked a rating.
			if (curUserRating == 0)
				UiManager.findRect(RATINGS_SCREEN_NAME, "button2").setActive(0);
			else
				UiManager.findRect(RATINGS_SCREEN_NAME, "button2").setActive(1);

			consumed = true;
		} else if (type.startsWith(SEND_RATING)) {
			Rect okayBtn = UiManager.findRect(RATINGS_SCREEN_NAME, "button2");
			Logger.info("Button is" + okayBtn);
			UiManager.findRect(RATINGS_SCREEN_NAME, "button2").setActive(1);
			// The suffix is the rating in points, for example "sendRating6" gives 6 (three stars).
			// A non-numeric suffix makes parseInt throw NumberFormatException.
			String subString = type.substring(SEND_RATING.length());
			curUserRating = Integer.parseInt(subString);
			displayUserRating(curUserRating);
			repaint();
			consumed = true;
		} else if (type.equals("submitRating")) {
			int rating = curUserRating;
			// The rating is applied locally to the content and its history copy before the network
			// request; sendRating's callback sets it again on success.
			content.setUserRating(rating);

			PurchasedContent purchased = application.getHistory().getPurchasedContent(content.getId());
			if (purchased != null) purchased.setUserRating(rating);

			sendRating(rating);
			consumed = true;
		} else if ("addBookmark".equals(type)) {
			HLogger.startTiming(HLogger.INTERVAL_SAVE_BOOKMARK, content.getId());
			// The network add runs asynchronously, but the local bookmark list and button are
			// updated at once, whatever the outcome of the request.
			client.addBookmark(new ODPAddBookmarkListener() {
				public void bookmarkAdded() {
					Logger.info("Bookmark added");
					HLogger.stopRollingTimer();
				}

				public void error(Throwable t) {
					HLogger.error("Unable to add bookmark ", t);
				}
			}, bookmark);
			Logger.info("Bookmark: added bookmark" + bookmark.getId());
			application.getBookmarks().addBookmark(bookmark);
			updateBookmarkButton();

			consumed = true;

		} else if ("removeBookmark".equals(type)) {
			HLogger.startTiming(HLogger.INTERVAL_DELETE_BOOKMARK, content.getId());
			client.deleteBookmark(new ODPDeleteBookmarkListener() {
				public void bookmarkDeleted() {
					HLogger.stopRollingTimer();
				}

				public void error(Throwable t) {
					HLogger.error("Unable to delete bookmark ", t);
				}
			}, bookmark);
			// As with adding, the local list is changed immediately and does not wait for the
			// server.
			application.getBookmarks().deleteBookmark(bookmark);
			updateBookmarkButton();
			consumed = true;
		} else if ("previewLeft".equals(type)) {
			previewIndex--;
			// Wraps from the first preview to the last; with 3 previews, index 0 becomes 2.
			if (previewIndex < 0) previewIndex = content.getPreviewCount() - 1;
			UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_RIGHT);
			UiManager.initTransition();
			updatePreview();
			consumed = super.handleEvent(event, srcNode);
		} else if ("previewRight".equals(type)) {
			previewIndex++;
			// Wraps from the last preview to the first; with 3 previews, index 2 becomes 0.
			if (previewIndex >= content.getPreviewCount()) previewIndex = 0;
			UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_LEFT);
			UiManager.initTransition();
			updatePreview();
			consumed = super.handleEvent(event, srcNode);
		} else if ("license".equals(type)) {
			LicenseState state = new LicenseState(application, content);
			application.pushState(state);
			consumed = super.handleEvent(event, srcNode);
		} else if ("Back".equals(type)) {
			int screen = currentScreen != null ? currentScreen.getScreenID() : -1;
			// Every sub-screen returns to the summary; only on the summary, or with no screen,
			// does Back go to the superclass.
			if (screen == SCR_PREVIEW || screen == SCR_PURCHASE || screen == SCR_COMPLAIN || screen == SCR_RATINGS || screen == SCR_CANCEL_WARN) {
				UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_RIGHT);
				setScreen(SCR_SUMMARY);
				consumed = true;
			} else {
				consumed = super.handleEvent(event, srcNode);
			}
		} else if (type.equals("screenReady")) {
			if (currentScreen != null && (currentScreen.getScreenID() == SCR_SUMMARY)) {
				// The rolling timer is stopped only when the summary is shown and nothing is still
				// loading.
				if (!loading) {
					HLogger.stopRollingTimer();
				}
			}
			consumed = super.handleEvent(event, srcNode);
		} else if (type.equals("defaultMenuContent")) {
			// Items in history get the default menu, or its debug variant on the simulator or when
			// logging is shown. Other items get a menu offering to add or remove the bookmark,
			// depending on whether it is already saved.
			if (application.getHistory().getChildById("" + content.getId()) != null) {
				String menuName = "DefaultMenu";
				if (HornbillDeviceConfiguration.isSimulator()) {
					menuName = "DefaultMenuDebug";
				} else if (DeviceConfiguration.showLogging()) {
					menuName = "DefaultMenuDebug";
				}

				AppState defaultMenuState = new HornbillMenuState(application, menuName, this);
				application.pushState(defaultMenuState);
			} else if (application.getBookmarks().contains(bookmark)) {
				AppState defaultMenuState = new HornbillMenuState(application, "DefaultMenuWithRemoveBookmark", this);
				application.pushState(defaultMenuState);
			} else {
				AppState defaultMenuState = new HornbillMenuState(application, "DefaultMenuWithAddBookmark", this);
				application.pushState(defaultMenuState);
			}
			consumed = true;
		} else if ("unsubscribe".equals(type)) {
			// Assumes a history entry exists, since its keyword is used for the days-remaining
			// lookup below.
			PurchasedContent pc = application.getHistory().getPurchasedContent(content.getId());

			boolean freeTrial = isLicensed();
			long networkTime = HornbillPlatformAdapter.getInstance().getNetworkTime();
			if (freeTrial) {

			}
			// Days remaining are computed from the stored license for the keyword against network
			// time, then substituted into the localized warning's % placeholder.
			int daysLeft = LicenseManager.getDaysRemaining(pc.getKeyword(), networkTime);

			String daysRemaining = UiFactory.loadKeyString("i18n_cancelSubscriptionWarning", null, false);

			daysRemaining = HornbillUtils.substituteString(daysRemaining, '%', new String[] { daysLeft + "" });

			Text subscriptionDaysMsg = UiManager.findText(CANCEL_WARNING_SCREEN_NAME, "large");

			HLogger.info("ContentState: Updating days remaining on suscription: " + daysRemaining);

			subscriptionDaysMsg.setText(daysRemaining);

			setScreen(SCR_CANCEL_WARN);
			consumed = true;
		} else if ("unsubscribeOK".equals(type)) {
			// Cancelling runs on a new thread, and the delete request is issued while holding the
			// render lock. On success the license and app are removed, the history menu state is
			// cleared, and the content is requested again; CancelContentListener then refreshes
			// the screen. On error, loading is cleared and screen 100 is set.
			if (content instanceof PurchasedContent) {
				setLoading(true);
				Runnable run = new Runnable() {
					public void run() {
						synchronized (UiManager.renderLock) {
							final PurchasedContent purchase = (PurchasedContent) content;
							application.getClient().delete(purchase.getOriginalId(), new ODPCancelSubscriptionListener() {
								public void subscriptionCanceled() {
									try {
										Logger.info("Subscription cancelled");
										// A license deletion failure is only logged, so app
										// removal still goes ahead.
										try {
											LicenseManager.deleteLicense(purchase.getKeyword());
										} catch (Exception e) {
											HLogger.warn("Caught exception removing license for " + purchase.getKeyword());
										}
										HornbillPlatformAdapter.getInstance().deleteApp(purchase);
										application.getHistory().setMenuState(null);
										client.requestContent(content.getId(), new CancelContentListener(), purchase);

									} catch (Exception e) {
										HLogger.warn("Caught exception trying to remove application: " + purchase.getName());
									}
								}

								public void error(Throwable t) {
									Logger.info("Error in cancelling subscription" + t.getMessage());
									setLoading(false);
									setScreen(100);
								}
							});
						}

					}
				};

				Thread t = new Thread(run);
				t.start();
			}
			consumed = super.handleEvent(event, srcNode);
		} else {
			consumed = super.handleEvent(event, srcNode);
		}
		return consumed;
	}

	/**
	 * Receives the refreshed node after a cancellation and makes it the state's content. A
	 * purchased node is removed from history and added again so that the history holds the new
	 * copy; then fields are rebuilt and the summary is shown.
	 */
	private class CancelContentListener implements ODPContentListener {
		public void contentReceived(Content content) {
			ContentState.this.content = content;
			if (content instanceof PurchasedContent) {
				Logger.info("Cancelling the content");
				PurchasedContent pc = (PurchasedContent) content;
				application.getHistory().removeChild(pc);
				application.getHistory().addToHistory(pc);
			}
			updateFields();

			setScreen(0);
			setLoading(false);
			repaint();
		}

		public void error(final Throwable t) {
			showErrorFor(t);
		}
	}

	/**
	 * Requests the first min(batch size, preview count) previews at the preview size. For example,
	 * with 7 previews and a batch size of 3, indices 0, 1 and 2 are requested, and results come
	 * back to this state.
	 */
	private void requestBatchPreviews() {
		if (content != null) {
			{
				int batchSize = content.getPreviewCount();
				if (HornbillDeviceConfiguration.getPreviewImageBatchSize() < content.getPreviewCount()) {
					batchSize = HornbillDeviceConfiguration.getPreviewImageBatchSize();
				}
				int[] indices = new int[batchSize];
				for (int i = 0; i < batchSize; i++) {
					indices[i] = i;
				}
				application.getImageDepot().requestImages(content.getId(), indices, 1, previewMaxW, previewMaxH, this);
			}
		}
	}

	private void startPreview() {
		if (content.getPreviewCount() > 0) {
			// The listener is set before the request so that images arriving for this batch reach
			// imageAvailable.
			application.getImageDepot().setListener(this);
			requestBatchPreviews();
			updatePreview();
			UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_LEFT);
			setScreen(SCR_PREVIEW);
			setScreenTitle(PREVIEW_SCREEN_NAME, "screen_title", "Preview.title");
		}
	}

	/**
	 * Contacts are read on a background thread and cut to the address-book limit; for example, 120
	 * contacts with a limit of 50 keeps the first 50. Loading is cleared only after the new state
	 * has been pushed.
	 */
	private void tellAFriend() {
		setLoading(true);

		new Thread() {
			public void run() {
				Vector friends = hornbillPlatformAdapter.getContacts(1);
				int max = HornbillDeviceConfiguration.getAddressBookLimit();
				if (friends.size() > max) {
					friends.setSize(max);
				}
				TellAFriendState state = new TellAFriendState(application, content, friends);
				application.pushState(state);
				setLoading(false);
			}
		}.start();
	}

	public void setLoading(boolean which) {
		// The splash is popped when loading ends, before the superclass updates its own loading
		// state.
		if (!which) {
			application.popSplash();
		}
		super.setLoading(which);
	}

	private void updatePreview() {
		Preview previewData = content.getPreview(previewIndex);

		// Fills the position template with the 1-based index and the count; index 1 of 4 previews
		// gives "2" and "4".
		String text = HornbillUtils.substituteString(positionMessage, '%', new String[] { Integer.toString(previewIndex + 1), Integer.toString(content.getPreviewCount()) });
		positionText.setText(text);

		int type = previewData.getType();

		// Only preview types 1 and 2 are shown; for other types only the position text and a
		// repaint happen.
		if (type == 1 || type == 2) {
			System.out.println("update preview is called");
			// Clearing currentStrip makes any running Flipper leave its loop, so an old strip
			// stops animating before the new image is set.
			strip(null);

			String url;
			if (previewData.getUrl() != null && previewData.getUrl().length() != 0) {
				url = previewData.getUrl();
			} else {
				url = ImageDepot.buildImageString(content.getId(), previewIndex, type, previewMaxW, previewMaxH);
			}

			String mime = previewData.getMimeType();
			// As for the thumbnail, a mime field holding an http URL overrides both the preview
			// URL and the built depot string.
			if (mime != null && mime.startsWith("http")) {
				url = mime;
			}

			currentPreview = url;
			preview.setImage(url, 0);
			UsageTracker.getInstance().recordPreviewSeen(content.getId(), url);
		}
		repaint();
	}

	private void strip(GImage full) {
		// Replacing currentStrip ends the previous Flipper, which loops only while its image is
		// this field; a non-null strip starts a new animation thread.
		currentStrip = full;
		if (full != null) {
			flipper = new Flipper(full);
			Thread flipThread = new Thread(flipper);
			flipThread.start();
		}
	}

	/**
	 * Volatile because Flipper threads read it to decide when to stop.
	 */
	private volatile GImage currentStrip;

	public int getRootScreen() {
		return SCR_SUMMARY;
	}

	public String getRootScreenName() {
		return CONTENT_SCREEN_NAME;
	}

	/**
	 * Maps a screen id to its screen entry, running any refresh the screen needs. Unknown ids
	 * return null.
	 */
	public AppState.ScreenEntry childSetScreen(int scr) {
		int curScreen = -1;
		if (currentScreen != null) {
			curScreen = currentScreen.getScreenID();
		}
		AppState.ScreenEntry se = null;
		switch (scr) {
		case SCR_SUMMARY:
			// The right slide is used only when returning from another screen, not on the first
			// display of the summary.
			if (curScreen != -1 && curScreen != SCR_SUMMARY) {
				UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_RIGHT);
			}
			updateFields();
			updateBookmarkButton();
			se = new AppState.ScreenEntry(CONTENT_SCREEN_NAME, null);
			break;
		case SCR_PREVIEW:
			se = new AppState.ScreenEntry(PREVIEW_SCREEN_NAME, null);
			break;
		// The error screen depends on navigation depth: depth 1 or less shows the root variant,
		// anything deeper shows the item variant.
		case 103: // content missing error

			setLoading(false);
			int cd = application.getCurrentDepth();
			if (cd <= 1) {
				se = new AppState.ScreenEntry("ContentMissingErrorRoot", null);
			} else {
				se = new AppState.ScreenEntry("ContentMissingErrorItem", null);
			}

			break;
		case SCR_PURCHASE:
			se = new AppState.ScreenEntry("Purchase", null);
			break;
		case SCR_COMPLAIN:
			setScreenTitle(COMPLAIN_SCREEN_NAME, "screen_title", "ReportProblem.title");
			se = new AppState.ScreenEntry(COMPLAIN_SCREEN_NAME, null);
			break;
		case SCR_RATINGS:
			se = new AppState.ScreenEntry(RATINGS_SCREEN_NAME, null);
			break;
		case SCR_CANCEL_WARN:
			se = new AppState.ScreenEntry(CANCEL_WARNING_SCREEN_NAME, null);
			break;
		}

		return se;
	}

	/**
	 * Menus are reset on every visibility change. Coming forward with loaded content rebuilds all
	 * fields; with unloaded content only the bookmark icons are updated. Going to the background
	 * stops the strip animation and removes both bookmark icons. Any exception is logged and
	 * swallowed.
	 */
	public void setForeground(boolean which) {
		try {
			super.setForeground(which);
			contentMenu.reset();
			contentScreen.reset();

			if (which && content != null && content.isLoaded()) {
				HLogger.info("Content and history are both loaded!");
				updateFields();
			} else if (which && content != null) {
				updateBookmarkButton();
			} else if (!which) {
				currentStrip = null;
				UiManager.set("ContentSummary", "bookmark", "active", "removed");
				UiManager.set("ContentSummary", "unBookmark", "active", "removed");
			}
		} catch (Exception e) {
			HLogger.error("Caught exception in ContentState.setForeground()");
		}
	}

	/**
	 * Splits a horizontal strip image into 6 equal-width frames and cycles them on the preview
	 * image.
	 */
	private class Flipper implements Runnable {

		private GImage full;
		private GImage[] frames = null;
		private int currentSlot = 0;

		public Flipper(GImage full) {

			this.full = full;
			int fullW = full.getWidth();
			int fullH = full.getHeight();

			int nf = 6;
			// Integer division drops leftover pixels; a 600-pixel-wide strip gives 100-pixel
			// frames at x = 0, 100, and so on up to 500, while a 605-pixel strip loses the last 5
			// columns.
			int fw = fullW / nf;

			frames = new GImage[nf];
			for (int i = 0; i < frames.length; i++) {

				GImage current = null;
				int x = i * fw;

				try {
					current = GFactory.createImage(full, x, 0, fw, fullH, 0);
				} catch (Exception e) {
				}

				// A frame whose creation throws is left null.
				frames[i] = current;
			}
		}

		public void run() {

			// The reference check means the loop ends after its current sleep once strip() or
			// setForeground has replaced or cleared currentStrip.
			while (full == currentStrip) {

				// put the current frame
				preview.setImage(frames[currentSlot], 0);
				repaint();

				// animate, then sleep to let it play out
				Utils.sleep(800);
				currentSlot++;

				// Each frame shows for 800 ms, and the last is followed by an extra 2200 ms, so
				// one cycle of 6 frames takes 6 × 800 + 2200 = 7000 ms.
				if (currentSlot >= frames.length) {

					currentSlot = 0;
					
					// full sleep at end
					Utils.sleep(2200);
				}
			}
		}
	}

	/**
	 * Looks up and caches the preview and summary widgets, so the UI screens must already be
	 * loaded. It then reads the legacy flag, sizes previews, shows the summary, and finally checks
	 * the parameters for a deep-linked preview.
	 */
	public ContentState(HornbillApplication application, Content content, Hashtable params) {
		super(application);
		this.content = content;
		this.params = params;

		preview = UiManager.findImage(PREVIEW_SCREEN_NAME, "item");
		positionText = UiManager.findText(PREVIEW_SCREEN_NAME, "position");
		positionMessage = UiManager.findText(PREVIEW_SCREEN_NAME, "positionText").getDisplayText();
		title = UiManager.findText(PREVIEW_SCREEN_NAME, "screen_title");
		titleText = UiManager.get("Preview.title");
		contentMenu = UiManager.findMenu(CONTENT_SCREEN_NAME, "contentMenu");
		runButton = UiManager.findImage(CONTENT_SCREEN_NAME, "run");
		priceButton = UiManager.findImage(CONTENT_SCREEN_NAME, "buy");
		updateButton = UiManager.findImage(CONTENT_SCREEN_NAME, "update");
		downloadButton = UiManager.findImage(CONTENT_SCREEN_NAME, "download");
		licenseButton = UiManager.findImage(CONTENT_SCREEN_NAME, "license");
		contentScreen = UiManager.getScreen(CONTENT_SCREEN_NAME);

		priceText = UiManager.findText(CONTENT_SCREEN_NAME, "price");

		Menu purchases = UiManager.findMenu(CONTENT_SCREEN_NAME, "purchaseMenu");
		if (purchases != null) {
			String leg = purchases.get("legacy");
			legacy = false;
			// Legacy mode is on only when the purchase menu carries the attribute legacy="true".
			// It makes price buttons show the raw display string and the download text instead of
			// localized labels.
			if (leg != null && leg.equals("true")) {
				legacy = true;
			}
		}
		if (content != null) {
			UsageTracker.getInstance().recordVisitContent(content.getId());
		}

		// calculate the appropriate preview size
		previewMaxW = HornbillDeviceConfiguration.getPreviewMaxW();
		previewMaxH = HornbillDeviceConfiguration.getPreviewMaxH();

		// The scale is applied as value × scale / 65536, so 65536 leaves the size unchanged. For
		// example, 480 × 49152 / 65536 = 360, and the result is then capped by the maximum
		// dimension.
		previewMaxW = (previewMaxW * HornbillDeviceConfiguration.getPreviewImageSizeScale()) / 65536;
		previewMaxH = (previewMaxH * HornbillDeviceConfiguration.getPreviewImageSizeScale()) / 65536;

		previewMaxW = Math.min(previewMaxW, HornbillDeviceConfiguration.getPreviewImageSizeMaxDimension());
		previewMaxH = Math.min(previewMaxH, HornbillDeviceConfiguration.getPreviewImageSizeMaxDimension());

		setScreen(getRootScreen());
		// isLicensed creates the authenticator itself when it is still null, so it also works if
		// called before this line.
		authenticator = new LicenseAuthenticator(ClockworkApplication.getApplicationDelegate());
		wiFi = UiManager.findText(CONTENT_SCREEN_NAME, "wifi");
		checkForPreview();
	}

	private boolean checkForPreview() {
		// The parameters must hold String values, because they are cast directly. "dm" must equal
		// "1", and a non-empty "pi" that is not numeric makes parseInt throw.
		if (params != null && params.containsKey("dm") && ((String) params.get("dm")).equals("1")) {

			if (params.containsKey("pi")) {
				String pi = (String) params.get("pi");
				if (pi != null && pi.length() > 0) {
					previewIndex = Integer.parseInt(pi);
				}
			}

			startPreview();
			return true;
		}
		return false;
	}

	/**
	 * Purchased items show neither bookmark icon. Otherwise exactly one of bookmark or unBookmark
	 * is active, depending on whether the saved bookmarks already contain this item.
	 */
	private void updateBookmarkButton() {
		if (content != null) {
			Logger.info("Updating bookmark button" + content.getId());

			bookmark = new Bookmark();
			bookmark.setFromContent(content);
			if (content.purchased()) {
				UiManager.findImage(CONTENT_SCREEN_NAME, "bookmark").setActive(-1);
				UiManager.findImage(CONTENT_SCREEN_NAME, "unBookmark").setActive(-1);
			}

			else if (application.getBookmarks().contains(bookmark)) {
				UiManager.findImage(CONTENT_SCREEN_NAME, "bookmark").setActive(-1);
				UiManager.findImage(CONTENT_SCREEN_NAME, "unBookmark").setActive(1);
			} else {
				UiManager.findImage(CONTENT_SCREEN_NAME, "bookmark").setActive(1);
				UiManager.findImage(CONTENT_SCREEN_NAME, "unBookmark").setActive(-1);
			}
		}
	}

	/**
	 * Decides between the run menu and the price list using the history entry, the installed flag,
	 * the license result and the cached priceType. Without a history entry, prices are shown. At
	 * the end, priceEnabled shows only the run menu, a trial shows both menus, and otherwise the
	 * price list is built.
	 */
	private void buildPriceMenu(Menu purchaseMenu, boolean isLicensed) {
		purchaseMenu.clearFocusList();

		Menu runMenu = UiManager.findMenu(CONTENT_SCREEN_NAME, "runMenu");

		PurchasedContent pc = application.getHistory().getPurchasedContent(content.getId());
		HLogger.info("content.isPurchaseRequired = " + content.isPurchaseRequired());
		if (pc == null) {

			HLogger.warn("id " + content.getId() + " not found in history, not showing run/download/cancel.");
		}

		if (pc != null) {
			HLogger.info("pc.isPurchaseRequired = " + pc.isPurchaseRequired());
			boolean priceEnabled = false;
			boolean trial = false;
			if (priceText != null) {
				String show = priceText.get("showpurchased");
				if (show != null && show.equalsIgnoreCase("true")) {
					priceText.setText(pc.getPriceLine());
					priceText.setActive(1);
				}
			}

			// This local runButton hides the field of the same name; here it is the "runBg" rect
			// inside the run menu.
			Rect runButton = UiManager.findRect(runMenu, "runBg");
			// In non-legacy mode the run label first gets the license price, and installed content
			// then overwrites it with the localized run text.
			if (!legacy) {
				Text lable = (Text) runButton.getChild("label");
				if (lable != null)
					lable.setText(price);
				else
					Logger.info("lable null");
			}
			if (installed) {
				Text lable = (Text) runButton.getChild("label");
				lable.setText(UiFactory.loadKeyString("i18n_runMsg", null, true));

			}
			// The download branch applies when the item is not installed, needs no purchase, and
			// its price type is not "Recurring Downloads".
			if (!installed && !pc.isPurchaseRequired() && !(priceType != null && (priceType.equalsIgnoreCase("Recurring Downloads"))))
			{
				// For a cancelled download nothing is activated here and priceEnabled stays false,
				// so the price list is built at the end.
				if (pc.isDownloadCanceled()) {
					HLogger.info("Download canceled, showing single price point for purchase.");
				} else {
					HLogger.info("Display download button");
					UiManager.findRect(runMenu, "downloadBg").setActive(1);
					if (!legacy) {
						Text lable = (Text) UiManager.findRect(runMenu, "downloadBg").getChild("label");
						lable.setText(price);
					}
					runButton.setActive(-1);
					UiManager.findRect(runMenu, "updateBg").setActive(-1);

					priceEnabled = true;

					// A trial with purchase options shows both the download button and the price
					// list, so the user can buy a full copy.
					if ("Trial Period".equalsIgnoreCase(priceType) && content.getNumberOfPurchaseOptions() > 0) {
						HLogger.info("Trial or Recurring download - use prices instead.");
						showPrices(purchaseMenu, runMenu);

						trial = true;

						priceEnabled = false;
					}

				}
			}
			else if (pc.isUpdateAvailable() && isLicensed)
			{
				HLogger.info("Display run and update button");
				if (installed) {
					priceEnabled = true;
					runButton.setActive(1);
					UiManager.findRect(runMenu, "downloadBg").setActive(-1);
				}
				String licenseLine = priceType;

				if ("Trial Period".equalsIgnoreCase(licenseLine)) {
					HLogger.info("Trial or Recurring download - use prices instead.");
					showPrices(purchaseMenu, runMenu);

					trial = true;
					//prices can be selected to buy a new copy
					priceEnabled = false;
				} else {
					UiManager.findRect(runMenu, "updateBg").setActive(1);
				}
			} else if (installed && isLicensed) {
				HLogger.info("Display run button");
				priceEnabled = true;

				runButton.addEvent(UiFactory.createEvent("null"), UiFactory.SELECT.getType());
				runButton.addEvent(UiFactory.createEvent("run"), UiFactory.SELECT.getType());
				runButton.setActive(1);
				UiManager.findRect(runMenu, "downloadBg").setActive(-1);
				UiManager.findRect(runMenu, "updateBg").setActive(-1);
				String licenseLine = priceType;

				if ("Trial Period".equalsIgnoreCase(licenseLine) && content.getNumberOfPurchaseOptions() > 0) {
					HLogger.info("Trial or Recurring download - use prices instead.");
					showPrices(purchaseMenu, runMenu);

					trial = true;
					//prices can be selected to buy a new copy
					priceEnabled = false;
				}
			} else {
				HLogger.info("Display prices, installed but not licensed!");
				priceEnabled = false;
			}
			Logger.info("Subscription cancelled" + pc.isSubscriptionCancelled());

			// The cancel button appears only for a licensed subscription that is not already
			// cancelled.
			if ((isLicensed && isSubscription) && !pc.isSubscriptionCancelled()) {
				UiManager.findRect(runMenu, "cancelBg").setActive(1);
			} else {
				UiManager.findRect(runMenu, "cancelBg").setActive(-1);
			}

			if (priceEnabled) {
				runMenu.setActive(1);
				runMenu.buildFocusList();
				runMenu.reset();
				purchaseMenu.setActive(-1);
				runMenu.setDirty(32);

			} else {
				if (trial) {
					runMenu.setActive(1);
					runMenu.buildFocusList();
					runMenu.reset();
					purchaseMenu.setActive(1);
					runMenu.setDirty(32);
				} else
					showPrices(purchaseMenu, runMenu);
			}
		} else {
			showPrices(purchaseMenu, runMenu);
		}

	}

	/**
	 * Rebuilds the price list from the item's pricing options, preferring a hidden history entry
	 * over the visible one. For a cancelled download only one row is shown: the option whose label
	 * and price match the history, or otherwise a copy of the last option carrying the history's
	 * label and price.
	 */
	private void showPrices(Menu purchaseMenu, Menu runMenu) {
		HLogger.info("Showing prices for " + content.getName());

		if (priceText != null)
			priceText.setActive(-1);

		PurchasedContent pc = application.getHistory().getHiddenChild(content.getId());
		if (pc == null) {
			pc = application.getHistory().getPurchasedContent(content.getId());
			if (pc != null) {
				HLogger.info("Got purchased content from history.");
			}
		} else {
			HLogger.info("Got purchased content from hidden history.");
		}

		if (pc != null) {
			HLogger.info("pc.isPurchaseRequired = " + pc.isPurchaseRequired());
		}

		runMenu.setActive(-1);
		purchaseMenu.setActive(1);

		// rebuild the price options menu
		if (content != null) {
			application.getHistory().checkForHistoryData(content);
			Enumeration e = content.getCleanPricingOptions();
			// A cancelled download lists all purchase options instead of the cleaned set, so the
			// filter below can find the one originally chosen.
			if (pc != null && pc.isDownloadCanceled()) {
				e = content.getPurchaseOptions();
			}

			purchaseMenu.clearTemplatedChildren();
			Rect rPriceTpl;
			boolean cancelled = false;
			boolean priceFound = false;
			while (e.hasMoreElements()) {

				PurchaseOption priceOpt = (PurchaseOption) e.nextElement();
				if (!legacy) {
					// In non-legacy mode, known server labels are swapped for localized text, with
					// free and paid variants told apart by a display string starting with "Free".
					// Labels starting with "use" have "use" replaced by the buy text.
					if (!priceOpt.getDisplay().startsWith("Free") && priceOpt.getLabel().equalsIgnoreCase("Unlimited uses")) {
						priceOpt.setLabel(UiFactory.loadKeyString("i18n_buy", null, true));
					} else if (!priceOpt.getDisplay().startsWith("Free") && priceOpt.getLabel().equalsIgnoreCase("unlimited uses of 1 download")) {
						priceOpt.setLabel(UiFactory.loadKeyString("i18n_perDownload", null, true));
					} else if (priceOpt.getDisplay().startsWith("Free") && (priceOpt.getLabel().equalsIgnoreCase("unlimited uses of 1 download") || priceOpt.getLabel().equalsIgnoreCase("Unlimited uses"))) {
						priceOpt.setLabel(UiFactory.loadKeyString("i18n_freedownload", null, true));
					} else if (priceOpt.getLabel().equalsIgnoreCase("monthly subscription")) {
						priceOpt.setLabel(UiFactory.loadKeyString("i18n_monthlySubscription", null, true));
					} else if (priceOpt.getLabel().startsWith("use")) {
						priceOpt.setLabel(Utils.replaceAll(priceOpt.getLabel(), "use", UiFactory.loadKeyString("i18n_buy", null, true)));
					}
				}

				if (pc != null && pc.isDownloadCanceled()) {
					cancelled = true; // remember that we have cancelled options
					// Trace with options A and B, neither matching the history: A is skipped
					// because more options follow, and B, the last with none found yet, is
					// replaced by a synthesized option. If A had matched, B would be skipped
					// because priceFound is already true.
					if (!priceOpt.getLabel().equals(pc.getLabelLine()) || !priceOpt.getDisplay().equals(pc.getPriceLine())) {
						if (e.hasMoreElements() || priceFound) {
							continue;
						}
						PurchaseOption tmp = new PurchaseOption();
						tmp.setPricingID(priceOpt.getPricingID());
						tmp.setLabel(pc.getLabelLine());
						tmp.setDisplay(pc.getPriceLine());
						tmp.setTrial(false);
						priceOpt = tmp;
					}

				}

				priceFound = true;

				// Each row's name is the menu name plus the display string. Legacy rows show the
				// display string, and others show the label.
				rPriceTpl = purchaseMenu.addTemplatedItem("default", purchaseMenu.name + priceOpt.getDisplay(), legacy ? priceOpt.getDisplay() : priceOpt.getLabel());
				Node purchaseEventNode = rPriceTpl.getChild("buy");
				Text t = (Text) purchaseEventNode.getChild("priceText");

				if (legacy && (priceOpt.isFree() || cancelled)) {
					t.setKeyText("i18n_download", 0);
					HLogger.info("Showing download for free price point or canceled download.");
				} else if (!legacy) {
					t.setText(HornbillUtils.parseMonetaryPriceForButton(priceOpt.getDisplay()));
				}

				System.out.println("Pricing Id in Content StatepurchaseSelected" + priceOpt.getPricingID());

				// The pricing id is stored both in the event type and as a node attribute;
				// handleEvent reads the attribute first.
				purchaseEventNode.addEvent(UiFactory.createEvent(PURCHASE_SELECTED + priceOpt.getPricingID()), UiFactory.SELECT.getType());
				purchaseEventNode.set(PRICING_ID_ATTRIBUTE, priceOpt.getPricingID());
				boolean trial = priceOpt.isTrial();
				boolean purched = false;

				if (content.getHistoryData() != null)
					purched = true;

				// Once the item has history data, a trial option is greyed out and made inactive
				// (0) unless the download was cancelled.
				if (trial && purched && !cancelled) {
					purchaseEventNode.setActive(0);
					t.setFontColor("666666,a9a9a9");
				} else {
					if (trial)
						HLogger.info("Showing trial price.");

					purchaseEventNode.setActive(1);
				}

				rPriceTpl.setDirty(32);

			}

			purchaseMenu.buildFocusList();
			purchaseMenu.reset();
			purchaseMenu.setDirty(32);
			purchaseMenu.childrenChanged(null);
		} else {
			HLogger.error("Null content on content state in build price menu!!!");
		}
	}

	public void notifyInstalledAppsModified() {
		// Refreshes only while this state is active; otherwise the next setForeground or screen
		// change does it.
		if (this.isActive()) {
			this.updateFields();
		}
	}

	private void updateFields() {
		// Called before taking the render lock; isLicensed can download a license from the server,
		// and that request then happens outside the lock.
		boolean isLicensed = isLicensed();
		synchronized (UiManager.renderLock) {
			if (content != null) {
				Logger.info("Content in history" + content.getId());
				PurchasedContent purchasedContent = (PurchasedContent) application.getHistory().getPurchasedContent(content.getId());

				boolean installedApp = false;
				if (purchasedContent != null) {
					installedApp = hornbillPlatformAdapter.isInstalled(purchasedContent);
					HLogger.info("Platform adapter reports content installation status: " + installedApp);
				} else {
					HLogger.warn("Content is not in the history, so can not be reported as installed.");
				}

				installed = (purchasedContent != null) && installedApp;
				HLogger.info("ContentState should display for installed: " + installed);

				// Once the app is installed, a leftover temp package for this id is deleted and
				// the completed-download flag is reset. Failures are only printed.
				if (installed) {
					try {
						File temp = platformAdapter.getTempFile("temp_" + content.getId().toString() + ".apk", false);
						if (temp.exists()) {
							HLogger.info("Download completed: Deleting file.." + temp.getPath());
							temp.delete();
							content.isCompleteDownloaded = false;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

				ratingsLabel = UiFactory.loadKeyString("i18n_ratingsLabel", null, true);

				// ok if one of these is null...
				String text = content.getTitle();

				// Falls back from title to name, then to an empty string.
				if (text == null || text.length() == 0) {
					text = content.getName();
				}
				if (text == null) {
					text = "";
				}
				UiManager.findText(CONTENT_SCREEN_NAME, "screen_title").setText(text);

				UiManager.findText(CONTENT_SCREEN_NAME, "title").setText(text);

				setScreenTitle(CONTENT_SCREEN_NAME, "screen_title", "ContentSummary.title");
				titleText = text;

				UiManager.findText(CONTENT_SCREEN_NAME, "publisher").setText(content.getPublisher());

				Menu purchaseMenu = (Menu) UiManager.findMenu(CONTENT_SCREEN_NAME, "purchaseMenu");
				if (HornbillDeviceConfiguration.displaysMultiplePrices() && purchaseMenu != null) {
					buildPriceMenu(purchaseMenu, isLicensed);
				}

				boolean hasPreviews = content.getPreviewCount() > 0;
				UiManager.findRect(CONTENT_SCREEN_NAME, "previews").setActive((hasPreviews ? 1 : -1));

				updateBookmarkButton();

				// All four age badges are hidden, then the badge named by the rating up to any '+'
				// is shown; "T13+" shows "T13". A name with no matching image shows no badge.
				String ageRating = content.getAgeRating();
				UiManager.findImage(CONTENT_SCREEN_NAME, "C7").setActive(-1);
				UiManager.findImage(CONTENT_SCREEN_NAME, "T13").setActive(-1);
				UiManager.findImage(CONTENT_SCREEN_NAME, "YA17").setActive(-1);
				UiManager.findImage(CONTENT_SCREEN_NAME, "M18").setActive(-1);
				if (ageRating != null && !"".equals(ageRating)) {
					if (ageRating.indexOf('+') != -1) {
						ageRating = ageRating.substring(0, ageRating.indexOf('+'));
					}
					Img img = UiManager.findImage(CONTENT_SCREEN_NAME, ageRating);
					if (img != null) {
						img.setActive(1);
					}
				}

				String sizeString = content.getFormattedSize();
				Text fileSize = UiManager.findText(CONTENT_SCREEN_NAME, "fileSize");
				if (sizeString != null && fileSize != null) {
					String fileSizeString = UiFactory.loadKeyString("i18n_fileSize", fileSize, true);
					// Keeps the localized label up to and including its colon and appends the
					// size, turning "Size:" into "Size: 2 MB". A label with no colon leaves the
					// text unchanged.
					if (fileSizeString != null && fileSizeString.indexOf(":") != -1) {
						fileSizeString = fileSizeString.substring(0, fileSizeString.indexOf(":") + 1);
						fileSizeString += " " + sizeString;
						fileSize.setText(fileSizeString);
					}
				}
				if (wiFi != null) {
					// The WiFi notice shows when the item's size is at or above the configured
					// threshold.
					boolean needsWiFi = content.getSize() >= HornbillDeviceConfiguration.getWifiSizeThreshold();
					wiFi.setActive(needsWiFi ? 1 : -1);
				}

				Text descriptionText = UiManager.findText(CONTENT_SCREEN_NAME, "description");
				descriptionText.setText(content.getDescription());

				if (content.getThumbnailURL() == null)
					UiManager.findImage(CONTENT_SCREEN_NAME, "icon").setImage("icon=" + content.getId(), 0);
				else
					UiManager.findImage(CONTENT_SCREEN_NAME, "icon").setImage(content.getThumbnailURL(), 0);

				int rating = content.getRating();

				if (rating < 0) {
					rating = 0;
				}

				// Ratings are on a 0 to 10 scale, so the width is star width × rating / 2; with
				// 20-pixel stars, a rating of 7 gives 70 pixels, or three and a half stars. A zero
				// width becomes -1.
				int width = (HornbillDeviceConfiguration.getStarImageWidth() * rating) / 2;

				if (width == 0)
				{
					width = -1;
				}
				UiManager.findImage(CONTENT_SCREEN_NAME, "stars").setW(width);
				UiManager.findText(CONTENT_SCREEN_NAME, "ratingCount").setText(content.getRatingCount() + ratingsLabel);

				// Rating and reporting are offered only for purchased items.
				if (content.purchased()) {
					UiManager.findRect(CONTENT_SCREEN_NAME, "rate").setActive(1);
					UiManager.findRect(CONTENT_SCREEN_NAME, "report").setActive(1);
					displayUserRating(content.getUserRating());

				} else {
					UiManager.findRect(CONTENT_SCREEN_NAME, "rate").setActive(-1);
					UiManager.findRect(CONTENT_SCREEN_NAME, "report").setActive(-1);
				}
				int rate = content.getUserRating();
				width = (HornbillDeviceConfiguration.getStarImageWidth() * rate) / 2;
				if (width == 0)
				{
					width = -1;
				}
				UiManager.findImage(CONTENT_SCREEN_NAME, "starsButton").setW(width);
				if (rate < 0) {
					rate = 0;
				}
				// The cached rating is stored clamped to 0 or above, after the button width has
				// been computed from the raw value.
				curUserRating = rate;
				repaint();
			}
			// Marks the menus, container and screen dirty and signals child changes so they lay
			// out again; a missing widget is logged instead of thrown.
			try {
				Menu runMenu = UiManager.findMenu(CONTENT_SCREEN_NAME, "runMenu");
				runMenu.setDirty(32);
				Menu purchaseMenu = UiManager.findMenu(CONTENT_SCREEN_NAME, "purchaseMenu");
				purchaseMenu.setDirty(32);
				Layout ml = UiManager.findLayout(CONTENT_SCREEN_NAME, "menu_container");
				ml.setDirty(32);

				Menu contentMenu = UiManager.findMenu(CONTENT_SCREEN_NAME, "contentMenu");
				contentMenu.setDirty(32);

				runMenu.childrenChanged(null);
				purchaseMenu.childrenChanged(null);
				ml.childrenChanged(null);
				contentMenu.childrenChanged(null);
				Screen contentScreen = UiManager.getScreen(CONTENT_SCREEN_NAME);
				contentScreen.setDirty(32);
			} catch (Exception e) {
				HLogger.error("Exception in ContentState.updateFields()", e);
				HLogger.warn("You probably have misconfigured gui.xml files");
			}
		}

		// The repaint happens after the render lock is released.
		repaint(true);
	}

	private void displayUserRating(int rate) {
		// Uses the same width formula as the summary stars: with 20-pixel stars, a rate of 6 gives
		// 60.
		int width = (HornbillDeviceConfiguration.getStarImageWidth() * rate) / 2;
		if (width == 0)
		{
			width = -1;
		}
		UiManager.findImage(CONTENT_SCREEN_NAME, "starsButton").setW(width);
		Logger.info("User Rating" + rate);

		if (rate == 0) {
			UiManager.findRect(RATINGS_SCREEN_NAME, "button2").setActive(0);
		}
		// Star c is lit when 2c is at most the rate, so a rate of 6 lights stars 1 to 3. Each star
		// also gets a select event carrying its own points, so star 4 sends "sendRating8".
		for (int c = 1; c <= 5; c++) {
			Img star = UiManager.findImage(RATINGS_SCREEN_NAME, "star_" + c);
			star.setIndex(c * 2 <= rate ? 1 : 0);
			star.addEvent(UiFactory.createEvent("null"), UiFactory.SELECT.getType());
			star.addEvent(UiFactory.createEvent(SEND_RATING + c * 2), UiFactory.SELECT.getType());
		}
	}

	public CatalogNode getData() {
		return content;
	}

	public int getStateID() {
		return HornbillApplication.STATE_CONTENT;
	}

	/**
	 * Any pending complaint is cancelled first, so only the latest request reports back. The
	 * server gets type 1 for inappropriate content and type 2 otherwise; both outcomes clear
	 * loading and return to the summary, and success also shows a confirmation state.
	 */
	private void sendComplaint(final boolean inappropriate) {
		if (complainTransaction != null) {
			complainTransaction.cancel();
			complainTransaction = null;
		}

		setLoading(true);

		complainTransaction = client.complain(new ODPComplainListener() {

			public void complaintSent() {
				setLoading(false);

				setScreen(SCR_SUMMARY);
				AppState dummyState = new DummyState(application, "ProblemReported");
				application.pushState(dummyState);

			}

			public void error(Throwable t) {
				HLogger.error("Unable to complain", t);

				setLoading(false);
				setScreen(SCR_SUMMARY);
			}

		}, this.content.getId(), inappropriate ? 1 : 2, true);
	}

	/**
	 * Any pending rating request is cancelled first. The rating is sent multiplied by 10, so 8
	 * points become 80 out of 100. On success it is recorded in Ratings and on the content before
	 * returning to the summary.
	 */
	private void sendRating(final int rating) {
		if (rateTransaction != null) {
			rateTransaction.cancel();
			rateTransaction = null;
		}

		if (content.getUserRating() == -1) {
		}

		setLoading(true);

		rateTransaction = client.rateContent(new ODPRateContentListener() {
			public void contentRated(int averagePoints, int ratingsCount) {
				Ratings.getInstance().recordRating(content.getId(), rating);
				content.setUserRating(rating);
				setScreen(SCR_SUMMARY);
				setLoading(false);
				rateTransaction = null;
			}

			public void error(Throwable t) {
				HLogger.error("Unable to rate", t);
				setScreen(SCR_SUMMARY);
				setLoading(false);
			}
		}, content.getId(), rating * 10 /* 0-100 */);
	}

	/**
	 * Created lazily by isLicensed if it is still null when that method runs.
	 */
	protected LicenseAuthenticator authenticator;

	/**
	 * Returns false when multiple prices are not displayed, when there is no content, when the
	 * item is not in history or not purchased content, or when the history is invalid. Otherwise a
	 * valid stored license returns true. If not, the stored license is deleted and a new one is
	 * fetched using the device MSISDN and ESN. A missing license falls back to checks by history
	 * label line, and a fetched license is validated and saved when valid. Each license read also
	 * refreshes isSubscription, price and priceType.
	 */
	public boolean isLicensed() {
		HLogger.info("Calling isLicensed....");

		if (authenticator == null) {
			authenticator = new LicenseAuthenticator(ClockworkApplication.getApplicationDelegate());
		}

		if (!HornbillDeviceConfiguration.displaysMultiplePrices()) {
			return false;
		}
		if (content == null) {
			return false;
		}

		CatalogNode hc = application.getHistory().getChildById("" + content.getId());
		if (hc == null) {
			return false;
		}
		if (hc instanceof PurchasedContent) {
			PurchasedContent pc = (PurchasedContent) hc;
			Logger.info("pc sub" + pc.isSubscriptionCancelled());
			HLogger.startTiming(11, content.getId());
			try {
				if (pc.isHistoryValid()) {
					Logger.info("Histroy valid");
					final String keyword = pc.getKeyword();

					// The stored license text also updates the history entry's price line, so the
					// price shown follows the license.
					byte[] license = LicenseManager.readLicense(keyword);
					if (license != null) {
						String lic = new String(license);

						Logger.info("License bytes read: " + license.length);
						isSubscription = authenticator.checkSubscriptionData(lic, "PriceType");
						price = authenticator.getValue(lic, "Price");
						priceType = authenticator.getValue(lic, "PriceType");
						Logger.info("Price Type" + priceType + "sub" + isSubscription);
						Logger.info("pc lable line" + pc.getLabelLine());
						pc.setPriceLine(price);
						Logger.info("isLicense bytes" + license);

					}

					Logger.info("isLicense bytes" + license);

					boolean isValid = authenticator.checkLicense(license, keyword);

					Logger.info("License validity " + isValid + " license " + license);
					if (license != null && isValid) {
						HLogger.stopTiming(11, content.getId());
						return true;
					}

					PlatformAdapter adapter = platformAdapter;
					try {
						try {
							LicenseManager.deleteLicense(content.getKeyword());
						} catch (Exception e) {
							HLogger.warn("Caught exception removing license for " + content.getKeyword());
						}

						// Any failure while fetching leaves the license null and logs the service
						// error code, so the history-based checks below decide the result.
						license = client.getLicense(adapter.getMSISDN(), adapter.getESN(), keyword);
						HLogger.info("ContentState.isLicensed(): Downloaded new license from server.");
						HLogger.info("  " + (license != null ? license.toString() : "NULL license!!"));
					} catch (Exception e) {
						license = null;
						HLogger.warn("Exception encountered getting license for keyword '" + keyword, e);
						if (e instanceof CDSException) {
							HLogger.warn("CDS error code: " + ((CDSException) e).getErrorCode());
						} else if (e instanceof ALUClientException) {
							HLogger.warn("ALU error code: " + ((ALUClientException) e).getErrorCode());

						}
						HLogger.warn("Falling back to alternate error handling.");
					}

					if (license == null) {
						HLogger.info("Null license for keyword '" + keyword + "' ... checking history data for license validity.");
						// Without a license, the label line picks the rule. "Subscription" must
						// not be expired, "Recurring Downloads" must be downloaded, "First
						// Download" and "Free" must need no purchase, and "Per Period" must need
						// no purchase and not be past its time limit. Any other label returns
						// false.
						if ("Subscription".equalsIgnoreCase(pc.getLabelLine())) {
							HLogger.info("Null license... subscription check for expired license.");
							HLogger.stopTiming(11, content.getId());
							return !pc.isSubscriptionExpired();
						} else if ("Recurring Downloads".equalsIgnoreCase(pc.getLabelLine())) {
							HLogger.info("Null license... recurring download check for is downloaded.");
							HLogger.stopTiming(11, content.getId());
							return pc.isDownloaded();
						} else if ("First Download".equalsIgnoreCase(pc.getLabelLine()) || "Free".equalsIgnoreCase(pc.getLabelLine())) {
							HLogger.info("Null license... first download check for is purchase required.");
							HLogger.stopTiming(11, content.getId());
							return !pc.isPurchaseRequired();
						} else if ("Per Period".equalsIgnoreCase(pc.getLabelLine())) {
							HLogger.info("Null license... per period check for is purchase required and limited time expiration.");
							HLogger.stopTiming(11, content.getId());
							return !pc.isPurchaseRequired() && !pc.isLimitedTimeExpired();
						} else {
							HLogger.stopTiming(11, content.getId());
							return false;
						}
					} else {
						String lic = new String(license);

						Logger.info("License bytes read: " + license.length);
						isSubscription = authenticator.checkSubscriptionData(lic, "PriceType");
						price = authenticator.getValue(lic, "Price");
						priceType = authenticator.getValue(lic, "PriceType");
						Logger.info("Price Type" + priceType + "sub" + isSubscription);
						Logger.info("pc lable line " + pc.getLabelLine());
						pc.setPriceLine(price);
						Logger.info("isLicense bytes" + license);

						// A fetched license is saved locally only if it validates for this
						// keyword.
						if (authenticator.checkLicense(license, keyword)) {
							LicenseManager.saveLicense(keyword, license);
							HLogger.stopTiming(11, content.getId());
							return true;
						} else {
							HLogger.stopTiming(11, content.getId());
							return false;
						}
					}
				} else {

					Logger.info("History not valid");
				}
			} catch (Exception e) {
				e.printStackTrace();
				HLogger.error("Caught exception getting license: " + e);
			}
		} else {
			HLogger.info("isLicensed failing because node is not PurchasedContent.");
		}

		HLogger.stopTiming(11, content.getId());
		return false;
	}

	/**
	 * Treats an image as a strip when its id is the current preview and contains the strip marker,
	 * or when the id contains "strip". The preview is blanked, the strip animation is started, and
	 * the image is removed from the cache; other images are ignored here.
	 */
	public void imageAvailable(String id, GImage img, long sizeInBytes) {
		if ((id.equals(currentPreview) && id.indexOf(STRIP_TYPE) != -1) || id.indexOf("strip") != -1) {
			preview.setImage("null", 0); // blank it, then drop the new image in
			strip(img);
			UiFactory.removeCachedImage(id); // don't keep strips in the cache
		}

	}

	/**
	 * Looked up in the constructor and possibly absent; updateFields skips the WiFi notice while
	 * it is null.
	 */
	private Text wiFi;
}
