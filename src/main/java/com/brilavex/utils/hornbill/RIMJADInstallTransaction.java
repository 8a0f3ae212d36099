/*
 * Downloads a JAD over HTTP, then downloads each COD it lists and installs them as new code
 * modules inside one module-manager transaction. processSuccess loads or creates the group named
 * name:publisher and copies the JAD properties onto it. It then fetches COD 0, 1, 2 and so on
 * until a number past 0 has no URL, creating and saving a module for each. When the transaction
 * ends well, the modules join the group. Any exception cancels the transaction, informs the
 * listener and is rethrown.
 */
package com.brilavex.utils.hornbill;

import com.brilavex.app.hornbill.model.Content;
import com.brilavex.common.app.AppState;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.network.TransactionListener;
import com.brilavex.common.network.TransactionPool;
import com.brilavex.common.utils.J2MEPlatformAdapter;
import com.brilavex.common.utils.Utils;
import com.brilavex.network.hornbill.ODPClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import net.rim.device.api.system.CodeModuleGroup;
import net.rim.device.api.system.CodeModuleGroupManager;
import net.rim.device.api.system.CodeModuleManager;

class RIMJADInstallTransaction extends Transaction {

	/**
	 * Size of the first chunk given to createNewModule; the rest of each COD is written
	 * afterwards.
	 */
	private static final int INITIAL_COD_SIZE = 512;
	/**
	 * The JAD chunks and each whole COD are read into one buffer of this size.
	 */
	private static final int BUFFER_SIZE = 8 * 16 * 1024; // 128K

	protected ODPClient client;
	protected CodeModuleGroup newGroup;
	protected Transaction activeTransaction;

	/**
	 * Prefix for relative COD URLs; stays null when the URL has no ".jad" or no slash before it.
	 */
	protected String urlRoot;

	private Content content;

	public RIMJADInstallTransaction(Content content, String url, TransactionListener listener, Object listenerData, TransactionPool pool, long[] retries) {
		super(url, listener, listenerData, pool, "GET", null, null, retries, null);
		this.content = content;
		// get the "root" of the URL
		int indexOfJad = url.indexOf(".jad");
		int indexOfSlash = url.lastIndexOf('/', indexOfJad);
		if (indexOfSlash != -1) {
			urlRoot = url.substring(0, indexOfSlash + 1);
		}
	}

	/*
	 * Sets the JAD properties on the module group
	 */
	private void updateJADProperties(String in) {
		// Handles one property per pass. The key is the untrimmed text from index to the colon,
		// and the value runs to the first CR or LF. A line with no colon before its newline is
		// skipped.
		int index = 0;
		while (index < in.length()) {
			int colonPos = in.indexOf(':', index);
			int lineEnd = in.indexOf('\n', index);
			if (colonPos == -1 || (lineEnd != -1 && lineEnd < colonPos)) {
				// Line without a key, skip it
				index = (lineEnd == -1) ? in.length() : lineEnd + 1;
				continue;
			}
			String key = in.substring(index, colonPos);
			int valueStart = Utils.skipPast(in, index + key.length());
			int end1 = in.indexOf("\r", valueStart);
			int end2 = in.indexOf("\n", valueStart);
			String value;
			if ((end1 == -1) && (end2 == -1)) {
				// Last property, no terminating char.
				value = in.substring(valueStart);
				index = in.length();
			} else if (end1 == -1) {
				value = in.substring(valueStart, end2);
				index = end2 + 1;
			} else if (end2 == -1) {
				value = in.substring(valueStart, end1);
				index = end1 + 1;
			} else {
				// Both exist
				value = in.substring(valueStart, (end1 < end2 ? end1 : end2));
				// For "a: b\r\nc: d", the value ends at the CR and index moves past the LF, so
				// CRLF counts as one line end.
				index = (end1 < end2 ? end2 : end1) + 1;
			}
			// Writes to newGroup, so processSuccess must set it first; a repeated key overwrites
			// the earlier value.
			newGroup.setProperty(key, value);
		}
	}

	protected byte[] processSuccess() throws IOException {
		InputStream is = null;
		long totalLength;
		// With no content, the progress total falls back to 1.
		if (content == null) {
			totalLength = 1;
		} else {
			totalLength = content.getSize();
		}
		long downloaded = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		int i;
		String jad;
		Logger.info("RIM processing success");

		int transactionHandle = -1;
		Vector moduleHandles = new Vector();
		try {
			if (canceled) {
				return null;
			}

			/*
			 * Handle of this app's module, deleted at the end to force a
			 * reboot prompt
			 */
			int odpClassHandle = CodeModuleManager.getModuleHandleForClass(this.getClass());

			is = httpConnection.openInputStream();
			jad = "";
			// Appends chunks until read returns 0 or -1.
			do {
				i = is.read(buffer, 0, buffer.length);
				if (i > 0) {
					jad += new String(buffer, 0, i);
				}
			} while (i > 0);
			Logger.info("Got JAD: " + jad);
			String name = Utils.loadString(jad, "MIDlet-Name", null, false);
			String publisher = Utils.loadString(jad, "MIDlet-Vendor", null, false);
			// A missing name or vendor falls back to the content's; if both are absent, string
			// concatenation puts "null" in the group name.
			if (name == null || name.length() == 0) {
				if (content != null) {
					name = content.getName();
				}
			}
			if (publisher == null || publisher.length() == 0) {
				if (content != null) {
					publisher = content.getPublisher();
				}
			}
			String groupName = name + ":" + publisher;

			newGroup = CodeModuleGroupManager.load(groupName);

			if (canceled) {
				return null;
			}

			// begin a transaction
			transactionHandle = CodeModuleManager.beginTransaction();
			if (newGroup != null) {
				Logger.info("Found existing group for " + groupName);
			} else {
				Logger.info("Creating fresh group for " + groupName);
				newGroup = new CodeModuleGroup(name + ":" + publisher);
			}

			newGroup.setDescription(content == null ? "" : content.getDescription());
			newGroup.setFriendlyName(name);
			newGroup.setVendor(publisher);
			newGroup.setProperty("VZW-Content-ID", "" + (content == null ? "" : content.getId().toString()));
			// Copies the JAD properties onto the group
			updateJADProperties(jad);

			String version = newGroup.getProperty("MIDlet-Version");
			if (version != null && version.length() > 0) {
				newGroup.setVersion(version);
			}
			String vendor = newGroup.getProperty("MIDlet-Vendor");
			if (vendor != null && vendor.length() > 0) {
				newGroup.setVendor(vendor);
			}

			is.close();

			HttpConnection codConn = null;

			for (int codNumber = 0; true; codNumber++) {

				if (canceled) {
					CodeModuleManager.cancelTransaction(transactionHandle);
					return null;
				}
				try {
					String url = null;
					String fileSizeString;
					// Only COD 0 tries the unnumbered key first; a relative value gets urlRoot in
					// front.
					if (codNumber == 0) {
						url = Utils.loadString(jad, "RIM-COD-URL", null);
					}
					if (url != null && url.length() > 0 && !url.startsWith("http") && !url.startsWith("-")) {
						url = urlRoot + url;
					}
					if (url == null || url.length() == 0 || !url.startsWith("http")) {
						url = Utils.loadString(jad, "RIM-COD-URL-" + codNumber, null);
					}
					if (url != null && url.length() > 0 && !url.startsWith("http")) {
						url = urlRoot + url;
					}
					fileSizeString = Utils.loadString(jad, "RIM-COD-Size-" + codNumber, null);
					if (url == null || url.length() == 0) {
						if (codNumber == 0) {
							// No main .cod URL, go on with the siblings
							continue;
						}
						// No sibling .cod URLs, stop looking
						Logger.info("Stopped processing JAD on COD #" + codNumber + ":" + url + ":" + fileSizeString);
						break;
					}

					Logger.info("Downloading sibling cod #" + codNumber + ":" + url);

					codConn = J2MEPlatformAdapter.getInstance().open(url);
					is = codConn.openInputStream();

					int moduleHandle;
					int t = INITIAL_COD_SIZE;
					int s = 0;
					int bytes = 0;

					// Fills buffer from offset s until read returns -1. t starts at
					// INITIAL_COD_SIZE only so the first pass runs. Each pass reports cumulative
					// progress.
					do {
						if (t == -1) {
							/*
							 * We reached the end of the stream, so break out
							 */
							break;
						}

						t = is.read(buffer, s, BUFFER_SIZE - s);
						if (t > 0) {
							s = s + t;
							downloaded = downloaded + t;
							bytes = bytes + t;
						}

						listener.downloadProgress(downloaded, totalLength);
					} while (!canceled);

					if (canceled) {
						CodeModuleManager.cancelTransaction(transactionHandle);
						return null;
					}

					Logger.info("Creating a new module");
					// Creates the module of total size bytes from the first INITIAL_COD_SIZE
					// bytes; writeNewModule copies the rest from the same offset. A 2000-byte COD
					// gives 512 bytes, then 1488.
					moduleHandle = CodeModuleManager.createNewModule(bytes, buffer, INITIAL_COD_SIZE);
					if (moduleHandle == 0)
						throw new IllegalStateException("Could not create new module of total size " + bytes + " and initial size " + t);

					if (!CodeModuleManager.writeNewModule(moduleHandle, INITIAL_COD_SIZE, buffer, INITIAL_COD_SIZE, bytes - INITIAL_COD_SIZE)) {
						throw new IllegalStateException("Could not write additional bytes into module");
					}
					moduleHandles.addElement(new Integer(moduleHandle));

					// now all there's left to do is save it
					int result = CodeModuleManager.saveNewModule(moduleHandle, true, transactionHandle);
					// Only codes 0, 6 and 1 are accepted; any other code aborts the install
					// through the catch.
					if (result != 0 && result != 6 && result != 1) {
						throw new IllegalStateException("Could not save new module, error code: " + result);
					}
					Logger.info("Finished saving module " + moduleHandle);
					AppState current = ClockworkApplication.getInstance().getCurrentState();
					if (current != null) {
						current.setDrawAll();
						AppState.repaint();
					}

				} finally {
					// Runs on every pass, including the continue and break paths.
					if (is != null) {
						is.close();
					}
					if (codConn != null) {
						codConn.close();
					}
					codConn = null;
				}
			} // codNumber

			if (canceled) {
				CodeModuleManager.cancelTransaction(transactionHandle);
				return null;
			}

			// attempt to end the transaction
			int transactionResult = CodeModuleManager.endTransaction(transactionHandle);
			Logger.info("Transaction result " + transactionResult);
			// Only results 14 and 15 lead to adding modules; any other result throws into the
			// catch.
			if (transactionResult == 14 || transactionResult == 15) {
				// Go ahead and install the group
				Enumeration handles = moduleHandles.elements();
				// Ensures this app's own module is deleted at most once, on the first module name
				// with the checked prefix.
				boolean deletedODP = false;
				while (handles.hasMoreElements()) {
					int moduleHandle = ((Integer) handles.nextElement()).intValue();
					String moduleName = CodeModuleManager.getModuleName(moduleHandle);
					newGroup.addModule(moduleName);
					if (moduleName.startsWith("VCASTApps") && !deletedODP) {
						int deleteResult = CodeModuleManager.deleteModuleEx(odpClassHandle, true);
						if (deleteResult != 0 && deleteResult != 6 && deleteResult != 1) {
							Logger.warn("Could not delete module " + odpClassHandle + " when trying to force a reboot prompt for V CAST Apps");
						}
						deletedODP = true;
					}
				}
			} else {
				throw new IllegalStateException("Transaction failed for COD " + (content == null ? "" : content.getLocator()));
			}

		} catch (Exception e) {
			// Cancels the transaction if it was begun and notifies the listener; the IOException
			// carries only the message.
			Logger.error("Failed to install", e);
			if (transactionHandle != -1) {
				CodeModuleManager.cancelTransaction(transactionHandle);
			}
			listener.transactionFailed(listenerData, e);
			throw new IOException(e.getMessage());
		} finally {
			Utils.close(is);
		}
		// Reached only on success; this path returns null, as every other exit does.
		CodeModuleManager.promptForResetIfRequired();
		Logger.info("RIM done with download and install");
		return null;
	}

}
