/*
 * Unchecked wrapper keeping only the cause's message; the cause must not be null.
 */
package com.brilavex.common.network;

public class NetworkIOException extends RuntimeException {
    public NetworkIOException(Throwable cause) {
        super(cause.getMessage());
    }
}
