package com.brilavex.common.network;

import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.io.File;
import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Status codes for
 * {@link com.brilavex.common.network.TransactionListener#statusReceived}:
 * <ul>
 * 		<li> STARTED: passed into {@link TransactionListener#statusReceived} when the transaction starts running </li>
 * 		<li> WRITING: writing data to the server </li>
 * 		<li> READING: reading data from the server </li>
 * </ul>
 */
public class Transaction implements Runnable {

	public static final int STARTED = 1;
	public static final int WRITING = 2;
	public static final int READING = 3;
	
    protected String url;
    protected TransactionListener listener;
    protected Object listenerData;
    protected String requestMethod;
    protected byte[] postBody;
    protected byte[] data;
    protected Hashtable requestHeaders;
    protected long[] retries;
    protected TransactionPool pool;
    protected String writeResponseToFile;
    protected HttpConnection httpConnection;
    protected DataInputStream inputStream;

    protected volatile boolean canceled;
    protected volatile boolean running;


    /**
     * Constructs a Transaction.
     *
     * @param url the URL to request data from
     * @param listener the object to receive the results of this Transaction
     * @param listenerData data to pass to the listener on TransactionSucceeded/TransactionFailed
     * @param pool the TransactionPool to notify when completed
     * @param requestMethod GET or POST
     */
    public Transaction(String url, TransactionListener listener, Object listenerData,
                       TransactionPool pool, String requestMethod) {
        this(url, listener, listenerData, pool, requestMethod, null, null, null, null);
    }

    /**
     * Constructs a Transaction.
     *
     * @param url the URL to request data from
     * @param listener the object to receive the results of this Transaction go to
     * @param listenerData data to pass to the listener on TransactionSucceeded/TransactionFailed
     * @param pool the TransactionPool to notify when completed
     * @param requestMethod GET or POST
     * @param postBody bytes to write to the url as POST data with the MIME type of
     * <code>"application/x-www-form-urlencoded"</code> (if not null).
     */
    public Transaction(String url, TransactionListener listener, Object listenerData,
                       TransactionPool pool, String requestMethod, byte[] postBody) {
        this(url, listener, listenerData, pool, requestMethod, postBody, null, null, null);
    }

    /**
     * Constructs a Transaction.
     *
     * @param url the URL to request data from
     * @param listener the object to receive the results of this Transaction go to
     * @param listenerData data to pass to the listener on TransactionSucceeded/TransactionFailed
     * @param pool the TransactionPool to notify when completed
     * @param requestMethod GET or POST
     * @param postBody bytes to write to the url as POST data with the MIME type of
     * <code>"application/x-www-form-urlencoded"</code> (if not null).
     * @param requestHeaders a Hashtable that maps String keys to String values. The keys are request
     * properties to set on the request and the values define those properties, as specified by HTTP 1.1.
     */
    public Transaction(String url, TransactionListener listener, Object listenerData,
                       TransactionPool pool, String requestMethod,
                       byte[] postBody, Hashtable requestHeaders) {
        this(url, listener, listenerData, pool, requestMethod, postBody, requestHeaders, null, null);
    }

    /**
     * Constructs a Transaction.
     *
     * @param url the URL to request data from
     * @param listener the object to receive the results of this Transaction go to
     * @param listenerData data to pass to the listener on TransactionSucceeded/TransactionFailed
     * @param pool the TransactionPool to notify when completed
     * @param requestMethod GET or POST
     * @param postBody bytes to write to the url as POST data with the MIME type of
     * <code>"application/x-www-form-urlencoded"</code> (if not null).
     * @param requestHeaders a Hashtable that maps String keys to String values. The keys are request
     * properties to set on the request and the values define those properties, as specified by HTTP 1.1.
     * @param retries an array of millisecond intervals to retry on failure. If null, will not retry.
     * If not-null, will retry one time for every element of the array, after waiting for the number
     * of milliseconds specified by the element.
     */
    public Transaction(String url, TransactionListener listener, Object listenerData,
                       TransactionPool pool, String requestMethod,
                       byte[] postBody, Hashtable requestHeaders, long[] retries) {
        this(url, listener, listenerData, pool, requestMethod, postBody, requestHeaders, retries, null);
    }

    /**
     * Constructs a Transaction.
     *
     * @param url the URL to request data from
     * @param listener the object to receive the results of this Transaction go to
     * @param listenerData data to pass to the listener on TransactionSucceeded/TransactionFailed
     * @param pool the TransactionPool to notify when completed
     * @param requestMethod GET or POST
     * @param postBody bytes to write to the url as POST data with the MIME type of
     * <code>"application/x-www-form-urlencoded"</code> (if not null).
     * @param requestHeaders a Hashtable that maps String keys to String values. The keys are request
     * properties to set on the request and the values define those properties, as specified by HTTP 1.1.
     * @param retries an array of millisecond intervals to retry on failure. If null, will not retry.
     * If not-null, will retry one time for every element of the array, after waiting for the number
     * of milliseconds specified by the element.
     * @param writeResponseToFile if not-null, will write the response to the fully-qualified file name
     * that this parameter is set to
     */
    public Transaction(String url, TransactionListener listener, Object listenerData,
                       TransactionPool pool, String requestMethod,
                       byte[] postBody, Hashtable requestHeaders, long[] retries,
                       String writeResponseToFile) {
        this.url = url;
        this.listener = listener;
        this.pool = pool;
        this.requestMethod = requestMethod;
        this.postBody = postBody;
        this.requestHeaders = requestHeaders;
        this.retries = retries;
        this.listenerData = listenerData;
        this.writeResponseToFile = writeResponseToFile;
    }


    /**
     * Cancels the transaction. <b>The listener will never get a success or fail method called</b>,
     * even if the transaction is already in progress when Transaction.cancel is called. The Transaction
     * will simply not report back to the listener.
     */
    public synchronized void cancel() {
        // Set before the running check so that a worker entering run() afterwards takes the
        // canceled path instead of transacting.
        canceled = true;
        if (!running) {
            doCanceled(); // cancel in the calling thread if not running, since otherwise cleanup()
                          // won't happen...
        }

        // Closing from the calling thread makes a blocked connect or read in the worker fail;
        // transact() then sees canceled and reports nothing to the listener.
        cleanup(); // break out of any blocking inside the transaction
    }

    /**
     * Attempts to close all streams and sockets.
     */
    protected void cleanup() {
        Utils.close(inputStream);
        inputStream = null;

        Utils.close(httpConnection);
        httpConnection = null;
    }

    public void run() {
        // Marked before the canceled check, so a later cancel() leaves the pool notification to
        // this thread.
        running = true;
        if (canceled) {
            doCanceled();
        } else {
            // STARTED is only sent when the transaction was not canceled before it ran.
            listener.statusReceived(listenerData, STARTED);
            transact();
        }
    }

    protected void doCanceled() {
        cleanup();
        pool.transactionComplete(this); // notify pool that we're done running
    }

    /**
     * Does the actual HTTP comm, including retry-logic.
     */
    protected void transact() {
        // One attempt when retries is null, otherwise retries.length + 1 attempts; e.g. {1000,
        // 5000} tries, waits 1s, tries, waits 5s, tries once more, then fails.
        data = null;
        int retryCount = 0;
        // Keeps only the latest attempt's cause; earlier causes are overwritten.
        Throwable failureCause = null;
        do {
            boolean success = false;
            try {
                // get the http connection
                success = makeAttempt();
            } catch (IOException e) {
                Logger.error("Transaction: couldn't read from data stream", e);
                failureCause = e;
            } catch (IllegalArgumentException e) {
                // thrown on bad URL
                Logger.error("Transaction: invalid URL or file name", e);
                failureCause = e;
            } catch (NullPointerException e) {
                // cleanup() from cancel() nulls httpConnection under a running attempt, which
                // surfaces here as a NullPointerException.
                Logger.info("Network", "Transaction: canceled by user?", e);
                failureCause = e;
            } catch (HttpResponseException e) {
                Logger.info("Network", "Transaction: HTTP response code " + e.getResponseCode(), e);
                failureCause = e;
            } catch (Throwable e) {
                Logger.error("Network", "Transaction: unexpected error.", e);
                failureCause = e;
            } finally {
                // Closes the connection after every attempt, so each retry opens a fresh one.
                cleanup();
            }

            // Cancellation wins over any result, so an attempt that succeeds after cancel() is
            // dropped without telling the listener.
            if (canceled) {
                doCanceled();
                return;
            } else {
                Logger.info("Transaction success status: " + success);
                if (success) {
                    // The listener hears of success before the pool frees this slot and may start
                    // the next queued transaction.
                    listener.transactionSucceeded(listenerData, data);
                    Logger.info("Transaction called listener.transactionSucceeded!");
                    pool.transactionComplete(this); // mark myself as completed in the pool
                    Logger.info("Transaction called pool.transactionComplete!");
                    return;
                }
            }

            // if the process fails, check to see if we have an automatic retry for this
            // transaction, and do so if we should
            if (retries != null) {
                // After the last attempt there is no sleep; the increment alone ends the loop.
                if (retryCount < retries.length) {
                    // do retry
                    long sleep = retries[retryCount];
                    Logger.info("Network", "Automatic retry #" + retryCount
                            + " after " + sleep + "ms");
                    try {
                        // An interrupt only shortens the wait; the retry still happens.
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {}
                }
                retryCount++;
            }
        } while (retries != null && retryCount <= retries.length);

        Logger.warn("Could not complete transaction.");
        // Reached only after every attempt failed without a cancel; the listener gets only the
        // last cause.
        listener.transactionFailed(listenerData, failureCause);
        pool.transactionComplete(this);
    }

    /**
     * Makes one attempt to carry out the transaction
     * @return true if succeeded, false if failed
     */
    protected boolean makeAttempt() throws IOException, TxCancelException {
        boolean succeeded;

        // open a read/write connection (mode 2) through the platform adapter
        httpConnection = ClockworkApplication.getApplicationDelegate().getPlatformAdapter().open(url, 2, true);

        // Checked right after opening, so a cancel during connect skips sending the request.
        if (canceled) {
            return false;
        }

        httpConnection.setRequestMethod(requestMethod);
        boolean sendsBody = "POST".equals(requestMethod) && postBody != null;
        if (sendsBody) {
            // Body headers are set only for a POST with a non-null body; a POST with a null body
            // sends neither.
            httpConnection.setRequestProperty("Content-Length", Integer.toString(postBody.length));
			httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        // Set after the body headers, so a given header of the same name replaces them, and
        // before the body is written. Every key and value must be a String, or the casts throw
        // ClassCastException and the attempt fails.
        if (requestHeaders != null) {
            Enumeration properties = requestHeaders.keys();
            while (properties.hasMoreElements()) {
                String property = (String)properties.nextElement();
                httpConnection.setRequestProperty(property, (String)requestHeaders.get(property));
            }
        }
        if (sendsBody) {
            Logger.info("---------------------");
            Logger.info("POST body: " + postBody.length + " bytes");
            
            OutputStream os = httpConnection.openOutputStream();
            try {
                os.write(postBody);
                os.flush();
            } finally {
                os.close();
            }
        }

        // get the HTTP response code
        int httpRC = httpConnection.getResponseCode();
        // Counts every attempt that got a response code, including non-200 and canceled ones.
        TransactionPool.totalTransactions++;
        if (canceled) {
            succeeded = false;
        } else if (httpRC != 200) {
            throw new HttpResponseException(httpRC);

        } else {
            // completed successfully, process results
            data = processSuccess();
            succeeded = true;
        }

        return succeeded;
    }

    /**
     * Process the request in the case of success
     * @return byte[] the bytes of data, or null when the response is written to a file
     * @throws IOException if reading the response or writing it out fails
     */
    protected byte[] processSuccess() throws IOException {
        OutputStream os = null;
        // read and process data
        try {
            inputStream = httpConnection.openDataInputStream();
            // Passed unchanged to downloadProgress as the expected total.
            long totalLength = httpConnection.getLength();

            long downloaded = 0;

            // allocate the file before the download starts
            if (writeResponseToFile == null) {
                os = new ByteArrayOutputStream();
            } else {
                File file = ClockworkApplication.getPlatformAdapter().getFileProvider().getFile(writeResponseToFile);
                // An existing file is reused; only a missing one is created first.
                if (!file.exists()) {
                    file.createFile();
                }

                os = file.openOutputStream(false);
            }

            // Each read forwards at most this many bytes.
            byte[] buffer = new byte[4048];
            int bytesRead = 0;
            while (bytesRead != -1) {
                bytesRead = inputStream.read(buffer);
                if (bytesRead != -1) {
                    os.write(buffer, 0, bytesRead);
                    TransactionPool.totalDownloaded += bytesRead;

                    // make sure we know how much we've downloaded up to this point
                    downloaded += bytesRead;
                    // Called once per chunk with the running total, e.g. 4048 then 8096 when reads
                    // fill the buffer.
                    listener.downloadProgress(downloaded, totalLength);
                }
            }

            os.flush();

            // when the response went to a file there are no bytes to return
            if (writeResponseToFile != null) {
                return null;
            } else {
                return ((ByteArrayOutputStream)os).toByteArray();
            }
        } finally {
            // Only the output stream is closed here; inputStream is closed by cleanup() in
            // transact().
            Utils.close(os);
        }
    }
}
