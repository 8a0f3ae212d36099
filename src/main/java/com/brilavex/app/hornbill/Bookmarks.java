/*
 * Keeps an in-memory, newest-first list of bookmarks and mirrors it to a single device record
 * store entry. Every change rewrites the whole list through persist, and restore rebuilds an
 * instance from that record. The stored layout is an int format version, an int count, and then
 * each bookmark's own encoding in list order.
 */
package com.brilavex.app.hornbill;

import com.brilavex.app.hornbill.model.Bookmark;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.common.utils.FileUtils;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class Bookmarks {
	/**
	 * The one record that holds the whole encoded list; persist overwrites it and restore reads it
	 * back.
	 */
	private static final String 	RECORD_STORE_NAME	= "ODP_RMS_Bookmarks";
	/**
	 * Written first by encode; decode yields an empty list when the stored value differs.
	 */
	private static final int 		VERSION = 0;

	private Vector 					bookmarks;
	/**
	 * Only changed through setLoaded; restore and decode leave it false.
	 */
	private boolean 				loaded;

	public Bookmarks() {
		bookmarks = new Vector();
	}

	public Enumeration getBookmarks() {
		return bookmarks.elements();
	}
	
	public Bookmark getBookmark(int index) {
		return (Bookmark)bookmarks.elementAt(index);
	}
	
	public Bookmark getBookmark(Content c) {
		// The key is built once, from the first non-null bookmark, and reused to compare against
		// every later bookmark.
		String clu = null;
		for (int i = 0; i < bookmarks.size(); i++) {
			Bookmark bm = (Bookmark)bookmarks.elementAt(i);
			if (bm != null) {
				if (clu == null)
					clu = bm.buildCLU(c);
				// If the key cannot be built from this content, the search stops and reports no
				// match.
				if (clu == null)
					break;
				if (clu.equals(bm.getCLU()))
					return bm;
			}
		}
		
		return null;
	}
	
	public void addBookmark(Bookmark bookmark) {
		// Inserting at index 0 keeps the list newest-first, so index 0 of getBookmark is the
		// latest addition.
		bookmarks.insertElementAt(bookmark, 0);
		persist();
	}
	
	public void addBookmark(String clu, String text) {
		Bookmark b = new Bookmark();
		b.setCLU(clu);
		b.setText(text);
		b.setTimestamp(System.currentTimeMillis());
		addBookmark(b);
	}
	
	public void addBookmark(Content c) {
		Bookmark b = new Bookmark();
		b.setFromContent(c);
		addBookmark(b);
	}
	
	public void deleteBookmark(Bookmark bookmark) {
		bookmarks.removeElement(bookmark);
		persist();
	}
	
	public void deleteAll() {
		bookmarks.removeAllElements();
		persist();
	}
	
	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean contains(Bookmark b) {
		return bookmarks.contains(b);
	}
	
	/**
	 * If encoding or writing throws an IOException it is logged only, and the in-memory list keeps
	 * the change the store missed.
	 */
	private void persist() {
		ByteArrayOutputStream 	bos = new ByteArrayOutputStream();
		DataOutputStream		dos = new DataOutputStream(bos);

		try {
			encode(dos);
			dos.flush();
			byte[] toWrite = bos.toByteArray();

			FileUtils.setRmsRecord(RECORD_STORE_NAME, toWrite);
		}
		catch (IOException ioe) {
			HLogger.error("Failed to persist bookmarks: " + ioe.getMessage(), ioe);
		}
		finally {
			Utils.close(dos);
			Utils.close(bos);
		}
	}
	 
	/**
	 * A missing or empty record, or a decode that throws an IOException, both give a new empty
	 * instance instead of an error.
	 */
	public static Bookmarks restore() {
		byte[] record = FileUtils.getRmsRecord(RECORD_STORE_NAME);
		if ((record != null) && (record.length > 0)) {
			ByteArrayInputStream bis = new ByteArrayInputStream(record);
			DataInputStream		 dis = new DataInputStream(bis);
			
			try {
				return Bookmarks.decode(dis);
			}
			catch (IOException ioe) {
				HLogger.error("Failed to restore bookmarks: " + ioe.getMessage(), ioe);
			}
			finally {
				Utils.close(bis);
				Utils.close(dis);
			}
		}
		
		return new Bookmarks();
	}
	
	public void encode(DataOutputStream dos) throws IOException {
		dos.writeInt(VERSION);
		dos.writeInt(bookmarks.size()); // Write out the number of bookmarks.
		for (int i = 0; i < bookmarks.size(); i++) {
			Bookmark b = (Bookmark)bookmarks.elementAt(i);
			b.encode(dos);
		}
	}
	
	public static Bookmarks decode(DataInputStream dis) throws IOException {
		Bookmarks marks = new Bookmarks();
		
		int version = dis.readInt();
		if (version == VERSION) {
			int count = dis.readInt();
			// The vector is sized to count before filling, so each decoded bookmark goes in by
			// index and keeps its stored order.
			marks.bookmarks.setSize(count);
			for (int i = 0; i < count; i++) {
				Bookmark b = new Bookmark();
				b.decode(dis);
				marks.bookmarks.setElementAt(b, i);
			}
		}
		
		return marks;
	}
}
