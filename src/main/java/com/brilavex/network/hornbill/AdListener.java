package com.brilavex.network.hornbill;

/**
 * Shared error callback for both ad fetch and usage listeners.
 */
public interface AdListener {
	/**
	 * Called if an exception occurs while fetching ads.
	 * 
	 * @param exception the exception that occurred.
	 */
	void error(Throwable exception);
}
