package com.brilavex.network.hornbill;

/**
 * Base of every ODP listener; all request failures arrive through error.
 */
public interface ODPListener {
	/**
	 * passed an exception
	 */
	void error(Throwable exception);
}
