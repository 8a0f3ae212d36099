/*
 * Static helpers that fetch the file provider from the platform adapter on every call and delegate
 * to it, rather than caching the provider at class load as the content and RMS factories do.
 */
package com.brilavex.common.io;

import com.brilavex.common.app.ClockworkApplication;

public class FileFactory
{
    public static File getFile(String path)
    {
        return ClockworkApplication.getPlatformAdapter().getFileProvider()
                                   .getFile(path);
    }
    
    /**
     * Unlike getFile, the provider is asked to create the file at the path.
     */
    public static File createFile(String path)
    {
        return ClockworkApplication.getPlatformAdapter().getFileProvider()
                                   .createFile(path);
    }
    
    public static File mkdir(String path)
    {
        return ClockworkApplication.getPlatformAdapter().getFileProvider()
                                   .mkdir(path);
    }
}
