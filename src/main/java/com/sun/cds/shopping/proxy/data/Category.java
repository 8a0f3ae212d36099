/*
 * Holds one catalog category. Every field is public and also has a setter, but only the content
 * count, id and name have getters, so the other fields are read straight from the object.
 */
package com.sun.cds.shopping.proxy.data;

/**
 * A catalog category as the CDS proxy sends it.
 */
public class Category {
	public int contentCount;
	public String desc;
	public int id;
	public boolean isLeaf;
	public String name;
	public String iconUrl;
	public String bannerUrl;
	public String keyword;
	/**
	 * The setters store the array they are given, not a copy, so icon and banner share their bytes
	 * with the caller. They are set apart from iconUrl and bannerUrl.
	 */
	public byte[] icon;
	public byte[] banner;

	public int getContentCount() {
		return contentCount;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setContentCount(int contentCount) {
		this.contentCount = contentCount;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIsLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	public void setBanner(byte[] banner) {
		this.banner = banner;
	}
}
