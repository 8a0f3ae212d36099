package com.brilavex.microedition.content;

/**
 * Android's content-handler invocation: the requested URL and the reply data for the invoker.
 */
public class Invocation implements com.brilavex.common.content.Invocation
{
	private final String url;
	private byte[] data;

	public Invocation(String url)
	{
		this.url = url;
	}

	public String getURL()
	{
		return url;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}
}
