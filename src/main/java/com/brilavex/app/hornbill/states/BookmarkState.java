/*
 * Drives the bookmarks list screen. It builds one menu item per bookmark, and each item shows a
 * thumbnail, the publisher, a star width sized by rating, a rating count and a delete button. When
 * the bookmarks are not loaded yet, updateView asks the client to fetch them, and the fetch
 * callback calls updateView again. Selection dispatches the focused bookmark's ID. Deletion
 * removes the bookmark from the local list and from the menu first, then asks the server to delete
 * it. Menu focus indices are assumed to line up with the order of the bookmark collection.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.Bookmarks;
import com.brilavex.app.hornbill.CatalogUIDispatcher;
import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.app.hornbill.model.Bookmark;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.Img;
import com.brilavex.common.ui.Menu;
import com.brilavex.common.ui.Rect;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ODPDeleteBookmarkListener;
import com.brilavex.network.hornbill.ODPGetBookmarksListener;

import java.util.Enumeration;

/**
 * The state for the bookmarks screen(s).
 * 
 */
public class BookmarkState extends HornbillState {
	private static final String BOOKMARKS_SCREEN_NAME = "Bookmarks";

	private static final int SCR_LIST = 0;

    private Text noBookmarks;

    private Menu menu;

    private Bookmarks bookmarks;

    /**
     * The menu, text nodes and bookmarks must be set before setScreen is called. setScreen reaches
     * updateView through childSetScreen, and updateView uses all of them.
     */
    public BookmarkState(HornbillApplication mid) {

        super(mid);

		menu = UiManager.findMenu(BOOKMARKS_SCREEN_NAME, "bookmark_menu");

        title = UiManager.findText(BOOKMARKS_SCREEN_NAME, "screen_title");
        titleText = UiManager.get(BOOKMARKS_SCREEN_NAME + ".title");
        bookmarks = mid.getBookmarks();

        noBookmarks = UiManager.findText(BOOKMARKS_SCREEN_NAME, "noBookmarks");

        // Kick off our start screen.
		setScreen(getRootScreen());
    }

    @Override
    public void resume() {
        super.resume();

        // Refreshes on a short-lived background thread after about 200 ms instead of on the
        // caller's thread. An interrupted sleep is ignored, and the refresh still runs.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(200);
                } catch (Exception e) {
                }

                updateView();
            }
        }.start();
    }

    private void handleSelection() {
        try {
            // Takes the bookmark whose position matches the menu's focused item and dispatches its
            // ID with mode 2.
            Bookmark currentBookmark = bookmarks.getBookmark(menu.getFocusIndex());
			CatalogUIDispatcher.dispatch(currentBookmark.getId(), 2);
        } catch (NumberFormatException e) {
            HLogger.error("Caught exception handling selected bookmark: " + e);
        }
    }

    public void clearCachedUI() {

    }

    @Override
    public void setForeground(boolean fore) {

        super.setForeground(fore);

		if (fore)
			updateView();
    }

    private void handleDeletion() {
        // The bookmark is looked up before the menu child is removed, while the focus index still
        // points at it.
        Bookmark currentBookmark = bookmarks.getBookmark(menu.getFocusIndex());

        bookmarks.deleteBookmark(currentBookmark);
        // Shows the empty-list message as soon as the last bookmark is removed locally, without
        // waiting for a full redraw.
        if (!bookmarks.getBookmarks().hasMoreElements())
            noBookmarks.setActive(1);

        menu.removeChild(menu.getFocusIndex());

        // The server call runs after the local removal, and its listener only logs the result. A
        // failed server delete leaves the bookmark gone from the local list.
        client.deleteBookmark(new ODPDeleteBookmarkListener() {

            public void bookmarkDeleted() {
                HLogger.info("Deleted bookmark " + currentBookmark.getText());
            }

            public void error(Throwable t) {
                HLogger.error("Unable to delete bookmark " + currentBookmark.getText());
            }

        }, currentBookmark);
    }

	/**
	 * Handles three events here: selection, deletion, and Retry, which starts a new fetch. Every
	 * other event goes to the parent state.
	 */
	public boolean handleEvent(Event event, Node node) {
		if (event.getType().equals("itemSelected")) {
			handleSelection();
			return true;
		} else if (event.getType().equals("deleteSelected")) {
            handleDeletion();
            return true;
        } else if (event.getType().equals("Retry")) {
			fetchBookmarks();
			return true;
		}

        return super.handleEvent(event, node);
	}

    public int getRootScreen() {
		return SCR_LIST;
	}

    public String getRootScreenName() {
        return BOOKMARKS_SCREEN_NAME;
    }

	@Override
	public ScreenEntry childSetScreen(int screen) {
        ScreenEntry se;
		switch (screen) {
			case SCR_LIST:
				// Rebuilds the list every time the list screen is entered.
				updateView();
                se = new ScreenEntry(BOOKMARKS_SCREEN_NAME, null);
				break;
            default:
                se = null;
		}

        return se;
	}

    private void updateView() {
        System.out.println("Updating the view");
        // The localised suffix is appended to each rating count, for example "12" followed by the
        // suffix.
        final String ratingsLabelSuffix = UiFactory.loadKeyString("i18n_ratingsLabel", null, true);

        // Make sure that no rendering happens while we're updating the menu
        // items and that they're first rendered correctly.
		synchronized (UiManager.renderLock) {
            boolean isLoaded = bookmarks.isLoaded();
            // The list counts as empty only once it has loaded, so a list still loading shows the
            // loading indicator and not the empty message.
            boolean isEmpty = isLoaded && !bookmarks.getBookmarks().hasMoreElements();

            UiManager.set(BOOKMARKS_SCREEN_NAME, "loadingBookmarks", "active",
                isLoaded ? "removed" : "active");

            UiManager.set(BOOKMARKS_SCREEN_NAME, "noBookmarks", "active", isEmpty ? "active" : "removed");

            // Clear the focus list.
            menu.clearFocusList();

            // If the bookmarks are loaded, then update our menu.
            if (bookmarks.isLoaded()) {
                System.out.println("Bookmarks are laoded"+bookmarks.isLoaded());
                Bookmark bookmark;

                for (final Enumeration children = bookmarks.getBookmarks(); children.hasMoreElements();) {
                    bookmark = (Bookmark) children.nextElement();

                    // Add a templated item based on the bookmark.
                    Rect item = menu.addTemplatedItem("item", bookmark.getCLU(), bookmark.getText(),
                        bookmark.getThumbnailURL());

					// Populate publisher
					Text publisher = (Text) item.find("publisher");
					if (publisher != null) {
						publisher.setText(bookmark.getPublisher());	
					}

                    // Size the star image by the rating.
                    Img stars = (Img) item.getChild("stars");
                    // For example, with a star image width of 20 and a rating of 7, the width is
                    // 20 * 7 / 2 = 70. Integer division drops any fraction.
                    int starsW = (HornbillDeviceConfiguration.getStarImageWidth()) *
                        bookmark.getRating() / 2;
                    // A width of 0 is replaced by -1.
                    if (starsW == 0)
                        starsW = -1;
                    stars.setW(starsW);

                    // Set up the ratings count label.
                    Text ratingsLabel = (Text) item.getChild("ratingCount");
                    if (ratingsLabel != null) {
                        ratingsLabel.setActive(1);

                        ratingsLabel.setText(bookmark.getRatingCount() + ratingsLabelSuffix);
                    }

                    Img deleteButton = (Img) item.getChild("delete");
                    deleteButton.setActive(1);
                }

                // Rebuild the focus list.
                menu.buildFocusList();
            } else {
                // The bookmarks are not yet loaded, so let's fetch them.
                fetchBookmarks();
            }

            setScreenTitle(BOOKMARKS_SCREEN_NAME, "screen_title", BOOKMARKS_SCREEN_NAME + ".title");

            repaint();
		}
	}

    private void fetchBookmarks() {
        // When the bookmarks arrive, the view is redrawn by reading the shared list again; the
        // bookmarks argument passed to the listener is not used. Errors are only logged, and the
        // Retry event starts a new fetch.
        client.getBookmarks(new ODPGetBookmarksListener() {

            public void bookmarksReceived(Bookmarks bookmarks) {
                updateView();

                repaint(true);
            }

            public void error(Throwable t) {
                HLogger.error("Unable to retrieve bookmarks", t);
            }

        }, application.getBookmarks());
    }

    public int getStateID() {
        return HornbillApplication.STATE_BOOKMARKS;
    }
}
