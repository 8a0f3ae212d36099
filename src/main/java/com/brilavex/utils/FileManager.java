/*
 * Declares a storage contract for named items on a card: checking and deleting items, listing
 * them, reading and writing item streams, checking free space and the card itself, and encrypting
 * or decrypting byte arrays with a password.
 */
package com.brilavex.utils;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileManager
{
	boolean checkIfOpen(String fileName) throws Exception;
	boolean checkCardForItem (String itemName) throws Exception;
	void deleteItemById (String id) throws Exception;
	InputStream getInputStreamForItem (String itemName) throws Exception;

	long getAvailableSpace() throws Exception;
	boolean verifySDCard();

	byte[] encrypt (byte[] clear, byte[] password);
	byte[] decrypt (byte[] cipher, byte[] password);

	String[] getMediaItemList() throws Exception;

	OutputStream openOutputStreamForItem (String itemName, boolean append, long momd5) throws Exception;
}
