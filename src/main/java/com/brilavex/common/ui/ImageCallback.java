package com.brilavex.common.ui;

import com.brilavex.common.graphics.GImage;

/**
 * Receives imagery requested from an ImageProvider.
 */
public interface ImageCallback {
	/**
	 * Delivers imagery for url together with its lookupID.
	 */
	public void imageAvailable(String url, GImage image, long lookupID);
}
