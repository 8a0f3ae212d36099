package com.brilavex.network.hornbill;

import com.brilavex.app.hornbill.model.AdvertisementSet;

/**
 * Receives fetched ads; failures arrive through the inherited error method.
 */
public interface AdFetchListener extends AdListener {
	/**
	 * Called to indicate that ads have been retrieved.
	 * 
	 * @param ads ads set from the ad network.
	 */
	void adsRetrieved(AdvertisementSet ads);
}
