package com.brilavex.network.hornbill;

/**
 * Callback for confirmDownload; failures go to the inherited error method.
 */
public interface ODPConfirmDownloadListener extends ODPListener {
	/**
	 * called when the download confirmation is complete
	 */
	void confirmationComplete();
}
