package com.brilavex.common.utils;

import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.io.File;
import com.brilavex.common.io.FileFactory;
import com.brilavex.common.io.RMSFactory;
import com.brilavex.common.io.RecordStore;
import com.brilavex.common.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for app storage. File paths go through FileFactory and records go through
 * RMSFactory; every path is absolute.
 */
public class FileUtils {
	public static String storageDirectory = "";

	/**
	 * Initializes file system to use the specified storage directory relative
	 * to the [platform] File Storage Root. Verifies that the necessary sub-
	 * directories exist.
	 * @param subdirectories may be null
	 * @param root	the file storage root, such as "file:///SDCard"
	 */
	public static void initialize(String root, String[] subdirectories) {
		// The tokens of the storage directory are used to create each level of it in turn beneath
		// the root.
		String[] tokens = Utils.tokenize(storageDirectory, '/');
		int tokensStartAt = 0;
		String directory = "";
		if (storageDirectory.startsWith("file:///")) {
			// ignore passed in file storage root if it contains it.
			root = "file:///";
			tokensStartAt = 3;
		} else if (!root.endsWith("/")) {
			root = root + "/";
		}
		// Parents are created before children. For "a/b" this verifies root + "a/" and then root +
		// "a/b/".
		for (int i = tokensStartAt; i < tokens.length; i++) {
			directory += tokens[i];
			directory = appendTrailingSlash(directory);
			verify(root + directory);
		}
		// The subdirectories go beneath the full storage directory. A null array creates none.
		for (int i = 0; subdirectories != null && i < subdirectories.length; i++) {
			String dir = appendTrailingSlash(root + directory + subdirectories[i]);
			verify(dir);
		}
		Logger.info("Exiting FileUtils initialize.");
	}
	
	/**
	 * An empty string stays empty, so that root + "" does not end in a doubled slash.
	 */
	private static String appendTrailingSlash(String dir) {
		String trailingSlash = "/";
		if (dir.length() > 0) {
			if (!trailingSlash.equals(dir.substring(dir.length() - 1))) {
				dir += trailingSlash;
			}
		}
		return dir;
	}

	public static String getStorageDirectory() {
		return storageDirectory;
	}
	
	public static void setStorageDirectory(String dir) {
		storageDirectory = dir;
	}

	/**
	 * No separator is added, so storageDirectory must carry its own slashes for the file to land
	 * inside it.
	 */
	public static String getAppPathname(String file) {
		return DeviceConfiguration.getFileStorageRoot() + storageDirectory + file;
	}

	private static void verify(String dir) {
		FileFactory.mkdir(dir);
	}

	/**
	 * Returns false on IOException, in which case the object may be partly decoded. The stream is
	 * closed either way.
	 */
	public static boolean loadFileObject(String fileName, Persistent object) {
		boolean success = true;
		DataInputStream dis = null;
		try {
			dis = FileFactory.getFile(fileName).openInputStream();
			object.decode(dis);
		} catch (IOException e) {
			success = false;
			Logger.error("Unable to load file object " + fileName, e);
		} finally {
			Utils.close(dis);
		}
		return success;
	}

	public static void setFileObject(String fileName, Persistent o) {
		writeToFile(fileName, Utils.serialize(o), false);
	}

	public static void appendToFile(String filename, String text) {
		writeToFile(filename, text.getBytes(), true);
	}
	
	/**
	 * With append false, the file's contents are replaced by data.
	 */
	public static void writeToFile(String filename, byte[] data, boolean append) {
		FileFactory.getFile(filename).write(data, append);
	}

	/**
	 * Returns file size in bytes or -1 if the file does not exist.
	 * 
	 * @param absoluteFilePath the file to check for existance
	 */
	public static long getFileSize(String absoluteFilePath) {		
		File file = FileFactory.getFile(absoluteFilePath);
		if (file.exists()) {
			return file.length();
		}
		return -1;
	}

	/**
	 * Returns null if the file is missing or the read fails. An existing empty file gives an empty
	 * array.
	 */
	public static byte[] readFileBytes(String absoluteFilePath) {
		byte[] data = null;
		File f = FileFactory.getFile(absoluteFilePath);
		if (f.exists()) {
			InputStream is = null;
			ByteArrayOutputStream baos = null;
			int CAPACITY = 1024;
			try {
				is = f.openInputStream();
				baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[CAPACITY];
				int readBytes = 0;
				// Reads until read() returns -1. A zero-length read just loops again.
				while (readBytes >= 0) {
					readBytes = is.read(buffer, 0, CAPACITY);
					if (readBytes > 0) {
						baos.write(buffer, 0, readBytes);
					}
				}
				data = baos.toByteArray();
			} catch (Exception e) {
				Logger.error("Utils.readFileBytes() failed: ", e);
			} finally {
				if (is != null) { try {is.close();} catch (Exception e){} }
				if (baos != null) { try {baos.close();} catch (Exception e){} }
			}
		}
		return data;
	}

	/**
	 * Erases all files in a directory
	 * 
	 * @param dirName	the directory of the files to be erased
	 * @return true if successful, false if not
	 */
	public static boolean deleteFilesInDir(String dirName) {

		boolean success = false;
		try {
			File dir = FileFactory.getFile(dirName);
			if (dir.exists() && dir.isDirectory()) {

				File[] files = dir.list();

				if (files != null && files.length != 0) {
					Logger.info("FileUtils.deleteFilesInDir() Directory exists, contains " + files.length
							+ " files.");
					int nDeleted = 0;
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						if (file.exists() && !file.isDirectory()) {
							try {
								file.delete();
								nDeleted++;
							} catch (Exception e) {
								Logger.error("Utils.deleteFilesInDir() "
										+ "failed to delete file " + file.length(), e);
							}
						}
					}
					Logger.info("Utils.deleteFilesInDir() deleted "
							+ nDeleted + " files.");
					success = true;
				} else {
					Logger.info("FileUtils.deleteFilesInDir(): Directory empty!");
				}
			}

		} catch (Exception e) {
			Logger.error("Utils.deleteFilesInDir error - ", e);
		}
		return success;
	}

	public static void deleteRmsObject(String recordName) {
		deleteRmsRecord(recordName);
	}

	/**
	 * A missing record leaves the object untouched. Decode errors are logged, not thrown.
	 */
	public static void loadRmsObject(String recordName, Persistent object) {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			byte[] data = getRmsRecord(recordName);
			if (data == null) {
				return;
			}
	
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
	
			object.decode(dis);
		} catch (IOException e) {
			Logger.error("Unable to load RMS object " + recordName, e);
		} finally {
			Utils.close(bais);
			Utils.close(dis);
		}
	}

	/**
	 * Deletes the RMS record, fails silently if it does not exist.
	 * @param recordset name
	 */
	public static void deleteRmsRecord(String recordset) {
		try {
			RMSFactory.deleteRecordStore(recordset);
		} catch (Exception e) {
			// fail silently
		}
	}

	/**
	 * Convenience method for reading the first record of this application's
	 * own record store.
	 * 
	 * @param recordset a valid record set name
	 * @return byte[] data for first record or null
	 */
	public static byte[] getRmsRecord(String recordset) {
		return getRmsRecord(recordset, null, null);
	}

	/**
	 * Reads the backing bytes of a record from mobile RMS.
	 * 
	 * @param recordset a valid record set name
	 * @return byte[] data for first record or null
	 */
	public static byte[] getRmsRecord(String recordset, String author, String appName) {
		if (recordset == null) {
			return null;
		}

		RecordStore store = null;
		byte[] ret = null;
		try {
			if (author != null && appName != null) {
				store = RMSFactory.openRecordStore(recordset, author, appName);
			} else {
				store = RMSFactory.openRecordStore(recordset, false);
			}
			ret = store.getRecord(1);
		} catch (Exception e) {
			// fail silently, returns null
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				// fail silently, returns data
			}
		}
		return ret;
	}

	public static void removeRmsRecord(String recordName) {
		try {
			RMSFactory.deleteRecordStore(recordName);
		} catch (Exception e) { }
	}

	public static boolean setRmsObject(String recordName, Persistent data) {
		return setRmsRecord(recordName, Utils.serialize(data));
	}

	/**
	 * Convenience method for storing a single byte array in RMS, defaults access
	 * mode to private (viewable only by Clockwork)
	 * 
	 * @param recordName a valid record set name
	 * @param data the bytes to store
	 * @return boolean true if all was successful
	 */
	public static boolean setRmsRecord(String recordName, byte[] data) {
		return setRmsRecord(recordName, data, false, false);
	}

	/**
	 * Stores a byte array in RMS
	 * 
	 * @param recordName a valid record set name
	 * @param data the bytes to store
	 * @param publicAccess is the data accessible to other services 
	 * 					   (e.g. media player)
	 * @param writable can other services overwrite
	 * @return boolean true if all was successful
	 */
	public static boolean setRmsRecord(String recordName, byte[] data, boolean publicAccess, boolean writable) {
		if (recordName == null) {
			return false;
		}
		boolean ret = false;

		RecordStore store = null;
		try {
			// The old store is removed first so it holds exactly one record, which becomes record
			// 1 for getRmsRecord. With null data the store is removed and nothing is written.
			RMSFactory.deleteRecordStore(recordName);
		} catch (Exception e) { }
		
		if (data != null) {
			try {
				// 3rd param is the auth mode: 1 = any application, 0 = private
				store = RMSFactory.openRecordStore(recordName, true,
						publicAccess ? 1 : 0,
								writable);
				store.addRecord(data, 0, data.length);
				ret = true;
			} catch (Exception e) {
				// fail silently, returns false
			}
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				// fail silently
			}
		}
		return ret;
	}
}
