/*
 * Listener that receives a requested Content item, or an error.
 */
package com.brilavex.network.hornbill;

import com.brilavex.app.hornbill.model.Content;

public interface ODPContentListener extends ODPListener {
	/**
	 * passed the returned content
	 */
	void contentReceived(Content content);
}
