/*
 * Listener that receives promoted content wrapped in a Category, or an error.
 */
package com.brilavex.network.hornbill;

import com.brilavex.app.hornbill.model.Category;

public interface ODPPromotedContentListener extends ODPListener {
	/**
	 * passed the category
	 */
	void promotedContentReceived(Category category);
}
