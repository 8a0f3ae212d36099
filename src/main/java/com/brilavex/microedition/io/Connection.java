package com.brilavex.microedition.io;

import java.io.IOException;

/**
 * This interface is the root of the generic connection framework. All generic
 * connections must extend this interface.
 * 
 */
public interface Connection {
	/**
	 * Closes the connection.
	 * 
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	void close() throws IOException;
}
