/*
 * Shows one catalog category as a scrollable menu of content and subcategory rows, with an ad row,
 * a promo carousel and an optional load-more row, and routes the menu's events to navigation,
 * sorting, ads and promos. The category comes from the constructor or setData;
 * updateCategoryScreen picks the confirm or list screen, and the list screen runs updateFields,
 * which either restores a menu state saved in the Category or rebuilds the rows through
 * addChildren. Picking the load-more row sends a paged request whose reply arrives in
 * categoryReceived, which appends rows through addFields, or in error; transactionLock guards
 * loadMoreTransaction between the UI thread and those callbacks. Each row name ends in a child
 * index after SEPARATOR, and handleSelection parses that index back to find the chosen child.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.AdAgency;
import com.brilavex.app.hornbill.AdDisplayer;
import com.brilavex.app.hornbill.CatalogUIDispatcher;
import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.UsageTracker;
import com.brilavex.app.hornbill.cache.HornbillCache;
import com.brilavex.app.hornbill.model.Advertisement;
import com.brilavex.app.hornbill.model.CatalogNode;
import com.brilavex.app.hornbill.model.Category;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.LocalNode;
import com.brilavex.app.hornbill.utils.HornbillUtils;
import com.brilavex.common.app.AppState;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.Img;
import com.brilavex.common.ui.Menu;
import com.brilavex.common.ui.Rect;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.Persistent;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ODPCategoryListener;
import com.brilavex.utils.hornbill.IDFactory;

import java.util.Hashtable;
import java.util.Vector;

public class CategoryState extends CatalogNodeState implements AdDisplayer,
                                                               ODPCategoryListener {

    //~ Static fields/initializers -----------------------------------------------------------------

    private static final String CATEGORY_SCREEN_NAME            = "Category";
    private static final String INCOMPLETE_PURCHASE_SCREEN_NAME = "IncompletePurchase";
    private static final String CONFIRM_SCREEN_NAME             = "ConfirmBrowse";
    /**
     * Screen IDs passed to setScreen and matched in childSetScreen, which returns a null entry for
     * any ID it has no case for.
     */
    private static final int    SCR_LIST                        = 0;
    private static final int    SCR_CONFIRM                     = 1;
    private static final int    SCR_INCOMPLETE_PURCHASE         = 2;
    /**
     * Sits between the category ID and the child index in every row name, e.g. category 7, child 3
     * gives "7" + SEPARATOR + "3"; handleSelection drops everything up to and including it before
     * parsing the index.
     */
    private static final String SEPARATOR = "___grav___";
    private static final String PROMO_ID_KEY = "promoID";
    /**
     * Attribute key that holds the child index as text on each half of a double_category row;
     * handleSelection reads it before falling back to parsing the row name.
     */
    private static final String IMAGE_ID_KEY = "PromoId";
    /**
     * handleSelection tests for this with indexOf, so any row name that contains it counts as the
     * load-more row.
     */
    private static final String LOAD_MORE_NAME = "LoadMore";
    private static final String UPGRADE_ODP_NAME = "UpgradeODP";
    
    /**
     * Static, so it carries over from one CategoryState to the next: handleSelection copies the
     * chosen row's icon image into it, and addChildren uses it for subcategories that have no
     * thumbnail.
     */
    private static String subcategoryIcon = null;

    // Singleton instance of the ad agency
    private static AdAgency ads = AdAgency.getInstance();

    //~ Instance fields ----------------------------------------------------------------------------

    private volatile Img           ad;
    /**
     * Inner scrollbar image that the updateCarouselScrollbar event moves sideways;
     * carouselOuterBar supplies the width of the track it moves along.
     */
    private Img carouselScrollbar;
    private Img carouselOuterBar;
    private Text                   confirmText;
    private String                 confirmMessage;
    /**
     * Guards loadMoreTransaction and the loading flag set with it, and is shared by
     * handleSelection, the Back handler, categoryReceived, error and showErrorFor.
     */
    private Object transactionLock = new Object();
    private int carouselScrollbarMovement;
    // Currently viewed category
    private volatile Category      category;
    // Top-level category menu
    private Menu                   menu;
    private Text                   noContent;
    /**
     * Child count at the moment more rows were requested; it serves as the request offset and as
     * the index of the first new row, which categoryReceived focuses.
     */
    private int loadMoreFrom;
    /**
     * Looked up on first use by initCarousel; if the screen has no tCarousel menu it stays null,
     * and then loadCarousel and handlePromoSelection do nothing.
     */
    private volatile Menu carousel;
    /**
     * Looked up only when the carousel holds an innercarousel template; handlePromoSelection reads
     * it instead of carousel when the UI is wider than it is tall.
     */
    private volatile Menu wideCarousel;
    private Rect loadMore;
    private Transaction loadCarouselItemsTransaction;
    /**
     * Non-null only while a load-more request is outstanding; the reply, an error or a Back cancel
     * sets it back to null.
     */
    private Transaction loadMoreTransaction;


    //~ Constructors -------------------------------------------------------------------------------

    /**
     * Allocates a CategoryState for the given category
     *
     * @param   app       the application
     * @param   category  the category to show
     */
    public CategoryState(HornbillApplication app, Category category) {
        super(app);

        this.category = category;

        HLogger.info("Looking up nodes");

        // Nodes are found by screen name and node ID.
        title                = UiManager.findText(CATEGORY_SCREEN_NAME, "screen_title");
        menu                 = UiManager.findMenu(CATEGORY_SCREEN_NAME, "category_menu");
        carouselScrollbar    = UiManager.findImage(CATEGORY_SCREEN_NAME, "tCarouselInnerBar");
        carouselOuterBar     = UiManager.findImage(CATEGORY_SCREEN_NAME, "tCarouselScrollbar");
        noContent            = UiManager.findText(CATEGORY_SCREEN_NAME, "noContent");
        confirmText          = UiManager.findText(CONFIRM_SCREEN_NAME, "confirmTitle");

        Text confirmMsgNode  = UiManager.findText(CONFIRM_SCREEN_NAME, "confirmMsg");

        // Uses a fixed message when the confirm screen has no confirmMsg node; childSetScreen
        // later puts the marked ad's title into it at the '%' marker.
        confirmMessage       =    (confirmMsgNode != null)
                               ? confirmMsgNode.getDisplayText() : "No confirm msg.";
        
        HLogger.info("Found nodes");

        // getRootScreen returns SCR_LIST, so the state opens on the category list.
        setScreen(getRootScreen());
    }

    /**
     * Builds the state without a category; setData supplies it later.
     */
    public CategoryState(HornbillApplication app) {
        this(app, null);
    }


    //~ Methods ------------------------------------------------------------------------------------

    public void setData(CatalogNode category) {
        HLogger.markRollingTimer("CategoryState.setData");
        // Rejects any CatalogNode that is not a Category; with a null argument the getClass call
        // in the message throws a NullPointerException instead.
        if (!(category instanceof Category)) {
            throw new IllegalArgumentException("Expected a Category, but got "
                                               + category.getClass().toString());
        }
        this.category = (Category)category;

        // The screen is updated before the carousel is loaded, so the screen choice and the ad
        // subscription already use the new category.
        updateCategoryScreen();
        loadCarousel();
    }

    private void handleSelection() {
        Rect selChild = menu.getFocusChild();
        if(selChild == null) {
            HLogger.error("CategoryState.handleSelection(): NULL selection in Category menu!  Doing nothing");
            return;
        }
        else if (selChild instanceof Menu) {
            // When the focused row is itself a menu, its own focused child is used, since that
            // child carries the name or the index attribute.
            selChild = ((Menu)selChild).getFocusChild();
        }
        String selName = selChild.getName();
        if (selName.indexOf(LOAD_MORE_NAME) != -1) {
            HLogger.startTiming(HLogger.INTERVAL_MORE_CATEGORIES, category.getId());
            setLoading(true);
            // The offset is the number of rows already held; with 20 of 55 loaded, the request
            // asks for the batch starting at 20.
            loadMoreFrom = category.getChildCount();
            // Asks for the next batch starting at the current child count. The reply comes back
            // through categoryReceived or error, which wait for this lock, so a quick reply
            // finds the transaction set.
            synchronized(transactionLock) {
                loadMoreTransaction = client.requestCategory(category.getId(), this, category, 
                		CatalogUIDispatcher.getSort(), loadMoreFrom, HornbillDeviceConfiguration.getItemFetchBatchsize());
            }
        } else {
            int index = -1;
            try {
                // The index attribute of a double_category half takes priority over the row name.
                String id = selChild.get(IMAGE_ID_KEY);
                if(id != null) {
                    index = Integer.parseInt(id);
                } else {
                    // Otherwise the index is whatever follows SEPARATOR, so "7" + SEPARATOR + "3"
                    // gives 3; a name without the separator is parsed as a whole.
                    int separatorIndex = selName.indexOf(SEPARATOR);
                    if (separatorIndex != -1) {
                        selName = selName.substring(separatorIndex + SEPARATOR.length());
                    }
                    index = Integer.parseInt(selName);
                }
                CatalogNode currentNode = category.getChild(index);
                // Local nodes open a state by their ID; every other node goes through the
                // dispatcher, after the row's icon is remembered for the next screen.
                if(currentNode instanceof LocalNode) {
                    application.pushState(currentNode.getId());
                } else {
                	Img icon = (Img)(selChild.find("icon"));
                	if (icon != null) {
                		subcategoryIcon = (String)icon.getImage(0);
                	}

                    CatalogUIDispatcher.dispatch(currentNode);
                }
            }
            catch (NullPointerException npe) {
                // A null category or a missing child shows up as a NullPointerException and is
                // only logged; index is still -1 if the failure came before parsing.
                HLogger.error("CategoryState.handleSelection: category null or missing child: "
                              + index 
                              + "!", npe);
            }
            catch (NumberFormatException nfe) {
                // Reached when the row name or the attribute after the separator is not a number.
                HLogger.error("CategoryState.handleSelection: Bad child index: " + selName, nfe);
            }
        }

    }

    public boolean handleEvent(Event event, Node node) {
        String type = event.getType();

        if (type.equals("itemSelected")) {
        	handleSelection();
        	return true;
        }
        else if (type.equals("updateCarouselScrollbar")) {
        	// Places the inner bar in proportion to the scrolled item's position: with a 200-wide
        	// track, a 40-wide bar and 5 items, item 2 gives 160*2/5 = 64. If the node is not
        	// found, i ends at the count and the bar goes to the far end. This case then falls
        	// through to super.handleEvent.
        	carouselScrollbarMovement = carouselOuterBar.w - carouselScrollbar.w;
        	Vector carouselChildren = carousel.children;
        	int carouselCount = carouselChildren.size();
        	int i;
        	// find the index of the scrolled carousel item
        	for (i = 0; i < carouselCount; i++) {
        		if (node == carouselChildren.elementAt(i)) {
        			break;
        		}
        	}
        	carouselScrollbar.setX(carouselScrollbarMovement * i / carouselCount);
        }

        else if (type.equals("screenReady")) {
            // The rolling timer stops only once the list screen is ready and no load is running.
            if (currentScreen != null
                && currentScreen.getScreenID() == SCR_LIST && !loading) {
                // screen rebuild complete
                HLogger.stopRollingTimer();
            }
        }
        else if (type.equals("promoSelected")) {
        	handlePromoSelection();
        	return true;
        }

        else if (type.equals("defaultMenuWithSort")) {
            // Bit 1 of categoryType is set by addChildren whenever a child is Content; the default
            // menu is pushed here only when there is no such child, and otherwise the event goes
            // to super.
            if((category.categoryType & 1) == 0) {
                String menuName = "DefaultMenu";
                // Simulators and builds with logging enabled get the debug variant of the menu.
                if(HornbillDeviceConfiguration.isSimulator()
                   || DeviceConfiguration.showLogging())
                {
                    menuName = "DefaultMenuDebug";
                }
                application.pushState(new HornbillMenuState(application, menuName, this));
                return true;
            }
        }
        else if (type.equals("navMenu")) {
            application.pushState(new HornbillMenuState(application, "mainNavMenu", this));
            return true;
        }
        else if (type.equals("Back")) {
            if(currentScreen != null
               && currentScreen.getScreenID() == SCR_NETWORK_ERROR)
            {
                // Back on the network error screen is consumed only when the category is already
                // loaded; otherwise it goes to super.
                if(category != null && category.isLoaded()) {
                    return true;
                }
            }
            else if (loading && loadMoreTransaction != null) {
            	// The test is repeated under the lock because categoryReceived or error may clear
            	// the transaction between the outer test and here; if they did, Back goes on to
            	// super.
            	synchronized(transactionLock) {
                	if (loading && loadMoreTransaction != null) {
                		loadMoreTransaction.cancel();
                        setLoading(false);
                		loadMoreTransaction = null;
                        return true;
                    }
            	}
            }
            else {
                // A normal Back starts the timing and the transition, then still goes to
                // super.handleEvent.
                HLogger.startTiming(HLogger.INTERVAL_CATALOG_BACK, null);
                UiManager.initTransition();
            }
        }
        else if (type.equals("adSelected")) {
            // Ad selection is ignored while loading, and returns false so the event is not marked
            // as handled.
            if(loading) {
                return false;
            }
            ads.follow(false);
            return true;
        }
        else if (type.equals("yesBrowse")) {
            // Confirming follows the marked ad as a direct buy and returns to the list.
            final boolean bDirectBuy = true;
            ads.follow(bDirectBuy);
            setScreen(SCR_LIST);
            return true;
        }
        else if (type.equals("noBrowse")) {
            // show content instead of buy sheet
            setScreen(SCR_LIST);
            return true;
        }
        else if (type.startsWith("Sort")) {
            // When updateSort accepts the new sort, this state is popped and the dispatcher builds
            // a fresh view of the same category with no transition.
            if (super.updateSort(type)) {
                // Replace category state with new CategoryState
                UiManager.setTransition(UiManager.TRANS_NONE, UiManager.TRANS_NONE);
                application.popState();
                CatalogUIDispatcher.dispatch(category, this);
                return true;
            }
        }
        else if(type.equals("screenReady")
                && currentScreen != null
                && currentScreen.getScreenID() == SCR_LIST
                && !loading)
        {
            HLogger.stopRollingTimer();
        }
        return super.handleEvent(event, node);
    }

    public int getRootScreen() {
        return SCR_LIST;
    }

    public String getRootScreenName() {
        return CATEGORY_SCREEN_NAME;
    }

    /**
     * Dropping the saved menu state makes the next updateFields rebuild the rows instead of
     * restoring them.
     */
    public void clearCachedUI() {
        if(category != null) { category.setMenuState(null); }
    }
    
    public ScreenEntry childSetScreen(int screen) {
        ScreenEntry entry;

        switch (screen) {
        case SCR_LIST :
            UiManager.initTransition();
            // Every switch to the list screen restores or rebuilds the menu.
            updateFields();
            entry = new ScreenEntry(CATEGORY_SCREEN_NAME, null);
            break;
        case SCR_CONFIRM :
            // Needs a marked ad; updateCategoryScreen chooses this screen only when getMarkedAd is
            // non-null.
            confirmText.setText(HornbillUtils.substituteString(confirmMessage,
                                                        '%',
                                                        new String[] { ads.getMarkedAd()
                                                                          .getTitle() }));
            entry = new ScreenEntry(CONFIRM_SCREEN_NAME, null);
            break;
        default :
            entry = null;
            break;
        }
        return entry;
    }

    /**
     * Brings the state to the foreground or sends it to the background.
     *
     * @param foreground  true when coming to the foreground
     */
    public void setForeground(boolean foreground) {
        super.setForeground(foreground);
        // Without a loaded category the no-content text is hidden and nothing else runs.
        if(!(category != null && category.isLoaded())) {
            noContent.setActive(-1);
        }
        else {
            if(foreground) {
                updateCategoryScreen();
            }
            else { // Background
                // In the background the ad subscription is cleared and any marked ad is forgotten,
                // so coming back shows the list and not the confirm screen.
                ads.subscribe(null, 1);
                ads.clearMarkedAd();

                // The menu state is saved only when idle, so a later updateFields restores a
                // finished menu and not one that was still loading.
                if(!loading) {
                    category.setMenuState(menu.getMenuState());
                }
            }
        }
    }
    
    private void updateCategoryScreen() {
        // A marked ad always wins; the list screen is set only while the state is active.
        if (ads.getMarkedAd() != null) {
            setScreen(SCR_CONFIRM);
        } else if (isActive()) {
            setScreen(SCR_LIST);
        }

        // Needs a non-null category, since its ID is read here.
        Persistent id = category.getId();
        ads.subscribe(this, 1, id);
        UsageTracker.getInstance().recordVisitCategory(id);
        noContent.setActive((category != null && category.getChildCount() <= 0)
                            ? 1 : -1);
        // The navigation menu button is shown only at the root category.
        UiManager.set(CATEGORY_SCREEN_NAME+".navbar.navMenu.active", 
        		      IDFactory.isRoot(id) ? "active" : "removed" );
    }

    /**
     * Synchronized because it runs from setData, updateFields and displayAd, and each run clears
     * and refills the same carousel.
     */
    private synchronized void loadCarousel() {
    	
    	initCarousel();
    	
    	// check to see that we were able to locate the carousel menu
    	if (carousel != null) {
    		// The focus list is built and then cleared before this category's ads are added as
    		// items.
    		carousel.buildFocusList();
    		carousel.clearFocusList(true, true);
    		
    		// Local vector of the category's ads; inside this method it hides the static ads
    		// field.
    		Vector ads = AdAgency.getInstance().getAllAds(category.getId());
    	    
    	    // Generate the promo images from the ads
    		if (carousel.find("template_innercarousel") == null) {
    			// Without the innercarousel template each ad becomes its own promo item, promo0,
    			// promo1 and so on, whose promoID attribute holds the ad's action for
    			// handlePromoSelection.
    			for (int i = 0; i < ads.size(); i++) {
    				Advertisement ad = (Advertisement)ads.elementAt(i);
    				String destination = ad.getAction();
    				String url = ad.getImageURL();
    				Rect promo = carousel.addTemplatedItem("default", "promo"+i, null, url);
    				if (promo != null) {
    					Img thumb = (Img)promo.find("app_icon");
    					promo.set("promoID", destination);
    				}
    			}
    			
    		} else {
    			// With the template, ads are placed two to an inner item: an even step creates
    			// item "c"+i and fills app_icon_1, and the next ad fills app_icon_2 of that item.
    			// So 5 ads give c0, c2 and c4, with c4 holding one image. The item with the same
    			// name in wideCarousel gets the same image and promoID.
    			carousel.clearTemplatedChildren();
    			Menu innerCarousel = null;
    			Menu innerCarouselWide = null;
    			for (int i = 0; i < ads.size(); i++) {
    				Advertisement ad = (Advertisement)ads.elementAt(i);
    				String destination = ad.getAction();
    				String url = ad.getImageURL();
    				if (innerCarousel == null) {
    					try {
		    				innerCarousel = (Menu)carousel.addTemplatedItem("innercarousel", "c"+i, null, null, 0,false,true); 
		    				innerCarouselWide = (Menu)wideCarousel.find("c"+i);
		    				Img promo = null;
		    				Img promoWide = null;
		    				promo = (Img)innerCarousel.find("app_icon_1");
		    				promoWide = (Img)innerCarouselWide.find("app_icon_1");
		    				if (promo != null) {
		    					promo.set("promoID", destination);
		    					promo.setImage(url,0);
		    					promoWide.set("promoID", destination);
		    					promoWide.setImage(url,0);
		    				}
    					} catch (Exception e) {
    						// A failure while building a pair is logged, and the loop moves on to
    						// the next ad.
    						HLogger.error("Couldn't buld carousel: "+e.getMessage());
    						e.printStackTrace();
    					}
		    			
    				} else {
    					try {
    						Img promo = (Img)innerCarousel.find("app_icon_2");
    						Img promoWide = (Img)innerCarouselWide.find("app_icon_2");
		    				if (promo != null) {
		    					promo.set("promoID", destination);
		    					promo.setImage(url,0);
		    					promoWide.set("promoID", destination);
		    					promoWide.setImage(url,0);
		    				}
    					} catch (Exception e) {
	    					// do nothing - ust in case it should fail
	    				}
	    				// Cleared after the second image so the next ad starts a new pair.
	    				innerCarousel = null;
	    				innerCarouselWide = null;
    				}
    			}
    		}
    	}
    }

    public void stopLoading() {
        // Renews the ad subscription for the current category, or with a null ID when there is no
        // category.
        ads.subscribe(this, 1, ((category == null) ? null : category.getId()));
    }


    public void setTitle() {
        // The title is worked out once and kept: the category title first, then its name, then a
        // fixed label.
        if(titleText == null) {
            titleText    = category.getTitle();
            if (titleText == null || titleText.equals("")) {
                titleText = category.getName();
            }
            // Handle bad seed data; fill in title if
            // we don't have one from above
            if (titleText == null || titleText.equals("")) {
                titleText = "V CAST Apps";
            }
        }
        if(title != null) {
            // The translation key is cleared so the plain text set next is shown as it is.
            title.setTextKey(null); // clear any translation key
            title.setText(titleText);
        }
    }

    /**
     * Adds rows for children startIndex up to but not including endIndex, each named categoryID +
     * SEPARATOR + index so that handleSelection can map a row back to its child.
     */
    private void addChildren(int startIndex, int endIndex) {
        Vector childrenVector = category.getChildren();
        Persistent categoryID = category.getId();
        String ratingsLabelSuffix =
            UiFactory.loadKeyString("i18n_ratingsLabel", null, true);
        // The first page inserts at position 0 and later pages at position 1.
        int insertIndex = ((startIndex == 0) ? 0 : 1);

        // Whether the menu offers a two-slot subcategory template decides if subcategories are
        // paired or get one row each.
        boolean doubleCategoryExists = ((menu.find("template_double_category") != null) ? true : false);
        Rect item = null;
        for (int i = startIndex; i < endIndex; i++) {
            CatalogNode child = (CatalogNode)childrenVector.elementAt(i);
            // Null children are skipped, so their index has no row.
            if(child == null) {
                HLogger.warn("Null child[" + i + "] in category " + category.getName() + "!");
                continue;
            }

            String templateName;
            if (child instanceof Content) {
                templateName = "item";
            }
            else {
            	if (doubleCategoryExists) {
            		templateName = "double_category";
            	} else {
            		templateName = "category";
            	}
            }
            String name;
            name = child.getName();
            if (name == null || name.equals("")) {
                name = child.getTitle();
            }
            
            if (child instanceof Content) {
                // Marks that the category holds content; this enables the sort button and blocks
                // the default menu in handleEvent.
                category.categoryType |= 1;
                Content content = (Content) child;
                String thumb = content.getThumbnailURL();
                // An empty thumbnail URL is passed on as null.
                if (thumb != null && thumb.length() == 0) {
                    thumb = null;
                }
                item = menu.addTemplatedItem(templateName, "" + categoryID + SEPARATOR + i, name, thumb, insertIndex, false);                
                if (item == null) {
                	continue;
                }
                // The row is flagged as loading while its fields are filled and unflagged further
                // down.
                item.setLoading(true);
                int intRating = content.getRating();
                if (intRating < 0) {
                    intRating = 0;
                }
                Img stars    = (Img)item.getChild("stars");
                // Each rating point is half a star: with a 20-pixel star image and a rating of 7,
                // the width is 20*7/2 = 70, three and a half stars. A width of 0 is replaced by
                // -1.
                int starsW = HornbillDeviceConfiguration.getStarImageWidth() * intRating / 2;
                if (starsW == 0) {
                	starsW = -1;
                }
                stars.setW(starsW);
                    Text ratingsLabel = (Text)item.getChild("ratingCount");
                    if (ratingsLabel != null) {
                        ratingsLabel.setActive(1);
                        ratingsLabel.setText(content.getRatingCount() + ratingsLabelSuffix);
                    }
                String publisher = content.getPublisher();
                if(publisher != null) {
                    Text pub = (Text)item.getChild("publisher");
                    pub.setText(publisher);
                }
                String ageRating = content.getAgeRating();
                Text age = (Text)item.getChild("ageRating");
                if(ageRating != null && age != null) { age.setText(ageRating); }
                String contentSize = content.getFormattedSize();
                Text size = (Text)item.getChild("fileSize");
                if(contentSize != null && size != null) { size.setText(contentSize); }
                HornbillUtils.displayListPricing(item, content);
            }
            else if (child instanceof Category) {
            	if (!doubleCategoryExists) {
	                // Marks that the category holds subcategories.
	                category.categoryType |= 2;
	                String thumb = ((Category)child).getThumbnailURL();
	                if (thumb == null || thumb.length() == 0) {
	                    thumb = subcategoryIcon;
	                }

	                item = menu.addTemplatedItem(templateName, "" + categoryID + SEPARATOR + i, name, (String)null, insertIndex, false);
					if (item == null) {
						continue;
					}
					
					Img icon = (Img)item.find("icon");
					if (icon != null && thumb != null) {
						icon.setImage(thumb,0);
					}
            	} else {
            		// Subcategories share double_category rows: when item is null, a new row is
            		// made and the child fills category1; the next subcategory fills category2 and
            		// sets item back to null. So 3 subcategories give two rows, the second
            		// half-filled. The row is named after the index of its first child.
            		if (item == null) {
	                    item = menu.addTemplatedItem("double_category", "" + categoryID + SEPARATOR + i, (String)null, (String)null, insertIndex, false);
						if (item == null) continue;
						
						// load appropriate image
						Rect img1 = (Rect)item.find("category1");
						img1.set(IMAGE_ID_KEY, ""+i);
						Img icon = (Img)img1.find("icon");
						String thumb = ((Category)child).getThumbnailURL();
		                if (thumb == null || thumb.length() == 0) {
		                    thumb = subcategoryIcon;
		                }
						if (icon != null && thumb != null) {
							icon.setImage(thumb,0);				        					
						}
						
						Text titleLabel = (Text)img1.getChild("title");
						titleLabel.setText(name);

            		} else {
						
						// load same image
            			Rect img2 = (Rect)item.find("category2");
						img2.set(IMAGE_ID_KEY, ""+i);
						Img icon = (Img)img2.find("icon");
						String thumb = ((Category)child).getThumbnailURL();
		                if (thumb == null || thumb.length() == 0) {
		                    thumb = subcategoryIcon;
		                }
						if (icon != null && thumb != null) {
							icon.setImage(thumb,0);
						}
						Text titleLabel = (Text)img2.getChild("title");
						titleLabel.setText(name);
						item = null;
	                }
            	}
            }
            else {
                item = menu.addTemplatedItem(templateName, "" + categoryID + SEPARATOR + i
                                             , name, (String)null, insertIndex, false);
            }
            if (item != null) {
            	item.setLoading(false);
            }
            // Content rows never pair, so item is dropped; a half-filled double row keeps it so
            // the next subcategory goes into its second slot.
            if (child instanceof Content) {
            	item = null;
            }
        }
    }

    // restore the saved category menu or rebuild it
    private synchronized void updateFields() {
    	// Synchronized together with loadCarousel, which it calls.
    	HLogger.markRollingTimer("updateFields Start");
    	// Under the render lock, as addFields: a frame drawn meanwhile would meet a half-built menu.
    	synchronized (UiManager.renderLock) {
    	if (category != null) {
        	// check and see if the state was previously saved; if so, reload it
        	Menu.MenuState mState = category.getMenuState();
        	// A saved menu state is put back as it was, without adding any rows again.
        	if (mState != null) {
        		HLogger.markRollingTimer("updateFields set menu state start");
        		menu.setMenuState(mState);
            	if (menu.getFocusChild() != null) {
            		// The menu's state is applied again to the restored focus child.
            		menu.getFocusChild().setState(menu.state);
            	}
            	
            	// handle our carousel
            	loadCarousel();
            	
        } else {
        		HLogger.markRollingTimer("updateFields rebuilding");
      	
	            Persistent categoryID = category.getId();
	
	            // Built first, as loadCarousel does: rows added since the last build (the ad row of
	            // a list that got no children) are not in the focus list, and clearFocusList clears
	            // nothing while there is none.
	            menu.buildFocusList();
	            menu.clearFocusList();
	
	            Vector childrenVector = category.getChildren();
	            
	
	        	// add update button
	        	if(HornbillDeviceConfiguration.isODPUpdateAvailable() && menu.getChild(categoryID + "update") == null) {
	            	menu.addTemplatedItem("update", categoryID + "update");
	            }

	            
	            // make sure we have the ad loaded on refresh
	            if (menu.getChild(categoryID + "ad") == null) {
	            	Rect adParent = menu.addTemplatedItem("ad", categoryID + "ad");
	            	if (adParent != null) {
	            		ad = (Img)(adParent.getChild("ad_image"));
	            		if (ad == null) {
	            			ad = (Img)adParent;
	            		}
	            	}
	            }
	            
	            // make sure we have the carousel loaded
	            if (menu.getChild(categoryID + "carouselWrapper") == null) {
	            	// The carousel is filled right after its wrapper row is added.
	            	menu.addTemplatedItem("carouselWrapper", categoryID + "carouselWrapper");
	            	loadCarousel();
	            }
	            // add children
	            addChildren(0, childrenVector.size());
	            // The focus list is rebuilt only when there are children, and the load-more row is
	            // added while fewer than the total are held, e.g. 20 of 55.
	            if (category.getChildCount() > 0) {
	            	menu.buildFocusList();
	            	menu.reset();
	            	if (category.getChildCount() < category.getTotalChildren()) {
	            		loadMore = menu.addTemplatedItem("category", categoryID + LOAD_MORE_NAME, UiFactory.loadKeyString("i18n_more",null,false));
	            	}	
	            }
	
	        }
        	
	        setTitle();

            int childCount = category.getChildCount();
            noContent.setActive((childCount == 0) ? 1 : -1);

            // The sort button shows only when the category holds content.
            boolean sortVisible = (category.categoryType & 1) > 0;
            UiManager.set(CATEGORY_SCREEN_NAME+".navbar.sort.active", sortVisible ? "active" : "removed");
            boolean navMenuVisible = false;
            // The navigation menu button is always removed on this path.
            UiManager.set(CATEGORY_SCREEN_NAME+".navbar.navMenu.active", navMenuVisible ? "active" : "removed");
            // Search is offered only at the root category.
            UiManager.set(CATEGORY_SCREEN_NAME+".navbar.search.active", IDFactory.isRoot(category.getId())
            		? "active" : "removed" );
        }
    	}
        repaint();
        HLogger.markRollingTimer("updateFields done");
    }
    
    /**
     * The menus are looked up only while carousel is still null; the wide carousel is looked up
     * only when the template layout is in use.
     */
    private void initCarousel() {
    	if (carousel == null) {
    		carousel = UiManager.findMenu("Category", "tCarousel");
    		if (carousel != null) {
	    		Node innerCarousel = carousel.find("template_innercarousel");
	    		if (innerCarousel != null) {
	    			wideCarousel = UiManager.findMenu("Category", "tCarousel-Wide");
	    		}
    		}
    	}
    }

    // on loadMore selected
    private void addFields(int startAt) {
    	
        // animY becomes the scroll target: the old load-more row's top minus its height. If it
        // stays 0, no scroll is run.
        int animY = 0;
        int oldLastY = 0;
        int oldOffY = menu.offsetY;
        Vector children = category.getChildren();
        int childrenSize = children.size();
     
        if(loadMore != null) {
            oldLastY = loadMore.rect.y;
            animY = loadMore.rect.y - loadMore.rect.h;
        }

        // Build categories
        synchronized(UiManager.renderLock) {
            addChildren(startAt, childrenSize);
            // Hides the load-more row once every child is held, e.g. 55 of 55.
            if (category.getChildCount() > 0 && category.getChildCount() >= category.getTotalChildren() && loadMore != null) {
            	loadMore.setActive(-1);
            }

            // force a relayout and animation
            menu.arrangeChildren(menu.rect.w, 0);
        }

        // Scroll to newly added fields
        if(animY != 0) {
            int numMenuChildren = menu.getNumChildren();
            Node lastChild = menu.getChild(numMenuChildren - 1);
            // A removed last row is skipped in favour of the row before it.
            if(lastChild != null && lastChild.activity == -1) // need to ignore removed nodes
            {
                lastChild = menu.getChild(numMenuChildren - 2);
            }
            if(lastChild != null && (lastChild instanceof Rect)) {
                lastChild = (Rect)lastChild;
            }
            else {
                lastChild = null;
            }

            // Limits the scroll to how far the last row moved below the old load-more row: if it
            // moved 300 and animY - oldOffY is 400, the target becomes oldOffY + 300.
            if(((Rect)lastChild).y - oldLastY < animY - oldOffY)
            {
                animY = oldOffY + (((Rect)lastChild).y - oldLastY);
            }
            final int oldOffsetY = oldOffY;
            final int newOffsetY = animY;
            // A separate thread waits 1.5 seconds and then animates offsety from the old value to
            // the new one, so this method returns without waiting.
            Thread scrollThread = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(1500);
                    }
                    catch (Exception e) {
                        // Ignore
                    }
                    menu.animateProperty("offsety", oldOffsetY, newOffsetY, 0, 7);
                }
            };
            scrollThread.start();
        }

        repaint();
    }


    //~ Get methods --------------------------------------------------------------------------------

    public boolean setParams(Hashtable params){
    	// nothing to do here
    	return false;
    }

    public CatalogNode getData() {
        return category;
    }

    public String getCategoryTitle() {
        String label;

        // Falls back from the title to the name, and returns an empty string when both are missing
        // or there is no category.
        if((category != null)) {
            label = category.getTitle();

            if(label == null || label.equals("")) // Defense against bad seed data
            {
                label = category.getName();
            }

            if(label != null) {
                return label;
            }
        }
        return "";
    }

    public int getStateID() {
        return HornbillApplication.STATE_CATEGORY;
    }

    /**
     * Deal with the fetched ad
     *
     * @param   img  the fetched image
     */
    public void displayAd(Object img) {
    	// if we're still loading new categories, pass the info on up
    	if (loading) {
    		// While loading, the ad is handed to the parent state.
    		super.displayAd(img);
    		
    	// if we've already got an ad object, use that
    	} else if(ad != null) {
            // The image is drawn into the ad row found by updateFields.
            ad.setImage(img, 0);
            repaint();
    	
    	//we don't have an ad object, build our carousel and hope it works this time
    	} else {
    		// With no ad node yet, the carousel is reloaded and the screen repainted.
    		loadCarousel();	
    		repaint();
    	}
    }

    public void setLoading(boolean isLoading) {
        super.setLoading(isLoading);

        final boolean revolving = isLoading;

        // The splash screen is removed whenever loading ends.
        if(!revolving) {
            application.popSplash();
        }
    }
    
	public void categoryReceived(Category receivedCategory) {
		synchronized(transactionLock) {
	        // Only a reply to a pending load-more request appends rows; any reply is still cached
	        // below.
	        if (loadMoreTransaction != null) {
		        UiManager.setTransition(UiManager.TRANS_NONE, UiManager.TRANS_NONE);
		        addFields(loadMoreFrom);
		        // place focus on the first item after LoadMore was loaded
		        menu.arrangeChildren(menu.rect.w, 0);
		        // Focuses the first new row by the same name addChildren gave it; with
		        // loadMoreFrom 20 that is categoryID + SEPARATOR + 20.
		        menu.setFocusChild("" + category.getId() + SEPARATOR + loadMoreFrom);
		        if (loadMore != null) {
			        loadMore.setState(0);
		        }
		    	setLoading(false);
		    	loadMoreTransaction = null;
		    	HLogger.stopRollingTimer();
	        }
		}
		// The category is stored in the cache only when the cache interval is positive.
		if (HornbillDeviceConfiguration.getCacheValidIntervalMinutes() > 0L) {
            // put the received category into the catalog cache
            HornbillCache.getInstance().storeCategory(receivedCategory);
        }
	}

	public void error(Throwable throwable) {
		synchronized(transactionLock) {
			// Any error ends the pending load-more request.
			loadMoreTransaction = null;
			String errmsg = throwable.getMessage();
			String curSort = CatalogUIDispatcher.getSort();
			// A failure under the rating or popularity sort switches to the default sort, selects
			// it in the sort menu and dispatches the category again with loading on; any other
			// sort shows the error and stops loading.
			if (curSort != null && (curSort.equals("rating") || curSort.equals("emf.popularity_hits"))) {
				updateSort("SortDefault");
				Menu menu = UiManager.findMenu("SortMenu", "menu");
				if (menu != null) {
					menu.setRadioChild("sortDefault");
				}
				setLoading(true);
				CatalogUIDispatcher.dispatch(category, this);
			} else {
				showErrorFor(throwable);
				setLoading(false);
			}
		}
	}

    /**
     * Handle Completes/Exceptions from HTTP Post Transactions
     *
     * @param   throwable  exception from HTTP post
     */
    public void showErrorFor(Throwable throwable) {
    	// Called from error while transactionLock is already held; Java monitors are reentrant, so
    	// the nested lock does not block. The same sort fallback applies before the parent's error
    	// display is used.
    	synchronized(transactionLock) {
			String curSort = CatalogUIDispatcher.getSort();
			if (curSort != null && (curSort.equals("rating") || curSort.equals("emf.popularity_hits"))) {
				updateSort("SortDefault");
				Menu menu = UiManager.findMenu("SortMenu", "menu");
				if (menu != null) {
					menu.setRadioChild("sortDefault");
				}
				setLoading(true);
				CatalogUIDispatcher.dispatch(category, this);
		    }
			else {
				super.showErrorFor(throwable);
		    }
    	}
    }
    
    private void handlePromoSelection() {
    	if (carousel != null) {
    		String promoString;
    			// In the single layout the focused item holds the promoID itself.
    			if (carousel.find("template_innercarousel") == null) {
    				promoString = carousel.getFocusChild().get("promoID");
    			} else {
    				// A UI wider than it is tall reads the wide carousel's focus, and otherwise
    				// the normal carousel's.
    				int height = AppState.getCanvas().getUiHeight();
    				int width  = AppState.getCanvas().getUiWidth();
    				Menu child;
        			if( width > height )
        				child = (Menu)wideCarousel.getFocusChild();
        			else
        				child = (Menu)carousel.getFocusChild();
        			Img selectedImg = (Img)child.getFocusChild();
        			
        			// we don't know if we're dealing with a left or right image, so let's go ahead and hedge our bets
        			Img img = (Img)selectedImg.find("app_icon_1");
        			if (img == null) img = (Img)selectedImg.find("app_icon_2");

        			promoString = img.get("promoID");
    			}
        	// Nothing is dispatched when the chosen item has no promoID.
        	if (promoString != null) {
        		CatalogUIDispatcher.dispatch(promoString);
        	}
    	}
    }
}
