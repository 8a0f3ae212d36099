package com.brilavex.common.utils;

public class URLDecoder {

	/**
	 * Decodes a string encoded by URLEncoder: '+' becomes a space and "%hh" the character with
	 * that code.
	 * @param string The encoded string.
	 * @return The decoded string.
	 * @throws IllegalArgumentException when a '%' is not followed by two hex digits.
	 */
	public static String decode(String string) {
		if (string == null) {
			return null;
		}
		StringBuffer tmp = new StringBuffer();
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c == '+') {
				tmp.append(' ');
			} else if (c == '%') {
				if (i + 2 >= string.length()) {
					throw new IllegalArgumentException("Incomplete escape at " + i);
				}
				tmp.append((char) Integer.parseInt(string.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				tmp.append(c);
			}
		}
		return tmp.toString();
	}
}
