/*
 * File provider backed by JSR75File and shared as a lazily created singleton. getFile only wraps
 * the path, while createFile and mkdir also create the entry when it is missing and return the
 * wrapper whether or not creation succeeded.
 */
package com.brilavex.common.io;

public class JSR75FileProvider implements FileProvider
{
    private static JSR75FileProvider instance;
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized JSR75FileProvider getInstance()
    {
        if (instance == null)
        {
            instance = new JSR75FileProvider();
        }
        
        return instance;
    }
    
    public File getFile(String path)
    {
        return new JSR75File(path);
    }
    
    public File createFile(String path)
    {
        JSR75File file = new JSR75File(path);
        file.createFile();
        return file;
    }
    
    public File mkdir(String path)
    {
        JSR75File file = new JSR75File(path);
        file.mkdir();
        return file;
    }
}
