/*
 * Computes MD5 digests through java.security.MessageDigest, either from data fed in pieces or from
 * a whole string given back as hex text.
 */
package com.brirotec.common;

import java.security.MessageDigest;

/** MD5 digest, fed in parts (md5Init, md5Update, md5Final) or of a whole string. */
public class MD5 {
	private MessageDigest md;

	public MD5() {
		md5Init();
	}

	public void md5Init() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			// A missing MD5 algorithm is turned into an RQException.
			throw new RQException(e);
		}
	}

	public void md5Update(byte[] data, int len) {
		md.update(data, 0, len);
	}

	/** The 16-byte digest of what was fed since md5Init; starts over. */
	public byte[] md5Final() {
		return md.digest();
	}

	/** Upper-case hex digest of the UTF-8 bytes of s. */
	public String getMD5ofStr(String s) {
		// Starts over first, so any data fed earlier is discarded.
		md5Init();
		byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		md5Update(b, b.length);
		StringBuilder sb = new StringBuilder(32);
		for (byte x : md5Final()) {
			// Masking with 0xff turns a negative byte into 0 to 255, so every byte gives two hex
			// digits and the result has 32 characters.
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}
}
