package com.brilavex.common.app;

import com.brilavex.common.canvas.DrawableArea;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.network.TransactionPool;
import com.brilavex.common.ui.Animator;
import com.brilavex.common.ui.Screen;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.PlatformAdapter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a non-platform-specific class that provides mechanisms for
 * creating states (screens) and keeping them in one or more history stacks,
 * controlling application flow programmatically.
 *
 * The Application should have a pointer to a fully-populated ApplicationDelegate, which
 * can then be used programatically for access to values that we need.
 */
public abstract class ClockworkApplication {

	/**
	 * This extends Error, not Exception, so catch (Exception) blocks such as the one in
	 * getCurrentState will not stop it.
	 */
	public class AppPropertyNotFoundError extends Error {

		/** Creates a new instance of AppPropertyNotFoundError. */
		public AppPropertyNotFoundError(String propertyName) {
			super("required midlet property not found: "+propertyName);
		}
	}

	// There should be only one applicationDelegate.
	protected static ApplicationDelegate applicationDelegate = null;

	// So we can find the ClockworkApplication easily.
	protected static ClockworkApplication instance = null;

	protected PlatformAdapter platformAdapter;

	// The current state being run. It is NOT necessarily what's visible on screen - the active
	// state-stack will determine what's visible on screen.
	protected AppState state;

	// Holds all the AppState history vectors, keyed by history name.
	protected Hashtable stateVectors;

	// Key of the history vector that is currently active.
	protected String currentStateStackKey;

	// Set once the first pause has been handled.
	protected boolean appPaused = false;

	protected boolean appInitialized = false;

	// assume full-screen mode by default.
	private boolean useFullScreenMode = true;

	public int splashTime = 4000;

	private boolean appKilled;

	/**
	 * Do any initializations post startApp but pre any drawing to the window.
	 *
	 * @see #showInitialUI
	 */
	public abstract void startApplication();

	/**
	 * Method to ask the Application to pause itself. Only the first call has an effect.
	 */
	public void pauseApplication() {
		if (!appPaused) {
			appPaused = true;
			Logger.info("Framework", "First Pause");

			// The animator is stopped before the current state is hidden and suspended, so nothing
			// keeps drawing into a paused state.
			Animator.stopAnimator();

			if (this.getCurrentState() != null) {
				this.getCurrentState().hideNotify();
				this.getCurrentState().suspend();
			}
		} else {
			Logger.info("Framework", "Ignoring Pause, we've already recieved one");
		}
	}

	public static void setApplicationDelegate(ApplicationDelegate applicationDelegate) {
		ClockworkApplication.applicationDelegate = applicationDelegate;
	}

	public static ApplicationDelegate getApplicationDelegate() {
		return applicationDelegate;
	}

	public static PlatformAdapter getPlatformAdapter() {
		// This reads from the delegate, not from the platformAdapter field that
		// initializePlatformAdapter fills.
		return applicationDelegate.getPlatformAdapter();
	}

	/**
	 * Create a ClockworkApplication: Use a pointer to an ApplicationDelegate to
	 * describe any application-specific details.
	 *
	 * @param applicationDelegate
	 */
	public ClockworkApplication(ApplicationDelegate applicationDelegate) {
		UiManager.init();

		ClockworkApplication.applicationDelegate = applicationDelegate;
		// Each new instance replaces the static one, so getInstance returns the most recently
		// constructed application.
		instance = this;

		// The delegate must be stored before this call and before getHistoryKeys, since both rely
		// on it being set.
		DeviceConfiguration.loadAppProperties(ClockworkApplication.applicationDelegate);

		// load the history keys
		stateVectors = new Hashtable();
		// getHistoryKeys is overridable and runs from the constructor, before subclass field
		// initializers, so an override must not read subclass instance fields.
		String[] keys = getHistoryKeys();
		for (int i = 0; i < keys.length; i++) {
			stateVectors.put(keys[i], new Vector());
		}

		// Assume the zero-index key is the default.
		currentStateStackKey = keys[0];

		// Set the locale
		String locale = System.getProperty("microedition.locale");
		if (locale != null) {
			UiManager.setLocale(locale);
		}

		Logger.setMaxLogLines(2500);
	}

	public static ClockworkApplication getInstance() {
		return instance;
	}

	public void exitApp() {
		Logger.info("Framework", "BaselineMidlet.exitApp");

		// UI resources are released before the destroy hook runs. The delegate is told last of
		// all, just before the killed flag is set.
		UiManager.releaseCachedResources();
		UiManager.free();

		destroyApplication(true);

		// This call is made to make sure the delegate knows that we have destroyed, so it can do things like cleanup, etc.
		applicationDelegate.notifyApplicationDestroyed();
		// isAppKilled turns true only after the delegate has been notified.
		setAppKilled(true);
	}

	/**
	 * This will get called when the app is destroyed - override to get more done.
	 */
	public void destroyApplication(boolean unconditional) {
		Logger.info("Framework", "Got DestroyApp!");
	}

	/**
	 * Hook for taking some action on user interaction; override as needed.
	 */
	public void userInteracted() {
		// Do nothing in the default case.
	}

	/**
	 * Actually start to try to show the app's UI - we've delayed showing anything up to this point
	 */
	public void showUI() {
		if (state != null) {
			// The current state is told to expect showNotify and to redraw fully before the
			// display is initialised.
			state.setExpectingShowNotify(true);
			state.setDrawAll();
		}

		applicationDelegate.initializeDisplay();
	}


	/**
	 * Asks the delegate to set the current UI.
	 */
	public void showInitialUI() {
		applicationDelegate.setCurrentUI();
	}

	public String getActiveHistory() {
		return currentStateStackKey;
	}

	/**
	 * Get the state we're processing NOT NECESSARILY what's being drawn on the display.
	 */
	public AppState getCurrentState() {
		return getCurrentState(currentStateStackKey);
	}

	public int getCurrentDepth() {
		// This assumes the active key is present in stateVectors.
		Vector curHistoryVector = (Vector) stateVectors.get(currentStateStackKey);
		return curHistoryVector.size();
	}


	/**
	 * Get the currently active state by 'history' key
	 */
	public AppState getCurrentState(String historyKey) {
		try {
			Vector histroyVector = (Vector) stateVectors.get(historyKey);
			if ((histroyVector != null) && (histroyVector.size() > 0)) {
				return (AppState) histroyVector.elementAt(histroyVector.size() - 1);
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Pops all states off the current history but the first, or 'root' state.
	 */
	public void popToRoot() {
		popToRoot(currentStateStackKey);
	}


	/**
	 * Pops all states off the named history but the first, or 'root' state.
	 */
	public void popToRoot(String historyName) {
		Vector curHistoryVector = (Vector) stateVectors.get(historyName);
		if (curHistoryVector != null) {
			int vecSize = curHistoryVector.size();
			// The pop count is fixed from the starting size. For a depth of 4 this pops 3 times,
			// and an empty or single-state history pops nothing. Each pop goes through popState,
			// so transitions and foreground flags update each time.
			for (int i = 1; i < vecSize; i++) {
				popState(historyName);
			}
		}
	}

	/**
	 * Clear all states from all history stacks.
	 */
	public void clearAllStates() {
		// Clear out all history vectors.
		stateVectors = new Hashtable();

		String[] keys = getHistoryKeys();
		for (int i = 0; i < keys.length; i++) {
			stateVectors.put(keys[i], new Vector());
		}
	}

	/**
	 * Returns the named application property.
	 * Throws AppPropertyNotFoundError if the property is missing.
	 */
	public String getRequiredAppProperty(String propertyName) {
		String retVal = applicationDelegate.getApplicationProperty(propertyName);

		// A missing property throws an Error instead of returning null, so callers never need a
		// null check.
		if (retVal == null)
			throw new AppPropertyNotFoundError(propertyName);
		else
			return retVal;
	}

	/**
	 * Set the application and canvas to full-screen mode, hiding onscreen buttons/softkeys where possible.
	 */
	public void setFullScreen(DrawableArea ca) {
		// A null canvas is ignored.
		if ((ca != null) && useFullScreenMode) {
			ca.setFullScreenMode(useFullScreenMode);
		}
	}

	/**
	 * Validate AppState for gravityUI-specific stuff
	 */
	public boolean validateUiState(AppState appState) {

		// A null or empty root screen name is accepted without waiting.
		if ((appState.getRootScreenName() == null) || appState.getRootScreenName().equals("")) {
			Logger.info("Accepting state with empty root screen");
		} else {

			// If the root screen is not loaded yet, the current top state is marked as loading
			// while this call blocks until UiManager has loaded.
			if (UiManager.getScreen(appState.getRootScreenName()) == null) {
				Vector curHistoryVector = (Vector) stateVectors.get(currentStateStackKey);
				if (curHistoryVector.size() > 0) {
					((AppState) curHistoryVector.elementAt(curHistoryVector.size() - 1)).setLoading(true);
					UiManager.waitUntilLoaded();
					((AppState) curHistoryVector.elementAt(curHistoryVector.size() - 1)).setLoading(false);
				}
			}
		}
		// This always returns true, whether or not a wait happened.
		return true;
	}


	/**
	 * Just like the other push state, except we'll create
	 * a new state (the one we want to show) based on a literal
	 */
	public void pushState(int newStateLiteral) {
		AppState newState = getNewState(newStateLiteral);
		pushState(newState, currentStateStackKey, true);
	}

	/**
	 * Like pushState, but it checks the intended HistoryStack to remove previous
	 * occurances of the new state that would otherwise
	 * just add up and up and accumulate in the stack until the device runs out of memory
	 */
	public void pushUniqueState(int newStateLiteral) {
		AppState newState = getNewState(newStateLiteral);
		pushState(newState, currentStateStackKey, true, true);
	}

	/**
	 * Make the AppState given the current state, pushing on to current history stack.
	 */
	public void pushState(AppState newState) {
		pushState(newState, currentStateStackKey, true);
	}

	/**
	 * Like pushState, but it checks the intended HistoryStack to remove previous
	 * occurances of the new state that would otherwise
	 * just add up and up and accumulate in the stack until the device runs out of memory
	 */

	public void pushUniqueState(AppState newState) {
		pushState(newState, currentStateStackKey, true, true);
	}

	public void pushState(AppState newState, String historyKey, boolean switchTo) {
		pushState(newState, historyKey, switchTo, false);
	}

	/**
	 * Take this state and set it to be the new, current state.
	 */
	public void pushState(AppState newState, String historyKey, boolean switchTo, boolean removeOld) {
		if (newState != null) {
			Vector curHistoryVector = (Vector) stateVectors.get(historyKey);

			// Make sure we have all our UI elements.
			if (validateUiState(newState)) {
				if (removeOld) {
					// Only the most recent earlier state with the same ID is removed before the
					// push.
					removeState(newState.getStateID(), historyKey);
				}
				// Inserting at size() appends, so the new state becomes the top of that history.
				curHistoryVector.insertElementAt(newState, curHistoryVector.size());

				// Set up what kind of transition is enabled, if any.
				boolean tabSwitch = switchTo && !historyKey.equals(currentStateStackKey);
				// With no current state there is nothing to animate from, so no transition is set.
				if (state != null) {
					Screen newScreen = UiManager.getScreen(newState.getCurScreenName());
					boolean newScreenOverlay = newScreen != null && newScreen.isOverlay();
					// Set the transition as long as it's not an overlay and not a tab switch
					if (tabSwitch || newScreenOverlay) {
						UiManager.setTransition(UiManager.TRANS_NONE, UiManager.TRANS_NONE);
					} else {
						UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_LEFT);
					}
				} else {
					UiManager.setTransition(UiManager.TRANS_NONE, UiManager.TRANS_NONE);
				}

				// If this is for the current history stack, or we're explicitly asked to..
				if (switchTo || historyKey.equals(currentStateStackKey)) {
					setActiveHistory(historyKey);
				}
			} else {
				Logger.warn("Failed to validate state!");
			}
		}
	}

	public void setActiveHistory(String historyKey) {
		// Only the outgoing state is backgrounded and only the new top is foregrounded, so at most
		// one state is in the foreground.
		if (state != null) {
			state.setForeground(false);
		}

		currentStateStackKey = historyKey;
		// If the key has no history, or the history is empty, state becomes null.
		state = getCurrentState();

		if (state != null) {
			state.setForeground(true);
		}
	}

	/**
	 * Replaces the top state of the given history stack with a new state
	 * created from a literal. This will yield a blank screen if not used properly.
	 */
	public void replaceState(int newStateLiteral, String historyKey, boolean switchTo) {
		AppState newState = getNewState(newStateLiteral);
		replaceState(newState, historyKey, switchTo);
	}

	/**
	 * Replaces the top state of the given history stack with the new state,
	 * usually because the last one in the stack is an Alert, and
	 * we just want to make it go away.  This will yield a blank screen if not used properly.
	 */
	public void replaceState(AppState newState, String historyKey, boolean switchTo) {
		if (newState != null) {
			AppState oldState = null;
			Screen oldScreen = null;
			boolean changedTabs = false;
			if (validateUiState(newState)) {

				Vector curHistoryVector = (Vector) stateVectors.get(historyKey);
				if (curHistoryVector.size() != 0) {
					oldState = (AppState) curHistoryVector.elementAt(curHistoryVector.size() - 1);
					// The old top is removed and backgrounded before the new state is added, so
					// the history keeps the same depth when it was not empty.
					curHistoryVector.removeElementAt(curHistoryVector.size() - 1);
					oldState.setForeground(false);
					changedTabs = ((oldState.getCurScreenName() != null) && oldState.getCurScreenName().equals(newState.getCurScreenName()));

				}

				// On an empty history this simply adds the first state.
				curHistoryVector.addElement(newState);

				// If this is for the current stack, or we're explicitly asked to..
				if (switchTo || historyKey.equals(currentStateStackKey)) {
					setActiveHistory(historyKey);
				}

				Screen newScreen = UiManager.getScreen(newState.getCurScreenName());
				boolean newScreenOverlay = newScreen != null && newScreen.isOverlay();
				boolean oldScreenOverlay = oldScreen != null && oldScreen.isOverlay();

				// Only animate when the screen name stays the same and neither screen is an overlay.
				if ((!changedTabs) || newScreenOverlay || oldScreenOverlay) {
					UiManager.setTransition(UiManager.TRANS_NONE, UiManager.TRANS_NONE);
				} else {
					UiManager.initTransition();
				}
			}
		}
	}

	public AppState removeState(AppState appState) {
		return removeState(appState, currentStateStackKey);
	}

	/**
	 * Removes the most recent state with the given state's ID from the history.
	 */
	public AppState removeState(AppState appState, String historyKey) {
		return appState == null ? null : removeState(appState.getStateID(), historyKey);
	}

	public AppState removeState(int stateLiteral) {
		return removeState(stateLiteral, currentStateStackKey);
	}

	/**
	 * Removes the most recent state with the given ID from the history and returns it.
	 */
	public AppState removeState(int stateLiteral, String historyKey) {

		Vector curHistoryVector = (Vector) stateVectors.get(historyKey);
		if (curHistoryVector != null) {
			// Searches from the top down, so the most recent match is the one removed.
			for (int i = curHistoryVector.size() - 1; i >= 0; i--) {
				AppState tmpState = (AppState) curHistoryVector.elementAt(i);
				if (tmpState.getStateID() == stateLiteral) {
					curHistoryVector.removeElement(tmpState);
					return tmpState;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * removes all states with the given ID
	 */
	public void removeAllStates(AppState appState) {
		if (appState != null) {
			removeAllStates(appState.getStateID());
		}
	}

	/**
	 * removes all states with the given ID from the history
	 *
	 * @param stateLiteral - the ID of all the states to be removed
	 */
	public void removeAllStates(int stateLiteral) {
		// We might as well search all HistoryVectors
		if (stateVectors != null)
		{
			// Every history is searched, not only the active one.
			Enumeration e = stateVectors.keys();
			while (e.hasMoreElements()) {
				String curKey = (String) e.nextElement();
				removeState(stateLiteral, curKey);
			}
		}
	}


	/**
	 * Pop the current state off the stack
	 */
	public AppState popState() {
		return popState(currentStateStackKey);
	}

	/**
	 * Pop the current state off the stack
	 */
	public AppState popState(String historyKey) {
		Vector curHistoryVector = (Vector) stateVectors.get(historyKey);
		AppState retVal = null;
		if ((curHistoryVector != null) && (curHistoryVector.size() != 0)) {
			retVal = (AppState) curHistoryVector.elementAt(curHistoryVector.size() - 1);
			curHistoryVector.removeElementAt(curHistoryVector.size() - 1);
			if (retVal != null) {
				// If all newly-displayed screens were added as overlays, don't use a transition.
				if (retVal.allScreensWereOverlays()) {
					UiManager.setTransition(UiManager.TRANS_NONE, UiManager.TRANS_NONE);
				} else {
					UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_RIGHT);
				}
				retVal.setForeground(false);
			} else {
				UiManager.setTransition(UiManager.TRANS_NONE, UiManager.TRANS_NONE);
			}

			// If this pop was to a different stack then the current, don't make that your current stack...
			if (historyKey.equals(currentStateStackKey)) {
				setActiveHistory(historyKey);
			}
		}
		return retVal;
	}


	/**
	 * Loads up an object of the named class if it exists. The
	 * class name is taken from the UI properties or alternatively
	 * from the application properties.
	 */
	protected Object loadObject(String name) {
		Object result = null;
		String loadClass = UiManager.getProperty(name);
		// A UI property takes precedence. A missing or empty one falls back to the application
		// property of the same name.
		if (loadClass == null || loadClass.length() == 0) {
			/* get from properties */
			loadClass = applicationDelegate.getApplicationProperty(name);
		}

		if (loadClass != null && loadClass.length() > 0) {
			try {
				Class c = Class.forName(loadClass);

				// The class needs an accessible no-argument constructor. Any failure is logged and
				// leaves the result null.
				result = c.newInstance();

			} catch (ClassNotFoundException cnfe) {
				Logger.error("Unable to load class [" + loadClass + "]: Class not found.", cnfe);
			} catch (IllegalAccessException iae) {
				Logger.error("Unable to load class [" + loadClass + "]: Illegal access.", iae);
			} catch (InstantiationException ie) {
				Logger.error("Unable to load class [" + loadClass + "].", ie);
			} catch (NoClassDefFoundError ncdfe) {
				Logger.error("Unable to load class [" + loadClass + "].", ncdfe);
			} catch (Exception t) {
				Logger.error("Unable to load class [" + loadClass + "] for unexpected reason.", t);
			}
		}

		return result;
	}


	protected void initializePlatformAdapter() {
		// find the PlatformAdapter to use
		if (platformAdapter == null) {
			platformAdapter = (PlatformAdapter) loadObject("platformAdapter");
			if (platformAdapter == null) {
				throw new RuntimeException("Couldn't load PlatformAdapter!");
			}
		}
	}

	// This can be subclassed by an app to implement 'safe' exiting via the device's back key or BACK command.
	public void handleEscape(int escapeCode) {

	}

	// Hook for native text entry; override as needed.
	public void doNativeTextEntry() {

	}

	/**
	 * Return String array of the history-states to be used. Each string is the key
	 * of an independent vector of states. This function can be overridden in a
	 * subclass to use a different number of state-vectors.
	 */
	protected String[] getHistoryKeys() {
		// The default gives a single history.
		return new String[]{""};
	}


	public void setAppKilled(boolean appKilled) {
		this.appKilled = appKilled;
	}

	public boolean isAppKilled() {
		return appKilled;
	}


	public TransactionPool getPool() {
		return null;
	}

	// Override these methods to provide support for passing extra params to the Application.
	public void handleExternalRequest(String requestValue, String data) {
		// no-op is okay, subclass me as you see fit!
	}

	public void resume()
	{

	}

	public void pauseApp()
	{

	}


	protected abstract AppState getNewState(int stateLiteral);
}
