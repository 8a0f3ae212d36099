/*
 * Stand-in for JSR 120 (Wireless Messaging API), which no registry serves.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	Message receive() throws IOException;
}
