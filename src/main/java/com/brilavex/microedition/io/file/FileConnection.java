/*
 * Declares the file operations a connection offers beyond its inherited stream and connection
 * contracts: storage and file size queries, creating, deleting and testing the file, directory
 * checks, offset output and directory creation.
 */
package com.brilavex.microedition.io.file;

import com.brilavex.microedition.io.Connection;
import com.brilavex.microedition.io.InputConnection;
import com.brilavex.microedition.io.OutputConnection;

import java.io.IOException;
import java.io.OutputStream;

public interface FileConnection extends Connection, OutputConnection,
		InputConnection {
	public long availableSize();

	public void create() throws IOException;

	public boolean delete();

	public boolean exists();

	public long fileSize();

	public boolean isDirectory();

	public long totalSize();

	public OutputStream openOutputStream(long offset) throws IOException;

	public boolean mkdir() throws IOException;

}
