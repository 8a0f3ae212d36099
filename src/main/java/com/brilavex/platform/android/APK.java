/*
 * Reads the AndroidManifest.xml entry out of an APK zip archive and turns its bytes into a rough
 * text string by keeping only the even-indexed bytes. It then finds the package name and the first
 * activity class by searching that string for fixed anchor sequences. getPackageInfo runs
 * extractData, which calls extractManifest, manifestString and findString in that order and
 * returns both values under KEY_PACKAGE and KEY_CLASS. A missing manifest entry or a missing
 * anchor surfaces as an IOException.
 */
package com.brilavex.platform.android;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class APK
{	
	/**
	 * The anchors are matched against the output of manifestString, where out-of-range bytes have
	 * become spaces. findString returns whatever follows an anchor up to the next space.
	 */
	private static final String ANCHOR_PACKAGE_MANIFEST = "package  manifest  ";
	private static final String ANCHOR_APPLICATION_ACTIVITY = "application  activity  ";
	
	public static final String KEY_CLASS = "class";
	public static final String KEY_PACKAGE = "package";
	
	private static String MANIFEST = "AndroidManifest.xml";
	
	private String apkName;
	
	public APK(String apkName)
	{
		this.apkName = apkName;
	}
	
	public Hashtable<String, String> getPackageInfo() throws IOException
	{
		return extractData(apkName);
	}
	
	private byte[] extractManifest( String name, String manifest ) throws IOException {
	    // The finally block closes the archive on every path, including the not-found throw.
	    ZipInputStream in = new ZipInputStream( new BufferedInputStream( new FileInputStream(name) ) );
	    try {

	    ZipEntry entry;
	    while( (entry = in.getNextEntry()) != null ) {
		String entName = entry.getName();
		if(entName.equals(manifest))
		{
		    OutputStream os = new ByteArrayOutputStream();
		    // ZipInputStream.read returns -1 at the end of the current entry, so only the
		    // manifest's bytes are copied.
		    for( int b; (b=in.read()) != -1; ) os.write( (byte)b );
		    os.close();
		    return ((ByteArrayOutputStream)os).toByteArray();
		}
	    }
	    
	    throw new IOException("Not Found: " + manifest);
	    } finally {
		in.close();
	    }
	}
	
	private String manifestString(byte[] manifestBytes) throws IOException
	{
	    long length = manifestBytes.length;
	    // For an 8-byte manifest the buffer holds 4 bytes, taken from indices 0, 2, 4 and 6.
	    byte[] buffer = new byte[(int) ((length / 2))];

	    for (int i = 0; i < length; i++) {
		byte myByte = manifestBytes[i];

		if (i % 2 == 0) {
		    // avoid control characters and extra long values
		    if (myByte < 0x20) myByte = 0x20; 
		    if (myByte > 0x80) myByte = 0x20; 
		    // Java bytes are signed, so values 0x80 to 0xFF are negative here and the < 0x20 test
		    // turns them into spaces too.
		    buffer[(i / 2)] = myByte;
		}
	    }
	    // The bytes are decoded with the platform default charset.
	    return new String(buffer);
	}
	
	private String findString(String string, String anchor) throws IOException
	{
		// For "x package  manifest  com.a.b  y" with the package anchor, the search lands after
		// the anchor and returns "com.a.b".
		int index = string.indexOf(anchor);
		if (index < 0) throw new IOException("Not Found: " + anchor);
		String packageString = string.substring(index + anchor.length());
		index = packageString.indexOf(" ");
		packageString = packageString.substring(0,index);
	
		return packageString;
	}
	
	private Hashtable<String, String> extractData( String APKFile ) throws IOException {
	    byte[] manifestBytes = extractManifest( APKFile, MANIFEST );
	    
	    String string = manifestString(manifestBytes);
	    
	    String pkg = findString(string, ANCHOR_PACKAGE_MANIFEST);
	    String cls = findString(string, ANCHOR_APPLICATION_ACTIVITY);
	    
	    Hashtable<String, String> apkData = new Hashtable<String, String>();
	    
	    apkData.put(KEY_PACKAGE, pkg);
	    apkData.put(KEY_CLASS, cls);
	    
	    return apkData;
	}
}
