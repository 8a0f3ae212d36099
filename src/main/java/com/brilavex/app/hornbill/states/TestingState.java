/*
 * Implements a developer test menu. handleEvent maps each menu event type to a toggle, a
 * preference edit or a screen change, and childSetScreen turns a screen ID into a named UI screen,
 * filling its text fields first where needed. Most toggles write their outcome into the shared
 * "large" text of the Switched screen and then show that screen, so the text has to be set before
 * setScreen is called. Edits to the user agent, phone number and server choices are stored in
 * Preferences and followed by application.reset(). Cache and search resets run on a background
 * thread and show the Reset screen only if this state is still active.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.common.app.AppState;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.UiManager;
import com.brilavex.logger.hornbill.HLogger;
import com.pelvatix.vcast.apps.LicenseManager;

import java.util.Timer;
import java.util.TimerTask;

public class TestingState extends HornbillState {

    // Screens
    private static final int SCR_TESTING = 0;
    /**
     * Screen IDs passed to setScreen. The values have gaps, and only IDs handled in
     * childSetScreen's switch produce a screen; any other ID yields a null entry.
     */
    private static final int SCR_RESETTING  = 1;
    private static final int SCR_RESET  = 2;
    private static final int SCR_TIMING_LOG_DELETED  = 9;
    private static final int SCR_TIMING_LOG_UPLOADED  = 10;
    private static final int SCR_TIMING_LOG_UPLOADING  = 12;
    private static final int SCR_DEVICE_INFO  = 14;
    private static final int SCR_LOCALE_SWITCHED =15;
    private static final int SCR_EDIT_USER_AGENT = 19;
    private static final int SCR_EDIT_SERVER_URL = 20;
    private static final int SCR_ALU_SERVER_URL = 22;
    private static final int SCR_CLEAR_SEARCHES = 23;
    private static final int SCR_PHONE_NUMBER = 24;
    private static final int SCR_SWITCHED = 25;

    // Names
    private static final String TESTING_SCREEN_NAME = "Testing";
    /**
     * UI screen names used with UiManager lookups. A screen's widgets are found by this name plus
     * a field name such as "entry", "large" or "serverUrl0".
     */
    private static final String RESETTING_SCREEN_NAME = "Resetting";
    private static final String RESET_SCREEN_NAME = "Reset";
    private static final String TIMING_LOG_DELETED_SCREEN_NAME = "TimingLogDeleted";
    private static final String TIMING_LOG_UPLOADED_SCREEN_NAME = "TimingLogUploaded";
    private static final String TIMING_LOG_UPLOADING_SCREEN_NAME = "TimingLogUploading";
    private static final String DEVICE_INFO_SCREEN_NAME = "PhoneInfo";
    private static final String LOCALE_SWITCHED_SCREEN_NAME = "LocaleSwitched";
    private static final String EDIT_USER_AGENT_SCREEN_NAME = "EditUserAgent";
    private static final String EDIT_SERVER_URL_SCREEN_NAME = "EditServerUrl";
    private static final String EDIT_ALU_SERVER_URL_SCREEN_NAME = "EditALUServerUrl";
    private static final String CLEAR_SEARCHES_SCREEN_NAME = "ClearSearch";
    private static final String EDIT_PHONE_NUMBER = "EditPhoneNumber";
    private static final String SWITCHED_SCREEN_NAME = "Switched";

    /**
     * Preferences singleton cached in the constructor. Each handler that flips a flag through it
     * calls persist() right after the change.
     */
    private Preferences prefs;


    /**
     * Shows the root screen first, then sets the ToggleInputMode rect's active value to 1 when the
     * platform supports several input modes and to -1 otherwise. prefs is assigned after
     * setScreen; the root-screen path in childSetScreen does not read it.
     */
    public TestingState(HornbillApplication application) {
        super(application);
        setScreen(getRootScreen());
        // set initial button disposition
        UiManager.findRect(TESTING_SCREEN_NAME,  "ToggleInputMode")
                    .setActive(platformAdapter.supportsMultipleInputModes() ? 1 : -1);
        prefs = Preferences.getInstance();
    }


    public int getRootScreen() {
        return SCR_TESTING;
    }


    public String getRootScreenName() {
        return TESTING_SCREEN_NAME;
    }


    public int getStateID() {
        return HornbillApplication.STATE_TESTING;
    }

    /**
     * Builds the multi-line PhoneInfo text from the app version, MDN, ESN, client server URL and
     * the UserAgent application property. A null value is concatenated as the text "null" rather
     * than failing.
     */
    public String getDeviceInfo() {
        String s = "App Version = " + DeviceConfiguration.getAppVersion();
        s += "\nMDN = " + platformAdapter.getMSISDN();
        s += "\nESN = " + platformAdapter.getESN();
        s += "\n\nServer URL = " + client.getServerURL();
        s+= "\n\nUser-Agent = " + ClockworkApplication.getApplicationDelegate().getApplicationProperty("UserAgent");
        return s;
    }

    /**
     * Returns the screen entry for the given screen ID, or null if the ID is unknown.
     */
    public AppState.ScreenEntry childSetScreen(int screen) {
        AppState.ScreenEntry entry = null;
        // every screen except the root one gets a transition
        if (screen != SCR_TESTING) {
            // The slide-left transition is set before the switch runs, so it is also set for an
            // unknown ID that returns null.
            UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_LEFT);
        }
        switch (screen) {
            case SCR_TESTING:
                entry = new AppState.ScreenEntry(TESTING_SCREEN_NAME, null); // no transition to Root screen
                break;
            case SCR_RESETTING:
                entry = new AppState.ScreenEntry(RESETTING_SCREEN_NAME, null);
                break;
            case SCR_RESET:
                entry = new AppState.ScreenEntry(RESET_SCREEN_NAME, null);
                break;
            case SCR_TIMING_LOG_DELETED:
                entry = new AppState.ScreenEntry(TIMING_LOG_DELETED_SCREEN_NAME, null);
                break;
            case SCR_TIMING_LOG_UPLOADED:
                entry = new AppState.ScreenEntry(TIMING_LOG_UPLOADED_SCREEN_NAME, null);
                break;
            case SCR_TIMING_LOG_UPLOADING:
                entry = new AppState.ScreenEntry(TIMING_LOG_UPLOADING_SCREEN_NAME, null);
                break;
            case SCR_DEVICE_INFO:
                // The info text is rebuilt each time the screen opens, so it shows the values
                // current at that moment.
                UiManager.findText(DEVICE_INFO_SCREEN_NAME, "large").setText(getDeviceInfo());
                entry =  new AppState.ScreenEntry(DEVICE_INFO_SCREEN_NAME, null);
                break;
            case SCR_LOCALE_SWITCHED:
                entry = new AppState.ScreenEntry(LOCALE_SWITCHED_SCREEN_NAME, null);
                break;
            case SCR_SWITCHED:
                entry = new AppState.ScreenEntry(SWITCHED_SCREEN_NAME, null);
                break;
            case SCR_EDIT_USER_AGENT:
                // Chooses the text for the entry field. A non-empty override wins; otherwise the
                // UserAgent application property is used and also saved as the override; if that
                // property is null, the platform's device info string is shown but not saved.
                // Example: with no override and a property of "X", "X" is stored and shown.
                String agent = Preferences.getInstance().getUserAgentOverride();
                Logger.info("SCR_USER1" + agent);
                if (agent == null || agent.equals(""))
                {
                    agent = ClockworkApplication.getApplicationDelegate().getApplicationProperty("UserAgent");
                    if(agent != null)
                    {
                        Preferences.getInstance().setUserAgentOverride(agent);
                    }
                }
                if(agent == null)
                {
                    agent = platformAdapter.getDeviceInfoString();
                }
                Logger.info("SCR_USER" + agent);
                UiManager.findText(EDIT_USER_AGENT_SCREEN_NAME, "entry").setText(agent);
                entry = new AppState.ScreenEntry(EDIT_USER_AGENT_SCREEN_NAME, null);
                break;
            case SCR_EDIT_SERVER_URL:
                initServerUrlScreen();
                entry = new AppState.ScreenEntry(EDIT_SERVER_URL_SCREEN_NAME, null);
                break;
            case SCR_ALU_SERVER_URL:
                initALUServerUrlScreen();
                entry = new AppState.ScreenEntry(EDIT_ALU_SERVER_URL_SCREEN_NAME, null);
                break;
            case SCR_CLEAR_SEARCHES:
                entry = new AppState.ScreenEntry(CLEAR_SEARCHES_SCREEN_NAME, null);
                break;
            case SCR_PHONE_NUMBER:
                // A null or empty stored number falls back to the platform MSISDN. That value is
                // only shown; it is stored only when setPhoneNumber runs.
                String number = Preferences.getInstance().getPhoneNumber();
                if (number == null || number.length() == 0)
                {
                    number = platformAdapter.getMSISDN();
                }
                UiManager.findText(EDIT_PHONE_NUMBER, "entry").setText(number);
                entry = new AppState.ScreenEntry(EDIT_PHONE_NUMBER, null);
                break;
             default:
                break;
        }
        return entry;
    }


    /**
     * Dispatches on the event type through one if-else chain, so only the first matching branch
     * runs. Unmatched types, an out-of-range server index, and Back while already on the root
     * screen go to the superclass. Returns whether the event was consumed.
     */
    public boolean handleEvent(Event evt, Node n) {
        boolean handled = false;
        String evtType = evt.getType();

        if ("cacheSelected".equals(evt.getType())) {
            // resetCache and resetSearches return at once after showing the Resetting screen; the
            // actual work runs on a thread they start.
            resetCache();
            handled = true;
        }
        else if ("searchSelected".equals(evt.getType())) {
            resetSearches();
            handled = true;
        }
        else if ("editUserAgent".equals(evtType))
        {
            setScreen(SCR_EDIT_USER_AGENT);
            handled = true;
         }
        else if ("editServerUrl".equals(evtType))
        {
            setScreen(SCR_EDIT_SERVER_URL);
            handled = true;
        }
        else if ("editALUServerUrl".equals(evtType))
        {
            setScreen(SCR_ALU_SERVER_URL);
            handled = true;
        }
        else if ("editPhoneNumber".equals(evtType))
        {
            setScreen(SCR_PHONE_NUMBER);
            handled = true;
        }
        else if ("setUserAgent".equals(evtType))
        {
            // An empty entry is replaced by the UserAgent application property before it is
            // stored, so clearing the field brings back the property value. application.reset() is
            // then called.
            String agent = UiManager.findText(EDIT_USER_AGENT_SCREEN_NAME, "entry").getText();
            if (agent == null || agent.equals(""))
            {
                agent = ClockworkApplication.getApplicationDelegate().getApplicationProperty("UserAgent");
            }
            Preferences.getInstance().setUserAgentOverride(agent);
            application.reset();
            handled = true;
        }
        else if ("setPhoneNumber".equals(evtType))
        {
            // The entry is stored as typed, even when empty. An empty value makes the next visit
            // to the edit screen fall back to the MSISDN.
            String phoneNumber = UiManager.findText(EDIT_PHONE_NUMBER, "entry").getText();
            Preferences.getInstance().setPhoneNumber(phoneNumber);
            application.reset();
            handled = true;
        }
        else if ("setServerUrl".equals(evtType))
        {
            String index = UiManager.findText(EDIT_SERVER_URL_SCREEN_NAME, "entry").getText();
            // A non-numeric entry is treated like an out-of-range number.
            // Nothing has been changed by then.
            int i;
            try {
                i = Integer.parseInt(index);
            } catch (NumberFormatException e) {
                i = Integer.MIN_VALUE;
            }
            // Accepts -1 through 10 inclusive. Example: "3" changes the URL index and calls reset,
            // while "11" or "abc" (parsed as MIN_VALUE) changes nothing and the event goes to the
            // superclass.
            if ((i >= -1) && (i <= 10))
            {
                application.changeURLIndex(i) ;
                application.reset();
                handled = true;
            }
            else
            {
                handled = super.handleEvent(evt, n);
            }
        }
        else if ("setALUServerUrl".equals(evtType))
        {
            String index = UiManager.findText(EDIT_ALU_SERVER_URL_SCREEN_NAME, "entry").getText();

            // An entry holding "http", or two or more characters, is passed on as a URL string.
            // Only a single character is parsed as an index. For example, "3" gives index 3, while
            // "12" goes to setALUServerIndex(String). An empty or non-numeric entry is ignored like
            // an out-of-range index.
            if (index.indexOf("http") == -1 && index.length() < 2)
            {
                int i;
                try {
                    i = Integer.parseInt(index);
                } catch (NumberFormatException e) {
                    i = Integer.MIN_VALUE;
                }
                Logger.info("Server index" + index);
                // Only -1 through 4 are applied. Any other single-character value, including the
                // MIN_VALUE marker, is skipped.
                if ((i >= -1) && (i <= 4))
                {
                    application.setALUServerIndex(i);
                }
            }
            else
            {
                application.setALUServerIndex(index);
            }

            // Reset runs on every path, including when no index was applied, and the event counts
            // as handled either way.
            application.reset();
            handled = true;
        }
        else if ("debugSelected".equals(evt.getType())) {
            // Flips the debug HUD flag and calls repaint(true), since this branch stays on the
            // current screen instead of switching to Switched.
            HornbillDeviceConfiguration.setShowDebugHUD(!HornbillDeviceConfiguration.showDebugHUD());
            repaint(true);
            handled = true;
        }
        else if ("renderCachingSelected".equals(evt.getType())) {
            toggleRenderCaching();
            // Each toggle branch below keeps the same order: change the flag, read it back to
            // write the Switched screen's "large" text, then show that screen. Because the text is
            // read after the toggle, it reports the new value.
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(UiManager.isRenderCaching() ? "Render caching enabled." :"Render caching disabled.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }
        else if ("renderLoggingSelected".equals(evt.getType())) {
            toggleRenderLogging();
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(UiManager.isRenderLogging() ? "Render logging enabled." :"Render logging disabled.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }
        else if ("inputLoggingSelected".equals(evt.getType())) {
            toggleInputLogging();
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(UiManager.isInputLogging() ? "Input logging enabled." :"Input logging disabled.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }
        else if ("cacheLoggingSelected".equals(evt.getType())) {
            toggleCacheLogging();
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(UiManager.isCacheLogging() ? "Cache logging enabled." :"Cache logging disabled.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }
        else if ("formatSelected".equals(evt.getType())) {
            toggleFormat();
            // toggleFormat clears caches and preferences before flipping. The message then reports
            // the resulting transport type, and any type other than CDS is described as the JSON
            // test server.
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(Preferences.getInstance().getTransportType() == Preferences.TRANSPORT_CDS  ? "Using CDS Server.  Please restart ODP for change to take effect." : "Using JSON Test Server.  Please restart ODP for change to take effect.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }
        else if ("localeSelected".equals(evt.getType())) {
            String newLocale;
            // The locale alternates: any locale starting with "en" becomes "es", and every other
            // locale becomes "en". Unlike most branches, the event is also passed to the
            // superclass, and that result is returned.
            if (UiManager.getLocale().startsWith("en"))
                newLocale = "es";
            else
                newLocale = "en";
            UiManager.setLocale(newLocale);
            setScreen(SCR_LOCALE_SWITCHED);
            handled = super.handleEvent(evt, n);
        }
        else if ("inputModeSelected".equals(evt.getType())) {
            // The switch is deferred on a timer, so this branch returns before the input mode or
            // the screen changes.
            toggleInputMode();
            handled = true;
        }
        else if ("testModeSelected".equals(evt.getType())) {
            HornbillDeviceConfiguration.setTestMode(!HornbillDeviceConfiguration.isTestMode());
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(HornbillDeviceConfiguration.isTestMode() ? "Test mode enabled." :"Test mode disabled.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }
        else if ("timingSelected".equals(evt.getType())) {
            toggleLogTiming();
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(HornbillDeviceConfiguration.isLogTiming () ? "Timing logging enabled." :"Timing logging disabled.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }
        else if ("deleteTimingSelected".equals(evt.getType())) {
            deleteTiming();
            setScreen(SCR_TIMING_LOG_DELETED);
            handled = true;
        }
        else if ("cacheModeSelected".equals(evt.getType())) {
            toggleCacheMode();
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(HornbillDeviceConfiguration.isCacheInMemory() ? "In-memory cache enabled." : "In-memory cache disabled.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }
        else if ("discCacheModeSelected".equals(evt.getType())) {
            toggleDiscCacheMode();
            // The message shows the new interval, either 60 or 0 minutes, read after
            // toggleDiscCacheMode has flipped it.
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText("Disc cache is valid for " + HornbillDeviceConfiguration.getCacheValidIntervalMinutes() + " minutes.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }

        else if ("licenseSelected".equals(evt.getType())) {
            toggleLicenseMode();
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(HornbillDeviceConfiguration.isLicenseMode() ? "License simulation enabled." : "License simulation disabled.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }

        else if ("deviceInfo".equals(evt.getType())) {
            setScreen(SCR_DEVICE_INFO);
            handled = true;
        }
        else if ("cloud".equals(evt.getType())) {
            // The new flag is computed once and used for both the setter and the message, so the
            // two always agree.
            boolean force = !HornbillDeviceConfiguration.isForceCloud();
            HornbillDeviceConfiguration.setForceCloud(force);
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(force ? "Forcing all downloads to use cloud." : "Downloads will proceed normally.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }
        else if ("uploadTimingSelected".equals(evt.getType())) {
            uploadTiming();
            handled = true;
        }
        else if ("uploadLogSelected".equals(evt.getType())) {
            uploadLog();
            handled = true;
        }
        else if ("fixedRootsSelected".equals(evt.getType())) {
            // Unlike the HornbillDeviceConfiguration toggles, these three flags live in
            // Preferences and are persisted right after each flip.
            prefs.setFixedRootCategories(!prefs.isFixedRootCategories());
            prefs.persist();
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(prefs.isFixedRootCategories() ? "Using hard-coded root category names and IDs." : "Will retrieve root categories from server.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }
        else if ("bypassAuthSelected".equals(evt.getType())) {
            prefs.setBypassAuthentication(!prefs.isBypassAuthentication());
            prefs.persist();
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(prefs.isBypassAuthentication() ? "Allow displaying root UI before authentication finished." : "Will wait until authentication finishes before displaying root UI.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }
        else if ("acceptedTCsSelected".equals(evt.getType())) {
            prefs.setAcceptedTerms(!prefs.isAcceptedTerms());
            prefs.persist();
            UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(prefs.isAcceptedTerms() ? "On next boot, will bypass Terms" : "On next display, will show Terms and wait for acceptance.");
            setScreen(SCR_SWITCHED);
            handled = true;
        }
        else if ("Back".equals(evt.getType()) && currentScreen.getScreenID() != SCR_TESTING) {
            UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_RIGHT);
            setScreen(SCR_TESTING);
            handled = true;
        }
        else {
            // pass to the default
            handled = super.handleEvent(evt, n);
        }

        return handled;
    }

    /**
     * Shows Resetting at once, then clears searches on a new thread. When that finishes it
     * switches to Reset only if this state is still active, so a state the user has left keeps its
     * screen. setScreen is then called from that worker thread.
     */
    private void resetSearches() {
        setScreen(SCR_RESETTING);
        new Thread() {
            public void run() {
                HornbillApplication.clearSearches();
                if (isActive()) {
                    setScreen(SCR_RESET);
                }
            }
        }.start();
    }

    /**
     * Uses the same pattern as resetSearches, but the thread runs clearCache, which also resets
     * preferences and deletes the license cache.
     */
    private void resetCache() {
        setScreen(SCR_RESETTING);
        new Thread() {
            public void run() {
                clearCache();
                if (isActive()) {
                    setScreen(SCR_RESET);
                }
            }
        }.start();
    }

    /**
     * Clears the app cache, resets preferences and deletes the license cache. toggleFormat calls
     * this first, so the transport type it reads afterwards is whatever resetPreferences leaves.
     */
    private void clearCache() {
        HornbillApplication.clearCache();
        HornbillApplication.resetPreferences();
        LicenseManager.deleteLicenseCache();
    }


    private void toggleRenderCaching() {
        UiManager.setRenderCaching(!UiManager.isRenderCaching());
    }

    private void toggleRenderLogging() {
        UiManager.setRenderLogging(!UiManager.isRenderLogging());
    }

    private void toggleInputLogging() {
        UiManager.setInputLogging(!UiManager.isInputLogging());
    }

    private void toggleCacheLogging() {
        UiManager.setCacheLogging(!UiManager.isCacheLogging());
    }

    private void toggleLogTiming() {
        HornbillDeviceConfiguration.setLogTiming(!HornbillDeviceConfiguration.isLogTiming());
    }

    private void toggleCacheMode() {
        HornbillDeviceConfiguration.setCacheInMemory(!HornbillDeviceConfiguration.isCacheInMemory());
    }

    private void toggleLicenseMode() {
        HornbillDeviceConfiguration.setLicenseMode(!HornbillDeviceConfiguration.isLicenseMode());
    }

    /**
     * Switches between 0 and 60 minutes: 0 becomes 60, and any non-zero value, for example 15,
     * becomes 0.
     */
    private void toggleDiscCacheMode() {
        long interval = HornbillDeviceConfiguration.getCacheValidIntervalMinutes();
        HornbillDeviceConfiguration.setCacheValidIntervalMinutes((interval == 0) ? 60 : 0);
    }

    /**
     * Clears the HLogger log named "timing"; the caller then shows the TimingLogDeleted screen.
     */
    private void deleteTiming() {
        HLogger.clearLog("timing");
    }

    private void uploadTiming() {
    }

    private void uploadLog() {
    }

    /**
     * Flips between the CDS and ALU transports; any other type is kept but is still applied and
     * persisted. The server type is set on the application before the preference is stored.
     */
    private void toggleFormat() {
        clearCache();
        int type = prefs.getTransportType();
        if (type ==  Preferences.TRANSPORT_CDS) {
            type = Preferences.TRANSPORT_ALU;
        }
        else if (type == Preferences.TRANSPORT_ALU) {
            type = Preferences.TRANSPORT_CDS;
        }
        application.setServerType(type);
        prefs.setTransportType(type);
        prefs.persist();
    }

    /**
     * Runs the switch 100 ms later as a one-shot Timer task; the task cancels its own timer first
     * so the timer thread ends after this run. Mode 2 becomes 1 and 1 becomes 2, and any other
     * mode is set back unchanged. The message reads the mode back from the platform, so "Click
     * mode" appears only when the platform reports 2.
     */
    private void toggleInputMode() {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                timer.cancel();
                int imode = platformAdapter.getInputMode();
                int newMode = imode;
                if (imode ==  2) {
                    newMode = 1;
                }
                else if (imode == 1) {
                    newMode = 2;
                }
                platformAdapter.setInputMode(newMode);
                prefs.setInputMode(newMode);
                prefs.persist();
                UiManager.findText(SWITCHED_SCREEN_NAME, "large").setText(platformAdapter.getInputMode() == 2 ? "Click mode set." : "Touch mode set.");
                setScreen(SCR_SWITCHED);
            }
        };
        timer.schedule(task, 100);
    }


    /**
     * Fills the edit screen with the stored index as text, which setServerUrl parses back, plus
     * labelled lines for indices -1 through 3. The -1 line reads stored URL 0, and the 0 line is
     * fixed text.
     */
    public void initServerUrlScreen() {
        int index = Preferences.getInstance().getServerIndex();
        UiManager.findText(EDIT_SERVER_URL_SCREEN_NAME, "entry").setText("" + index);

        String value = "-1: " + Preferences.getInstance().getServerURL(0) ;
        String value0 = " 0: http://localhost:8123/";
        String value1 = " 1: " + Preferences.getInstance().getServerURL(1)        ;
        String value2 = " 2: " + Preferences.getInstance().getServerURL(2)        ;
        String value3 = " 3: " + Preferences.getInstance().getServerURL(3)        ;

        UiManager.findText(EDIT_SERVER_URL_SCREEN_NAME, "serverUrl-1").setText(value);
        UiManager.findText(EDIT_SERVER_URL_SCREEN_NAME, "serverUrl0").setText(value0);
        UiManager.findText(EDIT_SERVER_URL_SCREEN_NAME, "serverUrl1").setText(value1);
        UiManager.findText(EDIT_SERVER_URL_SCREEN_NAME, "serverUrl2").setText(value2);
        UiManager.findText(EDIT_SERVER_URL_SCREEN_NAME, "serverUrl3").setText(value3);
    }


    
    /**
     * Puts the stored ALU server URL, not an index, into the entry. Submitting it unchanged, when
     * it holds "http" or has two or more characters, sends it to setALUServerIndex(String). The
     * four labelled lines show the choices numbered 1 to 4.
     */
    private void initALUServerUrlScreen()
    {
        UiManager.findText(EDIT_ALU_SERVER_URL_SCREEN_NAME, "entry").setText(Preferences.getInstance().getALUServerURL());

        String value0 = " 1: " + Preferences.SECURE_PROD_ALU_SERVER;
        String value1 = " 2: https://alu-proxy.example/MCMProxy/proxy";
        String value2 = " 3: " + Preferences.TEST_PROD_ALU_SERVER;
        String value3 = "4: http://203.0.113.62:7006/MCMProxy/proxy";


        UiManager.findText(EDIT_ALU_SERVER_URL_SCREEN_NAME, "serverUrl0").setText(value0);
        UiManager.findText(EDIT_ALU_SERVER_URL_SCREEN_NAME, "serverUrl1").setText(value1);
        UiManager.findText(EDIT_ALU_SERVER_URL_SCREEN_NAME, "serverUrl2").setText(value2);
        UiManager.findText(EDIT_ALU_SERVER_URL_SCREEN_NAME, "serverUrl3").setText(value3);
    }
    
}
