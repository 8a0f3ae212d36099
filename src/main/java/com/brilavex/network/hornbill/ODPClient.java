/*
 * Declares the client contract with the server for login, categories, content, search, purchase
 * and download, bookmarks, history, ratings, complaints and update checks. Most request methods
 * return a Transaction handle and report the result through a listener extending ODPListener.
 * Success comes through that listener's own callback, and failures come through error(Throwable).
 * A returned handle can later go to cancel or getDownloadProgress. A few members, such as
 * getLicense, hasODPUpgrade and getServerURL, return their answer directly instead.
 */
package com.brilavex.network.hornbill;

import com.brilavex.app.hornbill.Bookmarks;
import com.brilavex.app.hornbill.model.Bookmark;
import com.brilavex.app.hornbill.model.Category;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.History;
import com.brilavex.app.hornbill.model.PurchaseOption;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.network.TxCancelException;
import com.brilavex.common.utils.Persistent;
import com.brilavex.utils.InstallListener;
import com.sun.cds.shopping.comm.CDSException;
import com.sun.cds.shopping.comm.CancelException;

import java.io.IOException;
import java.util.Vector;

public interface ODPClient
{
	/**
	 * Lower-case sort keys, one per sortable field; the ALU_SORT_ set below is separate.
	 */
	public static final String	SORT_DEFAULT	= "";
	
	public static final String	SORT_RATING	= "rating";

	public static final String	SORT_DOWNLOADS	= "emf.popularity_hits";
	
	public static final String	SORT_TITLE		= "title";

	public static final String	SORT_STOCK_DATE	= "stockdate";

	public static final String SORT_PRICE = "vmprice_value";

	public static final String SORT_PUBLISHER  = "devname";

	/**
	 * Second set of sort values, written as capitalised labels with spaces rather than field keys.
	 */
	public static final String ALU_SORT_STOCK_DATE = "Publish Time";	
	
	public static final String ALU_SORT_DEFAULT	= "";
	
	public static final String ALU_SORT_RATING	= "User Rating";

	public static final String ALU_SORT_DEVELOPER	= "Content Provider";

	public static final String ALU_SORT_DOWNLOADS	= "Number of downloads";
	
	public static final String ALU_SORT_TITLE		= "Alphabetical Order";

	public static final String ALU_SORT_FILESIZE = "File Size";

	public static final String ALU_SORT_PRICE = "Suggested Price";

	/**
	 * Both order suffixes begin with a space so they can follow a sort key directly: SORT_RATING +
	 * ORDER_DESC gives "rating desc".
	 */
	public static final String	ORDER_ASC		= " asc";

	public static final String	ORDER_DESC		= " desc";
	
	/**
	 * Integer filter codes; some search overloads take plain int filter arguments named
	 * availability and free.
	 */
	public static final int FILTER_NONE	= 0;
	
	public static final int FILTER_FREE	= 1;
	
	/**
	 * retrieves User and Category information from the server, which is used
	 * primarily when creating a receipt or requesting a download of a selected content
	 * item
	 * 
	 * @param listener
	 * @param category current category information
	 * @param bookmarks current bookmark information
	 * @param history the history
	 * @return a transaction
	 */
	public Transaction logIn(ODPLoginListener listener, Category category,
			Bookmarks bookmarks, History history);

	/**
	 * Login without category, bookmark or history state; completion arrives as loginComplete.
	 */
	public Transaction logIn(ODPLoginListener listener);
	
	/**
	 * On success the listener gets a download URL, which per its own doc comes after entitlement
	 * is granted.
	 */
	public Transaction logInAndCheckLicense(String psudeoMSISDN, String ver, String contentID,
			ODPLoginAndCheckLicenseListener listener);

	/**
	 * The result arrives as contentRated, carrying the current rating and the average rating.
	 */
	public Transaction rateContent(ODPRateContentListener listener,
			Persistent content, int rating);

	/**
	 * The outcome is one of the ODPTellFriendListener RESULT_ codes, where 1 is RESULT_OK.
	 */
	public Transaction tellFriend(String email, Persistent content,
			String message, ODPTellFriendListener listener);

	/**
	 * Takes a Vector of addresses and uses the same result codes as tellFriend.
	 */
	public Transaction tellFriends(Vector emails, Persistent content,
			String message, ODPTellFriendListener listener);

	/**
	 * previewTypes chooses the previews; previewsReceived returns them indexed as in the request.
	 */
	public Transaction getPreviews(ODPPreviewListener listener,
			Persistent content, int[] previewTypes, int width, int height);

	public Transaction requestContent(Persistent content,
			ODPContentListener listener, Content existingContent);

	public Transaction requestContent(Persistent content,
			ODPContentListener listener);

	public Transaction requestCategory(Persistent category,
			ODPCategoryListener listener);

	public Transaction requestCategory(Persistent category,
			ODPCategoryListener listener, Category existingCategory);

	public Transaction requestCategory(Persistent category,
			ODPCategoryListener listener, Category existingCategory,
			int itemIndex, int numberOfItems);

	/**
	 * The receipt is an untyped Object whose form depends on the server, so callers must check its
	 * type.
	 */
	public Transaction purchase(Content product, PurchaseOption option,
			ODPPurchaseListener listener, InstallListener installListener);

	public Transaction downloadContent(Content product, ODPPurchaseListener listener);
	
	/**
	 * Unlike most requests, this declares TxCancelException and IOException, so some failures are
	 * thrown to the caller instead of reaching the listener.
	 */
	public Transaction purchaseWithoutBinary(String licenseURL, Persistent content,
			Object data, ODPPurchaseListener listener) throws TxCancelException, IOException;

	public Transaction updateSelf(ODPUpdateSelfListener listener,
			InstallListener installListener);


	public Transaction confirmDownload(Content product,  ODPConfirmDownloadListener listener);


	/**
	 * Reports a failed download; acknowledged by downloadFailedComplete.
	 */
	public Transaction downloadFailed(Content product,  ODPDownloadFailedListener listener);
	// Version check
	public boolean hasODPUpgrade();


	/**
	 * Declares four checked exceptions, including ALUClientException; results arrive as
	 * HistoryData through historyDataReceived.
	 */
	public Transaction getHistoryByKeyword(String searchString,
			ODPGetHistoryDataListener listener) throws IOException, CDSException, CancelException, ALUClientException;

	public Transaction requestContentByKeyword(String keyword,
			ODPContentListener listener);
	
	public Transaction requestContentByKeyword(String keyword,
			ODPContentListener listener, Content existingContent);

	/**
	 * updatesChecked returns two parallel Vectors of names and descriptions.
	 */
	public Transaction checkForUpdates(ODPCheckUpdatesListener listener,
			Vector packageNames);

	public Transaction checkForSelfUpdate(ODPUpdateSelfListener listener);



	/**
	 * iconsReceived returns one byte array per package, in step with packageNames.
	 */
	public Transaction getIcons(ODPGetIconsListener listener,
			Vector packageNames, short densityClass);

	public Transaction getBookmarks(ODPGetBookmarksListener listener,
			Bookmarks bookmarks);

	public Transaction getHistory(ODPGetHistoryListener listener);

	public Transaction addBookmark(ODPAddBookmarkListener listener,
			Bookmark bookmark);
	public Transaction deleteBookmark(ODPDeleteBookmarkListener listener, Bookmark bookmark);
	public Transaction getPromotedContent(Category category, ODPPromotedContentListener listener);
	/**
	 * Completion arrives as subscriptionCanceled on ODPCancelSubscriptionListener.
	 */
	public Transaction delete(Persistent content, ODPCancelSubscriptionListener listener);

	/**
	 * Every search overload reports results as a Category through searchComplete.
	 */
	public Transaction search(String query, ODPSearchListener listener);
	public Transaction getHistory(ODPGetHistoryListener listener, History history);
	public Transaction search(String query, ODPSearchListener listener, 
			int sortType, int availability);
		
	/**
	 * Synchronous queries that return values directly, with no listener.
	 */
	public boolean everConnected();
	public String getServerURL();
	public String getAuthKey();
	/**
	 * Takes a handle returned by a request method and returns the progress as a float.
	 */
	public float getDownloadProgress(Transaction tx);
	public Transaction search(String query, Category existingCategory, ODPSearchListener listener,
			int start, int count);
	public Transaction search(String query, Category existingCategory, Category subCategory,
			ODPSearchListener listener, int start, int count);
	public Transaction search(String query, Category existingCategory, Category subCategory,
			ODPSearchListener listener, int start, int count, String alu_sort_downloads);
	public Transaction search(String query, Category existingCategory, Category subCategory,
			ODPSearchListener listener, int start, int count, String alu_sort_downloads,
			int free);
	/**
	 * Sort overload: a String sort key together with the selected item index and count.
	 */
	public Transaction requestCategory(Persistent category, ODPCategoryListener listener,
			Category existingCategory, String selectedCategorySort, int selectedItemIndex,
			int selectedNumberOfItems);
	/**
	 * The only request taking an untyped listener; it also declares CancelException and
	 * IOException.
	 */
	public Transaction download(Object transactionListener) throws CancelException, IOException;
	/**
	 * The listener signals completion through complaintSent.
	 */
	public Transaction complain(ODPComplainListener odpComplainListener,
			Persistent selectedContent, int selectedItem,
			boolean complainServicePage);
	public void cancel(Transaction transaction);
	/**
	 * Blocking call that returns the license bytes directly, with no listener; failures surface as
	 * CancelException or IOException.
	 */
	public byte[] getLicense(String msisdn, String psudoMSISDN, String contentID)
			throws CancelException, IOException;
}
