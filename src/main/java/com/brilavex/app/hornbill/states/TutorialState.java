/*
 * Runs a first-launch flow: a welcome screen followed by a terms screen. handleEvent moves from
 * welcome to terms on dismiss and replaces this state with the root state on the Categories screen
 * on skip. On acceptance it stores the previously-run and accepted-terms flags, pops this state
 * and starts the initial launch, timing that work with HLogger. Rejecting the terms exits the app,
 * and any other event goes to the superclass.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.common.app.AppState;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.UiManager;
import com.brilavex.logger.hornbill.HLogger;

public class TutorialState extends HornbillState {

    // Screens
    private static final int SCR_WELCOME = 0;
    private static final int SCR_TERMS = 1;

    // Names
    private static final String WELCOME_SCREEN_NAME = "Tutorial";
    private static final String TERMS_SCREEN_NAME = "Terms";


    public TutorialState(HornbillApplication app) {
        super(app);
        // The title field is bound to the Terms screen's title text before setScreen runs
        // childSetScreen for the welcome screen.
        title = UiManager.findText(TERMS_SCREEN_NAME, "screen_title");
        setScreen(getRootScreen());
    }

    public int getRootScreen() {
        return SCR_WELCOME;
    }


    public String getRootScreenName() {
        return WELCOME_SCREEN_NAME;
    }


    public int getStateID() {
        return HornbillApplication.STATE_TUTORIAL;
    }


    /**
     * Returns the screen entry for the given screen ID, or null if the ID is unknown.
     */
    public AppState.ScreenEntry childSetScreen(int screen) {
        AppState.ScreenEntry entry = null;
        // Each screen's title is set from the key "<name>.title" before its entry is returned; an
        // unknown ID yields null and leaves the title unchanged.
        switch (screen) {
            case SCR_WELCOME:
                setScreenTitle(WELCOME_SCREEN_NAME, "screen_title", WELCOME_SCREEN_NAME + ".title");
                entry = new AppState.ScreenEntry(WELCOME_SCREEN_NAME, null);
                break;
            case SCR_TERMS:
                setScreenTitle(TERMS_SCREEN_NAME, "screen_title", TERMS_SCREEN_NAME + ".title");
                entry = new AppState.ScreenEntry(TERMS_SCREEN_NAME, null);
                break;
        }
        return entry;
    }


    public boolean handleEvent(Event evt, Node n) {
        boolean handled = false;
        if ("dismiss".equals(evt.getType())) {
            setScreen(SCR_TERMS);
            handled = true;
        }
        else if ("skip".equals(evt.getType())) {
            application.replaceState(application.buildRootState(), "Categories", true);
            handled = true;
        }
        else if ("acceptTerms".equals(evt.getType())) {
            // Timing starts before the flags are written and stops after handleInitialLaunch, so
            // the interval covers persisting, popping this state and the launch. The flags are
            // persisted before the pop so they are saved before the launch begins.
            HLogger.startTiming(HLogger.INTERVAL_ACCEPT_TERMS, null, false);

            Preferences.getInstance().setPreviouslyRun(true);
            Preferences.getInstance().setAcceptedTerms(true);
            Preferences.getInstance().persist();
            application.popState(application.getActiveHistory());

            application.handleInitialLaunch();

            HLogger.stopTiming("Accept Terms", HLogger.INTERVAL_ACCEPT_TERMS, null);

            handled = true;
        }
        else if ("rejectTerms".equals(evt.getType())) {
            application.exitApp();
            handled = true;
        }
        else {
            handled = super.handleEvent(evt, n);
        }
        return handled;
    }


}
