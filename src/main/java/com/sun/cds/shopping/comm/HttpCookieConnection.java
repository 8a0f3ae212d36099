/*
 * Wraps an HttpConnection so each call passes straight through, with one exception. Opening a
 * response input stream first requires status 200, then saves the response's Set-Cookie headers
 * into the shared cookie Vector through CookieConnector.getCookie.
 */
package com.sun.cds.shopping.comm;

import com.brilavex.common.io.HttpConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class HttpCookieConnection implements HttpConnection {
    /**
     * The same Vector that was given to CookieConnector.open, so cookies saved here are sent by
     * later connections opened with it.
     */
    public Vector cookieStore = null;
    private HttpConnection c;
    
    public HttpCookieConnection(HttpConnection c, Vector cookieStore) {
        this.c = c;
        this.cookieStore = cookieStore;
    }
    
    /**
     * Returns the Vector itself, so changes the caller makes affect this connection's cookie
     * store.
     */
    public Vector getCookieStore() {
        return cookieStore;
    }
    
    /**
     * From here down to close, each method only delegates to the wrapped connection.
     */
    public String getURL() {return c.getURL();}
    
    public String getProtocol() {return c.getProtocol();}
    
    public String getHost() {return c.getHost();}
    
    public String getFile() {return c.getFile();}
    
    public String getRef() {return c.getRef();}
    
    public String getQuery() {return c.getQuery();}
    
    public int getPort() {return c.getPort();}
    
    public String getRequestMethod() {return c.getRequestMethod();}
    
    public void setRequestMethod(String method) throws IOException {c.setRequestMethod(method);}
    
    public String getRequestProperty(String key) {return c.getRequestProperty(key);}
    
    public void setRequestProperty(String key, String value) throws IOException {c.setRequestProperty(key, value);}
    
    public int getResponseCode() throws IOException {return c.getResponseCode();}
    
    public String getResponseMessage() throws IOException {return c.getResponseMessage();}
    
    public long getExpiration() throws IOException {return c.getExpiration();}
    
    public long getDate() throws IOException {return c.getDate();}
    
    public long getLastModified() throws IOException {return c.getLastModified();}
    
    public String getHeaderField(String name) throws IOException {return c.getHeaderField(name);}
    
    public int getHeaderFieldInt(String name, int def) throws IOException {return c.getHeaderFieldInt(name, def);}
    
    public long getHeaderFieldDate(String name, long def) throws IOException {return c.getHeaderFieldDate(name, def);}
    
    public String getHeaderField(int n) throws IOException {return c.getHeaderField(n);}
    
    public String getHeaderFieldKey(int n) throws IOException {return c.getHeaderFieldKey(n);}
    
    public String getType() {return c.getType();}
    
    public String getEncoding() {return c.getEncoding();}
    
    public long getLength() {return c.getLength();}
    
    public void close() throws IOException {c.close();}
    
    /**
     * The status check comes first, so on a non-200 response an IOException is thrown, no cookies
     * are saved and no stream is opened.
     */
    public InputStream openInputStream() throws IOException {checkResponseCode(); CookieConnector.getCookie(c, cookieStore); return c.openInputStream();}
    
    /**
     * Same order as openInputStream: status check, then cookie capture, then the stream.
     */
    public DataInputStream openDataInputStream() throws IOException {checkResponseCode(); CookieConnector.getCookie(c, cookieStore); return c.openDataInputStream();}
    
    /**
     * Output streams get neither the status check nor cookie capture.
     */
    public OutputStream openOutputStream() throws IOException {return c.openOutputStream();}
    
    public DataOutputStream openDataOutputStream() throws IOException {return c.openDataOutputStream();}

    /**
     * Any status other than exactly 200 fails, including other 2xx codes and redirects; a 404
     * gives a message of "404; " followed by the server's response message.
     */
    private void checkResponseCode() throws IOException {
        int code = c.getResponseCode();
        if(code != 200) {
            throw new IOException(code+"; "+c.getResponseMessage());
        }
    }
}
