package com.brilavex.microedition.rms;

/**
 * Base class for all Record Store exceptions.
 *
 */
public class RecordStoreException extends Exception {

}
