/*
 * Static helpers used across the program: null-tolerant closing of connections and streams,
 * conversion of Persistent objects to and from byte arrays through their encode and decode
 * methods, Base64 encoding and decoding, comparison of dotted version strings, key lookup in text
 * split into "[section]" blocks, string splitting, escape conversion, and Vector, Hashtable and
 * array utilities. serialize and deserialize close their in-memory streams through the close
 * overloads in finally blocks. writeVersion and verifyVersion form a pair and must be called at
 * the same point in the write and read order. Base64 encoding uses the table that the static
 * initializer fills, and decoding reverses it through CharToSixBit.
 */
package com.brilavex.common.utils;

import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Utils {

	/**
	 * Closes without throwing, because IOException is swallowed and null is ignored, so all three
	 * overloads can be called in finally blocks on streams that may never have been opened.
	 */
	public static final void close(HttpConnection in) {
		if(in != null) {
			try {
				in.close();
			} catch(IOException ignore) {}
		}
	}
	
	public static final void close(OutputStream out) {
		if(out != null) {
			try {
				out.close();
			} catch(IOException ignore) {}
		}
	}
	
	public static final void close(InputStream in) {
		if(in != null) {
			try {
				in.close();
			} catch(IOException ignore) {}
		}
	}
	
	/**
	 * Lets p write itself into a DataOutputStream over an in-memory buffer and returns the bytes
	 * copied by toByteArray. If encode throws IOException, the error is logged and null is
	 * returned. Closing the streams afterwards does not affect the array that has already been
	 * copied.
	 */
	public static byte[] serialize(Persistent p) {
		ByteArrayOutputStream bytes = null;
		DataOutputStream out = null;
		byte[] bytea = null;
		try {
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			p.encode(out);
			bytea = bytes.toByteArray();
		} catch(IOException ioe) {
			Logger.error("Unable to serialize object ", ioe);
			return null;
		} finally {
			close(bytes);
			close(out);
		}
		return bytea;
	}
	
	
	/**
	 * Feeds bytea to p.decode through a DataInputStream. Returns false after logging if decode
	 * throws IOException, and true otherwise; bytes left unread are not checked.
	 */
	public static boolean deserialize(Persistent p, byte[] bytea) {
		ByteArrayInputStream bytes = null;
		DataInputStream in = null;
		try {
			bytes = new ByteArrayInputStream(bytea);
			in = new DataInputStream(bytes);
			p.decode(in);
		} catch(IOException ioe) {
			Logger.error("Unable to deserialize object", ioe);
			return false;
		} finally {
			close(bytes);
			close(in);
		}
		return true;
	}

	/**
	 * Writes p's current data version as a four-byte int, which verifyVersion later reads back.
	 */
	public static void writeVersion(Persistent p, DataOutputStream out) throws IOException {
		out.writeInt(p.getDataVersion());
	}
	
	/**
	 * Consumes the int that writeVersion wrote and throws IOException when it differs from p's
	 * current version, so a decode that calls it stops before reading data in a different layout.
	 */
	public static void verifyVersion(Persistent p, DataInputStream in) throws IOException {
		int version = in.readInt();
		if(version != p.getDataVersion()) {
			throw new IOException("Version change from " + version + " to " + p.getDataVersion());
		}
	}

	
	/**
	 * An interrupt ends the sleep early and gives the caller no signal.
	 */
	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch(InterruptedException ignore) {
		}
	}
	
	/**
	 * Blocks until another thread notifies o or the thread is interrupted. The synchronized block
	 * is required because Object.wait needs the caller to own o's monitor. A null o returns at
	 * once.
	 */
	public static void wait(Object o) {
		if(o != null) {
			synchronized(o) {
				try {
					o.wait();
				} catch(InterruptedException ignore) {
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	private static char[] BASE_64_ALPHABET = new char[64];
	
	static {
		// Fills the 64 slots in order: A-Z at 0-25, a-z at 26-51, 0-9 at 52-61, then '+' at 62 and
		// '/' at 63.
		int apos = 0;
		for(char c='A'; c <= 'Z'; apos++)
			BASE_64_ALPHABET[apos] = c++;
		for(char c='a'; c <= 'z'; apos++)
			BASE_64_ALPHABET[apos] = c++;
		for(char c='0'; c <= '9'; apos++)
			BASE_64_ALPHABET[apos] = c++;
		BASE_64_ALPHABET[apos++] = '+';
		BASE_64_ALPHABET[apos++] = '/';
	}



	/**
	 * Encodes the int as four big-endian bytes. For example, 1 gives bytes 00 00 00 01, which
	 * encode to "AAAAAQ==".
	 */
	public static String base64Encode(int i) {
		byte[] b = new byte[] {
			(byte)((i >> 24) & 0xFF),
			(byte)((i >> 16) & 0xFF),
			(byte)((i >> 8) & 0xFF),
			(byte)((i >> 0) & 0xFF)
		};
		return base64Encode(b);
	}
	
	
	public static String base64Encode(byte[] iData) {
		char eData[];      // Encoded output
		int  iDataLen = iData.length;
		// Output positions at or past oDataLen in the last group become '='. For 4 input bytes,
		// oDataLen is (16+2)/3=6 and oLen is 8, so positions 6 and 7 are padding.
		int  oDataLen = (iDataLen*4+2)/3;       // output length without padding
		int  oLen = ((iDataLen+2)/3)*4;         // output length including padding
		eData = new char[oLen];

		int ip = 0;
		int iEnd = iDataLen;
		int op = 0;

		// Each pass takes up to three bytes, treats missing ones as zero and emits four
		// characters, so op ends exactly at oLen.
		while (ip < iEnd) {
		    int i0 = iData[ip++] & 0xff;
		    int i1 = ip < iEnd ? iData[ip++] & 0xff : 0;
		    int i2 = ip < iEnd ? iData[ip++] & 0xff : 0;
		    int o0 = i0 >>> 2;
		    int o1 = ((i0 &   3) << 4) | (i1 >>> 4);
		    int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
		    int o3 = i2 & 0x3F;

		    eData[op++] = BASE_64_ALPHABET[o0];
		    eData[op++] = BASE_64_ALPHABET[o1];
		    eData[op] = op < oDataLen ? BASE_64_ALPHABET[o2] : '=';
		    op++;
		    eData[op] = op < oDataLen ? BASE_64_ALPHABET[o3] : '=';
		    op++;
		}

		return new String(eData);
	}
	
	
	public static byte[] base64Decode(String sData) {
		int iLen = sData == null ? 0 : sData.length();
		if(iLen == 0) {
			return new byte[0];
		}
		
		char[] enc_bytes = sData.toCharArray();

		int iEnd = iLen;       // end of input
		// Counts three bytes per four-character group, then subtracts one byte per trailing '='.
		// For "AAAAAQ==", this is ((7)/4+1)*3=6, minus 2, which gives 4.
		int oDataLen = ((iEnd-1)/4+1)*3;            // three bytes per block
		int iPad = 0;
		// The second-to-last character is checked first so that "==" counts as two padding
		// characters, not one.
		if(iLen > 2 && enc_bytes[iLen-2]=='=') {
			iPad = 2;
		}
		else if(iLen > 1 && enc_bytes[iLen-1]=='=') {
			iPad = 1;
		}
		oDataLen -= iPad;
		byte dec_bytes[] = new byte[oDataLen];

		for(int i=0, oEnd = (iEnd-1) / 4+1; i < oEnd; i++) {

			byte temp1 = 0;
			byte temp2 = 0;
			byte temp3 = 0;
			byte temp4 = 0;

			boolean bPs2 = false;
			boolean bPs1 = false;

			// Only the final group uses the padding flags, so it skips bytes that have no slot in
			// dec_bytes.
			if (i == oEnd-1) {
				bPs1 = iPad > 0;
				bPs2 = iPad == 2;
			}
			temp1 = CharToSixBit(enc_bytes[i*4]);
			temp2 = CharToSixBit(enc_bytes[i*4+1]);
			temp3 = CharToSixBit(enc_bytes[i*4+2]);
			temp4 = CharToSixBit(enc_bytes[i*4+3]);

			// Adding into shifted signed bytes works as a bitwise OR because the parts never
			// overlap. For the group "AQ==", the values 0 and 16 give result1 = 0 + (16&0x30)>>4 =
			// 1.
			byte result1 = (byte) (temp1 << 2);
			result1 += (byte) ((byte)(temp2 & 0x30) >> 4);

			byte result2 = (byte) ((temp2 & 0x0F) << 4);
			result2 += (byte) (((byte)(temp3 & 0x3C)) >> 2);

			byte result3 =(byte) ((temp3 & 0x03) << 6);
			result3 += temp4 ;

			dec_bytes[i*3] = result1;

			if( !bPs2 ) {
				dec_bytes[i*3+1] = result2;
			}

			if( !bPs1 ) {
				dec_bytes[i*3+2] = result3;
			}
		}
		return dec_bytes;
	}

	/**
	 * Inverse of BASE_64_ALPHABET. For example, 'Q' gives 16 and '5' gives 48-48+52, which is
	 * 57... more precisely '5' minus 48 plus 52, which is 57.
	 */
	private static byte CharToSixBit(char letter) {
		byte value=0;

		if (('A' <= letter) && (letter <= 'Z')) {
			value = (byte) (letter - 65);
		} else if(('a' <= letter) && (letter <= 'z')) {
			value = (byte) (letter - 97 + 26);
		} else if(('0' <= letter) && (letter <= '9')) {
			value = (byte) (letter - 48 + 52);
		} else if( '+' == letter ) {
			value = 62;
		} else {
			// if (letter=='/') or any unexpected character
			value = 63;
		}
		return value;
	}
	
	/**
	 * Compares segment by segment and returns -1, 0 or 1 when a is lower than, equal to or higher
	 * than b. When the leading segments match, the string with more segments is higher, so "1.2"
	 * against "1.2.1" recurses to "2" against "2.1" and returns -1. Null, empty or non-numeric
	 * input is logged and treated as equal.
	 */
	public static int compareVersionStrings(String a, String b) {
		if(a == null || b == null || a.length() == 0 || b.length() == 0) {
			Logger.warn("Couldn't parse version strings. Treating as equal. " + a + ", " + b);
			return 0;
		}
		int dota = a.indexOf('.');
		int dotb = b.indexOf('.');
		try {
			String pa = (dota != -1 ? a.substring(0, dota) : a);
			String pb = (dotb != -1 ? b.substring(0, dotb) : b);
			int va = Integer.parseInt(pa);
			int vb = Integer.parseInt(pb);
			if(vb == va) {
				if(dota == -1 && dotb == -1) {
					return 0;
				}
				else if(dota == -1) {
					return -1;
				}
				else if(dotb == -1) {
					return 1;
				}
				else {
					return compareVersionStrings(a.substring(dota + 1), b.substring(dotb + 1));
				}
			}
			else if(vb > va) {
				return -1;
			}
			else {
				return 1;
			}
		} catch(NumberFormatException nfe) {
			Logger.error("Couldn't compare " + a + " to " + b + ": " + nfe.getMessage());
			nfe.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Skips ':', '=', space and tab. If these run to the end of in, charAt throws
	 * StringIndexOutOfBoundsException.
	 */
	public static int skipPast(String in, int position) {
		while(in.charAt(position) == ':'  ||  
			  in.charAt(position) == '='  ||
			  in.charAt(position) == ' '  ||
			  in.charAt(position) == '\t') {
			position++;
		}
		return position;
	}
	
	
	public static String loadString(String in, String key, String inithdr) {
		return loadString(in, key, inithdr, true);
	}
	
	
	/**
	 * Searches from "[inithdr]", or from the start if that header is absent, up to the next '['.
	 * The value begins after the separators and ends at the first CR or LF, or also at the first
	 * space or tab when breakOnWhiteSpace is set. If there is no ending, the value runs to the end
	 * of the text. For example, with "[a]\nx=1\n[b]\nx=2" and section "b", key "x" is found at 12
	 * and the result is "2".
	 */
	public static String loadString(String in, String key, String inithdr, boolean breakOnWhiteSpace) {
		int loc;
		int startPos = 0;
		if(inithdr != null) {
			startPos = in.indexOf("[" + inithdr + "]");
			if(startPos == -1) {
				startPos = 0;
			}
		}
				
		int endPos = in.indexOf("[", startPos + 1);
		if(endPos == -1) {
			endPos = in.length() - 1;
		}
		
		String ret = null;
		// Matching is by plain substring, so a key also matches inside a longer name.
		if((loc = in.indexOf(key, startPos)) != -1  &&  loc < endPos) {
			loc = skipPast(in, loc + key.length());
			int ending = -1;
			ending = Utils.stringEnd(in, '\r', loc, ending);
			ending = Utils.stringEnd(in, '\n', loc, ending);
			
			if(breakOnWhiteSpace) {
				ending = Utils.stringEnd(in, ' ', loc, ending);
				ending = Utils.stringEnd(in, '\t', loc, ending);
			}
			if(ending != -1) {
				ret = in.substring(loc, ending);
			}
			else {
				ret = in.substring(loc);
			}
		}
		else if(inithdr != null) {
			// When the key is not inside the named section, the whole text is searched again from
			// the start with no section limit.
			return loadString(in, key, null);
		}
		
		return ret;
	}
	
	
	/**
	 * Returns the earlier of lastEnd and the first token at or after startFrom, where -1 on either
	 * side means not found.
	 */
	private static int stringEnd(String input, char token, int startFrom, int lastEnd) {
		int newEnd = input.indexOf(token, startFrom);
		if(newEnd == -1) {
			return lastEnd;
		}
		else if(lastEnd == -1) {
			return newEnd;
		}
		else if(newEnd < lastEnd) {
			return newEnd;
		}
		else {
			return lastEnd;
		}
	}
	
	
	/**
	 * Adjacent or trailing tokens produce empty elements, so "a,,b," with ',' gives ["a", "", "b",
	 * ""]. Input with no token gives a single element, and null input returns null.
	 */
	public static String[] tokenize(String in, char token) {
		if(in == null) {
			return null;
		}
		int at = in.indexOf(token);
		Vector vecs = new Vector();
		while(at != -1) {
			vecs.addElement(in.substring(0, at));
			in = in.substring(at + 1);
			at = in.indexOf(token);
		}
		vecs.addElement(in);
		
		String[] ret = new String[vecs.size()];
		
		for(int i=0; i<vecs.size(); i++) {
			ret[i] = (String)vecs.elementAt(i);
		}
		
		vecs.removeAllElements();
		
		return ret;
	}
	
	
	public static String unicodify(String source) {
		// Convert unicode escapes to actual unicode characters
		if(source.indexOf("\\u") == -1  &&  source.indexOf("\\n") == -1  &&  source.indexOf("\\t") == -1) {
			return source;
		}

		char c;

		StringBuffer src = new StringBuffer(source);
		StringBuffer dest = new StringBuffer();

		int last = 0;
		int slength = src.length();

		while(last < slength) {
			// Look for slash
			int p = last;
			while(p < slength) {
				c = src.charAt(p++);
				if(c == '\\') break;
				dest.append(c);
			}

			// Bail out if they slash was at the end
			if(p < slength) {
				c = src.charAt(p);
				// Convert unicode escapes
				if(c == 'u'  &&  p < slength - 4) {
					int val = Integer.parseInt(source.substring(p + 1, p + 5), 16);
					dest.append((char)val);
					last = p + 5;
				}
				// Convert newline escapes
				else if(c == 'n') {
					dest.append('\n');
					last = p + 1;
				}
				// Convert tab escapes
				else if(c == 't') {
					dest.append('\t');
					last = p + 1;
				}
				else {
					dest.append('\\');
					dest.append(c);
					last = p + 1;
				}
			}
			else {
				last = p;
			}
		}
		return dest.toString();
	}
	
	
	/**
	 * Writes elem at i, or appends it when i equals the size. Returns false for a null vector or
	 * an i outside 0..size. For example, with size 3, i=3 appends and i=4 fails.
	 */
	public static boolean setElement(int i, Vector vec, Object elem) {
		if(vec == null) {
			return false;
		}
		if(i > vec.size()) {
			return false;
		}
		else if(i < 0) {
			return false;
		}
		else if(i == vec.size()) {
			vec.addElement(elem);
		}
		else {
			vec.setElementAt(elem, i);
		}
		
		return true;
	}
	
	
	/**
	 * "add" the elements of one vector to another vector.
	 */
	public static Vector addElements(Vector vec, Vector newElems) {
		// When vec is null, a new Vector is created and filled, so the caller must use the
		// returned reference.
		if(vec == null) {
			vec = new Vector();
		}
		if(newElems != null) {
			for(int i = 0; i < newElems.size(); i++) {
				vec.addElement(newElems.elementAt(i));
			}
		}
		return vec;
	}
	
	
	/**
	 * Add elements to a hashtable. If the hashtable passed 
	 * in is null, a new one is created, and entries are added.
	 * @return destination, or a new hashtable if destination was null.
	 */
	public static Hashtable addElements(Hashtable destination, Hashtable source) {
		if (destination == null) {
			destination = new Hashtable();
		}
		if (source != null) {
			Enumeration e = source.keys();
			if ( e != null ) {
				while ( e.hasMoreElements() ) {
					Object key = e.nextElement();
					// A key that already exists in destination has its value overwritten by the
					// value from source.
					destination.put (key, source.get (key));
				}
			}
		}
		return destination;
	}
	
	
	
	/**
	 * Joins with ';' and no trailing separator, so {1,2,3} gives "1;2;3" and an empty array gives
	 * "".
	 */
	public static String toString(int[] arr) {
		if(arr == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for(int i=0; i<arr.length; i++) {
			buf.append(arr[i]);
			if(i < arr.length-1) {
				buf.append(';');
			}
		}
		return buf.toString();
	}

	
	public static String toString(int[] arr, int radix) {
		if(arr == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for(int i=0; i<arr.length; i++) {
			// Each value is written in the given radix, so {255,10} with radix 16 gives "ff;a".
			buf.append(Integer.toString(arr[i], radix));
			if(i < arr.length-1) {
				buf.append(';');
			}
		}
		return buf.toString();
	}
	
	public static String toString(String[] arr) {
		if(arr == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for(int i=0; i<arr.length; i++) {
			buf.append(arr[i]);
			if(i < arr.length-1) {
				buf.append(';');
			}
		}
		return buf.toString();
	}	
	
	/**
	 * Replaces every occurrence of old in the input with repl.
	 * Returns an empty string if old is null or empty.
	 */
	public static String replaceAll(String in, String old, String repl) {
		if (old == null || old.equals("")) {
			return "";
		}
		
		StringBuffer res = new StringBuffer();
		int oldLen = old.length();
		int lastIdx = 0;
		
		while (true) {
			// The search resumes after the replaced text, so a replacement that contains old is
			// not scanned again. For example, replacing "a" with "aa" in "aa" gives "aaaa".
			int idx  = in.indexOf(old, lastIdx);
			if (idx < 0) {
				break;
			}
			
			res.append(in.substring(lastIdx, idx));
			res.append(repl);
			lastIdx = idx + oldLen;
		}
		
		res.append(in.substring(lastIdx));
		return res.toString();			
	}
}
