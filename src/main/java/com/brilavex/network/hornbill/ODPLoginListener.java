package com.brilavex.network.hornbill;

/**
 * Callback for both logIn overloads; failures go to error instead.
 */
public interface ODPLoginListener extends ODPListener {
	/**
	 * called when the login is complete
	 */
	void loginComplete();
}
