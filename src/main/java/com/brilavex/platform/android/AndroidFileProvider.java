/*
 * Resolves paths against the app's private files directory. A path without a leading "/" gets that
 * directory and a "/" in front, so "cfg.dat" becomes "<filesDir>/cfg.dat"; absolute paths pass
 * through unchanged. createFile and mkdir also create the file or directory on disk.
 */
package com.brilavex.platform.android;

import android.content.Context;

import com.brilavex.common.io.File;
import com.brilavex.common.io.FileProvider;

public class AndroidFileProvider implements FileProvider
{
    private String root;

	public AndroidFileProvider(Context c)
	{
	    root = c.getFilesDir().getAbsolutePath() + "/";
	    
	}

	@Override
	public File getFile(String path)
	{
	    if (!path.startsWith("/"))
	        path = root + path;
	        
		return new AndroidFile( path );
	}

	@Override
	public File createFile(String path)
	{
	    if (!path.startsWith("/"))
	        path = root + path;

		AndroidFile file = new AndroidFile( path );

		file.createFile();
		
		return file;
	}

    @Override
    public File mkdir(String path) {
        
        if (!path.startsWith("/"))
	        path = root + path;
        
        AndroidFile dir = new AndroidFile(path);
        
        dir.mkdir();
        
        return dir;
    }
}
