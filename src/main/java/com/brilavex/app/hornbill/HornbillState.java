/*
 * Shared base for the app's screen states. It turns screen IDs into screen entries: the subclass's
 * childSetScreen gets the first chance, and a null result falls back to built-in error and
 * incomplete-purchase screens. It also turns UI event strings into changes to the application's
 * state stack, menus, catalog sorting, tab switches, retries, download recovery and self-upgrade.
 * Every screen change refreshes the back button, chooses transitions and repaints. It can then
 * start a delayed thread that re-enters setScreen with the incomplete-purchase screen, after
 * recording where to return. showErrorFor maps client failures to screen IDs, and subclasses
 * supply the root screen ID and name.
 */
package com.brilavex.app.hornbill;

import com.brilavex.app.hornbill.cache.HornbillCache;
import com.brilavex.app.hornbill.model.CatalogNode;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.states.BookmarkState;
import com.brilavex.app.hornbill.states.CatalogNodeState;
import com.brilavex.app.hornbill.states.DummyState;
import com.brilavex.app.hornbill.states.HelpState;
import com.brilavex.app.hornbill.states.HistoryState;
import com.brilavex.app.hornbill.states.HornbillMenuState;
import com.brilavex.app.hornbill.states.PurchaseState;
import com.brilavex.app.hornbill.states.SearchState;
import com.brilavex.app.hornbill.states.SettingsState;
import com.brilavex.app.hornbill.states.TestingState;
import com.brilavex.app.hornbill.utils.HornbillUtils;
import com.brilavex.common.app.AppState;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.content.InvocationFactory;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.logger.LoggerCanvas;
import com.brilavex.common.network.TransactionListener;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.nodes.NodeFactory;
import com.brilavex.common.ui.Img;
import com.brilavex.common.ui.Menu;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ALUClientException;
import com.brilavex.network.hornbill.ODPClient;
import com.brilavex.network.hornbill.ODPContentListener;
import com.brilavex.network.hornbill.ODPUpdateSelfListener;
import com.brilavex.utils.InstallListener;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;
import com.sun.cds.shopping.comm.CDSException;

import java.io.IOException;
import java.util.Vector;

/**
 * Abstract base that every concrete state extends; subclasses must provide getRootScreen and
 * getRootScreenName, and the childSetScreen they answer decides which screen IDs the fallback
 * switch in setScreen ever sees.
 */
public abstract class HornbillState extends AppState implements AdDisplayer
{
	/**
	 * Taken from the application during construction, so the application's client must already
	 * exist when any state is built; used for content re-requests and the server self-update.
	 */
	protected ODPClient client;
	protected HornbillApplication application;
	/**
	 * While true, each setScreen to any screen other than the incomplete-purchase screen records
	 * its target and runs checkIncompletePurchases; this class never sets it to false.
	 */
	protected boolean shouldCheckIncompletePurchases = true;
	
	/**
	 * displayAd draws into this image only when it is non-null; this class never assigns it.
	 */
	protected Img loadingAd;
	
	/**
	 * Looked up on the first call to showBreadcrumbMenu and reused on later calls.
	 */
	protected Menu breadcrumbMenu;

	/**
	 * Static, and every constructor reassigns it from getInstance, so all states share one
	 * reference.
	 */
	protected static HornbillPlatformAdapter hornbillPlatformAdapter;
	
	/**
	 * Text node named "large" on the incomplete-purchase screen; setScreen writes the substituted
	 * message into it before showing that screen.
	 */
	protected Text incompletePurchaseText;
	/**
	 * Localised template; setScreen passes it to substituteString with '%' and a one-element array
	 * holding the content name.
	 */
	protected String incompletePurchaseMsg = null;
	
	/**
	 * Screen Numbers
	 */
	protected final static int SCR_NETWORK_ERROR = 100;
	/**
	 * Screen IDs from here on are resolved by the fallback switch in setScreen only when
	 * childSetScreen returns null for them, so a subclass that maps the same number takes
	 * precedence.
	 */
	protected final static int SCR_AUTH_ERROR = 101;
	protected final static int SCR_MISSING_CONTENT_ERROR = 103;
	/**
	 * showErrorFor picks this variant instead of SCR_NETWORK_ERROR when the application depth is
	 * below 2.
	 */
	protected final static int SCR_NETWORK_ERROR_ROOT = 102;

	/**
	 * WiFi launch prompt screen
	 */
	public final static String WIFI_PROMPT_SCREEN_NAME = "WiFiPrompt";
	
	/**
	 * WiFi settings prompt screen
	 */
	public final static String WIFI_SETTING_PROMPT_SCREEN_NAME = "WiFiPromptSettings";
	
	/**
	 * Chosen by showErrorFor when the platform adapter classifies a failure as a WiFi access
	 * error.
	 */
	protected final static int SCR_WIFI_NETWORK_ERROR = 104;
	
	/**
	 * Chosen for ALU codes 516 and 531 and for the CDS user-agent mismatch code.
	 */
	protected final static int SCR_DEVICE_NOT_SUPPORTED = 105;
	
	/**
	 * setScreen never starts an incomplete-purchase check when showing this ID, so the prompt
	 * cannot schedule itself again.
	 */
	protected final static int SCR_INCOMPLETE_PURCHASE = 106;
	
	/**
	 * Chosen by showErrorFor for ALU error code 2017.
	 */
	protected static final int SCR_INVALID_SEARCH = 107;
	
	/**
	 * Read once from the UI property in the constructor; when true, showOrHideBackButton treats
	 * the depth as 2, so back stays active even at the root.
	 */
	protected boolean alwaysShowBack = false;
	
	/**
	 * Used both to find the message text node and as the name of the ScreenEntry that the
	 * incomplete-purchase branch creates.
	 */
	protected final static String INCOMPLETE_PURCHASE_SCREEN_NAME = "IncompletePurchase";
	
	/** Used to return the user to the screen from which an interruption was invoked **/
	protected int incompletePurchaseReturnScreen;
	
	/**
	 * Calls super first and only then fills the fields, so the client, adapter and
	 * incomplete-purchase text are all set before any method of this class runs.
	 */
	public HornbillState(HornbillApplication app) 
	{
		super(app);
		application = app;
		client = application.getClient();
		hornbillPlatformAdapter = HornbillPlatformAdapter.getInstance();
		
		incompletePurchaseText = UiManager.findText( INCOMPLETE_PURCHASE_SCREEN_NAME, "large");
		// The loaded message is kept for the whole life of the state; setScreen substitutes into
		// it each time the incomplete-purchase screen is shown.
		incompletePurchaseMsg = UiFactory.loadKeyString("i18n_incompletePurchase", null, false);
		//Make it so the back button always shows when configured
		alwaysShowBack = "true".equals(UiManager.getProperty("alwaysShowBack"));
	}
	
	@Override
	public abstract int getRootScreen();
	
	@Override
	public abstract String getRootScreenName();
	
	/**
	 * Entry point from AppState; it logs and delegates to the two-argument form with a delay of 0.
	 */
	@Override
	public void setScreen( final int screenID )
	{
		Logger.info("Setting screen" + screenID);
		setScreen(screenID, 0);
	}
	
	/**
	 * 
	 * @param screenID
	 * @param delay
	 * @see AppState#setScreen(int)
	 */
	protected final void setScreen( final int screenID, int delay )
	{
		// The start and stop marks bracket the whole change; the stop mark is logged even when the
		// try block throws, because the catch does not rethrow.
		HLogger.markRollingTimer("setScreen " + screenID + " start");

        try {

        	// Read before currentScreen is replaced, so the transition decision below can account
        	// for both the old and the new screen.
        	boolean lastWasOverlay = curScreenIsOverlay();
        	
        	//set this to null to prevent popping state in AppState.setGlobalEvent()
        	currentScreen = null;
        	// The subclass is asked first; a null result means it does not handle this ID and the
        	// fallback switch applies.
        	currentScreen = childSetScreen(screenID);
        	Logger.info("Current screen is" + currentScreen);
        	
        	if (currentScreen == null)
        	{
	        	// IDs not listed here leave currentScreen null, so nothing new is shown, and only
	        	// the repaint and the incomplete-purchase check still run.
	        	switch (screenID) {
	        	case SCR_NETWORK_ERROR:
	            	currentScreen = new ScreenEntry("NetworkError", null);
	            	break;
	        	case SCR_WIFI_NETWORK_ERROR:
	            	currentScreen = new ScreenEntry("WiFiNetworkError", null);
	        		break;
	        	case SCR_DEVICE_NOT_SUPPORTED:
	    			currentScreen = new ScreenEntry("DeviceNotSupported", null);
	    			break;
	        	case SCR_AUTH_ERROR:
	            	currentScreen = new ScreenEntry("AuthError", null);
	        		break;
	        	case SCR_NETWORK_ERROR_ROOT:
	            	currentScreen = new ScreenEntry("NetworkErrorRoot", null);
	            	break;
	        	case SCR_MISSING_CONTENT_ERROR:
	        		currentScreen = new ScreenEntry("ContentMissingError", null);
	        		break;
	        	case SCR_INVALID_SEARCH:
	        		currentScreen = new ScreenEntry("InvalidSearch", null);
                    break;
	        	case SCR_INCOMPLETE_PURCHASE:
	        		// Takes the next incomplete purchase from the cache and puts its content's
	        		// name into the message before the screen is shown.
	        		PurchaseCache.PurchaseRecord record = PurchaseCache.getInstance().getNextIncompletePurchase();
	        		
	        		String msg = HornbillUtils.substituteString(incompletePurchaseMsg, '%', new String[]{record.content.getName()});
	        		incompletePurchaseText.setText(msg);
	        		currentScreen = new ScreenEntry(INCOMPLETE_PURCHASE_SCREEN_NAME, null);
	        		break;
	        	}
        	}
        	if ( currentScreen != null ) //could currently be null, if you try to go to the root screen
        	{
	            // The back button is recomputed for every screen actually shown, and the ID is
	            // stored on the entry so it can be read back later.
	            showOrHideBackButton();
	            currentScreen.setScreenID( screenID );
        	}
        	// anyOpaqueScreensShown becomes true once any non-overlay screen appears; nothing here
        	// resets it.
        	boolean nextIsOverlay = curScreenIsOverlay();
        	if(!nextIsOverlay) {
        		anyOpaqueScreensShown = true;
        	}
    		// Transitions are turned off whenever an overlay is opened or closed, for example a
    		// popup menu drawn over a list.
    		if ( lastWasOverlay || nextIsOverlay) {
    			UiManager.setTransition(UiManager.TRANS_NONE, UiManager.TRANS_NONE);
    		}
			// drawAll asks for a full redraw rather than a partial one on the next repaint.
			drawAll = true;
			HLogger.markRollingTimer("* repaint called");
			repaint();
			// The target is stored as the return screen before the check runs; for example,
			// setScreen(5) stores 5, and RemoveDownload later calls setScreen(5) to go back there.
			if (screenID != SCR_INCOMPLETE_PURCHASE) {
				if (shouldCheckIncompletePurchases) {
					incompletePurchaseReturnScreen = screenID;	
					checkIncompletePurchases();
					
				}
			}
        } catch (Throwable t)
        {
        	// Any failure, including runtime errors from subclasses, is logged here and not
        	// rethrown, so callers never see an exception from a screen change.
        	HLogger.error("Died in HornbillState.setScreen()", t);
        }
		HLogger.markRollingTimer("setScreen " + screenID + " stop");

	}
	

	//Event Strings
	/**
	 * These strings must correspond to the events in various xml files
	 * @see AppState#handleEvent(Event, Node)
	 */
	@Override
	public boolean handleEvent( Event evt, Node sender )
	{
		// Branches are tested in order, and those that do not return fall through to
		// super.handleEvent at the end; for example, "SortOptions" inside a DummyState skips the
		// menu branch and reaches the Sort-prefix branch, where updateSort finds no match and
		// returns false.
		String evtType = evt.getType();
		HLogger.info("Handle event" + evt.getType());
		
		// While loading, Cancel hides the status text on the Loading screen and shows the abort
		// text; the event is still forwarded to super.
		if ( evtType.equals( "Cancel" ) ) {
			if ( loading ) {
				Text txtStatus = UiManager.findText( "Loading", "loadingStatus" );
				Text txtAbort = UiManager.findText( "Loading", "loadingAbort" );
				txtStatus.setVisible( false );
				txtAbort.setVisible( true  );
			}
        } else if (evtType.equals( "Exit" ) ) {
        	// The first Exit on a platform that supports shortcuts swaps in the AddShortcut prompt
        	// and persists a flag, so the prompt appears once; any later Exit sets the OK result
        	// with 200 and exits.
        	Preferences prefs = Preferences.getInstance();
        	
			if (!Preferences.getInstance().showedAddShortcutPrompt() && hornbillPlatformAdapter.supportsShortcut() ) {
				application.replaceState(new DummyState(application,"AddShortcut"), application.getActiveHistory(),true);
				//make sure this doesn't get shown again
				prefs.setShowedAddShortcutPrompt(true);
				prefs.persist();
			} else {	
        		CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(), 200);
        		platformAdapter.exitApp();
        	}

        	return true;
        	
        } else if (evtType.equals("AddShortcut")) {
        	// Passes the application delegate to the adapter to create the shortcut.
        	hornbillPlatformAdapter.addShortcut(ClockworkApplication.getApplicationDelegate());
        	return true;
        } else if (evtType.equals("UpdateODP")) {
        	HLogger.info("ODP update is called");
    		// The update-available flag is cleared before the update starts; startUpdate then
    		// shows loading and picks the upgrade path.
    		HornbillDeviceConfiguration.setODPUpdateAvailable(false);
    		startUpdate();			
    		return true;
    	} else if (evtType.equals("SortOptions") && !(this instanceof DummyState) ) { //ignore if we are already sorting
        	application.pushState(new HornbillMenuState(application, "SortMenu", this));
        	return true;
        } else if (evtType.equals("PopupSortOptions") ) {
        	// The popup's dummy state is popped first, so the sort menu is pushed on the state
        	// beneath it.
        	application.popState(); //pop the dummy state
        	application.pushState(new HornbillMenuState(application, "SortMenu", this));
        	return true;        	
        } else if (evtType.equals("defaultMenu")) {
        	// In the simulator or with logging shown, the menu name gets a Debug suffix, giving
        	// "DefaultMenuDebug".
        	String state = "DefaultMenu";
        	
        	if (HornbillDeviceConfiguration.isSimulator() || DeviceConfiguration.showLogging()) {
        		state += "Debug";
        	}
        	application.pushState(new HornbillMenuState(application, state, this));
        	return true;
        	       	
        }  else if (evtType.equals("defaultMenuWithSort")) {
        	String state = "DefaultMenuWithSort";
        	
        	application.pushState(new HornbillMenuState(application, state, this));
        	return true;

        }  else if (evtType.equals("defaultMenuWithKeyboard") && !(this instanceof DummyState) ) {
        	// Same Debug rule as defaultMenu, but skipped for a DummyState, in which case the
        	// event goes to super.
        	String state = "DefaultMenuWithKeyboard";
        	
        	if (HornbillDeviceConfiguration.isSimulator() || DeviceConfiguration.showLogging()) {
        		state += "Debug";
        	}
        	application.pushState(new HornbillMenuState(application, state, this));
        	return true;

        }  else if (evtType.equals("defaultMenuWithSortAndKeyboard")) {
        	// This branch pushes the menu but does not return, so the event is also passed to
        	// super.handleEvent.
        	String state = "DefaultMenuWithSortAndKeyboard";
        	application.pushState(new HornbillMenuState(application, state, this));
        	

        } else if (evtType.equals("PopupHelp")) {
        		// The popup's dummy state is popped first, and pushUniqueState is used for the
        		// help state.
        		application.popState(); //pop the dummy state
        		application.pushUniqueState(new HelpState(application));
        		return true;        	
        		
        } else if (evtType.equals("PopupSettings")) {
    		application.popState(); //pop the dummy state
    		application.pushUniqueState(new SettingsState(application));
    		return true;        	
    		
        } else if (evtType.equals("TestSettings")) {
        	// Only the simulator or logging builds open the testing state; otherwise the event
        	// falls through to super.
        	if (HornbillDeviceConfiguration.isSimulator() || DeviceConfiguration.showLogging()) {
        		application.pushUniqueState(new TestingState(application));
        		return true;
        	}
        	
        } else if (evtType.equals("PopupTestSettings")) {
        	application.popState(); //pop the dummy state
        	application.pushUniqueState(new TestingState(application));
        	return true;

		} else if ( evtType.startsWith("Filter") || evtType.startsWith("Sort") ) {
        	// Both Filter and Sort prefixes go to updateSort; only a real change of sort pops the
        	// menu state and consumes the event, otherwise the menu stays and the event goes to
        	// super.
        	if ( updateSort( evtType ) ) {
       			
       			//turn off the transition...this looks better
       			UiManager.setTransition(UiManager.TRANS_NONE, UiManager.TRANS_NONE);
       			
            	application.popState(); //pop the menu state
        		return true;
        	}
        } else if (evtType.equals("ShowBreadcrumbMenu")) {
        	
        	// Worked cases: depth 1 with inner depth 1 consumes the event and does nothing; depth
        	// 2 with inner 1, or depth 1 with inner 3, sends Back instead; depth 2 with inner 2,
        	// or depth 3 and above, shows the breadcrumb menu unless this is a DummyState.
        	boolean needsBreadcrumbMenu = true;
        	
        	int rootCount = application.getCurrentDepth();
        	int stateCount = getInnerStateDepth();
        	
            if ( rootCount <= 2 && !(rootCount == 2 && stateCount >=2)) {
                needsBreadcrumbMenu = false;
               
            } 
            if ( rootCount <= 1 && stateCount <= 1   ) {
                    return true;
            }
            
            if ( needsBreadcrumbMenu && !(this instanceof DummyState) ) {
                    showBreadcrumbMenu();
                    return true;                    
            } else {                    
                    //do a back when only   
                    return handleEvent(UiFactory.createEvent("Back"), null);
            }
        	
        } else if ( evtType.equals( "Retry" ) ) {
        	// Any pending catalog dispatch is cancelled before the current state's data is
        	// requested again; Retry is always consumed.
        	CatalogUIDispatcher.cancel();
        	
        	AppState cur_state = application.getCurrentState();
        	if (cur_state == null)
        		return true;
        	int cur_stateID = cur_state.getStateID();
        	
        	if(cur_stateID == HornbillApplication.STATE_CATEGORY || cur_stateID == HornbillApplication.STATE_CONTENT) {
        		// Category and content states are CatalogNodeState instances; their node is
        		// dispatched again only when it is non-null.
        		CatalogNodeState state = (CatalogNodeState)cur_state;
            	if ( state.getData()!= null ) {
            		CatalogUIDispatcher.dispatch( state.getData(), state );
            	}
                drawableArea.repaint();
                return true;   
        		
        	} else if( cur_stateID == HornbillApplication.STATE_HISTORY ) {
        		CatalogNodeState state = (CatalogNodeState)cur_state;
     
        		// History states are also cast to CatalogNodeState, and the application's history
        		// node is dispatched to them.
        		CatalogUIDispatcher.dispatch( application.getHistory(), state );
                drawableArea.repaint();
                return true;
        	} else if (cur_stateID == -5 && cur_state instanceof PurchaseState) {
        		// For a PurchaseState with this state ID, the same Event object is retyped to
        		// lowercase "retry" and handed to that state's own handler.
        		PurchaseState r_ps = (PurchaseState)cur_state;
        		evt.setType("retry");
        		r_ps.handleEvent(evt, sender);
        	} 		
        	return true;
     
        } else if ( evtType.equals( "ResetCache" ) ) {

        	// Clears the cache and preferences, returns to the Categories root, sets the OK result
        	// and exits; the event is not consumed here.
        	HornbillApplication.clearCache();
        	HornbillApplication.resetPreferences();
        	application.popState();
        	application.popToRoot( "Categories" );
    		CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(), 200);
        	
    		platformAdapter.exitApp();

        } else if ( evtType.equals( "Dismiss" ) ) {
        	
        	// Pops one state and still forwards the event to super.
        	application.popState();

        } else if ( evtType.equals( "Home" ) ) {

        	application.popToRoot();
        	return true;
        	
        } else if ( evtType.equals( "Back" ) || evtType.equals("PopStack")) {
        	
        	Logger.startRollingTimer("Back");
        	
        	// Back pops 1 state. For PopStack from a Node, the sender's name is parsed: "0" pops
        	// only one state and resets the new current state to its root screen, "2" pops 3
        	// states, and an unparsable name keeps 1 and pops 2.
        	int numStates = 1;

        	if ( evtType.equals( "PopStack" ) && sender instanceof Node) {
        		try {
        			numStates = Integer.parseInt( sender.name );
        		} catch (Exception ex) {
        		}

        		if(numStates == 0) {
        			application.popState();
		        	//now that we have popped the state we repaint the screen
					HornbillState curState = (HornbillState) application.getCurrentState();        			
		        	// Requires the state under the popped one to exist and to be a HornbillState.
		        	curState.setScreen(curState.getRootScreen());       
        			return true;
        		} else {
        			numStates++;
        		}
        	}
        	
        	// Post-decrement, so the loop pops exactly numStates states.
        	while(numStates-- > 0) {
        		application.popState();
        	}
        	
        	// Cancels any catalog load started for the states just popped.
        	CatalogUIDispatcher.cancel();
        	
        	// An empty stack means the user backed out of the app, so the OK result is set and the
        	// app exits.
        	if (application.getCurrentState() == null) {
    			CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(), 200);
    			platformAdapter.exitApp();
        		return true;
        	} else {
	        	int cur_stateID = application.getCurrentState().getStateID();
	        	
	        	// A category or content state uncovered by the pop has its node dispatched again;
	        	// the event then also goes to super.
	        	if(cur_stateID == HornbillApplication.STATE_CATEGORY || cur_stateID == HornbillApplication.STATE_CONTENT) {
	        		CatalogNodeState state = (CatalogNodeState)application.getCurrentState();
	            	CatalogNode curNode = state.getData();
	            	if ( curNode != null ) {
	            		CatalogUIDispatcher.dispatch( curNode, state );
	            	}
	        	}
	        		
        	}
        	

        } else if ( evtType.equals( "Search" ) ) {
        		// Reuses an existing Search tab state when tryToSetTab finds one; otherwise pushes
        		// a new SearchState under the "Search" history.
        		if ( !tryToSetTab("Search")) {
        			SearchState search = new SearchState(application);
        			application.pushState(search, "Search", true);
        			
        		}       	
        		return true;
        } else if ( evtType.equals( "displaySettingsMenu" ) ) {
            AppState appstate = application.getCurrentState();
            appstate.getCurScreenName();
            appstate.getCurrentScreen().getScreenName();
            
            // Acts as a toggle: unless a DefaultMenu screen is showing it sends defaultMenu, and
            // otherwise it sends Back to close the menu.
            if (application.getCurrentState().getCurScreenName().startsWith( "DefaultMenu" ) == false)
            {
                Event showMenu = NodeFactory.createEvent("defaultMenu");
                UiManager.sendEvent( showMenu, null );
            }
            else
            {
                Event hideMenu = UiFactory.createEvent( "Back" );
                UiManager.sendEvent( hideMenu, null );
            }
            return true;
        } else if ( evtType.equals( "pushSearch" ) ) {
        	// Unlike "Search", this pushes onto the current history with no tab bookkeeping.
        	application.pushState(new SearchState(application));
        	return true;
        	
        } else if ( evtType.equals( "History" ) ) {
    		// A new HistoryState is filled by dispatching the application's history node; an
    		// existing tab state is reused without a new dispatch.
    		if ( !tryToSetTab("History")) {
    			HistoryState history = new HistoryState(application);
    			application.pushState( history, "History" , true);
    			CatalogUIDispatcher.dispatch( application.getHistory(), history );
    		}
	
    		return true;

    		
        } else if ( evtType.equals( "pushHistory" ) ) {
    		HistoryState history = new HistoryState(application);
    		application.pushState( history );
    		CatalogUIDispatcher.dispatch( application.getHistory(), history );
    		
    		return true;

        	
        }  else if ( evtType.equals( "Bookmarks" ) ) {
    		if ( !tryToSetTab("Bookmarks")) {
    			// Pushes a new BookmarkState under the "Bookmarks" history only when no tab state
    			// for it exists.
    			application.pushState( new BookmarkState(application), "Bookmarks" , true);
    		}
	
    		return true;
    		
        } else if ( evtType.equals( "pushBookmarks" ) ) {
    		application.pushState( new BookmarkState(application) );
    		
    		return true;

        	
        } else if ( evtType.equals( "Categories" ) ) {
        	
        	if ( !tryToSetTab("Categories")) {
        		// A fresh root state is built only when tryToSetTab finds no Categories tab state.
        		application.pushState( application.buildRootState(), "Categories" , true);
        	}
        	
        return true;
        } else if (evtType.equals("adSelected")){
               	AdAgency.getInstance().mark();
                   return true;
        } else if (evtType.equals("showInputOptions")){
        	platformAdapter.showInputOptions();
        	return true;
		} else if ( evtType.equals( "Categories" ) ) {
        	if ( !tryToSetTab("Categories")) {
        		application.pushState( application.buildRootState(), "Categories" , true);
        	}
        	return true;
        } else if ( evtType.equals("CompleteDownload")) {
        Logger.info("Complete Download");
		// Re-requests the content of the next incomplete purchase by ID; once it arrives, a
		// PurchaseState is pushed to finish the purchase.
		PurchaseCache.PurchaseRecord record = PurchaseCache.getInstance().getNextIncompletePurchase();
		client.requestContent(record.content.getId(), new ODPContentListener() {
			@Override
			public void error(Throwable e) {
				// Errors are rethrown and caught only to print the stack trace; no screen or state
				// change follows.
				try {
					throw e;
				} catch (Throwable t) {
					t.printStackTrace();
				}

			}
			 
			@Override
			public void contentReceived(Content content) {
				Logger.info("Redownloading the content" + content.getNumberOfPurchaseOptions() + "id" + content.getId() + "file size" + content.getSize());
				// If the recorded content had no purchase options, the content is treated as free
				// and pushed with a null price.
				if (record.content.getNumberOfPurchaseOptions() == 0) {
					PurchaseState purchaseState = new PurchaseState(application, content, null, false);// Free contents
					application.pushState(purchaseState);
				} else {
					// For each option index whose label matches case-insensitively, the fresh
					// pricing ID is copied into the recorded price; a PurchaseState is pushed
					// inside the loop, once per option index.
					for(int i=0;i<content.getNumberOfPurchaseOptions();i++) {
						if (record.content.getPurchaseOption(i).getLabel().equalsIgnoreCase(content.getPurchaseOption(i).getLabel())) {
							record.price.setPricingID(content.getPurchaseOption(i).getPricingID());
						}
						
						PurchaseState purchaseState = new PurchaseState(application, content, record.price, false);
						application.pushState(purchaseState);
					}
				}

			}
		}, record.content);
		return true;

       } else if (evtType.equals("RemoveDownload")){
    	   // Deletes the generic temp install file and the one for this content, each in its own
    	   // try so a failure in the first does not skip the second.
    	   final PurchaseCache.PurchaseRecord oldPurchaseRecord;
    	   oldPurchaseRecord = PurchaseCache.getInstance().getNextIncompletePurchase();
			try{
				HornbillPlatformAdapter.getInstance().deleteTempInstallFile();
			} catch(Exception e){
			}
			try {
				HornbillPlatformAdapter.getInstance().deleteTempInstallFile(oldPurchaseRecord.content);
			} catch (Exception e) {
			}
			
			// The record is marked for deletion and removed from the cache only when one exists.
			if(oldPurchaseRecord != null) {
				PurchaseCache.getInstance().markForDeletion(oldPurchaseRecord);
       			PurchaseCache.getInstance().remove(oldPurchaseRecord.content);
			}
			
			// Returns to the screen that was interrupted; because this is not the
			// incomplete-purchase ID, setScreen checks again and prompts for the next pending
			// purchase if any remain.
			setScreen( this.incompletePurchaseReturnScreen );    
			setForeground(true);
			return true;
	
       } else if ( evtType.equals("adSelected")){
               	AdAgency.getInstance().mark();
                   return true;
       } else if (evtType.equals("showInputOptions")){
               	ClockworkApplication.getPlatformAdapter().showInputOptions();
                   return true;
       } else if ( evtType.equals("NoAction") ){
           return true;
        } else if (evtType.equals("goToRoot")) {
        	//check to pop more states here
        	if (application.getCurrentDepth() > 1) {
        		//we want only 1!
        		while(application.getCurrentDepth() > 1) {
        			application.popState();
        		}        		
        	}
        	
        	//if the current state has more screens then restore the root screen
            AppState curState = application.getCurrentState();
			if (curState != null && curState.getInnerStateDepth() > 1) {
        		curState.setScreen(curState.getRootScreen());
        	}
        	
        	// tryToSetTab may switch the active history, so the stack is trimmed to depth 1 again
        	// afterwards before the root state is replaced.
        	if ( !tryToSetTab("Categories")) {
        		application.pushState( application.buildRootState(), "Categories" , true);
        	}
        	
        	while(application.getCurrentDepth() > 1) {
        		application.popState();
        	}
        	application.replaceState( application.buildRootState(), "Categories", true );
        	setTabInUi("Categories");
        	
        	return true;
        	
        	
        } else if (evtType.startsWith("SetServer")) {
        	// Only allowed before the client has ever connected; the suffix is the server index,
        	// so "SetServer2" gives 2, and "SetServer" or "SetServerX" gives 0.
        	if(!application.getClient().everConnected()) {
        		String number = evtType;
        		
        		//by default set it to 0;
        		int serverNo = 0;
        		try {
        			serverNo = Integer.parseInt(number.substring( "SetServer".length() ));
        		} catch (NumberFormatException nfe) {
        			//ignore
        		}
        		Preferences prefs = Preferences.getInstance();
        		prefs.resetServerURL();
        		prefs.setServerIndex(serverNo);
        		HornbillCache cache = HornbillCache.getInstance();
        		// Both caches are wiped so data from the previous server is not reused, then the
        		// preferences are persisted before the app exits.
        		cache.wipeCatalogCache();
        		cache.wipeImageCache();

        		prefs.persist();
        		application.exitApp();
        	}
        } else if (evtType.equals("selectWiFi")) {
        	
        	//try to see if wifi is available
        	platformAdapter.connectWiFi();
        	
        	//also check to see if wifi has been turned on--if so, create the catalog state
        	if(platformAdapter.hasWiFi()) {
        		application.popState();
        		application.handleInitialLaunch();
        	}
        }  else if (evtType.equals("initialLaunch")) { 
        	application.popState();
        	application.handleInitialLaunch();

        } else if (evtType.equals("backToSettingsScreen")) {
        	//set wifi to be no in settings...
        	Menu optionsMenu = UiManager.findMenu( "Settings", "wifi" );
        	// Sets the Settings screen's wifi radio to "no" before popping back to it.
        	optionsMenu.setRadioChild( "no" );
        	
        	application.popState();
        } else if (evtType.equals("backFromWiFiPromptSettings")) {
        	//if the device doesn't have wifi when they hit back from this screen,
        	//set the wifi option back to no
        	if(!platformAdapter.hasWiFi()) {
        		//set wifi to be no in settings...
            	Menu optionsMenu = UiManager.findMenu( "Settings", "wifi" );
            	optionsMenu.setRadioChild( "no" );
        	}
        } else if (evtType.equals("Pound")) {
        	// Pound opens the log canvas and Zero requests garbage collection; neither returns, so
        	// both also reach super.
        	LoggerCanvas.showLog();
        } else if (evtType.equals("Zero")) {
        	System.gc();
        }

        // Receives every event not consumed above, including Back, Dismiss and unmatched Sort or
        // Filter events.
        return super.handleEvent( evt, sender );
    }	

	/**
	 * Reads the in-progress purchase list directly. If it is not empty, a new thread waits one
	 * second and then for the UI to load, and calls setScreen from that thread; each qualifying
	 * screen change while purchases are pending starts another such thread.
	 */
	protected void checkIncompletePurchases()
	{
		PurchaseCache pc = PurchaseCache.getInstance();
		if(pc.purchasesInProgress.size() > 0) {
			
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					UiManager.waitUntilLoaded();
					setScreen(SCR_INCOMPLETE_PURCHASE);							
				}				
			}).start();
			
			
		}
	}
	
	/**
	 * Returns true when a state exists for the tab, even when that state is this one, and false so
	 * the caller pushes a new one. If the tab is already active, it is first popped to its root;
	 * another tab's state gets transitions turned off, has unloaded catalog data dispatched again
	 * and becomes the active history.
	 */
	private boolean tryToSetTab(String tabName) {
		boolean tabSet;
		if ( tabName.equals(application.getActiveHistory()) )
			application.popToRoot(tabName);
		
		AppState tabState = application.getCurrentState(tabName);
		if ( tabState != null ) {
			if ( tabState != this ) {
				
				//turn off the transition...this looks better
        		UiManager.setTransition(UiManager.TRANS_NONE, UiManager.TRANS_NONE);
				
				if ( tabState instanceof CatalogNodeState ) {
					CatalogNode data = ((CatalogNodeState)tabState).getData();
					// Only a node that is not loaded and has an ID is requested again, so loaded
					// or ID-less nodes keep their current data.
					if ( data != null && !data.isLoaded() && data.getId() != null ) {
						CatalogUIDispatcher.cancel();
						CatalogUIDispatcher.dispatch(data, (CatalogNodeState)tabState);
					}
				}
		    	
		    	application.setActiveHistory(tabName);
			}

			tabSet = true;
		}
		else
		{
			tabSet = false;
		}
		return tabSet;
		
	}
	
	/**
	 * Sets the io value on the tab in both tab bar layouts, then selects the radio child; because
	 * of short-circuit evaluation, tabbar-wide is tried only when tabbar returns false.
	 */
	private boolean setTabInUi(String tabName) {
		UiManager.set("Category.**.tabbar."+tabName+".io", "3");
		UiManager.set("Category.**.tabbar-wide."+tabName+".io", "3");
		return UiManager.set( "Category", "tabbar", "radiochild", tabName ) ||
		       UiManager.set( "Category", "tabbar-wide", "radiochild", tabName );
	}
	


	
	@Override
	public void setLoading(boolean loading) {
		super.setLoading(loading);
	}
	
	/**
	 * Returns titleText, which this class declares but never assigns.
	 */
	public String getTitle() {
		return titleText;
	}
	
	protected Text title;
	protected String titleText; 

	/**
	 * Finds the text node at "screenName.**.menuName" and, only when it exists and the i18n lookup
	 * yields a non-empty key, clears the literal text and sets the key; otherwise the title stays
	 * as it was.
	 */
	protected void setScreenTitle(String screenName, String menuName, String i18nKey)
	{
		String path = screenName + ".**." + menuName;
		title = UiManager.getText( screenName + ".**." + menuName );
		String key = UiManager.get(i18nKey);
		if ( title != null && key != null && key.length() > 0 ) {
			title.setText(null);
			title.setTextKey(key);
		}
	}
	
	/**
	 * Part of AdDisplayer; the image is updated and repainted only when a loading-ad image is
	 * present.
	 */
	@Override
	public void displayAd(Object obj) {
		if (loadingAd != null) {
			loadingAd.setImage(obj, 0);
			repaint();
		}		
	}	
	
	/**
	 * Maps a failure to an error screen. ALU codes go through the switch, for example 508 to the
	 * auth error, while an unlisted code such as 400 gives NetworkError at depth 2 or more and
	 * NetworkErrorRoot at depth 1. CDS exceptions with codes other than the three tested show no
	 * screen.
	 */
	public void showErrorFor(final Throwable t) {
		Logger.info("HornbillState.showErrorFor(Throwable)");
		if (t instanceof ALUClientException) {
			int errorCode = ((ALUClientException)t).getErrorCode();
			Logger.info("Error code" + errorCode);
			((ALUClientException)t).getMessage();
			switch (errorCode) {
			
				case 507:
				case 509:
					setScreen(SCR_MISSING_CONTENT_ERROR);
					break;
				case 508:
				case 515:
				case 519:
					setScreen(SCR_AUTH_ERROR);
					break;
				case 511:
					// Screen ID 3 has no fallback entry in setScreen, so only the subclass's
					// childSetScreen can show something for code 511.
					setScreen(3);
					break;
				case 516:
				case 531:
					setScreen(SCR_DEVICE_NOT_SUPPORTED);
					break;
				case 2017:
					setScreen(SCR_INVALID_SEARCH);
					break;
				default:
					if (application.getCurrentDepth() >= 2) //for drilldown, just pop up a box
						setScreen(SCR_NETWORK_ERROR);	
					else {
						setScreen(SCR_NETWORK_ERROR_ROOT);
					}	
			} 
		} else if (t instanceof CDSException) {
			if (t instanceof CDSException && "CDS_EX_INVALID_CREDENTIALS".equals(((CDSException)t).getErrorCode())) {
				setScreen(SCR_AUTH_ERROR);				
            } else if (isErrorCode(t,"CDS_EX_CONTENT_NOT_AVAILABLE")) {
            	setScreen(SCR_MISSING_CONTENT_ERROR);	
            } else if (isErrorCode(t,"CDS_EX_USER_AGENT_DOES_NOT_MATCH_A_MODEL")) {
            	setScreen(SCR_DEVICE_NOT_SUPPORTED);
            }
		}else if (hornbillPlatformAdapter.isWiFiAccessError(t)) {
			setScreen(SCR_WIFI_NETWORK_ERROR);
		} else {
			if (application.getCurrentDepth() >= 2) //for drilldown, just pop up a box
				setScreen(SCR_NETWORK_ERROR);	
			else {
				setScreen(SCR_NETWORK_ERROR_ROOT);
			}
		}		
		
	}
	/**
	 * True only for a CDSException whose error code equals the given string; the string is the
	 * receiver of equals, so a null code from the exception gives false.
	 */
	private boolean isErrorCode(Throwable t, String errorCode) {  	  
		return (t instanceof CDSException && errorCode.equals(((CDSException)t).getErrorCode()));  	  
	}  
	
	/**
	 * Builds the menu from the top of the stack down, naming each item by its distance from the
	 * top. With the stack [Home, Games, Puzzles] and inner depth 1, the top is skipped, Games
	 * becomes "1" and Home "2"; selecting Games sends PopStack "1", which pops the dummy state and
	 * Puzzles.
	 */
	public void showBreadcrumbMenu() {
		if (breadcrumbMenu == null)
			breadcrumbMenu = UiManager.findMenu("BreadcrumbMenu", "menu");
		
		Vector breadcrumbStack = application.getStateBreadcrumbStack();
		int stackSize = breadcrumbStack.size();
		int innerStackSize = getInnerStateDepth();
		if (breadcrumbMenu != null && breadcrumbStack != null && ( stackSize >1 || innerStackSize> 1) ) {
				breadcrumbMenu.clearFocusList();
				
				for (int i = stackSize - 1; i >= 0; i--) {
					String crumb = (String)breadcrumbStack.elementAt(i);
					if ( crumb != null ) {
						if ( crumb.startsWith("i18n_") ) {
							// Crumbs starting with "i18n_" are looked up as UI properties to get
							// their display text.
							crumb = UiManager.getProperty(crumb);
						}
						// The top crumb is listed, as item "0", only when this state has inner
						// screens; PopStack "0" then pops the dummy state and resets this state to
						// its root screen.
						if ( i < stackSize-1 || innerStackSize> 1 ) {
							breadcrumbMenu.addTemplatedItem("item", ""+(stackSize - 1 -i) , crumb);
							
							if ( i > 0 ) 
								breadcrumbMenu.addTemplatedItem("separator", "s"+i);
						}
					}
						
				}
				
				
				breadcrumbMenu.buildFocusList();
				breadcrumbMenu.reset();
				
				// The menu is shown as a DummyState so that selecting an item or pressing back
				// pops it like any other state.
				application.pushState( new DummyState(application, "BreadcrumbMenu"));
		}
		
		//if the breadcrumb menu is not shown, then just select the breadcrumb button
		else{			
			// With no menu to show, only the navbar state is reset to normal, after the delay
			// given in the event string, and the screen is repainted.
			UiManager.sendEvent( UiFactory.createEvent("set t.navbar.state = normal delay=100"), null );		
			repaint();
		}
		
	}
	
	/**
	 * Removes the first four characters of the event type, as for "Sort", and maps the rest to a
	 * sort expression whose field names depend on the server type; for example, "SortPriceAsc"
	 * gives "Suggested Price_ asc" on ALU_ODP and "vmprice_value asc" otherwise. An unknown value
	 * leaves sort null and returns false.
	 */
	protected boolean updateSort(String evtType) {
		String sort = null;
		String value = evtType.substring("Sort".length());
		int icon = -1;
		
		if (HornbillApplication.getServerType() == HornbillApplication.ALU_ODP) {
			if (value.equals("Default")) {
				sort = "";
				icon = -1;
			} else
			if (value.equals("PriceAsc")) {
				sort = "Suggested Price_ asc";
			} else if (value.equals("PriceDesc")) {
				sort = "Suggested Price_ desc";
			} else if (value.equals("Downloads")) {
				sort = "Number of downloads_ desc";
			} else if (value.equals("Rating")) {
				sort = "User Rating_ desc";
			} else if (value.equals("Name")) {
				sort = "Alphabetical Order_ asc";
			} else if (value.equals("PublisherName")) {
				sort = "Content Provider_ asc";
			} else if(value.equals("ReleaseDate")){
				sort = "Publish Time_ desc";
			}	
		}
		else {
			if (value.equals("Default")) {
				sort = "";
				icon = -1;
			} else
			if (value.equals("PriceAsc")) {
				sort = "vmprice_value asc";
			} else if (value.equals("PriceDesc")) {
				sort = "vmprice_value desc";
			} else if (value.equals("Downloads")) {
				sort = "emf.popularity_hits desc";
			} else if (value.equals("Rating")) {
				sort = "rating desc";
			} else if (value.equals("Name")) {
				sort = "title asc";
			} else if (value.equals("PublisherName")) {
				sort = "devname asc";
			} else if(value.equals("ReleaseDate")){
				sort = "stockdate desc";
			}	
		}
		boolean updated = false;
		// A change applies only when the sort differs from the dispatcher's current one; the
		// catalog cache is wiped and the category history unloaded so lists are fetched again in
		// the new order.
		if ( sort != null && !sort.equals(CatalogUIDispatcher.getSort() ) ) {
			HornbillCache.getInstance().wipeCatalogCache();
			CatalogUIDispatcher.setSort(sort);
			application.unloadCategoryHistory();
			updated = true;
			// With icon at -1, the sort label is shown and the sort options element is removed in
			// both the navbar and the searchbar.
			if ( icon == -1 ) { 
				UiManager.set( "t.navbar.sort.label.active", "active" );
		        UiManager.set( "t.navbar.sort.sortOptions.active", "removed" );
		        UiManager.set( "t.searchbar.sort.label.active", "active" );
		        UiManager.set( "t.searchbar.sort.sortOptions.active", "removed" );
			}
			else {
				UiManager.set( "t.navbar.sort.label.active", "removed" );
		        UiManager.set( "t.navbar.sort.sortOptions.active", "active" );
		        UiManager.set( "t.searchbar.sort.label.active", "removed" );
		        UiManager.set( "t.searchbar.sort.sortOptions.active", "active" );		        
			}
			
		}
		
		return updated;
	}

	/**
	 * Shows or hides the back button based upon the depth of the application
	 * and the inner state depth of this state.
	 */
	public void showOrHideBackButton() {
		// Uses the larger of the application depth and this state's inner depth; for example,
		// depth 1 with inner 2 gives 2 and shows back, while 1 and 1 removes back and shows the
		// disabled variant on the wide tab bar.
		int rootCount = application.getCurrentDepth();
		int innerCount = getInnerStateDepth();
		int count = rootCount > innerCount ? rootCount : innerCount;
		if(alwaysShowBack) {
			count = 2;
		}
    	UiManager.set( "t.navbar.back.active", count > 1 ? "active" : "removed" );
    	UiManager.set( "t.navbar.back.state", "normal");
    	UiManager.set( "t.navbar.edit.state", "normal");
    	UiManager.set( "t.navbar.done.state", "normal");
		
		UiManager.set( "t.tabbar-wide.back.active", count > 1 ? "active" : "removed" );
		UiManager.set( "t.tabbar-wide.backDisabled.active", count == 1 ? "active" : "removed" );
	}
	
	/**
	 * Refreshes the back button when the state comes forward, before the base class handles the
	 * change.
	 */
	@Override
	public void setForeground(boolean isForegrounded) {
		if (isForegrounded) {
			showOrHideBackButton();
		}
		super.setForeground(isForegrounded);
	}
	
	/**
	 * On success only a log line is written, because the install listener handles what follows; on
	 * error the network error screen is shown and loading is cleared.
	 */
	private void upgradeSelfFromServer(final InstallListener selfListener) {
		client.updateSelf(new ODPUpdateSelfListener() {
			public void updateSelfComplete() {
				HLogger.info("Updated self");
			}
			
			public void error(Throwable t) {
				HLogger.error("Could not do upgrade.");
			
				setScreen(SCR_NETWORK_ERROR);
				setLoading(false);
			}
		}, selfListener);
	}
	
	/**
	 * Holds a wake lock for the upgrade. A URL containing ".jad" goes straight to startInstall;
	 * any other URL is downloaded to a temp file first, passing doGetToFile the long array shown.
	 */
	private void upgradeSelfFromExternalURL(final InstallListener selfListener) {

		hornbillPlatformAdapter.acquireWakeLock();

		final String url = HornbillDeviceConfiguration.getExternalUpgradeURL();
		
		if (url!=null && url.indexOf(".jad")!=-1) {
			//We have a jad. pass it to the vm to install.
			hornbillPlatformAdapter.startInstall(null, null, url, 1, selfListener);
		}
		else {
			//Need to download the file.
			String destFileStr = "";
			try {
				destFileStr = platformAdapter.getTempFile().getPath();
			} catch (IOException ioe) {
				Logger.error("Failed to get temp file", ioe);
			}
			
			final String destFile = destFileStr;
			application.getPool().doGetToFile(url,new TransactionListener(){
				
				public void transactionSucceeded(Object data, byte[] response){
					hornbillPlatformAdapter.startInstall(null, null, destFile, 1, selfListener);
					setLoading(false);
				}
				
				// A failed download falls back to the server self-update, using the same install
				// listener.
				public void transactionFailed(Object data, Throwable cause){
					HLogger.error("Could not do self-upgrade from " + url);
					HLogger.warn("Falling back to server upgrade");
					upgradeSelfFromServer(selfListener);					
				}
				
				public void statusReceived(Object data, int status){}
				public void downloadProgress(long bytesRead, long totalBytes){}
				
			}, null, new long[]{1,3,5,10,30}, destFile);
		}
	}
	
	/**
	 * Loading is shown first; the listener reports install errors and shows the network error
	 * screen, and a completed install exits the app so the new version can start.
	 */
	private void startUpdate() {
	
    	setLoading(true);
    	
		final InstallListener selfListener = new InstallListener() {
			public void installStarting(int size) {}
			public void installProgress(int percentage) {}
			
			public void installError(Throwable cause) {
				HLogger.error("Could not do install.");
				hornbillPlatformAdapter.reportError(cause);
				setScreen(SCR_NETWORK_ERROR);

			}
			
			public void installComplete() {
				HLogger.info("Installed self");
				application.exitApp();
			}
		};
		
		// The device configuration chooses between the external URL path and the server path.
		if (HornbillDeviceConfiguration.isExternalSelfUpgrade()) {
			upgradeSelfFromExternalURL(selfListener);			
		}
		else {
			upgradeSelfFromServer(selfListener);
		}
    }
	
	/**
	 * After super.resume, a state left on a WiFi prompt checks again whether WiFi is now both
	 * available and present. The launch prompt then pops and runs the initial launch; the settings
	 * prompt persists the WiFi-only preference, pops, and sets the Settings wifi radio to "yes".
	 */
	@Override
	public void resume() {
		super.resume();
		if (currentScreen != null) {
			String screenName = currentScreen.getScreenName();
			if ((screenName != null) && (screenName.equals(HornbillState.WIFI_PROMPT_SCREEN_NAME))) {
				if (platformAdapter.wifiAvailable() && platformAdapter.hasWiFi()) {
					application.popState();
					application.handleInitialLaunch();
				}
			} else if ((screenName != null) && (screenName.equals(HornbillState.WIFI_SETTING_PROMPT_SCREEN_NAME))) {
				if (platformAdapter.wifiAvailable() && platformAdapter.hasWiFi()) {
					Preferences p = Preferences.getInstance();
					p.setExclusivelyWiFi(true);
					p.persist();
					application.popState();
					// This is for settings screen
					Menu optionsMenu = UiManager.findMenu( "Settings", "wifi" );
					optionsMenu.setRadioChild( "yes" );
				}
			}
		}		
	}
}
