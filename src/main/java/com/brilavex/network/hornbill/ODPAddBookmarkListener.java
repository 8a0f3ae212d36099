package com.brilavex.network.hornbill;

/**
 * Callback for addBookmark; a failure goes to error instead of bookmarkAdded.
 */
public interface ODPAddBookmarkListener extends ODPListener {
	/**
	 * called when the bookmark has been added
	 */
	void bookmarkAdded();
}
