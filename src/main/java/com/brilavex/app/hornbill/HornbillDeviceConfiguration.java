/*
 * Holds the app's tunable settings as static fields with built-in defaults. At startup,
 * loadAppProperties overwrites some of them from delegate properties and bundled images. Later,
 * parseConfigData overwrites others from a key/value configuration string. Most setters only store
 * a value, but setCacheValidIntervalMinutes also reinitializes the shared HornbillCache, and
 * parseConfigData writes alternate server URLs into Preferences and persists them. Every field is
 * static and shared by all callers, with no synchronization. Because loadAppProperties ends by
 * resetting origin, any origin set before it runs is lost.
 */
package com.brilavex.app.hornbill;

import com.brilavex.app.hornbill.cache.HornbillCache;
import com.brilavex.common.app.ApplicationDelegate;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;

import java.io.InputStream;

/**
 * All members are static, so the class is used without instances and each value is global to the
 * process.
 */
public class HornbillDeviceConfiguration extends DeviceConfiguration {

  public static final String DEVELOPMENT_ALU_SERVER_URL = "http://localhost:8080/Proxy/beta";
  public static final String DEVELOPMENT_SECURE_SERVER_URL = "http://proxy.example/CDSProxy/servlet/com.sun.cds.proxy.servlet.CDSProxyListenerServlet";
  public static final String DEVELOPMENT_SERVER_URL = "http://localhost:8123/";
  public static final String ORIGIN_DEFAULT = "ODP";
  public static final String PROMOTIONAL_CATEGORY_NAME = "CAROUSEL";

  /**
   * Only parseConfigData sets this true, when an ODPURL key is present; a later config without
   * that key leaves it true.
   */
  private static boolean externalSelfUpgrade;
  private static String externalUpgradeURL;
  /**
   * Stays null until loadAppProperties or setOrigin runs.
   */
  private static String origin;

  /**
   * Replaced by the delegate's files path, or a path under it, in loadAppProperties.
   */
  private static String fileStorageRoot = "file:///root1";
  private static boolean showDebugHUD = false;
  private static boolean testMode = false;
  private static long imageCeiling = 0L;
  private static long imageFloor = 0L;
  /**
   * Stays 10 when the star image cannot be read or decoded.
   */
  private static int starImageWidth = 10;
  private static int previewMaxW = 360;
  private static int previewMaxH = 260;
  /**
   * Turned on only when the bundled default ad image decodes successfully.
   */
  private static boolean showAds = false;
  /**
   * The 340x60 default stays in effect when the ad image is missing or fails to decode, matching
   * the logged message.
   */
  private static int adMaxW = 340;
  private static int adMaxH = 60;
  private static int itemFetchBatchsize = 50;
  private static int iconFetchBatchsize = 15;
  private static int iconFetchPredelay = 750;
  /**
   * As an int, 0xffffffff has every bit set and equals -1.
   */
  private static int previewImageMask = 0xffffffff;
  private static int previewImageBatchSize = 1;
  private static int previewImageSizeScale = 65536;
  private static int previewImageSizeMaxDimension = 100000;
  private static int odpCatalogID = 1015;
  private static int searchHistoryLimit = 10;
  /**
   * 1440 minutes is 24 hours; the setter converts it to milliseconds for the cache.
   */
  private static long cacheValidIntervalMinutes = 1440L;
  private static String loggerUploadURL = "http://logs.example/upload/logdata.php";
  private static boolean cacheInMemory = true;
  private static boolean logTiming = true;
  private static boolean multiplePrices = true;
  private static String minimumODPVersion = "0";
  private static String latestODPVersion = "0";
  private static boolean odpUpdateAvailable = false;
  private static boolean hasShownODPUpdateDialog = false;
  private static boolean hasCheckedWiFiPrompt = false;
  private static boolean licenseMode = false;
  private static boolean forceCloud = false;
  /**
   * 30 * 1000 gives 30000 milliseconds.
   */
  private static int defaultAdDisplayTimeMS = 30 * 1000;
  private static String promotionalCategoryName = PROMOTIONAL_CATEGORY_NAME;
  private static int addressBookLimit = 200;

  // 60MB and 10MB
  private static long wifiSizeThreshold = 60 * 1024 * 1024;
  /**
   * Both products are computed in int arithmetic and then widened to long: 10485760 here and
   * 62914560 above. Both fit below Integer.MAX_VALUE, but a multiplier of 2048 or more megabytes
   * would overflow before the widening.
   */
  private static long wifiMinSizeThreshold = 10 * 1024 * 1024;

  /**
   * The files directory comes from HornbillApplication's delegate rather than the passed-in one;
   * every other property and resource is read through the passed delegate.
   */
  public static void loadAppProperties(ApplicationDelegate delegate) {

    // set our file storage root
    final String filesDir = HornbillApplication.getApplicationDelegate().getFilesPath();
    // Set first so the files directory stays the root whenever the fileStorageRoot property is
    // absent, empty or ignored.
    setFileStorageRoot(filesDir);

    String rootPath = delegate.getApplicationProperty("fileStorageRoot");
    // The property is appended only when at least one of the two paths lacks "///". For example,
    // filesDir "/data/files" with property "store" gives "/data/files/store". If both paths
    // contain "///", the property is ignored and the root stays at filesDir.
    if (rootPath != null && rootPath.length() > 0) {
      if (rootPath.indexOf("///") == -1 || filesDir.indexOf("///") == -1) {
        rootPath = filesDir + "/" + rootPath;
        setFileStorageRoot(rootPath);
      }
    }

    // set the image ceiling and floor
    String str = delegate.getApplicationProperty("imageCeiling");
    if (str != null && str.length() > 0) {
      // Long.parseLong throws NumberFormatException on non-numeric text, and nothing here catches
      // it, so every later step of this method would be skipped.
      setImageCeiling(Long.parseLong(str));
    }

    str = delegate.getApplicationProperty("imageFloor");
    if (str != null && str.length() > 0) {
      setImageFloor(Long.parseLong(str));
    }

    // set the star image width
    InputStream in = null;
    // The star path is resolved through UiManager, while the ad image below tries two fixed paths
    // instead.
    String fullpath = UiManager.getResourcePath("/res/Star.png");
    in = delegate.getClass().getResourceAsStream(fullpath);
    if (in != null) {
      try {
        // The image is decoded only to learn its width; if createImage returns null, the width
        // keeps its previous value.
        GImage img = GFactory.createImage(in);
        if (img != null) {
          setStarImageWidth(img.getWidth());
        }
      } catch (Exception ex) {
        HLogger.error("Could not find star image!  Ratings will not display properly.");
      } finally {
        // The stream is closed whether or not decoding worked, and close failures are swallowed so
        // they cannot abort loading.
        try {
          in.close();
        } catch (Exception e) {
        }
      }
    } else {
      HLogger.error("Could not find star image!  Ratings will not display properly.");
    }  // end if in!=null

    // set the ad dimensions from the default ad image
    in = delegate.getClass().getResourceAsStream("/res/ad_default.png");
    // The second lookup covers builds where resources sit under an assets folder.
    if (in == null) {
      in = delegate.getClass().getResourceAsStream("/assets/res/ad_default.png");
    }
    if (in != null) {
      // PRN: need something better to give us image dimesions without actually reading the file
      try {
        GImage img = GFactory.createImage(in);
        if (img != null) {
          setAdMaxW(img.getWidth());
          setAdMaxH(img.getHeight());

          // Ads are enabled only after both dimensions have been taken from the image, so showAds
          // never pairs with the 340x60 defaults by this path.
          showAds = true;
        } // end if img!=null
      } catch (Exception ex) {
        HLogger.error("Could not find ad image!  Using default of 340x60.");
      } finally {
        try {
          in.close();
        } catch (Exception e) {
        }
      }

    } // end if in!=null

    // get multiple prices display parameter
    str = delegate.getApplicationProperty("multiplePrices");
    if (str != null && str.length() > 0) {
      // Any value other than exactly "true" (case-sensitive) turns multiple prices off.
      setMultiplePrices("true".equals(str));
    }

    // get logger url
    str = delegate.getApplicationProperty("loggerUploadURL");
    if (str != null && str.length() > 0) {
      setLoggerUploadURL(str);
    }

    // These parameters are always true for the simulator case
    if (isSimulator()) {
      // This only forces timing on; outside the simulator, logTiming keeps its current value.
      setLogTiming(true);
    }

    // initialize origin to default
    setOrigin(ORIGIN_DEFAULT);

  }

  public static boolean isLogTiming() {
    return logTiming;
  }

  public static void setLogTiming(boolean logTiming) {
    HornbillDeviceConfiguration.logTiming = logTiming;
  }

  public static boolean isForceCloud() {
    return forceCloud;
  }

  public static void setForceCloud(boolean forceCloud) {
    HornbillDeviceConfiguration.forceCloud = forceCloud;
  }

  public static boolean isCacheInMemory() {
    return cacheInMemory;
  }

  public static void setCacheInMemory(boolean cacheInMemory) {
    HornbillDeviceConfiguration.cacheInMemory = cacheInMemory;
  }

  public static int getStarImageWidth() {
    return starImageWidth;
  }

  public static void setStarImageWidth(int starImageWidth) {
    HornbillDeviceConfiguration.starImageWidth = starImageWidth;
  }

  public static int getAdMaxH() {
    return adMaxH;
  }

  public static void setAdMaxH(int adMaxH) {
    HornbillDeviceConfiguration.adMaxH = adMaxH;
  }

  public static int getAdMaxW() {
    return adMaxW;
  }

  public static void setAdMaxW(int adMaxW) {
    HornbillDeviceConfiguration.adMaxW = adMaxW;
  }

  public static void setFileStorageRoot(String root) {
    fileStorageRoot = root;
  }

  public static String getFileStorageRoot() {
    return fileStorageRoot;
  }

  /**
   * The getter name matches the field name; Java allows a method and a field to share a name.
   */
  public static boolean showDebugHUD() {
    return showDebugHUD;
  }

  public static void setShowDebugHUD(boolean showDebugHUD) {
    HornbillDeviceConfiguration.showDebugHUD = showDebugHUD;
  }

  public static boolean isTestMode() {
    return testMode;
  }

  public static void setTestMode(boolean testMode) {
    HornbillDeviceConfiguration.testMode = testMode;
  }

  public static long getImageCeiling() {
    return imageCeiling;
  }

  public static void setImageCeiling(long imageCeiling) {
    HornbillDeviceConfiguration.imageCeiling = imageCeiling;
  }

  public static long getImageFloor() {
    return imageFloor;
  }

  public static void setImageFloor(long imageFloor) {
    HornbillDeviceConfiguration.imageFloor = imageFloor;
  }

  public static int getIconFetchBatchsize() {
    return iconFetchBatchsize;
  }

  public static void setIconFetchBatchsize(int iconFetchBatchsize) {
    HornbillDeviceConfiguration.iconFetchBatchsize = iconFetchBatchsize;
  }

  public static int getIconFetchPredelay() {
    return iconFetchPredelay;
  }

  public static void setIconFetchPredelay(int iconFetchPredelay) {
    HornbillDeviceConfiguration.iconFetchPredelay = iconFetchPredelay;
  }

  public static int getItemFetchBatchsize() {
    return itemFetchBatchsize;
  }

  public static void setItemFetchBatchsize(int itemFetchBatchsize) {
    HornbillDeviceConfiguration.itemFetchBatchsize = itemFetchBatchsize;
  }

  public static int getPreviewImageMask() {
    return previewImageMask;
  }

  public static void setPreviewImageMask(int previewImageMask) {
    HornbillDeviceConfiguration.previewImageMask = previewImageMask;
  }

  public static int getPreviewImageBatchSize() {
    return previewImageBatchSize;
  }

  public static void setPreviewImageBatchSize(int previewImageBatchSize) {
    HornbillDeviceConfiguration.previewImageBatchSize = previewImageBatchSize;
  }

  public static int getPreviewImageSizeMaxDimension() {
    return previewImageSizeMaxDimension;
  }

  public static void setPreviewImageSizeMaxDimension(int previewImageSizeMaxDimension) {
    HornbillDeviceConfiguration.previewImageSizeMaxDimension = previewImageSizeMaxDimension;
  }

  public static int getPreviewImageSizeScale() {
    return previewImageSizeScale;
  }

  public static void setPreviewImageSizeScale(int previewImageSizeScale) {
    HornbillDeviceConfiguration.previewImageSizeScale = previewImageSizeScale;
  }

  public static long getCacheValidIntervalMinutes() {
    return cacheValidIntervalMinutes;
  }

  /**
   * The cache is reinitialized on every call, even when the value has not changed.
   */
  public static void setCacheValidIntervalMinutes(long cacheValidIntervalMinutes) {

    HornbillDeviceConfiguration.cacheValidIntervalMinutes = cacheValidIntervalMinutes;

    HornbillCache cache = HornbillCache.getInstance();

    // Zero wipes the catalog cache first, so initialize then starts from an empty catalog with a
    // zero-length interval.
    if (cacheValidIntervalMinutes == 0L)
      cache.wipeCatalogCache();

    // The multiplication runs in long because the parameter is long. For example, 1440 minutes
    // gives 60 * 1440 * 1000 = 86400000 ms.
    cache.initialize(60L * cacheValidIntervalMinutes * 1000L, 0L);
    cache.runTasks();
  }

  public static int getPreviewMaxH() {
    return previewMaxH;
  }

  public static void setPreviewMaxH(int previewMaxH) {
    HornbillDeviceConfiguration.previewMaxH = previewMaxH;
  }

  public static int getPreviewMaxW() {
    return previewMaxW;
  }

  public static void setPreviewMaxW(int previewMaxW) {
    HornbillDeviceConfiguration.previewMaxW = previewMaxW;
  }

  public static int getSearchHistoryLimit() {
    return searchHistoryLimit;
  }

  public static void setSearchHistoryLimit(int searchHistoryLimit) {
    HornbillDeviceConfiguration.searchHistoryLimit = searchHistoryLimit;
  }

  public static boolean displaysMultiplePrices() {
    return multiplePrices;
  }

  public static void setMultiplePrices(boolean multiplePrices) {
    HornbillDeviceConfiguration.multiplePrices = multiplePrices;
  }

  public static String getLoggerUploadURL() {
    return loggerUploadURL;
  }

  public static void setLoggerUploadURL(String loggerUploadURL) {
    HornbillDeviceConfiguration.loggerUploadURL = loggerUploadURL;
  }

  public static String getLatestODPVersion() {
    return latestODPVersion;
  }

  public static void setLatestODPVersion(String latestODPVersion) {
    HornbillDeviceConfiguration.latestODPVersion = latestODPVersion;
  }

  public static String getMinimumODPVersion() {
    return minimumODPVersion;
  }

  public static void setMinimumODPVersion(String minimumODPVersion) {
    HornbillDeviceConfiguration.minimumODPVersion = minimumODPVersion;
  }

  public static boolean getHasShownODPUpdateDialog() {
    return hasShownODPUpdateDialog;
  }

  /**
   * This is a plain flag; nothing here resets it, so it keeps its value until the setter is called
   * again.
   */
  public static void setHasShownODPUpdateDialog(boolean shown) {
    hasShownODPUpdateDialog = shown;
  }

  public static boolean hasCheckedWiFiPrompt() {
    return hasCheckedWiFiPrompt;
  }

  public static void setHasCheckedWiFiPrompt(boolean hasCheckedWiFiPrompt) {
    HornbillDeviceConfiguration.hasCheckedWiFiPrompt = hasCheckedWiFiPrompt;
  }

  public static boolean isODPUpdateAvailable() {
    return odpUpdateAvailable;
  }

  public static void setODPUpdateAvailable(boolean available) {
    odpUpdateAvailable = available;
  }

  public static int getOdpCatalogID() {
    return odpCatalogID;
  }

  public static void setOdpCatalogID(int odpCatalogID) {
    HornbillDeviceConfiguration.odpCatalogID = odpCatalogID;
  }

  public static boolean isLicenseMode() {
    return licenseMode;
  }

  public static void setLicenseMode(boolean licenseMode) {
    HornbillDeviceConfiguration.licenseMode = licenseMode;
  }

  public static int getDefaultAdDisplayTimeMS() {
    return defaultAdDisplayTimeMS;
  }

  public static void setDefaultAdDisplayTimeMS(int defaultAdDisplayTimeMS) {
    HornbillDeviceConfiguration.defaultAdDisplayTimeMS = defaultAdDisplayTimeMS;
  }

  public static void setPromotionalCategory(String name) {
    promotionalCategoryName = name;
  }

  /**
   * This is a prefix match: with the default "CAROUSEL", "CAROUSEL_TOP" matches and "TOP_CAROUSEL"
   * does not. A null argument returns false. A stored name set to null through
   * setPromotionalCategory would throw here, and an empty stored name matches every non-null name.
   */
  public static boolean isPromotionalCategory(String name) {
    return name != null && name.startsWith(promotionalCategoryName);
  }

  public static boolean isExternalSelfUpgrade() {
    return externalSelfUpgrade;
  }

  public static void setExternalSelfUpgrade(boolean externalSelfUpgrade) {
    HornbillDeviceConfiguration.externalSelfUpgrade = externalSelfUpgrade;
  }

  public static String getExternalUpgradeURL() {
    return externalUpgradeURL;
  }

  public static void setExternalUpgradeURL(String externalUpgradeURL) {
    HornbillDeviceConfiguration.externalUpgradeURL = externalUpgradeURL;
  }

  public static int getAddressBookLimit() {
    return addressBookLimit;
  }

  public static void setAddressBookLimit(int addressBookLimit) {
    HornbillDeviceConfiguration.addressBookLimit = addressBookLimit;
  }

  public static long getWifiSizeThreshold() {
    return wifiSizeThreshold;
  }

  public static long getWifiMinSizeThreshold() {
    return wifiMinSizeThreshold;
  }

  public static void setWifiSizeThreshold(long wifiSizeThreshold) {
    HornbillDeviceConfiguration.wifiSizeThreshold = wifiSizeThreshold;
  }

  public static void setWifiMinSizeThreshold(long wifiMinSizeThreshold) {
    HornbillDeviceConfiguration.wifiMinSizeThreshold = wifiMinSizeThreshold;
  }

  /**
   * True only if the ad image decoded in loadAppProperties or setShowAds turned it on.
   */
  public static boolean showAds() {
    return showAds;

  }

  public static void setShowAds(boolean showAds) {
    HornbillDeviceConfiguration.showAds = showAds;
  }

  public static String getOrigin() {
    return origin;
  }

  public static void setOrigin(String origin) {
    HornbillDeviceConfiguration.origin = origin;
  }

  // parses decimal values, or hexadecimal ones with a 0x/0X prefix
  private static int parseInt(String intValue) {
    if (intValue.startsWith("0x") || intValue.startsWith("0X")) {
      return (int) Long.parseLong(intValue.substring(2), 16);
    } else {
      return Integer.parseInt(intValue);
    }
  }

  public static void parseConfigData(String in) {
    // A null section is passed through to Utils.loadString for every key.
    parseConfigData(in, null);
  }

  /**
   * Each key is read through Utils.loadString, and a missing or empty value leaves the current
   * setting alone. A parse failure throws NumberFormatException out of this method, skipping all
   * later keys, the alternate server URLs and the persist call.
   */
  public static void parseConfigData(String in, String section) {

    String val;

    // Try to read and parse each parameter, and set it in the static
    // variable if we have valid data.  Otherwise, if we can't
    // find passed in data, we'll stick with the current value.
    val = Utils.loadString(in, "ItemFetchBatchsize", section);
    if (val != null && val.length() > 0)
      setItemFetchBatchsize(parseInt(val));

    val = Utils.loadString(in, "IconFetchBatchsize", section);
    if (val != null && val.length() > 0)
      setIconFetchBatchsize(parseInt(val));

    val = Utils.loadString(in, "IconFetchPredelay", section);
    if (val != null && val.length() > 0)
      setIconFetchPredelay(parseInt(val));

    val = Utils.loadString(in, "PreviewImageMask", section);
    if (val != null && val.length() > 0)
      setPreviewImageMask(parseInt(val));

    val = Utils.loadString(in, "PreviewImageBatchSize", section);
    if (val != null && val.length() > 0)
      setPreviewImageBatchSize(parseInt(val));

    val = Utils.loadString(in, "PreviewImageSizeScale", section);
    if (val != null && val.length() > 0)
      setPreviewImageSizeScale(parseInt(val));

    val = Utils.loadString(in, "PreviewImageSizeMaxDimension", section);
    if (val != null && val.length() > 0)
      setPreviewImageSizeMaxDimension(parseInt(val));

    val = Utils.loadString(in, "CacheValidIntervalMinutes", section);
    // Going through the setter means the shared cache is reinitialized every time this key is
    // present, and a value of 0 wipes the catalog.
    if (val != null && val.length() > 0)
      setCacheValidIntervalMinutes(parseInt(val));

    val = Utils.loadString(in, "AddressBookLimit", section);
    if (val != null && val.length() > 0)
      setAddressBookLimit(parseInt(val));

    val = Utils.loadString(in, "MinimumODP", section);
    if (val != null && val.length() > 0)
      setMinimumODPVersion(val);

    val = Utils.loadString(in, "ODPURL", section);
    // The URL and the external-upgrade flag are set together. The flag is assigned directly and is
    // never cleared by a later config.
    if (val != null && val.length() > 0) {
      setExternalUpgradeURL(val);
      externalSelfUpgrade = true;
    }

    val = Utils.loadString(in, "LatestODP", section);
    if (val != null && val.length() > 0)
      setLatestODPVersion(val);

    val = Utils.loadString(in, "DefaultAdDisplayTimeMS", section);
    if (val != null && val.length() > 0)
      setDefaultAdDisplayTimeMS(parseInt(val));

    val = Utils.loadString(in, "PromoCategoryName", section);
    // This assigns the field directly, with the same effect as setPromotionalCategory.
    if (val != null && val.length() > 0)
      promotionalCategoryName = val;

    val = Utils.loadString(in, "WiFiThreshold", section);
    // This uses Long.parseLong, so unlike the int settings above, a 0x hex prefix is rejected with
    // NumberFormatException.
    if (val != null && val.length() > 0)
      setWifiSizeThreshold(Long.parseLong(val));

    Preferences p = Preferences.getInstance();
    final int NUM_ALT_SERVERS = 10;
    // Indices run from 1 to 10 and stop at the first missing AlternateVDSURL. For example, if keys
    // 1 and 2 are present and 3 is absent, key 4 is ignored even if present.
    for (int i = 1; i <= NUM_ALT_SERVERS; i++) {
      val = Utils.loadString(in, "AlternateVDSURL" + i, section);
      if (val != null && val.length() > 0) {
        p.setServerURL(val, i);
        // A secure URL is read only for an index that has a plain URL. A missing secure URL leaves
        // whatever Preferences already held for that index.
        val = Utils.loadString(in, "AlternateSecureVDSURL" + i, section);
        if (val != null && val.length() > 0) {
          p.setSecureServerURL(val, i);
        }
      } else {
        break;
      }
    }

    // Persist runs even when no alternate URLs were found.
    p.persist();
  }

}
