/*
 * Stand-in for JSR 120 (Wireless Messaging API), which no registry serves.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	String getPayloadText();
}
