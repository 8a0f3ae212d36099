/*
 * A checked exception that carries only a message string.
 */
package com.sun.cds.shopping.comm;

public class CancelException extends Exception {

    public CancelException(String message) {
        super(message);
    }

}
