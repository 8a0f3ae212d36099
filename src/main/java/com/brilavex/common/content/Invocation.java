/*
 * Platform-neutral content request: a URL plus a settable byte payload.
 */
package com.brilavex.common.content;

public interface Invocation
{
    String getURL();
    void setData(byte[] data);
    byte[] getData();
}
