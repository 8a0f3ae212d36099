/*
 * Sends JSON requests through a transaction pool and reports the replies to one RpcClientListener.
 * execute builds a POST transaction from the params and gives it this object as its listener, so
 * replies return through transactionSucceeded and transactionFailed. A reply is parsed as JSON and
 * routed to success, retry or failure according to its result and error members. A retry budget is
 * shared by every request of this client. getProgress reports download progress from a separately
 * held input stream.
 */
package com.brilavex.network;

import com.brilavex.common.logger.Logger;
import com.brilavex.common.network.NetworkIOException;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.network.TransactionListener;
import com.brilavex.common.network.TransactionPool;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ALUClientException;
import com.brilavex.network.hornbill.ALUTransaction;
import com.sun.cds.shopping.comm.CDSProxyListenerClient;

import java.io.IOException;

import org.json.JSONObject;

public class RpcClient implements TransactionListener {
  private TransactionPool pool;
  private RpcClientListener listener;
  public static final String PARAM_SYNC_TIME = "syncTime";
  CDSProxyListenerClient.ProgressedDataInputStream input;

  public interface RpcClientListener {
    public void success(Object callbackData, JSONObject resultObj);
    public void failure(Object callbackData, Throwable e);
    public void retry(Object callbackData);
  };

  private PlatformAdapter adapter;
  
  public RpcClient(RpcClientListener listener, TransactionPool pool, PlatformAdapter adapter) {
    this.pool = pool;
    this.listener = listener;
    this.adapter = adapter;
  }

  private String downloadUrl;
  public void setDownloadUrl(String url) {
	  this.downloadUrl = url;
  }

  public String getDownloadUrl() {
	  return this.downloadUrl;
  }

  /**
   * Wraps any IOException in the unchecked NetworkIOException, so callers need no throws clause.
   */
  public ALUTransaction execute(String url, String method, JSONObject params,
      JSONObject headers, boolean encrypt, Object callbackData) {
    try {
      return innerExecute(url, method, params, headers, encrypt, callbackData);
    } catch (IOException ioe) {
      throw new NetworkIOException(ioe);
    }
  }

  private ALUTransaction innerExecute(String url, String method, JSONObject params,
      JSONObject headers, boolean encrypt, Object callbackData)throws IOException {

    if (Logger.isLogInfo()) {
      Logger.info("\nURL:\n" + url);
    }

    // Only url and params shape the request. method, headers and encrypt are unused, and the body
    // is the params JSON text in the platform default charset, always sent as POST.
    byte[] request = params.toString().getBytes();
    ALUTransaction t = new ALUTransaction(url, this, callbackData, pool, "POST", request, adapter);
    return (ALUTransaction)pool.doCustomTransaction(t);
  }

  public void transactionFailed(Object callbackData, Throwable e) {
    listener.failure(callbackData, e);
  }

  public void statusReceived(Object callbackData, int flags) {
  }



  // limit the number of times to retry the login in the event of improper session
  private volatile int retry = 4;

  /**
   * A reply counts as failed only when it has an error and no result. An error that comes with a
   * result takes the second branch, and only a reply without any error reaches success. Example:
   * error code 505 with retry at 4 sets it to 3 and calls retry. Any other code, or 505 once retry
   * is 0, throws ALUClientException, which the Throwable catch turns into failure. Nothing here
   * resets the count.
   */
  public void transactionSucceeded(Object callbackData, byte[] response) {

    try {

      StringBuffer respString = new StringBuffer(new String(response));
      if (Logger.isLogInfo())
        Logger.info("Response-----------------");

      JSONObject resultObj = new JSONObject(respString.toString());
      Logger.info(resultObj.toString(1));
      JSONObject result = resultObj.optJSONObject("result");
      JSONObject error = resultObj.optJSONObject("error");
 
      boolean pass = true;

      if (result == null && error != null) {
        pass = false;
      } else {
        pass = true;
      }

      // error without result: retry on code 505 while retries remain, otherwise fail
      if (!pass) {
        // A code that is not an Integer raises ClassCastException, which also ends in failure.
        int code = (Integer) error.get("code");
        Logger.error("ALUClientException");
        Logger.warn("Code: " + code);
        Logger.warn("Message: " + (String) error.get("message"));

        Logger.info("Retry times" + retry);
        if (code == 505 && retry > 0) {
          Logger.warn("Retrying login....");
          retry -= 1;
          listener.retry(callbackData);
        } else {
          
          throw new ALUClientException((String) error.get("message"),
              (Integer) error.get("code"));
        }

      }

      if( error != null && pass )
      {
        int code = (Integer) error.get("code");
        HLogger.error("ALUClientException 2.0");
        HLogger.error("Code: " + code);
        HLogger.error("Message: " + (String) error.get("message"));

        Logger.info("Retry times" + retry);

        if (code == 505 && retry > 0) {
          retry -= 1;
          listener.retry(callbackData);
        } else {

          throw new ALUClientException((String) error.get("message"),
              (Integer) error.get("code"));
        }

      }

      if (error == null) {

        listener.success(callbackData, resultObj);

      }

    }
    catch (OutOfMemoryError emr) {

      // Frees cached UI resources and retries without checking the remaining count, so retry can
      // drop below zero.
      Logger.info("Out of memory error occured" + emr.getMessage());
      UiManager.releaseCachedResources();
      retry -= 1;
      listener.retry(callbackData);
    }
    catch (Throwable e) {

    	HLogger.info("Exception occured: " + e.getMessage());
    	e.printStackTrace();

      listener.failure(callbackData, e);
    }

  }

  public void cancel(Transaction t) {
    if (t != null)
      t.cancel();
  }

  private float prevProgress = -1;

  /**
   * With no input stream, the NullPointerException path completes a progress that was under way. A
   * previous value of 42 becomes 100. The next call sees 100 and resets to -1, as happens for any
   * value at or below 0.
   */
  public float getProgress() {
    try {
      prevProgress = input.getProgress();
    } catch (NullPointerException e) {
      if (prevProgress > 0 && prevProgress < 100) {
        prevProgress = 100;
      } else {
        prevProgress = -1;
      }
    }
    return prevProgress;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.brilavex.common.network.TransactionListener# downloadProgress(long,
   * long)
   */
  public final void downloadProgress(long bytesTransferred, long totalBytes) {
  }

}
