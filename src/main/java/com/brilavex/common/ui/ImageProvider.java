package com.brilavex.common.ui;

/**
 * Supplies imagery to an ImageCallback on request.
 */
public interface ImageProvider {
	public void requestImage(String url, ImageCallback callback);
	/**
	 * Takes the same url and callback pair passed to requestImage.
	 */
	public void cancelRequest(String url, ImageCallback callback);
}
