package com.brilavex.common.network;

/**
 * Thrown when a Transaction is canceled.
 */
public class TxCancelException extends Exception {
    /**
     * Checked exception; makeAttempt declares it, so its callers must handle it.
     */
    public TxCancelException() {
        super();
    }

    public TxCancelException(String msg) {
        super(msg);
    }
}
