/*
 * Signing always throws an RQException and validation always answers false, so no signed licence
 * or registration text is ever accepted.
 */
package com.brirotec.util;

import com.brirotec.common.RQException;

/** Signing of licence and registration texts: not available in this build. */
public class StringSign {
	/** Always refuses: no signing key is held here. */
	public static String sign(String s) {
		throw new RQException("Signing is not available.");
	}

	/** A signed text is never accepted as valid. */
	public static boolean validate(String s) {
		return false;
	}
}
