package com.brilavex.network.hornbill;

/**
 * Callback for deleteBookmark; failures go to the inherited error method.
 */
public interface ODPDeleteBookmarkListener extends ODPListener {
	/**
	 * called when the bookmark has been deleted
	 */
	void bookmarkDeleted();
}
