/*
 * Listener that receives a History object, or an error from ODPListener.
 */
package com.brilavex.network.hornbill;

import com.brilavex.app.hornbill.model.History;

public interface ODPGetHistoryListener extends ODPListener {
	/**
	 * passed the history
	 */
	void historyReceived(History history);
}
