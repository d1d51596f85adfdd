/*
 * The static helpers encode numbers for every subclass: read folds n bytes, high byte first, into
 * a long, and write stores the low n bytes of v from the last index back. Subclasses use
 * block_size and index_size, and BlockManagerAr replaces the defaults with the file's values on
 * open.
 */
package com.brirotec.dm.table.blockfile;

/**
 * Base of the managers of a block file: the file is cut into blocks of block_size bytes that
 * links (BlockLinkBase) chain; index blocks of index_size bytes hold the block positions. The
 * file grows by enlarge_size blocks. Numbers are stored high byte first.
 */
public abstract class BlockManagerBase {
	protected BlockFile blockFile;
	protected int block_size = 4096;
	protected int index_size = 512;
	protected int enlarge_size = 16;
	protected int ver;

	public abstract BlockFile getBlockFile();

	public abstract int getBlockSize();

	public abstract int getIndexSize();

	public abstract int getLinkCount();

	public abstract BlockWriterBase createBlockWriter(BlockLinkBase link);

	public abstract BlockReaderBase createBlockReader(BlockLinkBase link);

	public static int readInt32(byte[] buf, int off) {
		return (int)read(buf, off, 4);
	}

	public static long readLong48(byte[] buf, int off) {
		return read(buf, off, 6);
	}

	public static void writeInt32(int v, byte[] buf, int off) {
		// Masking to an unsigned long makes -1 store as ff ff ff ff, and readInt32's int cast
		// turns that back into -1.
		write(v & 0xffffffffL, buf, off, 4);
	}

	public static void writeLong48(long v, byte[] buf, int off) {
		write(v, buf, off, 6);
	}

	private static long read(byte[] buf, int off, int n) {
		long v = 0;
		for (int i = 0; i < n; ++i) {
			// Example: bytes 00 00 01 02 give (1 << 8) | 2 = 258.
			v = (v << 8) | (buf[off + i] & 0xff);
		}
		return v;
	}

	private static void write(long v, byte[] buf, int off, int n) {
		for (int i = n - 1; i >= 0; --i, v >>>= 8) {
			buf[off + i] = (byte)v;
		}
	}
}
