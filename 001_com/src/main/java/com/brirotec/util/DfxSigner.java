/*
 * Every call to sign ends in an RQException, so no .dfx file is ever signed or changed.
 */
package com.brirotec.util;

import com.brirotec.common.RQException;

/** Signing of .dfx files: not available in this build. */
public class DfxSigner {
	/** Always refuses: no signing key is held here. */
	public static void sign(String file) {
		throw new RQException("Signing is not available.");
	}
}
