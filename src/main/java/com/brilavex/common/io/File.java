/*
 * Platform-neutral file handle offering existence and type checks, creation, deletion, listing,
 * whole-buffer writes, stream access and size, keyed by a full path.
 */
package com.brilavex.common.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface File
{
    void write(byte[] data, boolean append);
    
    void close();
    
    boolean isDirectory();
    
    boolean exists();
    
    void delete();
    
    void createFile();
    
    File[] list();
    
    DataInputStream openInputStream();
    
    DataOutputStream openOutputStream(boolean append);
    
    long length();
    
    /**
     * Full path of the file.
     */
    String getPath();
}
