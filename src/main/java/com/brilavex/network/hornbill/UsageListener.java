package com.brilavex.network.hornbill;

/**
 * Callback for sendUsage; failures come through the inherited error method.
 */
public interface UsageListener extends AdListener {
	/**
	 * Notifies that the usage beacon was sent.
	 */
	void usageSent();
}
