/*
 * buf holds at most one block: write flushes it through manager.addData each time it fills, and
 * finish flushes any partial remainder.
 */
package com.brirotec.dm.table.blockfile.blockfileLI;

import com.brirotec.dm.table.blockfile.BlockLinkBase;
import com.brirotec.dm.table.blockfile.BlockWriterBase;

/** Appends to a link of an LI block file, a block of data at a time. */
public class BlockWriterLI implements BlockWriterBase {
	protected BlockLinkLI blockLink;
	protected BlockManagerLI manager;
	protected byte[] buf;
	protected int count;

	public BlockWriterLI(BlockLinkBase link) {
		blockLink = (BlockLinkLI)link;
		manager = (BlockManagerLI)blockLink.getManager();
		buf = new byte[manager.getBlockSize()];
	}

	public void write(byte[] b, int off, int len) throws Exception {
		while (len > 0) {
			// Example with 4096-byte blocks: writing 10000 bytes flushes two full blocks and
			// leaves 1808 bytes in buf until finish.
			int n = Math.min(len, buf.length - count);
			System.arraycopy(b, off, buf, count, n);
			count += n;
			off += n;
			len -= n;
			if (count == buf.length) {
				finish();
			}
		}
	}

	public void finish() throws Exception {
		manager.addData(blockLink, buf, 0, count);
		count = 0;
	}
}
