package com.sun.cds.shopping.comm;

import java.io.IOException;

/**
 * An error answer from the CDS proxy: its message and error code (e.g. CDS_EX_INVALID_AUTH_KEY).
 */
public class CDSException extends IOException {
	private final String errorCode;

	public CDSException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
