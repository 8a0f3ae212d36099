package com.brilavex.microedition.io;

import java.io.IOException;

/**
 * Provides a method of making an HTTP request.
 * <p>
 * This interface defines the requirements for http connections.
 * 
 */
public interface HttpConnection extends Connection, OutputConnection, InputConnection {
	/**
	 * A constant to represent a GET http request method.
	 */
	String GET = "GET";

	/**
	 * A constant to represent a POST http request method.
	 */
	String POST = "POST";

	/**
	 * The HTTP "200 OK" response code.
	 */
	int HTTP_OK = 200;

	/**
	 * Returns the date given by the "date" header field or 0 if it does not
	 * exist.
	 * 
	 * @return the date in milliseconds since January 1, 1970, GMT
	 * 
	 * @throws IOException
	 *             if the connection is closed
	 */
	long getDate() throws IOException;

	/**
	 * Returns the content encoding of the content or null if it is unknown.
	 * 
	 * @return the content encoding
	 */
	String getEncoding();

	/**
	 * Returns the expiration date given by the "expires" header field or 0 if
	 * it does not exist.
	 * 
	 * @return the expiration date in milliseconds since January 1, 1970 GMT
	 * 
	 * @throws IOException
	 *             if the connection is closed
	 */
	long getExpiration() throws IOException;

	/**
	 * Returns the file name independent of the protocol.
	 * 
	 * @return the file name, (everything after the host name and before the
	 *         query string); or null if the file is undefined
	 */
	String getFile();

	/**
	 * Returns the value of the header field at position pos, or null if there
	 * are fewer than pos fields.
	 * 
	 * @param pos
	 *            field position in the response header
	 * 
	 * @return value of header field
	 * 
	 * @throws IOException
	 *             If an I/O error occurs
	 */
	String getHeaderField(int pos) throws IOException;

	/**
	 * Returns the value of the named header field or null if there is no such
	 * field.
	 * 
	 * @param field
	 *            the name of the header field
	 * 
	 * @return the value of the named header field
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	String getHeaderField(String field) throws IOException;

	/**
	 * Returns the value of the named header field, parsed as a date.
	 * 
	 * @param name
	 *            the name of the header field
	 * @param def
	 *            a default value
	 * 
	 * @return the value of the named field, parsed as a date. The result is the
	 *         number of milliseconds since January 1, 1970 GMT represented by
	 *         the named field.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	long getHeaderFieldDate(String name, long def) throws IOException;

	/**
	 * Returns the value of the named field, parsed as a number.
	 * 
	 * @param name
	 *            the name of the field
	 * @param def
	 *            the default if there is no such field or if the value of the
	 *            field does not parse as an integer
	 * 
	 * @return the value of the named field, parsed as an integer. The def value
	 *         is the result if the field is missing or if the value of the
	 *         field cannot be parsed as an integer.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	int getHeaderFieldInt(String name, int def) throws IOException;

	/**
	 * Returns the name of the header field at the given position.
	 * 
	 * @param n
	 *            field number
	 * 
	 * @return name of the header field <br>
	 *         This method can be used in conjunction with the
	 *         getHeaderField(int) method to iterate through all the headers in
	 *         the message.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	String getHeaderFieldKey(int n) throws IOException;

	/**
	 * Returns the host name of the URL.
	 * 
	 * @return the host name of the URL.
	 */
	String getHost();

	/**
	 * Returns the value of the "last-modified" header field, or 0 if the field
	 * doesn't exist.
	 * 
	 * 
	 * @return the last modified date in milliseconds since January 1, 1970 GMT
	 * @throws IOException
	 *             if the connection was already closed
	 */
	long getLastModified() throws IOException;

	/**
	 * Returns the length of the content or -1 if it is unknown.
	 * 
	 * @return the length of the content or -1 if it is unknown
	 */
	long getLength();

	/**
	 * Returns the port number of the URL.
	 * 
	 * @return the port number of the URL.
	 */
	int getPort();

	/**
	 * Returns the protocol of the URL.
	 * 
	 * @return the protocol of the URL.
	 */
	String getProtocol();

	/**
	 * Returns the query string of this HttpConnection, i.e., the part of the
	 * same bookmark URL after the ? symbol and before the optional # symbol.
	 * <p>
	 * For example, given the bookmarked URL:
	 * http://www.host.device/servlet/ContentServlet?page=news#Weather the query
	 * string is page=news.
	 * <p>
	 * The query String must not be encoded; if it is, the effect of using it
	 * within HttpConnection is implementation-specific. Being encoded means
	 * some illegal characters in the Query component have been encoded, as per
	 * RFC 2396.
	 * 
	 * @return the String containing the query string, or null if this URL
	 *         contains none.
	 */
	String getQuery();

	/**
	 * Returns the reference of this HttpConnection, i.e., the part of the
	 * bookmark URL after the # symbol. The reference only refers to a portion
	 * of the content, for example a page of a web book. For example, given the
	 * bookmarked URL: http://www.host.device/javause/bookofbrews#javaprofiles
	 * the ref is javaprofiles.
	 * <p>
	 * The references must not be encoded; if it is, the effect of using it
	 * within HttpConnection is implementation-specific. Being encoded means
	 * some illegal characters in the Query component have been encoded, as per
	 * RFC 2396.
	 * 
	 * @return the String containing the reference, or null if this URL contains
	 *         none.
	 */
	String getRef();

	/**
	 * Returns the value of the URL this URLConnection represents.
	 * 
	 * @return the value of the URL.
	 */
	String getURL();

	/**
	 * Returns the request method of the URL
	 * 
	 * @return the request method of the URL.
	 */
	String getRequestMethod();

	/**
	 * Returns the value of the supplied key of the URL.
	 * 
	 * @param key
	 *            the key to retrive a request propoerty for.
	 * @return the value of the key
	 */

	String getRequestProperty(String key);

	/**
	 * Returns the response code for the URL connection, or -1 if a response
	 * code can not be discerned from the response (i.e. the response is not
	 * valid HTTP).
	 * 
	 * @return the response code
	 * @throws IOException
	 *             if an IO exception occurs after this method call but prior to
	 *             obtaining the response code.
	 */
	int getResponseCode() throws IOException;

	/**
	 * Returns the response message for the URL connection. Returns null if the
	 * response is not valid HTTP.
	 * 
	 * @return the response message. The result is <code>null</code> if no
	 *         response message could be discerned from the response.
	 * @throws IOException
	 *             if an IO exception occurs after this method call but prior to
	 *             obtaining the response message.
	 */
	String getResponseMessage() throws IOException;

	/**
	 * Returns the type of the content of this URL.
	 * 
	 * @return the type of the content of this URL.
	 */

	String getType();

	/**
	 * Sets the request method of the URL
	 * 
	 * @param method
	 *            the request method to be set.
	 */

	void setRequestMethod(String method) throws IOException;

	/**
	 * Sets the value of the supplied key of the URL.
	 * 
	 * @param key
	 *            the key to retrive a request propoerty for.
	 * @param value
	 *            the request property value.
	 * 
	 */
	void setRequestProperty(String key, String value) throws IOException;

	/** Read from a connection */
	int READ = 1;

	/** Write to a connection */
	int WRITE = 2;

	/** Read and write to a connection */
	int READ_WRITE = (READ | WRITE);
}
