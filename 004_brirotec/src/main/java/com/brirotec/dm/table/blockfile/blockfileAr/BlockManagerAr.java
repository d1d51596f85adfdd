/*
 * initByFile must run before anything else, since it opens the file and builds the index table. On
 * create it empties the file and starts the table link and the header link; otherwise it reads the
 * header and the per-link entries back. Links grow through addData, which takes missing blocks
 * through getBlock and newBlockPos. The header and the table are written by saveFileInfo, so call
 * it after any change that must survive a reopen.
 */
package com.brirotec.dm.table.blockfile.blockfileAr;

import com.brirotec.dm.table.blockfile.BlockFile;
import com.brirotec.dm.table.blockfile.BlockIndex;
import com.brirotec.dm.table.blockfile.BlockLinkBase;
import com.brirotec.dm.table.blockfile.BlockManagerBase;
import com.brirotec.dm.table.blockfile.BlockReaderBase;
import com.brirotec.dm.table.blockfile.BlockWriterBase;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Manages a block file of the Ar variant. Each block is a row of the index table, which chains the
 * blocks of every link; the table is stored in the link from block 1 (row 1). The link from block
 * 0 (row 0) holds the header: magic, block size, index size, tail position, row count, its own
 * length, then for each link its first row (-1: none) and data length. Blocks come from the tail.
 */
public class BlockManagerAr extends BlockManagerBase {
	protected BlockIndexTable indexTable;
	protected BlockLinkAr firstLink;
	protected ArrayList<BlockLinkAr> linkList = new ArrayList<BlockLinkAr>();
	protected long tailFreePos = 0;

	public void initByFile(String file, boolean ifCreate) throws Exception {
		blockFile = new BlockFile(file, "rw");
		indexTable = new BlockIndexTable(this);
		if (ifCreate) {
			blockFile.setLength(0);
			indexTable.init();
			indexTable.dataLink.addBlock(getBlock(1)); // the table's first block ahead (see IndexBlockLink)
			firstLink = new BlockLinkAr(this, null, 0);
			firstLink.addBlock(indexTable.getIndex(0));
			return;
		}
		// fileLen takes the real length on open, so newBlockPos only grows the file past it.
		blockFile.fileLen = blockFile.length();
		byte[] buf = new byte[28];
		blockFile.readFully(buf);
		if (!"rqdmar".equals(new String(buf, 0, 6, "ISO-8859-1"))) {
			throw new Exception("BlockManagerAr.initByFile并非区块文件");
		}
		block_size = readInt32(buf, 6);
		index_size = readInt32(buf, 10);
		tailFreePos = readLong48(buf, 14);
		int rows = readInt32(buf, 20);
		indexTable.load(rows);
		firstLink = loadLink(0, readInt32(buf, 24));
		indexTable.dataLink = loadLink(1, 0);
		// indexLink is set before anything else allocates, because while it is null getBlock hands
		// out blocks without table rows. In the freeOff line below, 300 rows in three 4096-byte
		// table blocks give 298*16 - 1*4096 = 672.
		indexTable.indexLink = new IndexBlockLink(indexTable.dataLink);
		// rows 0 and 1 (init) are not counted in freeOff; each further block of the table, a whole block
		indexTable.freeOff = (rows - 2) * BlockIndexAr.size() - (indexTable.dataLink.getBlockCount() - 2) * block_size;
		buf = new byte[firstLink.getDataLength()];
		firstLink.loadBufferData(buf, 0, 0, 0, buf.length);
		// Each link entry is 8 bytes from offset 28, so link numbers are list positions; a header
		// length of 44 yields two links.
		for (int off = 28; off < buf.length; off += 8) {
			linkList.add(loadLink(readInt32(buf, off), readInt32(buf, off + 4)));
		}
	}

	protected BlockLinkAr loadLink(int row, int len) {
		BlockLinkAr link = new BlockLinkAr(this, null, 0);
		// A stored -1 leaves the link without blocks and keeps only its data length.
		if (row >= 0) {
			link.addLink(indexTable.getIndex(row));
		}
		link.setDataLen(len);
		return link;
	}

	/** Writes the header and the index table. */
	public void saveFileInfo() throws Exception {
		int len = 28 + 8 * linkList.size();
		firstLink.clearData();
		addData(firstLink, new byte[len], 0, len); // takes its blocks first, so the row count is final
		byte[] buf = new byte[len];
		System.arraycopy("rqdmar".getBytes("ISO-8859-1"), 0, buf, 0, 6);
		writeInt32(block_size, buf, 6);
		writeInt32(index_size, buf, 10);
		writeLong48(tailFreePos, buf, 14);
		writeInt32(indexTable.getLength(), buf, 20);
		writeInt32(len, buf, 24);
		// Entries go out in linkList order, the order initByFile reads them back; a null first(),
		// meaning a link without blocks, is stored as -1.
		for (int i = 0; i < linkList.size(); i++) {
			BlockIndex first = linkList.get(i).first();
			writeInt32(first == null ? -1 : first.loc, buf, 28 + 8 * i);
			writeInt32(linkList.get(i).getDataLength(), buf, 32 + 8 * i);
		}
		firstLink.clearData();
		addData(firstLink, buf, 0, len);
		indexTable.dataLink.clearData();
		indexTable.save();
	}

	/** Appends len bytes of buf from off to link, taking the blocks it lacks. */
	public void addData(BlockLinkAr link, byte[] buf, int off, int len) throws IOException {
		// When n is 0 the link's blocks already hold the bytes, and no block is taken.
		int n = link.prevBlockCount(len);
		if (n > 0) {
			link.addBlock(getBlock(n));
		}
		link.saveBufData(buf, off, len);
	}

	/** Takes count blocks from the file tail, each with a new row of the index table (none before the table is ready). */
	public BlockIndex[] getBlock(int count) throws IOException {
		BlockIndex[] res = new BlockIndex[count];
		for (int i = 0; i < count; i++) {
			// Before indexLink exists, as for the table's own first block in initByFile, a block
			// gets a bare BlockIndexAr with no table row.
			res[i] = indexTable.indexLink == null ? new BlockIndexAr() : indexTable.getIndex();
			// Positions come from consecutive newBlockPos calls, so the blocks of one call lie
			// back to back in the file.
			res[i].blockPos = newBlockPos();
		}
		return res;
	}

	/** Position of a new block at the file tail; the file grows by enlarge_size blocks when full. */
	protected long newBlockPos() throws IOException {
		// Example with 4096-byte blocks, enlarge_size 16 and fileLen 65536: tail 61440 fits, so
		// 61440 is returned; the next call sees 69632 > 65536, grows fileLen to 131072 and returns
		// 65536.
		if (tailFreePos + block_size > blockFile.fileLen) {
			blockFile.fileLen += (long)enlarge_size * block_size;
			blockFile.setLength(blockFile.fileLen);
		}
		tailFreePos += block_size;
		return tailFreePos - block_size;
	}

	public BlockLinkAr addLink() {
		BlockLinkAr link = new BlockLinkAr(this, null, 0);
		linkList.add(link);
		return link;
	}

	public BlockLinkBase getBlockLink(int index) {
		return linkList.get(index);
	}

	public BlockIndexTable getIndexTable() {
		return indexTable;
	}

	public BlockFile getBlockFile() {
		return blockFile;
	}

	public int getBlockSize() {
		return block_size;
	}

	public int getIndexSize() {
		return index_size;
	}

	public int getLinkCount() {
		return linkList.size();
	}

	/**
	 * Both constructors cast the link to BlockLinkAr, so any other link type fails with
	 * ClassCastException.
	 */
	public BlockWriterBase createBlockWriter(BlockLinkBase link) {
		return new BlockWriterAr(link);
	}

	public BlockReaderBase createBlockReader(BlockLinkBase link) {
		return new BlockReaderAr(link);
	}
}
