package com.brilavex.network.hornbill;

import java.io.IOException;

/**
 * An error answer from the ALU catalog server: its message and numeric code.
 */
public class ALUClientException extends IOException {
	private final int errorCode;

	public ALUClientException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
