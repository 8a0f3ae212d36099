/*
 * Declares a connection to one URL: accessors for the URL's parts, a request method and properties
 * to set, and the response's status, dates and header fields, read by name or by position. It also
 * gives the content's type, encoding and length, byte or data streams in both directions, and
 * close to release it.
 */
package com.brilavex.common.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's own HTTP connection, which each platform adapter opens and wraps.
 */
public interface HttpConnection {
	String getURL();

	String getProtocol();

	String getHost();

	String getFile();

	String getRef();

	String getQuery();

	int getPort();

	String getRequestMethod();

	/**
	 * The request setters declare IOException just as the response reads do, so a caller must
	 * handle a failure on either side.
	 */
	void setRequestMethod(String method) throws IOException;

	String getRequestProperty(String key);

	void setRequestProperty(String key, String value) throws IOException;

	int getResponseCode() throws IOException;

	String getResponseMessage() throws IOException;

	long getExpiration() throws IOException;

	long getDate() throws IOException;

	long getLastModified() throws IOException;

	String getHeaderField(String name) throws IOException;

	String getHeaderField(int n) throws IOException;

	int getHeaderFieldInt(String name, int def) throws IOException;

	long getHeaderFieldDate(String name, long def) throws IOException;

	String getHeaderFieldKey(int n) throws IOException;

	String getType();

	String getEncoding();

	long getLength();

	/**
	 * Each stream opener can fail with IOException, in plain and Data forms alike.
	 */
	InputStream openInputStream() throws IOException;

	DataInputStream openDataInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;

	DataOutputStream openDataOutputStream() throws IOException;

	void close() throws IOException;
}
