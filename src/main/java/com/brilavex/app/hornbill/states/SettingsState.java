/*
 * Shows the settings screen and applies the user's choices for language, search history and
 * WiFi-only mode. The constructor reads the screen title and the shared Preferences, then selects
 * the settings screen. childSetScreen calls initSettingsScreen so the language and WiFi radio
 * items match the current locale and stored preferences each time the screen is built. handleEvent
 * maps event types to actions, and each preference change is persisted at once.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.common.app.AppState;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.Menu;
import com.brilavex.common.ui.Screen;
import com.brilavex.common.ui.UiManager;

public class SettingsState extends HornbillState {
	private static final int SCR_SETTINGS   = 1;
	public static final String SETTINGS_SCREEN_NAME = "Settings";
	
	private static String SET_LANGUAGE_PREFIX = "SetLanguage-";
	private Preferences prefs;

	// ============ constructor ============
	/**
	 * This creates a SettingsState.
	 * @param application An interface to the application
	 */
	public SettingsState(HornbillApplication application){
		super(application);
		titleText = UiManager.get(SETTINGS_SCREEN_NAME + ".title");
		prefs = Preferences.getInstance();
		setScreen(getRootScreen());
	}
	
	// ============ abstract methods ==========
	public int getRootScreen(){
		return SCR_SETTINGS;
	}	
	public String getRootScreenName(){
		return SETTINGS_SCREEN_NAME;
	}
	public AppState.ScreenEntry childSetScreen(int screenAlias){
		AppState.ScreenEntry screenEntry = null;
		
		switch(screenAlias){
			
			case SCR_SETTINGS:
				initSettingsScreen();
				setScreenTitle(SettingsState.SETTINGS_SCREEN_NAME, "screen_title", "Settings.title");
				screenEntry = new AppState.ScreenEntry(SETTINGS_SCREEN_NAME, null);
				break;
		}
		
		return screenEntry;
	}
	
	

	
	
	/**
	 * Language items are named by locale or language code, so the current value selects the
	 * matching radio child directly.
	 */
	public void initSettingsScreen(){
		String currentLang = UiManager.getLanguage();
		String currentLocale = UiManager.getLocale();
    	Menu langMenu = UiManager.findMenu(SETTINGS_SCREEN_NAME, "languages");
		if(langMenu!=null){
			// If there is a menu match for the exact locale, choose it,
			// otherwise just choose the language.
			if(langMenu.getChild(currentLocale)!=null)
				langMenu.setRadioChild(currentLocale);
			else langMenu.setRadioChild(currentLang);
		}	
		
		// The WiFi radio mirrors the stored preference: "yes" when downloads are limited to WiFi,
		// otherwise "no".
		Menu menu = UiManager.findMenu(SettingsState.SETTINGS_SCREEN_NAME, "wifi");
		
		if(menu != null){
			if(prefs.isExclusivelyWiFi())
				menu.setRadioChild("yes");
			else menu.setRadioChild("no");
		}
	}
	
	// ============ event handler ============
	public boolean handleEvent(Event e, Node eventSource){
		
        String action = e.getType();
        Logger.info("Event type is "+ action);
        // An event without a source node gets an empty name, so SetLanguage then fails the length
        // test and changes nothing but is still reported as handled.
        String itemName = eventSource!=null? eventSource.name : null;
        if (itemName==null) itemName="";
		
        boolean result = false;
		// A null event type returns false without consulting the superclass.
		if (action==null){
		} else if (action.equals("SetLanguage")){
			// The source item's name is used as the locale code and needs at least two characters.
			if(itemName != null && itemName.length() >= 2){
				UiManager.setLocale(itemName);
				
				Screen settingsScr = UiManager.getScreen(SettingsState.SETTINGS_SCREEN_NAME);
				settingsScr.setDirty();
				prefs.setLocale(itemName);
				prefs.persist();

				// Reset the history menu and return the root states to their first screens
				application.getHistory().setMenuState(null);
				application.popToRoot("Categories");
				application.popToRoot("History");
				application.popToRoot("Bookmarks");
				application.popToRoot("Search");
				repaint(true);
			}
			result = true;
		} else if(action.equals("ClearSearches")){

			Logger.info("Clearing Recent Searches");
			// The search screen's menu items are cleared here as well, so the history list is
			// empty before the root state is rebuilt.
			HornbillApplication.clearSearches();
            Menu searchesMenu  = UiManager.findMenu("Search", "search_menu");
            searchesMenu.clearTemplatedChildren();
			
			application.popState();
			application.popToRoot("Categories");
			application.buildRootState();
			result = true;
		}else if(action.equals("enableWifiOnly")){
			// WiFi-only is enabled only when the platform reports WiFi both present and available.
			// Otherwise a prompt state is pushed and the preference stays unchanged.
			if(platformAdapter.wifiAvailable() && platformAdapter.hasWiFi()){
				prefs.setExclusivelyWiFi(true);
				prefs.persist();
			} else {
				application.pushState(new DummyState(application, "WiFiPromptSettings"), "Categories", true);
			}
			result = true;

		} else if(action.equals("disableWifiOnly")){
			prefs.setExclusivelyWiFi(false);
			prefs.persist();
			result = true;
		} else {
			// Unmatched event types return the superclass result directly.
			return super.handleEvent(e, eventSource);
		}
		return result;
	}
	
	

		
	/** Gets the internal id for this state */
	public int getStateID(){
		return HornbillApplication.STATE_SETTINGS;
	}
}
