package com.brilavex.network.hornbill;

/**
 * Receives both the submitted rating and the resulting average, as ints.
 */
public interface ODPRateContentListener extends ODPListener {
	/**
	 * passes the current and average user rating
	 */
	void contentRated(int currentRating, int averageRating);
}
