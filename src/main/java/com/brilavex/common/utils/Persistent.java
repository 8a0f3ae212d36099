package com.brilavex.common.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * decode must read fields in the same order and with the same types that encode writes them.
 */
public interface Persistent {
	/**
	 * version of the encoded data
	 * @return the data version
	 */
	public int getDataVersion();
	
	/**
	 * encode data into a local stream
	 * @throws IOException
	 */
	public void encode(DataOutputStream dos) throws IOException;
	
	/**
	 * decode stream to fill data
	 * @param dis data input stream
	 * @throws IOException
	 */
	public void decode(DataInputStream dis) throws IOException;
}
