/*
 * Adapts a java.net.HttpURLConnection to both HttpConnection interfaces. The constructor opens the
 * URL and sets it up as a POST that sends and receives, and setRequestMethod can change that
 * before connecting. URL parts, headers and response values are direct delegations. The stream
 * openers check the access mode and connect when a stream is first opened, so request properties
 * must be set before then.
 */
package com.brilavex.microedition.io;

import com.brilavex.common.logger.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnectionImpl implements HttpConnection, com.brilavex.common.io.HttpConnection
{

	private static final String LOG_MODULE = "HttpConnectionImpl";
	private static final String LOG_SECTION = "Network";

	private HttpURLConnection httpURLConnection;
	/**
	 * Set by connect and not cleared afterwards, not even by close.
	 */
	private boolean connected;
	/**
	 * Expected to be READ (1), WRITE (2) or READ_WRITE (3), as the stream openers check; any other
	 * value blocks both streams.
	 */
	private int mode;
	private boolean timeout;

	public HttpConnectionImpl(String url) throws IOException
	{
		// The default mode, WRITE, still allows reading, because openInputStream accepts it. No
		// read timeout is set.
		this(url, WRITE, false);
	}

	public HttpConnectionImpl(String url, int mode) throws IOException
	{
		this(url, mode, false);
	}

	public HttpConnectionImpl(String url, int mode, boolean timeouts) throws IOException
	{
		this.mode = mode;
		this.timeout = timeouts;

		// A malformed URL fails here with MalformedURLException, which is an IOException.
		URL theUrl = new URL(url);
		httpURLConnection = (HttpURLConnection) theUrl.openConnection();
		httpURLConnection.setRequestMethod("POST");
		httpURLConnection.setDoOutput(true);
		httpURLConnection.setDoInput(true);

		// Only the read timeout is set, to 60000 ms; connecting uses the platform default.
		if (timeouts)
		{
			Logger.info("Setting time out to 50 secs");
			httpURLConnection.setReadTimeout(60 * 1000);
		}


		connected = false;
	}

	@Override
	public String getURL()
	{
		return httpURLConnection.getURL().toString();
	}

	@Override
	public String getProtocol()
	{
		return httpURLConnection.getURL().getProtocol();
	}

	@Override
	public String getHost()
	{
		return httpURLConnection.getURL().getHost();
	}

	@Override
	public String getFile()
	{
		return httpURLConnection.getURL().getFile();
	}

	@Override
	public String getRef()
	{
		return httpURLConnection.getURL().getRef();
	}

	@Override
	public String getQuery()
	{
		return httpURLConnection.getURL().getQuery();
	}

	@Override
	public int getPort()
	{
		// Returns -1 when the URL names no explicit port.
		return httpURLConnection.getURL().getPort();
	}

	@Override
	public String getRequestMethod()
	{
		return httpURLConnection.getRequestMethod();
	}

	@Override
	public void setRequestMethod(String method) throws IOException
	{
		httpURLConnection.setRequestMethod(method);
	}

	@Override
	public void setRequestProperty(String key, String value) throws IOException
	{
		httpURLConnection.setRequestProperty(key, value);
	}

	@Override
	public String getRequestProperty(String key)
	{
		return httpURLConnection.getRequestProperty(key);
	}

	@Override
	public int getResponseCode() throws IOException
	{
		return httpURLConnection.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException
	{
		return httpURLConnection.getResponseMessage();
	}

	@Override
	public long getExpiration() throws IOException
	{
		return httpURLConnection.getExpiration();
	}

	@Override
	public long getDate() throws IOException
	{
		return httpURLConnection.getDate();
	}

	@Override
	public long getLastModified() throws IOException
	{
		return httpURLConnection.getLastModified();
	}

	@Override
	public String getHeaderField(String key) throws IOException
	{
		return httpURLConnection.getHeaderField(key);
	}

	@Override
	public int getHeaderFieldInt(String key, int def) throws IOException
	{
		return httpURLConnection.getHeaderFieldInt(key, def);
	}

	@Override
	public long getHeaderFieldDate(String name, long def) throws IOException
	{
		return httpURLConnection.getHeaderFieldDate(name, def);
	}

	@Override
	public String getHeaderField(int n) throws IOException
	{
		return httpURLConnection.getHeaderField(n);
	}

	@Override
	public String getHeaderFieldKey(int n) throws IOException
	{
		return httpURLConnection.getHeaderFieldKey(n);
	}

	@Override
	public String getEncoding()
	{
		return httpURLConnection.getContentEncoding();
	}

	@Override
	public long getLength()
	{
		// The content length is an int widened to long, and is -1 when unknown.
		return httpURLConnection.getContentLength();
	}

	@Override
	public String getType()
	{
		return httpURLConnection.getContentType();
	}

	@Override
	public DataOutputStream openDataOutputStream() throws IOException
	{
		return new DataOutputStream(openOutputStream());
	}

	@Override
	public OutputStream openOutputStream() throws IOException
	{
		// READ alone (1) is refused here; WRITE (2) and READ_WRITE (3) pass.
		if( mode != READ_WRITE && mode != WRITE)
			throw new IOException("No write permissions");

		// The first stream opened triggers connect; after that, either opener skips it.
		if (!connected)
			connect();

		return httpURLConnection.getOutputStream();
	}

	@Override
	public DataInputStream openDataInputStream() throws IOException
	{
		return new DataInputStream(openInputStream());
	}

	@Override
	public InputStream openInputStream() throws IOException
	{
		// Mode 2 is the default for all connections and must allow reading.
		if( mode != READ && mode != WRITE && mode != READ_WRITE)
			throw new IOException("No read permissions");

		if (!connected)
			connect();
		return httpURLConnection.getInputStream();
	}

	@Override
	public void close() throws IOException
	{
		// Releases the wrapped connection. connected stays true, so later stream calls on this
		// object do not call connect again.
		httpURLConnection.disconnect();
	}

	private void connect () throws IOException
	{
		// The flag is set only after connect returns, so a failed connect leaves it false and the
		// next stream call tries again.
		httpURLConnection.connect();
		connected = true;
	}

}
