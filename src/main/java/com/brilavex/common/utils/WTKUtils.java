package com.brilavex.common.utils;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Null-safe closing of the J2ME (WTK) resources, as Utils does for streams.
 */
public class WTKUtils {

	public static final void close(RecordStore rs) {
		if(rs != null) {
			try {
				rs.closeRecordStore();
			} catch(RecordStoreException ignore) {}
		}
	}

	public static final void close(Connection conn) {
		if(conn != null) {
			try {
				conn.close();
			} catch(IOException ignore) {}
		}
	}
}
