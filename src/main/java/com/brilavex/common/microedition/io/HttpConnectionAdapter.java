/*
 * Wraps a platform javax.microedition.io.HttpConnection behind the application's own
 * HttpConnection interface, passing each call to the wrapped object. The constructor sets the
 * User-Agent header at once, taking it from a static override shared by every adapter or, failing
 * that, from the platform adapter's device info string. Request properties with null values are
 * dropped. Header and stream calls go straight to the wrapped connection, so its usual order
 * applies: set the request method and properties before opening streams or reading the response.
 */
package com.brilavex.common.microedition.io;

import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.logger.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class HttpConnectionAdapter implements HttpConnection {

    /**
     * Shared by all instances and read only in the constructor, so a new value affects adapters
     * built after it is set, not existing ones. Null, an empty string and the literal text "null"
     * all count as unset.
     */
    private static String userAgentOverride = null;

    private final javax.microedition.io.HttpConnection adapted;

    public HttpConnectionAdapter(javax.microedition.io.HttpConnection adapted) {
        this.adapted = adapted;
        String userAgent = userAgentOverride;
        if( userAgent == null || userAgent.equals( "" ) || userAgent.equals( "null" ) )
            userAgent = ClockworkApplication.getPlatformAdapter().getDeviceInfoString();
        // A failure to set the header is only logged, and construction still succeeds.
        try { adapted.setRequestProperty( "User-Agent", userAgent ); } catch(Exception e) {
            Logger.warn("Couldn't set User-Agent to " + userAgent);
        }
    }

    public int getHeaderFieldInt(String name, int def) throws IOException {
        return adapted.getHeaderFieldInt(name, def);
    }

    public int getPort() {
        return adapted.getPort();
    }

    public int getResponseCode() throws IOException {
        return adapted.getResponseCode();
    }

    public String getFile() {
        return adapted.getFile();
    }

    public String getHeaderField(int n) throws IOException {
        return adapted.getHeaderField(n);
    }

    public String getHeaderField(String name) throws IOException {
        return adapted.getHeaderField(name);
    }

    public String getHeaderFieldKey(int n) throws IOException {
        return adapted.getHeaderFieldKey(n);
    }

    public String getHost() {
        return adapted.getHost();
    }

    public String getProtocol() {
        return adapted.getProtocol();
    }

    public String getQuery() {
        return adapted.getQuery();
    }

    public String getRef() {
        return adapted.getRef();
    }

    public String getRequestMethod() {
        return adapted.getRequestMethod();
    }

    public String getRequestProperty(String key) {
        return adapted.getRequestProperty(key);
    }

    public String getResponseMessage() throws IOException {
        return adapted.getResponseMessage();
    }

    public String getURL() {
        return adapted.getURL();
    }

    public long getDate() throws IOException{
        return adapted.getDate();
    }

    public long getExpiration() throws IOException {
        return adapted.getExpiration();
    }

    public long getHeaderFieldDate(String name, long def) throws IOException {
        return adapted.getHeaderFieldDate(name, def);
    }

    public long getLastModified() throws IOException {
        return adapted.getLastModified();
    }

    public void setRequestMethod(String method) throws IOException {
        adapted.setRequestMethod(method);
    }

    public void setRequestProperty(String key, String value) throws IOException {
        // A null value leaves the property unset, without any log entry.
        if (value!= null) {
            try {
                adapted.setRequestProperty(key, value);
            } catch (IllegalArgumentException e) {
                Logger.error("Unable to set property " + key + " to value " + value);
            }
        }
    }

    /**
     * These casts only name supertypes of javax.microedition.io.HttpConnection, which extends
     * ContentConnection and through it the input and output connection types, so they succeed for
     * any wrapped connection that is not null.
     */
    public String getType() {
        return ((ContentConnection) adapted).getType();
    }

    public String getEncoding() {
        return ((ContentConnection) adapted).getEncoding();
    }

    public long getLength() {
        return ((ContentConnection) adapted).getLength();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return ((InputConnection) adapted).openDataInputStream();
    }

    public InputStream openInputStream() throws IOException {
        return ((InputConnection) adapted).openInputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return ((OutputConnection) adapted).openDataOutputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        // Returns the DataOutputStream from the wrapped connection, which the caller uses as a
        // plain OutputStream.
        return ((OutputConnection) adapted).openDataOutputStream();
    }

    public void close() throws IOException {
        ((Connection) adapted).close();
    }

    /**
     * Returns the override exactly as stored, which may be null, empty or "null" even though the
     * constructor ignores those values.
     */
    public static String getUserAgentOverride()
    {
        return userAgentOverride;
    }

    public static void setUserAgentOverride(String userAgentOverride)
    {
        HttpConnectionAdapter.userAgentOverride = userAgentOverride;
    }
}
