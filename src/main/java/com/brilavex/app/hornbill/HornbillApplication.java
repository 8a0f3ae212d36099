/*
 * Boots and runs a catalog-browsing application and owns its navigation stacks, catalog client and
 * background workers. The first startApplication call hands the heavy setup (logging, cache, GUI
 * XML, preferences, catalog client, CHAPI launch data, image loader) to a worker thread while a
 * splash screen shows. A second thread then waits on appPausedMonitor until appPaused is false and
 * calls begin, which chooses the tutorial, a Wi-Fi prompt, the root category or a launch command
 * as the first screen. States are kept in per-tab Vectors inside stateVectors, keyed by the
 * TAB_NAME constants, and these drive back navigation, breadcrumbs and exit confirmation. Two
 * long-lived threads, CacheClearThread and PurchaseRemover, release idle UI resources and retry
 * failed-download reports to the server.
 */
package com.brilavex.app.hornbill;

import com.brilavex.app.canvas.HornbillSplashScreen;
import com.brilavex.app.hornbill.cache.FileStorage;
import com.brilavex.app.hornbill.cache.HornbillCache;
import com.brilavex.app.hornbill.model.Category;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.History;
import com.brilavex.app.hornbill.model.LocalNode;
import com.brilavex.app.hornbill.model.PurchasedContent;
import com.brilavex.app.hornbill.states.BookmarkState;
import com.brilavex.app.hornbill.states.CategoryState;
import com.brilavex.app.hornbill.states.ContentState;
import com.brilavex.app.hornbill.states.DummyState;
import com.brilavex.app.hornbill.states.HelpState;
import com.brilavex.app.hornbill.states.HistoryState;
import com.brilavex.app.hornbill.states.PurchaseState;
import com.brilavex.app.hornbill.states.SearchState;
import com.brilavex.app.hornbill.states.SettingsState;
import com.brilavex.app.hornbill.states.TestingState;
import com.brilavex.app.hornbill.states.TutorialState;
import com.brilavex.app.hornbill.utils.HornbillUtils;
import com.brilavex.common.app.AppState;
import com.brilavex.common.app.ApplicationDelegate;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.network.TransactionPool;
import com.brilavex.common.ui.Animator;
import com.brilavex.common.ui.Rect;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.FileUtils;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ALUODPClient;
import com.brilavex.network.hornbill.CDSODPClient;
import com.brilavex.network.hornbill.ODPClient;
import com.brilavex.network.hornbill.ODPDownloadFailedListener;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;
import com.brilavex.utils.hornbill.IDFactory;
import com.brilavex.utils.hornbill.IDPair;
import com.brilavex.utils.hornbill.PersistentInt;
import com.sun.cds.shopping.comm.CDSException;
import com.pelvatix.vcast.apps.LicenseManager;
import com.cybemex.ValidPricingOptions;

import java.util.Vector;

public class HornbillApplication extends ClockworkApplication {

    /**
     * Server family constants; serverType is static and defaults to ALU. The constructor copies it
     * into ID_SYSTEM, which buildRootState reads, while loadPreferences reads serverType itself
     * when it picks the client class.
     */
    public static final int ALU_ODP = 1;
    public static final int CDS_ODP = 0;
    private static int serverType = ALU_ODP; // Defaulting to ALU ODP

    public static boolean walnutcreek = false;
    public static boolean menlopark = false;

    // UI states
    public static final int STATE_CATEGORY = -1;
    public static final int STATE_CONTENT = -2;
    public static final int STATE_TESTING = -3;
    public static final int STATE_BOOKMARKS = -4;
    public static final int STATE_PURCHASE = -5;
    public static final int STATE_DUMMY = -6;
    public static final int STATE_SEARCH = -7;
    public static final int STATE_TELL_FRIEND = -8;
    public static final int STATE_HISTORY = -9;
    public static final int STATE_TUTORIAL = -10;
    public static final int STATE_HELP = -11;
    public static final int STATE_SETTINGS = -12;
    public static final int STATE_TAF_LANDING = -13;
    public static final int STATE_LICENSE = -13;
    public static final int STATE_WIFI = -14;

    /**
     * Startup and external request key; when a request arrives under this name, its value becomes
     * the command handed to CatalogUIDispatcher.
     */
    public static final String INTENT_REQUEST = "request";

    // tab names
    public static final String TAB_NAME_CATEGORIES = "Categories";
    public static final String TAB_NAME_BOOKMARKS = "Bookmarks";
    public static final String TAB_NAME_HISTORY = "History";
    public static final String TAB_NAME_SEARCH = "Search";

    public static final String VZW_URI_PREFIX = "vzw://";

    public Vector landingData;

    public ImageDepot imgDepot;

    private volatile boolean failedToLoad;

    protected HornbillSplashScreen splash;

    protected PurchaseRemover purchaseRemover;

    /**
     * Lock and wait/notify object shared by the startup thread, which waits here while appPaused
     * is true, and by the resume paths, which notify it.
     */
    private Object appPausedMonitor;

    private String lastPassword = "";

    /**
     * Snapshot of serverType taken at construction; it decides the shape of the root category ID
     * in buildRootState.
     */
    private int ID_SYSTEM;

    private History history;
    private Bookmarks bookmarks;
    private CategoryState root;
    private ODPClient client;

    private AdAgency ads;
    private UsageTracker tracker;
    private Ratings ratings;
    private ImageDepot imageLoader;

    private TransactionPool pool;
    private TransactionPool aluPool;

    /**
     * Only ever set to false in the code shown here; getHardLoginStatus reports it.
     */
    private boolean hardLogin;

    /**
     * launchCommand and launchMode are filled by setStartupData or initCHAPI, read by visibleUI
     * and begin, and reset by handleInitialLaunch once they have been used.
     */
    private String launchCommand;
    private DummyDispatcher silentLogin;
    private static final int LAUNCH_NORMAL = 0;
    private static final int LAUNCH_CHAPI = 1;
    private static final int LAUNCH_SMS = 2;
    private int launchMode;
    private CHAPIListener chapi;

    private boolean firstTimeRun;
    protected volatile HornbillPlatformAdapter hornbillPlatformAdapter;

    /**
     * Created in begin, poked by userInteracted and cancelled in destroyApplication; it stays null
     * until begin has run.
     */
    protected CacheClearThread cacheClearThread;
    private String aluServerUrl;

    /**
     * Only the INTENT_REQUEST name with a non-null value switches to SMS launch mode, for example
     * ("request", "cmd") gives LAUNCH_SMS with command "cmd". Any other non-null name returns to
     * normal mode, and a null name leaves both fields untouched.
     */
    public void setStartupData(String name, String value) 
	{
		if (null != name)
		{
			if (name.equals(INTENT_REQUEST) && (null != value)) 
			{
				launchMode = LAUNCH_SMS;
				launchCommand = value;
        	}
			else 
			{
				launchMode = LAUNCH_NORMAL;
				launchCommand = null;
        	}
    	}
	}

    /**
     * Propagates an install or uninstall change to the History model, to the bottom state of the
     * History tab stack and to the current screen if it is a ContentState, then deletes the
     * temporary install file. Any exception is logged and swallowed.
     */
    public void notifyInstalledAppsModified() 
	{
        try 
		{
            if( null != history ) 
			{
                history.notifyChildrenChanged();
            }

            // stateVectors maps each tab name to its Vector of states; only element 0 of the
            // History stack is checked for a HistoryState.
            if( null != stateVectors ) 
			{
                Vector historyStates = (Vector) stateVectors.get(TAB_NAME_HISTORY);
                if (null != historyStates && historyStates.size() > 0) 
				{
                    AppState state = (AppState) historyStates.elementAt(0);
                    if( null != state && state instanceof HistoryState ) 
					{
                        ((HistoryState) state).notifyInstalledAppsModified();
                    }
                }

         		AppState curState = getCurrentState();
                if( null != curState && curState instanceof ContentState ) 
				{
                    ((ContentState) curState).notifyInstalledAppsModified();
                }
            }

            // Runs whenever none of the earlier steps threw, even when stateVectors is null.
            HornbillPlatformAdapter.getInstance().deleteTempInstallFile();
        } 
		catch (Exception e) 
		{
            HLogger.error("HornbillMidlet.notifyInstalledAppsModified()", e);
        }
    }

    public static int getServerType() 
	{
        return serverType;
    }

    public void setServerType(int server) 
	{
        serverType = server;
    }


    /**
     * Loads application properties before anything reads device configuration, then fixes
     * ID_SYSTEM from the current server type and builds the shared transaction pool and model
     * singletons.
     */
    public HornbillApplication(ApplicationDelegate applicationDelegate) 
	{
        super(applicationDelegate);
        appPausedMonitor = new Object();
        cacheClearThread = null;
        hardLogin = false;
        HornbillDeviceConfiguration.loadAppProperties(applicationDelegate);
        ID_SYSTEM = HornbillApplication.getServerType();
        pool = new TransactionPool(12);
        ads = AdAgency.getInstance();
        tracker = UsageTracker.getInstance();
        bookmarks = new Bookmarks();
        history = new History();
        ratings = Ratings.getInstance();
        // Logging builds take the ALU URL from getALUServerUrl, other builds use the production
        // constant. loadPreferences makes the same choice again later with the URL stored in
        // preferences.
        Logger.info("Release build" + HornbillDeviceConfiguration.showLogging());
        if(HornbillDeviceConfiguration.showLogging()) 
		{
            aluServerUrl = getALUServerUrl();
        } 
		else 
		{
            aluServerUrl = Preferences.SECURE_PROD_ALU_SERVER;
        }
    }

    /**
     * Caps preview size to the bounds of the "Preview"/"item" image in the loaded GUI; if that
     * image is absent, the configured preview limits stay as they were. It must run after gui.xml
     * has finished loading.
     */
    private void loadGUIValues() 
	{
        Rect preview = UiManager.findImage("Preview", "item");
        if (preview != null) 
		{
            HornbillDeviceConfiguration.setPreviewMaxW(preview.getW());
            HornbillDeviceConfiguration.setPreviewMaxH(preview.getH());
        }
    }

    /**
     * Overrides the startApplication method in the base class
     */
    public void startApplication()
    {
        try
        {
            HLogger.info("Hornbill Launch");

            // The full boot runs only on a call that is neither initialized nor paused; every
            // other call takes the resume branch further down.
            if (!appInitialized && !appPaused)
            {
                HLogger.startTiming(HLogger.INTERVAL_STARTUP, null);
                // Set before any setup work, so a repeat call during boot goes to the resume
                // branch rather than starting a second boot.
                appInitialized = true;
                UserInfo.setLoggedIn(false);
                platformAdapter = null;
                hornbillPlatformAdapter = null;
                //Load the GUI data so properties are set even if the resources fail to load. 
                //The properties are used for the splash screen.
                UiManager.loadGUI("/assets/res/xml2/props.xml", true);
                // The prefix set here changes what UiManager.getResourcePath returns for every
                // later GUI file load.
                String resourcePath = UiManager.getProperty("resourcePath");
                if (null != resourcePath)
                {
                    UiManager.setResourcePathPrefix(resourcePath);
                }

                HornbillDeviceConfiguration.loadAppProperties(applicationDelegate);

                // Creates both adapters; they must exist before the delegate is given the platform
                // adapter and before either start call.
                initializePlatformAdapter();
                // set reference to the platform adapter for the application delegate
                // (should be accessed indirectly using this method whenever possible)
                ClockworkApplication.getApplicationDelegate().setPlatformAdapter( platformAdapter );
                applicationDelegate.initializeDisplay();
                platformAdapter.start( HornbillApplication.this );
                hornbillPlatformAdapter.start(HornbillApplication.this, platformAdapter);

                // The remaining setup runs on this thread, so startApplication returns right away
                // while the splash screen is drawn.
                new Thread()
                {
                    public void run()
                    {
                        HLogger.init();
                        boolean isDebug = DeviceConfiguration.isSimulator() || DeviceConfiguration.showLogging();
                        // Volume keys are handed to the drawable area to ignore unless running on
                        // the simulator or with logging enabled.
                        if (!isDebug)
                        {
                            // Don't allow VOLUME_UP or VOLUME_DOWN unless running in debug
                            platformAdapter.getDrawableArea().ignoreKey(UiFactory.VOLUME_UP);
                            platformAdapter.getDrawableArea().ignoreKey(UiFactory.VOLUME_DOWN);
                        }

                        // Initialize storage for valid plans
                        ValidPricingOptions.init(applicationDelegate);
                        LicenseManager.init( applicationDelegate );

                        try
                        {
                            GFactory.init(applicationDelegate.getApplicationProperty("graphicsFactory"));
                        }
                        catch (Throwable t)
                        {
                            t.printStackTrace();
                        }


                        // The splash BG color is stored in standard hex format; the corresponding
                        // integer value is passed to the device configuration.

                        long splashDisplayEnd = System.currentTimeMillis() + DeviceConfiguration.getSplashDisplay();

                        String splashBGColor = UiManager.getProperty("splashBGColor");
                        // The property is parsed as base-16 text, so "FF0000" becomes 16711680; an
                        // empty or missing property falls back to the fixed default.
                        if (splashBGColor != null && splashBGColor.length() > 0) {
                            HornbillDeviceConfiguration.setSplashBGColor(Integer.parseInt(splashBGColor, 16));
                        } else {
                            HornbillDeviceConfiguration.setSplashBGColor(8719640);
                        }

                        // display the splash screen
                        HornbillSplashScreen splash = new HornbillSplashScreen(HornbillApplication.this);
                        
                        try
                        {
                            // A splashBGColor from the application descriptor takes priority for
                            // the splash itself. A missing or non-hex value throws, is logged
                            // here, and the splash keeps its default background.
                            DeviceConfiguration.setSplashBGColor(Integer.parseInt(applicationDelegate.getApplicationProperty("splashBGColor"), 16) );
                            splash.setBG( DeviceConfiguration.getSplashBGColor() );
                        }
                        catch( Exception e )
                        {
                            HLogger.error("Problem getting BG color", e);
                        }
                        
                        // With the current launch mode, visibleUI can be false when the launch
                        // command contains "ss=0", and then no splash is pushed.
                        if (visibleUI()) {
                            pushState(splash);
                            HornbillSplashScreen.repaint();
                        }

                        try
                        {
                            // All log levels start off and are turned back on, with a 500-line
                            // cap, only on the simulator or when showLogging or logToFile is set.
                            Logger.setLogError(false);
                            Logger.setLogWarning(false);
                            Logger.setLogInfo(false);

                            // always log on simulator or when a device enables logging
                            if ( DeviceConfiguration.isSimulator() 
                            		|| DeviceConfiguration.showLogging()
                            		|| DeviceConfiguration.logToFile()) 
                            {
                                Logger.setLogError(true);
                                Logger.setLogWarning(true);
                                Logger.setLogInfo(true);
                                HLogger.setMaxLogLines(500);
                            }
                        }
                        catch (Throwable t)
                        {
                            t.printStackTrace();
                            System.err.println("Log init failed: " + t.getMessage());
                        }
                        HLogger.info("Framework", "HornbillMidlet.startApp: initializing application");

                        HLogger.warn("Version: " + DeviceConfiguration.getAppVersion());
                        // A timestamp one cache-valid interval in the past, for example 60 minutes
                        // gives now minus 3,600,000 ms, passed to the cache as its expiry cutoff.
                        long expiry = System.currentTimeMillis() - HornbillDeviceConfiguration.getCacheValidIntervalMinutes() * 60L * 1000L;

                        FileStorage storage;
                        // The image ceiling and floor are set before setStorage, which reads them
                        // back from the device configuration.
                        HornbillDeviceConfiguration.setImageCeiling(250000);
                        HornbillDeviceConfiguration.setImageFloor(100000);
                        storage = new FileStorage(platformAdapter.getFileProvider());
                        
                        HornbillCache.getInstance().setStorage(storage, 2,
                        		HornbillDeviceConfiguration.getImageCeiling(), 
                        		HornbillDeviceConfiguration.getImageFloor());
                        HornbillCache.getInstance().initialize(expiry, 0);

                        // Set background color from platform
                        UiManager.setProperty("bgcolor", applicationDelegate.getApplicationProperty("bgColor"));
                        // Locking stays on through the language files and the second props.xml
                        // pass and is lifted only after the second waitUntilLoaded.
                        UiManager.setLockProperties(true);
                        HLogger.info("Loading GUI");
                        // Both string tables are loaded and awaited before props.xml and gui.xml
                        // are loaded, the default table first and then the Spanish one.
                        UiManager.loadGUI(UiManager.getResourcePath("/res/xml2/i18n_default.xml"), false);
                        UiManager.loadGUI(UiManager.getResourcePath("/res/xml2/i18n_es.xml"), false);
                        UiManager.waitUntilLoaded();
                        UiManager.loadGUI(UiManager.getResourcePath("/res/xml2/props.xml"), true);

                        UiManager.loadGUI(UiManager.getResourcePath("/res/xml2/gui.xml"), false);

                        UiManager.setProperty("app_version", HornbillDeviceConfiguration.getAppVersion());
                        UiManager.setProperty("app_build", "build " + applicationDelegate.getVersionCode());
                        HLogger.info("GUI loading started");
                        UiManager.waitUntilLoaded();
                        UiManager.setLockProperties(false);
                        UiManager.setLastScreen("DefaultScreen");
                        loadGUIValues();

                        // Load preferences from RMS
                        loadPreferences();

                        HLogger.info("Loaded preferences.");
                        hornbillPlatformAdapter.onPreferencesLoaded();
                        purchaseRemover = new PurchaseRemover();
                        String browserUserAgent = System.getProperty("browser.useragent");
                        HLogger.info("System property user-agent: " + browserUserAgent);

                        String deviceInfo = platformAdapter.getDeviceInfoString();
                        HLogger.info("Device info string: " + deviceInfo);
                        // If running in the simulator, attempt to override the user agent as specified by the application
                        // descriptor. Otherwise override the value in the application descriptor with the
                        // device info string.
                        String userAgent = applicationDelegate.getApplicationProperty("UserAgent");
                        
                        // On the simulator a non-empty descriptor UserAgent is stored as a
                        // preference override. Otherwise the descriptor value is replaced by the
                        // device info string whenever one is available.
                        if ( DeviceConfiguration.isSimulator() 
                        		&& userAgent != null && !userAgent.equals(""))
                        {
                            Preferences.getInstance().setUserAgentOverride(userAgent);
                        }
                        
                        if (deviceInfo != null && (!DeviceConfiguration.isSimulator() 
                        		|| userAgent == null || userAgent.equals(""))) 
                        {
                            applicationDelegate.overrideApplicationProperty("UserAgent",deviceInfo);
                        }
                        HLogger.info("User-Agent string: " + applicationDelegate.getApplicationProperty("UserAgent"));

                        String locale = Preferences.getInstance().getLocale();

                        // An empty or missing stored locale leaves the UI locale chosen by the GUI
                        // files.
                        if( null != locale && locale.length() > 0 ) 
                        {
                            UiManager.setLocale(locale);
                        }

                        long timeToWait;
                        timeToWait = splashDisplayEnd - System.currentTimeMillis();

                        // show the splash screen a wee longer (want it to display minimum length of time)
                        HLogger.info("Waiting " + timeToWait + " more milliseconds for splash.");
                        // A negative remainder means loading outlasted the minimum splash time, so
                        // no sleep happens.
                        if (timeToWait > 0)
                        {
                            Utils.sleep(timeToWait);
                        }
                        HLogger.info("Splash complete.");

                        CatalogUIDispatcher.init(HornbillApplication.this, client);
                        try
                        {
                            // May switch launchMode to LAUNCH_CHAPI and set launchCommand from a
                            // pending request before begin reads them; failures are only logged,
                            // so the app still starts normally.
                            initCHAPI();
                        }
                        catch (Exception e)
                        {
                            HLogger.error("Problem initting CHAPI", e);
                            e.printStackTrace();
                        }

                        try 
                        {
                            GFactory.init(applicationDelegate.getApplicationProperty("graphicsFactory"));
                        }
                        catch( Throwable t )
                        {
                            t.printStackTrace();
                        }

                        HLogger.info("Creating image loader.");
                        // The image loader runs on its own thread and is registered as the UI
                        // image provider; it shares the transaction pool and catalog client with
                        // the rest of the app.
                        imageLoader = new ImageDepot(pool, HornbillCache.getInstance(), client);
                        new Thread(imageLoader).start();

                        UiFactory.setImageProvider(imageLoader);
                        HLogger.info("Starting tracker");
                        tracker.load();
                        tracker.recordStart();
                        HLogger.info("Running cache tasks");
                        HornbillCache.getInstance().runTasks();

                        // Waits until the app is not paused before building the first screen. The
                        // while loop re-checks appPaused after each wakeup, because resume
                        // notifies without clearing the flag.
                        new Thread()
                        {
                            public void run()
                            {
                                synchronized (appPausedMonitor) 
                                {
                                    while (appPaused) 
                                    {
                                        try 
                                        {
                                            HLogger.info("Waiting");
                                            appPausedMonitor.wait();
                                        }
                                        catch (InterruptedException iEx) 
                                        {
                                            // no-op
                                        }
                                    }
                                }

                                begin();
                            }
                        }.start();

                        new Thread()
                        {
                            public void run()
                            {

                            }
                        }.start();
                        
                    }
				}.start();
            }
            else
            {
                // if was paused, need to let the UI know that it needs to resume
                if (appPaused && appInitialized) {
                    HLogger.info("HornbillMidlet.startApp: Resuming");
                    if (getCurrentState() != null) {
                        getCurrentState().showNotify();
                        // Release the paused event
                        getCurrentState().resume();
                    }

                    Animator.startAnimator();

                    // if the application has been killed, schedule for us to go away again
                    if (isAppKilled()) {
                        Thread t = new Thread() {
                            public void run() {

                                try {
                                    sleep(500);
                                } catch (Exception e) {
                                }
                                HLogger.info("Killing us AGAIN");
                                exitApp();
                            }
                        };
                        t.start();
                    }
                }

                // Clearing the flag under the monitor and notifying releases the startup thread
                // that is waiting to call begin.
                synchronized (appPausedMonitor) {
                    appPaused = false;
                    appPausedMonitor.notifyAll();
                }
            }

            // Reached by both the boot path and the resume path.
            applicationDelegate.setForegroundApp(true);
        }
        catch (Exception e)
        {
            HLogger.error("HornbillMidlet.startApp: unexpected error", e);
            // Marking the app initialized even after a failure makes later calls take the resume
            // branch rather than repeating the boot.
            appInitialized = true;
        }

    }

    /**
     * Called by the base class when the app has been resumed, for example when it returns 
     * from being placed in the background.
     */
    public void resume() 
	{
    	// Wakes any thread waiting on appPausedMonitor; the waiting startup thread continues only
    	// if appPaused is already false when it re-checks.
    	super.resume();

        HLogger.info("HornbillMidlet.resume()");
    	if (null != appPausedMonitor) 
		{
    		synchronized (appPausedMonitor) 
			{
    			appPausedMonitor.notifyAll();
    		}
    	} 

    	// call the current view's resume() method to handle app resumed event
    	if (null != state) 
    	{
    		state.resume();
    	}
    }
 
    /**
     * Called when the app is being paused, for example when it is going to 
     * be placed in the background.
     */
    public void pauseApp()
    {
        // Besides the base pause handling, drops UI resource caches and requests garbage
        // collection while the app is in the background.
        super.pauseApp();
    	
    	// trigger garbage collect
        UiManager.releaseCachedResources();
        
        System.gc();
    }
    
    /**
     * Shuts down the application
     * @param unconditional true if a system requested it
     */
    public void destroyApplication(boolean unconditional)
    {
        // Stops the image loader, the dispatcher and the ad agency first. The CHAPI completion and
        // cache-thread cancel share one try block, so an exception there skips the steps after it
        // in that block.
        if (null != imageLoader)
        {
            imageLoader.destroy();
        }
        CatalogUIDispatcher.destroy();
        AdAgency.getInstance().destory();

        try
        {
            chapi.completeCHAPI();
            launchCommand = null;
            if (null != cacheClearThread)
            {
                cacheClearThread.cancel();
            }
        }
        catch (Exception ex)
        {
            ;
        }
        
        platformAdapter.lockBacklight(true);

        // exitApp notifies the delegate after this returns.
        instance = null;
    }

    /**
     * Builds a fresh state for six of the STATE_ constants and returns null for every other ID,
     * including STATE_PURCHASE, STATE_SEARCH and STATE_HISTORY.
     */
    public AppState getNewState(int stateID) {
        HornbillState state;
        switch (stateID) {
            case STATE_CATEGORY:
                state = new CategoryState(this, null);
                break;
            case STATE_CONTENT:
                state = new ContentState(this, null);
                break;
            case STATE_TESTING:
                state = new TestingState(this);
                break;
            case STATE_BOOKMARKS:
                state = new BookmarkState(this);
                break;
            case STATE_SETTINGS:
                state = new SettingsState(this);
                break;
            case STATE_HELP:
                state = new HelpState(this);
                break;
            default:
                state = null;
        }

        return state;
    }

    /**
     * Same mapping for persistent IDs; a null ID or one with no match returns null. A
     * PersistentInt of -3 also opens TestingState, which matches the ID given to the Testing node
     * in populateFixedCategories.
     */
    public AppState getNewState(Persistent stateID) {
        if (stateID != null) {
            if (stateID.equals(IDFactory.STATE_CATEGORY)) {
                return new CategoryState(this, null);
            } else if (stateID.equals(IDFactory.STATE_CONTENT)) {
                return new ContentState(this, null);
            } else if (stateID.equals(IDFactory.STATE_TESTING) ||
                    (stateID instanceof PersistentInt && ((PersistentInt) stateID).intValue() == -3)) {
                return new TestingState(this);
            } else if (stateID.equals(IDFactory.STATE_BOOKMARKS)) {
                return new BookmarkState(this);
            } else if (stateID.equals(IDFactory.STATE_SETTINGS)) {
                return new SettingsState(this);
            } else if (stateID.equals(IDFactory.STATE_HELP)) {
                return new HelpState(this);
            }
        }

        return null;
    }

    /**
     * Pushes the new state onto the stack of the tab that is currently active.
     */
    public void pushState(Persistent stateID) {
        AppState newState = getNewState(stateID);
        pushState(newState, currentStateStackKey, true);
    }

    /**
     * The four tab keys, in tab order, used by the base class for its per-tab histories.
     */
    protected String[] getHistoryKeys() {
        return new String[]{
                TAB_NAME_CATEGORIES,
                TAB_NAME_BOOKMARKS,
                TAB_NAME_HISTORY,
                TAB_NAME_SEARCH
        };
    }

    /**
     * Resets the history model and then drops it, so getHistory returns null afterwards;
     * notifyInstalledAppsModified and refreshUpdatesIndicator check for that null.
     */
    public void clearHistory() {
        if (null != history) {
            history.setLoaded(false);
            history.reset();
        }
        history = null;
    }

    /**
     * Marks the bookmarks unloaded and drops them; getBookmarks returns null afterwards.
     */
    public void clearBookmarks() {
        if (null != bookmarks) {
            bookmarks.setLoaded(false);
        }
        bookmarks = null;
    }

    /**
     * Resets the root category data and forgets the root state, so the next buildRootState creates
     * and dispatches a new root.
     */
    public void clearRoot() {
        if (null != root) {
            Category rootCat = (Category) root.getData();

            if (rootCat != null) {
                rootCat.reset();
            }

            root = null;
        }
    }

    /**
     * Takes one of three paths: create and dispatch a new root, reuse a loaded root with its
     * cached UI cleared, or re-dispatch an unloaded root while the Categories tab is active. In
     * every other case the existing root is returned as it is.
     */
    public AppState buildRootState() {
        System.out.println("Root is" + root);
        if (root == null || (root != null && root.getData() == null)) {
            Category c = new Category();
            Persistent p = null;
            byte type = 1;
            // The root ID format depends on ID_SYSTEM: PersistentInt(0) for CDS and IDPair(1, "0")
            // for ALU; any other value leaves the ID null.
            if (ID_SYSTEM == CDS_ODP) 
			{
                p = new PersistentInt(0);
            } 
			else if( ID_SYSTEM == ALU_ODP ) 
			{
                p = new IDPair(type, "0");
            }

            c.setId(p);
            c.setName("V CAST Apps");
            root = new CategoryState(this, c);
            // The root is marked loading before dispatch, so the category screen shows its loading
            // state until the dispatcher supplies the children.
            root.setLoading(true);
            HLogger.info("Dispatching root");
            CatalogUIDispatcher.dispatch(c, root);
            HLogger.info("Dispatched root");
        } else if (null != root.getData() && root.getData().isLoaded()) {
            root.clearCachedUI();
            root.setLoading(false);
        }
        else if (currentStateStackKey.equals(TAB_NAME_CATEGORIES)) {
            CatalogUIDispatcher.dispatch(root.getData(), root);
        }

        return root;
    }

    /**
     * Builds one unloaded child category with a numeric PersistentInt ID and lets HornbillUtils
     * pick its icon.
     */
    private Category buildFixedCategory(String label, int categoryID) {
        Category child = new Category();
        child.setName(label);
        child.setId(new PersistentInt(categoryID));
        HornbillUtils.checkAndAssignIcon(child);
        return child;
    }

    /**
     * Adds twenty hard-coded child categories to the root and marks it loaded, so no catalog
     * request is needed for the first level. A Testing node is added only on the simulator or when
     * logging is shown.
     */
    private void populateFixedCategories(Category root) {
        Logger.warn("Using fixed categories!");

        root.addChild(buildFixedCategory("New Apps", 21077));
        root.addChild(buildFixedCategory("Featured", 9815));
        root.addChild(buildFixedCategory("Top Downloads", 20563));
        root.addChild(buildFixedCategory("Apps by Verizon", 14417));
        root.addChild(buildFixedCategory("Games", 27));
        root.addChild(buildFixedCategory("Business Apps", 16977));
        root.addChild(buildFixedCategory("Music", 4221));
        root.addChild(buildFixedCategory("Entertainment", 35));
        root.addChild(buildFixedCategory("Weather", 3627));
        root.addChild(buildFixedCategory("Personal Organization", 15961));
        root.addChild(buildFixedCategory("Money Management", 29));
        root.addChild(buildFixedCategory("News", 69));
        root.addChild(buildFixedCategory("Shopping", 4237));
        root.addChild(buildFixedCategory("Fitness & Health", 1563));
        root.addChild(buildFixedCategory("Travel & Navigation", 9315));
        root.addChild(buildFixedCategory("Sports & Recreational", 16471));
        root.addChild(buildFixedCategory("Reading & Education", 1569));
        root.addChild(buildFixedCategory("Themes & Wallpapers", 15957));
        root.addChild(buildFixedCategory("Utilities", 539));
        root.addChild(buildFixedCategory("Social Networking & IMs", 17493));

        if( HornbillDeviceConfiguration.isSimulator() 
        		|| DeviceConfiguration.showLogging() ) 
        {
            LocalNode testing = new LocalNode(100);
            testing.setName("Testing");
            // The node's ID is STATE_TESTING (-3), the PersistentInt value that
            // getNewState(Persistent) maps to TestingState.
            testing.setId(new PersistentInt(STATE_TESTING));
            root.addChild(testing);
        }

        root.setLoaded(true);
    }

    /**
     * Pops the active history only when the current state is the splash screen; the return value
     * is null in every case.
     */
    public AppState popSplash() {
        if (null != state && state instanceof HornbillSplashScreen) {
            popState(getActiveHistory());
        }
        return null;
    }

    /**
     * Back navigation on the current tab. A DummyState on top is simply popped. Otherwise the last
     * real screen, or the single screen above a bottom WiFiPrompt dummy, is not popped: an
     * ExitConfirm dummy is pushed and null is returned.
     */
    public AppState popState() {
        Vector currentHistory = (Vector) stateVectors.get(currentStateStackKey);
        boolean flag = false;
        AppState state;
        if (currentHistory.lastElement() instanceof DummyState) {
            DummyState lastdummy = (DummyState) currentHistory.lastElement();
            if (lastdummy.getRootScreenName().equals("WiFiPrompt")) {

            }
            state = super.popState();
        } else {
            // For example, a stack of [WiFiPrompt dummy, root category] sets the flag, so pressing
            // back there asks to exit rather than going back to the prompt.
            if (currentHistory != null && currentHistory.size() == 2 && currentHistory.elementAt(0) instanceof DummyState) {
                DummyState dummy = (DummyState) currentHistory.elementAt(0);
                if (dummy.getRootScreenName().equals("WiFiPrompt")) {
                    flag = true;
                }
            }
            if (currentHistory != null && (currentHistory.size() == 1 || flag)) {
                pushState(new DummyState(this, "ExitConfirm"), currentStateStackKey, true);
                state = null;
            } else {
                state = super.popState();
            }
        }
        return state;
    }

    /**
     * Resets and unloads every category in the Categories stack so it is fetched again. With fixed
     * root categories, index 0 is skipped, so the hard-coded root keeps its children.
     */
    public void unloadCategoryHistory() {
        Vector categoryHistory = (Vector) stateVectors.get(TAB_NAME_CATEGORIES);
        if (null != categoryHistory) {
            int firstToRemove = 0;
            if (Preferences.getInstance().isFixedRootCategories()) {
                firstToRemove = 1;
            }
            for (int i = firstToRemove; i < categoryHistory.size(); i++) {
                AppState aState = (AppState) categoryHistory.elementAt(i);
                if (aState instanceof CategoryState) {
                    CategoryState hs = (CategoryState) aState;
                    Category c = (Category) hs.getData();
                    if (c != null) {
                        c.reset();
                        c.setLoaded(false);
                    }
                }
            }
        }
    }

    public Vector getStateBreadcrumbStack() {
        return getStateBreadcrumbStack(currentStateStackKey);
    }

    /**
     * Collects the titles of the HornbillState entries in a tab's stack, bottom to top, and skips
     * entries of any other type. A tab with no stack yields null rather than an empty Vector.
     */
    public Vector getStateBreadcrumbStack(String tabName) {
        Vector breadcrumbStack = new Vector();

        Vector categoryHistory = (Vector) stateVectors.get(tabName);
        if (categoryHistory == null) {
            breadcrumbStack = null;
        } else {
            for (int i = 0; i < categoryHistory.size(); i++) {
                AppState aState = (AppState) categoryHistory.elementAt(i);
                if (aState instanceof HornbillState) {
                    HornbillState hs = (HornbillState) aState;
                    breadcrumbStack.addElement(hs.getTitle());
                }
            }
        }
        return breadcrumbStack;
    }

    /**
     * Joins the current tab's titles with " > ", for example ["Games", "Puzzle"] gives "Games >
     * Puzzle"; an empty stack gives "".
     */
    public String getStateBreadcrumbString() {
        String breadcrumb = "";
        Vector breadcrumbStack = getStateBreadcrumbStack();
        for (int i = 0; i < breadcrumbStack.size(); i++) {
            if (breadcrumb.length() > 0) {
                breadcrumb += " > ";
            }
            breadcrumb += (String) breadcrumbStack.elementAt(i);
        }
        return breadcrumb;
    }

    public TransactionPool getPool() {
        return pool;
    }

    public ODPClient getClient() {
        return client;
    }

    /**
     * Deletes the preferences from RMS.
     */
    private void deletePreferences() {
        FileUtils.deleteRmsObject("Preferences");
    }

    /**
     * Loads the preferences from RMS and creates the catalog client.
     */
    private void loadPreferences() {
        Preferences prefs = Preferences.getInstance();
        prefs.setBypassAuthentication(true);
        prefs.setFixedRootCategories(true);
        FileUtils.loadRmsObject("Preferences", prefs);
        // Set input mode based on preferences
        int inputMode = prefs.getInputMode();

        // An input mode of 0 is the reset value used by resetPreferences and leaves the platform's
        // mode unchanged.
        if (inputMode != 0) {
            platformAdapter.setInputMode(inputMode);
        }

        // Determine which server/secure server URL is being used
        int index = prefs.getServerIndex();
        String serverURL = prefs.getServerURL();
        String secureServerURL = prefs.getSecureServerURL();
        if (HornbillDeviceConfiguration.showLogging()) {
            aluServerUrl = prefs.getALUServerURL();
        } else {
            aluServerUrl = Preferences.SECURE_PROD_ALU_SERVER;
        }
        System.out.println("ALU server url: " + aluServerUrl);
        if (hornbillPlatformAdapter != null) {
            hornbillPlatformAdapter.setActiveURL(aluServerUrl);
        }

        if (DeviceConfiguration.isSimulator()) {
            serverURL = "http://localhost:8123/";
            secureServerURL = "http://cds-proxy.example/CDSProxy/servlet/" +
                    "com.sun.cds.proxy.servlet.CDSProxyListenerServlet";
        }
        if (index > 0 && index < prefs.getServerURLCount()) {
            serverURL = prefs.getServerURL(index);
            secureServerURL = prefs.getSecureServerURL(index);
        }
        if (index == -1) {
            serverURL = prefs.getServerURL(0);
            secureServerURL = prefs.getSecureServerURL(0);
        }
        HLogger.info("Loaded preferences, using server URL " + aluServerUrl);
        System.out.println("Server type is" + getServerType());
        // A CDS client gets the plain and secure catalog URLs, while an ALU client gets only
        // aluServerUrl; both share the transaction pool and both adapters.
        if (getServerType() == HornbillApplication.CDS_ODP) {
            client = new CDSODPClient(this.pool, serverURL, secureServerURL, platformAdapter, hornbillPlatformAdapter);
        } else {
            Logger.info("ALU Server URL" + aluServerUrl);
            client = new ALUODPClient(this.pool, aluServerUrl, platformAdapter, hornbillPlatformAdapter);
        }
    }

    private String getALUServerUrl() {
        return aluServerUrl;
    }

    public void setClientType(ODPClient client, int type) {
    }

    /**
     * Idle watchdog: it wakes every 10,000 ms and releases cached UI resources once no interaction
     * has been recorded for clearInterval, which is 5 * 6 * 10,000 = 300,000 ms (five minutes).
     * The fields are volatile because the UI thread updates lastCheckpoint and cancel runs from
     * another thread.
     */
    protected class CacheClearThread extends Thread {
        protected long sleepInterval;
        protected long clearInterval;
        protected volatile long lastCheckpoint;
        protected volatile boolean running;

        public CacheClearThread() {
            sleepInterval = (10 * 1000);
            clearInterval = 5 * 6 * sleepInterval;
            lastCheckpoint = 0;
            running = true;
        }

        public void updateCheckpoint() {
            lastCheckpoint = System.currentTimeMillis();
        }

        /**
         * Takes effect at the next wakeup, so the thread can linger for up to one sleep interval
         * after cancel.
         */
        public void cancel() {
            running = false;
        }

        public void run() {
            running = true;
            updateCheckpoint();

            while (running) {
                try {
                    sleep(sleepInterval);
                } catch (Exception e) {
                }

                long curTime = System.currentTimeMillis();

                // release cached resources once the user has been idle long enough
                if (running && (curTime - lastCheckpoint) > clearInterval) {
                    UiManager.releaseCachedResources();
                    System.gc();
                    lastCheckpoint = curTime;
                }
            }
        }
    }

    /**
     * Resets the idle clock; before begin creates the watchdog this does nothing.
     */
    public void userInteracted() {
        if (null != cacheClearThread) {
            cacheClearThread.updateCheckpoint();
        }
    }

    /**
     * Consumes the launch data once. With no command it shows the root category on the Categories
     * tab; otherwise it dispatches the command, with SMS launches only adding a log line. Both
     * fields are reset afterwards.
     */
    public void handleInitialLaunch() {
        if (null == launchCommand) {
            HLogger.info("Default start.");
            replaceState(buildRootState(), TAB_NAME_CATEGORIES, true);
            showInitialUI();
        } else if (launchMode == LAUNCH_SMS) {
            HLogger.info("Launched via SMS.  Command = " + launchCommand);
            launchToLocation(launchCommand);
        } else {
            launchToLocation(launchCommand);
        }
        launchCommand = null;
        launchMode = LAUNCH_NORMAL;
    }

    /**
     * Runs once on the startup thread after the app is unpaused. It sets the drag delay, starts
     * the adapters, picks the first screen and then starts deferred work (ratings, usage upload
     * and the idle watchdog).
     */
    private void begin() {
        Preferences prefs = Preferences.getInstance();

        String dragDelay = UiManager.getProperty("pointerDragPaintDelay");
        if (null != dragDelay && dragDelay.length() > 0) {
            DeviceConfiguration.setPointerDragPaintDelay(Integer.parseInt(dragDelay));
        }

        HLogger.info("Starting platform adapter");
        platformAdapter.start(this);
        hornbillPlatformAdapter.start(this, platformAdapter);

        if (!prefs.isAcceptedTerms()) 
		{
            firstTimeRun = true;
        }
        HLogger.info("BASE", "Inspecting launch command: " + launchCommand);

        UiManager.setLastScreen("DefaultScreen");
        // The tutorial appears on a first run and again after every version change, for example a
        // stored version that differs from the running one, and the running version is then
        // persisted. On a repeat run of the same version, a Wi-Fi-only user without Wi-Fi sees the
        // prompt first.
        if (prefs.wasPreviouslyRun() && (prefs.getCurrentVersoin().equals(DeviceConfiguration.getAppVersion()))) 
		{
            if (prefs.isExclusivelyWiFi() && !platformAdapter.hasWiFi()) 
			{
                HLogger.info("Warning about Wi-Fi");
                replaceState(new DummyState(this, "WiFiPrompt"), TAB_NAME_CATEGORIES, true);
                showInitialUI();
            } else 
			{
                handleInitialLaunch();
            }
        } 
		else 
		{
            HLogger.info("Launch to tutorial");
            replaceState(new TutorialState(this), TAB_NAME_CATEGORIES, true);
            showInitialUI();
            prefs.setCurrentVersion(DeviceConfiguration.getAppVersion());
            prefs.persist();
        }

        HLogger.info("Starting deferred tasks");

        // Ratings loading and the usage upload happen after the first screen is shown, so they do
        // not delay it.
        FileUtils.loadRmsObject("Ratings", ratings);
        tracker.upload();

        cacheClearThread = new CacheClearThread();
        cacheClearThread.start();

        HLogger.info("Finished initial startup");
    }


    /**
     * Only a request named INTENT_REQUEST produces a command; it is also stored on the CHAPI
     * listener as the pending request. Dispatch happens only once CatalogUIDispatcher is
     * initialized, and the usage tracker records the call either way.
     */
    public void handleExternalRequest(String request, String data)
    {
        HLogger.info("HornbillMidlet.handleExternalRequest(): request: " + request + ", data: " + data);

        String command = null;

        if (request.equals(INTENT_REQUEST)) 
		{
            command = data;
            CHAPIListener.getInstance().setPendingRequest(data);
        }

        HLogger.info("HornbillMidlet.handleExternalRequest(): command: " + command);
        if (CatalogUIDispatcher.isInitialized()) {
            CatalogUIDispatcher.dispatch(command);
            AppState.repaint();
        }
        tracker.recordCHAPI(command);
    }

    /**
     * Removes the splash if it is on top, dispatches the command and shows the initial UI only
     * when visibleUI allows it.
     */
    public void launchToLocation(String launchCommand) {
        popSplash();
        UiManager.setLastScreen("DefaultScreen");

        HLogger.info("Launching to location: " + launchCommand);
        CatalogUIDispatcher.dispatch(launchCommand);
        if (visibleUI()) {
            showInitialUI();
        }
        AppState.repaint();
        tracker.recordCHAPI(launchCommand);
    }

    /**
     * Registers with the CHAPI listener and, if a request is already pending, turns its URL into
     * the launch command in CHAPI mode.
     */
    private void initCHAPI() {
        chapi = CHAPIListener.getInstance();
        chapi.init();

        if (chapi.hasPendingRequest()) {
            launchMode = LAUNCH_CHAPI;
            HLogger.info("Initting with a CHAPI request for " + chapi.getPendingRequest().getURL());
            launchCommand = chapi.getPendingRequest().getURL();
        }
    }

    /**
     * Normal launches are always visible. CHAPI and SMS launches are visible unless the command
     * contains "ss=0", for example a command ending in "&ss=0" suppresses the splash and initial
     * UI. Those two modes rely on launchCommand being non-null.
     */
    private final boolean visibleUI() {
        return launchMode == LAUNCH_NORMAL ? true :
                launchMode == LAUNCH_CHAPI ? launchCommand.indexOf("ss=0") == -1 :
                        launchMode == LAUNCH_SMS ? launchCommand.indexOf("ss=0") == -1 : true;
    }
    
    public Bookmarks getBookmarks()
    {
   		return bookmarks;
    }

    public History getHistory()
    {
   		return history;
    }

    public ImageDepot getImageDepot() {
        return imageLoader;
    }

    /**
     * Returns whether there is anything of interest that
     * is going on that we shouldn't interrupt.
     */
    public boolean isBusy() {
        if (null != state) 
		{
            if( state instanceof PurchaseState ) 
			{
                return true;
            }
            if( state.getIsLoading() ) 
			{
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the new server index, resets the featured category to 0 and calls reset, which exits
     * the app, so the new server is used from the next launch.
     */
    public void changeURLIndex(int index) {
        Preferences prefs = Preferences.getInstance();
        prefs.setServerIndex(index);
        prefs.setFeaturedContentCategory(new PersistentInt(0));
        reset();
    }

    /**
     * Background worker, started in its constructor, that reports failed downloads from
     * PurchaseCache's removal queue to the server. It handles one record at a time with a
     * 35-second pause after each, and when the queue is empty it waits on the queue's monitor, so
     * code that adds records must notify on that Vector to wake it.
     */
    public final class PurchaseRemover implements Runnable {
        final Thread thread;
        private Vector purchasesToRemove = PurchaseCache.getInstance().purchasesToRemove;
        private int MAX_CANCEL_ATTEMPTS = 7;

        public PurchaseRemover() {
            this.thread = new Thread(this);
            thread.start();
        }

        public void run() {
            for (; ;) {
                // Walking from the end lets callbacks remove handled records without shifting the
                // positions still to be visited.
                for (int i = purchasesToRemove.size() - 1; i >= 0; i--) {
                    PurchaseCache.PurchaseRecord record = (PurchaseCache.PurchaseRecord) purchasesToRemove.elementAt(i);

                    removeRecord(record);
                    synchronized (thread) {
                        try {
                            Thread.sleep(35000);
                        } catch (InterruptedException e1) {
                            Logger.warn("PurchaseRemover throttle sleep interrupted!");
                        }
                    }
                }

                if (purchasesToRemove.size() == 0) {
                    try {
                        synchronized (purchasesToRemove) {
                            purchasesToRemove.wait();
                        }
                    } catch (InterruptedException e) {
                        Logger.warn("PurchaseRemover queue wait interrupted!");
                    }
                }
            }
        }

        private void removeRecord(final PurchaseCache.PurchaseRecord record) {
            if (null != record) {
                // cancelAttempts is raised only in the error callback below, so a record is given
                // up without a server call on the pass after its eighth failure, when the count
                // reaches 8 and exceeds 7.
                if (record.cancelAttempts > MAX_CANCEL_ATTEMPTS) {
                    final Content content = record.content;
                    String nameStr = content == null ? "null" : content.getName();
                    Logger.warn("PurchaseRemover canceling downloadFailed for " + nameStr + " due to excessive failures: " + record.cancelAttempts);
                    PurchaseCache.getInstance().downloadFailedComplete(record);
                    return;
                } else {
                    // Both temporary install files are deleted on a best-effort basis; failures
                    // are ignored so the server report still goes out.
                    try {
                        HornbillPlatformAdapter.getInstance().deleteTempInstallFile();
                    } catch (Exception e) {
                    }

                    try {
                        HornbillPlatformAdapter.getInstance().deleteTempInstallFile(record.content);
                    } catch (Exception e) {
                    }

                    // With no client yet, the record stays queued and is retried on the next pass.
                    if (null != client) 
					{
                        client.downloadFailed(record.content, new ODPDownloadFailedListener() {
                            public void downloadFailedComplete() {
                                PurchaseCache.getInstance().downloadFailedComplete(record);
                                HLogger.info("PurchaseRemover success for downloadfailed on " + record.content.getName());
                            }

                            public void error(Throwable e) 
							{
                                record.cancelAttempts += 1;
                                HLogger.error("PurchaseRemover couldn't call download failed on " + record.content.getName() + record.cancelAttempts + " times.");

                                // A CDS error whose code or message names unavailable content or a
                                // missing purchase record means the server has nothing to cancel,
                                // so the record is completed. Other CDS errors leave it queued
                                // with a higher attempt count.
                                if (e instanceof CDSException) 
								{
                                    CDSException cdsEx = (CDSException) e;
                                    String errorCode = cdsEx.getErrorCode();
                                    String errorMsg = cdsEx.getMessage();
                                    String error = errorCode + errorMsg;

                                    HLogger.error(" errorCode: " + errorCode);
                                    HLogger.error(" errorMessage: " + errorMsg);

                                    if (error.indexOf("CDS_EX_CONTENT_NOT_AVAILABLE") != -1 || error.indexOf("CDS_EX_PURCHASE_RECORD_NOT_FOUND") != -1) {
                                        PurchaseCache.getInstance().downloadFailedComplete(record);
                                        HLogger.info("Removing purchase record due to server recognition error: " + record.content.getName());
                                    }
                                } else { // some other exception
                                    // Errors other than CDSException hand the record back to
                                    // PurchaseCache through markForRemoval.
                                    PurchaseCache.getInstance().markForRemoval(record);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Persists preferences, wipes the catalog and license caches and exits; callers use it so
     * server or preference changes take effect on the next launch.
     */
    public void reset() 
    {
        Preferences prefs = Preferences.getInstance();
        prefs.persist();
        HornbillCache cache = HornbillCache.getInstance();
        cache.wipeCatalogCache();
        LicenseManager.deleteLicenseCache();
        exitApp();
    }

    /**
     * Runs its body only while hornbillPlatformAdapter is null. It prefers an adapter class loaded
     * under the "hornbillPlatformAdapter" name, falls back to the default one, and initializes
     * whichever it got.
     */
    protected void initializePlatformAdapter() {
        if (null == hornbillPlatformAdapter) {
            super.initializePlatformAdapter();
            hornbillPlatformAdapter = (HornbillPlatformAdapter) loadObject("hornbillPlatformAdapter");

            if (null == hornbillPlatformAdapter) {
                hornbillPlatformAdapter = new HornbillPlatformAdapter();
            }
            hornbillPlatformAdapter.init();
        }
    }

    /**
     * Checked on each UI state change. While no update dialog has been shown and an upgrade is
     * signalled, it compares the running version with the minimum and latest versions. For
     * example, 2.1 against minimum 2.0 and latest 2.3 gives the optional dialog, 1.9 gives the
     * mandatory one, and 2.3 shows nothing and leaves the flag unset, so the check repeats. It
     * always returns true.
     */
    public boolean validateUiState(AppState newState) {
        super.validateUiState(newState);
        Logger.info("Checking for update is called");
            if (!HornbillDeviceConfiguration.getHasShownODPUpdateDialog() && (null != client && (client.hasODPUpgrade() || HornbillDeviceConfiguration.isExternalSelfUpgrade()))) {
            String currentVersion = DeviceConfiguration.getAppVersion();
            String updateDialogScreen = null;
            if( 0 > Utils.compareVersionStrings( currentVersion, HornbillDeviceConfiguration.getMinimumODPVersion() ) ) 
			{
                HornbillDeviceConfiguration.setHasShownODPUpdateDialog(true); 
                updateDialogScreen = "MandatoryUpdateDialog";
                HLogger.info("UPDATE: Mandatory");
            } 
			else if( 0 > Utils.compareVersionStrings( currentVersion, HornbillDeviceConfiguration.getLatestODPVersion() ) ) 
			{
                HornbillDeviceConfiguration.setHasShownODPUpdateDialog(true); 
                updateDialogScreen = "OptionalUpdateDialog";
                HornbillDeviceConfiguration.setODPUpdateAvailable(true);
                HLogger.info("UPDATE: Optional");
            }

            if (null != updateDialogScreen) {
                final String fUpdateDialog = updateDialogScreen;
                // The dialog is pushed from a separate thread after one second, so it lands on top
                // of the state being validated rather than during the transition.
                Thread t = new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        }
                        catch (Exception e) {
                        }
                        pushState(new DummyState(HornbillApplication.this, fUpdateDialog));
                    }
                } ;
                t.start();
            }
        }
        return true;
    }

    /**
     * Counts history items that have an update and are installed, then shows that number on the
     * History tab badge or hides the badge when the count is 0. The badge is looked up under the
     * normal tab bar name first and then the wide one, and nothing happens if neither exists.
     */
    public void refreshUpdatesIndicator() {
        int updates = 0;
        Rect updatesIndicator = UiManager.getRect("t.tabbar." + TAB_NAME_HISTORY + ".updates");
        if (updatesIndicator == null) {
            updatesIndicator = UiManager.getRect("t.tabbar-wide." + TAB_NAME_HISTORY + ".updates");
        }
        if( null != updatesIndicator ) {
            if ( null != history) {
                int count = history.getChildCount();
                for (int i = 0; i < count; i++) {
                    // Every child of history is cast to PurchasedContent, so it may only hold that
                    // type.
                    PurchasedContent content = (PurchasedContent) history.getChild(i);
                    if (content.isUpdateAvailable() 
                    		&& hornbillPlatformAdapter.isInstalled(content)) 
                    {
                        updates += 1;
                    }
                }
            }

            if (updates == 0) {
                updatesIndicator.setActive(-1);
            } else {
                Text updatesLabel = (Text) updatesIndicator.getChild("label");
                updatesLabel.setText(updates + "");
                updatesIndicator.setActive(1);
            }
        }
    }

    /**
     * Wipes the catalog and image caches and the stored categories record, then drops in-memory UI
     * resources and requests garbage collection.
     */
    public static void clearCache() {
        HornbillCache cache = HornbillCache.getInstance();
        System.currentTimeMillis();
        cache.wipeCatalogCache();
        cache.wipeImageCache();
        FileUtils.removeRmsRecord("categories");
        UiManager.releaseCachedResources();
        System.gc();
    }

    /**
     * Empties the stored search list, persists it and resets the search screen's in-memory
     * searches.
     */
    public static void clearSearches() {
        Preferences pref = Preferences.getInstance();
        pref.getPreviousSearches().removeAllElements();
        pref.getPreviousSearches().setSize(0);
        pref.persist();
        SearchState.resetSearches();
    }

    /**
     * Clears ratings and restores the preference defaults. Clearing the previously-run flag makes
     * the next begin show the tutorial again.
     */
    public static void resetPreferences() {
        Ratings.getInstance().reset();
        Preferences prefs = Preferences.getInstance();
        prefs.setPreviouslyRun(false);
        prefs.setAcceptedTerms(false);
        prefs.setShowedAddShortcutPrompt(false);
        prefs.setInputMode(0);
        prefs.setFeaturedContentCategory(new PersistentInt(0));
        prefs.resetServerURL();
        prefs.setUserAgentOverride("");
        prefs.persist();
    }

    public boolean getHardLoginStatus() {
        return hardLogin;
    }

    public void rebuildMenus() {
    }

    /**
     * Rebuilds the breadcrumb text from breadCrumb joined by " > " and writes it to the
     * "breadcrumb" text of screen "t" when that exists; breadCrumb must be non-null.
     */
    private void updateBreadCrumb() {
        String newText = "";
        for (int i = 0; i < breadCrumb.size(); ++i) {
            String scrName = (String) (breadCrumb.elementAt(i));

            if (i != 0) newText = newText.concat(" > ");
            newText = newText.concat(scrName);
        }
        // Updates the breadcrumb text of the current screen
        Text txt = UiManager.findText("t", "breadcrumb");

        if (null != txt)
            txt.setText(newText);
    }

    /**
     * Created on first use by addBreadCrumb or clearBreadCrumb.
     */
    public Vector breadCrumb;

    public void addBreadCrumb(String text) {
        if (breadCrumb == null) {
            breadCrumb = new Vector();
        }
        breadCrumb.addElement(text);
        updateBreadCrumb();
    }

    /**
     * Removing from an empty or missing trail does nothing.
     */
    public void dropBreadCrumbScreen() {
        if (breadCrumb == null || breadCrumb.size() == 0) return;
        breadCrumb.removeElementAt(breadCrumb.size() - 1);
        updateBreadCrumb();
    }

    /**
     * Empties the trail without refreshing the on-screen text; the next add or drop rewrites it.
     */
    public void clearBreadCrumb() {
        if (breadCrumb == null) {
            breadCrumb = new Vector();
        } else {
            breadCrumb.removeAllElements();
        }
    }

    public void updateCanvas() {
        if (getCurrentState() != null) {
            getCurrentState().updateCanvas();
        }
    }

    public void sendDelayedEvent(String event) {
        getApplicationDelegate().sendDelayedEvent(event);
    }

    /**
     * Indexes 1 to 4 select a fixed ALU URL, which is saved in preferences and passed to the
     * adapter; any other index changes nothing but still calls reset. After the restart,
     * loadPreferences uses the saved URL only in logging builds.
     */
    public void setALUServerIndex(int index) {
        String url = null;
        if (index == 1) {
            url = Preferences.SECURE_PROD_ALU_SERVER;
        }
        if (index == 2) {
            url = "https://alu-proxy.example/MCMProxy/proxy";
        }

        if (index == 3) {
            url = Preferences.TEST_PROD_ALU_SERVER;
        }
        if (index == 4) {
            url = "http://203.0.113.62:7006/MCMProxy/proxy";
        }
        if (url != null) {
            Logger.info("Setting alu server url" + url);
            Preferences.getInstance().setALUServerUrl(url);
            if(hornbillPlatformAdapter != null ) {
                hornbillPlatformAdapter.setActiveURL(url);
            }
        }
        reset();
    }

    /**
     * Accepts any URL text, stores it in preferences, the adapter and aluServerUrl, then resets
     * and exits.
     */
    public void setALUServerIndex(String index) {
        Preferences.getInstance().setALUServerUrl(index);
        if (hornbillPlatformAdapter != null) {
            hornbillPlatformAdapter.setActiveURL(index);
        }
        aluServerUrl = index;
        reset();
    }

}
