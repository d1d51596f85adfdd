package com.brirotec.common;

import java.nio.charset.StandardCharsets;

/** Keeps stored passwords out of plain sight (a reversible scramble, not a protection against attackers). */
public class PwdUtils {
	private static final byte[] MASK = "brirotec".getBytes(StandardCharsets.US_ASCII);

	public static String encrypt(String pwd) {
		if (pwd == null) {
			return null;
		}
		return Base64.byteArrayToBase64(xor(pwd.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		return new String(xor(Base64.base64ToByteArray(s)), StandardCharsets.UTF_8);
	}

	private static byte[] xor(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			b[i] ^= MASK[i % MASK.length];
		}
		return b;
	}
}
