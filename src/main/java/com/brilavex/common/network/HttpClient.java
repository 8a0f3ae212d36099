/*
 * Performs blocking HTTP POST and GET requests through the platform adapter and collects each
 * response body into a byte array. doPost streams the request body byte by byte, requires a 200
 * status and reads the reply until EOFException, closing streams in nested finally blocks.
 * cancel() sets a volatile flag that doPost checks only before connecting and before reading.
 * doGet returns null instead of throwing on most failures and records the status code in httpRC.
 * The data, httpRC and contentLength fields belong to the instance, so concurrent requests on one
 * client would share them.
 */
package com.brilavex.common.network;

import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.PlatformAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpClient {
	
	private static final int BYTE_CHUNK = 512;
    private byte[] data = null;
    private int httpRC = 0;
    /**
     * Incremented for every byte read by doPost or doGet and never cleared, so it totals the bytes
     * of all requests made by this instance.
     */
    private int contentLength = 0;
    private String url;	
    /**
     * Volatile so that a cancel() from another thread is seen by a running doPost; doPost clears
     * it on entry, so a cancel made before the call has no effect.
     */
    private volatile boolean m_canceled;
    
	public HttpClient()
	{
		super();
	}
	
	public void cancel() {
		m_canceled = true;
	}
	
    public byte[] doPost(String url, ClockworkApplication mid, byte[] postdata) throws Exception
    {
        m_canceled = false;
        HttpConnection c = null;
        OutputStream os = null;
        // Starts as the caller's bytes and is the stream that actually gets sent, so replacing it
        // below changes the request body.
        InputStream is = new ByteArrayInputStream( postdata );
        DataInputStream dis = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dos = null;
       

        try {
        	String emulator =  ClockworkApplication.getApplicationDelegate().getApplicationProperty( "Emulator" );
        	// A missing property makes emulator null, so equals throws and the catch falls back to
        	// normal posting.
        	if(emulator.equals("true")) {
               	String path = "/res/substitute.amr";
               	java.io.InputStream inputStream = this.getClass().getResourceAsStream(path);
               	is = inputStream;
        	}
		} catch (Exception e) {
			// property not available: post the given data
		}
		
           try 
           {
			   // A cancel that arrives during the byte-by-byte write or read loops does not stop
			   // them; only these two checks see it.
			   if(m_canceled != true)
			   {
					PlatformAdapter adapter = ClockworkApplication.getPlatformAdapter();
					c = adapter.open( url, 2, true );
					c.setRequestMethod( "POST" );
					c.setRequestProperty( "Content-Length", Integer.toString( postdata.length ) );
					c.setRequestProperty("Content-Type", "application/octet-stream");                        
							
					// Add x-up-subno
					String subNo = adapter.getSubNo();
					if(subNo != null && subNo.length() > 0){
						c.setRequestProperty("x-up-subno", subNo);
					}                        
							
				  os = c.openOutputStream();
				  // send over ...
				  int b;
				  while( (b = is.read()) != -1 )
					  os.write(b);
			  }
			  if(m_canceled != true)
			  {
				  try
				  {
				  try 
				  {  
						int responseCode = c.getResponseCode();
						// Any status other than 200, for example 302, becomes an IOException that
						// both catches below log and the outer catch turns into a generic
						// Exception.
						if (responseCode != 200 )
						{
							Logger.error("AudioSubmission.receiveResponse: Server returned an error code: " + responseCode);
						  throw new IOException("HTTP response code: " + responseCode);
						  }
							
		                 dis = c.openDataInputStream();
		                 byteArrayOutputStream = new ByteArrayOutputStream();
		                 dos = new DataOutputStream( byteArrayOutputStream );

		               try
						{
		                	// Ends only when readByte throws EOFException at the end of the stream. That
		                	// exception is treated as the normal finish.
		                	while(true)
		                    {
		                		dos.writeByte(dis.readByte());
		                		contentLength++;
		                    }
						}				               	
						catch (EOFException e2) {
							Logger.info("Done Reding from HTTP");						}
				  }
				  catch (Exception e1) {
				    Logger.error( "AudioSubmission.receiveResponse: unexpected error", e1 );
				    // The outer catch below logs this again and rethrows it.
				    throw e1;
				  }
				  finally {
					  // If one close throws, the closes after it are skipped here; the outer
					  // finally tries os, is and c again.
					  try 
					  {
						  Logger.info("Closing Connection");
						  if(dos != null)
						  {
							  dos.close();
						  }
						  if(is != null)
						  {
							  is.close();
						  }
						  if(dis != null)
						  {
							  dis.close();
						  }
						  if(c != null)
						  {
							  c.close();
						  }
						  if(os != null)
						  {
							  os.close();
						  }
					  }
					  catch (Exception e1) {
						  Logger.error("Failed to close IO streams:", e1);
					  }
				  }
				  }
				  catch (Exception e3) {
				    Logger.error( "AudioSubmission.receiveResponse: unexpected error", e3 );
				    throw e3;
				  }
			  	}
			  	// Returns null only when a cancel was seen before reading began; a cancel after
			  	// the read finishes still returns the bytes. Reaching the last return uncancelled
			  	// means the read block ran, so byteArrayOutputStream is set.
			  	if(m_canceled == true && byteArrayOutputStream == null)
			  	{
			  		return null;
			  	}
			  	return byteArrayOutputStream.toByteArray();
		  }
          catch( Exception e )
          {
            Logger.error("HTTP FIAL:" , e);
            // The original exception, including the IOException for an HTTP status, is only
            // logged; callers get this message with no cause attached.
            throw new Exception("Unexpected Error Posting Data");
          }
          finally {
                // os, is and c may already be closed by the inner finally. Errors are ignored here.
                try {
                       Logger.info("Closing Connection2");
                    if(os != null)
                    {
                       os.close();
                    }
                    if(is != null)
                    {
                       is.close();
                    }
                    if(c != null)
                    {
                       c.close();
                    }
                }catch (Exception e) {}
          }
    }

    public byte[] doGet(String url, ClockworkApplication mid)
    {
        
        HttpConnection c = null;
        DataInputStream din = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dataStream = null;
        // Cleared on every call, so a failed request returns null rather than an earlier response.
        data=null;
        try
        {
            PlatformAdapter adapter = ClockworkApplication.getPlatformAdapter();
            c = adapter.open( url, 2, true );

            c.setRequestMethod("GET");
            
            // Add x-up-subno
			String subNo = adapter.getSubNo();
			if(subNo != null && subNo.length() > 0){
				c.setRequestProperty("x-up-subno", subNo);
			}
			
            // A status other than 200 skips reading and leaves data null; the code remains in
            // httpRC.
            httpRC=c.getResponseCode();
            if (httpRC == 200)
            {
                din = c.openDataInputStream();
                baos = new ByteArrayOutputStream();
                dataStream = new DataOutputStream(baos);

                // read until the stream signals its end with EOFException
                while (true)
                {
                        dataStream.writeByte(din.readByte());
                        contentLength++;
                }
            }


        }
        catch (EOFException e) {
            // EOFException is the normal end of the 200 path and the only place data is set.
            data = baos.toByteArray();
        }

        catch (IOException ioe) {
            // IOException and IllegalArgumentException are logged and yield null; other runtime
            // exceptions reach the caller after the finally closes the streams.
            Logger.error("Downloader.run: couldn't read from data stream", ioe);
        }
        catch (IllegalArgumentException iae) {
            Logger.error("Downloader.run: invalid URL, exiting", iae);
        }
        finally {
            try
            {
                if (dataStream != null) dataStream.close();
                if (din != null) din.close();
                if (c != null) c.close();
            }
            catch (IOException ioe)
            {
                Logger.error("Problem while closing" , ioe);
            }
        }
        return data;
    }
}
