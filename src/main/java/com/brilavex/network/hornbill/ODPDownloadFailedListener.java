package com.brilavex.network.hornbill;

/**
 * Callback for downloadFailed; its own failures still arrive through error.
 */
public interface ODPDownloadFailedListener extends ODPListener {
	/**
	 * called when the failed download has been reported
	 */
	void downloadFailedComplete();
}
