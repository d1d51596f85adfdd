/*
 * BlockReaderAr keeps one byte position: getCurBlock divides it by the block size, and skip and
 * goTo keep it at most the link's data length.
 */
package com.brirotec.dm.table.blockfile;

import java.io.IOException;

/** Reads the data of a block link in order. */
public interface BlockReaderBase {
	void setBufSize(int count) throws Exception;
	/** Reads at most count bytes into buf at off; returns the bytes read, 0 at the end. */
	int getData(byte[] buf, int off, int count) throws IOException;
	int getUnreadDataLen();
	int skip(int skipCount);
	void goTo(int pos);
	int getCurPos();
	int getCurBlock();
}
