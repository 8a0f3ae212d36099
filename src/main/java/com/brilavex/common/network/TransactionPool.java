package com.brilavex.common.network;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The TransactionPool can be used to do simple url calls and POST data to URLs. J2ME has a limit
 * of maximum threads available, so this will prevent an application from using all of them.
 */
public class TransactionPool {

    // maximum number of threads allowed
    private int maxThreads;

    // transactions waiting to run
    private Vector pendingTransactions;

    // transactions running
    private Vector activeTransactions;

    // headers given at construction
    private Hashtable headers;

    // diagnostics
    public static volatile int totalDownloaded;
    /**
     * Shared by every pool and incremented from Transaction worker threads.
     */
    public static volatile int totalTransactions;

    /**
     * Specifies the maximum amount of threads available. Further attempts to
     * run them will be queued.
     *
     * @param maxThreads
     */
    public TransactionPool(int maxThreads) {
        this(maxThreads, null);
    }

    /**
     * Specifies the maximum amount of threads available. Further attempts to
     * run them will be queued.
     *
     * @param maxThreads
     * @param headers
     */
    public TransactionPool(int maxThreads, Hashtable headers) {
        // With maxThreads of zero or less every transaction is queued and none ever starts, since
        // the active count can never be below it.
        this.maxThreads = maxThreads;
        pendingTransactions = new Vector();
        activeTransactions = new Vector();
        this.headers = headers;
    }

    /**
     * Creates a Transaction that performs an HTTP GET
     *
     * @param url the url to get
     * @param callback the TransactionListener to notify on success
     * @param callbackData data to pass back to TransactionListener
     */
    public Transaction doGet(String url, TransactionListener callback, Object callbackData) {
        Transaction t = new Transaction(url, callback, callbackData, this, "GET", null, headers, null);
        processTransaction(t);
        return t;
    }

    /**
     * Creates a Transaction that performs an HTTP GET
     *
     * @param url the url to get
     * @param callback the TransactionListener to notify on success
     * @param callbackData data to pass back to TransactionListener
     * @param retries an array of retry durations (in milliseconds) (see {@link Transaction#Transaction(String,com.brilavex.common.network.TransactionListener,java.lang.Object,com.brilavex.common.network.TransactionPool,java.lang.String,byte[],java.util.Hashtable,long[])} for details)
     */
    public Transaction doGet(String url, TransactionListener callback, Object callbackData, long[] retries) {
        Transaction t = new Transaction(url, callback, callbackData, this, "GET", null, headers, retries);
        processTransaction(t);
        return t;
    }

    /**
     * Creates a Transaction that performs an HTTP POST. Assumes the "application/x-www-form-urlencoded"
     * MIME type when posting.
     *
     * @param url the url to get
     * @param callback the TransactionListener to notify on success
     * @param callbackData data to pass back to TransactionListener
     * @param postData data to post
     */
    public Transaction doPost(String url, TransactionListener callback, Object callbackData, byte[] postData) {
        Transaction t = new Transaction(url, callback, callbackData, this, "POST", postData, headers, null);
        processTransaction(t);
        return t;
    }

    /**
     * Creates a Transaction that performs an HTTP GET and writes the body to
     * the specified destination file name
     *
     * @param url the url to get
     * @param callback the TransactionListener to notify on success
     * @param callbackData data to pass back to TransactionListener
     * @param destination the home-relative fully-qualified path to write to
     */
    public Transaction doGetToFile(String url, TransactionListener callback, Object callbackData, String destination) {
        Transaction t = new Transaction(url, callback, callbackData, this,
                                        "GET", null, headers, null, destination);
        processTransaction(t);
        return t;
    }

    /**
     * Creates a Transaction that performs an HTTP GET and writes the body to
     * the specified destination file name
     *
     * @param url the url to get
     * @param callback the TransactionListener to notify on success
     * @param callbackData data to pass back to TransactionListener
     * @param retries an array of retry durations (in milliseconds) (see {@link Transaction#Transaction(String,com.brilavex.common.network.TransactionListener,java.lang.Object,com.brilavex.common.network.TransactionPool,java.lang.String,byte[],java.util.Hashtable,long[])} for details)
     * @param destination the home-relative fully-qualified path to write to
     */
    public Transaction doGetToFile(String url, TransactionListener callback, Object callbackData, long[] retries, String destination) {
        Transaction t = new Transaction(url, callback, callbackData, this,
                                        "GET", null, headers, retries, destination);
        processTransaction(t);
        return t;
    }

    /**
     * Runs an already constructed Transaction through the pool.
     * @param t the Transaction to run
     * @return the same Transaction
     */
    public Transaction doCustomTransaction(Transaction t) {
        // The Transaction must have been built with this pool, since it reports completion to its
        // own pool field.
        processTransaction(t);
        return t;
    }

    /**
     * Processes the transaction, managing the thread pool.
     *
     * @param t the Transaction to run
     */
    protected synchronized void processTransaction(Transaction t) {
        // queue the transaction if all threads are busy
        if (activeTransactions.size() >= maxThreads) {
            // Queued transactions keep FIFO order; transactionComplete starts the head.
            pendingTransactions.addElement(t);

        // otherwise launch it
        } else {
            activeTransactions.addElement(t);
            // One new thread per launched transaction; its slot is held until the Transaction
            // calls transactionComplete on success, failure or cancel.
            new Thread(t).start();
        }
    }

    /**
     * Notification from Transaction that it's done doing its thing.
     *
     * @param t the completed Transaction
     */
    public synchronized void transactionComplete(Transaction t) {
        // Also called for a transaction canceled before it ran; removing an absent element does
        // nothing, but the call still lets a queued one start.
        activeTransactions.removeElement(t);

        // start running a transaction if available
        if (pendingTransactions.size() > 0 && activeTransactions.size() < maxThreads) {
            Transaction next = (Transaction)pendingTransactions.elementAt(0);
            pendingTransactions.removeElementAt(0);
            // Re-enters this object's monitor; Java locks are reentrant, so this cannot deadlock.
            processTransaction(next);
        }

    }
}
