package com.brilavex.common.utils;

import java.nio.charset.StandardCharsets;

public class URLEncoder {

	/**
	 * Takes a url string and encodes it.
	 * @param string The url string to encode.
	 * @return The encoded url string.
	 */
	public static String encode(String string) {
		String tmpStr;
		if (string != null) {

			StringBuffer tmp = new StringBuffer();
			int javaCode;
			String hexCode;

			for (int i = 0; i < string.length(); i++) {
				javaCode = (int) string.charAt(i);

				if ((javaCode >= '0' && javaCode <= '9')
						|| (javaCode >= 'A' && javaCode <= 'Z')
						|| (javaCode >= 'a' && javaCode <= 'z')) {

					tmp.append((char) javaCode);

				} else if (javaCode == 0x20 /* ' ' */) {

					tmp.append('+');

				} else if (javaCode > 0xff) {
					// append the UTF-8 bytes of the character, each as "%" and two hex digits
					int codePoint = string.codePointAt(i);
					i += Character.charCount(codePoint) - 1;
					byte[] utf8 = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
					for (byte b : utf8) {
						tmp.append("%");
						tmp.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
					}
				} else {
					tmp.append("%");
					// set a leading "0" for 4bit value
					if (javaCode <= 0xf) {
						tmp.append("0");
					}
					// append the hex value of the character
					hexCode = Integer.toHexString(javaCode);
					tmp.append(hexCode);
				}
			}
			tmpStr = tmp.toString();

		} else {
			tmpStr = null;
		}

		return tmpStr;
	}
}
