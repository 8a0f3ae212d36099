package com.brilavex.microedition.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The <code>OutputConnection</code> interface defines the functionality to
 * open and close connections and write to connections.
 * 
 * 
 */
public interface OutputConnection {

    /**
     * The HTTP implementation connects on first call and throws if its mode forbids writing.
     */
    OutputStream openOutputStream() throws IOException;

    DataOutputStream openDataOutputStream() throws IOException;

}
