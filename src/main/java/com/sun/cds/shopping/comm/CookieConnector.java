/*
 * Keeps cookies in a caller-owned Vector of Cookie entries that is shared across connections. open
 * sends the stored cookies that match the URL's host, then wraps the connection in
 * HttpCookieConnection. The wrapper's response-stream methods call getCookie, which saves each
 * Set-Cookie header back into the same Vector.
 */
package com.sun.cds.shopping.comm;

import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.utils.PlatformAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class CookieConnector {
    
    private CookieConnector () {
        
    }
    
    /**
     * One cookie's name=value text and the upper-cased host it was received from.
     */
    public static class Cookie {
        
        private String cookie;
        private String domain;
        
        public Cookie(String cookie, String domain) {
            this.cookie = cookie;
            this.domain = domain;
        }
        
        public String getCookie() {
            return cookie;
        }
        
        public void setCookie(String cookie) {
            this.cookie = cookie;
        }
        
        public String getDomain() {
            return domain;
        }
        
        public void setDomain(String domain) {
            this.domain = domain;
        }
    }
    
    public static HttpConnection open(PlatformAdapter adapter, String url, Vector cookieStore) throws IOException {
        HttpConnection c = adapter.open(url);
        addCookie(c, url, cookieStore);
        return new HttpCookieConnection(c, cookieStore);
    }
    
    /**
     * Closes the input stream, then the output stream, then the connection, skipping nulls and
     * swallowing each IOException so the later closes still run.
     */
    public static void close(HttpConnection conn, InputStream is, OutputStream os) {
        if(is != null) {
            try {
                is.close();
            } catch (IOException e) {}
        }
        if(os != null) {
            try {
                os.close();
            } catch (IOException e) {}
        }
        if(conn != null) {
            try {
                conn.close();
            } catch (IOException e) {}
        }
    }
    
    static void getCookie(HttpConnection c, Vector cookieStore) throws IOException {
        try {
            for(int k = 0; ; k++) {
                // The walk stops only when both key and value are null, so an entry with a null
                // key but a value does not end it.
                if( c.getHeaderFieldKey(k) == null && c.getHeaderField(k) == null) { break; }
                String key =  c.getHeaderFieldKey(k);
                String value =  c.getHeaderField(k);
                if(key != null && key.equalsIgnoreCase("set-cookie")) {
                    int j = value.indexOf(";");
                    // Drops attributes after the first semicolon: "id=7; Path=/" is stored as
                    // "id=7".
                    String cValue = j == -1 ? value : value.substring(0, j);
                    String dValue = c.getHost();
                    if(dValue != null) {
                        dValue = dValue.toUpperCase();
                        // A value without '=' makes substring throw; the catch below swallows it
                        // and ends the walk, so later headers are not read.
                        String cookieName = cValue.substring(0, cValue.indexOf("="));
                        // replace an existing cookie with the same name for this host
                        for(int i = 0; i < cookieStore.size(); i++) {
                            Cookie tmpC = (Cookie)cookieStore.elementAt(i);
                            if(tmpC.getCookie().startsWith(cookieName + "=") && tmpC.getDomain().equals(dValue)) {
                                cookieStore.removeElementAt(i);
                                break;
                            }
                        }
                        // The new cookie is appended after the first same-name entry for this host
                        // has been removed, so repeated headers for one name and host leave one
                        // entry.
                        Cookie cookie = new Cookie(cValue, dValue);
                        cookieStore.addElement(cookie);
                    }
                }
            }
        }
        catch(Exception e) {}
        if(cookieStore != null && cookieStore.size() == 0) {
        }
    }
    
    
    
    static void addCookie(HttpConnection c, String url, Vector cookieStore)throws IOException {
        // host part starts after the "://" that ends the scheme prefix
        int start = url.indexOf ("://");
        start = start == -1 ? 7 : start + 3;
        int indexSlash = url.indexOf ("/", start);
        int indexColon = url.indexOf (":", start);
        String domain = null;
        if (indexSlash == -1 && indexColon == -1) {
            domain = url.substring(start, url.length ());
        } else if (indexSlash == -1) {
            domain = url.substring (start, indexColon);
        } else if (indexColon == -1) {
            domain = url.substring (start, indexSlash);
        } else if (indexSlash < indexColon) {
            domain = url.substring (start, indexSlash);
        } else {
            domain = url.substring (start, indexColon);
        }
        domain = domain.toUpperCase();
        StringBuffer buff = new StringBuffer();
        for(int i = 0; i < cookieStore.size(); i++) {
            Cookie cookieFound = (Cookie)cookieStore.elementAt(i);
            String cookie = cookieFound.getCookie();
            String cookieDomain = cookieFound.getDomain();
            // Host "A.B.C" takes cookies stored for "A.B.C" or "B.C" but not for "XB.C";
            // upper-casing both sides makes the match ignore case.
            if(domain.equals(cookieDomain) || domain.endsWith("." + cookieDomain)) {
                buff.append(cookie);
                buff.append("; ");
            }
        }
        String cookieStr = buff.toString();
        // Two matches give "x=1; y=2; ", and with no match no cookie header is set.
        if(cookieStr != null && !cookieStr.equals("")) {
            c.setRequestProperty ("cookie", cookieStr);
        }
        
    }
    
    public static void removeCookies (Vector cookieStore) {
    	cookieStore.removeAllElements();
    }
}
