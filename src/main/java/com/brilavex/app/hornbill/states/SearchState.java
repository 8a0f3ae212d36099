package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.CatalogUIDispatcher;
import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.app.hornbill.UsageTracker;
import com.brilavex.app.hornbill.model.CatalogNode;
import com.brilavex.app.hornbill.model.Category;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.utils.HornbillUtils;
import com.brilavex.common.app.AppState;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.Img;
import com.brilavex.common.ui.Menu;
import com.brilavex.common.ui.Rect;
import com.brilavex.common.ui.Screen;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.TextEntry;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ODPSearchListener;

import java.util.Vector;

/**
 * This class handles user search input.  
 * @see {@link HornbillState}
 */
public class SearchState extends HornbillState implements ODPSearchListener {
	// ============ constants ============
	/** This is the id for the search screen */
	private static final int SCR_SEARCH = 0;
	/** This is the id for the search results screen */
	private static final int SCR_SEARCH_RESULTS = 1;
	
	/** The root screen identifier for the SearchState */
	private static final String SEARCH_SCREEN_NAME 	       = "Search";
	/** The screen identifier for the search results */
	private static final String SEARCH_RESULTS_SCREEN_NAME = "SearchResults";
	
	/**
	 * Prefix of a query that selects an ODP server instead of searching. The full key is this
	 * prefix followed by HLogger.getSwitchKey2(), and the remainder must parse as an index from -1
	 * to 10.
	 */
	private static final String SWITCH_KEY_1               = "set vds ";
	/**
	 * Prefix of a query whose remainder becomes the user-agent override, after which the
	 * application is reset. It is honoured only when logging is shown or on a simulator.
	 */
	private static final String SWITCH_UA_KEY              = "set ua ";
	
	// ============ data ============
	/** 
	 * The historical searches, mirrored from the persisted previous searches
	 * and shown in the search history menu.
	 */
	private static Vector savedQueries = new Vector();
	
	/** The last query the user requested */
	private String lastQuery;
	
	/** A Category which holds all search results */
	private Category searchResults;
	/** An optional 'load more' Rect, which allows fetching more search results */
	private Rect loadMore;
	/** The transaction for retrieving search results */
	private Transaction loadMoreTransaction;
	/** The current 'fetch more' offset within the search results */
	private int loadMoreFrom = 0;
	/** Guards access to the current transaction */
	private Object transactionLock = new Object();
	/** The current selected filter */
	private int selectedFilter = 0;
	
	/** The XML Menu representing the search history */
	private final Menu searchesMenu;
	/** The XML Menu populated with the search results */
	private final Menu resultsMenu;

	/** The XML Screen for search results */
	private final Screen searchResultsScreen;
	/** The XML Screen for searches */
	private final Screen searchScreen;
	/** The text entry box for search queries */
	private final TextEntry entry;
	
	/**
	 * Shown on the results screen when a search returns no children. It is always toggled opposite
	 * to resultsMenu.
	 */
	private Text noContent;
	
	/**
	 * Filter bar on the results screen. Focus index 0 is the unfiltered view and 1 the
	 * free-content filter, matching the values of selectedFilter.
	 */
	private Menu filterMenu;
	
	/** The prebuilt key string to switch servers */
	private String switchServerKey;
	
	/**
	 * Creates a new SearchState with a default query string.
	 * @param application An interface to the application
	 * @param initialQuery A default query string.  Set to null to display the default UI.
	 */
	public SearchState(HornbillApplication application, String initialQuery){
		super(application);
		setScreen(getRootScreen());
		
		// initialize resources
		searchesMenu      = UiManager.findMenu(SEARCH_SCREEN_NAME, "search_menu");
		// Both screens name their list "search_menu"; the screen name is what tells them apart.
		resultsMenu       = UiManager.findMenu(SEARCH_RESULTS_SCREEN_NAME, "search_menu");
		searchResultsScreen = UiManager.getScreen(SEARCH_RESULTS_SCREEN_NAME);
		searchScreen      = UiManager.getScreen(SEARCH_SCREEN_NAME);
		entry             = UiManager.findTextEntry(SEARCH_SCREEN_NAME, "enter");
		noContent = UiManager.findText(SEARCH_RESULTS_SCREEN_NAME, "noContent");
		filterMenu = UiManager.findMenu(SEARCH_RESULTS_SCREEN_NAME, "filterbar");
		// A layout provides either "filterbar" or "filterbar-wide". The focus reset below needs
		// one of them to exist.
		if(filterMenu == null){
			filterMenu = UiManager.findMenu(SEARCH_RESULTS_SCREEN_NAME, "filterbar-wide");
		}
		
		// reset initial conditionss
		if(initialQuery != null)
			entry.setText(initialQuery);

		// Starts on the unfiltered view, matching selectedFilter's initial 0.
		filterMenu.setFocusIndex(0);
		searchScreen.setFocusChild("enter");
		UiManager.set(SEARCH_SCREEN_NAME + ".focusChild", "enter");
		
		// initialize the hack-key which allows switching ODP servers
		switchServerKey = SWITCH_KEY_1 + HLogger.getSwitchKey2();
		titleText = UiManager.get(SEARCH_SCREEN_NAME + ".title");
		
		// savedQueries is static and shared by every instance, so it is cleared and rebuilt from
		// the preferences each time. Items are added in the same order as savedQueries, so a menu
		// focus index maps to a query.
		if(searchesMenu!=null){
			searchesMenu.clearFocusList();
			savedQueries.removeAllElements();
			for(int i=0; i<Preferences.getInstance().getPreviousSearches().size(); i++){
				savedQueries.addElement(Preferences.getInstance().getPreviousSearches().elementAt(i));
				searchesMenu.addTemplatedItem("category",
						Preferences.getInstance().getPreviousSearches().elementAt(i).toString(),
						Preferences.getInstance().getPreviousSearches().elementAt(i).toString());
			}
		}
		// Without an initial query and with no history, the entry starts empty.
		if(initialQuery == null && Preferences.getInstance().getPreviousSearches().size()==0){
			entry.setText("");
		}
		
		if ((DeviceConfiguration.showLogging() || DeviceConfiguration.isSimulator()) && entry != null)
			entry.setEntryMode(5);
	}
	
	/**
	 * Creates a new SearchState without a default query string.
	 * @param application An interface to the application
	 */
	public SearchState(HornbillApplication application){
		this(application, null);
	}	
	
	/**
	 * Returns the root screen ID for this state
	 * @return the root screen id (defaults to SCR_SEARCH)
	 */
	public int getRootScreen(){
		return SCR_SEARCH;
	}
	/**
	 * Returns the name of the root screen for this state
	 * @return the root screen name (defaults to 'Search')
	 */
	public String getRootScreenName(){
		return SEARCH_SCREEN_NAME;
	}
	
	/** 
	 * Maps internally defined numerical screen identifiers to screen entries
	 * @param screenAlias the numerical identifier for the screen
	 * @return the screen entry, or null for an unknown identifier
	 */
	public AppState.ScreenEntry childSetScreen(int screenAlias){
		AppState.ScreenEntry screenEntry = null;
		switch(screenAlias){
			case SCR_SEARCH:
				
				setScreenTitle(SearchState.SEARCH_SCREEN_NAME, "screen_title", SEARCH_SCREEN_NAME + ".title");
				// The sort control is hidden on the search screen and shown on the results screen,
				// where a sort change re-runs lastQuery.
				UiManager.set(SEARCH_SCREEN_NAME+".searchbar.sort.active", "removed");
				
				screenEntry = new AppState.ScreenEntry(SEARCH_SCREEN_NAME, null);
				break;
			case SCR_SEARCH_RESULTS:
				
				setScreenTitle(SearchState.SEARCH_RESULTS_SCREEN_NAME, "screen_title", SEARCH_RESULTS_SCREEN_NAME + ".title");
				UiManager.set(SEARCH_RESULTS_SCREEN_NAME+".searchbar.sort.active", "active");
				UiManager.set(SEARCH_RESULTS_SCREEN_NAME+".navbar.sort.active", "active");
				screenEntry = new AppState.ScreenEntry(SEARCH_RESULTS_SCREEN_NAME, null);
				break;
		}
		return screenEntry;
	}
	
	/**
	 * Re-applies the title of whichever screen is showing each time this state comes to the
	 * foreground.
	 */
	public void setForeground(boolean isForeground){
		super.setForeground(isForeground);
		if(isForeground && currentScreen != null){
			if(currentScreen.getScreenID() == SCR_SEARCH)
				setScreenTitle(SearchState.SEARCH_SCREEN_NAME, "screen_title", "Search.title");
			else if(currentScreen.getScreenID() == SCR_SEARCH_RESULTS)
				setScreenTitle(SearchState.SEARCH_RESULTS_SCREEN_NAME, "screen_title", "SearchResults.title");
		}
	}
	
	
	
	/** 
	 * Handle background events
	 * @return true if the event was handled, false otherwise
	 */
	public boolean handleEvent(Event event, Node e) {
        boolean result = false;
        String eventType = event.getType();
        
        if(eventType.equals("DoSearch")){
			if(entry != null){
				HLogger.startTiming(HLogger.INTERVAL_SEARCH, null);
				doSearch(entry.getText());
			}
        	result = true;
        }
        else if(eventType.equals("resetText")){
        	// Leaves result false, so the superclass also receives this event; Delete and Retry do
        	// the same.
        	entry.setText("");
        }
        else if(eventType.equals("Delete")){
        	if(entry != null){
        		String searchText = entry.getText();
        		// The CLEAR key is sent only when there is text to delete.
        		if(searchText != null && searchText.length() > 0) 
        			entry.keyPressed(0, UiFactory.CLEAR);
        	}
        }
		else if(eventType.startsWith("Sort")){
			// update the sort settings and issue the browse request
			if(updateSort(eventType)){
				// Runs only when updateSort returns true. The state above this one is popped
				// before the search is issued again.
				UiManager.setTransition(UiManager.TRANS_NONE, UiManager.TRANS_NONE);
				
				application.popState();
				doSearch(lastQuery);
				result = true;
			}
		}
		// Filter by Free content
		else if(event.getType().startsWith("Filter")){
			UiManager.setTransition(UiManager.TRANS_NONE, UiManager.TRANS_NONE);
			if(event.getType().equals("FilterFree")){
				// Any Filter event other than FilterFree clears the filter. searchComplete focuses
				// filterMenu index 1 when selectedFilter is 1.
				selectedFilter = 1;
			} else {
				selectedFilter = 0;
			}
			doSearch(lastQuery);
			result = true;
		}
        else if(eventType.startsWith("Retry")){
        	doSearch(lastQuery);
        } else if(eventType.equals("Back")){
        	int screenId = currentScreen.getScreenID();
        	
        	// Screen id 100 and the results screen both go back to the search screen; Dismiss
        	// below also accepts 107.
        	if(screenId == SCR_NETWORK_ERROR || screenId == SearchState.SCR_SEARCH_RESULTS){
        		UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_RIGHT);
        		setScreen(SearchState.SCR_SEARCH);
        		result = true;
        	}
        	
			else {
				// While a load-more request is pending, Back cancels it and stays on this screen.
				// The check is repeated inside the lock because searchComplete and error clear
				// loadMoreTransaction under the same lock.
				if (loading && loadMoreTransaction != null){
					synchronized(transactionLock){
						if(loading && loadMoreTransaction != null){
							loadMoreTransaction.cancel();
							setLoading(false);
							loadMoreTransaction = null;
							return true;
						}
					}
				} else {
					UiManager.initTransition();
				}
        		// Reached only when no pending request was cancelled.
        		result = super.handleEvent(event, e);
			}
        }
        else if(eventType.equals("itemSelected")){
        	if(currentScreen != null){
				UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_LEFT);
        		switch(currentScreen.getScreenID()){
	        		case SCR_SEARCH:
	        			savedSearchSelected();
	        			break;
	        		case SCR_SEARCH_RESULTS:
	        			searchResultSelected();
	        			break;
        		}
        	}
        	result = true;
        }
        else if(eventType.equals("screenReady")){
        	if(currentScreen.getScreenID() == SCR_SEARCH_RESULTS && !loading){
				HLogger.stopRollingTimer();
        	}
        }
        else if(eventType.equals("Dismiss")){
        	int screenId = currentScreen.getScreenID();
        	if(screenId == SCR_NETWORK_ERROR || screenId == SearchState.SCR_SEARCH_RESULTS || screenId == SCR_INVALID_SEARCH){
        		UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_RIGHT);
        		setScreen(SearchState.SCR_SEARCH);
        		result = true;
        	}
        }
        
        if(!result)
        	result = super.handleEvent(event, e);
        return result;
	}
	/**
	 * Handles saved searches by initiating a search on the selected query.
	 */
	protected void savedSearchSelected(){
		// An inline category header, when present, takes one menu slot ahead of the queries. For
		// example, focus index 3 with a header selects savedQueries element 2.
		int searchPosition = searchesMenu.getFocusIndex();
		if(searchesMenu.find("tCategoryMenuInline") != null)
			searchPosition--;
		
		String savedSearch = (String)savedQueries.elementAt(searchPosition);
		entry.setText(savedSearch);
		doSearch(savedSearch);
	}
	
	/**
	 * Handles search item selection by passing on the item to the UI event handler,
	 * or fetches more results when the 'load more' item is selected.
	 */
	protected void searchResultSelected(){
		int searchPosition = resultsMenu.getFocusIndex();
		if(resultsMenu.find("tCategoryMenuInline") != null)  
			searchPosition--;
		// An index past the last result means the 'load more' item was chosen. With 20 results
		// shown, the next batch is requested from offset 20 into the same Category.
		if(searchPosition >= searchResults.getChildCount()){
			setLoading(true);
			loadMoreFrom = searchResults.getChildCount();
			Transaction moreTransaction = client.search(lastQuery, searchResults, null, this, 
												loadMoreFrom, HornbillDeviceConfiguration.getItemFetchBatchsize(), 
												CatalogUIDispatcher.getSort(), selectedFilter);
			synchronized(transactionLock){
				if(loading)
					loadMoreTransaction = moreTransaction;
			}
		} else {
			CatalogNode node = searchResults.getChild(searchPosition);
			// open the selected result
			CatalogUIDispatcher.dispatch(node);
		}
	}	
	
	/** Gets the internal id for this state */
	public int getStateID(){
		return HornbillApplication.STATE_SEARCH;
	}
	
	/**
	 * Provides external access to the state's text entry box 
	 * @return the text entry box
	 */
	public TextEntry getTextEntry(){
		return entry;
	}

	/**
	 * Ignores null, empty or all-whitespace text. The trimmed query is the one saved, searched and
	 * kept as lastQuery.
	 */
	private void doSearch(final String searchText){    	
		if(searchText != null){	
			String query = searchText.trim();
			if(query.length() == 0){				
				return;
			}

			lastQuery = query;
			// verify that the query isn't already saved
			Logger.info("Saved Searches size" + savedQueries.size());
			
			// A new query goes to the front of both savedQueries and the history menu, so their
			// indices stay aligned. This happens before the switch prefixes are checked, so switch
			// commands are also kept in the in-memory history. They are not added to the persisted
			// preferences, because those commands return before the thread starts.
			if(!savedQueries.contains(lastQuery) && (lastQuery != null && query.length()>0)){
				savedQueries.insertElementAt(lastQuery,0);
				searchesMenu.addTemplatedItem("category", lastQuery, lastQuery, null, 0, true);
			}
			
			
			if(query != null && query.length() > 0){
				if(searchResults != null) searchResults.reset();
				resultsMenu.clearFocusList();
				
				// A zero offset makes searchComplete rebuild the list instead of appending to it.
				loadMoreFrom = 0;
				
				if(query.startsWith(switchServerKey)){
					try {
						String serverId = query.substring(switchServerKey.length());
						int serverIndex = Integer.parseInt(serverId);
						// An index out of range, or an unparsable remainder, falls through and is
						// searched as ordinary text.
						if(serverIndex >= -1 && serverIndex <= 10){
							application.setALUServerIndex(serverIndex);
							return;
						}
					} catch(Exception e){
						// not a valid switch request -- search for the text instead
					}
				} else if(query.startsWith(SWITCH_UA_KEY) && (DeviceConfiguration.showLogging() || DeviceConfiguration.isSimulator())){
					try {
						Preferences.getInstance().setUserAgentOverride(query.substring(SWITCH_UA_KEY.length()));
						application.reset();
						return;
					} catch(Exception e){
					}
				}
				// Persisting the query and issuing the request run on a new thread.
				// loadMoreTransaction stays null until client.search returns, so Back cannot
				// cancel the request before then.
				setLoading(true);
				Thread th = new Thread(){
					public void run(){
						try {
							Preferences prefs = Preferences.getInstance();
							// A failure to save the query is logged, and the search still goes
							// ahead.
							prefs.addSearch(query);
							prefs.persist();
						} catch(Exception e) {
							HLogger.error("Failed to add search query to prefs.", e);
						}
						// selectedFilter is read when the thread runs, not when doSearch was
						// called. Like the load-more request, this call passes the filter; unlike
						// it, it passes no existing Category.
						Transaction searchTransaction = SearchState.this.client.search(query, null, null, SearchState.this, 
																				0, HornbillDeviceConfiguration.getItemFetchBatchsize(),
																				CatalogUIDispatcher.getSort(), selectedFilter);	
						synchronized(transactionLock){
							if(loading)
								SearchState.this.loadMoreTransaction = searchTransaction;
						}
						
						UsageTracker.getInstance().recordSearch(query);
					}
				};
				
				th.start();
			} else {
				return;
			}
		} else {
			return;
		}
			
		
	}
	
    /** 
     * Upon a successful request for the query, display the results
     * @param queryResults the Category containing the results of the query
     */
	public void searchComplete(Category queryResults){
		// Handles both first pages and load-more pages. loadMoreFrom 0 rebuilds the menu, and a
		// larger value appends only the children from that index, with indent 1.
		try {
			Category category = queryResults;
			
			if(category != null){
				// Load the ratings label once for all items
				String ratingsLabelSuffix = UiFactory.loadKeyString("i18n_ratingsLabel", null, true);
				// All menu changes are made while holding UiManager.renderLock.
				synchronized(UiManager.renderLock) {
					int searchPosition = 0;
					if(selectedFilter == 1) searchPosition = 1;
					filterMenu.setFocusIndex(searchPosition);
					searchResults = category;
					if(loadMoreFrom == 0) resultsMenu.clearFocusList();
					boolean indentChild = loadMoreFrom > 0;
					
					Vector children = category.getChildren();
					int childrenSize = children.size();
					
					// Children before loadMoreFrom already have menu items. For example, with
					// loadMoreFrom 20 and 40 children, items 20 to 39 are added.
					for (int i = loadMoreFrom, n = childrenSize; i < n; i++) {
						CatalogNode child = (CatalogNode)children.elementAt(i);
						Rect item = null;
						
						
						if(child instanceof Content){
							Content content = (Content)child;
							String imageUrl = content.getThumbnailURL();
							item = resultsMenu.addTemplatedItem("item", 
										(child.getId()+""), 
										child.getName(), 
										imageUrl, indentChild?1:0, false);
							
							if(item == null) {			// Sanity check for the template
								HLogger.error("SearchState.searchComplete: failed to create template 'item' for child "+child.getName());
								continue;
							}
							
								
							// Populate the number of stars based on the average rating
							int rating = content.getRating();
							
							// A negative rating is shown as no stars.
							if(rating < 0){
								rating = 0;
							}
							
							// The width scales with the rating over 2 using integer division; for
							// example, a star width of 12 and a rating of 7 give 42. A result of 0
							// is passed as -1.
							int starW = HornbillDeviceConfiguration.getStarImageWidth() * rating / 2;
							
							if(starW == 0)
								starW = -1;
							
							// Set the rating image width accordingly
							Img stars = (Img)item.getChild("stars");
							stars.setW(starW);
							
							Text ratingsLabel = (Text)item.getChild("ratingCount");
							
							// Set the ratings count if the template has a label for it
							if(ratingsLabel != null){
								ratingsLabel.setActive(1);
								ratingsLabel.setText(content.getRatingCount() + ratingsLabelSuffix);
							}
							Text publisherTxt;
							// Attempt to set the publisher from content
							String publisher = content.getPublisher();
							// A non-null publisher requires the 'item' template to have a
							// "publisher" child. Age rating and file size are set only when their
							// labels exist.
							if (publisher != null){
								publisherTxt = (Text) item.getChild("publisher");
								publisherTxt.setText(publisher);
							}
							
							// Attempt to set age rating
							// TODO: move to a specific template?
							String ageRating = content.getAgeRating();
							Text ageRatingTxt = (Text)item.getChild("ageRating");
							if(ageRating != null && ageRatingTxt != null){
								ageRatingTxt.setText(ageRating);
							}
							
							
							// Attempt to set file size data
							// TODO: move to a specific template?
							String contentSize = content.getFormattedSize();
							Text contentSizeTxt = (Text)item.getChild("fileSize");
							if(contentSize != null && contentSizeTxt != null){
								contentSizeTxt.setText(contentSize);
							}
							
							HornbillUtils.displayListPricing(item, content);
						} else if(child instanceof Category){
							item = resultsMenu.addTemplatedItem("category", 
									(child.getId()+""), 
									child.getName(),
									null, indentChild?1:0, false);
							
							if(item == null){ // Sanity check for the template
								HLogger.error("SearchState.searchComplete: failed to create template 'category' for child "+child.getName());
								continue;
								}
						}
					}
					
					// The 'load more' item is added only on a first page, and only when the server
					// reports more children than were received. Later pages reset that existing
					// item to state 0.
					if(loadMoreFrom==0) {
						if(category.getChildCount() < category.getTotalChildren()){
							loadMore = resultsMenu.addTemplatedItem(
									"category",
									"LoadMore",
									UiFactory.loadKeyString("i18n_more", null, false));
						}
					} else {
						loadMore.setState(0);
						// Timer queued from last loadMore
						HLogger.stopRollingTimer();
					}
					
					
					
					if(category.getChildCount() == 0) {
						searchResultsScreen.setFocusChild("enter");
					} else {
						if (UiManager.getChildFocusRequired()) {
							searchResultsScreen.setFocusChild("search_menu");
							resultsMenu.setFocusIndex(0);
						}
					}
					
					// This overrides the focus set above: index 0 for a fresh list, or the first
					// appended item after a load-more.
					resultsMenu.setFocusIndex(loadMoreFrom);

				}
				repaint();
			} 
			
			// Runs even when the response has no Category.
			setLoading(false);
			
			// Once every child has been fetched, the 'load more' item is hidden.
			if(category!=null && (category.getChildCount() == category.getTotalChildren()) && loadMore!= null){
				loadMore.setActive(-1);
			}
			
			// Cleared under the lock so that a Back event arriving now does not cancel a finished
			// request.
			synchronized(transactionLock) {
				loadMoreTransaction = null;
			}
			// The screen is switched only when needed, so a load-more page does not replay the
			// transition.
			if (currentScreen.getScreenID() != SCR_SEARCH_RESULTS) {
				UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_LEFT);
				setScreen(SCR_SEARCH_RESULTS);
			}
			
			boolean noSearchResults = true;
			
			if(category != null && category.getChildCount() > 0) 
				noSearchResults = false;
			
			// Exactly one of the result list and the no-content text is active.
			resultsMenu.setActive(noSearchResults?-1:1);
			noContent.setActive(noSearchResults?1:-1);
		} catch(Exception t){
			HLogger.error("Caught exception in search results listener: "+t);
			// Any exception shows the no-content text in place of the list.
			noContent.setActive(1);
		}
	}
	/** 
     * Upon any unhandled errors, retry with the default sort or show an error screen
     * @param t the error
     */
	public void error(Throwable t){
		// For the "rating" and "emf.popularity_hits" sorts, the error is not shown. The sort is
		// reset to default and lastQuery is searched again. All other errors go to showErrorFor.
		synchronized(transactionLock){
			loadMoreTransaction = null;
			t.getMessage();
			
			String option = CatalogUIDispatcher.getSort();
			
			if(option!= null && (option.equals("rating") || option.equals("emf.popularity_hits") )){
				// The server doesn't like these kind of sorts
				// Reset to Default and try again
				
				// 1) update the sort settings and issue the request
				updateSort("SortDefault");
				
				// 2) Mark the Sort Submenu Item as selected
				Menu sortMenu = UiManager.findMenu("SortMenu","menu");
				if (sortMenu!=null)
					sortMenu.setRadioChild("sortDefault");
				setLoading(true);
				doSearch(lastQuery);
				return;
			}

			showErrorFor(t);
			setLoading(false);
			
		}
	}
	/**
	 * Applies the same default-sort retry to errors routed here. Only other sorts reach the
	 * superclass error display.
	 */
	public void showErrorFor(Throwable t){
		synchronized(transactionLock){
			t.getMessage();
			
			String option = CatalogUIDispatcher.getSort();
			
			if(option!= null && (option.equals("rating") || option.equals("emf.popularity_hits") )){
				// The server doesn't like these kind of sorts
				// Reset to Default and try again
				
				// 1) update the sort settings and issue the request
				updateSort("SortDefault");
				
				// 2) Mark the Sort Submenu Item as selected
				Menu sortMenu = UiManager.findMenu("SortMenu","menu");
				if (sortMenu!=null)
					sortMenu.setRadioChild("sortDefault");
				setLoading(true);
				doSearch(lastQuery);
				return;
			}
			
			super.showErrorFor(t);
		}
	}
	/**
	 * Reset the search history.
	 */
	public static void resetSearches(){
		// Clears only the in-memory history. The menu items and the persisted searches are not
		// touched here.
		if(savedQueries != null)
			savedQueries.removeAllElements();
	}
}
