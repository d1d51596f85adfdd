/*
 * Keeps, in chain order, the index blocks that one chain of a block file uses. On disk each index
 * block starts with a 6-byte position of the next index block, and the sentinel 281474976710655L
 * ends the chain. load walks those links from a start position and fills the list. save writes the
 * links back from list order. load appends and numbers entries from 0, so it expects an empty
 * list, for example right after clear().
 */
package com.brirotec.dm.table.blockfile.blockfileLI;

import com.brirotec.dm.table.blockfile.BlockFile;
import com.brirotec.dm.table.blockfile.BlockManagerBase;

import java.io.IOException;
import java.util.ArrayList;

public class BlockIndexLinkLI {
	// 用于预存索引区
	protected ArrayList<BlockIndexLI> linkBlocks = new ArrayList<BlockIndexLI>();

	protected BlockManagerLI manager; // 索引的管理器

	protected BlockFile blockFile;

	public BlockIndexLinkLI(BlockManagerLI manager) {
		this.manager = manager;
		this.blockFile = manager.getBlockFile();
	}

	public BlockIndexLI first() {
		if (linkBlocks.size() == 0)
			return null;
		return linkBlocks.get(0);
	}

	public BlockIndexLI next(BlockIndexLI index) {
		if (index == null) {
			return first();
		}

		if (linkBlocks.size() == 0)
			return null;

		if (index.loc + 1 >= linkBlocks.size())
			return null;
		return linkBlocks.get(index.loc + 1);
	}

	/**
	 * Only the upper bound is checked, so a negative index still throws IndexOutOfBoundsException
	 * from ArrayList.
	 */
	public BlockIndexLI getIndexBlock(int index) {
		if (index >= linkBlocks.size())
			return null;

		return linkBlocks.get(index);
	}

	public void addBlock(BlockIndexLI index) {
		linkBlocks.add(index);
	}

	public int getSize() {
		return linkBlocks.size();
	}

	/**
	 * Takes the block from the end of the list. On an empty list, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public BlockIndexLI getFreeBlock() {
		BlockIndexLI index = linkBlocks.get(linkBlocks.size() - 1);

		linkBlocks.remove(linkBlocks.size() - 1);

		return index;
	}

	public void clear() {
		linkBlocks.clear();
	}

	public void load(long firstPos) throws IOException, Exception {
		long temp = firstPos;
		int count = 0;
		byte[] buf = new byte[6];
		long fileLen = manager.getBlockFile().fileLen;
		do {
			if (281474976710655L == temp) {
				return;
			}
			BlockIndexLI index = new BlockIndexLI();

			index.blockPos = temp;
			index.loc = count;
			count++;
			linkBlocks.add(index);

			// Only the 6-byte link header is read, since load needs only the position of the next
			// block.
			blockFile.seek(temp);
			blockFile.read(buf);
			temp = BlockManagerBase.readLong48(buf, 0);

			if (281474976710655L == temp)
				break;

			// A link that points past the current file length stops the load with an exception.
			// Entries already appended stay in the list.
			if (fileLen < temp)
				throw new Exception("BlockIndexLinkLI.load文件格式错误");
		} while (true);
	}

	/**
	 * Links each block to its successor. For blocks at positions A, B, C, block A gets B, block B
	 * gets C, and block C gets the sentinel. An empty list writes nothing.
	 */
	public void save() throws IOException {
		byte[] buf = new byte[6];
		for (int i = 0; i < linkBlocks.size() - 1; i++) {
			BlockIndexLI index = linkBlocks.get(i + 1);

			BlockManagerBase.writeLong48(index.blockPos, buf, 0);

			blockFile.seek(linkBlocks.get(i).blockPos);
			blockFile.write(buf);
		}

		if (linkBlocks.size() > 0) {
			BlockIndexLI index = linkBlocks.get(linkBlocks.size() - 1);
			BlockManagerBase.writeLong48(281474976710655L, buf, 0);
			blockFile.seek(index.blockPos);
			blockFile.write(buf);
		}
	}
}
