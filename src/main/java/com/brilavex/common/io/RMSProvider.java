/*
 * Platform hook for deleting and opening named record stores. Its overloads match RMSFactory's one
 * for one, and all four declare RecordStoreException for failures.
 */
package com.brilavex.common.io;

public interface RMSProvider
{
    public void deleteRecordStore(String recordStoreName)
        throws RecordStoreException;
    
    public RecordStore openRecordStore(String recordStoreName,
                                       String vendorName,
                                       String suiteName)
        throws RecordStoreException;
    
    public RecordStore openRecordStore(String recordName,
                                       boolean createIfNecessary,
                                       int authmode,
                                       boolean writable)
        throws RecordStoreException;
    
    public RecordStore openRecordStore(String recordStoreName,
                                       boolean createIfNecessary)
        throws RecordStoreException;
}
