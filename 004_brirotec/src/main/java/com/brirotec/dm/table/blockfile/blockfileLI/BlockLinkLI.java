/*
 * Maps a logical byte stream onto a chain of fixed-size data blocks in a block file, together with
 * the index blocks that record where those data blocks are. blockList holds the data-block
 * positions in order. indexList holds index blocks; each one starts with a 6-byte link to the next
 * index block and is followed by 6-byte data-block positions. Writes append at a tail given by
 * tailDataBlock and tailData, and dataLen counts the bytes written. Blocks must already be added
 * through addBlock before data is written into them. File access happens under file.fileLock,
 * while lockRead and lockWrite only set flags and throw on conflict.
 */
package com.brirotec.dm.table.blockfile.blockfileLI;

import com.brirotec.dm.table.blockfile.BlockFile;
import com.brirotec.dm.table.blockfile.BlockIndex;
import com.brirotec.dm.table.blockfile.BlockLinkBase;
import com.brirotec.dm.table.blockfile.BlockManagerBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class BlockLinkLI implements BlockLinkBase {
	protected BlockFile file;// 块文件的内容

	protected BlockManagerLI manager; // 块管理器

	protected ReentrantLock lock = new ReentrantLock(); // 当前页的本地锁
	protected volatile boolean writeSign = false; // 写标记，true表示有线程正在写
													// false表示没有线程正在写
	protected volatile int readCount = 0; // 读标记。如果大于0表示有线程正在读，=0表示没有线程在读

	/**
	 * Set by the constructor, setBlockCount and clear. getBlockCount returns blockList.size() and
	 * does not read this field.
	 */
	protected int blockCount = 0;

	/**
	 * Index in blockList of the block that holds the last written byte. The sentinel 1342177279
	 * means no data position has been set yet.
	 */
	protected int tailDataBlock = 1342177279;
	/**
	 * Bytes used in the tail block. A value equal to the block size marks the block as full, so
	 * the next buffered write moves on to the following block.
	 */
	protected int tailData = 0;
	protected int dataLen = 0;

	protected ArrayList<BlockIndexLI> blockList = new ArrayList<BlockIndexLI>();

	protected BlockIndexLinkLI indexList = null;

	protected long firstIndexPos = 281474976710655L; // 记录索引记录头部的位置。

	/**
	 * With 6-byte entries and an index size of 1030, (1030 - 6) / 6 gives 170 entries per index
	 * block after its link header.
	 */
	protected int indexCap = 0; // 最多可以存放的索引个数

	public BlockLinkLI(BlockManagerBase m) throws Exception {
		if (!(m instanceof BlockManagerLI))
			throw new Exception("BlockLinkLI.BlockLinkLI输入参数错误");
		this.manager = (BlockManagerLI) m;
		file = manager.getBlockFile();
		tailData = manager.getBlockSize();
		indexCap = (manager.getIndexSize() - 6) / BlockIndexLI.size();
		indexList = new BlockIndexLinkLI(manager);
	}

	/**
	 * This constructor neither reads the file nor sets tailData. dataLen has to be set with
	 * setDataLen before loadBlockIndex, because the number of entries to read comes from dataLen.
	 */
	public BlockLinkLI(BlockManagerBase m, long start, int count) throws IOException, Exception {
		this.file = m.getBlockFile();

		if (!(m instanceof BlockManagerLI))
			throw new Exception("BlockLinkLI.BlockLinkLI输入参数错误");

		manager = (BlockManagerLI) m;
		indexCap = (manager.getIndexSize() - 6) / BlockIndexLI.size();
		indexList = new BlockIndexLinkLI(manager);

		blockCount = count;

		firstIndexPos = start;
	}

	@Override
	public BlockManagerBase getManager() {
		return this.manager;
	}

	public void setFirstIndexPos(long pos) throws Exception {
		// The sentinel is accepted as "no index yet". Any other position must lie between 0 and
		// the file length.
		if (281474976710655L != pos && (0 > pos || file.fileLen < pos)) {
			throw new Exception("文件格式错误，区块位置错误");
		}

		firstIndexPos = pos;
	}

	public long getFirstIndexPos() {
		return firstIndexPos;
	}

	// 得到数据块的数量
	// 如果有需要，需要手工调用loadBlockIndex方法装载区块索引信息，然后就可以调用getBlockCount方法了
	@Override
	public int getBlockCount() {
		return blockList.size();
	}

	// 得到索引块的数量
	public int getIBlockCount() {
		return indexList.getSize();
	}

	// 用于需要设置块数量的地方
	public void setBlockCount(int count) {
		blockCount = count;
	}

	/**
	 * With blocks present but no tail set, this reports block 0.
	 */
	public int getTailBlock() {
		if (blockList.size() == 0)
			return 1342177279;

		if (1342177279 == tailDataBlock) // 没有数据时也会出现该种情况，所以第一个块数据为null
			return 0;

		return tailDataBlock;
	}

	// 返回最后一块中已写数据的长度
	public int getDataTail() {
		if (blockList.size() == 0)
			return 1342177279;
		return tailData;
	}

	// 批量加载区块的索引
	public void loadBlockIndex() throws IOException, Exception {
		if (281474976710655L == firstIndexPos)
			return;

		BlockIndexLI index = new BlockIndexLI();
		index.blockPos = firstIndexPos;

		indexList.addBlock(index);

		file.fileLock.lock();
		try {
		byte[] buf = new byte[manager.getIndexSize()];

		int max_pos = 0;
		// 第一次每次读的时候到哪一块是一样的
		max_pos = manager.getIndexSize() - (manager.getIndexSize() - 6) % BlockIndex.size();

		// 获取块数量
		int blockCount = dataLen / manager.getBlockSize();
		blockCount += dataLen % manager.getBlockSize() == 0 ? 0 : 1;

		int bufPos = max_pos;
		long blockPos = firstIndexPos;

		for (int readCount = 0; readCount < blockCount; readCount++) {
			if (bufPos >= max_pos) {
				if (bufPos > file.fileLen) {
					throw new Exception("BlockLinkLI.loadBlockIndex数据挖掘表文件格式错误。下一索引块的位置非法。");
				}

				file.seek(blockPos);
				file.read(buf, 0, manager.getIndexSize());

				blockPos = BlockManagerBase.readLong48(buf, 0);
				if (281474976710655L != blockPos) {
					index = new BlockIndexLI();
					index.blockPos = blockPos;
					indexList.addBlock(index);
				}
				bufPos = 6;
			}

			index = createBlockIndex();
			// Each entry is one 6-byte position, checked against the file length.
			bufPos += bufferToBlockIndex(buf, bufPos, index);
			index.loc = readCount;
			blockList.add(index);
		}
		} finally {
			file.fileLock.unlock();
		}
	}

	// 批量保存区块的索引
	public void saveBlockIndex() throws IOException {
		if (281474976710655L == firstIndexPos || blockList.size() == 0)
			return;

		byte[] buf = new byte[manager.getIndexSize()];

		int bufPos = 0;
		int index = 0;

		file.fileLock.lock();
		try {
		for (int i = 0; i < blockList.size(); i++) {
			// 判断新模块的第一个。
			if (i % indexCap == 0) { // 每个索引块开头写下一索引块的位置
				if (index + 1 >= indexList.getSize()) {// 最后一个直接置为void
					BlockManagerBase.writeLong48(281474976710655L, buf, bufPos);
					bufPos += 6;
				} else {
					BlockManagerBase.writeLong48(indexList.getIndexBlock(index + 1).blockPos, buf, bufPos);
					bufPos += 6;
				}
			}

			// 写当前索引数据
			bufPos += blockIndexToBuffer(blockList.get(i), buf, bufPos);
			// 判断剩余部分放不放的下下一条索引
			if (BlockIndex.size() > manager.getIndexSize() - bufPos) {
				file.seek(indexList.getIndexBlock(index).blockPos);
				file.write(buf, 0, manager.getIndexSize());

				index++;

				bufPos = 0;
			}
		}

		// The last, partly filled index block is written only up to the bytes filled.
		if (bufPos != 0) {
			file.seek(indexList.getIndexBlock(index).blockPos);
			file.write(buf, 0, bufPos);
		}
		} finally {
			file.fileLock.unlock();
		}
	}

	public long getBlockPos(int blockIndex) {
		if (blockIndex >= blockList.size())
			return -1;
		return blockList.get(blockIndex).blockPos;
	}

	protected BlockIndexLinkLI getIndexBlock() {
		return indexList;
	}

	// 需要当前文件指针至最后一块的数据块
	// size>0
	// 返回需要预分配块的个数
	public int prevBlockCount(int size) {
		int freeSize = manager.getBlockSize() - tailData;

		if (freeSize >= size)
			return 0;

		int needSize = (size - freeSize) / manager.getBlockSize();

		if ((size - freeSize) % manager.getBlockSize() != 0)
			needSize++;

		if (1342177279 != tailDataBlock) {
			needSize -= blockList.size() - 1 - tailDataBlock;
		}

		if (needSize < 0)
			needSize = 0;
		return needSize;
	}

	// 创建块索引对象
	protected BlockIndexLI createBlockIndex() {
		return new BlockIndexLI();
	}

	protected int blockIndexToBuffer(BlockIndex index, byte[] buf, int off) throws IOException {
		BlockManagerBase.writeLong48(index.blockPos, buf, off);
		return BlockIndex.size();
	}

	protected int bufferToBlockIndex(byte[] buf, int pos, BlockIndex index) throws IOException {
		index.blockPos = BlockManagerBase.readLong48(buf, pos);
		if (0 > index.blockPos || index.blockPos > file.fileLen) {
			throw new IOException("文件格式错误，区块位置大于文件长度");
		}
		return 6;
	}

	// 调用者持有写标记后其他人不能再读写列数据
	@Override
	public void lockWrite() throws Exception {
		lock();

		if (readCount > 0) {
			unlock();
			throw new Exception("BlockLinkLI.lockWrite读列数据的时候不允许同时写列数据");
		}

		if (writeSign) {
			unlock();
			throw new Exception("BlockLinkLI.lockWrite写列数据的时候不允许同时写列数据");
		}

		writeSign = true;
		unlock();
	}

	@Override
	public void unlockWrite() {
		lock();
		writeSign = false;
		unlock();
	}

	@Override
	public boolean ifLockWrite() {
		return writeSign;
	}

	@Override
	public void lockRead() throws Exception {
		lock();

		if (writeSign) {
			unlock();
			throw new Exception("BlockLinkLI.lockRead写列数据的时候不允许同时读列数据");
		}

		readCount++;
		unlock();
	}

	@Override
	public void unlockRead() {
		lock();
		readCount--;
		unlock();
	}

	@Override
	public boolean ifLockRead() {
		return readCount > 0;
	}

	@Override
	public boolean ifLock() {
		if (readCount > 0 || writeSign)
			return true;
		return false;
	}

	// 给当前链添加一块，并创建新的索引需要的块
	public void addBlock(BlockIndex block) throws IOException {
		if (blockList.size() % indexCap == 0) { // 循环到I模块则分配新的索引区块
			if (blockList.size() / indexCap >= indexList.getSize()) {
				BlockIndexLI index = manager.getIndexBlock();
				if (indexList.getSize() == 0) {
					firstIndexPos = index.blockPos;
				}
				index.loc = indexList.getSize();
				indexList.addBlock(index);
			}
		}

		((BlockIndexLI) block).loc = blockList.size();
		blockList.add((BlockIndexLI) block);

		if (1 == blockList.size()) {
			tailDataBlock = 0;
			tailData = 0;
		}
	}

	// 给当前链添加一块，并创建新的索引需要的块
	public void addBlock(BlockIndexLI[] blocks) throws IOException {
		for (int i = 0; i < blocks.length; i++) {
			addBlock(blocks[i]);
		}
	}

	@Override
	public void saveBlockData(byte[] data, int count) throws IOException {
		file.fileLock.lock();
		try {

		int bufPos = 0;
		int start = 0;
		// An empty block 0 (tail 0, offset 0) is where writing starts, otherwise at the block
		// after the tail.
		if (tailDataBlock == 0 && tailData == 0) {
			start = 0;
		} else {
			start = tailDataBlock + 1;
		}

		for (int i = start; i < start + count; i++) {
			file.seek(blockList.get(i).blockPos);
			file.write(data, bufPos, manager.getBlockSize());
			bufPos += manager.getBlockSize();
		}

		if (tailDataBlock == 0 && tailData == 0) {
			tailDataBlock = count - 1;
		} else {
			tailDataBlock += count;
		}

		tailData = manager.getBlockSize();
		dataLen += manager.getBlockSize() * count;
		} finally {
			file.fileLock.unlock();
		}
	}

	// 会在块里面写，一直写到写完为止
	// 假设回收的都是空闲块，刚创建的链表以及空链表均会分配空闲块
	@Override
	public void saveBufData(byte[] data, int off, int count) throws IOException {
		if (count == 0)
			return;
		file.fileLock.lock();
		try {

		int bufPos = off;

		if (1342177279 == tailDataBlock) {
			tailDataBlock = 0;
			tailData = 0;
		}

		if (tailData == manager.getBlockSize()) {
			tailDataBlock++;
			tailData = 0;
		}

		int maxPos = count + off;

		while (bufPos < maxPos) {
			int size = manager.getBlockSize() - tailData;
			int nosave = maxPos - bufPos;
			// When the remaining data exactly fills the block, the else branch runs, and the tail
			// moves to the next block at offset 0.
			if (size > nosave) {
				file.seek(blockList.get(tailDataBlock).blockPos + tailData);
				file.write(data, bufPos, nosave);

				tailData += nosave;
				bufPos += nosave;
			} else {
				file.seek(blockList.get(tailDataBlock).blockPos + tailData);
				file.write(data, bufPos, size);

				bufPos += size;
				tailDataBlock++;
				tailData = 0;
			}
		}

		// If the last write exactly filled the final listed block, the tail would point past the
		// list, so it is set back to that block, marked full.
		if (tailDataBlock >= blockList.size() && tailData == 0) {
			tailDataBlock = blockList.size() - 1;
			tailData = manager.getBlockSize();
		}

		dataLen += count;
		} finally {
			file.fileLock.unlock();
		}
	}

	@Override
	public void loadBlockData(byte[] data, int startBlock, int count) throws IOException {

	}

	/**
	 * 从指定块的偏移处开始读取，最多读count字节，不超过已写入的数据长度，返回实际读取的长度
	 */
	@Override
	public int loadBufferData(byte[] data, int off, int startBlock, int blockOff, int count) throws IOException {
		int realLen = dataLen - startBlock * manager.getBlockSize() - blockOff;
		realLen = realLen > count ? count : realLen;

		int need = realLen;
		int blockIndex = startBlock;
		file.fileLock.lock();
		try {
		while (need > 0) {
			BlockIndexLI index = blockList.get(blockIndex);
			file.seek(index.blockPos + blockOff);
			// When need exactly equals the rest of the block, the else branch reads it and the
			// loop ends with need at 0.
			if (need < manager.getBlockSize() - blockOff) {
				file.read(data, off, need);
				return realLen;
			} else {
				file.read(data, off, manager.getBlockSize() - blockOff);
				blockIndex++;

				need -= manager.getBlockSize() - blockOff;
				off += manager.getBlockSize() - blockOff;
				blockOff = 0;
			}
		}
		} finally {
			file.fileLock.unlock();
		}

		return realLen > 0 ? realLen : 0;
	}

	/**
	 * Reads whole blocks without checking them against dataLen.
	 */
	public void LoadBlockData(byte[] data, int startBlock, int count) throws IOException {
		file.fileLock.lock();
		try {
		int pos = 0;

		for (int i = 0; i < count; i++) {
			file.seek(blockList.get(startBlock).blockPos);
			file.read(data, pos, manager.getBlockSize());
			pos += manager.getBlockSize();
			startBlock++;
		}
		} finally {
			file.fileLock.unlock();
		}
	}

	/**
	 * Keeps the blocks and only resets the write position. It goes through lockWrite, so it throws
	 * while the chain is being read or written.
	 */
	public void clearData() throws Exception {
		if (blockList.size() == 0)
			return;

		lockWrite();
		tailDataBlock = 0;
		tailData = 0;
		dataLen = 0;
		unlockWrite();
	}

	/**
	 * Drops every data and index block. tailData is set to the block size, which with the sentinel
	 * tail means there is no free space.
	 */
	protected void clear() {
		firstIndexPos = 281474976710655L;
		blockList.clear();
		indexList.clear();
		tailDataBlock = 1342177279;
		tailData = manager.getBlockSize();
		blockCount = 0;
	}

	@Override
	public int getDataLength() {
		if (blockList.size() == 0)
			return 0;

		return dataLen;
	}

	public void setDataLen(int len) {
		// For example, len 5000 with 4096-byte blocks gives block 1, offset 904. An exact multiple
		// reports the previous block as full instead of 0.
		tailDataBlock = len / manager.getBlockSize();
		tailData = len % manager.getBlockSize();
		dataLen = len;

		if (tailData == 0 && len > 0) {
			tailDataBlock--;
			tailData = manager.getBlockSize();
		}
	}

	// 从链头取出最多count个区块，返回这批区块
	public BlockIndexLI[] getBlocks(int count) {
		if (count == 0 || 281474976710655L == firstIndexPos)
			return null;

		lock();
		int bcount = getBlockCount();

		if (bcount == 0) {// 没有区块时返回null
			unlock();

			return null;
		}

		if (bcount >= count) // 如果超出，按最低计算
			bcount = count;

		BlockIndexLI[] blocks = new BlockIndexLI[bcount];
		for (int i = 0; i < bcount; i++) {
			blocks[i] = blockList.get(i);
		}

		// 重置链
		ArrayList<BlockIndexLI> listTemp = new ArrayList<BlockIndexLI>();
		for (int i = bcount; i < getBlockCount(); i++) {
			listTemp.add(blockList.get(i));
		}

		blockList = listTemp;

		unlock();

		return blocks;
	}

	// 添加一批可用的空闲块
	public void addFreeBlock(BlockIndexLI[] blocks) throws IOException {
		lock();
		addBlock(blocks);
		unlock();
	}

	public void addFreeBlock(BlockIndexLI block) throws IOException {
		lock();
		addBlock(block);
		unlock();
	}

	@Override
	public BlockIndex first() {
		if (blockList.size() == 0)
			return null;

		return blockList.get(0);
	}

	@Override
	public BlockIndex next(BlockIndex index) throws Exception {
		if (index == null)
			return first();

		if (!(index instanceof BlockIndexLI))
			throw new Exception("BlockLinkLI.next参数不匹配");

		BlockIndexLI in = (BlockIndexLI) index;
		if (in.loc + 1 >= blockList.size()) // 最后一块
			return null;

		return blockList.get(in.loc + 1);
	}

	@Override
	public BlockIndex getBlock(int index) {
		if (index < 0 || index >= blockList.size())
			return null;

		return blockList.get(index);
	}

	/**
	 * This local lock guards the read and write flags and the swap of blockList. It is separate
	 * from file.fileLock, which serializes file access.
	 */
	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}
}
