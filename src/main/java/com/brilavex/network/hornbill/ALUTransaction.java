package com.brilavex.network.hornbill;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.io.File;
import com.brilavex.common.io.FileFactory;
import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.network.HttpResponseException;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.network.TransactionListener;
import com.brilavex.common.network.TransactionPool;
import com.brilavex.common.network.TxCancelException;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Transaction that sends JSON POST requests and does resumable file downloads.
 */
public class ALUTransaction extends Transaction {

	/**
	 * Static, so one lock is shared by every instance. Only one file download runs at a time, and
	 * it holds the lock for the whole download.
	 */
	private static Object downloadMutex = new Object();	
	/**
	 * Static and shared by all transactions. Each session capture clears and rewrites this one
	 * buffer, and every POST reads it for the Cookie header.
	 */
	public static StringBuffer sessionID = new StringBuffer();
	/**
	 * Set by cancel() on another thread and polled during the attempt and inside the read loop, so
	 * it must stay volatile.
	 */
	protected volatile boolean canceled;
	protected InputStream is = null;
	protected OutputStream os = null;
	private HttpConnection connection;

	
	/**
	 * Percentage of contentSize already on disk. For example, 40000 of 100000 bytes gives 40.0.
	 */
	private volatile float downloadProgress;
	private OutputStream fileOutStream;
	private long contentSize;
	/**
	 * Bytes already in the response file plus bytes written in this attempt. It is also the start
	 * of the Range request.
	 */
	private volatile long offset;
	
	

    private PlatformAdapter adapter;
	/**
	 * Create a transaction with the given parameters.
	 *
	 * @param url the URL of the resource to reutrn.
	 * @param listener the listener to notify when the transaction completes
	 * (or errors out).
	 * @param listenerData an optional object to attach to the transaction
	 * to be related back to the listener when the transaction completes
	 * (or errors out).  The transaction does not process this object.
	 * @param pool a pool of transactions of which this transaction is
	 * a member.
	 * @param requestMethod the HTTP request method, "GET" or "POST".
	 * @param postBody the body of the HTTP POST request.  Only applicable
	 * for a transactoin initialized with requestMethod "POST".
	 * @param adapter the platform adapter used to open download connections.
	 */
	public ALUTransaction(String url, 
							TransactionListener listener,
							Object listenerData, 
							TransactionPool pool, String requestMethod, 
							byte[] postBody, PlatformAdapter adapter) {
		super(url, listener, listenerData, pool, requestMethod, postBody);
		this.adapter = adapter;
	}
	
	/**
	 * size is the expected full file length. It is the divisor for every progress value, so pass
	 * the whole size, not the remaining part.
	 */
	public ALUTransaction(String url, 
			TransactionListener listener,
			Object listenerData, 
			TransactionPool pool, String requestMethod, 
			byte[] postBody, Hashtable requestHeaders, long[] retries,
			String writeResponseToFile, PlatformAdapter adapter, long size) {
		super(url, listener, listenerData, pool, requestMethod, postBody, requestHeaders, retries, writeResponseToFile);
		Logger.info(" Content size" + size );
		this.setContentSize(size);
		this.adapter = adapter;
	}	
	
	public StringBuffer getSessionId(){
		return sessionID;
	}

	/**
	 * Clears the buffer, then walks header keys from index 1 until the first null key. For each
	 * key containing JSESSIONID or Set-Cookie it appends the part before the first ";". For
	 * example, "JSESSIONID=abc; Path=/" adds "JSESSIONID=abc". Several matches are appended back
	 * to back. A value lacking ";" or "=" throws; that is logged and the buffer keeps what was
	 * appended before it.
	 */
	public void setSessionId(HttpConnection httpConnection)
	{
		try{
			sessionID.delete(0, sessionID.length());
			for (int i=1; ; i++) 
			{
				String headerName = httpConnection.getHeaderFieldKey(i);
				if(headerName == null) break;			
				
			    if((headerName.indexOf("JSESSIONID") != -1) || (headerName.indexOf("Set-Cookie") != -1)){
				    String session = httpConnection.getHeaderField(i).substring(0, httpConnection.getHeaderField(i).indexOf(";"));					
					String sessionName = session.substring(0, session.indexOf("="));
					String sessionValue = session.substring(session.indexOf("=") + 1, session.length());				
					sessionID.append(sessionName).append("=").append(sessionValue);				
				}

			}
		}catch(Exception e){
			HLogger.info("Exception parsing Header for SessionId "+e.getMessage());
		}
	}

	/**
	 * Releases streams and connections before the base cancel handling runs.
	 */
	protected void doCanceled(){
		HLogger.info("Trans: Cancelling thread");
		clean();
		super.doCanceled();
	}
	
	
	public float getProgress(){
		return downloadProgress;
	}
	
	
	/**
	 * Flushes the partial file first, so bytes already written stay on disk for a later Range
	 * resume. A flush failure is only printed, and the closes still run.
	 */
	private void clean(){
		try {
			if(fileOutStream != null) {
				fileOutStream.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
		HLogger.info("Closing inputStream " + is);
		Utils.close(is);
		Utils.close(os);
		Utils.close(httpConnection);
		Utils.close(connection);
	}
	
	
	/**
	 * If no attempt is running, none will see the flag, so cleanup and pool completion happen
	 * here. A running attempt sees canceled and stops on its own.
	 */
	public synchronized void cancel(){
		HLogger.info("Calling cancel Transaction in " + this.getClass());
		canceled = true;
		if (!running) {
			doCanceled();
			pool.transactionComplete(this);
		}
		/** invoke base interrupt **/
		super.cancel();
		
	}	
	
	/** 
	 * Attempts an HTTP POST transaction, or a resumable HTTP GET download
	 * into the response file.
	 * 
	 * @return true if the transaction succeeded.  False otherwise. If the
	 * transaction failed, the system will try again after a delay until
	 * the retry intervals have passed.
	 */
	protected boolean makeAttempt() throws IOException, TxCancelException {


		// Open failures are logged and rethrown unchanged to the caller of makeAttempt.
		try{
			httpConnection = ClockworkApplication.getApplicationDelegate().getPlatformAdapter()
					.open(this.url, 2, true);
		}catch(IOException e){
			HLogger.info("Exception thrown"+e.getMessage());
			throw e;

		}
		/** If the transaction was canceled before it started go no further. **/
		if (canceled) return false;

		httpConnection.setRequestMethod(this.requestMethod);
		
        // Only a POST with a body or a GET with a response file sends anything. Any other
        // combination falls through and returns true.
        if ("POST".equals(requestMethod) && postBody != null) {
            httpConnection.setRequestProperty("Content-Length",Integer.toString(postBody.length));
            httpConnection.setRequestProperty("Content-Type", "application/json");
            String userAgent = Preferences.getInstance().getUserAgentOverride();
            // Null, empty and the literal text "null" all count as no override.
            if((userAgent == null) ||(userAgent.equals("")) || (userAgent.equals("null"))){
            	userAgent = HornbillApplication.getPlatformAdapter().getDeviceInfoString();
            }
            HLogger.info("User Agent: " +userAgent);
            httpConnection.setRequestProperty("x-odp-version", HornbillDeviceConfiguration.getAppVersion());
            HLogger.info("x-odp-version" + HornbillDeviceConfiguration.getAppVersion());
  
            httpConnection.setRequestProperty("User-Agent", userAgent);  
            // Only "es" and "es-US" get the Spanish header; every other locale gets "en".
            if ((Preferences.getInstance().getLocale().equals("es"))
    				|| (Preferences.getInstance().getLocale().equals("es-US"))) {
    			httpConnection.setRequestProperty("x-locale", "es");
    		} else {
    			httpConnection.setRequestProperty("x-locale", "en");
    		}
            
            if(ALUODPClient.getAuthenticationKey() != null){
            	httpConnection.setRequestProperty("x-auth-key", ALUODPClient.getAuthenticationKey());
            }
            
            HLogger.info("Reauthenticated: "+ALUODPClient.reAuthenticated);
            HLogger.info("SessionID present: "+(getSessionId().length() != 0));

            // After reauthentication the stored cookie is not sent, so the old session is not
            // reused.
            if((getSessionId() != null) && (getSessionId().length() !=0) && (ALUODPClient.reAuthenticated == false)){
            	HLogger.info(" Session ID: set");
				httpConnection.setRequestProperty("Cookie", getSessionId().toString());
			}
            HLogger.info("POST body: " + postBody.length + " bytes");

			if(requestHeaders != null) {
				Enumeration properties = requestHeaders.keys();
	            while (properties.hasMoreElements()) {   
	                String property = (String) properties.nextElement();
	                httpConnection.setRequestProperty(property, (String)requestHeaders.get(property));			
	            }
			}

    		OutputStream os = httpConnection.openOutputStream();
    		try {
        		os.write(postBody);
				os.flush();
    		} finally {
				os.close();
    		}

	            
			
			// Captures the session from this response when none is stored or after
			// reauthentication.
			if((getSessionId() == null) ||(getSessionId().length() == 0)|| ALUODPClient.reAuthenticated){
				Logger.info("Setting session id");
				this.setSessionId(httpConnection);

			}

			/** Send the request and read the response code. **/
			int httpRC = httpConnection.getResponseCode();

			/** Count this attempt, successful or not. **/
			TransactionPool.totalTransactions++;
			/** If the transsaction was canceled before it finished, go no further. **/
			if (canceled) return false;

			/** Process the result. **/
			switch (httpRC){

			/** We got content! **/
			case 200:
				// A 200 counts as success even when the body is null or empty; that case is only
				// logged.
				data = processSuccess();
				if((data == null) ||(data.length == 0)){
					Logger.info("Null data");
				}
				break;
			default:
				/** Not what we were looking for. **/
				throw new HttpResponseException (httpRC);
			}
        } else if ("GET".equals(requestMethod) && writeResponseToFile != null) {
        	// Every other instance waits here until this download finishes, including its network
        	// reads.
        	synchronized (downloadMutex) {
        		// Append to whatever part of the file was already downloaded
        		File responseFile = FileFactory.createFile(writeResponseToFile);
        		// Opened in append mode, so a retry continues after the bytes already saved.
        		fileOutStream = responseFile.openOutputStream(true);
        		if (fileOutStream == null) {
        			throw new IOException("Couldn't open file " + responseFile.getPath());
        		}
        		// Resume point is the current file length. A contentSize of 0 makes this float
        		// division give NaN or Infinity rather than throw.
        		offset = responseFile.length();
        		downloadProgress = ((float)offset / (float)(getContentSize())) * 100f;
        		Logger.info("pre-download Progress: " + downloadProgress + "%");
        		Logger.info("offset is: " + offset);
        		try {
        			connection = adapter.open(url, 2, true);
        		} catch (IOException e) {
        			Utils.close(fileOutStream);
        			throw e;
        		}
        		// Resume the download from the current offset
        		connection.setRequestProperty("Range", "bytes=" + offset + "-");
        		// IOException and TxCancelException propagate. Any other exception is only
        		// printed, and the attempt still returns true.
        		try {
        			processFileDownloadSuccess();
        			Logger.info("ALUTransaction.processFileDownloadSuccess(): file size: " + responseFile.length());
        		} catch (IOException e) {
        			throw e;
        		} catch (TxCancelException te) {
        			throw te;
        		} catch (Exception e) {
        			e.printStackTrace();
        		} finally {
        			Utils.close(connection);
        		}
        	}
        }
		return true;
		

	}
	
	
    public long getContentSize() {
		return contentSize;
	}

	public void setContentSize(long contentSize) {
		this.contentSize = contentSize;
	}

    /**
     * Copies the body in 1024-byte chunks, flushing each one so the file length tracks offset for
     * a later resume. It returns true after end of stream and also after a cancel.
     */
    protected boolean processFileDownloadSuccess() throws Exception {
    	final int READ_BUF_SIZE = 1024;
        long httpFileSize, aluFileSize;
        try {
            // Get input stream to received the chunk of file
            is = connection.openInputStream();
            // A 200 is the whole body (the server ignored Range), so the file starts over.
            if (offset > 0 && connection.getResponseCode() == 200) {
                fileOutStream.close();
                fileOutStream = FileFactory.createFile(writeResponseToFile).openOutputStream(false);
                offset = 0;
            }
			boolean done = false;
 			byte[] buf = new byte[READ_BUF_SIZE];
            
            // Get the HTTP file size
            httpFileSize = connection.getLength();
            aluFileSize = getContentSize(); 
            Logger.info("ALUTransaction.processFileDownloadSuccess(): ALU size: " + aluFileSize);
            Logger.info("ALUTransaction.processFileDownloadSuccess(): HTTP size: " + httpFileSize);
        	int lastProgressTensPcts = 0;
           
            
            // Download till abort is requested or stopped
            while (!done) {
            	 /** Honor a cancel request. **/
            	if (canceled) {
            		// Cancel is checked both before and after the blocking read, so a chunk that
            		// arrives after cancel is not written.
            		doCanceled();
            		break;
            	}
            	int bytesRead = is.read(buf, 0, READ_BUF_SIZE);
            	if(bytesRead < 0)
            	{
            		HLogger.info("Stopped at " + offset);
            		break;
            	}
            	/** Honor a cancel request. **/
            	
            	if (canceled) {
            		doCanceled();
            		break;
            	}           	
            	fileOutStream.write(buf, 0, bytesRead);
            	fileOutStream.flush();
                
                // calculate the current offset in the file
            	offset += bytesRead;
        		downloadProgress = ((float)offset / (float)(getContentSize())) * 100f;
        		// Logs only on reaching a new tens step. For example, going from 19.8 to 20.1 logs
        		// once, at step 2.
        		int progressTensPcts = (int)(downloadProgress / 10f);
        		if (progressTensPcts > lastProgressTensPcts)
        		{
        	        Logger.info("download Progress: " + downloadProgress);
        	        lastProgressTensPcts = progressTensPcts;
        		}
            }

        } catch (IOException e) {
        	// Cleans up so the partial file is flushed and the connection closed, then rethrows.
        	HLogger.info("Exception occured while downloading file "+e.getMessage());
            clean();
        	throw e;
        } finally {
            try {
                fileOutStream.flush();
            } finally {
                if(is != null)
                    is.close();
        	    if(fileOutStream != null)
        		    fileOutStream.close();
            }
            
        }
        Logger.info("ALUTransaction.processFileDownloadSuccess(): ALU size: " + aluFileSize);
        Logger.info("ALUTransaction.processFileDownloadSuccess(): HTTP size: " + httpFileSize);
        Logger.info("ALUTransaction.processFileDownloadSuccess(): downloaded size: " + offset);
        return true;
    }    
}
