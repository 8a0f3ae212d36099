/*
 * Wraps one open MIDP record store behind this package's RecordStore interface. MIDP exceptions
 * are mapped to this package's RecordStoreException, or to IOException when adding a record.
 */
package com.brilavex.common.io;

import java.io.IOException;

public class WTKRecordStore implements RecordStore {
	
	private javax.microedition.rms.RecordStore recordStore;
	
	public WTKRecordStore(javax.microedition.rms.RecordStore recordStore) {
		this.recordStore = recordStore;
	}
	
	public void closeRecordStore() throws RecordStoreException {
		try {
			recordStore.closeRecordStore();
		} catch (javax.microedition.rms.RecordStoreException e) {
			throw new RecordStoreException();
		}
	}
	
	/**
	 * An invalid id raises MIDP's InvalidRecordIDException, a RecordStoreException subclass, so it
	 * reaches the caller as this package's RecordStoreException.
	 */
	public byte[] getRecord(int recordId) throws RecordStoreException, IOException {
		try {
			return recordStore.getRecord(recordId);
		} catch (javax.microedition.rms.RecordStoreException e) {
			throw new RecordStoreException();
		}
	}
	
	/**
	 * A store that is not open reports 0, the same as an empty store.
	 */
	public int getNumRecords() {
		int result = 0;
		try {
			result = recordStore.getNumRecords();
		} catch (javax.microedition.rms.RecordStoreNotOpenException e) {
			// TODO count exception?
		}
		return result;
	}
	
	/**
	 * All three catches wrap the failure into an IOException that keeps only the message.
	 */
	public void addRecord(byte[] data, int offset, int numBytes) throws IOException {
		try {
			recordStore.addRecord(data, offset, numBytes);
		} catch (javax.microedition.rms.RecordStoreNotOpenException e) {
			throw new IOException(e.getMessage());
		} catch (javax.microedition.rms.RecordStoreFullException e) {
			throw new IOException(e.getMessage());
		} catch (javax.microedition.rms.RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
	}
}
