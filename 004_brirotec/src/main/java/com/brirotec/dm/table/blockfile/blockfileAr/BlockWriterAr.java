/*
 * Holds no buffer: write hands the bytes to the manager's addData, which takes the blocks the link
 * lacks before writing, so finish has nothing left to do.
 */
package com.brirotec.dm.table.blockfile.blockfileAr;

import com.brirotec.dm.table.blockfile.BlockLinkBase;
import com.brirotec.dm.table.blockfile.BlockWriterBase;

/** Appends to a link of an Ar block file; writes at once, so finish has nothing left to write. */
public class BlockWriterAr implements BlockWriterBase {
	protected BlockLinkAr link;

	public BlockWriterAr(BlockLinkBase link) {
		this.link = (BlockLinkAr)link;
	}

	public void addData(byte[] buf, int off, int len) throws java.io.IOException {
		((BlockManagerAr)link.getManager()).addData(link, buf, off, len);
	}

	public void write(byte[] buf, int off, int len) throws Exception {
		addData(buf, off, len);
	}

	public void finish() {
	}
}
