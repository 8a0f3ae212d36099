/*
 * Drives one content purchase from its confirmation screens through payment, download, install and
 * the history update, as a screen state machine. The constructor picks the first screen from free
 * space, Wi-Fi thresholds, network usage, ownership and rating. User events in handleEvent then
 * walk the warning chain to the advice of charge and on to startAuthorize. startAuthorize picks
 * between re-downloading a kept object, a fresh redownload, and a purchase with or without the
 * binary; asynchronous client listeners then change screens and update PurchaseCache. Install
 * callbacks and the ProgressUpdater threads report progress back into the same flow. Worker
 * threads share three monitors: deliveryCompleteMutex holds a binary purchase until
 * installComplete, addToHistoryLock releases waiters once the history refresh clears
 * operationInProgress, and appUpdateCheckerLock makes checkForAppUpdate blocking.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.Bookmarks;
import com.brilavex.app.hornbill.CHAPIListener;
import com.brilavex.app.hornbill.CatalogUIDispatcher;
import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.app.hornbill.PurchaseCache;
import com.brilavex.app.hornbill.UsageTracker;
import com.brilavex.app.hornbill.model.Bookmark;
import com.brilavex.app.hornbill.model.CatalogNode;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.PurchaseOption;
import com.brilavex.app.hornbill.model.PurchasedContent;
import com.brilavex.app.hornbill.utils.HornbillUtils;
import com.brilavex.common.content.InvocationFactory;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.Img;
import com.brilavex.common.ui.Rect;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.TextBox;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ALUClientException;
import com.brilavex.network.hornbill.ODPCheckUpdatesListener;
import com.brilavex.network.hornbill.ODPConfirmDownloadListener;
import com.brilavex.network.hornbill.ODPContentListener;
import com.brilavex.network.hornbill.ODPDeleteBookmarkListener;
import com.brilavex.network.hornbill.ODPDownloadFailedListener;
import com.brilavex.network.hornbill.ODPGetHistoryDataListener;
import com.brilavex.network.hornbill.ODPPurchaseListener;
import com.brilavex.utils.InstallListener;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;
import com.sun.cds.shopping.comm.CDSException;
import com.sun.cds.shopping.comm.CancelException;
import com.sun.cds.shopping.proxy.data.HistoryData;
import com.pelvatix.vcast.apps.LicenseManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * State for a single purchase attempt. It is also the InstallListener handed to startInstall and
 * purchase, so install stages, progress, errors and completion come back into this same screen
 * flow.
 */
public class PurchaseState extends HornbillState implements InstallListener {

  /**
   * Screen ids passed to setScreen and mapped to named screens in childSetScreen. handleEvent,
   * resume and ProgressUpdater compare currentScreen.getScreenID() against these values; no
   * constant uses 1.
   */
  private static final int SCR_ADVICE_OF_CHARGE = 0;
  private static final int SCR_AUTHORIZING = 2;
  /**
   * The only public screen id of this set.
   */
  public static final int SCR_PURCHASE_ERROR = 3;
  private static final int SCR_DETAILED_HELP = 4;
  private static final int SCR_DOWNLOADING = 5;
  private static final int SCR_DOWNLOAD_ERROR = 6;
  private static final int SCR_INSTALLING = 7;
  private static final int SCR_COMPLETE = 8;
  private static final int SCR_DOWNLOAD_CANCELED = 9;
  private static final int SCR_DELETING = 10;
  private static final int SCR_PRE_DELETE_CONTENT = 11;
  private static final int SCR_MATURE_WARNING = 12;
  private static final int SCR_NO_WIDGET_SUPPORT = 13;
  private static final int SCR_INSUFFICIENT_FUNDS = 14;
  private static final int SCR_SDCARD_ERROR = 15;
  private static final int SCR_WIFI_BLOCK = 16;
  private static final int SCR_WIFI_PROMPT_DEFAULT = 17;
  private static final int SCR_WIFI_PROMPT = 18;
  private static final int SCR_CONTENT_NOT_OWNED = 19;
  private static final int SCR_LBS_WARNING = 20;
  private static final int SCR_NETWORK_USAGE_WARNING = 21;
  private static final int SCR_WIFI_MINSIZE_PROMPT = 22;

  // dumb flag to tell whether there is an active set
  public static boolean activeSet = false;

  /**
   * Number of cancel() calls currently inside activeTransaction.cancel(). cancel() waits while
   * this is above 4.
   */
  private volatile int cancelingTransactions = 0;
  private Object cancelingTransactionLock = new Object();
  /**
   * Client transaction now in flight. Each purchase, download or confirm call replaces it,
   * cancel() and deleteTemp set it to null, and a ProgressUpdater stops polling once it is null.
   */
  private volatile Transaction activeTransaction;
  /**
   * Set true when a purchase or redownload returns a non-String download object, so a later
   * startAuthorize (for example on retry) downloads that object again instead of buying again. The
   * deleteTemp event clears it.
   */
  private boolean isDownloadUrlUsable;

  /**
   * Set by installComplete. The next showNotify or resume reloads the installed-app list once and
   * then clears the flag.
   */
  private boolean refreshInstalledApps = false;
  /**
   * True only when the history entry for this content is a PurchasedContent that the platform
   * reports as installed. isContentInstalled recomputes it at construction and on each
   * setForeground.
   */
  private boolean isInstalled=false;
  /**
   * Forces the binary purchase path in startAuthorize even when the content is already installed.
   */
  private boolean isUpdate = false;
  /**
   * Monitor for deliveryComplete. installComplete notifies on it, and the binary purchase callback
   * waits on it.
   */
  private Object deliveryCompleteMutex = new Object();
  /**
   * Set once by installComplete. After that the purchase error handler in doPurchaseWithBinary no
   * longer reports downloadFailed.
   */
  private volatile boolean deliveryComplete = false;

  /**
   * True while checkForAppUpdate is waiting for the server. Either listener callback clears it
   * under appUpdateCheckerLock.
   */
  private volatile boolean checkingAppUpdate = false;
  private Object appUpdateCheckerLock = new Object();

  // dumb flag to tell whether we are in authorize/download/purchase/delOlder
  private volatile boolean operationInProgress = false;

  /**
   * Title of the advice-of-charge screen. childSetScreen switches it between the purchase wording
   * and the free wording.
   */
  private Text aocTitle = UiManager.findText("AdviceOfCharge", "title");

  private Content content;
  /**
   * Stays null when the constructor gets null or a suggested option. A null price selects the
   * redownload route in startAuthorize and changes the AOC wording.
   */
  private volatile PurchaseOption price;
  /**
   * Last install stage, from installStarting or set by the purchase callbacks (2 while
   * downloading, 4 and 6 around a direct install). installError shows the download error screen
   * for stages 1 to 3.
   */
  private int installStage;

  // symbols for the Downloading screen
  private Img progressBar;
  private Text progressText;
  /**
   * Cancel control on the Downloading screen. It starts inactive and the first accepted
   * installProgress update enables it.
   */
  private Rect cancelButton;

  // symbols for Pre Install app screen
  private Text requiredSpaceText;
  /**
   * Template text from the PreDeleteContent screen. updateRequiredSize fills its % markers with
   * the install size and then the free space.
   */
  private String requiredSpaceMessage;
  /**
   * Free disk space, read once in the constructor.
   */
  private long availableSpace;
  /**
   * Space needed to install, derived once from the content size.
   */
  private long installSpace;

  private Text matureWarningText;
  private Text lbsWarningText;

  /**
   * Static, so every PurchaseState shares it. Threads that wait on operationInProgress sleep on
   * this lock and wake when contentReceived in addToHistory clears the flag and notifies.
   */
  private static final Object addToHistoryLock = new Object();

  /**
   * Construct a purchase state for a content/purchase option pair and choose
   * the first screen to show for it.
   * 
   * @param app
   *            the application
   * @param newContent
   *            Content to purchase
   * @param price
   *            PurchaseOption
   * @param isUpdate
   *            whether this purchase is an update
   */
  public PurchaseState(HornbillApplication app, Content newContent,
      PurchaseOption price, boolean isUpdate) {
    super(app);
    // Turns off the inherited incomplete-purchase check for this state.
    shouldCheckIncompletePurchases = false;

    this.content = newContent;

    // A suggested option is treated as no option, so the field stays null. The free-purchase test
    // below reads the parameter instead, so a suggested option also counts as free there.
    if (price != null && !price.isSuggested()) {
      this.price = price;
    }

    this.isUpdate = isUpdate;
    this.installStage = 0;
    this.progressBar = UiManager.findImage("Downloading", "progress");
    this.progressText = UiManager.findText("Downloading", "percent");

    this.cancelButton = UiManager.findRect("Downloading", "back");
    // Stays disabled until download progress first arrives; see installProgress.
    cancelButton.setActive(0);

    // Resets the shared static flag so this instance enables its own cancel button on its first
    // progress update.
    activeSet = false;

    this.requiredSpaceText = UiManager.findText("PreDeleteContent", "small");
    this.requiredSpaceMessage = UiManager.findText("PreDeleteContent",
        "quantityMsg").getDisplayText();
    // Free space and install space are sampled only here. Both the first-screen choice and the
    // later space message use these values.
    this.availableSpace = hornbillPlatformAdapter.getFreeDisk();
    this.installSpace = hornbillPlatformAdapter.requiredSpace(newContent
        .getSize());
    this.matureWarningText = UiManager.findText("MatureWarning", "small");
    this.lbsWarningText = UiManager.findText("LBSWarning", "small");

    Logger.info("Content network usage" + content.getContentNetworkUsage());
    // The first matching case wins. The order is: no free space, too little space, a large
    // download without Wi-Fi, the Wi-Fi minimum-size prompt, the network-usage warning, owned
    // content with no charge (which starts at once), and otherwise the LBS or rating warning.
    // Example: with 0 free bytes the SD card error shows even for owned free content.
    if (availableSpace <= 0) {
      setScreen(SCR_SDCARD_ERROR);
    } else if (availableSpace < installSpace) {
      // Reports an OK result with code 105 to CHAPIListener before the delete-content screen is
      // shown.
      CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(),
          105);
      setScreen(SCR_PRE_DELETE_CONTENT);
    } else if (installSpace >= HornbillDeviceConfiguration
        .getWifiSizeThreshold() && !platformAdapter.hasWiFi()) {
      // A large download without Wi-Fi offers the default network if one exists, then any
      // available network, and otherwise blocks.
      if (platformAdapter.defaultWiFiAvailable()) {
        setScreen(SCR_WIFI_PROMPT_DEFAULT);
      } else if (platformAdapter.wifiAvailable()) {
        setScreen(SCR_WIFI_PROMPT);
      } else {
        setScreen(SCR_WIFI_BLOCK);
      }
    } else if (newContent.getSize() >= HornbillDeviceConfiguration
        .getWifiMinSizeThreshold()) {
      setScreen(SCR_WIFI_MINSIZE_PROMPT);
    } else if (content.getContentNetworkUsage() != null) {
      setScreen(SCR_NETWORK_USAGE_WARNING);
    } else if (newContent instanceof PurchasedContent &&
        ((PurchasedContent) newContent).isPurchased()
        && (price == null || price.isSuggested() ||
            price.getLabel() == null ||
            price.getLabel().equalsIgnoreCase("free") || price
            .getLabel().equalsIgnoreCase("0"))) {
      // Owned content skips every confirmation screen when its option is null, suggested,
      // unlabeled, or labeled "free" or "0" (case ignored).
      this.startAuthorize();
    } else {
      // A non-empty LBS message is shown first. Otherwise the code goes to SCR_MATURE_WARNING,
      // which in childSetScreen falls through to the advice of charge when the rating is neither
      // YA17+ nor M18+.
      if (!content.getLBSMessage().equals("")) {
        setScreen(SCR_LBS_WARNING);
      } else {
      	// Scr Matura Warning
        setScreen(SCR_MATURE_WARNING);
      }
    }
    // Runs after the screen choice above. So when startAuthorize was called in the constructor, it
    // read isInstalled at its initial false.
    isContentInstalled();
  }

  /**
   * Looks up this content's id among the history children. A missing entry, or one that is not a
   * PurchasedContent, leaves isInstalled false.
   */
  private void isContentInstalled(){
	  // Check if it is installed	  
	  	CatalogNode historyContent = application
		.getHistory().getChildById("" + content.getId());
        if (historyContent instanceof PurchasedContent) {
        	PurchasedContent purchasedContent = (PurchasedContent) historyContent;
          if (HornbillPlatformAdapter.getInstance().isInstalled(purchasedContent))
        	  isInstalled =true;
          else
        	  isInstalled=false;
        } else {
          isInstalled = false;
        }
  }
  @Override
  public void setForeground(boolean foreground) {
  	// Refreshes isInstalled before the base class handles the change, so a state brought back to
  	// the front sees installs made in the meantime.
  	isContentInstalled();
    super.setForeground(foreground);
  }
  
  @Override
  public void showNotify() {
    super.showNotify();
    // On this path the app returns from an install through showNotify; resume does the same check
    // for the other path.
    if (refreshInstalledApps) {
      hornbillPlatformAdapter.reloadInstalledApps();
      refreshInstalledApps = false;
    }
  }

  /**
   * The root is the rating warning, which falls through to the advice of charge for content with
   * no rating.
   */
  public int getRootScreen() {
    return SCR_MATURE_WARNING;
  }

  public String getRootScreenName() {
    return "MatureWarning";
  }

  /**
   * Maps a screen id to a named ScreenEntry, filling in its dynamic text first; unlisted ids give
   * null. The warning cases fall through when they have nothing to show. An empty LBS message goes
   * on to the network-usage check. An unrecognized usage value goes on to the rating check. A
   * rating other than YA17+ or M18+ ends at the advice of charge.
   */
  public ScreenEntry childSetScreen(int screen) {
    ScreenEntry next = null;
    switch (screen) {

    // Scr LBS warning
    case PurchaseState.SCR_LBS_WARNING:
      if (!content.getLBSMessage().equals("")) {
        lbsWarningText.setText(content.getLBSMessage());
        next = new ScreenEntry("LBSWarning", null);
        break;
      }

      // Scr network Usage warning
    case PurchaseState.SCR_NETWORK_USAGE_WARNING:

      // Only these exact usage values pick a message screen. The streaming comparison is
      // case-sensitive; the later ones ignore case.
      if (content.getContentNetworkUsage().equals("Audio/Video Streaming")) {
        next = new ScreenEntry("StreamingMessage", null);
        break;
      }

      if (content.getContentNetworkUsage().equalsIgnoreCase("Use Network")
          || content.getContentNetworkUsage().equalsIgnoreCase(
          "Configurable Network Use")) {
        next = new ScreenEntry("NetworkMessage", null);
        break;
      }

      if (content.getContentNetworkUsage().equalsIgnoreCase("Use Messaging")) {
        next = new ScreenEntry("LocationMessage", null);
        break;
      }

      // Scr Matura Warning
    case PurchaseState.SCR_MATURE_WARNING:

      // YA17+ and M18+ each load their own warning text into the same MatureWarning screen.
      if ("YA17+".equals(content.getAgeRating())) {
        this.matureWarningText.setKeyText("i18n_matureWarningMessage_ya17", 0);
        next = new ScreenEntry("MatureWarning", null);
        break;
      }

      if ("M18+".equals(content.getAgeRating())) {
        this.matureWarningText.setKeyText("i18n_matureWarningMessage_m18", 0);
        next = new ScreenEntry("MatureWarning", null);
        break;
      }

    case PurchaseState.SCR_ADVICE_OF_CHARGE:

      UiManager.setTransition(0, 0);
      // aoc header should not have the word "update"
      this.aocTitle.setKeyText("i18n_title_aoc", 0);

      // The AOC body is rebuilt on each visit: the box is reset and customAdvice starts empty.
      TextBox text = UiManager.findTextBox("AdviceOfCharge", "large");
      text.reset();
      String customAdvice = "";

      // A price line is added only for a non-empty display that does not start with "Free". For
      // PurchasedContent it also needs isPurchaseRequired, so an update or a redownload shows no
      // price.
      if ((price != null) && (price.getDisplay() != null)
          && (price.getDisplay().length() > 0)
          && !price.getDisplay().startsWith("Free")) {
        // add line with the displayed price
        if (content instanceof PurchasedContent) {
          HLogger.info("AOC PurchasedContent");
          PurchasedContent pc = (PurchasedContent) content;

          if (content.isPurchaseRequired()) {
            HLogger.info("AOC PurchasedContent shows price for required purchase");
            customAdvice += price.getDisplay() + "\n\n";
          } else if (pc.isUpdateAvailable()) {
            HLogger.info("AOC PurchasedContent shows no price for Update "
                + "or Redownload");
          }
        } else {
          HLogger.info("AOC non-PurchasedContent");
          customAdvice += price.getDisplay() + "\n\n";
        }
      }

      // optionally add the advice of charge line of the price
      if ((price != null) && (price.getAdviceOfCharge() != null)
          && (price.getAdviceOfCharge().length() > 0)) {
        // The price's advice-of-charge text, when non-empty, follows the price line.
        customAdvice += price.getAdviceOfCharge() + "\n\n";
      }
      // add line with the content size
      String template = UiFactory.loadKeyString("i18n_aocSize",
          null, false);
      // The size template's % is replaced by the content's formatted size.
      customAdvice += HornbillUtils.substituteString(template, '%',
          new String[] { "" + content.getFormattedSize(true) });

      customAdvice += "\n\n";
      // optionally add the cloud line
      if (content.isCloud()) {
        // Cloud content gets one extra line after the size.
        customAdvice += UiFactory.loadKeyString("i18n_aocCloud",
            null, true);
      }

      // add line for type of purchase presented
      if (content instanceof PurchasedContent) {
        // The closing line depends on the content type. For PurchasedContent, any non-null price
        // gives the paid message, otherwise the update message, otherwise the redownload message
        // with the free title. For other content, a display containing "Free" gives the free
        // message and title; anything else gives the paid message.
        PurchasedContent pc = (PurchasedContent) content;
        String licenseType = pc.getLabelLine();
        HLogger.info("LicenseType: " + licenseType);
        if (price != null) {
          HLogger.info("AOC2 PurchasedContent for purchase required");
          // display the one-time paid purchase message
          customAdvice += UiFactory.loadKeyString(
              "i18n_aocOneTimePaidMessage", null, false);
        } else if (pc.isUpdateAvailable()) {
          HLogger.info("AOC2 PurchasedContent for Update");
          customAdvice += UiFactory.loadKeyString(
              "i18n_aocUpdateMessage", null, false);
        } else {
          HLogger.info("AOC2 PurchasedContent for Redownload");
          customAdvice += UiFactory.loadKeyString(
              "i18n_aocRedownloadMessage", null, false);
          this.aocTitle.setKeyText("i18n_title_aoc_free", 0);
        }

      } else if (price != null && price.getDisplay().indexOf("Free") != -1) {
        HLogger.info("AOC2 PurchasedContent for Free");
        customAdvice += UiFactory.loadKeyString("i18n_aocFreeMessage",
            null, false);
        // aoc header should not have the word "purchase"
        this.aocTitle.setKeyText("i18n_title_aoc_free", 0);
      } else {
        HLogger.info("AOC2 PurchasedContent for Paid ");
        customAdvice += UiFactory.loadKeyString(
            "i18n_aocOneTimePaidMessage", null, false);
      }

      // Example: non-purchased content with display $1.99, advice "Billed once", not cloud, yields
      // "$1.99", "Billed once", the size line and the one-time paid message, each followed by a
      // blank line except the last.
      text.setText(customAdvice);
      next = new ScreenEntry("AdviceOfCharge", null);

      break;
    // Authorizing reuses the AOC layout with the loading indicator on.
    case PurchaseState.SCR_AUTHORIZING:
      next = new ScreenEntry("AdviceOfCharge", null);
      setLoading(true);
      break;
    case PurchaseState.SCR_PURCHASE_ERROR:
      next = new ScreenEntry("PurchaseError", null);
      break;
    case PurchaseState.SCR_DETAILED_HELP:
      next = new ScreenEntry("DetailedHelp", null);
      break;
    case PurchaseState.SCR_DOWNLOADING:
      // Reset to width 1 and 0% each time the screen is shown. installProgress then ignores a
      // report equal to the current width.
      progressBar.setW(1);
      progressText.setText("0%");
      next = new ScreenEntry("Downloading", null);
      break;
    case PurchaseState.SCR_DOWNLOAD_ERROR:
      next = new ScreenEntry("DownloadError", null);
      break;
    case PurchaseState.SCR_INSTALLING:
      next = new ScreenEntry("Installing", null);
      break;
    case PurchaseState.SCR_COMPLETE:
      next = new ScreenEntry("PurchaseComplete", null);
      break;
    case PurchaseState.SCR_DOWNLOAD_CANCELED:
      next = new ScreenEntry("DownloadCanceled", null);
      break;
    case PurchaseState.SCR_DELETING:
      next = new ScreenEntry("Deleting", null);
      break;
    case PurchaseState.SCR_PRE_DELETE_CONTENT:
      // Refreshes the space message before the screen is shown.
      this.updateRequiredSize();

      next = new ScreenEntry("PreDeleteContent", null);
      break;
    case PurchaseState.SCR_NO_WIDGET_SUPPORT:
      next = new ScreenEntry("NoWidgetSupport", null);
      break;
    case PurchaseState.SCR_INSUFFICIENT_FUNDS:
      next = new ScreenEntry("InsufficientFunds", null);
      break;
    case PurchaseState.SCR_SDCARD_ERROR:
      next = new ScreenEntry("SdcardError", null);
      break;
    case PurchaseState.SCR_WIFI_BLOCK:
      next = new ScreenEntry("WiFiBlock", null);
      break;
    case PurchaseState.SCR_WIFI_PROMPT_DEFAULT:
      next = new ScreenEntry("WiFiPrompt", null);
      break;
    case PurchaseState.SCR_WIFI_PROMPT:
      next = new ScreenEntry("WiFiPromptAvailable", null);
      break;
    case PurchaseState.SCR_CONTENT_NOT_OWNED:
      next = new ScreenEntry("ContentNotOwnError", null);
      break;
    case PurchaseState.SCR_WIFI_MINSIZE_PROMPT:
      next = new ScreenEntry("WifiMinBlock", null);
      break;
    }
    return next;
  }

  // ////////////////////////////////////////////////////////////////

  private void startAuthorize() {
    // Marked as running before anything else. It is cleared by purchaseInComplete, by
    // contentReceived in addToHistory, by cancel and by retry. The Back handler and
    // purchaseWithoutBinary wait for it to become false.
    operationInProgress = true;
    HLogger.startTiming(5, content.getId(), false);
    setScreen(SCR_DOWNLOADING);
    Logger.info("Price to persist is" + price);
    // Cached before any server call. The result listeners later remove the record or mark it for
    // removal or deletion.
    PurchaseCache.getInstance().cache(content, price);
    Logger.info("Adding to cache");
    Logger.info("Download url" + content.getDownloadUrl() + "Download obje"
        + content.getDownloadObject());
    Logger.info("Download url use" + isDownloadUrlUsable);
    Logger.info("debug" + content.getContentType());
    Logger.info("is instance"
        + (content.getDownloadObject() instanceof String));

    // Three routes. A download object kept from an earlier purchase is downloaded again. With no
    // price on server type 1, a fresh redownload is requested. Otherwise a purchase is made, with
    // the binary or, for items already on the device, without it.
    if (content.getDownloadUrl() != null
        && isDownloadUrlUsable
        && !(content.getDownloadObject() instanceof String)) {
      Logger.info("Redownload");
      // rebase on current progress, if we have it
      int ignoreGreaterThan = 100;
      float currentProgress = client.getDownloadProgress(activeTransaction);
      if (currentProgress > 0 && currentProgress < 100) {
        ignoreGreaterThan = (int) currentProgress;
      }

      try {
        // Exceptions from download are only printed. activeTransaction then keeps its previous
        // value and the progress thread still starts with it.
        activeTransaction = client
        .download(content.getDownloadObject());
      } catch (CancelException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      new Thread(new ProgressUpdater(activeTransaction, 250,
          ignoreGreaterThan)).start();
    } else if (price == null
        && HornbillApplication.getServerType() == 1) {
      reDownloadContent(this.content);
    } else {
      // Preloaded means the platform reports the content installed while its history entry does
      // not.
      boolean preloadedApp = false;
      // check if installed
      if (!isInstalled
          && HornbillPlatformAdapter.getInstance().isInstalled(content))
        preloadedApp = true;

      // Updates and content not on the device are bought with the binary. Content installed by
      // history or preloaded gets a license-only purchase.
      if (isUpdate || (!isInstalled && !preloadedApp))
        doPurchaseWithBinary();
      else {
        doPurchaseWithoutBinary(preloadedApp);
      }
    }
  }

  // for canceled purchase download, retrieve fresh URL and try to re-acquire
  // our content binary bytes (usually by resuming).
  protected void reDownloadContent(Content content) {
    // rebase on current progress, if we have it
    int ignoreGreaterThan = 100;

    // Progress is rebased the same way as in startAuthorize.
    float currentProgress = client.getDownloadProgress(activeTransaction);
    Logger.info("Current progress.." + currentProgress);
    if (currentProgress > 0 && currentProgress < 100) {
      ignoreGreaterThan = (int) currentProgress;
    }
    // Requests a fresh download for owned content. A non-String result is a download object,
    // fetched through client.download. A String result is passed straight to startInstall.
    activeTransaction = client.downloadContent(content,
        new ODPPurchaseListener() {
      public void purchaseComplete(Object result) {
        try {
          if (!(result instanceof String)) {
            isDownloadUrlUsable = true;
            // Stage 2 makes a later installError show the download error screen.
            installStage = 2;
            activeTransaction = client.download(result);
          } else {
            Logger.info("instance of String");
            Logger.info("purchaseComplete called" + result);
            PurchaseCache.getInstance().remove(content);
            // Stage 4 before the direct install and 6 after it, so errors here are not treated as
            // download errors.
            installStage = 4;
            hornbillPlatformAdapter.startInstall(client, content, result, 1, PurchaseState.this);
            clearUpdateFlag();
            installStage = 6;
            setLoading(false);
          }
        } catch (Exception e) {
          error(e);
        }
      }

      public void purchaseInComplete(Throwable e) {
        // Codes 510 and 511 show the purchase error and code 512 the not-owned screen. The cache
        // entry is kept in these cases.
        if (e instanceof ALUClientException) {
          ALUClientException alse = (ALUClientException) e;
          HLogger.info("Purchase Incomplete: Throwable is a ALUClientException with error code "
              + alse.getErrorCode());

          // Scr Already purchased. Show Download error
          if (alse.getErrorCode() == 511
              || alse.getErrorCode() == 510) {
            setScreen(SCR_PURCHASE_ERROR);
            setLoading(false);
            return;
          } else if (alse.getErrorCode() == 512) {
            setScreen(SCR_CONTENT_NOT_OWNED);
            setLoading(false);
            return;
          }

        }

        // Any other failure goes to installError, and the cached purchase is dropped.
        installError(e);
        PurchaseCache.getInstance().remove(content);

      }

      // Shows the download error and then the complete screen, then reports the failure. If the
      // report completes, the purchase error screen replaces them. If the report fails, the cache
      // record is marked for deletion and installError runs.
      public void error(Throwable t) {
        Logger.info("Removing from cache");
        Logger.info("Got Error in redownloading the content");
        setScreen(SCR_DOWNLOAD_ERROR);
        PurchaseState.this.clearUpdateFlag();
        setScreen(SCR_COMPLETE);
        PurchaseState.this.setLoading(false);

        client.downloadFailed(content,
            new ODPDownloadFailedListener() {
          public void downloadFailedComplete() {
            setScreen(SCR_PURCHASE_ERROR);
            setLoading(false);
          }

          public void error(Throwable t) {
            PurchaseCache.PurchaseRecord item = new PurchaseCache.PurchaseRecord(
                content, price);
            PurchaseCache.getInstance().markForDeletion(item);
            installError(t);
          }
        });
      }
    });

    // Polls every 250 ms until the transaction is gone or the screen changes.
    new Thread(new ProgressUpdater(activeTransaction, 250, ignoreGreaterThan))
    .start();

  }

  /**
   * Finishes a purchase that needs no binary. It replaces the stored license, records the item in
   * history and waits for that to finish. For preloaded apps it then checks for a newer version
   * and downloads it if one exists. It runs on the purchase callback's thread and blocks it while
   * waiting.
   */
  protected void purchaseWithoutBinary(boolean isPreloadedApp,
      Object purchaseResponse, PlatformAdapter platformAdapter2) {
    byte[] license = null;

    try {
      // Delete any license that might exist for this keyword prior to
      // saving.
      try {
        // The old license is removed first. A failure here is only logged, so the new license can
        // still be saved.
        LicenseManager.deleteLicense(content.getKeyword());
      } catch (Exception e) {
        HLogger.warn("Caught exception removing license for "
            + content.getKeyword());
      }

      // Need to retrieve new license from ODP and save it.
      if (null != platformAdapter2) {
        // With an adapter, the license is fetched by MSISDN, ESN and keyword. Without one (the
        // server type 1 call), the purchase response, a String, is itself the license text.
        license = client.getLicense(platformAdapter2.getMSISDN(),
            platformAdapter2.getESN(), content.getKeyword());
      } else
        license = ((String) purchaseResponse).getBytes();

      HLogger.info("PurchaseState.doPurchaseWithoutBinary(): Downloaded new license from server.");
      HLogger.info("  "
          + (purchaseResponse != null ? purchaseResponse.toString() : "NULL license!!"));
      Logger.info("content keyword...." + content.getKeyword());
      LicenseManager.saveLicense(content.getKeyword(), license);

    } catch (Exception e1) {
      HLogger.error("Exception getting license for keyword '"
          + content.getKeyword() + "': " + e1);
      // Any failure leaves license null. The flow still goes on to history and install without a
      // license.
      license = null;
    }

    if (license == null) {
      HLogger.error("Couldn't get license for '" + content.getKeyword() + "'");
    }

    try {

      // On server type 1 this adds the item to history and starts a content request whose reply
      // clears operationInProgress.
      addToHistory(true);
    } catch (Exception e) {
      HLogger.error("Caught exception adding " + content.getName()
          + " to history.");
    }

    // Wait for result of addToHistory before binary update check...
    while (operationInProgress) {
      // The flag is rechecked after each wake-up. The loop ends only when operationInProgress is
      // false, which contentReceived in addToHistory sets before it notifies.
      try {
        synchronized (addToHistoryLock) {
          addToHistoryLock.wait();
        }
      } catch (InterruptedException e) {
      }
    }

    boolean updateAvailable = false;
    Logger.info("isPreloaded" + isPreloadedApp);
    if (isPreloadedApp) {
      PurchasedContent pc = application.getHistory()
      .getPurchasedContent(content.getId());
      if (pc != null) {
        String version = pc.getVersion();
        // A missing version is read from the installed app, falling back to "0.0" when that is
        // empty too, so checkForAppUpdate has a version to compare.
        if (version == null || version.length() == 0) {
          version = HornbillPlatformAdapter.getInstance()
          .getInstalledVersionNumber(pc);
          if (version == null || version.length() == 0) {
            version = "0.0";
          }
          pc.setVersion(version);
        }
        updateAvailable = checkForAppUpdate(pc);
      } else {
        // A preloaded app with no history entry is treated as needing the binary.
        updateAvailable = true;
      }
    }
    Logger.info("isupdate" +updateAvailable);
    if (updateAvailable) {
      try {

        doPurchaseWithBinary();
      } catch (Exception e) {
        // error downloading update. will show latest on next history
        // refresh anyway
        HLogger.error("Error downloading updated binary for preloaded app!", e);
        // A failed update download still completes the install flow with the binary already on the
        // device.
        installComplete();
      }
    } else {
      installComplete();
    }
    // The cache record is removed whichever branch ran above.
    PurchaseCache.getInstance().remove(content);
  }

  /**
   * Requests a license-only purchase using the option's pricing id. On server type 1 the response
   * goes straight to purchaseWithoutBinary. Otherwise the download is confirmed first and the
   * license is then fetched from the server.
   */
  protected void doPurchaseWithoutBinary(final boolean isPreloadedApp) {
    try {
      HLogger.info("Calling purchaseWithoutBinary");
      // For ALUCP the license comes with the purchase response; otherwise
      // confirmDownload is called first
      activeTransaction = client.purchaseWithoutBinary(client.getAuthKey(),
          content.getOriginalId(), price.getPricingID(),
          new ODPPurchaseListener() {
        public void purchaseComplete(Object purchaseResponse) {
          if (HornbillApplication.getServerType() == 1) {
            purchaseWithoutBinary(isPreloadedApp, purchaseResponse,
                null);
          } else {

            // The confirm transaction replaces the purchase transaction as the one cancel() would
            // stop.
            activeTransaction = client.confirmDownload(content,
                new ODPConfirmDownloadListener() {

                  public void confirmationComplete() {
                    PlatformAdapter platformAdapter2 = platformAdapter;
                    purchaseWithoutBinary(isPreloadedApp, purchaseResponse,
                        platformAdapter2);
                  }

                  public void error(Throwable error) {
                    // downloadFailed runs while this log message is being built; its returned
                    // transaction is only logged.
                    Logger.info("Active Transaction need to be canceled "
                        + client
                        .downloadFailed(
                            content,
                            new ODPDownloadFailedListener() {
                              public void error(Throwable t) {
                                installError(t);
                              }

                              public void downloadFailedComplete() {
                                // remove from cache and add to history
                                PurchaseCache.getInstance()
                                .remove(content);
                                // The purchase error and then the complete screen are set in turn,
                                // so the complete screen is the one left showing.
                                setScreen(SCR_PURCHASE_ERROR);
                                clearUpdateFlag();
                                setScreen(SCR_COMPLETE);
                                setLoading(false);
                              }
                            }));

                  }
                });

          }
        }

        public void error(Throwable t) {
          client.downloadFailed(content, new ODPDownloadFailedListener() {
            public void error(Throwable ee) {
              PurchaseCache.PurchaseRecord item = new PurchaseCache.PurchaseRecord(
                  content, price);
              // If the failure report itself fails, the record is marked for removal instead of
              // removed.
              PurchaseCache.getInstance().markForRemoval(item);
              installError(ee);

            }

            public void downloadFailedComplete() {
              // remove from cache and add to history
              PurchaseCache.getInstance().remove(content);
              setScreen(SCR_PURCHASE_ERROR);
              clearUpdateFlag();
              setScreen(SCR_COMPLETE);
              setLoading(false);
            }
          });
        }

        public void purchaseInComplete(Throwable e) {
          if (e instanceof ALUClientException) {
            ALUClientException alse = (ALUClientException) e;
            HLogger.info("Throwable is a ALUClientException with error code "
                + alse.getErrorCode());
            // For ALU errors the cache record is dropped before the code is inspected. Codes 510
            // and 511 then show the purchase error screen.
            PurchaseCache.getInstance().remove(content);
            // Scr Already purchased. Show Download error
            if (alse.getErrorCode() == 511
                || alse.getErrorCode() == 510) {
              setScreen(SCR_PURCHASE_ERROR);
              setLoading(false);
              return;
            }
          }
          installError(e);
        }
      });
    } catch (Exception e) {
      // Covers exceptions thrown while starting the request, not those from callbacks, and reports
      // downloadFailed for them as well.
      HLogger.error("Download failed", e);
      client.downloadFailed(content, new ODPDownloadFailedListener() {
        public void error(Throwable e) {
          installError(e);
          PurchaseCache.PurchaseRecord item = new PurchaseCache.PurchaseRecord(
              content, price);
          PurchaseCache.getInstance().markForRemoval(item);
        }

        public void downloadFailedComplete() {
          PurchaseCache.getInstance().remove(content);
          setScreen(SCR_PURCHASE_ERROR);
          setLoading(false);
        }
      });
    }
  }

  /**
   * Buys the content together with its binary, passing this state as the install listener. A
   * download-object result is fetched while progress is polled every 500 ms. A String or
   * byte-stream result goes straight to startInstall; the callback thread then blocks until
   * installComplete and saves the license.
   */
  protected void doPurchaseWithBinary() {
    HLogger.info("Calling purchase With binary");

    // rebase on current progress, if we have it
    int ignoreGreaterThan = 100;
    float currentProgress = client.getDownloadProgress(activeTransaction);
    if (currentProgress > 0 && currentProgress < 100) {
      ignoreGreaterThan = (int) currentProgress;
    }

    activeTransaction = client.purchase(content, price,
        new ODPPurchaseListener() {
      public void purchaseComplete(Object content) {
        try {
          // Stored so that a retry with isDownloadUrlUsable set can download the same object
          // again.
          PurchaseState.this.content.setDownloadObject(content);
          // Any other result is a download object. The binary is fetched, and
          // isDownloadUrlUsable lets a later confirm download that object again. A String result
          // (a file) or a cloud VCM goes straight to startInstall.
          if (!(content instanceof String || content instanceof ByteArrayOutputStream)) {
            isDownloadUrlUsable = true;
            activeTransaction = client.download(content);
            installStage = 2;
          } else {
            Logger.info("purchaseComplete called" + content);
            // The String or byte-stream result is passed on as the install payload, at stage
            // argument 1, with this state as listener.
            hornbillPlatformAdapter.startInstall(client,
                PurchaseState.this.content, content,
                1, PurchaseState.this);
            clearUpdateFlag();

            PlatformAdapter adapter = platformAdapter;

            // wait until the install has been delivered
            while (!deliveryComplete) {
              // Waits until installComplete sets deliveryComplete and notifies. The loop rechecks
              // the flag after every wake-up.
              synchronized (deliveryCompleteMutex) {
                try {
                  deliveryCompleteMutex.wait();
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }

            }

            Logger.info("Calling check license");

            // Retrieve the new license from ODP and save it.
            byte[] license = client.getLicense(adapter.getMSISDN(),
                adapter.getESN(), PurchaseState.this.content.getKeyword());

            HLogger.info("PurchaseState.doPurchaseWithoutBinary(): Downloaded new license from server.");
            HLogger.info("  " + (content != null ? content.toString()
                : "NULL license!!"));
            Logger.info("content keyword...."
                + PurchaseState.this.content.getKeyword());
            // The license fetched after delivery overwrites any stored one for this keyword.
            LicenseManager.saveLicense(
                PurchaseState.this.content.getKeyword(), license);

            setLoading(false);

          }
        } catch (Exception e) {
          // Any failure here, including the license fetch, runs the error handler below.
          error(e);
        }

      }

      public void error(Throwable t) {
        Logger.info("Got throwable in error() for purchase().");
        // installError runs first. downloadFailed is reported only while delivery has not
        // completed.
        installError(t);

        HLogger.info("Calling download failed after purchase error.");
        if (!deliveryComplete) {
          client.downloadFailed(PurchaseState.this.content,
              new ODPDownloadFailedListener() {

            public void error(Throwable t) {
              Logger.info("Download failed error");
              installError(t);
              PurchaseCache.PurchaseRecord item = new PurchaseCache.PurchaseRecord(
                  content, price);
              PurchaseCache.getInstance().markForRemoval(item);
            }

            public void downloadFailedComplete() {
              Logger.info("Download failed complete");
              // An SD card error already on screen is kept rather than replaced by the download
              // error.
              if (currentScreen.getScreenID() != SCR_SDCARD_ERROR) {
                setScreen(SCR_DOWNLOAD_ERROR);
              }
              setLoading(false);
            }
          });
        }
      }

      public void purchaseInComplete(Throwable e) {
        // Clears the running flag first, so installError below does not take its cancellation
        // branch.
        operationInProgress = false;

        Logger.info("Purchase Incomplete called.. Removing from cache");
        PurchaseCache.getInstance().remove(content);

        // Check for CDSException. This will handle an exception
        // with price variants.
        if (e instanceof CDSException) {
          CDSException cdse = (CDSException) e;

          HLogger.info("Throwable is a CDSException with error code "
              + cdse.getErrorCode());
          // This billing error code shows the insufficient funds screen.
          if (cdse.getErrorCode()
              .equals("CDS_EX_NOT_AUTHORIZED_BY_BILLING_SYSTEM")) {
            setScreen(SCR_INSUFFICIENT_FUNDS);
            setLoading(false);
            return;
          }
        }

        if (e instanceof ALUClientException)

        {

          ALUClientException alse = (ALUClientException) e;

          HLogger.info("Throwable is a ALUClientException with error code "
              + alse.getErrorCode());

          // Scr Already purchased. Show Download error
          if (alse.getErrorCode() == 511
              || alse.getErrorCode() == 510) {
            setScreen(SCR_PURCHASE_ERROR);
            setLoading(false);
            return;
          }
        }

        installError(e);
      }
    }, this);
    // Polls every 500 ms, rebased on any earlier partial progress.
    new Thread(new ProgressUpdater(activeTransaction, 500, ignoreGreaterThan))
    .start();

  }

  /**
   * Checks the server for any updates to this content, blocking the
   * calling thread until complete.
   * 
   * @param purchasedItem
   *            the purchased content to check
   * @return whether an update is available
   */
  protected boolean checkForAppUpdate(PurchasedContent purchasedItem) {
    // Blocks the calling thread, so it must not run on a thread the check's callbacks need.
    boolean updateAvailable;
    try {
      HLogger
      .info("PurchaseState.checkForAppUpdate() -- see if newer version available for "
          + purchasedItem.getName());
      Vector contentVec = new Vector();
      contentVec.addElement(purchasedItem);
      // Set before the request, so the wait loop blocks until one of the two callbacks clears it.
      checkingAppUpdate = true;
      client.checkForUpdates(new ODPCheckUpdatesListener() {
        public void updatesChecked(Vector checked, Vector updated) {
          // Refreshes the updates indicator before the waiting thread is released.
          application.refreshUpdatesIndicator();
          synchronized (appUpdateCheckerLock) {
            checkingAppUpdate = false;
            appUpdateCheckerLock.notifyAll();
          }
        }

        public void error(Throwable t) {
          HLogger.error(
              "PurchaseState.checkForAppUpdate() -- error checking for update",
              t);
          synchronized (appUpdateCheckerLock) {
            checkingAppUpdate = false;
            appUpdateCheckerLock.notifyAll();
          }
        }
      }, contentVec);
      while (checkingAppUpdate) {
        // Waits on appUpdateCheckerLock, rechecking the flag after each wake-up.
        try {
          synchronized (appUpdateCheckerLock) {
            appUpdateCheckerLock.wait();
          }
        } catch (InterruptedException e1) {
        }
      }
      // The result is the item's own update flag as it stands after the check.
      updateAvailable = purchasedItem.isUpdateAvailable();
    } catch (Exception e1) {
      HLogger.error(
          "PurchaseState.checkForAppUpdate() --error checking for update", e1);
      // Any exception counts as no update, so the caller completes without downloading.
      updateAvailable = false;
    }
    return updateAvailable;
  }

  /**
   * Clears the update flag on both the history copy and this content, which can be separate
   * objects, for example after addToHistory replaces the entry.
   */
  private void clearUpdateFlag() {
    CatalogNode cn = application.getHistory().getChildById(
        "" + content.getId());
    setUpdateUnavailable(cn);
    setUpdateUnavailable(content);
  }

  /**
   * Only PurchasedContent has an update flag. Other nodes, and null, are ignored, and the history
   * menu state is not reset for them.
   */
  private void setUpdateUnavailable(CatalogNode cn) {
    if (cn instanceof PurchasedContent) {
      ((PurchasedContent) cn).setUpdateAvailable(false);
      this.application.getHistory().setMenuState(null);
    }
  }

  private void addToHistory(final boolean purchaseComplete)
  throws IOException, CancelException {
    // On server type 1, the content is added to history and then re-fetched from the server. The
    // received copy replaces the entry and clears operationInProgress, waking threads waiting on
    // addToHistoryLock. Other server types only request getHistoryByKeyword and ignore its data
    // here.
    HLogger.info("Calling getHistoryByKeyword");
    // Get the purchased item into history immediately.
    // only need to do this if we are running against ALUCP. For CSD we call
    // confirmDownload.
    if (HornbillApplication.getServerType() == 1) {
      HLogger.info("Calling getHistoryFrom ALUDOP");

      final PurchasedContent historyContent;
      // With purchaseComplete false (the cancel paths), nothing is added and the request is made
      // with a blank Content.
      if (purchaseComplete) {
        application.getHistory().addToHistory(this.content);
        historyContent = (PurchasedContent) application.getHistory()
        .getChildById(this.content.getId().toString());
      } else {
        historyContent = null;
      }
      client.requestContent(content.getId(), new ODPContentListener() {
        public void error(Throwable t) {
          HLogger.info("getContent error returned.");
          // On error, shows screen 100 and stops loading.
          setScreen(100);
          setLoading(false);
        }

        public void contentReceived(Content c) {
          Logger.info("ContentReceived");
          Logger.info("c.getId" + c.getId());
          Logger.info("Purchased complete" + purchaseComplete);
          // A PurchasedContent copy is built only after a completed purchase. The downloaded and
          // on-device flags follow purchaseComplete.
          Content child = purchaseComplete ? new PurchasedContent()
          : new Content();
          child.setId(c.getId());
          child.setThumbnailURL(c.getThumbnailURL());
          child.setContentType(c.getContentType());
          child.setRating(c.getRating());
          child.setAgeRating(c.getAgeRating());
          child.setDownloaded(purchaseComplete);
          child.setPurchased(c.isPurchased());
          child.setName(c.getName());
          child.setIsOnDevice(purchaseComplete);
          child.setUserRating(c.getUserRating());
          child.setPublisher(c.getPublisher());
          child.setContentNetworkUsage(c.getContentNetworkUsage());
          child.setContentType(c.getContentType());
          child.setLocator(c.getLocator());

          if (HornbillApplication.getServerType() == 1) {
            // Copies the server's pricing id into the current option when its label or display
            // matches. With several matches, the last one wins.
            for (int i = 0; i < c.getNumberOfPurchaseOptions(); i++) {
              if (c.getPurchaseOption(i).getLabel().equals(
                  price.getLabel())
                  || c.getPurchaseOption(i).getDisplay().equals(
                      price.getDisplay())) {
                price.setPricingID(c.getPurchaseOption(i)
                    .getPricingID());

              }
            }
          }

          // Reached only after a completed purchase. The casts of c expect the server to return a
          // PurchasedContent.
          if (child instanceof PurchasedContent) {

            ((PurchasedContent) child).setCompatible(((PurchasedContent) c)
                .isCompatible());
            ((PurchasedContent) child).setVersion(HornbillPlatformAdapter
                .getInstance().getInstalledVersionNumber(child));
            ((PurchasedContent) child).setHistoryValid(((PurchasedContent) c)
                .isHistoryValid());
            ((PurchasedContent) child).setKeyword(((PurchasedContent) c)
                .getKeyword());
            ((PurchasedContent) child).setPurchaseDate(((PurchasedContent) c)
                .getPurchaseDate());
            ((PurchasedContent) child)
            .setIsPurchaseRequired(((PurchasedContent) c)
                .isPurchaseRequired());
            ((PurchasedContent) child).setSubscriptionCancelled(((PurchasedContent) c)
                .isSubscriptionCancelled());
            ((PurchasedContent) child).setFree(((PurchasedContent) c).isFree());
            // The old entry is removed before the fresh copy is added.
            application.getHistory().removeChild(
                (PurchasedContent) child);
            application.getHistory()
            .addToHistory(child);

          }
          // Set after the child was added to history, so it updates that same stored object.
          child.setPriceLine(c.getPriceLine());
          Logger.info("Downloaded after purchase " + content.isDownloaded());
          application.getHistory().setMenuState(null);
          // Clearing the flag and notifying under the lock releases purchaseWithoutBinary and the
          // Back handler's waiting thread.
          synchronized (addToHistoryLock) {
            operationInProgress = false;
            addToHistoryLock.notifyAll();
          }

        }
      }, (purchaseComplete ? historyContent : new Content()));

    } else {
      client.getHistoryByKeyword(content.getKeyword(),
          new ODPGetHistoryDataListener() {
        // Received history data is not used.
        public void historyDataReceived(HistoryData data) {
        }

        public void error(Throwable t) {
          HLogger.info("getHistoryByKeyword error returned.");
          setScreen(100);
          setLoading(false);
        }
      });
    }
  }

  /**
   * Fills the template with the install size, then the free space. Example: 3,145,728 required and
   * 524,288 free give "3.000 MB" and "512 KB".
   */
  private void updateRequiredSize() {
    String complete = HornbillUtils.substituteString(requiredSpaceMessage,
        '%', new String[] { formatBytes(installSpace, false),
        formatBytes(availableSpace, false) });
    requiredSpaceText.setText(complete);
  }

  /**
   * Handle event for the handler.
   * 
   * @param event
   *            HornbillEvent
   * @param origin
   *            node the event came from
   * @return boolean
   */
  public boolean handleEvent(Event event, Node origin) {
    boolean handled = false;
    System.out.println("Handled event called in purchase " + event.getType());
    // "No" on the advice of charge leaves the purchase by popping the state.
    if ("cancel".equals(event.getType())) {
      // aoc "No"
      application.popState();
      handled = true;
    } else if ("confirm".equals(event.getType())) {
      // aoc "Yes"
      this.startAuthorize();
      handled = true;
    } else if ("confirmAge".equals(event.getType())) {
      // Age confirmation leads to the advice of charge. Network and LBS confirmations lead to the
      // rating step, which itself falls through when there is no rating.
      setScreen(SCR_ADVICE_OF_CHARGE);
      handled = true;
    } else if ("confirmNetworkUsage".equals(event.getType())) {
      setScreen(SCR_MATURE_WARNING);
      handled = true;
    } else if ("confirmLBS".equals(event.getType())) {
      setScreen(SCR_MATURE_WARNING);
      handled = true;
    } else if ("retry".equals(event.getType())) {
      // Clears the running flag under the shared lock before restarting; startAuthorize sets it
      // again.
      synchronized (PurchaseState.addToHistoryLock) {
        operationInProgress = false;
      }
      this.startAuthorize();
      handled = true;
    } else if ("deleteTemp".equals(event.getType())) {
      // do not perform canceled rollback if we never started to download
      isDownloadUrlUsable = false;
      // With the transaction and the download-object route dropped, a later retry buys again
      // instead of reusing the old object, and any ProgressUpdater loop ends.
      activeTransaction = null;
      // COD, JAD and widget content skips the server rollback. All other content reports
      // downloadFailed.
      if (content.getContentType().equals("application/vnd.rim.cod")
          || content.isWidget()
          || content.getDownloadUrl().indexOf(".cod") != -1
          || content.getDownloadUrl().indexOf(".jad") != -1) {
        // for RIM COD we do not want to tell server to cancel
        // we just want to delete the temporary installer
      } else {
        // if there was a transaction, attempt to roll back progress.
        Transaction result = client.downloadFailed(content,
            new ODPDownloadFailedListener() {
          public void downloadFailedComplete() {
            HLogger
            .info("Download Failed Successful Completion for Cancel!");
          }

          public void error(Throwable t) {
            HLogger
            .info("DownloadFailed error returned for cancel...");
            PurchaseCache.PurchaseRecord item = new PurchaseCache.PurchaseRecord(
                content, price);
            PurchaseCache.getInstance().markForRemoval(item);
            installError(t);
          }
        }

            
            
        );
        Logger.info("Download failed" + result);
        // A null transaction means no rollback was sent. The purchase is then dropped from the
        // cache, the canceled screen is shown and the item is recorded in history as not
        // purchased.
        if (result == null) {
          // we were unable to roll back immediately.
          PurchaseCache.getInstance().remove(content);
          setScreen(SCR_DOWNLOAD_CANCELED);
          try {
            CatalogUIDispatcher.evict(content);
            addToHistory(false);
          } catch (Exception e1) {
            HLogger.info("Couldn't add canceled purchase to history.");
          }
        }
      }
      try {
        // The temporary installer is deleted in every case, and failures are ignored.
        hornbillPlatformAdapter.deleteTempInstallFile();
      } catch (Exception e1) {
        // ignore failure to delete the temporary file
      }
      handled = true;
    } else if ("MenuSelect".equals(event.getType())) {
      // Recomputes the space text from the values captured at construction and redraws. handled
      // stays false, so the caller also sees the event.
      this.updateRequiredSize();
      UiManager.requestRedraw();
    } else if ("runPurchase".equals(event.getType())) {
      // Launches the history copy, which addToHistory may have replaced, rather than this state's
      // own content object.
      Content updated = (Content) application.getHistory()
      .getChildById(content.getId().toString());
      if (updated != null) {
        HLogger.info("Running content: ", updated.getLocator());
        hornbillPlatformAdapter.launchContent(updated);
      }
      // A synthetic Back then goes through the same handler, so the current screen decides whether
      // the state is left.
      handleEvent(UiFactory.createEvent("Back"), null);
      handled = true;
    } else if ("Back".equals(event.getType())) {
      Logger.info("Screen is" + currentScreen.getScreenID());
      switch (currentScreen.getScreenID()) {
      case PurchaseState.SCR_DOWNLOADING:
        // Back during a download marks an operation running before cancel(), which clears it again
        // after eviction.
        operationInProgress = true;
        cancel();
        return true;
      case PurchaseState.SCR_INSTALLING:
      case PurchaseState.SCR_DELETING:
        // Back is ignored while installing or deleting.
        return true;
      case PurchaseState.SCR_COMPLETE:
      case PurchaseState.SCR_DOWNLOAD_CANCELED:
        // If history is still updating, a helper thread waits up to ten seconds on
        // addToHistoryLock, then reports an error or sends another Back; meanwhile loading shows
        // and the event counts as handled. With no operation running, these screens fall out of
        // the switch to the base handler.
        if (this.operationInProgress) {
          // update history is still in progress
          // wait up to ten seconds for this to complete,
          // then pop the state even if it hasn't...
          Runnable r = new Runnable() {
            public void run() {
              if (operationInProgress) {
                HLogger.info("Waiting for operationInProgress...");
                try {
                  synchronized (PurchaseState.addToHistoryLock) {
                    PurchaseState.addToHistoryLock.wait(10 * 1000); // wait a max
                    // of 10
                    // seconds
                  }
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }
              if (operationInProgress) {
                // giving up
                HLogger
                .warn("getHistoryByKeyword never returned! Giving up!");
                operationInProgress = false;
                installError(new Throwable(
                "getHistoryByKeyword failed to return!"));
              } else {
                HLogger.info("Sending Back event to roll back to ContentState.");
                // back up one more..
                setLoading(false);
                // This second Back arrives with operationInProgress false, so it reaches the base
                // handler.
                UiManager.sendEvent(UiFactory.createEvent("Back"), null);
              }
            }

          };

          new Thread(r).start();

          setLoading(true);
          return true;
        }
      }
      handled = super.handleEvent(event, origin);
    } else {
      if ("screenReady".equals(event.getType())) {
        // The rolling timer stops only once the advice of charge is shown and not loading.
        if (!loading) {
          int screenID = this.currentScreen.getScreenID();

          if (screenID == PurchaseState.SCR_ADVICE_OF_CHARGE) {
            HLogger.stopRollingTimer();
          }
        }
      } else if ("selectDefaultWiFi".equals(event.getType())) {
        // If Wi-Fi is up after connecting, the flow restarts at the rating step. Otherwise the
        // purchase is abandoned by popping the state.
        platformAdapter.connectWiFi();
        if (platformAdapter.hasWiFi()) {
          setScreen(SCR_MATURE_WARNING);
        } else {
          HLogger.warn("Unable to connect to default Wi-Fi.");
          this.application.popState();
        }
      } else if ("selectAnyWiFi".equals(event.getType())) {
    	  // Connecting to any network returns with no screen change. resume moves on once Wi-Fi is
    	  // present.
    	  platformAdapter.connectWiFi();
    	  return true;
      }
      handled = super.handleEvent(event, origin);
    }
    return handled;
  }

  public int getStateID() {
    return -5;
  }

  // ////////////////////////////////////////////////////////////////
  // //////// INSTALLATION

  private synchronized void cancel() {
    // Waits in 500 ms steps, up to 50 times (about 25 seconds), while more than 4 cancellations
    // are counted, then goes on regardless.
    int tries = 0;
    // we use a synchronized dumb counter here because we can be called three
    // ways
    // (Install Cancel, cancel via key event, got Back event due to purchase
    // fail
    // voluntarily).
    while (cancelingTransactions > 4 && tries < 50) {
      tries++;
      synchronized (cancelingTransactionLock) {
        try {
          // wait up to half a second while we give remaining cancel attempts
          // a chance to complete
          cancelingTransactionLock.wait(500);
        } catch (InterruptedException e1) {
          // whocares
        }
      }
    }
    try {
      // Only an existing transaction is canceled. The counter is raised around the cancel call and
      // waiters are notified afterwards. Setting the field to null also ends any ProgressUpdater
      // loop.
      if (activeTransaction != null) {
        cancelingTransactions++;
        try {
          activeTransaction.cancel();
        } catch (Exception e1) {
          HLogger.error("Error canceling purchase transaction!", e1);
        }

        activeTransaction = null;
        cancelingTransactions--;
        synchronized (cancelingTransactionLock) {
          cancelingTransactionLock.notifyAll();
        }
      }
    } catch (Exception e1) {
      HLogger.error("Exception canceling purchase transaction!", e1);
    }

    // cancels in-progress xaction
    hornbillPlatformAdapter.cancelInstall();
    HLogger.info("About to call downloadFailed for cancel...");

    // Cache removal, the canceled screen and eviction happen for every cancel, before the server
    // is told anything.
    PurchaseCache.getInstance().remove(content);
    setScreen(SCR_DOWNLOAD_CANCELED);

    try {
      CatalogUIDispatcher.evict(content);
      // Clears the running flag only if evict did not throw.
      this.operationInProgress = false;
    } catch (Exception e1) {
      // do nothing and keep going
      HLogger.info("Couldn't add canceled purchase to history.");
    }

    // Here only COD, JAD and widget content reports downloadFailed, the reverse of the split in
    // the deleteTemp handler. A null result falls back to recording the item in history as not
    // purchased.
    if (content.getContentType().equals("application/vnd.rim.cod")
        || content.isWidget()
        || (content.getDownloadUrl() != null && (content.getDownloadUrl().indexOf(".cod") != -1
        || content.getDownloadUrl().indexOf(".jad") != -1))) {
      // for RIM COD we want to tell server to cancel
      Transaction result = client.downloadFailed(content,
          new ODPDownloadFailedListener() {
        public void downloadFailedComplete() {
          HLogger.info("Download Failed Successful Completion for Cancel!");
        }

        public void error(Throwable t) {
          HLogger.info("DownloadFailed error returned for cancel...");
          installError(t);
        }
      });
      Logger.info("Download failed" + result);
      if (result == null) {
        // we were unable to roll back immediately.
        PurchaseCache.getInstance().remove(content);
        setScreen(SCR_DOWNLOAD_CANCELED);

        try {
          CatalogUIDispatcher.evict(content);
          addToHistory(false);
        } catch (Exception e1) {
          HLogger.info("Couldn't add canceled purchase to history.");
        }
      }
    }
  }

  /**
   * Same as the two-argument form with the MB-only flag off.
   */
  private String formatBytes(long bytes) {
    return formatBytes(bytes, false);
  }

  /**
   * Below 1024 the result is bytes, and below 1 MiB it is whole KB, truncated. Otherwise it is MB
   * with a fraction in thousandths of a MiB. Example: 1,572,864 is 1 MB plus 524,288, which is 500
   * thousandths, so "1.500 MB". With mb true, 2048 gives "0.001 MB".
   */
  private String formatBytes(long bytes, boolean mb) {
    if (!mb) {
      if (bytes < 1024) {
        return bytes + " bytes";
      } else if (bytes < (1024 * 1024)) {
        return (bytes / 1024) + " KB";
      }
    }
    int megs1kBlocks = (int) (bytes / (1024 * 1024));
    int megs1Blocks = (int) (bytes - (megs1kBlocks * 1024 * 1024));
    // The remainder in thousandths, truncated. Example: 1,424 bytes over 1 MiB gives 1424000 /
    // 1048576 = 1.
    int mbRemainder = (megs1Blocks * 1000) / (1024 * 1024);
    String decimal = ".";
    // Zero-pads to three digits: 1 becomes ".001" and 50 becomes ".050".
    if (mbRemainder < 10) {
      decimal += "00";
    } else if (mbRemainder < 100) {
      decimal += "0";
    }
    return megs1kBlocks + decimal + mbRemainder + " MB";
  }

  // ////////////////////////////////////////////////////////////////
  // //////// INSTALLATION CALLBACK

  public void installStarting(int stage) {
    installStage = stage;
    // Stages 1 to 3 show the downloading screen and stages 4 and 5 the installing screen. Any
    // other stage only redraws.
    switch (stage) {
    case 1:
    case 2:
    case 3:
      setScreen(SCR_DOWNLOADING);
      break;
    case 4:
    case 5:
      // Download timing ends when the install stage begins.
      HLogger.stopTiming("Download", 5, content.getId());
      HLogger.info("Size of downloaded app: " + content.getSize());
      setScreen(SCR_INSTALLING);
      break;
    default:
      // for now we just draw everything
      setDrawAll();
      repaint();
    }
  }

  /**
   * Updates the bar and the percentage for values from 1 to 100, and enables cancel on the first
   * accepted update.
   */
  public void installProgress(int percent) {
    // *** work around java.lang.Exception: Invalid progress percentage ***
    // on BlackBerry devices where callbacks come asynchronously from the
    // FILE_IO thread
    int currentWidth = progressBar.getW();
    // DO NOT UPDATE IF THE CURRENT WIDTH MATCHES THE REQUESTED WIDTH! doing
    // so creates a bug in which the width in % is wiped and set to px.

    // also, an issue was discovered in which the Java RIM ends up
    // reporting a 0 at the end of the download (?)
    if (percent == currentWidth || percent > 100 || percent < 1) {
      // Ignored when equal to the current width, above 100 or below 1. For example, 0 and 101 are
      // both dropped.
      return;
    }

    // set width and percentage readout
    progressBar.setW(percent + "%");
    progressText.setText(percent + "%");

    // Because the flag is static and reset by the constructor, only the first accepted update
    // after construction enables the button.
    if (!PurchaseState.activeSet) {
      // enable cancel active set, AFTER purchase/authorization process
      // begins
      this.cancelButton.setActive(1);
      PurchaseState.activeSet = true;
    }
    repaint();
  }

  /**
   * Stage comes first: stages 1 to 3 always show the download error. Later stages map in order: an
   * IOException whose message mentions file or File gives the SD card error, a running operation
   * gives screen 102, ALU code 501 gives the purchase error, and anything else goes to
   * showErrorFor.
   */
  public void installError(Throwable t) {
    Logger.info("Install stage" + installStage);
    if ((installStage == 2)
        || (installStage == 1)
        || (installStage == 3)) {
      Logger.info("Showing download error in install error");
      setScreen(SCR_DOWNLOAD_ERROR);

    } else {
      // Example: an IOException "File not found" at stage 4 shows the SD card error.
      if (t instanceof IOException && t.getMessage() != null
          && (t.getMessage().indexOf("file") != -1 || t.getMessage()
              .indexOf("File") != -1)) {
        setScreen(SCR_SDCARD_ERROR);
      } else if (operationInProgress) {
        HLogger.info("Showing cancellation error.");
        setScreen(102);

      } else if (t instanceof ALUClientException) {
        if (((ALUClientException) t).getErrorCode() == 501) {
          setScreen(SCR_PURCHASE_ERROR);
        } else {
          showErrorFor(t);
        }
      } else {
        showErrorFor(t);
      }
    }
    UiManager.requestRedraw();
    setLoading(false);
  }

  /**
   * Releases a binary purchase waiting on deliveryCompleteMutex, then records usage, refreshes the
   * update indicator, evicts the cached catalog entry, adds the item to history, removes any
   * bookmark and shows completion.
   */
  public void installComplete() {
    Logger.info("Install complete" + content.getId());
    synchronized (deliveryCompleteMutex) {
      deliveryComplete = true;
      // notify wakes a single thread waiting on the mutex.
      deliveryCompleteMutex.notify();
    }
    // The installed-app list is reloaded on the next showNotify or resume.
    refreshInstalledApps = true;
    UsageTracker.getInstance().recordPurchase(content.getId());
    application.refreshUpdatesIndicator();
    CatalogUIDispatcher.evict(content);

    try {
      addToHistory(true);
    } catch (Exception e) {
      HLogger
      .error("Caught exception adding " + content.getName() + " to history.");
    }
    deleteBookmark(content);
    setScreen(SCR_COMPLETE);
    UiManager.requestRedraw();
  }

  /**
   * Only a bookmark already found locally is deleted. A new Bookmark built from the content is
   * removed locally at once and on the server from a separate thread, whose result is only logged.
   */
  private void deleteBookmark(Content content) {
    Bookmarks bookmarks = application.getBookmarks();
    if (bookmarks != null) {
      if (bookmarks.getBookmark(content) == null) {
        Logger.info("Bookmark not found");
      } else {
        final Bookmark bookmark = new Bookmark();
        bookmark.setFromContent(content);
        if (bookmark != null) {    
          bookmarks.deleteBookmark(bookmark);
          new Thread() {
            public void run() {
              client.deleteBookmark(new ODPDeleteBookmarkListener() {
                public void bookmarkDeleted() {
                  HLogger.info("Deleted bookmark " + bookmark.getText());
                }

                public void error(Throwable t) {
                  HLogger.error("Unable to delete bookmark "
                      + bookmark.getText());
                }
              }, bookmark);
            }
          }.start();
        }
      }
    }
  }

  public void resume() {
    super.resume();
    // On Android the app comes back from the installer through resume, not showNotify.
    if (refreshInstalledApps) {
      hornbillPlatformAdapter.reloadInstalledApps();
      refreshInstalledApps = false;
    }

    if (currentScreen != null) {
      int screenID = currentScreen.getScreenID();

      // Coming back from Wi-Fi settings with Wi-Fi now connected continues to the rating step.
      // Without Wi-Fi the prompt stays.
      if (screenID == PurchaseState.SCR_WIFI_PROMPT
          || screenID == PurchaseState.SCR_WIFI_PROMPT_DEFAULT
          || screenID == PurchaseState.SCR_WIFI_BLOCK) {
        if (platformAdapter.hasWiFi()) {
          setScreen(SCR_MATURE_WARNING);
        }
      }
    }
  }

  /**
   * Polls download progress on its own thread while a transaction exists and the downloading
   * screen is shown. Any other screen, or a null transaction, ends it. Each pass reads the state's
   * current activeTransaction, not the one passed in.
   */
  private class ProgressUpdater implements Runnable {
    private Transaction acquirer;
    private int pollInterval;
    private int ignoreGreaterThan;

    public ProgressUpdater(Transaction acquirer, int pollInterval,
        int ignoreGreaterThan) {
      this.acquirer = acquirer;
      this.pollInterval = pollInterval;
      this.ignoreGreaterThan = ignoreGreaterThan;
    }

    public void run() {
      while (PurchaseState.this.activeTransaction != null
          && currentScreen != null
          && currentScreen.getScreenID() == SCR_DOWNLOADING) {
        float progress = PurchaseState.this.client
        .getDownloadProgress(PurchaseState.this.activeTransaction);
        // A reading is shown only when it is at least 0, below 100 and below ignoreGreaterThan;
        // the first nonzero reading also stops the rolling timer. Example: with a limit of 100, a
        // reading of 42.7 shows 42%.
        if (progress < ignoreGreaterThan && progress >= 0 && progress < 100) {
          // ceilings, weird mutability issues
          installProgress((int) progress);
          if (progress > 0) {
            HLogger.stopRollingTimer();
          }
        }
        // wait for a bit
        Utils.sleep(pollInterval);
      }
    }
  }
}
