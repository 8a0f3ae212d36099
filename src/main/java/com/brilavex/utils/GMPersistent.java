/*
 * Declares how an object writes its state to a DataOutputStream and restores it from a
 * DataInputStream.
 */
package com.brilavex.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface GMPersistent
{
	public void encode(DataOutputStream dos) throws IOException;
	public void decode(DataInputStream dis) throws IOException;
}
