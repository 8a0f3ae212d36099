package com.brilavex.network.hornbill;

/**
 * The listener type taken by both updateSelf and checkForSelfUpdate.
 */
public interface ODPUpdateSelfListener extends ODPListener {
	/**
	 * called when the self update is complete
	 */
	void updateSelfComplete();
}
