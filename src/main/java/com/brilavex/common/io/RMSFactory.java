/*
 * Static front for record storage. The class initializer takes the RMS provider from the platform
 * adapter once, and every method passes its arguments unchanged to that provider and lets its
 * RecordStoreException propagate.
 */
package com.brilavex.common.io;

import com.brilavex.common.app.ClockworkApplication;

public class RMSFactory
{
    /**
     * Fixed on first use of the class, so the platform adapter must be ready before any RMSFactory
     * call. If the provider is null, every call fails with a NullPointerException.
     */
    private static RMSProvider provider;
    
    static
    {
        provider =
            ClockworkApplication.getPlatformAdapter().getRMSProvider();
    }
    
    public static void deleteRecordStore(String recordStoreName)
        throws RecordStoreException
    {
        provider.deleteRecordStore(recordStoreName);
    }
    
    /**
     * Opens a store by name together with a vendor name and a suite name.
     */
    public static RecordStore openRecordStore(String recordStoreName,
                                              String vendorName,
                                              String suiteName)
        throws RecordStoreException
    {
        return provider.openRecordStore(recordStoreName,
                                        vendorName,
                                        suiteName);
    }
    
    /**
     * RecordStore defines AUTHMODE_PRIVATE (0) and AUTHMODE_ANY (1) as values for authmode.
     */
    public static RecordStore openRecordStore(String recordName,
                                              boolean createIfNecessary,
                                              int authmode,
                                              boolean writable)
        throws RecordStoreException
    {
        return provider.openRecordStore(recordName,
                                        createIfNecessary,
                                        authmode,
                                        writable);
    }
    
    /**
     * The short form takes only the store name and whether to create the store if it is absent.
     */
    public static RecordStore openRecordStore(String recordStoreName,
                                              boolean createIfNecessary)
        throws RecordStoreException
    {
        return provider.openRecordStore(recordStoreName, createIfNecessary);
    }
}
