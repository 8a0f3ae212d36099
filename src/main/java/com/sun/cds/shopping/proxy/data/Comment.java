/*
 * Holds one comment's fields, written through setters only. The fields are private and there are
 * no getters, so nothing in this class reads them back.
 */
package com.sun.cds.shopping.proxy.data;

/**
 * A user comment on a content item.
 */
public class Comment {
	private long commentId;
	private long resourceClassId;
	private String title;
	private String message;
	private long usefulCount;
	private long nonUsefulCount;
	/**
	 * Both dates are kept as the strings given, with no parsing or check of their form. The two
	 * counts are longs.
	 */
	private String creationDate;
	private String lastModificationDate;

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	public void setResourceClassId(long resourceClassId) {
		this.resourceClassId = resourceClassId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setUsefulCount(long usefulCount) {
		this.usefulCount = usefulCount;
	}

	public void setNonUsefulCount(long nonUsefulCount) {
		this.nonUsefulCount = nonUsefulCount;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public void setLastModificationDate(String lastModificationDate) {
		this.lastModificationDate = lastModificationDate;
	}
}
