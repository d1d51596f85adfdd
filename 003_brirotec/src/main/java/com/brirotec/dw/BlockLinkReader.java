/*
 * Holds one column's serialized values in a single byte array, with each block's start offset and
 * row count, and opens a reader at any block's offset.
 */
package com.brirotec.dw;

/** The blocks of one column: the values of each block written one after another, block b from getBlockPos(b). */
public class BlockLinkReader {
	private final byte[] data;
	private final long[] blockPos;
	private final int[] counts;

	public BlockLinkReader(byte[] data, long[] blockPos, int[] counts) {
		this.data = data;
		this.blockPos = blockPos;
		this.counts = counts;
	}

	public int getBlockCount() {
		return blockPos.length;
	}

	public long getBlockPos(int b) {
		return blockPos[b];
	}

	public int getRecordCount(int b) {
		return counts[b];
	}

	/** A reader of the block starting at pos. */
	public BufferReader readBlockData(long pos) {
		// The stream runs to the end of data, not of the block, so the caller must stop after
		// getRecordCount(b) values.
		return new BufferReader(data, (int)pos, data.length - (int)pos);
	}
}
