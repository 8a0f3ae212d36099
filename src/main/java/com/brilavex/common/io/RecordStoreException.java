/*
 * Checked exception with no fields of its own, declared by the record store open, delete, read and
 * close calls.
 */
package com.brilavex.common.io;

public class RecordStoreException extends Exception
{
    
}
