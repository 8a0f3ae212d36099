package com.brilavex.microedition.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>InputConnection</code> interface defines the functionality to
 * open, close, and read from a connection.
 * 
 * 
 */
public interface InputConnection {

    /**
     * The HTTP implementation connects on first call and throws if its mode forbids reading.
     */
    InputStream openInputStream() throws IOException;

    DataInputStream openDataInputStream() throws IOException;
}
