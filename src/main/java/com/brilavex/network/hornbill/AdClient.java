package com.brilavex.network.hornbill;

import com.brilavex.common.network.Transaction;

/**
 * Ad fetches and usage beacons. Each call returns a transaction handle, documented as optional,
 * that can be passed to cancel.
 */
public interface AdClient {
	public String NAME_LOADING = "loading";
	public String NAME_SPLASH = "splash";
	public String NAME_CATEGORIES = "categories";
	public String NAME_CATEGORY = "category";
	
	/**
	 * Fetch advertisements for a given network contextURL.
	 * 
	 * @param contextOrPlacement URL to fetch ads for.
	 * @param listener listener to fire when ads have been fetched.
	 * @return optional transaction handle.
	 */
	public Transaction fetchAds(String contextOrPlacement, AdFetchListener listener);
	/**
	 * Stop a transaction started at any time.
	 * 
	 * @param request Transaction to cancel.
	 */
	void cancel(Transaction request);
	/**
	 * Send a usage beacon to the network.
	 * 
	 * @param contextUsage updated context and usage information as JSON bytes.
	 * @param listener listener to fire when operation completes.
	 * @return optional transaction handle.
	 */
	public Transaction sendUsage(byte[] contextUsage, UsageListener listener);
}
