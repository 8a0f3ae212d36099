/*
 * Hosts the Hornbill application inside one Android activity, bridging Android lifecycle
 * callbacks, intents and configuration changes to a HornbillApplication object through the
 * ApplicationDelegate interface. onCreate builds a FrameLayout, measures the status bar once the
 * layout is attached, creates the application and starts it with the request string taken from the
 * launching intent. The drawing surface is a single child view of that layout, sized to the
 * display minus the status bar and rebuilt on orientation changes. Static width, height,
 * lastOrientation and killed outlive an activity instance within the process, letting a recreated
 * activity restore its display. Native text entry and other sub-activities report back through
 * onActivityResult.
 */
package com.brilavex.app.hornbill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.brilavex.app.hornbill.states.PurchaseState;
import com.brilavex.common.app.AppState;
import com.brilavex.common.app.ApplicationDelegate;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.canvas.DrawableArea;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GFont;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.ui.Animator;
import com.brilavex.common.ui.TextEntry;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.platform.android.AndroidPlatformAdapter;
import com.brilavex.platform.android.viewWrappers.SharedCanvas;
import com.brilavex.utils.TextEntryActivity;
import com.brilavex.utils.hornbill.AndroidHornbillPlatformAdapter;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;

import java.util.Hashtable;

/**
 * - The canvas that is added to this class is retrieved from AndroidPlatformAdapter
 */
public class HornbillActivity extends Activity implements ApplicationDelegate {
   /**
    * Key for storing the secondary request string passed when the activity is invoked. Passed to HornbillApplication object.
    */
   public static final String ODP_REQUEST_KEY = "request";

   /*
    * Return code names for ODP Invocation via Intent
    * @see #setResult()
    */
   public static final String ODP_RETURN_KEY_CODE = "code";
   public static final String ODP_RETURN_KEY_DATA = "data";

   /**
    * Display size in pixels, refreshed in onCreate and on each portrait or landscape change; being
    * static it is shared by every instance, and addView sizes the canvas from it.
    */
   public static int width;
   public static int height;
   /**
    * Last orientation applied; static so a recreated activity can reapply it, and read by
    * isOrientationLandscape.
    */
   protected static int lastOrientation = Configuration.ORIENTATION_PORTRAIT;

   /**
    * MID_RES_STATUSBAR_HEIGHT is the starting value of statusBarHeight until the posted
    * measurement in onCreate replaces it.
    */
   static final int HIGH_RES_STATUSBAR_HEIGHT = 38;
   static final int MID_RES_STATUSBAR_HEIGHT = 25;
   static final int LOW_RES_STATUSBAR_HEIGHT = 19;

   /**
    *	The amount of pixels yielded by the status bar.
    *	Determined at run time from the window's visible frame.
    */
   private static volatile int statusBarHeight = MID_RES_STATUSBAR_HEIGHT;

   /**
    * Set by onDestroy; when a later onCreate in the same process sees it, the display is rebuilt
    * before the flag is cleared.
    */
   protected static boolean killed;

   /**
    * Entry being edited in TextEntryActivity; non-null from showNativeTextEntry until
    * onActivityResult handles request 223, and while it is set a further showNativeTextEntry call
    * only hides the keyboard.
    */
   protected volatile TextEntry activeCWTextEntry;

   /**
    * Shared canvas whose view becomes the layout's child; filled lazily by getDrawableArea or
    * initializeDisplay, or set directly through setDrawableArea.
    */
   protected SharedCanvas androidDrawableArea;

   FrameLayout layout;
   View v;

   volatile VideoView vv;

   UiManager uiManager = UiManager.getUiInstance();

   boolean started = false;

   /**
    * The main Hornbill Application object.
    */
   protected volatile HornbillApplication hornbillApp = null;

   /**
    * Created lazily by overrideApplicationProperty and consulted first by getApplicationProperty.
    */
   protected Hashtable appPropertyOverrides = null; /*
    * contains (String,String)
    * pairs that override
    * application properties
    */

   protected volatile boolean isForegroundApp = false;

   /**
    * Guards pauseApp so only the first pause after a resume releases resources; resume clears it
    * again.
    */
   protected volatile boolean appPaused = false;

   /**
    * This handler allows to post events to the main thread event queue by means of a <code>Runnable</code> created in the non-UI
    * thread
    */
   public final Handler serialHandler = new Handler();

   /**
    * Get the request string from an intent, also processing protocol requests.
    *
    * @param intent
    */
   public String getRequestStringFromIntent (Intent intent) {
      String request = intent.getStringExtra(ODP_REQUEST_KEY);
      String data = intent.getDataString();

      HLogger.info("HornbillActivity.getRequestStringFromIntent(): request: " + request + ", data: " + data);

      if (request == null)
         request = data;

      if (request != null && request.startsWith("vzw://")) {
         request = request.substring("vzw://".length());
      }

      return request;
   }

   @Override
   public void onDestroy () {
	   // Besides finishing, this drops the application reference and sets the static killed flag
	   // so the next onCreate in this process reinitializes the display; the UI singletons are
	   // reset so they get rebuilt.
	   super.onDestroy();
	   finish();
      hornbillApp   = null;
      killed        = true;
      UiManager.reset();
      UiFactory.reset();
   }

   @Override
   public void onCreate (Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The layout is the only content view; each drawing view is added to it as child 0.
      layout = new FrameLayout (getApplicationContext());
      // requestWindowFeature has to come before setContentView, otherwise Android throws.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView (layout);

      // Posted so it runs after the layout is attached and the window has a visible frame to
      // measure.
      layout.post(new Runnable () {
          @Override
          public void run () {
              Rect rect = new Rect();
              Window window = getWindow();
              window.getDecorView().getWindowVisibleDisplayFrame(rect);
              // When the visible frame starts at the origin, the status bar height is taken from the bottom edge.
              if (rect.top == 0 && rect.left == 0) {
                  // Example: a display height of 800 and a frame bottom of 762 give a status bar
                  // height of 38.
                  WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                  android.view.Display display = wm.getDefaultDisplay();
                  int actualHeight = display.getHeight();
                  statusBarHeight = actualHeight - rect.bottom;
              }
              else {
                  // Example: a frame top of 25 means 25 pixels are taken by the status bar.
                  statusBarHeight = rect.top;
              }

              // Re-adding the current child through addView resizes it to the freshly measured
              // height.
              if (layout != null && layout.getChildCount() > 0) {
                  View child = layout.getChildAt(0);
                  addView(child);
              }
          }
      });

      // Logging stays on only for the simulator or when showLogging or logToFile is configured.
      if (!(DeviceConfiguration.isSimulator() || DeviceConfiguration.showLogging() || DeviceConfiguration.logToFile()))
         HLogger.setLogging(false);

      Intent intent = getIntent();
      String request = getRequestStringFromIntent(intent);
      Log.i("HornbillActivity", "onCreate(): request = " + request);

      if (hornbillApp == null) {
         try {
            // Instanciate the AndroidFactory class in order to get the graphic methods available
            GFactory.init("com.brilavex.platform.android.AndroidFactory");
         }
         catch (Exception e) {
            e.printStackTrace();
            // A failed factory init is only logged; startup carries on.
            Logger.error("Couldn't init GFactory: " + e);
         }

         WindowManager w = getWindowManager();
         Display d = w.getDefaultDisplay();
         // Initial display size, used by addView until an orientation change refreshes it.
         width = d.getWidth();
         height = d.getHeight();
         started = true;

         Log.i("HornbillActivity", "Creating new Hornbill instance");
         hornbillApp = new HornbillApplication(this);

         // Because onCreate runs on the UI thread, runOnUiThread inside initializeDisplay runs
         // addView at once, so this loop finds the child; the last orientation is then reapplied
         // to the rebuilt view.
         if (killed) {
        	 initializeDisplay();
        	 while(layout.getChildCount() == 0) {
        		 try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
        	 }
               onConfigurationChanged(lastOrientation);
        	 killed = false;
         }
      }
      else {
         Log.i("HornbillActivity", "Re-using existing Hornbill instance");
         // Registers this activity as the application delegate for the kept application object.
         ClockworkApplication.setApplicationDelegate(this);
      }

      HLogger.info("HornbillActivity.onCreate(): app=" + hornbillApp);

      // The request, possibly null, is passed as startup data under the same key used for later
      // external requests.
      hornbillApp.setStartupData(ODP_REQUEST_KEY, request);
      hornbillApp.startApplication();
   }

   @Override
   protected void onNewIntent (Intent intent) {
      super.onNewIntent(intent);
      String request = getRequestStringFromIntent(intent);
      Logger.info("HornbillActivity.onNewIntent(): Request = " + request);
      // A new intent without a request string is ignored.
      if (hornbillApp != null && request != null) {
         hornbillApp.handleExternalRequest(ODP_REQUEST_KEY, request);
      }
   }

   public void showNativeTextEntry (TextEntry activeEntry) {
      View cwView = layout.getChildAt(0);
      // Acts as a toggle: with an entry and no editor open it shows the soft keyboard and launches
      // TextEntryActivity; otherwise it only hides the keyboard.
      if (activeEntry != null && activeCWTextEntry == null) {
         activateExternalKeyboard(true, cwView);
         activeCWTextEntry = activeEntry;
         // The entry's current text goes out under "value", and the edited text returns under the
         // same key; 223 is the request code onActivityResult matches.
         Intent request = new Intent(this, TextEntryActivity.class);
         request.putExtra("value", activeEntry.getText());
         // Create the new activity and make it sub-activity
         startActivityForResult(request, 223);
      }
      else {
         // Close the already open external text entry
         activateExternalKeyboard(false, cwView);
      }
   }

   public void setFullScreen () {
      setFullScreen(true);
   }

   public void setFullScreen (final boolean full) {
      // Posted to the layout so the window flags change on the UI thread; the Thread object serves
      // only as a Runnable and is never started.
      layout.post(new Thread() {
         @Override
         public void run () {
            // The mask limits the change to FLAG_FULLSCREEN: passing it sets the flag, passing 0
            // clears it, and other flags are untouched.
            getWindow().setFlags(full ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
         }
      });
   }

   /**
    * Reads the static field, so it reflects the last orientation applied by any instance.
    */
   public boolean isOrientationLandscape () {
      return lastOrientation == Configuration.ORIENTATION_LANDSCAPE;
   }
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
	  Log.i("HornbillActivity", "onConfigurationChanged()");
      super.onConfigurationChanged(newConfig);
      // The view is rebuilt for the new orientation before lastOrientation is updated; the int
      // overload works from its argument, not the field.
      onConfigurationChanged(newConfig.orientation);
      lastOrientation = newConfig.orientation;

      // Any value other than HARDKEYBOARDHIDDEN_YES, undefined included, counts as an open hard
      // keyboard; the soft keyboard counts as open only when no hard keyboard is and
      // keyboardHidden is not YES. Example: hard keyboard hidden YES and keyboardHidden NO give an
      // open soft keyboard.
      boolean hardKeyboardOpen = newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
      boolean softKeyboardOpen = !hardKeyboardOpen && newConfig.keyboardHidden != Configuration.KEYBOARDHIDDEN_YES;
      if (lastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
         // Make sure the soft keyboard is closed as neither soft or hard keyboard are usable. No exceptions.
         activateExternalKeyboard(false, layout.getChildAt(0));
         softKeyboardOpen = false;
      }

      // The UI layer receives both keyboard states plus whether the screen is landscape.
      UiManager.setHardKeyboardVisible(hardKeyboardOpen);
      UiManager.setSoftKeyboardVisible(softKeyboardOpen, true, lastOrientation == Configuration.ORIENTATION_LANDSCAPE);

   }

   @SuppressWarnings("deprecation")
   public void onConfigurationChanged (int orientation) {
	  getResources().getConfiguration();

      // Only the first child is considered; nothing happens while it is a VideoView or when the
      // layout has no child.
      View v = layout.getChildAt(0);
      
      if (!(v instanceof VideoView) && v != null) {
    	  
          // Children are removed first because a view cannot be added again while it still has a
          // parent.
          layout.removeAllViews();

          v.setFocusable(true);
          v.setFocusableInTouchMode(true);

          if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
             // Landscape swaps in a fresh view from the platform adapter instead of re-adding the
             // old one.
             v = AndroidPlatformAdapter.getInstance().getNewClockworkView(false);
             WindowManager w = getWindowManager();
             Display d = w.getDefaultDisplay();
             width = d.getWidth();
             height = d.getHeight();
             layout.forceLayout();
             v.forceLayout();

             // Sized to the full width and the height minus the status bar; e.g. 800 by 480 with a
             // 25-pixel bar gives 800 by 455.
             layout.addView(v, width, height-statusBarHeight);
             HLogger.info("Status bar height: " + statusBarHeight);
             HLogger.info("Display W: " + width + ", H: " + height);
             HLogger.info("View W: " + v.getWidth() + ", H:" + v.getHeight());
             HLogger.info("Layout W:" + layout.getWidth() + ", H: " + layout.getHeight());
             HLogger.info("Landscape Mode");
          }
          else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
             // Portrait re-adds the same view at the new size; for any other orientation value
             // nothing is re-added and the layout stays empty.
             WindowManager w = getWindowManager();
             android.view.Display d = w.getDefaultDisplay();
             width = d.getWidth();
             height = d.getHeight();
             layout.forceLayout();
             v.forceLayout();

             layout.addView(v, width, height-statusBarHeight);
             HLogger.info("Status bar height: " + statusBarHeight);
             HLogger.info("Display W: " + width + ", H: " + height);
             HLogger.info("View W: " + v.getWidth() + ", H:" + v.getHeight());
             HLogger.info("Layout W:" + layout.getWidth() + ", H: " + layout.getHeight());
             HLogger.info("Portrait Mode");
          }
          
          // Invalidate schedules a redraw, and focus returns to v so key input reaches the drawing
          // view.
          layout.invalidate();
          v.requestFocus();
        
      }
   }

   public void activateExternalKeyboard (boolean active, View activeView) {
      // The soft keyboard is shown for the given view, or hidden using that view's window token.
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (active) {
         imm.showSoftInput(activeView, 0);
      }
      else {
         imm.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
      }
   }

   public void showInputOptions (View activeView) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      // The view argument is ignored; this only opens the system input method picker.
      imm.showInputMethodPicker();
   }

   public void addView (View v) {
	  HLogger.info("HornbillAcivity.addView()");
      v.setFocusable(true);
      v.setFocusableInTouchMode(true);
      // remove the view from any layout in case we are resuming
      FrameLayout parent = (FrameLayout) v.getParent();
      if (parent != null) {
         parent.removeAllViews();
      }
      layout.removeAllViews();
      // Example: a 480 by 800 display with a 25-pixel status bar gives a 480 by 775 child.
      layout.addView(v, width, height-statusBarHeight);
      v.requestFocus();
      // postInvalidate requests the redraw through the message queue, which is valid from any
      // thread.
      layout.postInvalidate();
   }

   @Override
   protected void onResume () {
	   HLogger.info("HornbillActivity.onResume()");
      super.onResume();
      // Both onStart and onResume forward to the application's resume, so an ordinary start calls
      // it twice.
      if (hornbillApp != null) {
         hornbillApp.resume();
      }
   }

   @Override
   protected void onStart () {
      super.onStart();
      HLogger.info("HornbillActivity.onStart()");
      if (hornbillApp != null) {
         hornbillApp.resume();
      }
   }

   public void handleMenuKey() {
   }

   @Override
   protected void onPause () {
      super.onPause();
      hornbillApp.pauseApp();
   }

   @Override
   protected void onStop () {
      super.onStop();
   }

   @Override
   protected void onSaveInstanceState (Bundle outState) {
      super.onSaveInstanceState(outState);
   }

   @Override
   protected void onRestoreInstanceState (Bundle savedInstanceState) {
   }

   /**
    * This method posts an event to the main thread event queue.
    */
   @Override
   public void sendDelayedEvent (String event) {
      // Each post carries its own copy of the event, so every event is sent once, in order.
      final String pending = event;
      // The handler was created on the thread that constructed this activity, so each event is
      // dispatched to UiManager on that thread's looper in the order it was posted.
      serialHandler.post(new Runnable() {
         @Override
         public void run () {
            UiManager.sendEvent(new Event(pending, null),null);
         }
      });
   }

   @Override
   public String getVersionName () {
      String s;
      try {
         // Falls back to "undefined" when the package lookup fails.
         PackageInfo pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
         s = pinfo.versionName;
      }
      catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
         s = "undefined";
      }
      return s;
   }

   @Override
   public String getVersionCode () {
      String s;
      try {
         PackageInfo pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
         // The integer version code is turned into a string by concatenation.
         s = "" + pinfo.versionCode;
      }
      catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
         s = "undefined";
      }
      return s;
   }

   @Override
   protected void onActivityResult (int requestCode, int resultCode, Intent data) {
      // For request code 1, a current state with ID -5 is treated as a PurchaseState and receives
      // a Back event when the result is RESULT_CANCELED; the adapter's finishCloudInstall receives
      // the result code in every case.
      if (requestCode == 1) {
         PurchaseState purchase = null;
         AppState current = hornbillApp.getCurrentState();
         if (current.getStateID() == -5) {
            purchase = (PurchaseState) current;
         }

         AndroidHornbillPlatformAdapter adapter 
         = (AndroidHornbillPlatformAdapter) HornbillPlatformAdapter.getInstance();
         if (resultCode == RESULT_CANCELED && purchase != null) {
            purchase.handleEvent(new Event("Back",null),null);
         }
         adapter.finishCloudInstall(resultCode);
      }
      else if (requestCode == 223) {
         // Request 223 returns from TextEntryActivity; its status is only logged, and the extras
         // decide what happens.
         if (resultCode == RESULT_OK) {
            HLogger.info("HornbillActivity.onActivityResult(): REQUEST_NATIVE_EDIT: status = OK");
         }
         else if (resultCode == RESULT_CANCELED) {
            HLogger.info("HornbillActivity.onActivityResult(): REQUEST_NATIVE_EDIT: status = CANCELED");
         }

         try {
            String newText = data.getStringExtra("value");
            // A missing exitCode reads as 0, which matches no case below.
            int exitCode = data.getIntExtra("exitCode", 0);
            HLogger.info("HornbillActivity.onActivityResult(): new text = '" + newText + "', exit code = '" + exitCode + "'");
            if (activeCWTextEntry != null) {
               if (newText != null) {
                  activeCWTextEntry.setText(newText);
               }

               // Exit codes 1 and 2 deliver an ENTER key press to the entry, 4 reopens the soft
               // keyboard, and other codes only redraw.
               switch (exitCode) {
               case 1:
               case 2:
                  activeCWTextEntry.keyPressed(UiFactory.ENTER, UiFactory.ENTER);
                  UiManager.requestRedraw();
                  break;
               case 4:
                  activateExternalKeyboard(true, layout.getChildAt(0));
               }

               UiManager.requestRedraw();
            }
         }
         catch (Exception e) {}
         // Cleared on every path, including when data is null and the exception is swallowed, so
         // showNativeTextEntry can open a new editor.
         activeCWTextEntry = null;
      }
   }

   /**
    * Overrides an application property.
    * 
    * @param key
    * @param newValue
    * @return String previousValue
    */
   @Override
   public String overrideApplicationProperty (String key, String newValue) {
      // Lazily created; Hashtable.put returns the previous value or null, and throws
      // NullPointerException for a null key or value.
      if (appPropertyOverrides == null) {
         appPropertyOverrides = new Hashtable();
      }
      return (String) appPropertyOverrides.put(key, newValue);
   }

   public String getAppPropertyOverride (String key) {
      // Null when no overrides exist or the key has none.
      return appPropertyOverrides == null ? null : (String) appPropertyOverrides.get(key);
   }

   /**
    * Gets the property whose name is the key parameter, throwing AppPropertyNotFoundError if it is missing.
    */
   public String getRequiredAppProperty (String key) {
      // Unknown keys come back from getApplicationProperty as an empty string rather than null, so
      // they do not raise this error.
      String value = getApplicationProperty(key);
      if (value == null) {
         throw new AppPropertyNotFoundError(key);
      }

      return value;
   }
   
   /**
    * Gets the property whose name is the key parameter. Modified for Hornbill
    */
   @Override
   public String getApplicationProperty (String key) {
      String value = null;
      
      Context context = getApplicationContext();
      // An override always takes precedence over the built-in values below.
      value = getAppPropertyOverride(key);

      if (value == null) {
         // Most keys map to string resources; "simulator" reads the same resource as
         // "isSimulator".
         if (key.equals("autocomplete")) {
            value = context.getString(R.string.autocomplete);
         }
         else if (key.equals("embeddedid")) {
            value = "000000118";
         }
         else if (key.equals("showLogging")) {
            value = context.getString(R.string.showLogging);
         }
         else if (key.equals("logToFile")) {
            value = context.getString(R.string.logToFile);
         }
         else if (key.equals("UserAgent")) {
            value = context.getString(R.string.UserAgent);
         }
         else if (key.equals("isSimulator")) {
            value = context.getString(R.string.isSimulator);
         }
         else if (key.equals("simulator")) { // Alias of "isSimulator"
            value = context.getString(R.string.isSimulator);
         }
         else if (key.equals("bgColor")) {
            value = context.getString(R.string.bgColor);
         }
         else if (key.equals("splashBGColor")) {
            value = context.getString(R.string.splashBGColor);
         }
         else if (key.equals("deviceCode")) {
            value = context.getString(R.string.deviceCode);
         }
         else if (key.equals("testESN")) {
            value = context.getString(R.string.testESN);
         }
         else if (key.equals("testMDN")) {
            value = context.getString(R.string.testMDN);
         }
         else if (key.equals("testIMEI")) {
            value = context.getString(R.string.testIMEI);
         }
         else if (key.equals("testICCID")) {
            value = context.getString(R.string.testICCID);
         }
         else if (key.equals("app_version")) {
            // Version keys default to "0" and keep it if the package lookup fails.
            value = "0";
            PackageManager manager;
            try {
               manager = context.getPackageManager();
               PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
               value = info.versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
            }
         }
         else if (key.equals("app_versionCode")) {
            value = "0";
            PackageManager manager;
            try {
               manager = context.getPackageManager();
               PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
               Integer code = info.versionCode;
               value = code.toString();
            }
            catch (PackageManager.NameNotFoundException e) {
            }
         }
         else if (key.equals("graphicsFactory")) {
            value = "com.brilavex.platform.android.AndroidFactory";
         }
         else {
            // Any other key yields an empty string, never null.
            value = "";
         }
      }

      return value;
   }

   /**
    * Retrieves an application property.
    * 
    * @param key , the name of the property to retrieve.
    * @return String the specified information, or null if the key is null or the value is empty or "null"
    */
   public String getProperty (String key) {
      String value = null;
      if (key == null) {
         return value;
      }

      // Try to retrieve an application's property using provided key
      value = getApplicationProperty(key);

      // Checking for potentially trash data
      if (value != null && (value.equals("null") || value.equals("")))
         value = null;

      // Example: a property whose value is "null" or "", which includes every unknown key, comes
      // back as null.
      return value;
   }

   /**
    * Retrieves a public application property. Not supported; always returns null.
    * 
    * @param key , the name of the property to retrieve (application property).
    * @param vendorName, the vendor name.
    * @param suiteName, the application suite name.
    * @return String null
    */
   public String getPublicProperty (String key, String vendorName, String suiteName) {
      return null;
   }

   @Override
   public void notifyApplicationDestroyed () {
      // Ends this app's process by killing its own pid.
      int pid = android.os.Process.myPid();
      android.os.Process.killProcess(pid);
      finish();
      isForegroundApp = false;
   }

   public void resume () {
      HLogger.info("GravBaselineApp.resume()");
      // The state hooks run only when a current state exists; the flags are reset either way.
      if (hornbillApp.getCurrentState() != null) {
         hornbillApp.getCurrentState().showNotify();
         hornbillApp.getCurrentState().resume();
         hornbillApp.getCurrentState().repaint(true);
      }
      appPaused = false;
      isForegroundApp = true;
   }

   @Override
   public void setForegroundApp (boolean newIsForegroundApp) {
      isForegroundApp = newIsForegroundApp;
   }

   @Override
   public boolean isForegroundApp () {
      return isForegroundApp;
   }

   /**
    * @param _dArea
    */
   protected void initCanvas (DrawableArea _dArea) {
      // Same attachment as initializeDisplay, but done directly on the calling thread; addView
      // changes the view tree, so this belongs on the UI thread.
      View view = ((SharedCanvas)_dArea).getCanvas();

      addView(view);

      view.setFocusable(true);
      view.setFocusableInTouchMode(true);

      boolean autoCompleteEnabled = false;
      try {
         // Boolean.parseBoolean is true only for "true" in any letter case, so an empty or missing
         // property leaves autocomplete off.
         autoCompleteEnabled = Boolean.parseBoolean(getApplicationProperty("autocomplete"));
      }
      catch (Exception e) {}
      (((SharedCanvas)_dArea)).setUsesGravInputConnection(autoCompleteEnabled);
   }

   public void pauseApp () {
      isForegroundApp = false;
      // Repeated pauses are ignored until resume clears appPaused.
      if (!appPaused) {
         appPaused = true;
         // Cached UI resources are released and the animator stopped before the current state is
         // hidden and suspended.
         UiManager.releaseCachedResources();
         Logger.info("First Pause");

         //suspend any spawned threads and alarms (ie: animator)
         Animator.stopAnimator();

         if (hornbillApp.getCurrentState() != null) {
            hornbillApp.getCurrentState().hideNotify();
            hornbillApp.getCurrentState().suspend();
         }
      }
      else {
         Logger.info("Ignoring Pause, we've already recieved one");
      }
   }

   @Override
   public DrawableArea getDrawableArea () {
      // Fetched lazily from the platform adapter's shared canvas and kept for later calls.
      if (androidDrawableArea == null) {
         androidDrawableArea = AndroidPlatformAdapter.getInstance().getSharedCanvas();
      }
      
      return androidDrawableArea;
   }

   @Override
   public void setDrawableArea (DrawableArea drawableArea) {
      // The cast requires a SharedCanvas; any other DrawableArea throws ClassCastException.
      androidDrawableArea = (SharedCanvas) drawableArea;

   }

   @Override
   public void initializeDisplay () {
      
      if (androidDrawableArea == null) {
         // This fills the field from the adapter's getDrawableArea, while this class's
         // getDrawableArea uses getSharedCanvas.
         androidDrawableArea = (SharedCanvas) AndroidPlatformAdapter.getInstance().getDrawableArea();
      }
      
      final View view = androidDrawableArea.getCanvas();
      // View changes run on the UI thread, and the current orientation is reapplied after the
      // canvas is attached.
      runOnUiThread(new Runnable () {
         @Override
         public void run () {
            addView(view);
            
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            
            onConfigurationChanged(lastOrientation);
         }
      });
      
      boolean autoCompleteEnabled = false;
      try {
         autoCompleteEnabled = Boolean.parseBoolean(getApplicationProperty("autocomplete"));
      }
      catch (Exception e) {}
      androidDrawableArea.setUsesGravInputConnection(autoCompleteEnabled);
   }

   @Override
   public PlatformAdapter getPlatformAdapter () {
      return AndroidPlatformAdapter.getInstance();
   }

   @Override
   public GFont getFont (int face, int style, int size) {
      return null;
   }

   @Override
   public void setCurrentUI () {
   }

   @Override
   public String getInvocationString () {
      return null;
   }

   @Override
   public void setResult (int status, int result, byte[] data) {
      // The result code and data travel as extras under "code" and "data"; status becomes the
      // activity result code returned to the caller.
      Intent i = new Intent();
      i.putExtra(ODP_RETURN_KEY_CODE, result);
      i.putExtra(ODP_RETURN_KEY_DATA, data);

      setResult(status, i);
   }

   @SuppressWarnings("serial")
   public class AppPropertyNotFoundError extends Error {
      public AppPropertyNotFoundError (String propertyName) {
         super("required midlet property not found: " + propertyName);
      }
   }

   @Override
   public String getFilesPath () {
      // Absolute path of the app's private internal files directory.
      return getFilesDir().getAbsolutePath();
   }

   @Override
   public void setPlatformAdapter (PlatformAdapter platformAdapter) {}

}
