package com.brilavex.network.hornbill;

/**
 * Fixed settings of the catalog clients.
 */
public class HornbillConfig {
	/** The partner id this client logs in to the CDS proxy under. */
	public static final String CDSProxyPartnerId = "hornbill";
}
