package com.brilavex.microedition.io.file;

import android.os.Environment;
import android.os.StatFs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

/**
 * Wraps one java.io.File. The mode decides which streams may be opened, and storage sizes come
 * from the volume that holds the path.
 */
public class FileConnectionImpl implements FileConnection {

	private File file;
	private int mode;
	private boolean timeouts;

	@SuppressWarnings("unused")
	public FileConnectionImpl(String name, int mode, boolean timeouts) {
		file = new File(name);
		this.mode = mode;
		this.timeouts = timeouts;
	}

	/**
	 * Available size of the storage for given file connection, in bytes.
	 *
	 * @return Available size of the storage for given file connection, in bytes.
	 */
	public long availableSize() {
		String filePath = file.getAbsolutePath();
		StatFs stat = getStatFs(filePath);
		long availableBlocks = stat.getAvailableBlocks();
		long blockSize = stat.getBlockSize();
		// Both factors are long, so the product cannot overflow int. For example, 1,000,000 blocks
		// of 4096 bytes give 4,096,000,000 bytes.
		return availableBlocks * blockSize;
	}

	/**
	 * Total size of the storage for given file connection, in bytes.
	 *
	 * @return Total size of the storage for given file connection, in bytes.
	 */
	public long totalSize() {
		String filePath = file.getAbsolutePath();
		StatFs stat = getStatFs(filePath);
		long availableBlocks = stat.getBlockCount();
		long blockSize = stat.getBlockSize();
		return availableBlocks * blockSize;
	}

	/**
	 * Picks the volume by path prefix, checking the data directory before external storage. Any
	 * other path throws an unchecked RuntimeException, so availableSize and totalSize throw it
	 * too.
	 */
	private StatFs getStatFs(String filePath) {
		StatFs fs;
		String rootPath = Environment.getDataDirectory().getPath();
		if (filePath.startsWith(rootPath)) {
			fs = new StatFs(rootPath);
		} else {
			rootPath = Environment.getExternalStorageDirectory().getPath();
			if (filePath.startsWith(rootPath)) {
				fs = new StatFs(rootPath);
			} else {
				throw new RuntimeException("Unsupported storage path");
			}

		}
		return fs;
	}

	/**
	 * Closes the connection upon which the open*Stream was called.
	 */
	public void close() throws IOException {
	}

	/**
	 * Creates the file represented by this connection.
	 */
	public void create() throws IOException {
		// The result of createNewFile is dropped, so an existing file is left as it is without any
		// error.
		file.createNewFile();
	}

	/**
	 * Checks to see if a file exists.
	 *
	 * @return true if the filename specified by this connection exists
	 */
	public boolean exists() {
		return file.exists();
	}

	/**
	 * Gets the current size of the file connection, in bytes.
	 *
	 * @return Size of the current file connection, in bytes.
	 */
	public long fileSize() {
		return file.length();
	}

	/**
	 * Deletes the file represented by this connection.
	 */
	public boolean delete() {
		return file.delete();
	}

	/**
	 * Open and return a DataInputStream for this connection.
	 *
	 * @return an DataInputStream object.
	 * @throws IOException
	 *             IO error occurs
	 */
	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	/**
	 * Open and return an input stream for a connection.
	 *
	 * @return An input stream
	 * @throws IOException
	 *             Case for reading operation is not allowed
	 */
	public InputStream openInputStream() throws IOException {
		// Only modes 1 and 2 may read. Mode 2 is the one mode allowed both to read and to write.
		if (mode == 1 || mode == 2) {
			return new FileInputStream(file);
		} else {
			throw new IOException("No read permissions");
		}
	}

	/**
	 * Open and return a DataOutputStream for this connection.
	 *
	 * @return an DataOutputStream object.
	 * @throws IOException
	 *             IO error occurs
	 */
	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	/**
	 * Open and return an output stream for a connection.
	 *
	 * @return An output stream
	 * @throws IOException
	 *             Case for writing operation is not allowed
	 */
	public OutputStream openOutputStream() throws IOException {
		// Only modes 2 and 3 may write.
		if (mode == 3 || mode == 2) {
			return new FileOutputStream(file);
		} else {
			throw new IOException("No write permissions");
		}
	}

	/**
	 * Open and return an output stream beginning at the specified offset.
	 *
	 * @param offset
	 *            Byte offset in a file for an output stream
	 * @return An output stream that will begin writing at the specified offset
	 * @throws IOException
	 *             IO error occurs
	 */
	public OutputStream openOutputStream(long offset) throws IOException {
		// Offsets above Integer.MAX_VALUE are rejected with an unchecked exception before the mode
		// is checked.
		if (offset > Integer.MAX_VALUE) {
			throw new RuntimeException("long value not supported for offset");
		}
		if (mode == 3 || mode == 2) {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			raf.seek(offset);
			return Channels.newOutputStream(raf.getChannel());
		} else {
			throw new IOException("No write permissions");
		}
	}

	/**
	 * Tests to see if the file represented by this connection is a directory.
	 *
	 * @return true if the file represents a directory, otherwise false.
	 */
	public boolean isDirectory() {
		return file.isDirectory();
	}

	/**
	 * Creates a single subdirectory for the directory given by this connection.
	 *
	 * @throws IOException
	 *             if an error occurs.
	 */
	public boolean mkdir() throws IOException {
		// Creates only the last path element. A missing parent gives false rather than an
		// exception.
		return file.mkdir();
	}
}
