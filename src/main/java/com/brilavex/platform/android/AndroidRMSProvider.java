/*
 * Serves record stores by forwarding each open and delete call, arguments unchanged, to the static
 * methods of the microedition RecordStore class, adding no state or checks of its own.
 */
package com.brilavex.platform.android;

import com.brilavex.common.io.RMSProvider;
import com.brilavex.common.io.RecordStore;
import com.brilavex.common.io.RecordStoreException;

public class AndroidRMSProvider implements RMSProvider {

  @Override
  public RecordStore openRecordStore(String recordName, String vendorName, String suiteName) throws RecordStoreException {
    return com.brilavex.microedition.rms.RecordStore.openRecordStore(recordName, vendorName, suiteName);
  }

  /**
   * Unlike the other two opens, this overload declares no checked exception and passes the auth
   * mode and writable flag straight through.
   */
  @Override
  public RecordStore openRecordStore(String recordName,
      boolean createIfNecessary, int authmode, boolean writable) {
    return com.brilavex.microedition.rms.RecordStore.openRecordStore(recordName, createIfNecessary, authmode, writable);
  }

  @Override
  public RecordStore openRecordStore(String recordName, boolean createIfNecessary) throws RecordStoreException {
    return com.brilavex.microedition.rms.RecordStore.openRecordStore(recordName, createIfNecessary);
  }

  @Override
  public void deleteRecordStore(String path) throws RecordStoreException {
     com.brilavex.microedition.rms.RecordStore.deleteRecordStore(path);
  }

}
