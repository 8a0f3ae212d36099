/*
 * Writes Strings, Integers, Longs, Booleans, Vectors and Hashtables to a Writer as JSON text.
 * writeValue dispatches on the runtime type and recurses into containers. String contents and keys
 * go through write(char[],int,int), which copies runs of plain characters and hands each special
 * one to write(char) for escaping. The indent field is shared across recursive calls and drives
 * indentNewLine, so nested containers are laid out one element per line unless compact output is
 * set.
 */
package com.brilavex.common.jsonrpc;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p class="devnote">Serializes strings, integers, longs, booleans, vectors and hashtables as JSON.</p> 
 * 
 *
 */
public class JSONWriter {
	protected Writer writer;
	/**
	 * Holds the named characters that write(char[],int,int) sends to write(char), along with any
	 * other character below 0x20; keep it in step with the cases of that switch.
	 */
	protected static final String escapeChars = "\"\\/\b\f\n\r\t"; 
	/**
	 * Holds the current indent in spaces. It is raised by 2 on entering a container that holds
	 * another container and lowered on leaving it.
	 */
	int indent = 0;
	boolean compactOutput = false;
	
	/**
	 * @param writer
	 */
	public JSONWriter(Writer writer) {
		this.writer = writer;
	}
	
	/**
	 * @throws IOException
	 */
	public void close() throws IOException {
		flush();
		writer.close();
	}
	
	/**
	 * @throws IOException
	 */
	public void flush() throws IOException {
		writer.flush();
	}
	
	/**
	 * @param compactOutput
	 */
	public void setCompactOutput(boolean compactOutput) {
		this.compactOutput = compactOutput;
	}
	
	/**
	 * @param c
	 * @throws IOException
	 */
	public void write(char c) throws IOException {
		switch(c) {
			case '"':  writer.write("\\\""); break;
			case '\\': writer.write("\\\\"); break;
			case '/': writer.write("\\/"); break;
			case '\b': writer.write("\\b"); break;
			case '\f': writer.write("\\f"); break;
			case '\n': writer.write("\\n"); break;
			case '\r': writer.write("\\r"); break; 
			case '\t': writer.write("\\t"); break;
			default:
				if (c < 0x20) { writer.write("\\u00" + (c < 0x10 ? "0" : "") + Integer.toHexString(c)); }
				else { writer.write(c); }
				break;
		}
	}
	
	/**
	 * @param cbuf
	 * @param off
	 * @param len
	 * @throws IOException
	 */
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Each pass extends chunkEnd up to a character that needs escaping, writes the plain run
		// in one call, then escapes that one character. For the characters a, quote, b, the run
		// "a" is written, then the quote as \", then the run "b". A zero length writes an empty
		// run and stops.
		int last = off + len;
		int chunkStart = off;
		while(true) {
			int chunkEnd = chunkStart;
			while (chunkEnd < last) {
				int pos = escapeChars.indexOf(cbuf[chunkEnd]);
				if (pos != -1 || cbuf[chunkEnd] < 0x20) { break; }
				chunkEnd++;
			}
			writer.write(cbuf, chunkStart, chunkEnd - chunkStart);
			if (chunkEnd == last) { break; }
			write(cbuf[chunkEnd]);
			chunkStart = chunkEnd + 1;
			// Stops when the escaped character was the last one, so no trailing empty run is
			// written.
			if (chunkStart >= last) { break; }
		}
	}
	
	/**
	 * @throws IOException
	 */
	public void indentNewLine() throws IOException {
		// Compact output drops the line breaks and indentation, but the spaces after brackets,
		// commas and colons remain.
		if (compactOutput) { return; }
		writer.write('\n');
	    for (int i = 0; i < indent; i++) {
			writer.write(' ');	
		}
	}
	
	/**
	 * @param val
	 * @throws IOException
	 */
	public void writeValue(Object val) throws IOException {
		if (val instanceof String) {
			writer.write('"');
			char[] strchars = ((String)val).toCharArray();
			write(strchars, 0, strchars.length);
			writer.write('"');
		} else if (val instanceof Integer) {
			writer.write(((Integer)val).toString());
		} else if (val instanceof Long) {
			writer.write(((Long)val).toString());
		} else if (val instanceof Boolean) {		
			writer.write(((Boolean)val).booleanValue() ? "true" : "false");
		} else if (val instanceof Vector) {
            writer.write("[ ");
            // A Vector with any Vector or Hashtable element puts every element on its own indented
            // line. Otherwise it stays on one line, so a Vector of 1 and 2 becomes "[ 1, 2 ]".
            boolean isNested = false;
            Vector v = (Vector)val;

        	for (int i=0; i<v.size(); i++) {
            	Object o = v.elementAt(i);
            	
            	if (o instanceof Vector || o instanceof Hashtable) {
            		isNested = true; break; 
            	}
            }
            if (isNested) { indent = indent + 2; }
            
            for (int i=0; i<v.size(); i++) {
            	if (isNested) { indentNewLine(); }
            	writeValue(v.elementAt(i));
            	if (i < (v.size() - 1)) { writer.write(','); }
            	writer.write(' ');
            }
            // Restoring indent before the final newline puts the closing bracket back at the
            // enclosing level.
            if (isNested) {
            	indent = indent - 2;
            	indentNewLine();
            }
            writer.write(']');
		} else if (val instanceof Hashtable) {
            writer.write("{ ");
            boolean isNested = false;
            Hashtable h = (Hashtable)val;
            
            // Only values are checked for nesting; keys are always written inline.
            Enumeration e = h.elements();
            while (e.hasMoreElements()) {
            	Object o = e.nextElement();
            	
            	if (o instanceof Vector || o instanceof Hashtable) {
            		isNested = true; break; 
            	}
            }
            if (isNested) { indent = indent + 2; }
            
            // Entries follow the Hashtable's enumeration order, not insertion order.
            e = h.keys();
            while (e.hasMoreElements()) {
            	Object o = e.nextElement();
            	// Keys that are not Strings are skipped, and key text is escaped like a String
            	// value.
            	if (o instanceof String) {
            		if (isNested) { indentNewLine(); }
            		writer.write('\"');
            		char[] keychars = ((String)o).toCharArray();
            		write(keychars, 0, keychars.length);
            		writer.write("\": ");
            		writeValue(h.get(o));
            		if (e.hasMoreElements()) { writer.write(','); }
            		writer.write(' ');
            	}
            }
            if (isNested) {
            	indent = indent - 2;
            	indentNewLine();
            }
            writer.write('}');
		} else {
			// null, and any type not listed above, ends here.
			throw new IOException("Unknown data type: " + val);
		}
	}
}
