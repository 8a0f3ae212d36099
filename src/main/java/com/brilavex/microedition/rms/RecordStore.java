/*
 * Keeps at most one record per named store, as a plain file in a prefs folder under the device
 * file storage root. The two openRecordStore overloads without vendor arguments set a shared
 * static record name and return the one shared instance, so opening another store redirects later
 * reads and writes for every holder. closeRecordStore clears the name. getRecord and addRecord
 * read or overwrite the file for that name, and getNumRecords reports 0 or 1.
 */
package com.brilavex.microedition.rms;

import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.common.io.RecordStoreException;
import com.brilavex.logger.hornbill.HLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordStore implements com.brilavex.common.io.RecordStore {

	/** Access mode private */
	public static final int AUTHMODE_PRIVATE = 0;

	/** Access mode Any */
	public static final int AUTHMODE_ANY = 1;

	/**
	 * Single instance handed out by each successful open; it holds no per-store state of its own.
	 */
	private static RecordStore instance = new RecordStore();

	/**
	 * Name of the currently open store, shared by all callers; null makes getRecord and addRecord
	 * fail with an IOException and getNumRecords return 0.
	 */
	private static String recordName = null;

	public void closeRecordStore() throws RecordStoreException {
		recordName = null;
	}

	public static RecordStore openRecordStore(String recordName,
			String vendorName, String suiteName) throws RecordStoreException {
		// Opening by vendor and suite always yields null.
		return null;
	}

	public static RecordStore openRecordStore(String recordName,
			boolean createIfNecessary, int authmode, boolean writable) {
		// createIfNecessary, authmode and writable are ignored; the file only appears once
		// addRecord writes it.
		RecordStore.recordName = recordName;
		return instance;
	}

	public static RecordStore openRecordStore(String recordName,
			boolean createIfNecessary) throws RecordStoreException {
		RecordStore.recordName = recordName;
		return instance;
	}

	/**
	 * Only record 1 is supported; it is stored as a single file.
	 */
	public byte[] getRecord(int recordId) throws RecordStoreException,
			IOException {
		if (recordId != 1) {
			throw new IOException("RMS: unsupported record " + recordId);
		}
		String filename = getRecordFilename();
		File f = new File(filename);
		if (!f.exists()) {
			return null;
		}
		FileInputStream fis = null;
		DataInputStream dis = null;
		byte[] data = null;
		try {
			fis = new FileInputStream(f);
			dis = new DataInputStream(fis);
			int length = dis.available();
			data = new byte[length];
			dis.read(data, 0, length);
		} catch (Exception ex) {
			HLogger.error("RecordStore.getRecord()" + ex);
		} finally {
			if (dis != null) {
				dis.close();
			}
			if (fis != null) {
				fis.close();
			}
		}
		// Null if the file is missing or the stream could not be opened; errors while reading are
		// logged rather than thrown.
		return data;
	}

	/**
	 * Works from the given name, not the open store, and quietly returns when the prefs folder
	 * cannot be found or created.
	 */
	public static void deleteRecordStore(String recordName) {
		String filename = null;
		try {
			filename = getRecordFilename(recordName);
		} catch (IOException ex) {
			return;
		}
		File f = new File(filename);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Replaces the stored record file with the given bytes.
	 */
	public void addRecord(byte[] buffer, int offset, int count)
			throws IOException {
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			String filename = getRecordFilename();
			File f = new File(filename);
			// Deleting first means each call replaces the record instead of appending to it.
			// Failures are logged and thrown, so the caller knows the record is not saved.
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
			fos = new FileOutputStream(f);
			dos = new DataOutputStream(fos);
			dos.write(buffer, offset, count);
		} catch (Exception ex) {
			HLogger.error("RecordStore.addRecord()" + ex);
			throw ex;
		} finally {
			if (dos != null) {
				dos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * The open store name is used directly as a file name inside the prefs folder.
	 */
	private static String getRecordFilename() throws IOException {
		if (recordName == null) {
			throw new IOException("RMS: No open record");
		}
		return getPrefsFolder() + "/" + recordName;
	}

	private static String getRecordFilename(String recordNameToDelete)
			throws IOException {
		return getPrefsFolder() + "/" + recordNameToDelete;
	}

	/**
	 * mkdir creates only the last level, so the storage root must already exist or an IOException
	 * follows.
	 */
	private static String getPrefsFolder() throws IOException {
		String fileStorageRoot = HornbillDeviceConfiguration
				.getFileStorageRoot();
		String prefsFolder = fileStorageRoot + "/prefs";
		File f = new File(prefsFolder);
		if (!f.exists()) {
			boolean created = f.mkdir();
			if (!created) {
				throw new IOException("Failed to create:" + prefsFolder);
			}
		}
		return prefsFolder;
	}

	public int getNumRecords() {
		if (recordName == null) {
			return 0;
		}
		String filename = null;
		try {
			filename = getRecordFilename();
		} catch (IOException e) {
			return 0;
		}
		File f = new File(filename);
		if (f.exists()) {
			return 1;
		} else {
			return 0;
		}
	}
}
