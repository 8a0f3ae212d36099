package com.brilavex.network.hornbill;

/**
 * Makes what the catalog clients share.
 */
public class ODPClientFactory {
	private static final String SHARED_SECRET = "SHARED_SECRET_PLACEHOLDER";

	/**
	 * @return the secret that a CDS login hashes, as the ALU login hashes its own
	 */
	public static String generateSharedSecret() {
		return SHARED_SECRET;
	}
}
