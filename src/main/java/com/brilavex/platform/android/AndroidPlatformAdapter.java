/*
 * Connects the platform-neutral PlatformAdapter calls to Android services: Wi-Fi and connectivity
 * state, telephony identifiers, launching other apps, browsing, email, temp files, HTTP
 * connections and the shared drawing canvas. One process-wide adapter is kept in the static
 * instance, which the constructor and startFromContext both repoint to the object being set up.
 * The constructor resolves an application context from the registered delegate and builds or
 * reuses the shared canvas and the file and record-store providers. start or startFromContext must
 * run before the Wi-Fi, telephony and launching calls, because it fills in the context and system
 * services those calls read. The MSISDN, ESN and IMEI getters return configured test values in
 * simulator builds that have them, and otherwise read the device, falling back to the test values
 * on failure.
 */
package com.brilavex.platform.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;

import com.brilavex.app.hornbill.HornbillActivity;
import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.common.app.ApplicationDelegate;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.canvas.DrawableArea;
import com.brilavex.common.content.InvocationProvider;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.io.File;
import com.brilavex.common.io.FileFactory;
import com.brilavex.common.io.FileProvider;
import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.io.RMSProvider;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.logger.LoggerCanvas;
import com.brilavex.common.ui.TextEntry;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.microedition.content.AndroidInvocationProvider;
import com.brilavex.microedition.io.Connector;
import com.brilavex.platform.android.viewWrappers.SharedCanvas;
import com.brilavex.platform.android.viewWrappers.SharedGameCanvas;
import com.brilavex.platform.android.viewWrappers.VideoViewWrapper;
import com.brilavex.platform.android.viewWrappers.ViewWrapper;
import com.brilavex.utils.MEID;
import com.pelvatix.vcast.apps.VCastAppsLicenseService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.sql.DataSource;

public class AndroidPlatformAdapter implements PlatformAdapter {

  /**
   * Created when the class loads, then reassigned by every constructor run and every
   * startFromContext call, so getInstance returns whichever adapter was set up last.
   */
  protected static AndroidPlatformAdapter instance = new AndroidPlatformAdapter();
   

  protected ClockworkApplication application;
  protected SharedCanvas sharedCanvas;
  
  /**
   * Both stay null until startFromContext runs; the Wi-Fi queries dereference them without checks.
   */
  private WifiManager wifi;
  private ConnectivityManager connectivity;
  
  /**
   * Set only by startFromContext; the constructor keeps its own local context for the canvas and
   * file provider.
   */
  protected Context context;
  
  /**
   * Null when the constructor found no application context, and getFileProvider then returns null.
   */
  protected AndroidFileProvider fileProvider;
  protected AndroidRMSProvider rmsProvider;
  
  private long freeDisk;

  /**
   * Passed as connectionType by the shorter open overloads.
   */
  protected int defaultConnectionType = 1;
  
  /**
   * Cached by getSplashImage after the first successful load.
   */
  private GImage splashImage;

  public  boolean hasConnection () {
    return true;
  }

  public boolean supportsWifi() {
    return true;
  }

  @Override
  public boolean wifiAvailable() {
    // Any non-empty scan list counts, even if none of those networks is configured on the device.
    List<ScanResult> seen = wifi.getScanResults();
    return ((seen!=null)&&(seen.size()>0));
        
  }

  @Override
  public boolean defaultWiFiAvailable() {

    List<ScanResult> seen = wifi.getScanResults();
    List<WifiConfiguration> configured = wifi.getConfiguredNetworks();

    // If either list is null or empty there is nothing to match, so the answer is false.
    if (seen == null || seen.size() == 0 || configured == null || configured.size() == 0) {
      return false;
    }
    
    for (WifiConfiguration configureItem : configured) {
      String configureID = configureItem.SSID;
      //if a 'seen' network also exists in the 'configured' networks list, we have a default.
      for (ScanResult seenItem : seen) {
        // Configured SSIDs are normally stored in double quotes while scan results are not, so
        // both the bare and the quoted form are compared; for example, a scanned HomeNet matches a
        // configured "HomeNet" with its quotes.
        if (seenItem.SSID != null && (seenItem.SSID.equals(configureID)
            || ("\"" + seenItem.SSID + "\"").equals(configureID))) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean hasWiFi() {

    boolean isWiFi = false;
    NetworkInfo info = connectivity.getActiveNetworkInfo();
    
    // Only an active, connected network of type Wi-Fi counts, and a nonzero IP address confirms an
    // address was assigned, so mobile data or a Wi-Fi link without an address yields false.
    if (info != null && info.isConnected()) {
      if (info.getType() == ConnectivityManager.TYPE_WIFI) {
        WifiInfo wifi_info = wifi.getConnectionInfo();

        if (wifi_info != null) {
          isWiFi = wifi_info.getIpAddress() != 0;
        }
      }
    }
    return isWiFi;
  }

  @Override
  public void connectWiFi() {
    if (hasWiFi() == false) {
      // Opens the system Wi-Fi picker only when not already on Wi-Fi; the user's choice is not
      // awaited.
      context.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
    }
    return;
  }

  /**
   * Reads the line number directly, without the phone-type check and test fallback that getMSISDN
   * applies.
   */
  public String getPhoneNumber () {
    TelephonyManager t = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    return t.getLine1Number();
  }

  public DataSource getDataSource(String s) {
    Logger.info("Using bad getDataSource!!");
    return null;
  }

  /**
   * Makes a fresh wrapper view (video-capable when vid is true), registers it as the static
   * internal view of SharedGameCanvas and points the wrapper's static sharedCanvas at this
   * adapter's canvas. sharedCanvas must already be a SharedGameCanvas, which the constructor
   * builds only for an activity delegate. The returned view is the shared canvas's own view, not
   * the new wrapper.
   */
  public View getNewClockworkView(boolean vid) {
    if (vid) {
      VideoViewWrapper vw = new VideoViewWrapper(context);
      SharedGameCanvas.internalView = vw;
      VideoViewWrapper.sharedCanvas = (SharedGameCanvas)sharedCanvas;
      vw.postInvalidate();
    } else {
    
      ViewWrapper vw = new ViewWrapper(context);
      SharedGameCanvas.internalView = vw;
      ViewWrapper.sharedCanvas = (SharedGameCanvas)sharedCanvas;
    }
    return sharedCanvas.getCanvas();
  }
  
  public AndroidPlatformAdapter() {
    instance = this;
    this.application = HornbillApplication.getInstance();
    Context c = null;
    // An activity delegate or a license-service delegate supplies the application context; any
    // other delegate, or none, leaves c null.
    ApplicationDelegate delegate = ClockworkApplication.getApplicationDelegate();
    if (delegate != null) {
      if (delegate instanceof HornbillActivity) {
        c = ((HornbillActivity) delegate).getApplicationContext();
      } else if (delegate instanceof VCastAppsLicenseService) {
        c = ((VCastAppsLicenseService) delegate).getApplicationContext();
      }
    }
    // Canvas setup runs only for an activity delegate. A new SharedGameCanvas and ViewWrapper are
    // made only when no canvas or wrapper exists yet; otherwise the canvas already linked to the
    // static wrapper is reused, so repeated construction shares one canvas.
    if (delegate instanceof HornbillActivity) {
      if (application != null && c != null && sharedCanvas == null && SharedGameCanvas.internalView == null) {
        sharedCanvas = new SharedGameCanvas(c);
        ViewWrapper vw = new ViewWrapper(c);
        SharedGameCanvas.internalView = vw;
        ViewWrapper.sharedCanvas = (SharedGameCanvas)sharedCanvas;
        // Focusable in both modes so the canvas can receive key and touch input.
        sharedCanvas.getCanvas().setFocusable(true);
        sharedCanvas.getCanvas().setFocusableInTouchMode(true);
      } else if (SharedGameCanvas.internalView != null) {
        sharedCanvas = ViewWrapper.sharedCanvas;
        ViewWrapper internalView = (ViewWrapper)SharedGameCanvas.internalView;
        sharedCanvas.getCanvas().setFocusable(true);
        sharedCanvas.getCanvas().setFocusableInTouchMode(true);
      }
    }
    this.freeDisk = 20000;
    
    if (c != null) {
      fileProvider = new AndroidFileProvider(c);
    }
    // The record-store provider needs no context, so it is created even when c is null.
    rmsProvider = new AndroidRMSProvider();
  }
  
  public static AndroidPlatformAdapter getInstance() {
    return instance;
  }
  
  @Override
  public void start(ClockworkApplication midlet) {
    // Replaces the application that the constructor took from the singleton, so pause, start, exit
    // and text entry are sent to this one.
    this.application = midlet;
    // The delegate is cast to Context, so here it must be an Android Context.
    startFromContext((Context)ClockworkApplication.getApplicationDelegate());
  }
  
  /**
   * Must run before the Wi-Fi, connectivity and telephony methods, which read context, wifi and
   * connectivity without null checks.
   */
  public void startFromContext(Context context) {
    
    instance = this;
    this.context = context;
    
    wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }
  
  @Override
  public void lockBacklight(boolean on) {
  }
  
  

  @Override
  public void exitApp() {
    application.exitApp();
  }
  
  public String modifyWifiUrl(String url) {
    return url;
  }

  @Override
  public void browseURL(String url) {
    // Does nothing until startFromContext has supplied a context; otherwise the URL goes to
    // whichever app handles ACTION_VIEW for it.
    if (context!= null) { 
      Intent i = new Intent(Intent.ACTION_VIEW);
      Uri u = Uri.parse(url);
      i.setData(u);
      context.startActivity(i);
    }
    return;
  }

  public InputStream getMediaFile(String name) {
    return null;
  }

  /**
   * Wraps the connection returned by Connector in HttpConnectionAdapter; only url, mode and
   * timeouts are passed to Connector.
   */
  public HttpConnection open(String url, int mode, boolean timeouts, int connectionType) throws IOException {
    return (new HttpConnectionAdapter((HttpConnection)Connector.open(url, mode, timeouts)));
  }

  @Override
  public HttpConnection open(String url, int mode, boolean timeouts) throws IOException {
    return open(url, mode, timeouts, defaultConnectionType);
  }
  
  @Override
  public HttpConnection open(String url) throws IOException {
    // Uses the fixed mode value 2 and no timeouts.
    return open(url, 2, false, defaultConnectionType);
  }  
  
 @Override
 public  boolean isLaunchable (String pkg) {


    boolean isLaunchable = false;
    String launchableActivity;
    try {
      // A package that is not installed and a package with no launcher activity both raise
      // NameNotFoundException, so either case gives false.
      launchableActivity = getLauncherActivity(pkg);
      if (launchableActivity != null) {
        isLaunchable = true;
      }
    } catch (PackageManager.NameNotFoundException ex) {
    
    }
    return isLaunchable;
   
 }
  /**
   * Lists every activity that answers MAIN/LAUNCHER. getPackageInfo confirms pkg is installed,
   * throwing NameNotFoundException if not, and the code checks that it declares at least one
   * activity. It then returns the name of the first listed launcher activity whose package equals
   * pkg.
   */
  private String getLauncherActivity( String pkg ) throws PackageManager.NameNotFoundException
  {
      PackageManager pm = context.getPackageManager();
      int flags = PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA;
      
      Intent i = new Intent( Intent.ACTION_MAIN );
      
      i.addCategory( Intent.CATEGORY_LAUNCHER );
     
      
      List<ResolveInfo> resInfos = pm.queryIntentActivities( i, 0 );
      PackageInfo packageInfo = pm.getPackageInfo(pkg, flags);
      
      ActivityInfo[] activityInfoArray = packageInfo.activities; 
      if (activityInfoArray != null && activityInfoArray.length > 0) {
        for (int k = 0; k < resInfos.size(); k++) {
          //finds the activity we need to launch
          try {
            // The empty catch skips an entry whose activity info or package name is missing.
            ActivityInfo actInfo = resInfos.get(k).activityInfo;
            if (actInfo.packageName.equals(pkg)) {
              return actInfo.name;
            }
          } catch (Exception e) {
          }
        }
      }
      //If we did not find an activity, we should signal that.
      throw new PackageManager.NameNotFoundException(pkg);
  }

  @Override
  public void launchApplication(String pkg) {
    String cls;
    try {
      cls = getLauncherActivity(pkg);
    } catch (PackageManager.NameNotFoundException e) {
      HLogger.error("Failed to launch " + pkg, e);
      try {
        // On failure the last dotted segment is dropped and the lookup is retried once, so
        // "com.example.app.extra" becomes "com.example.app". If that also fails, the launch is
        // abandoned after logging.
        pkg = pkg.substring(0, pkg.lastIndexOf("."));
        cls = getLauncherActivity(pkg);
      } catch (PackageManager.NameNotFoundException e2) {
        HLogger.error("Failed to launch " + pkg, e2);
        return;
      }
    }
    
    HLogger.info("Attempting to launch: ");
    HLogger.info(" - pkg: ", pkg);
    HLogger.info(" - cls: ", cls);
    
    ComponentName componentName = new ComponentName(pkg, cls);
    // NEW_TASK lets the activity start from whatever context the adapter holds, and
    // RESET_TASK_IF_NEEDED returns an already running task of that app to its launch state.
    int launchFlags =  Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
    Intent intent = new Intent( Intent.ACTION_MAIN );
    intent.addCategory( Intent.CATEGORY_LAUNCHER );
    intent.setComponent(componentName);
    intent.setFlags(launchFlags);
    context.startActivity(intent);
  } 
  
  @Override
  public String getMSISDN() {
    boolean debugBuild = DeviceConfiguration.isSimulator();
    String debugVal = DeviceConfiguration.getTestMDN();
    
    String retVal;
  
    // In a simulator build with a non-empty test MDN, the device is not queried and the test value
    // is returned. Otherwise the device number is tried, and an exception or a null result both
    // fall back to the test value, which may itself be null.
    if (!debugBuild || debugVal == null || debugVal.equals("")) {
      try {
        retVal = getDeviceMSISDN();
      } catch (Exception e) {
        retVal = debugVal;
      }
      if (retVal != null) {
        return retVal;
      }
    }  
    // else we should use 'debugVal'
    return debugVal;
  }
  
  /**
   * Returns the MEID or ESN
   */
  @Override
  public String getESN() {
    boolean debugBuild = DeviceConfiguration.isSimulator();
    String debugESN = DeviceConfiguration.getTestESN();
    String debugICCID = DeviceConfiguration.getTestICCID();
    // A non-empty test ICCID overrides the test ESN, so with test ESN X and test ICCID Y a
    // simulator build returns Y.
    if (debugICCID != null && !debugICCID.equals("")) {
      debugESN = debugICCID;
    }
    String retVal;
    if (!debugBuild || debugESN == null || debugESN.equals("")) {
      // not a debug build or don't have hardcoded test ESN
      try {
        retVal = getDeviceESN();
        HLogger.info("Device ESN: " + retVal);
      } catch (Exception e) {
        // in exception case, just use debugESN
        retVal = debugESN;
        HLogger.info("Failed to get ESN", e);
      }
    } else {
      // retVal is the debugESN
      retVal = debugESN;
    }
    return retVal;
  }
  
  /**
   * Returns the IMEI
   */
  @Override
  public String getIMEI() {
    boolean debugBuild = DeviceConfiguration.isSimulator();
    String debugIMEI = DeviceConfiguration.getTestIMEI();
    String retVal;
    if (!debugBuild || debugIMEI == null || debugIMEI.equals("")) {
      // not a debug build or don't have hardcoded test IMEI
      try {
        retVal = getDeviceIMEI();
        HLogger.info("Device IMEI: " + retVal);
      } catch (Exception e) {
        // in exception case, just use debugIMEI
        retVal = debugIMEI;;
        HLogger.info("Failed to get ESN", e);
      }
    } else {
      // retVal is the debugIMEI
      retVal = debugIMEI;
    }
    return retVal;
  }
  
   /**
   * Returns the MEID or ESN
   */
  @Override
  public String getMEID() {
    // Returns the raw device id with no test-value fallback; is4GDevice compares it with
    // getDeviceIMEI.
    TelephonyManager telm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    return (telm.getDeviceId());
  }
  
  /**
   * Picks the identifier from the network type and the phone type. Every path except an A-prefixed
   * CDMA MEID ends with the SIM serial number, and a CDMA phone that reports no device id yields
   * null.
   */
  private String getDeviceESN() {
    TelephonyManager telm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    int phoneType = telm.getPhoneType();
    int networkType = telm.getNetworkType();
    String simSerialNum = telm.getSimSerialNumber();
    String retVal = null;
    
    HLogger.info("PlatformAdapter.deviceESN(): SIM serial num = " + simSerialNum);
    HLogger.info("NetworkType = " + networkType);
    HLogger.info("Phone type = " + phoneType);
    
    // The listed cases are the CDMA-family network types; LTE and any other type go straight to
    // the SIM serial number.
    switch ( networkType ) {
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
        
        switch (phoneType) {
          case TelephonyManager.PHONE_TYPE_GSM: {
            String imei = telm.getDeviceId();

            HLogger.info(" PlatformAdapter.deviceESN(): GSM phone type: imei/meid = " + imei);
            HLogger.info("Using SIM serial number instead: " + simSerialNum);
            retVal = simSerialNum;
            
            break;
          }
          case TelephonyManager.PHONE_TYPE_CDMA: {
            String meid = telm.getDeviceId();
            
            HLogger.info(" PlatformAdapter.deviceESN(): CDMA phone type: reported meid = " + meid);
            
            if (meid != null) {
              // The reported id is parsed into MEID so its hex form can be tested and its decimal
              // pseudo-ESN derived; the hex form is lower-cased before the test, so 'A' and 'a'
              // both match.
              MEID meidObj = new MEID(meid);
              
              HLogger.info(" PlatformAdapter.deviceESN(): hex MEID = " + meidObj.getHexMEID());
              // MEIDs starting with 'A' are converted to a pseudo-ESN
              if(meidObj.getHexMEID().toLowerCase().startsWith("a")) {
                HLogger.info("Starts with 'A' -- converting to pseudo-ESN: " + meidObj.getDecimalESN());
                retVal = meidObj.getDecimalESN();
              } else {
                HLogger.info("Using SIM serial number instead: " + simSerialNum);
                retVal = simSerialNum;
              }
              
            }
            break;
          }
          default:
            // After HLogger.die reports the unsupported phone type, the SIM serial number is still
            // assigned as the result.
            HLogger.die("PlatformAdaptor", "deviceESN: Unsupported phoneType " + phoneType);
            HLogger.info("Using SIM serial number: " + simSerialNum);
            retVal = simSerialNum;
        }
        
        break;
      case TelephonyManager.NETWORK_TYPE_LTE:
        HLogger.info("Using SIM serial number instead: " + simSerialNum);
        retVal = simSerialNum;
        break;
      default: {
        HLogger.info("deviceESN(): Unexpected network type: " + networkType);
        
        String imei = telm.getDeviceId();
    
        HLogger.info(" PlatformAdapter.deviceESN(): imei/meid = " + imei);
        HLogger.info("Using SIM serial number instead: " + simSerialNum);
        retVal = simSerialNum;
        
        break;
      }
    }

    return retVal;
  }
  
  @Override
  public boolean is4GDevice() {
    TelephonyManager telm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    
    // if network type is LTE, assume it is a valid LTE device
    boolean isFourg = true;
    // Off LTE, the device counts as 4G only when getMEID and getDeviceIMEI differ; when
    // getDeviceIMEI falls back to the same device id, the result is false.
    if ( telm.getNetworkType() != TelephonyManager.NETWORK_TYPE_LTE) {
      isFourg = !(getMEID().equals(getDeviceIMEI())); 
    }
    return (isFourg);
  }
  
  private String getDeviceMSISDN() {
    TelephonyManager telm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    int phoneType = telm.getPhoneType();
    String retVal = null;
    // Only GSM and CDMA phones yield a line number; for any other type HLogger.die is called and
    // retVal stays null.
    switch (phoneType) {
      case TelephonyManager.PHONE_TYPE_GSM:
      case TelephonyManager.PHONE_TYPE_CDMA:
        retVal = telm.getLine1Number();
        break;
      default:
        HLogger.die("PlatformAdaptor", "deviceESN: Unsupported phoneType " + phoneType);
    }
    return retVal;
  }
  
  /**
   * Tries three sources in order: the first output line of the getprop command for ril.IMEI, then
   * a reflective call to getDeviceImei on TelephonyManager, then getDeviceId. A null or empty
   * first result, or any exception in the second, moves on to the next source, and a null from the
   * reflective call is returned as is.
   */
  public String getDeviceIMEI() {
    TelephonyManager telm = (TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);
    String strImei = "";
    try {
      java.lang.Process ifc = Runtime.getRuntime().exec("getprop ril.IMEI");
      BufferedReader bis = new BufferedReader(new InputStreamReader(ifc.getInputStream()));
      try {
        strImei = bis.readLine();
      } finally {
        // The process and reader are released even if reading the line fails.
        ifc.destroy();
        bis.close();
      }
      HLogger.info("strImei = " + strImei);
      if (strImei != null && !strImei.equals("")) {
        return strImei;
      }
    } catch (IOException e) {
      // ignore this -- try other methods
    }
    try {
      HLogger.info("getDeviceESN 1");
      Class<?> c = Class.forName("android.telephony.TelephonyManager");
      HLogger.info("getDeviceESN 2");
      // getDeclaredMethod throws when the method does not exist on this platform level, and the
      // catch below absorbs that.
      Method m = c.getDeclaredMethod("getDeviceImei");
      HLogger.info("getDeviceESN 3");
      HLogger.info("!!!!!!!!!!!!!!!%%%%%%%%%%%%%%%%%%%%%% m = " + m);
      if (null != m) {
        Object o = m.invoke(telm);
        String imei = (String) o;
        HLogger.info("o = " + o);
        return imei;
      }
    } catch (Exception e) {
      HLogger.info("exception = " + e);
      // ignore this one too
    }
    return telm.getDeviceId();
}
  
  @Override
  public String getDeviceInfoString() {
    String id = Build.ID;
    String product = Build.PRODUCT;
    String fingerprint = Build.FINGERPRINT;
    String display = Build.DISPLAY;
    String brand = Build.BRAND;
    String model = Build.MODEL;
    String device = Build.DEVICE;
    String apiVersion = Build.VERSION.SDK;
    String sdkRelease = Build.VERSION.RELEASE;
    
    HLogger.info("----------------");
    HLogger.info("Device Info:");
    HLogger.info("----------------");
    HLogger.info("id = " + id);
    HLogger.info("product = " + product);
    HLogger.info("fingerprint = " + fingerprint);
    HLogger.info("display = " + display);
    HLogger.info("brand = " + brand);
    HLogger.info("version = " + apiVersion);
    HLogger.info("release = " + sdkRelease);
    HLogger.info("device = " + device);
    HLogger.info("model = " + model);
    HLogger.info("----------------");
    
    // Joins the fields as brand/device/model/release/v<API level>/build id; for example, API level
    // 19 gives a "/v19/" segment.
    return brand + "/" + device + "/" + model + "/" + sdkRelease + "/v" + apiVersion + "/" + id;
  }

  @Override
  public int interpretKey(int keyCode) {
    // Key code 12 maps to UiFactory.MENU; every other code passes through unchanged.
    if(keyCode == 12)
      return UiFactory.MENU;
    return keyCode;
  }

  @Override
  public int interpretAction(int action, int keyCode) {
    return action;
  }

  @Override
  public void pauseApp() {
    application.pauseApp();
  }

  @Override
  public void startApp() {
    application.startApplication();
  }

  @Override
  public void textEntry() {
    application.doNativeTextEntry();
  }
  
  public SharedCanvas getSharedCanvas() {
    return sharedCanvas;
  }

  @Override
  public String getSubNo() {
    return null;
  }
  
  public String getHandsetPin() {
    return "Emulator";
  }

  public int getFreeHeap() {
    return 0;
  }  
    
  /**
   * ----- Platform-specific interface. ----- These methods are only available if
   * you manually cast to AndroidPlatformAdapter. If you do this, then you MUST
   * be very careful about cross platform compatibility.
   */
  public boolean getVirtualKeyboardVisible() {
    return false;
  }

  /**
   * Like the other activity calls below, this casts the delegate to the activity class, so it
   * works only when that activity is the registered delegate.
   */
  public void setVirtualKeyboardVisible(boolean enable) {
    
    ((HornbillActivity)ClockworkApplication.getApplicationDelegate()).activateExternalKeyboard(enable, this.sharedCanvas.getCanvas());
  }

  @Override
  public boolean supportsMultipleInputModes() { return false; }
  @Override
  public void setInputMode(int mode) {}
  @Override
  public int getInputMode() { return 1; }
  
  @Override
  public void showInputOptions() { 
    ((HornbillActivity)ClockworkApplication.getApplicationDelegate()).showInputOptions(this.sharedCanvas.getCanvas());
  }

  @Override
  public  com.brilavex.common.io.File getTempFile() throws IOException {
    return getTempFile(null);
  }
  
  public  com.brilavex.common.io.File getTempFile(String tmpFileName) throws IOException {
    return getTempFile(tmpFileName, true);
  }

  @Override
  public com.brilavex.common.io.File getTempFile(String tmpFileName, boolean forceDelete) {

    // Files live in the external storage root; a null name gives temp.apk there.
    String fsr = android.os.Environment.getExternalStorageDirectory()
      .getAbsolutePath();
    String filename = fsr +"/"+
      (tmpFileName == null ? "temp.apk" : tmpFileName);
    
    File file = FileFactory.getFile(filename);
    // With forceDelete, an existing file is removed first so the caller gets a newly created empty
    // file; without it, an existing file and its contents are reused.
    if (forceDelete && file.exists()) {
      file.delete();
    }  
 
    if (!file.exists()) {
      file.createFile();
    }
    
    return file;
  }

  public void killProcess() {
    // Ends the current process directly, without going through application.exitApp.
    int pid = android.os.Process.myPid();
    android.os.Process.killProcess(pid);
  }

  @Override
  public FileProvider getFileProvider() {
    return fileProvider;
  }
  
  /* (non-Javadoc)
 * @see com.brilavex.common.utils.PlatformAdapter#getRMSProvider()
 */
@Override
public RMSProvider getRMSProvider() {
   return rmsProvider;
  }
  
  @Override
  public DrawableArea getDrawableArea() {
    return sharedCanvas;
  }
  
  @Override
  public InvocationProvider getInvocationProvider() {
    // A new invocation provider is created on each call.
    return new AndroidInvocationProvider();
  }
  
  @Override
  public DrawableArea getLoggerCanvas() {
    // A new LoggerCanvas bound to the current application is created on each call.
    return new LoggerCanvas(this.application);
  }
  
  @Override
  public boolean composeEmail(String to, String subject, String message) {
      //need to "send" an email, from the user's eyes.
      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
     
      // Each of to, subject and message is added only when non-null. The chooser lets the user
      // pick a mail app, and true is returned whether or not anything is sent.
      if (to != null) {
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});
      }
      if (subject != null) {
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
      }
      if (message != null) {
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
      }
      emailIntent.setType("plain/text");
      context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    
    return true;
  }
  
  /**
   * Return ISO639 language code
   */


  @Override
  public String getLocale() {
    // Only the language part of the default locale is returned, for example "en" for English
    // (United States).
    return java.util.Locale.getDefault().getLanguage();
  }

  @Override
  public GImage getSplashImage() {
    // Loaded lazily; a failed load leaves the field null, so the next call tries again.
    if (splashImage == null) {
      try {
        splashImage = GFactory.createImage("/assets/res/splash.png");
      } catch (Exception e) {
        //Shouldn't happen
      }
    }
    return (splashImage);
  }

  @Override
  public long getNetworkTime() {
    // Comes from the device clock, not from a network time source.
    return System.currentTimeMillis();
  }
  
  public void showNativeTextEntry(TextEntry activeEntry) {
    // A null entry is ignored and no native editor is shown.
    if(activeEntry != null) {
      ((HornbillActivity)ClockworkApplication.getApplicationDelegate()).showNativeTextEntry(activeEntry);
    }
  }

  public void setFullScreen(boolean enableFullscreen) {
    ( (HornbillActivity) ClockworkApplication.getApplicationDelegate())
        .setFullScreen(enableFullscreen);
  }

  public boolean isOrientationLandscape() {
    return ((HornbillActivity)ClockworkApplication.getApplicationDelegate()).isOrientationLandscape();
  }
}
