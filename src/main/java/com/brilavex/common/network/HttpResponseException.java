/*
 * Unchecked exception carrying the numeric HTTP status of a failed response, read back through
 * getResponseCode.
 */
package com.brilavex.common.network;

public class HttpResponseException extends RuntimeException {
    private int responseCode;

    public HttpResponseException(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
