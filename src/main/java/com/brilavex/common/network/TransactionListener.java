package com.brilavex.common.network;

/**
 * Callback if you want to know the status of a transaction
 * @see com.brilavex.common.network.Transaction
 */
public interface TransactionListener {

    /**
     * Called when data is received in response to an HTTP request
     *
     * @param data data that was passed into the transaction
     * @param returnData the response body, or null if it was written to a file
     */
    public void transactionSucceeded(Object data, byte[] returnData);

    /**
     * Called when data could not be downloaded
     *
     * @param data data that was passed into the transaction
     * @param cause the cause of the last failure
     */
    public void transactionFailed(Object data, Throwable cause);

    /**
     * Called with a status code as the transaction goes along
     * @param data data that was passed into the transaction
     * @param txType the status code
     */
    public void statusReceived(Object data, int txType);

    /**
     * Called as the transaction's progress
     * @param bytesRead bytes downloaded so far
     * @param totalLength the total length reported by the connection
     */
    public void downloadProgress(long bytesRead, long totalLength);
}
