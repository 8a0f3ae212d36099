package com.brilavex.utils;

import com.brilavex.common.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes a nested Hashtable either as name=value pairs joined by "&" or as XML elements.
 */
public class XMLWriter {

	private static String urlEncode(final String s) throws Exception {
		final String hex = "0123456789ABCDEF";
		final byte[] bytes = s.getBytes("UTF-8");
		final StringBuffer sb = new StringBuffer();
		for(int i = 0; i < bytes.length; i++) {
			final int b = bytes[i] & 0xFF;
			if((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*') {
				sb.append((char)b);
			}else {
				sb.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 0x0F));
			}
		}
		return sb.toString();
	}

	private static void writeVector(final Vector vect, final ByteArrayOutputStream out, final boolean HTTPFormat) throws Exception {
		final Enumeration e = vect.elements();
		while(e.hasMoreElements()) {
			final Object obj = e.nextElement();
			// Each Vector element is wrapped in chapter tags; elements that are not Hashtables
			// give empty chapters.
			out.write("<chapter>".getBytes());
			if(obj instanceof Hashtable) {
				writeHashtable((Hashtable)obj, out, HTTPFormat);
			}
			out.write("</chapter>".getBytes());
		}
	}

	private static void writeHashtable(final Hashtable hash, final ByteArrayOutputStream out, final boolean HTTPFormat) throws Exception {
		try {
			final Enumeration e = hash.keys();
			while(e.hasMoreElements()) {
				// Keys must be Strings; any other key throws, and the catch below logs it and
				// leaves the output partly written.
				final String name = (String)e.nextElement();
				if(HTTPFormat) {
					out.write(name.getBytes());
					out.write("=".getBytes());
				}else {
					out.write(("<"+name+">").getBytes("UTF-8"));
				}
				// Only Hashtable, Vector, String and Integer values are written; any other value
				// leaves the name with nothing after it.
				final Object obj = hash.get(name);
				if(obj instanceof Hashtable) {
					writeHashtable((Hashtable)obj, out, HTTPFormat);
				}
				if(obj instanceof Vector) {
					writeVector((Vector)obj, out, HTTPFormat);
				}
				if(obj instanceof String) {
					if(!HTTPFormat) {
						out.write("<![CDATA[".getBytes());
					}
					// In the name=value format the string is URL-encoded as UTF-8.
					if(HTTPFormat) {
						out.write(urlEncode((String)obj).getBytes());
					}else {
						out.write(((String)obj).getBytes("UTF-8"));
					}
					if(!HTTPFormat) {
						out.write("]]>".getBytes());
					}
				}
				if(obj instanceof Integer) {
					out.write(((Integer)obj).toString().getBytes());
				}
				// For example, keys a=1 and b=x give "a=1&b=x", in the order the Hashtable
				// enumerates them.
				if(e.hasMoreElements() && HTTPFormat) {
					out.write("&".getBytes());

				}
				if(!HTTPFormat) {
					out.write(("</"+name+">").getBytes("UTF-8"));
				}
			}
		} catch (final Exception e) {
			Logger.error("error writing params!");
		}

	}

	/**
	 * returns a byte array of HTTP params, which can be sent over http
	 * @param values hashtable and sub tables of strings and integers
	 * @return the bytes
	 */
	public static byte[] writeXml(final Hashtable values) {
		// This overload always writes the name=value format.
		return writeXml(values, true).toByteArray();
	}
	
	/**
	 * writes the values like an XML document or a set of params
	 * @param values hashtable and sub tables of strings and integers
	 * @param HTTPFormat - true writes HTTP params, false writes the XML format
	 * @return the stream holding the written bytes
	 */
	public static ByteArrayOutputStream writeXml(final Hashtable values, final boolean HTTPFormat) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if(!HTTPFormat) {
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes());
				out.write("<item>".getBytes());
			}
			writeHashtable(values, out, HTTPFormat);
			if(!HTTPFormat) {
				out.write("</item>".getBytes());
			}
		} catch (final Exception e) {
			Logger.error("Problem Parsing",e);
		}
		// The whole written output is logged as info on every call.
		Logger.info("writing out!!-------------------");
		Logger.info(new String(out.toByteArray()));
		return out;
	}
}
