package com.brilavex.common.io;

import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class JSR75File implements File
{
	private static final String FILE_PREFIX = "file:///";
	private static final String FILE_DEFAULT_PATH =
		FILE_PREFIX
		+ "store/home/user/_applications/vzw/";

	private String path;

	/**
	 * A relative path such as docs/log.txt is appended to FILE_DEFAULT_PATH. A null path fails the
	 * prefix test, and string concatenation turns it into the text null under the default
	 * directory.
	 */
	public JSR75File(String path)
	{
		// Relative paths are placed under the default directory
		if (path != null && path.startsWith(FILE_PREFIX))
		{
			this.path = path;
		}
		else
		{
			this.path = FILE_DEFAULT_PATH + path;
		}

		// Collapse "/./" segments in the path.
		this.path = Utils.replaceAll(this.path, "/./", "/");
	}

	public String getPath()
	{
		return path;
	}
    
    /**
     * Opens in READ_WRITE mode even for reading. On an IOException from opening or from the stream
     * constructor, the connection is closed and null is returned, so callers must check for null.
     * On success the connection stays open until the returned stream is closed.
     */
    public DataInputStream openInputStream()
    {
        DataInputStream dis = null;
        FileConnection connection = null;
        
        try
        {
            connection =
                (FileConnection)Connector.open(path,Connector.READ_WRITE);
            dis = new CloseableDataInputStream(connection);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            close(connection);
        }
        
        return dis;
    }

    /**
     * Follows the same pattern as openInputStream, except that append goes to
     * CloseableDataOutputStream, which picks the start offset and may truncate. Unlike write, this
     * method does not create a missing file.
     */
    public DataOutputStream openOutputStream(boolean append)
    {
        DataOutputStream dos = null;
        FileConnection connection = null;

        try
        {
            connection =
                (FileConnection)Connector.open(path,Connector.READ_WRITE);
            dos = new CloseableDataOutputStream(connection,append);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
			close(connection);
        }
        
        return dos;
    }

	/**
	 * Opens a connection, creates the file if it is missing, writes the whole buffer and closes
	 * the stream, all within one call.
	 */
	public void write(byte[] data, boolean append)
	{
		FileConnection connection = null;
		CloseableDataOutputStream dos = null;

		try
		{
			connection =
				(FileConnection)Connector.open(path,Connector.READ_WRITE);
			if (!connection.exists())
			{
				connection.create();
			}
			dos = new CloseableDataOutputStream(connection,append);
			dos.write(data);
			dos.close();
		}
		catch(IOException ioe)
		{
            // Errors are logged and printed and the method returns normally.
            Logger.info("Failed to write: " + ioe.getMessage());
			ioe.printStackTrace();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			// If the stream was never built, only the connection is closed here. Otherwise the
			// stream's close also closes the connection.
			if (dos == null)
			{
				close(connection);
			}
			else
			{
				dos.close();
			}
		}
	}

    /**
     * The finally block closes the connection even after a return. A non-IO Throwable is printed
     * and falls through to return false.
     */
    public boolean exists()
    {
        FileConnection connection = null;
        
        try
        {
            connection =
                (FileConnection)Connector.open(path,Connector.READ_WRITE);
            return connection.exists();
        }
        catch (IOException e)
        {
            return false;
        }
        catch (Throwable t) {
			t.printStackTrace();
		}
		finally
		{
			close(connection);
		}
		return false;
    }
    
    /**
     * Does nothing: the object holds only its path, and every operation closes the connection it
     * opened.
     */
    public void close()
    {

    }

    /**
     * Package-private and called by JSR75FileProvider.mkdir. Creates the directory only if nothing
     * exists at the path, and ignores IO failures silently.
     */
    void mkdir()
    {
        FileConnection connection = null;
        try
        {
            connection =
                (FileConnection)Connector.open(path,Connector.READ_WRITE);
            if(!connection.exists())
            {
                connection.mkdir();
            }
        }
        catch(IOException ioe)
        {
        }
		catch (Throwable t) {
			t.printStackTrace();
		}
        finally
        {
            close(connection);
        }
    }
    
    /**
     * Creates an empty file only when the path is absent, so existing content is left untouched.
     * IO errors are ignored.
     */
    public void createFile()
    {
        FileConnection connection = null;
        try {
            connection =
                (FileConnection)Connector.open(path,Connector.READ_WRITE);
            
            if(!connection.exists())
            {
                connection.create();
            }
        }
        catch(IOException ioe)
        {
        }
		catch (Throwable t) {
			t.printStackTrace();
		}
        finally
        {
            close(connection);
        }
    }
    
    /**
     * Deletes only if the path exists, so deleting a missing path does nothing.
     */
    public void delete()
    {
        FileConnection connection = null;
        try
        {
            connection =
                (FileConnection)Connector.open(path,Connector.READ_WRITE);
            if(connection.exists())
            {
                connection.delete();
            }
        }
        catch(IOException e)
        {
        }
		catch (Throwable t) {
			t.printStackTrace();
		}
        finally
        {
            close(connection);
        }
    }

    /**
     * Any failure, including a path that cannot be opened, reports false.
     */
    public boolean isDirectory()
    {
        FileConnection connection = null;
        try
        {
            connection =
                (FileConnection)Connector.open(path,Connector.READ_WRITE);
            return connection.isDirectory();
        }
        catch(IOException ioe)
        {
            return false;
        }
		catch(Throwable t)
		{
			return false;
		}
        finally
        {
            close(connection);
        }
    }
    
    /**
     * Returns JSR75File children for a directory. It returns an empty array for a non-directory or
     * after any error, and it never returns null.
     */
    public File[] list()
    {
        FileConnection connection = null;
        File[] files = null;
        Enumeration e = null;
        String fileName = null;
        try
        {
            connection =
                (FileConnection)Connector.open(path,Connector.READ_WRITE);
            if(connection.isDirectory())
            {
                e = connection.list();
                Vector fileVector = new Vector();

                //Normalize all the file names to include the path
                while(e.hasMoreElements()) {
                    fileName = (String)e.nextElement();
                    fileName = this.path + fileName;
                    fileVector.addElement(new JSR75File(fileName));
                }

                files = new File[fileVector.size()];
                fileVector.copyInto(files);
                
                return files;
            }
        }
        catch(IOException ioe)
        {
        }
		catch(Throwable t)
		{
			t.printStackTrace();
		}
        finally
        {
            close(connection);
        }
        
        return new File[0];
    }
    
    /**
     * Accepts null and prints and swallows close errors, so it can run in finally blocks without
     * replacing an earlier outcome.
     */
    private void close(FileConnection connection)
    {
        if(connection != null)
        {
            try
            {
                connection.close();
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
			catch(Throwable t)
			{
				t.printStackTrace();
			}
        }
    }

    /**
     * Empties an existing file and returns the offset 0 to write from.
     */
    private static long emptyFile(FileConnection connection) throws IOException
    {
        // Truncating first discards the old content; opening an output stream at offset 0 by
        // itself would only overwrite from the start. A missing file is left alone.
        if(connection.exists())
        {
            connection.truncate(0);
        }
        return 0;
    }

    /**
     * Returns 0 both for an empty file and when the size cannot be read, so 0 does not show that
     * the file exists.
     */
    public long length()
    {
        long l = 0;
        FileConnection connection = null;        
		try
        {
            connection =
                (FileConnection)Connector.open(path,Connector.READ_WRITE);
            l = connection.fileSize();
        }
        catch(IOException ioe)
        {
        }
		catch(Throwable t)
		{
		}
        finally
        {
            close(connection);
        }
        
        return l;
    }
    
    /**
     * Ties the stream to its connection so that closing the stream closes both; the connection
     * close runs in finally even if the stream close fails.
     */
    class CloseableDataInputStream extends DataInputStream
    {
        private FileConnection connection;

        public CloseableDataInputStream(FileConnection connection)
        	throws IOException
        {
            // If the connection's stream cannot be opened, construction fails before the field is
            // set, and openInputStream closes the connection.
            super(connection.openInputStream());
            this.connection = connection;
        }
        
        public void close()
        {
            try
            {
            	super.close();
            }
            catch(IOException ioe)
            {
            }
			catch(Throwable t)
			{
				t.printStackTrace();
			}
            finally
            {
                JSR75File.this.close(this.connection);
            }
        }
    }

	class CloseableDataOutputStream extends DataOutputStream
	{
		private FileConnection connection;

		/**
		 * A 120-byte file opened with append starts writing at offset 120. Without append, or for
		 * an empty file, writing starts at 0, and without append the old content is discarded.
		 */
		public CloseableDataOutputStream(FileConnection
			connection, boolean append) throws IOException
		{
			// fileSize is read before the stream opens. Because emptyFile runs whenever the
			// condition is false, an append to an empty file also goes through it and starts at
			// offset 0.
			super(connection.openOutputStream((append && connection.fileSize() > 0)
				? connection.fileSize() : emptyFile(connection)));
			this.connection = connection;
		}

		/**
		 * Closes the stream, then always closes the connection in finally.
		 */
		public void close()
		{
			try
			{
				super.close();
			}
			catch(IOException ioe)
			{
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			finally
			{
			    JSR75File.this.close(this.connection);
			}
		}
	}
}
