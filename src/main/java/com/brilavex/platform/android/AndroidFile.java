/*
 * Implements the common File interface over a java.io.File at a fixed path. The stream openers
 * return Data streams whose close swallows IOException, and they return null when the file cannot
 * be opened. write opens, writes and closes in one call and drops I/O errors. close does nothing,
 * because no handle is held between calls; each opened stream belongs to its caller.
 */
package com.brilavex.platform.android;

import com.brilavex.common.io.File;
import com.brilavex.common.logger.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidFile implements File
{
	private String path;
	private java.io.File file;
	
	public AndroidFile( String path )
	{
		this.path = path;
		
		file = new java.io.File( path );
	}

    @Override
    public String getPath()
    {
        return path;
    }

	/**
	 * Overrides close so that it no longer throws IOException, letting callers close without a try
	 * block.
	 */
	class CloseableDataInputStream extends DataInputStream
	{
	    private java.io.File file;
	    
	    public CloseableDataInputStream(java.io.File file) throws IOException
	    {
	    	super(new FileInputStream(file));
	    	this.file = file;
	    }
	    
	    @Override
	    public void close()  
	    {
	    	try
	    	{
	    		super.close();
	    	}
	    	catch(IOException e)
	    	{ }
	    }
	}
	
	@Override
	public DataInputStream openInputStream()
	{
		// Remains null when FileInputStream fails, for example on a missing file, so callers must
		// check for null.
		CloseableDataInputStream stream = null;
		
		try
		{
			stream = new CloseableDataInputStream(file);
		}
		catch(IOException e)
		{
		}
		
		return stream;
	}
	
	class CloseableDataOutputStream extends DataOutputStream
	{
	    private java.io.File file;
	    
	    public CloseableDataOutputStream(java.io.File file, boolean append) throws IOException
	    {
	    	// With append true, bytes go after the existing content; with false, the file is
	    	// truncated first.
	    	super(new FileOutputStream(file, append));
	    	this.file = file;
	    }
	    
	    @Override
	    public void close()  
	    {
	    	try
	    	{
	    		super.close();
	    	}
	    	catch(IOException e)
	    	{ }
	    }
	}
	
	@Override
	public DataOutputStream openOutputStream(boolean append)
	{
		CloseableDataOutputStream stream = null;
		
		try
		{
			stream = new CloseableDataOutputStream(file, append);
		}
		catch(IOException e)
		{
		}
		
		return stream;
	}

	@Override
	public void write(byte[] data, boolean append)
	{
	    CloseableDataOutputStream dos = null;
	    
	    try
        {
            dos = new CloseableDataOutputStream(file, append);
            dos.write(data);
        }
        catch(IOException e)
        {
        }
	    finally
	    {
	    	// dos is null only if opening failed; otherwise the stream is closed even when the
	    	// write throws.
	    	if(dos != null)
	    	{
	    		dos.close();
	    	}
	    }
	}

	@Override
	public void close()
	{
		// nada
	}
	
    @Override
    public boolean exists()
    {
        return file.exists();
    }

    @Override
    public long length()
    {
        return file.length();
    }

    @Override
    public void createFile()
    {
        try
        {
            // createNewFile returns false when the file already exists; that case is not logged,
            // only an IOException is.
            file.createNewFile();
        }
        catch(IOException ioe)
        {
            Logger.warn("Failed to create file " + path, ioe );
        }
    }

    @Override
    public void delete()
    {
    	file.delete();
    }

    @Override
    public boolean isDirectory()
    {
    	return file.isDirectory();
    }
    
    public void mkdir()
    {
    	file.mkdir();
    }
    
    @Override
    public com.brilavex.common.io.File[] list()
    {
        String[] list = file.list();
        
        com.brilavex.common.io.File[] ret = null;
        
        // file.list returns null for a non-directory or on an I/O error. Those cases and an empty
        // directory all produce null rather than an empty array.
        if(list == null || list.length == 0)
        {
        	ret = null;
        }
        else
        {
	        ret = new File[list.length];
	
	        for(int i = 0; i < list.length; i++)
	        {
	            // Each child path is the parent path joined with the name, for example "/d" and
	            // "a.txt" give "/d/a.txt".
	            ret[i] = new AndroidFile(new java.io.File(file, list[i]).getPath());
	        }
        }
        
        return ret;
    }
}
