/*
 * load and save read and write the same 16-byte row, so a row saved and loaded back keeps its
 * position and both chain links. loc is not part of the row.
 */
package com.brirotec.dm.table.blockfile.blockfileAr;

import com.brirotec.dm.table.blockfile.BlockIndex;
import com.brirotec.dm.table.blockfile.BlockManagerBase;

/** A block of an Ar block file: row loc of the index table, chained to the rows of its link's previous and next blocks
 * (-1: none). */
public class BlockIndexAr extends BlockIndex {
	public int prev = -1;
	public int next = -1;

	/** Bytes of a row: 48-bit position, prev, next, padded so that an index unit holds whole rows. */
	public static int size() {
		return 16;
	}

	/**
	 * Offsets 0-5 hold the position, 6-9 prev and 10-13 next; bytes 14-15 are neither read nor
	 * written.
	 */
	public void load(byte[] buf, int off) {
		blockPos = BlockManagerBase.readLong48(buf, off);
		prev = BlockManagerBase.readInt32(buf, off + 6);
		next = BlockManagerBase.readInt32(buf, off + 10);
	}

	public void save(byte[] buf, int off) {
		BlockManagerBase.writeLong48(blockPos, buf, off);
		BlockManagerBase.writeInt32(prev, buf, off + 6);
		BlockManagerBase.writeInt32(next, buf, off + 10);
	}
}
