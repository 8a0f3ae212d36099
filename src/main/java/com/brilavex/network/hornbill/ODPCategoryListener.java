/*
 * Listener that receives a requested Category, or a Throwable through the inherited error method.
 */
package com.brilavex.network.hornbill;

import com.brilavex.app.hornbill.model.Category;

public interface ODPCategoryListener extends ODPListener {
	/**
	 * passed returned category
	 */
	void categoryReceived(Category category);
}
