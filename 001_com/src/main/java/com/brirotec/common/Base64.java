/*
 * Converts bytes to and from standard Base64 text; decoding first trims leading and trailing
 * whitespace.
 */
package com.brirotec.common;

public class Base64 {
	public static String byteArrayToBase64(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	public static byte[] base64ToByteArray(String s) {
		return java.util.Base64.getDecoder().decode(s.trim());
	}
}
