/*
 * Stores each log section as its own RMS record store named recordName plus the section, with one
 * record per message. log opens that store with creation on and the public and writable settings,
 * appends the message bytes and closes it. loadLog opens the store without creating it, or opens
 * it in another suite when both vendor and suite names are set, and reads the records back as
 * strings. getLogSections recovers section names by stripping the prefix from matching store
 * names, and clearLog deletes those stores. Failures are swallowed, so callers see only an empty
 * or partial result.
 */
package com.brilavex.common.io;

import com.brilavex.common.logger.StorageProvider;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A StorageProvider implementation using RMS for storage.
 *
 */
public class RmsStorageProvider implements StorageProvider {
	
	protected String recordName = "logger";

	protected String suiteName = null;
	protected String vendorName= null;
	protected boolean isPublic, isWritable;
	protected int maxLines = 0;
	
	public RmsStorageProvider(String recordName, String vendorName, String suiteName, boolean isPublic, boolean isWritable ) {
		this.recordName = recordName;
		this.vendorName = vendorName;
		this.suiteName = suiteName;
		this.isPublic = isPublic;
		this.isWritable = isWritable;
	}
	
	public void clearLog() {
		Enumeration sections = getLogSections();
		while (sections.hasMoreElements()) {
			String section = (String)sections.nextElement();
			clearLog(section);
		}
	}
	
	public void clearLog(String section) {
		try {
			// Any failure here is ignored, including a missing store or one that is still open.
			javax.microedition.rms.RecordStore.deleteRecordStore(recordName + section);
		} catch (Exception e) {
		}
	}

	public Enumeration getLogSections() {
		Vector sections = new Vector();
		String stores[] = javax.microedition.rms.RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			String store = stores[i];
			// This is a prefix match. With recordName "logger", a store "loggerdefault" yields
			// section "default", and a store named just "logger" yields the empty section.
			if (store.startsWith(recordName)) {
				sections.addElement(store.substring(recordName.length()));
			}
		}
		return sections.elements();
	}
	
	public Vector loadLog(String section) {
		javax.microedition.rms.RecordStore store = null;
		Vector ret = new Vector();
    	
	 	if (recordName != null )  {
	 		int num;
	   		try {
	   			if ((vendorName != null) && (suiteName != null)) {
	     			store = javax.microedition.rms.RecordStore.openRecordStore(recordName + section, vendorName, suiteName);    				
	    		} else {
	     			// Without vendor and suite names the store is not created, so a section that
	     			// was never logged to fails here and an empty vector is returned.
	     			store = javax.microedition.rms.RecordStore.openRecordStore(recordName + section, false);
	    		}
	    		num = store.getNumRecords();
	    	} catch (Exception e) {
	    		System.out.println("Can't open record store: " + recordName);
	    		e.printStackTrace();
	    		if (store != null) {
	    			try {
	    				store.closeRecordStore();
	    			} catch (Exception ex) {
	    				// ignore
	    			}
	    		}
	    		return ret;
	    	}

	    	try {
		   		// Ids 0 through num are tried. getRecord throws for any id that is not a valid
		   		// record, including 0 because RMS ids start at 1, and that id is skipped.
		   		for (int i = 0; i <= num; i++) {

		   			try {
		    			byte data[] = store.getRecord(i);
		  				if (data != null) {
		  					// Bytes are decoded with the platform default charset, which matches
		  					// getBytes in log.
		  					ret.addElement(new String(data));
		  				}
		   			} catch (Exception e) {
		   				continue;
		   			}
	    		}
	    	} finally {
	    		if (store != null) {
	    			try {
	    				store.closeRecordStore();
	    			} catch (Exception e) {
	    				// ignore
	    			}
	    		}
			}
		}
    	    	
    	return ret;
	}
    
	public void log(String section, String message) {
		if (recordName != null ) {
		 	javax.microedition.rms.RecordStore store = null;

		 	if (message != null) {
		 		try {
	    	   		//Open a RecordStore using the record name
	    	   
		  			store = javax.microedition.rms.RecordStore.openRecordStore(recordName + section, true, isPublic?javax.microedition.rms.RecordStore.AUTHMODE_ANY:javax.microedition.rms.RecordStore.AUTHMODE_PRIVATE, isWritable);
		    		byte[] data = message.getBytes();
		    	   	store.addRecord(data, 0, data.length);	
		    	} catch ( Exception e ) {
		    		
	    		} finally {
	    			if (store != null) {
	    				try {
	    					store.closeRecordStore();
	    				} catch (Exception e) {
	    				}
	    			}
	    		}
	    	}
		}
	}

	public void setMaxLogLines(int num) {
		maxLines = num;
	}
}
