/*
 * Shows the purchased items of a History category as a grouped menu and lets the user launch, open
 * or buy them. setForeground takes the application's history when none was given; if it is not
 * loaded yet it shows loading and dispatches it with this state passed along. Otherwise it
 * rebuilds the screen when shown, or saves the menu state when hidden. updateFields either builds
 * the menu from the history's children, sorted into five headed groups, or reuses the menu state
 * cached on the history and only refreshes the rating display. The static loadingStarted flag is
 * shared by all instances and gates buy requests.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.CatalogUIDispatcher;
import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.app.hornbill.Ratings;
import com.brilavex.app.hornbill.UsageTracker;
import com.brilavex.app.hornbill.model.CatalogNode;
import com.brilavex.app.hornbill.model.Category;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.History;
import com.brilavex.app.hornbill.model.LocalNode;
import com.brilavex.app.hornbill.model.PurchaseOption;
import com.brilavex.app.hornbill.model.PurchasedContent;
import com.brilavex.common.app.AppState;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.Img;
import com.brilavex.common.ui.Menu;
import com.brilavex.common.ui.Rect;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.Persistent;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ODPContentListener;
import com.brilavex.utils.hornbill.IDFactory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This state displays the History object, which lists
 * the purchased applications.
 *
 */
public class HistoryState extends CatalogNodeState implements ODPContentListener {
	/**
	 * Key for every UI lookup in this state: the menu, the title and the texts, plus the root
	 * screen name.
	 */
	private static final String HISTORY_SCREEN_NAME = "History";

	/**
	 * The only screen; childSetScreen returns null for any other ID.
	 */
	private static final int SCR_LIST = 0;

	/**
	 * Static, so it is shared across instances. It is set when a buy request is sent and cleared
	 * only when the received content has no purchase options; while it is set, further buyHistory
	 * events are consumed without a request.
	 */
	private static boolean loadingStarted;

	/**
	 * Null when a non-History category is given; setForeground then falls back to the
	 * application's history.
	 */
	private History history;
	private Menu menu;
	private Text noPurchasedApps;
	private Text noPurchasedAppsWide;
	
	/**
	 * A category that is not a History is discarded here rather than rejected.
	 */
	public HistoryState(HornbillApplication mid, Category history) {
		super(mid);
		if(history instanceof History)
			this.history = (History)history;
		else
			this.history = null;

		this.menu = UiManager.findMenu(HISTORY_SCREEN_NAME, "history_menu");
		this.title = UiManager.findText(HISTORY_SCREEN_NAME,"screen_title");
		this.titleText = UiManager.get(HISTORY_SCREEN_NAME +".title");
		this.noPurchasedApps = UiManager.findText(HISTORY_SCREEN_NAME,"noPurchasedApps");
		setScreen(getRootScreen());
	}

	public HistoryState(HornbillApplication mid) {
		this(mid, null);
	}

	/**
	 * Anything that is not a Category throws; a Category that is not a History clears the field
	 * instead of keeping the old one.
	 */
	public void setData(CatalogNode history) {
		if(!(history instanceof Category)) {
			throw new IllegalArgumentException("Expected a Category, but got "+history.getClass().toString());
		}

		this.history = history instanceof History ? (History)history : null;
		
		updateHistoryScreen();
	}

	/**
	 * LocalNode items push a state by their ID, other nodes go to the dispatcher, and no selection
	 * does nothing.
	 */
	private void handleSelection() {
		CatalogNode currentNode = getSelectedNode();
		if(currentNode instanceof LocalNode) {
			application.pushState(currentNode.getId());
		}
		else if(currentNode != null) {
			CatalogUIDispatcher.dispatch(currentNode);
		}
	}

	/**
	 * Item names are set to the content ID string when the menu is built, so the focused item's
	 * name is turned back into an ID to find the purchased content. Any exception is logged and
	 * yields null.
	 */
	private CatalogNode getSelectedNode() {
		CatalogNode cn;

		if(menu == null)
			cn = null;
		else {
			Rect focused = menu.getFocusChild();
			String name = focused.name;

			try {
				Persistent id = IDFactory.getID(name);
				cn = history.getPurchasedContent(id);
			}
			catch(Exception e) {
				HLogger.error("Couldn't get selected history node", e);
				cn = null;
			}
		}

		return cn;
	}

	public boolean handleEvent(Event event, Node node) {
		String type = event.getType();
		// Only Content is launched; for anything else the event falls through to the later checks
		// and the superclass.
		if(type.equals("runHistory")) {
			CatalogNode currentNode = getSelectedNode();
			if(currentNode instanceof Content) {
				hornbillPlatformAdapter.launchContent((Content)currentNode);
				return true;
			}		
		} 
		if(type.equals("itemSelected")) {
			handleSelection();
			return true;
		}
		// Always consumed, even when nothing is selected or a request is already pending.
		if ("buyHistory".equals(type)) {
			CatalogNode currentNode = (CatalogNode) getSelectedNode();
			if (currentNode instanceof Content && !loadingStarted) {
				loadingStarted = true;
				Content content = (Content) currentNode;
				HLogger.startTiming(4, content.getId());
				content.getPurchaseOption(0);
				// Get the actual content so we know what's up
				// with the purchase options
				client.requestContent(content.getId(), new ODPContentListener() {
					public void error(Throwable err) {
						// Do nothing here
					}


					public void contentReceived(Content newContent) {
						HornbillState g;
						PurchasedContent c = (PurchasedContent) newContent;
						// The response is cast to PurchasedContent. No purchase options leads to
						// PurchaseState and releases the flag; one or more leads to ContentState.
						if (c.getNumberOfPurchaseOptions() <= 0) {
							Logger.info("Pushing purchase state");
							g = new PurchaseState(application, newContent, null, true);
							loadingStarted = false;
						} else {
							Logger.info("Pushing content State");
							g = new ContentState(application, newContent);
						}
						application.pushState(g);
					}
				}, content);
			}
			return true;
		}
		// The rolling timer stops only once the list screen is ready and nothing is loading; the
		// event still reaches the superclass.
		if (type.equals("screenReady"))
			if(currentScreen.getScreenID() == SCR_LIST) {
				if (!loading) {
					HLogger.stopRollingTimer();
				}
			}
		return super.handleEvent(event, node);
	}

	public int getRootScreen() {
		return SCR_LIST;
	}

	public String getRootScreenName() {
		return HISTORY_SCREEN_NAME;
	}

	public AppState.ScreenEntry childSetScreen(int screen) {
		AppState.ScreenEntry se;

		switch(screen) {
			case SCR_LIST:
				// The menu is refreshed before the screen entry is returned, so the list is
				// current when the screen is set.
				updateFields();
				se = new AppState.ScreenEntry(HISTORY_SCREEN_NAME, null);
				break;

			default:
				se = null;
				break;
		}

		return se;
	}

	/**
	 * Ignored while the state is inactive.
	 */
	public void notifyInstalledAppsModified() {
		if (isActive())
			updateHistoryScreen();
	}

	public void clearCachedUI() {
		if (history != null) {
			history.setMenuState(null);
		}
	}

	public void setForeground(boolean fore) {
		super.setForeground(fore);

		setScreenTitle(HISTORY_SCREEN_NAME,"screen_title","History.title");
		if (history == null)
			history = application.getHistory();
		// Loading is dispatched only for a history that exists but is not loaded; the branch taken
		// here skips both the rebuild and the menu-state save.
		if(history != null && !history.isLoaded()) {
			setLoading(true);
			CatalogUIDispatcher.dispatch(history, this);

			HLogger.info("HistoryState.setForeground() no history! Dispatching.");
		}
		else {
			// Rebuild the screen when shown, otherwise remember the menu state
			if(fore)
				updateHistoryScreen();
			else {
				// Saving the menu state makes the next updateFields take the cached branch instead
				// of rebuilding.
				history.setMenuState(menu.getMenuState());
			}
		}
	}

	/**
	 * The visit is recorded even when the state is inactive and the screen is not touched.
	 */
	private void updateHistoryScreen() {
		if(isActive()) {
			setScreen(SCR_LIST);
			updateFields();
		}
		UsageTracker.getInstance().recordVisitHistory();
	}
	
	/**
	 * Every Throwable is caught and logged, so a failure leaves the screen as it was.
	 */
	private void updateFields() {
		try {
			setScreenTitle(HISTORY_SCREEN_NAME,"screen_title","History.title");
			if(history != null) {
				Menu.MenuState mState = history.getMenuState();
				// If there's no menuState, attempt to add items
				if(mState == null) {
					// Clear focuslist  in preparation for new/updated history
					menu.clearFocusList();
					
					// Content packages categories
					Vector installedChildren = null;
					// Each group stays null until its first member, so an empty group is skipped
					// later without a header.
					Vector updateChildren = null;
					Vector redownloadChildren = null;
					Vector resubscribeChildren = null;
					Vector unavailableChildren = null;
					
					// Divide up history's children into groups
					Enumeration children = history.getChildren().elements();
					while(children.hasMoreElements()) {
						CatalogNode c = (CatalogNode) children.nextElement();
						if (c instanceof PurchasedContent) {
							PurchasedContent pc = (PurchasedContent) c;
							if (hornbillPlatformAdapter.isInstalled(pc)) {
								if (pc.isUpdateAvailable()) {
									if (updateChildren == null)
										updateChildren = new Vector();
									updateChildren.addElement(pc);
								} else {
									if (installedChildren == null)
										installedChildren = new Vector();
									installedChildren.addElement(pc);
								}
							} else {
								if (pc.isSubscriptionExpired()) {
									if (resubscribeChildren == null)
										resubscribeChildren = new Vector();
									resubscribeChildren.addElement(pc);
								} else if (pc.isCompatible()){
									if (redownloadChildren == null)
										redownloadChildren = new Vector();
									redownloadChildren.addElement(pc);
								} else {
									if (unavailableChildren == null)
										unavailableChildren = new Vector();
									unavailableChildren.addElement(pc);
								}
							}
						} else if (c instanceof Content) {
							// Divide up the installed content
							Content p = (Content) c;
							if (hornbillPlatformAdapter.isInstalled(p)) {
								if (installedChildren == null)
									installedChildren = new Vector();
								installedChildren.addElement(c);
							}
						}
					}
					
					  // The five groups are emitted in a fixed order: updates, installed,
					  // redownload, resubscribe, unavailable.
					  for(int x = 0 ; x < 5 ; x++) {
						Vector group = null;
						switch(x) {
						  case(0): group = updateChildren ; break;
						  case(1): group = installedChildren ; break;
						  case(2): group = redownloadChildren ; break;
						  case(3): group = resubscribeChildren ; break;
						  case(4): group = unavailableChildren ; break;
						}
					
						if(group != null) {
							String setupString = null;
							String buttonName = null;
	
							// The same index picks the header's text key and the name of the
							// button that gets activated on each item.
							switch(x) {
								case(0):
									setupString = "i18n_history_updates" ; buttonName = "update" ; break;
								case(1):
									setupString = "i18n_history_installed" ;  buttonName = "installed" ; break;
								case(2):
									setupString = "i18n_history_redownload" ;  buttonName = "download" ; break;
								case(3):
									setupString = "i18n_history_resubscribe" ;  buttonName = "subscribe" ; break;
								case(4):
									setupString = "i18n_history_unavailable" ;  buttonName = "unavailable" ; break;
							}

							// Create header item
							Rect headerItem = menu.addTemplatedItem("header", "header-"+buttonName, null);
							// Get Text label from the newly added item and change the text
							Node aNode = headerItem.getChild("title");
							// The header text is set by key, and only if the template has a Text
							// child named title.
							if(aNode != null && aNode instanceof Text) {
								Text txtItem = (Text) aNode;
								txtItem.setKeyText(setupString, 0);
							}						
								
							// Fill menu with items
							children = group.elements();
							while(children.hasMoreElements()) {				
								PurchasedContent pChild = (PurchasedContent) children.nextElement();
								CatalogNode child = (CatalogNode) pChild;
									String name = child.getName();
									String thumbUrl = pChild.getThumbnailURL();
									// The item name is the ID string that getSelectedNode and the
									// cached branch look up later; items the template fails to
									// create are skipped.
									Rect item = menu.addTemplatedItem("item", ""+child.getId(), name, thumbUrl);
									if(item == null)
										continue;
									// Identity comparison, true only for the unavailable group's
									// own vector.
									if (group == unavailableChildren) {
										item.set("se", "");
									}
									String publisher = pChild.getPublisher();
									if (publisher != null) {
										Text publisherLabel = (Text) item.find("publisher");
										publisherLabel.setText(publisher);
									}
	
									// Installed items that cannot be launched get no button
									// activated.
									String tmpButtonName = buttonName;
									if(buttonName.equals("installed") && !hornbillPlatformAdapter.isLaunchable(pChild))
										tmpButtonName = null;
	
									if(tmpButtonName != null) {
										Rect b = (Rect) item.find(tmpButtonName);
										if(b != null) {
											b.setActive(1);
										}
									}
	
	
									// Try to make rating stars look ok
									int rating = pChild.getUserRating();
									if(rating < 0) {
										rating = 0;
									}
	
									// Width scales with half the rating: with a star width of 10,
									// a rating of 3 gives 15. A rating of 0 gives 0, which is
									// replaced by -1.
									int w = (HornbillDeviceConfiguration.getStarImageWidth()*rating)/2;
									if(w == 0) {
										w = -1;
									}
	
									((Img) item.find("stars")).setW(w);
	
									// A rating of 2 or more shows yourRating; 0 or 1 shows
									// notYetRated.
									if(rating >= 2) {
										Text reviewText = (Text) item.getChild("yourRating");
										reviewText.setActive(1);
									} else {
										Text reviewText = (Text) item.getChild("notYetRated");
										reviewText.setActive(1);
									}
							}
						  }
						}
						// After all items are added the focus list is rebuilt and the menu reset
						// and marked dirty. The menu state is then cached on the history, so later
						// calls refresh only ratings until clearCachedUI clears it.
						menu.buildFocusList();
						menu.reset();
						menu.setDirty();

						history.setMenuState(menu.getMenuState());							 
				} else {
					// Use cached UI and only refresh the rating display of existing items.
					Enumeration children = history.getChildren().elements();
					// In this branch noPurchasedApps is shown only when the history has no
					// children.
					boolean isEmpty = !children.hasMoreElements();
					Logger.info("isEmpty" + isEmpty);
					UiManager.set(HISTORY_SCREEN_NAME, "noPurchasedApps", "active", (isEmpty ? "active" : "removed"));
					while (children.hasMoreElements()) {
						 CatalogNode child = (CatalogNode) children.nextElement();
						 // Items are found by the ID string they were named with at build time;
						 // children without an item are skipped.
						 Rect item = (Rect) menu.getChild(""+child.getId());
						 if(item != null && child instanceof PurchasedContent) {
							 PurchasedContent pChild = (PurchasedContent) child;
	
							 // Here the rating comes from the shared Ratings store's last vote,
							 // not from the content's user rating used at build time.
							 Ratings.RatingData rating = null;
							 if(child.getId() != null)
								 rating = Ratings.getInstance().getRating(child.getId());
	
							 // No recorded rating stays -1, is clamped to 0, and so gives width -1
							 // and the notYetRated label.
							 int ratingValue = -1;
	
							 if(rating != null)
								 ratingValue = rating.lastVote;
	
							 if(ratingValue < 0)
								 ratingValue = 0;
	
							 int w = (HornbillDeviceConfiguration.getStarImageWidth()*ratingValue)/2;
							 if(w == 0) {
								 w = -1;
							 }
							 
								Img stars = UiManager.findImage(item, "stars");
								Text yourRating = (Text)item.getChild("yourRating");
								Text notYetRated = (Text)item.getChild("notYetRated");
							 
							 if(stars != null)
								 stars.setW(w);
	
							 // Both labels are toggled, because cached items keep the activation
							 // from their previous refresh.
							 if(ratingValue >= 2){
								 yourRating.setActive(1);
								 notYetRated.setActive(-1);
							 } else {
								 notYetRated.setActive(1);
								 yourRating.setActive(-1);
							 }							
						 }
					}
					menu.reset();
					menu.setDirty();
					history.setMenuState(menu.getMenuState());
				}
			}
			else {
				HLogger.error("HistoryState.updateFields(): has no history! Showing last built version of screen.");				
			}
			repaint();
		}
		catch(Throwable t) {
			HLogger.error("HistoryState.updateFields(): died: ", t);
		}
	}

	/**
	 * Always returns false, whatever the params.
	 */
	public boolean setParams(Hashtable params) {
		return false;
	}

	public CatalogNode getData() {
		return history;
	}

	public int getStateID() {
		return HornbillApplication.STATE_HISTORY;
	}

	// ODPContentListener Interface methods
	public void error(Throwable err) {
		// A failed history load shows the error and clears loading.
		showErrorFor(err);
		setLoading(false);
	}

	/**
	 * Loading is always cleared, but a PurchaseState is pushed only when the content has a first
	 * purchase option.
	 */
	public void contentReceived(Content newContent) {
		setLoading(false);
		PurchaseOption defaultPrice = newContent.getPurchaseOption(0);
		if (defaultPrice != null) {
			PurchaseState game = new PurchaseState(application, newContent, defaultPrice, true);
			application.pushState(game);
		} 
	}
}
