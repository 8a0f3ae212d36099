/*
 * Adapts MIDP's static RecordStore calls to this package's RMSProvider interface. Each open call
 * wraps the MIDP store in a WTKRecordStore. Each MIDP failure is rethrown as this package's
 * RecordStoreException, which carries no message or cause.
 */
package com.brilavex.common.io;

/**
 * Default implementation of RMS provider that wraps MIDP's RMS code.
 *
 */
public class WTKRMSProvider implements RMSProvider {
	
	public RecordStore openRecordStore(String recordName, String vendorName, String suiteName) throws RecordStoreException {
		try {
			return new WTKRecordStore(javax.microedition.rms.RecordStore.openRecordStore(recordName, vendorName, suiteName));
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
			throw new RecordStoreException();
		} catch (javax.microedition.rms.RecordStoreException e) {
			throw new RecordStoreException();
		}
	}
	
	public void deleteRecordStore(String recordName) throws RecordStoreException {
		try {
			javax.microedition.rms.RecordStore.deleteRecordStore(recordName);
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
			throw new RecordStoreException();
		} catch (javax.microedition.rms.RecordStoreException e) {
			throw new RecordStoreException();
		}
	}
	
	/**
	 * authmode takes MIDP's AUTHMODE_PRIVATE or AUTHMODE_ANY values and is passed through
	 * unchanged.
	 */
	public RecordStore openRecordStore(String recordName, boolean createIfNecessary, int authmode, boolean writable) throws RecordStoreException {
		try {
			return new WTKRecordStore(javax.microedition.rms.RecordStore.openRecordStore(recordName, createIfNecessary, authmode, writable));
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
			throw new RecordStoreException();
		} catch (javax.microedition.rms.RecordStoreException e) {
			throw new RecordStoreException();
		}
	}
	
	public RecordStore openRecordStore(String recordName, boolean createIfNecessary) throws RecordStoreException {
		try {
			return new WTKRecordStore(javax.microedition.rms.RecordStore.openRecordStore(recordName, createIfNecessary));
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
			throw new RecordStoreException();
		} catch (javax.microedition.rms.RecordStoreException e) {
			throw new RecordStoreException();
		}
	}
}
