/*
 * Stand-in for JSR 211 (Content Handler API), which no registry serves.
 */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
	public static final int NO_REGISTERED_HANDLER = 1;

	private final int reason;

	public ContentHandlerException(String message, int reason) {
		super(message);
		this.reason = reason;
	}

	public int getErrorCode() {
		return reason;
	}
}
