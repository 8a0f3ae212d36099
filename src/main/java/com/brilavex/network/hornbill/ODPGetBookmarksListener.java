/*
 * Listener that receives fetched Bookmarks, or a Throwable through error.
 */
package com.brilavex.network.hornbill;

import com.brilavex.app.hornbill.Bookmarks;

public interface ODPGetBookmarksListener extends ODPListener {
	/**
	 * passed the bookmarks
	 */
	void bookmarksReceived(Bookmarks bookmarks);
}
