/*
 * Wraps another HttpConnection and forwards each call to it unchanged, returning its result and
 * letting its IOExceptions pass through. The only state is the wrapped connection, so whatever
 * call order the wrapped object needs also applies here. That covers request setup before response
 * reads, and opening streams before close.
 */
package com.brilavex.platform.android;

import com.brilavex.common.io.HttpConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adapter for {@link HttpConnection} class.
 */
class HttpConnectionAdapter implements HttpConnection {

  // ------------------------------------------
  // Constructor
  // ------------------------------------------
  public HttpConnectionAdapter(HttpConnection hc) {
    // The connection is stored exactly as given and never replaced. A null argument is not
    // rejected here, so every later forwarding call would throw a NullPointerException.
    connection = hc;
  }

  // ------------------------------------------
  // Private Data Members
  // ------------------------------------------

  /** Internal HttpConnection object */
  private HttpConnection connection;

  // ------------------------------------------
  // Method Implementations
  // ------------------------------------------

  public int getHeaderFieldInt(String name, int def) throws IOException {
    // The default is handed through untouched. The wrapped connection decides when it is returned
    // instead of a parsed header value.
    return connection.getHeaderFieldInt(name, def);
  }

  public int getPort() {
    return connection.getPort();
  }

  public int getResponseCode() throws IOException {
    // Reading the response code is forwarded. Any sending of the request or network failure that
    // it triggers happens inside the wrapped connection.
    return connection.getResponseCode();
  }

  public String getFile() {
    return connection.getFile();
  }

  public String getHeaderField(int n) throws IOException {
    return connection.getHeaderField(n);
  }

  public String getHeaderField(String name) throws IOException {
    return connection.getHeaderField(name);
  }

  public String getHeaderFieldKey(int n) throws IOException {
    return connection.getHeaderFieldKey(n);
  }

  public String getHost() {
    return connection.getHost();
  }

  public String getProtocol() {
    return connection.getProtocol();
  }

  public String getQuery() {
    return connection.getQuery();
  }

  public String getRef() {
    return connection.getRef();
  }

  public String getRequestMethod() {
    return connection.getRequestMethod();
  }

  public String getRequestProperty(String key) {
    return connection.getRequestProperty(key);
  }

  public String getResponseMessage() throws IOException {
    return connection.getResponseMessage();
  }

  public String getURL() {
    return connection.getURL();
  }

  public long getDate() throws IOException {
    return connection.getDate();
  }

  public long getExpiration() throws IOException {
    return connection.getExpiration();
  }

  public long getHeaderFieldDate(String name, long def) throws IOException {
    // As with getHeaderFieldInt, the fallback value is passed straight through to the wrapped
    // connection.
    return connection.getHeaderFieldDate(name, def);
  }

  public long getLastModified() throws IOException {
    return connection.getLastModified();
  }

  public void setRequestMethod(String method) throws IOException {
    connection.setRequestMethod(method);
  }

  public void setRequestProperty(String key, String value) throws IOException {
    connection.setRequestProperty(key, value);
  }

  public String getType() {
    return connection.getType();
  }

  public String getEncoding() {
    return connection.getEncoding();
  }

  public long getLength() {
    return connection.getLength();
  }

  /**
   * The streams returned are the wrapped connection's own. Closing them or this adapter acts on
   * the same underlying objects.
   */
  public DataInputStream openDataInputStream() throws IOException {
    return connection.openDataInputStream();
  }

  public InputStream openInputStream() throws IOException {
    return connection.openInputStream();
  }

  public DataOutputStream openDataOutputStream() throws IOException {
    return connection.openDataOutputStream();
  }

  public OutputStream openOutputStream() throws IOException {
    return connection.openOutputStream();
  }

  /**
   * Close is forwarded without setting any flag. Calls made afterwards still reach the wrapped
   * connection, which decides how to react.
   */
  public void close() throws IOException {
    connection.close();
  }

}
