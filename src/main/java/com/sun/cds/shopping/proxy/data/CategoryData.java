package com.sun.cds.shopping.proxy.data;

/**
 * A page of a category: its sub-categories, its content, and where the page starts in the total.
 */
public class CategoryData {
	private Category[] subCats;
	private PartialContentResponse[] content;
	private int start;
	private int total;

	public Category[] getSubCats() {
		return subCats;
	}

	public void setSubCats(Category[] subCats) {
		this.subCats = subCats;
	}

	public PartialContentResponse[] getContent() {
		return content;
	}

	public void setContent(PartialContentResponse[] content) {
		this.content = content;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
