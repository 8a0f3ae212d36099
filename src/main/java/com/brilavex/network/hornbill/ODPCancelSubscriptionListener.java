/*
 * Listener for cancelling a subscription: subscriptionCanceled on success, or error with the
 * thrown exception.
 */
package com.brilavex.network.hornbill;

public interface ODPCancelSubscriptionListener extends ODPListener {

	void error(Throwable exception);

	void subscriptionCanceled();

}
