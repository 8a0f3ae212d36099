package com.brilavex.network.hornbill;

/**
 * Complaint callbacks; TYPE_INAPPROPRIATE is 1 and TYPE_PROBLEMATIC is 2.
 */
public interface ODPComplainListener extends ODPListener {
	/**
	 * lodges a complaint with the carrier about a content item
	 */
	public static final int TYPE_INAPPROPRIATE = 1;
	public static final int TYPE_PROBLEMATIC = 2;
	void complaintSent();
}
