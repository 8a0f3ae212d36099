package com.brilavex.common.app;

import com.brilavex.common.canvas.DrawableArea;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.logger.LoggerCanvas;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.EventHandler;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.nodes.NodeFactory;
import com.brilavex.common.ui.Screen;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.PlatformAdapter;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for one application state. It draws the current screen and menu, routes key, pointer and UI
 * events, and tracks show and hide notifications from the shared canvas.
 */
public abstract class AppState implements EventHandler {

	public boolean drawAll = true;
	protected ClockworkApplication application;
	protected UiManager ui;

	// STATIC REFERENCES TO THE CANVAS AND PLATFORM ADAPTER
	protected static DrawableArea drawableArea;
	/**
	 * Static, so every AppState shares the same canvas and adapter.
	 */
	protected static PlatformAdapter platformAdapter;

	// MISCELLANEOUS PRIVATE DEFINITIONS
	protected volatile boolean loading = false;
	protected boolean loadingCanCancel = true;
	protected boolean suspended = false;
	protected boolean wasSuspended = false;
	
	/** true once a non-overlay screen has been shown */
	protected boolean anyOpaqueScreensShown = false;
		
	String dCode = null;

	protected boolean expectingShowNotify = true;
	protected boolean expectingHideNotify = false;

	protected static long screenDelayEndTime = 0;

	protected static Object screenDelayMutex = new Object();

	/** true if we're in the middle of a repaint */
	protected static volatile boolean paintInProgress = false;
	
	/** true if we should automatically repaint after finishing the current repaint */
	protected static volatile boolean repaintPending = false;
	
	/** true if we intentionally create a paint by calling repaint().  Every surprise paint redraws everything. */
	public static volatile boolean expectedPaint = false;

	/** Holds the Screen names for the state that is currently active */
	protected ScreenEntry currentScreen;

	/** Creates a new AppState object. */
	public AppState(ClockworkApplication parent) {
		application = parent;
		// Only the first AppState fetches the canvas. Later ones reuse it until updateCanvas()
		// replaces it.
		if (drawableArea == null) {
			drawableArea = (ClockworkApplication.getApplicationDelegate()).getDrawableArea();
		}
		application.setFullScreen(drawableArea);
		ui = UiManager.getUiInstance();
		// When the JVM calls pauseApp itself, a hide notification is treated as expected from the
		// start.
		if (DeviceConfiguration.jvmCallsPauseApp()) {
			expectingHideNotify = true;
		}
		platformAdapter = ClockworkApplication.getPlatformAdapter();
	}
	
	/** 
	 * If the screen is currently being redrawn, the repaint is queued
	 * until the current paint has finished.  Otherwise the canvas is
	 * repainted right away.
	 */
	public static synchronized void repaint() {
		// Deferred while paint() runs. paint() issues it after it finishes.
		if (paintInProgress) {
			repaintPending = true;
		} else {
			// Set before requesting the paint so that paint() does not force a full redraw.
			expectedPaint = true;
			if (drawableArea != null)
				drawableArea.repaint();
		}
	}
	
	/**
	 * If enough time has elapsed since the last repaint, repaint now. 
	 * Otherwise, delay the repaint and put it in the timer.  
	 * @param msBetweenPaints
	 */
	protected void delayedRepaint(long msBetweenPaints) {
		long curTime = System.currentTimeMillis();
		
		// Throttles drag repaints. For example, with 50 ms, a last draw at 1000 and a drag at
		// 1030, one repaint is scheduled 50 ms later. Further drags are ignored while it is
		// pending.
		if (curTime - lastDragDrawTime  > msBetweenPaints) {
			lastDragDrawTime = curTime;
			repaint();
		} else if (!pendingDragDraw) {
			pendingDragDraw = true;
			dragTimer.schedule(new TimerTask () {
				public void run() {
					lastDragDrawTime = System.currentTimeMillis();
					pendingDragDraw = false;
					repaint();
				}
			}, msBetweenPaints);
		}
	}
	
	private Timer delayedRepaintTimer;
	int dragXtotal;
	int dragYtotal;
	int lastX;
	int lastY;
	volatile private boolean pendingDragDraw = false;
	volatile private long lastDragDrawTime = 0;
	private Timer dragTimer = new Timer();
	
	public void serviceRepaints() {
		drawableArea.serviceRepaints();
	}
	
	/** Returns the canvas being used. */
	public static DrawableArea getCanvas() {
		return drawableArea;
	}

	/** Tells the application whether or not it is the foreground app. */
	public void setForeground(boolean fore) {
		// Leaving the foreground resets this, so allScreensWereOverlays() is true until an opaque
		// screen is painted again.
		if (fore)
			drawableArea.setCurrent(this);
		else
			anyOpaqueScreensShown = false;
	}

	/** Returns the UI width of the canvas. */
	public int getWidth() {
		return drawableArea.getUiWidth();
	}

	/** Returns the UI height of the canvas. */
	public int getHeight() {
		return drawableArea.getUiHeight();
	}

	/** Returns the game action for the key, or 0 if there is no canvas. */
	public static int getGameAction(int keyCode) {
        if (drawableArea!=null)
            return drawableArea.getGameAction(keyCode);
        else
            return 0;
	}

	public void setFullScreenMode(boolean val) {
		drawableArea.setFullScreenMode(val);
	}

	/** Suspends the AppState. */
	public void suspend() {
		suspended = true;
		wasSuspended = true;
	}

	/** Resumes the AppState and redraws all screens. */
	public void resume() {
		suspended = false;
		drawAll = true;
	}

	/** Returns true if this AppState is the current one on the canvas. */
	public boolean isActive() {
		return (drawableArea.getCurrent() == this);
	}

	/** Sets the drawAll flag and repaints. */
	public final void repaint(boolean repaintAll) {
		drawAll = repaintAll;
		repaint();
	}
	
	/** Sets the drawAll and loading flags and repaints. */
	public final void repaint(boolean repaintAll, boolean isLoading) {
		drawAll = repaintAll;
		loading = isLoading;
		repaint();
	}

	/* *********************************************************************************************
	 * DRAWING METHODS
	 * *********************************************************************************************
	 */    
	/** Drawing hook for subclasses. */
	protected void childPaint(GGraphics G, boolean DrawAll) {
		// DO NOTHING
	}
	
	/**
	 * Draws the current screen.
	 */
	public void paint(GGraphics g) {
		try {
			// Any paint counts as the pending drag redraw, so the next drag may schedule a new
			// one.
			pendingDragDraw = false;
			paintInProgress = true;
			
			if (expectedPaint) {
				expectedPaint = false;
			} else {
				// whenever an unexpected paint occurs, set drawAll = true 
				drawAll = true;
			}
			// Captured and cleared before drawing, so a full-redraw request made while drawing
			// survives for the next paint.
			boolean localDrawAll = drawAll;
			drawAll = false;
			GGraphics j2meG = GFactory.createGraphics(g);
			if (loading) {
				// While loading, only the "Loading" screen is drawn and the current screen is
				// skipped.
				UiManager.draw("Loading", j2meG, drawableArea, localDrawAll);
			} else {
				if (currentScreen != null) {
					String curScreenName = currentScreen.getScreenName();
					if (!curScreenIsOverlay()) {
						anyOpaqueScreensShown = true;
					}
					if (currentScreen.getMenuName() != null) {
						String menuName = currentScreen.getMenuName();
						UiManager.draw(curScreenName, j2meG, drawableArea, localDrawAll);
						// The menu is drawn after the screen so that it appears on top.
						UiManager.draw(menuName, j2meG, drawableArea, localDrawAll);
					} else {
						UiManager.draw(curScreenName, j2meG, drawableArea, localDrawAll);
					}
				}
			}
		} catch (Exception e) {
			Logger.error("Died in AppState.paint():", e);
			LoggerCanvas.showLog();
		}
		// Placed after the catch, so an Exception while drawing still clears the flag and lets
		// later repaint() calls go through.
		synchronized (AppState.class) {
			paintInProgress = false;
			if (repaintPending) {
				repaintPending = false;
				// Runs on its own thread after 25 ms, so the queued repaint is requested after this
				// paint has returned.
				Thread t = new Thread() {
					public void run() {
						try {
							sleep(25);
						} catch (Exception e) { }
						repaint();  // repaint a bit in the future
					}
				};			
				t.start();
			}
		}
	}

	public void keyRepeated(int keyCode) {
		application.userInteracted();
	}
	
	public void keyReleased(int keycode) {
		application.userInteracted();
	}

	protected boolean childKeyPressed(int val) { // children implement this when appropriate
		return false; 
	}
	
	/** Processes key events from the canvas.  Either by passing the keys to the UiManager, or by handling debug and menu keys. */
	public void keyPressed(int keyCode) {
		application.userInteracted();
		int actionCode = 0;
		try {
			// MENU keeps action code 0 and does not go through game-action mapping.
			if (keyCode!=UiFactory.MENU) {
				actionCode = getGameAction(keyCode);
			}

			// The subclass sees the raw key code before the platform adapter reinterprets it.
			if (childKeyPressed(keyCode)) return; //  if the child handles it, there is no cause for further action

           	actionCode = platformAdapter.interpretAction(actionCode, keyCode);
           	keyCode = platformAdapter.interpretKey(keyCode);
			
			// The UI gets the key first. The debug, menu and next-debug keys act only when the UI
			// did not consume it.
			if (UiManager.keyPressed(actionCode, keyCode)) {        
				// No repaint once the application has been killed.
				if (!application.isAppKilled())
					repaint();
			} else if (keyCode==DeviceConfiguration.getDebugKeyCode()) {
				LoggerCanvas.showLog();
			} else if (keyCode==UiFactory.MENU) {
				Event menu = NodeFactory.createEvent("defaultMenu");
				UiManager.sendEvent(menu, null); 
			} else if (keyCode==DeviceConfiguration.getDebugNextKeyCode()) {
				application.handleEscape(2);
			}

		} catch (Exception e) {				
			Logger.error("Died in AppState.keyPressed():", e);
			LoggerCanvas.showLog();
		}
	}

	/* *********************************************************************************************
	 * EVENT HANDLING METHODS
	 * *********************************************************************************************
	 */
	/** Registers the user interaction with the parent app and forwards the pointer data on to UIM. */
	public void pointerPressed(int x, int y) {
		application.userInteracted();
		if (UiManager.pointerPressed(x, y)) {
			repaint();
		}
	}

	/** Registers the user interaction with the parent app and forwards the pointer data on to UIM. */
	public void pointerReleased(int x, int y) {
		application.userInteracted();
		if (UiManager.pointerReleased(x, y)) {
			repaint();
		}
	}

 
	/** Registers the user interaction with the parent app and forwards the pointer data on to UIM. */
	public void pointerDragged(int x, int y) {
		application.userInteracted();
	
		if (UiManager.pointerDragged(x, y)) {
			// throttle repaints while dragging
			delayedRepaint(DeviceConfiguration.getPointerDragPaintDelay());
		}
	}


	/** Processes an event. */
	public boolean handleEvent(Event event, EventHandler sender) {
		// A sender that is not a Node is passed on as null.
		return handleEvent(event, (Node) (!((sender instanceof Node)) ? null : sender));
	}

	/** Processes an event. */
	public boolean handleEvent(Event e, Node sender) {
		try { 
			String s = e.getType();
			if (s == null) return false;
			// EXITING THE APPLICATION
			if (s.equals("Exit")) {
				platformAdapter.exitApp();
				return true;
			} else if (s.equals("TextEntry")) {
				// Still returns false after starting text entry, so the event counts as unhandled.
				platformAdapter.textEntry();
			} 
			return false;   
		} catch (Throwable ex) {
			Logger.error("Died in AppState.handleEvent():", ex);
			ex.printStackTrace();
			LoggerCanvas.showLog();
			return false;
		}
	}

	/* *********************************************************************************************
	 * SCREEN SET METHODS AND HELPERS
	 * *********************************************************************************************
	 */
	/** Handles the details of changing screens.  The child decides which ScreenEntry to show. */
	abstract public ScreenEntry childSetScreen(int which);
	
	/** Sets the currently active screen. */
	abstract public void setScreen(int which);
	
	abstract public int getStateID();
	
	public final ScreenEntry getCurrentScreen() {
		return currentScreen;
	}

	abstract public int getRootScreen();

	abstract public String getRootScreenName();
	
	//  - 0 means screen is null
	//  - 1 means screen is a root
	//  - 2 means screen is child
	public int getInnerStateDepth() {
		String curName = getCurScreenName();
		String rootName = getRootScreenName();
		// 0 when there is no current screen name. 1 when it equals the root name or there is no
		// root name. 2 otherwise.
		return (curName == null) ? 0 : (rootName==null||curName.equals(rootName)) ? 1 : 2;
	}
	
	/** Property accessor for the name of the currently active screen. */
	public final String getCurScreenName() {
		return (currentScreen==null) ? null : currentScreen.getScreenName();
	}
	/** Return true if all screens so far during this state have been overlays. */
	public boolean allScreensWereOverlays() {
		return !anyOpaqueScreensShown;
	}
	
	/** Return true if current screen is an overlay. Otherwise return false. */
	public boolean curScreenIsOverlay() {
		if (currentScreen==null) return false;
		String curScreenName = getCurScreenName();
		if (curScreenName==null) return false;
		Screen curScreen = UiManager.getScreen(curScreenName);
		if (curScreen==null) return false;
		return curScreen.isOverlay();
	}
	
	/* *********************************************************************************************
	 * LIFECYCLE METHODS AND HELPERS
	 * *********************************************************************************************
	 */
	/**
	 * Render the custom graphics.
	 */
	public void doPaint(GGraphics g) { }
	
	/**
	 * Marks the next hideNotify() as expected.
	 */
	public final void preHideNotify() {
		expectingHideNotify = true;
	}

	/**
	 * Marks the next showNotify() as expected.
	 */
	public final void preShowNotify() {
		expectingShowNotify = true;
	}

	/** Called when the canvas is hidden; pauses the app if the hide was not expected. */
	public void hideNotify() {
			try {
				// An expected hide only detaches the listener and forces a full redraw later. An
				// unexpected one pauses the app and re-arms the flag first.
				if (expectingHideNotify) {
					UiManager.removeEventListener(this, null);
					drawAll = true;
				} else {
					expectingHideNotify = true;
					
					platformAdapter.pauseApp();
				}
			} catch (Exception e) { 
				Logger.error("Died in AppState.hideNotify: ", e);
			} finally {
				// Unless the JVM calls pauseApp, the flag is reset. The next hide then pauses the
				// app unless preHideNotify() is called first.
				if (!DeviceConfiguration.jvmCallsPauseApp())
					expectingHideNotify = false; 
			}
	}

	/** Called when the canvas is shown; starts the app if the show was not expected. */
	public void showNotify() {
		try {
			// An expected show re-attaches the listener. An unexpected one starts the app. Both
			// force a full redraw.
			if (expectingShowNotify) {
				ScreenEntry tmp = currentScreen;
				UiManager.addEventListener(this, null);
				drawAll = true;
				repaint();
			} else {
				expectingShowNotify = true;
				
				platformAdapter.startApp();
				drawAll = true;
				repaint();
			}
		} catch (Exception e) {
			Logger.error("Died in AppState.showNotify: ", e);
			LoggerCanvas.showLog();
		} finally {
			// Same reset rule as in hideNotify(). Without preShowNotify(), the next show starts
			// the app.
			if (!DeviceConfiguration.jvmCallsPauseApp())
				expectingShowNotify = false; 
		}

	}
	
	/** Property accessor for the loading flag. */
	public final boolean getIsLoading() {
		return loading;
	}
	
	/** Property accessor for the loadingCanCancel flag. */
	public final boolean getLoadingCanCancel() {
		return loadingCanCancel;
	}
	
	/** Start loading */
	protected void startLoading() { }
	
	/** Stop loading */
	protected void stopLoading() { }
	
	/** Set the value of the loading flag */
	public void setLoading(boolean val) {
		loading = val;
		if (val) {
			startLoading();
		}
		else {
			stopLoading();
		}
		// Switching loading on or off changes the whole screen, so everything is redrawn.
		drawAll = true;		// We need to draw.
		repaint();
	}

    public final void setDrawAll()
    {
        drawAll = true;
    }

	/**
	 * Nulls the menu for the current screen.
	 */
	public final void clearMenu() {
		if (currentScreen!=null)
			currentScreen.menuName = null;
	}

	/**
	 * Names the screen and optional menu painted together. A null menu name draws the screen
	 * alone. screenID stays -1 until set.
	 */
	public final class ScreenEntry {
		private String screenName;
		private String menuName;
		private int screenID = -1;

		/** Creates a new ScreenEntry object. */
		public ScreenEntry(String screenName, String menuName) {
			this.screenName = screenName;
			this.menuName = menuName;
		}

		/** Getter method: returns the screenName value. */
		public String getScreenName() {
			return this.screenName;
		}

		/** Getter method: returns the menuName value. */
		public String getMenuName() {
			return this.menuName;
		}

		/** Setter method: sets the screenID value. */
		public void setScreenID(int val) {
			this.screenID= val;
		}

		/** Getter method: returns the screenID value. */
		public int getScreenID() {
			return this.screenID;
		}
	}

	public void setExpectingShowNotify(boolean val) {
		expectingShowNotify = val; 
	}
	
	public void setExpectingHideNotify(boolean val) {
		expectingHideNotify = val; 
	}

    public void updateCanvas() {
        // Replaces the static canvas for every AppState, not only this one.
        drawableArea = platformAdapter.getDrawableArea();
        drawableArea.setCurrent(this);
    }
}
