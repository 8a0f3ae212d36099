package com.sun.cds.shopping.proxy.data;

/**
 * Icons for a list of content ids, and the ads to show with them.
 */
public class IconsAndAdsResponse {
	private byte[][] icons;
	private ContentPreview[] ads;

	public byte[][] getIcons() {
		return icons;
	}

	public void setIcons(byte[][] icons) {
		this.icons = icons;
	}

	public ContentPreview[] getAds() {
		return ads;
	}

	public void setAds(ContentPreview[] ads) {
		this.ads = ads;
	}
}
