package com.brilavex.network.hornbill;

import com.sun.cds.shopping.proxy.data.ContentPreview;

/**
 * Array order follows the previewTypes array passed to getPreviews.
 */
public interface ODPPreviewListener extends ODPListener {
	/**
	 * an array of previews.  index specified in request;
	 */
	void previewsReceived(ContentPreview[] previews);
}
