package com.brilavex.network.hornbill;

import com.brilavex.app.hornbill.model.Category;

/**
 * Search results arrive wrapped in a Category, like category requests.
 */
public interface ODPSearchListener extends ODPListener {
	/**
	 * passed the category holding the search results
	 */
	void searchComplete(Category category);
}
