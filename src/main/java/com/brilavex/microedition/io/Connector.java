package com.brilavex.microedition.io;

import com.brilavex.microedition.io.file.FileConnectionImpl;

import java.io.IOException;

/**
 * Opens an HTTP connection for names starting with "http" and a file
 * connection for anything else.
 * 
 */
public class Connector {

	private static final String SCHEME_FILE = "file://";
	private static final String SCHEME_HTTP = "http";

	public static Connection open(String name) throws IOException {
		// Mode 2 equals HttpConnection.WRITE.
		return open(name, 2);
	}

	// The given mode is ignored; connections are always opened with mode 2.
	public static Connection open(String name, int mode) throws IOException {
		return open(name, 2, false);
	}

	public static Connection open(String name, int mode, boolean timeouts) throws IOException {
		Connection c = null;
		if (name == null) {
			throw new IllegalArgumentException("Illegal name");
		}

		if (name.startsWith(SCHEME_HTTP))
			c = new HttpConnectionImpl(name, mode, timeouts);
		else if (name.startsWith(SCHEME_FILE)) {
			String path = name.substring(SCHEME_FILE.length());
			c = new FileConnectionImpl(name, mode, timeouts);
		}
		else {
			c = new FileConnectionImpl(name, mode, timeouts);
		}
		return c;

	}

}
