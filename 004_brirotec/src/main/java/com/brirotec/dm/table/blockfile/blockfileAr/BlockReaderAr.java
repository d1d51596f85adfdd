/*
 * pos is the only state, a byte offset into the link's data; each read turns it into a block
 * number and an offset, then moves it on by the bytes returned.
 */
package com.brirotec.dm.table.blockfile.blockfileAr;

import com.brirotec.dm.table.blockfile.BlockLinkBase;
import com.brirotec.dm.table.blockfile.BlockReaderBase;

import java.io.IOException;

/** Reads a link of an Ar block file in order, straight from the file (no buffer). */
public class BlockReaderAr implements BlockReaderBase {
	protected BlockLinkAr link;
	protected int pos;

	public BlockReaderAr(BlockLinkBase link) {
		this.link = (BlockLinkAr)link;
	}

	public void setBufSize(int count) {
	}

	public int getData(byte[] buf, int off, int count) throws IOException {
		int bs = link.getManager().getBlockSize();
		// Example with 4096-byte blocks: pos 5000 reads from block 1 at offset 904, at most the
		// unread bytes, so at the end it asks for 0.
		int n = link.loadBufferData(buf, off, pos / bs, pos % bs, Math.min(count, getUnreadDataLen()));
		pos += n;
		return n;
	}

	public int getUnreadDataLen() {
		return link.getDataLength() - pos;
	}

	public int skip(int skipCount) {
		skipCount = Math.max(0, Math.min(skipCount, getUnreadDataLen()));
		pos += skipCount;
		return skipCount;
	}

	public void goTo(int p) {
		pos = Math.min(p, link.getDataLength());
	}

	public int getCurPos() {
		return pos;
	}

	public int getCurBlock() {
		return pos / link.getManager().getBlockSize();
	}
}
