/*
 * Stand-in for JSR 120 (Wireless Messaging API), which no registry serves: the J2ME version's
 * SMS reader compiles against these members; a phone supplies the real connection.
 */
package javax.wireless.messaging;

public interface Message {
}
