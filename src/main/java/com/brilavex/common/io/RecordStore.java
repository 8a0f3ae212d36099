/*
 * Minimal record store handle that counts records, reads one by id, appends a slice of a byte
 * array and closes. It also holds the auth-mode values 0 and 1.
 */
package com.brilavex.common.io;

import java.io.IOException;

public interface RecordStore
{
    static final int AUTHMODE_PRIVATE = 0;
    static final int AUTHMODE_ANY = 1;
    
    int getNumRecords();
    
    byte[] getRecord(int recordId)
        throws RecordStoreException, IOException;
    
    void addRecord(byte[] data, int offset, int numBytes)
        throws IOException;
    
    void closeRecordStore()
        throws RecordStoreException;
}
