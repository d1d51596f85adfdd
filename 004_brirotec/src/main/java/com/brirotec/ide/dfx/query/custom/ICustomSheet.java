/*
 * Writes the sheet's content to a stream and reports whether that worked.
 */
package com.brirotec.ide.dfx.query.custom;

import java.io.OutputStream;

/** A sheet whose content a remote file tree can write back to its server. */
public interface ICustomSheet {
	boolean saveOutStream(OutputStream os);
}
