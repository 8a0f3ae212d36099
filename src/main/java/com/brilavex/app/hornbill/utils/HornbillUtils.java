/*
 * Shared helpers for the Hornbill catalog UI: string parsers for URI query parameters, path
 * segments, placeholder substitution and numeric IDs, price helpers that pick and format the
 * cheapest purchase option of a Content item, and routines that reset the catalog cache and style
 * category list rows. Pricing for a list row runs from displayListPricing through
 * getBestShortPrice and parseCents to parseMonetaryPrice, while hasTrial drives the trial label on
 * its own. The methods are static and keep no state; resetCatalogCache works through the
 * application, cache and preference singletons.
 */
package com.brilavex.app.hornbill.utils;

import com.brilavex.app.hornbill.CatalogUIDispatcher;
import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.app.hornbill.cache.HornbillCache;
import com.brilavex.app.hornbill.model.Category;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.PurchaseOption;
import com.brilavex.app.hornbill.states.CategoryState;
import com.brilavex.common.app.AppState;
import com.brilavex.common.ui.Rect;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.logger.hornbill.HLogger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helper routines shared by the Hornbill application.
 */
public class HornbillUtils {

	/** This procedure parses a URI with parameters and returns a list of unassociated parameters
	 *  in <code>Hashtable</code>.
	 *  
	 * @param uri a string containing URI followed by a possible parameter list.
	 * @return a <code>Hashtable</code> containing the list of parameters.
	 */
	public static Hashtable parseParams( String uri ) {
		Hashtable params = new Hashtable();
		// Parameters start after the first '?', so a URI without one yields an empty table.
		// Example "a?x=1&y=2": begin 2, end 5 and '=' at 3 give x to 1; then begin 6, end 9 give y
		// to 2, and begin 9 ends the loop.
		int begin = uri.indexOf("?");
		while( begin > -1 && begin < uri.length() ) {
			// Steps past the '?' on the first pass and past the '&' that ended the previous
			// parameter on later passes.
			begin++;
			int end = uri.indexOf("&", begin);
			// The last parameter runs to the end of the string.
			if( end == -1 ) end = uri.length();
			
			int assignation = uri.indexOf("=", begin);
			String key;
			String value = null;
			// an '=' past the end of this parameter belongs to a later one
			if( assignation == -1 || assignation > end ) {
				key = uri.substring(begin, end);
			}
			else {
				key = uri.substring(begin, assignation);
				value = uri.substring(assignation + 1, end);
			}
			params.put(key, value);
			begin = end;
		}
		return params;
	}
	
	/**
	 * Collects the run of letters, digits, '-' and '_' starting at idx and stops at the first
	 * other character, so "cat/12" with idx 0 gives "cat"; an idx at or past the end gives an
	 * empty string.
	 */
	public static String getNextPathSegment( String path, int idx ) {
		StringBuffer buf = new StringBuffer();
		while( idx < path.length() ) {
			char c = path.charAt(idx);
			if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
					(c == '-') || (c == '_')) {
				buf.append(c);
				idx++;
			} else {
				break;
			}
		}
		return buf.toString();
	}
	
	
	/**
	 * This procedure retrieves the resulting string from the substitution of strings in <code>dest</code>.
	 * Every single character indicated by the parameter <code>key</code> is substituted by a corresponding
	 * string of the index defined by the <code>subid</code> parameter in the <code>sub[]</code> vector.
	 * The control on the extent of character substitution is imposed by the <code>sub[]</code> array.<br>
	 * <p>Once the <code>sub[]</code> array is exhausted, any further occurrence of <code>key</code> is
	 * dropped together with the text preceding it.</p>
	 * 
	 * @param dest reference string on which substitution makes effect.
	 * @param key the character searched for substitution; each appearance is eventually substituted.
	 * @param sub the array containing the list of strings to replace <code>key</code>.
	 * @return the resulting <code>String</code> is returned.
	 *  
	 */
	public static String substituteString( String dest, char key, String[] sub ) {
		int destidx = 0;
		int subid = 0;
		String out = "";
		while( destidx != -1 && destidx < dest.length() ) {
			int divider = dest.indexOf(key, destidx);
			if( divider == -1 ) {
				// Text after the final key is appended unchanged.
				out = out + dest.substring(destidx);
				break;
			}
			String s = dest.substring(destidx, divider);
			
			// Example: dest "a#b#c", key '#', sub {"1"}: "a" and "1" are emitted, "b" is dropped
			// at the second '#' because sub is used up, and the tail "c" is appended, giving
			// "a1c".
			if( subid < sub.length ) {
				out = out + s + sub[subid++];
			}
			
			destidx = divider + 1;
		}
		return out;
	}
    
    /**
     * Parses the integer after the last '/', cut at the first '&': "/cat/123&x=1" gives 123. Null,
     * empty or a trailing '/' give -1, and non-numeric text throws NumberFormatException from
     * Integer.parseInt.
     */
    public static int idFromCLU(String clu) {
        if (clu == null || clu.length() <= 0) {
            return -1;
        }
        String idStr = clu.substring(clu.lastIndexOf('/') + 1);
        if (idStr != null && idStr.length() > 0) {
            int endID = idStr.indexOf('&');
            if (endID != -1) {
                idStr = idStr.substring(0, endID);
            }
            return Integer.parseInt(idStr);
        }
        return -1;
    }
    
        
	public static String getBestShortPrice(Content c) {
		return getBestShortPrice(c, true);
	}
	
	/**
	 * Returns the display text of the cheapest option by parseCents value; an option whose display
	 * contains "Free" ends the search with "Free". With allowTrial false, labels containing
	 * "trial" in any case are skipped. Options "$2.99" and "$0.99" give "$0.99"; no usable options
	 * give "".
	 */
	public static String getBestShortPrice(Content c, boolean allowTrial) {
		String bestPrice = "";
		int currentBest = Integer.MAX_VALUE;
		Enumeration e = c.getPurchaseOptions();
		
		while(e.hasMoreElements()) {
			PurchaseOption p = (PurchaseOption)e.nextElement();
			
			String label = p.getLabel();
			if (!allowTrial && label != null && label.toLowerCase().indexOf("trial") != -1) {
				continue;
			}
			
			String priceStr = p.getDisplay();
			if (priceStr.indexOf("Free") > -1) {
				bestPrice = "Free";
				break;
			}
			
			// Negative values mark displays parseCents could not read, so those options are
			// ignored.
			int price = parseCents(priceStr);
			if (price < 0) {
				continue;
			}
			
			if (price < currentBest) {
				currentBest = price;
				bestPrice = priceStr;
			}
			
			if ("".equals(bestPrice)) {
				bestPrice = priceStr;
			}
		}
		
		return bestPrice;
	}
	
	/**
	 * True when any option label contains "trial", ignoring case; null labels are skipped.
	 */
	public static boolean hasTrial(Content c) {
		Enumeration e = c.getPurchaseOptions();
		
		while( e.hasMoreElements() ) {
			PurchaseOption p = (PurchaseOption) e.nextElement();
			final String label = p.getLabel();
			if( label != null ) {
				if( label.toLowerCase().indexOf("trial") != -1 )
					return true;
			}
		}

		return false;
	}
	
	/**
	 * Expects $x.xx format.
	 * -1 indicates StringIndexOutOfBoundsException
	 * -2 indicates NumberFormatException
	 */
	private static int parseCents(String price) {
		// Joins the digits before the point with the two after it: "$1.99" gives "1" + "99" = 199,
		// and "$1.999" also gives 199. A missing '$' makes start 0. A missing point or fewer than
		// two decimals leaves -1; non-digits give -2.
		int start = price.indexOf("$") + 1;
		int end = price.indexOf(".");
		int cents = -1;
		try {
			cents = Integer.parseInt(price.substring(start, end) + price.substring(end + 1, end + 3));
		} catch (StringIndexOutOfBoundsException sioobe) {
			HLogger.error("Caught StringIndexOutOfBoundsException parsing price: '" + price + "'. Expected '$x.xx' for price value.");
		} catch (NumberFormatException nfe) {
			cents = -2;
			HLogger.error("Caught NumberFormatException parsing price: '" + price + "'. Expected '$x.xx' for price value.");
		}
		
		return cents;
	}
	
	/**
	 * Prices starting with "free" in any case give the localized free-download text; others are
	 * cut from '$' through two digits past the point, so "Only $3.49 now" gives "$3.49". A price
	 * with no point, including "", is returned as is; a point without '$' makes substring throw
	 * and the raw price is returned.
	 */
	public static String parseMonetaryPrice(String price) {
		String outString = UiFactory.loadKeyString("i18n_freedownload", null, true);

		int start = 0;

		if( !price.toLowerCase().startsWith("free") ) {
			start = price.indexOf("$");
			int end = price.indexOf(".");

			try {
				outString = (end == -1) ? price : price.substring(start, end + 3);
			} catch (StringIndexOutOfBoundsException sioobe) {
				outString = price;
				HLogger.error("Caught StringIndexOutOfBoundsException parsing monetary price: '" + price + "'. Expected '$x.xx' for price value.");
			}
		}

		return outString;
	}

    /*
	 * Same as parseMonetaryPrice, but falls back to the download label.
	 */
	public static String parseMonetaryPriceForButton(String price) {
		String outString = UiFactory.loadKeyString("i18n_download", null, true);

		int start = 0;

		if( !price.toLowerCase().startsWith("free") ) {
			start = price.indexOf("$");
			int end = price.indexOf(".");

			try {
				outString = (end == -1) ? price : price.substring(start, end + 3);
			} catch (StringIndexOutOfBoundsException sioobe) {
				outString = price;
				HLogger.error("Caught StringIndexOutOfBoundsException parsing monetary price: '" + price + "'. Expected '$x.xx' for price value.");
			}
		}

		return outString;
	}

    /**
     * Wipes the catalog cache, rebuilds the root state and, when it is a CategoryState, pops the
     * Categories history back to it. Unless preferences fix the root categories, the top category
     * is first marked unloaded and reset, then handed to CatalogUIDispatcher with the root marked
     * loading, but only when Categories is the active history.
     */
    public static void resetCatalogCache() {
		HornbillApplication hApp = (HornbillApplication) HornbillApplication.getInstance();
		
		// Reset HornbillCache
		HornbillCache.getInstance().wipeCatalogCache();
        
        // Clean the app state
        hApp.clearRoot();
        AppState root = hApp.buildRootState();
        
        Preferences pref = Preferences.getInstance();
        
        if (root != null && root instanceof CategoryState) {
            CategoryState rootCatState = (CategoryState) root;
            Category topCategory = (Category) rootCatState.getData();
            // With fixed root categories the top category keeps its loaded data and menu state.
            if (!pref.isFixedRootCategories()) {
                topCategory.setLoaded(false);
                topCategory.setMenuState(null);
                topCategory.reset();
            }
            hApp.popToRoot("Categories");
            if (!pref.isFixedRootCategories()) {
                rootCatState.setLoading(true);
                String activeHist = hApp.getActiveHistory();
                if (activeHist.equals("Categories")) {
                    CatalogUIDispatcher.dispatch(topCategory, rootCatState);
                }
            }
        }
    }
    
    /**
     * Checks the name of a category and determines if we need to assign an icon for it.
     * @param cat
     */
    public static void checkAndAssignIcon(Category cat) {
        // The first matching prefix of the upper-cased name picks the icon. The trailing space in
        // "NEW " keeps names such as "NEWS" off the what's-new icon, and "PERSO" and "PRODU" share
        // the personal icon.
        String name = cat.getName().toUpperCase();
        
        if (name.startsWith("NEW ")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-whatsnew.png");
        } else if (name.startsWith("FEATU")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-featured.png");
        } else if (name.startsWith("TOP")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-topdown.png");
        } else if (name.startsWith("APPS")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-appsbyver.png");
        } else if (name.startsWith("ENTER")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-entertain.png");
        } else if (name.startsWith("WEATH")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-weather.png");
        } else if (name.startsWith("MONEY")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-money.png");
        } else if (name.startsWith("MUSIC")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-music.png");
        } else if (name.startsWith("BUSIN")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-business.png");
        } else if (name.startsWith("GAMES")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-games.png");
        } else if (name.startsWith("SHOPP")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-shopping.png");
        } else if (name.startsWith("FITNE")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-fitness.png");
        } else if (name.startsWith("TRAVE")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-travel.png");
        } else if (name.startsWith("SPORT")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-sports.png");
        } else if (name.startsWith("READI")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-reading.png");
        } else if (name.startsWith("THEME")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-themes.png");
        } else if (name.startsWith("UTILI")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-utilities.png");
        } else if (name.startsWith("XPERI")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-xperia.png");
        } else if (name.startsWith("NEWS")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-news.png");
        } else if (name.startsWith("SOCIA")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-social.png");
        } else if (name.startsWith("PERSO") || name.startsWith("PRODU")) {
            cat.setThumbnailURL("/res/icons/P0-list-icon-personal.png");
		} else {
            // default back to apps by version
            cat.setThumbnailURL("/res/icons/P0-list-icon-appsbyver.png");
        }
    }

	/**
	 * Fills the "price" child of a list row and activates its optional "from" and "trialAvailable"
	 * children. With more than one displayable pricing option the row shows the cheapest non-trial
	 * price behind "from"; otherwise it shows the content's own price. Both paths format through
	 * parseMonetaryPrice, so a best price of "Free" becomes the localized free-download text.
	 */
	public static void displayListPricing(Rect listItem, Content content) {
		String shortPrice;
		Text priceText = (Text) listItem.getChild("price");
		Text trialAvailable = null;
        int purchaseOptions = content.getNumberOfDisplayablePricingOptions();
        String printablePrice = "";

        if (purchaseOptions > 1) {
            final HornbillApplication app = 
				(HornbillApplication)HornbillApplication.getInstance();
            app.getHistory().checkForHistoryData(content);
			
            shortPrice = HornbillUtils.getBestShortPrice(content, false);
            shortPrice = HornbillUtils.parseMonetaryPrice(
                                   shortPrice);
			
            // When no non-trial option has a readable price, getBestShortPrice returns "",
            // parseMonetaryPrice passes it through, and the price stays blank with "from"
            // inactive.
            if (shortPrice != null && shortPrice.length() > 0) {
                printablePrice = shortPrice;
                Text fromText = (Text) listItem.getChild("from");
                if (fromText != null) {
                    fromText.setActive(1);
                }
			}
        } else {
			shortPrice = content.getPrice();

            printablePrice = HornbillUtils.parseMonetaryPrice(shortPrice);
        }

		priceText.setText(printablePrice);
		
        // The trial label reflects every option, including the trial ones left out of the price
        // above.
        trialAvailable = (Text) listItem.getChild("trialAvailable");
        if (trialAvailable != null && HornbillUtils.hasTrial(content)) {
            trialAvailable.setActive(1);
        }
    }	
}
