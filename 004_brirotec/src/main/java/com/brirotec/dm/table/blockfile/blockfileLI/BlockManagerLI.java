/*
 * Manages a block file whose space is split into fixed-size blocks grouped into chains. These
 * chains are: a first chain holding a 64-byte header plus the file information record, a chain
 * that stores block index entries, a free-block chain, a free-index chain, an extended-info chain,
 * and a list of user data chains. initByFile either lays out a new file (first chain at block 0,
 * index data chain at block 1, unused tail from block 2) or reads the header and then the record
 * to rebuild every chain. getBlock hands out space for addData and getIndexBlock, reusing free
 * blocks before unused tail space and only then enlarging the file. saveFileInfo writes header and
 * chain table in the same field order loadFileInfo reads them.
 */
package com.brirotec.dm.table.blockfile.blockfileLI;

import com.brirotec.dm.table.blockfile.BlockFile;
import com.brirotec.dm.table.blockfile.BlockIndex;
import com.brirotec.dm.table.blockfile.BlockIndexLink;
import com.brirotec.dm.table.blockfile.BlockLinkBase;
import com.brirotec.dm.table.blockfile.BlockManagerBase;
import com.brirotec.dm.table.blockfile.BlockReaderBase;
import com.brirotec.dm.table.blockfile.BlockWriterBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 区块文件管理的实现类，管理由BlockFile表示的区块文件。添加和删除区块文件中存储的数据。
 * 文件头及文件信息保存在第一条链上，其后可以保存文件的扩展信息。
 * 区块文件存储的数据由若干条区块链管理。基于区块的读写类即对链（BlockLink）进行读写。
 *
 * @see com.brirotec.dm.table.blockfile.blockfileLI.BlockReaderLI
 * @see com.brirotec.dm.table.blockfile.blockfileLI.BlockWriterLI
 * @see com.brirotec.dm.table.blockfile.blockfileLI.BlockLinkLI
 * @see com.brirotec.dm.table.blockfile.blockfileLI.BlockIndexLI
 *
 * @see com.brirotec.dm.table.blockfile.BlockReaderBase
 * @see com.brirotec.dm.table.blockfile.BlockLinkBase
 * @see com.brirotec.dm.table.blockfile.BlockManagerBase
 * @see com.brirotec.dm.table.blockfile.BlockFile
 */
public class BlockManagerLI extends BlockManagerBase {
	protected ArrayList<BlockLinkLI> linkList = new ArrayList<BlockLinkLI>(); // 数据链列表
	protected ArrayList<BlockIndexLink> indexLinkList = new ArrayList<BlockIndexLink>(); // 索引块链列表
	protected BlockLinkLI firstLink; // 第一条区块链，保存文件信息
	protected long firstIndexPos = 0; // 第一条链索引块的头索引值
	protected BlockLinkIndexData indexDataLink; // 保存所有区块索引的区块链
	protected BlockIndexLinkLI freeIndexLink; // 空闲的索引块链
	protected BlockLinkLI exFileInfoLink;// 扩展文件信息区，用于保存用户自定义的额外信息
	protected byte[] exFileInfo = null; // 扩展文件信息的缓冲区
	protected int blockCount; // 区块总数
	protected int infoLen = 0; // 保存文件信息区的长度
	protected int linkCount = 0; // 保存的链数
	protected BlockLinkLI freeLink;// 空闲区块链
	protected long tailFreePos = 0; // 文件尾部未用空间的起始位置
	/**
	 * Guards linkList and the allocation state in getBlock and getIndexBlock; being reentrant, it
	 * lets getIndexBlock call getBlock while already holding it.
	 */
	protected ReentrantLock lock = new ReentrantLock();

	// 获得区块的大小
	public int getBlockSize() {
		return block_size;
	}

	public int getIndexSize() {
		return index_size;
	}

	// 设置区块大小
	public void setBlockSize(int blokSize, int indexSize) {
		this.block_size = blokSize;
		this.index_size = indexSize;
	}

	/**
	 * 打开指定文件初始化此类
	 * @param file 区块文件的路径
	 * @param ifCreate 如果区块文件不存在，是否创建此区块文件
	 * @throws IOException
	 * @throws Exception
	 */
	public void initByFile(String file, boolean ifCreate)
			throws IOException, Exception {
		blockFile = new BlockFile(file, "rw");
		if (ifCreate) {
			// A new file starts at enlarge_size blocks; fileLen caches the length that expend
			// grows from and that getBlock uses to count unused tail blocks.
			blockFile.setLength(this.getBlockSize() * enlarge_size);
			blockFile.fileLen = this.getBlockSize() * enlarge_size;
		} else {
			blockFile.fileLen = blockFile.length();
		}
		try {
			firstLink = new BlockLinkLI(this);
			indexDataLink = new BlockLinkIndexData(this);
			exFileInfoLink = new BlockLinkLI(this);
			freeIndexLink = new BlockIndexLinkLI(this);
			freeLink = new BlockLinkLI(this);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		if (ifCreate) {
			ver = 0;
			BlockIndexLI block = new BlockIndexLI();
			// 创建索引块链，用于存放块的索引

			block.blockPos = this.getBlockSize();
			block.loc = 0;
			indexDataLink.addFirstBlock(block);
			block = new BlockIndexLI();
			block.blockPos = 0; // 文件信息链从文件的第一个区块开始存储
			block.loc = 0;
			firstLink.addBlock(block);
			// firstIndexPos is stored in the header so that loadHeader can later locate the
			// information chain.
			firstIndexPos = firstLink.getFirstIndexPos();
			// 尾部未用空间从第三个区块开始
			tailFreePos = 2 * this.getBlockSize();
			saveFileInfo();
		} else {
			// The header must be read first: it supplies block_size, index_size, infoLen and
			// firstIndexPos, which loadFileInfo needs.
			loadHeader();
			loadFileInfo();
		}

	}

	/**
	 * 从区块文件中加载文件的头信息
	 * @throws IOException
	 * @throws Exception
	 */
	protected void loadHeader() throws IOException, Exception {
		// Header layout, 38 of 64 bytes used: signature 0–5, version 6–7 high byte first, infoLen
		// 8–11, file length 12–17, block size 18–21, index size 22–25, firstIndexPos 26–31,
		// tailFreePos 32–37; saveHeader writes the same order.
		byte[] buf = new byte[64];
		blockFile.read(buf);
		if ('r' != buf[0] || 'q' != buf[1] || 'd' != buf[2] || 'm' != buf[3] || 'c' != buf[4] || 't' != buf[5]) {
			throw new Exception("BlockManager:loadHeader并非星河区块文件");
		}
		int off = 6;
		ver = buf[off] * 256 + buf[off + 1];
		off += 2;
		infoLen = BlockManagerBase.readInt32(buf, off);
		off += 4;
		long fileLen = BlockManagerBase.readLong48(buf, off);
		// A stored length that differs from the real one rejects the file, so the header has to be
		// rewritten whenever the file grows.
		if (fileLen != blockFile.length()) {
			throw new Exception("BlockManager:loadHeader文件格式错误");
		}
		off += 6;
		block_size = BlockManagerBase.readInt32(buf, off);
		off += 4;
		index_size = BlockManagerBase.readInt32(buf, off);
		off += 4;
		firstIndexPos = BlockManagerBase.readLong48(buf, off);
		off += 6;
		tailFreePos = BlockManagerBase.readLong48(buf, off);
		off += 6;
	}

	/**
	 * 保存区块文件的头信息
	 * @return  头信息缓冲，共64字节
	 * @throws IOException
	 */
	protected byte[] saveHeader() throws IOException {
		byte[] buf = new byte[64];
		int off = 0;
		buf[0] = 'r';
		buf[1] = 'q';
		buf[2] = 'd';
		buf[3] = 'm';
		buf[4] = 'c';
		buf[5] = 't';
		off += 6;
		buf[off] = (byte) (ver / 256); // 先存高字节
		buf[off + 1] = (byte) (ver % 256);
		off += 2;
		BlockManagerBase.writeInt32(infoLen, buf, off);
		off += 4;
		BlockManagerBase.writeLong48(blockFile.length(), buf, off);
		off += 6;
		BlockManagerBase.writeInt32(block_size, buf, off);
		off += 4;
		BlockManagerBase.writeInt32(index_size, buf, off);
		off += 4;
		BlockManagerBase.writeLong48(firstIndexPos, buf, off);
		off += 6;
		BlockManagerBase.writeLong48(tailFreePos, buf, off);
		off += 6;
		return buf;
	}

	/**
	 * 从第一条链中加载文件信息，包括索引链及扩展信息等
	 * @throws IOException
	 * @throws Exception
	 */
	public void loadFileInfo() throws IOException, Exception {
		firstLink.setFirstIndexPos(firstIndexPos);
		// infoLen counts the 64-byte header too, so the record after it spans infoLen - 64 bytes
		// starting at chain offset 64.
		firstLink.setDataLen(infoLen);
		firstLink.loadBlockIndex();
		byte[] infoBuf = new byte[infoLen - 64];
		firstLink.loadBufferData(infoBuf, 0, 0, 64, infoLen - 64);
		// Fields are read in exactly the order saveFileInfo writes them: each chain as a 6-byte
		// first index position plus a 4-byte data length, except the free index chain, which
		// stores only a position.
		int off = 0;
		indexDataLink.setFirstIndexPos(BlockManagerBase.readLong48(infoBuf,
				off));
		off += 6;
		indexDataLink.setDataLen(BlockManagerBase.readInt32(infoBuf, off));
		indexDataLink.loadBlockIndex();
		off += 4;
		freeLink.setFirstIndexPos(BlockManagerBase.readLong48(infoBuf, off));
		off += 6;
		freeLink.setDataLen(BlockManagerBase.readInt32(infoBuf, off));
		freeLink.loadBlockIndex();
		off += 4;
		// saveFileInfo writes 0xffffffffffff here when the free index chain is empty.
		freeIndexLink.load(BlockManagerBase.readLong48(infoBuf, off));
		off += 6;
		int loop = BlockManagerBase.readInt32(infoBuf, off);
		off += 4;
		for (int i = 0; i < loop; i++) {
			// User chains are recreated in saved order, so an index used with getBlockLink or
			// deleteLink(int) names the same chain after reopening.
			BlockLinkLI link = createBlockLink();
			link.setFirstIndexPos(BlockManagerBase.readLong48(infoBuf, off));
			off += 6;
			link.setDataLen(BlockManagerBase.readInt32(infoBuf, off));
			link.loadBlockIndex();
			off += 4;
			linkList.add(link);
		}
		exFileInfoLink.setFirstIndexPos(BlockManagerBase.readLong48(infoBuf,
				off));
		off += 6;
		exFileInfoLink.setDataLen(BlockManagerBase.readInt32(infoBuf, off));
		exFileInfoLink.loadBlockIndex();
		off += 4;
		// Whatever follows the fixed fields is the extended information; with 2 user chains the
		// fixed part is 60 bytes, so for infoLen 164 exFileInfo gets 164 - 60 - 64 = 40 bytes.
		exFileInfo = new byte[infoLen - off - 64];
		System.arraycopy(infoBuf, off, exFileInfo, 0, infoLen - off - 64);

	}

	/**
	 * 保存文件信息，包括索引链及扩展信息等。根据遍历的链信息计算所需要的空间。
	 * 
	 * @throws IOException
	 * @throws Exception
	 */
	public void saveFileInfo() throws IOException, Exception {
		// The size is computed before anything is written so saveHeader can store the final
		// infoLen; for 3 user chains and no extended info, count is 40 + 30 = 70 and infoLen 134.
		int count = 0;
		count += 6;// 索引数据链
		count += 4;
		count += 6;// 空闲链
		count += 4;
		count += 6;// 空闲索引链
		count += 4 + 10 * linkList.size();
		count += 6;// 扩展数据链
		count += 4;
		if (exFileInfo != null) {
			count += exFileInfo.length;
		}
		infoLen = count + 64;
		// Kept because the header below records both values, yet writing the record can allocate
		// blocks and so move tailFreePos or enlarge the file.
		long savedFileLen = blockFile.length();
		long savedTailFreePos = tailFreePos;
		byte[] header = saveHeader();
		// The chain is emptied and rewritten from offset 0, so the header lands at chain offset 0
		// and the record at 64, where loadFileInfo reads them.
		firstLink.clearData();
		this.addData(firstLink, header, 0, header.length);
		byte[] buf = new byte[count];
		int off = 0;
		BlockManagerBase.writeLong48(indexDataLink.getFirstIndexPos(), buf,
				off);
		off += 6;
		BlockManagerBase.writeInt32(indexDataLink.getDataLength(), buf, off);
		off += 4;
		BlockManagerBase.writeLong48(freeLink.getFirstIndexPos(), buf, off);
		off += 6;
		BlockManagerBase.writeInt32(freeLink.getDataLength(), buf, off);
		off += 4;
		// 仅写一个空闲索引区块索引
		BlockIndexLI index = freeIndexLink.first();
		if (index == null) {
			BlockManagerBase.writeLong48(0xffffffffffffL, buf, off);
		} else {
			BlockManagerBase.writeLong48(index.blockPos, buf, off);
		}
		freeIndexLink.save();
		off += 6;
		// 数据链统计
		BlockManagerBase.writeInt32(linkList.size(), buf, off);
		off += 4;
		for (int i = 0; i < linkList.size(); i++) {
			BlockManagerBase.writeLong48(linkList.get(i).getFirstIndexPos(),
					buf, off);
			off += 6;
			BlockManagerBase.writeInt32(linkList.get(i).getDataLength(), buf,
					off);
			off += 4;
		}
		BlockManagerBase.writeLong48(exFileInfoLink.getFirstIndexPos(), buf,
				off);
		off += 6;
		BlockManagerBase
				.writeInt32(exFileInfoLink.getDataLength(), buf, off);
		off += 4;
		this.addData(firstLink, buf, 0, off);
		if (exFileInfo != null) {
			this.addData(firstLink, exFileInfo, 0, exFileInfo.length);
		}
		// Index entries of the system chains, and through saveBlockIndex those of every user
		// chain, are flushed after the record so they cover the blocks just written.
		firstLink.saveBlockIndex();
		indexDataLink.saveBlockIndex();
		exFileInfoLink.saveBlockIndex();
		freeLink.saveBlockIndex();
		this.saveBlockIndex();
		// 文件长度或尾部位置在保存过程中变化时，重新保存以使头信息与之一致
		if (blockFile.length() != savedFileLen || tailFreePos != savedTailFreePos) {
			saveFileInfo();
		}
	}

	/**
	 * 添加扩展数据
	 * @param buf 缓存
	 * @param off 要添加数据的起始位置
	 * @param len 添加数据的长度
	 * @throws IOException
	 * @throws Exception
	 */
	public void addExtendData(byte[] buf, int off, int len) throws IOException,
			Exception {
		// Replaces rather than appends; the chain's new position and length reach the file only
		// when saveFileInfo next writes the record.
		exFileInfoLink.clearData();
		this.addData(exFileInfoLink, buf, off, len);
	}

	/**
	 * 加载扩展数据，没有扩展数据时返回null
	 */
	public byte[] loadExtendData() throws IOException {
		if (exFileInfoLink.getDataLength() == 0) {
			return null;
		}
		byte[] buf = new byte[exFileInfoLink.getDataLength()];
		exFileInfoLink.loadBufferData(buf, 0, 0, 0, buf.length);
		return buf;
	}

	// 为系统用户保留接口，可以自定义保存文件的信息
	public void saveExFileInfo(byte[] buf, int len) {
		// Held only in memory; saveFileInfo stores it after the fixed fields of the record and
		// counts it in infoLen.
		exFileInfo = new byte[len];
		System.arraycopy(buf, 0, exFileInfo, 0, len);
	}

	// 为系统用户保留接口，可以自定义保存文件的信息
	public byte[] loadExFileInfo() {
		return exFileInfo;
	}

	/**
	 * 在文件打开时，将区块链的索引加载到链对象中。
	 */
	public void loadBlockIndex() throws IOException, Exception {
		lock();
		// Holding the manager lock keeps linkList from changing while the chains are visited.
		for (int i = 0; i < linkList.size(); i++) {
			linkList.get(i).loadBlockIndex();
		}
		unlock();
	}

	public void saveBlockIndex() throws IOException {
		lock();
		for (int i = 0; i < linkList.size(); i++) {
			linkList.get(i).saveBlockIndex();
		}
		unlock();
	}

	/**
	 * 向区块链添加缓冲区数据。会依据缓冲的大小计算需要添几个区块，从空闲区块链中获得所需个数的区块，或从文件尾增加。
	 * @param link 要添加数据的链对象
	 * @param buf 要添加数据的缓冲
	 * @param off 要添加数据的起始位置
	 * @param len 要添加数据的长度
	 * @throws IOException
	 * @throws Exception
	 */
	public void addData(BlockLinkBase link, byte[] buf, int off, int len)
			throws IOException, Exception {
		if (len == 0)
			return;
		if (buf.length < len - off) {
			throw new Exception("BlockManagerLI.addData添加数据时，缓冲区内数据不足");
		}
		BlockLinkLI ln = (BlockLinkLI) link;
		// The count the link returns goes to getBlock; a count of 0 yields null, so no blocks are
		// added before saveBufData writes.
		int blockCount = ln.prevBlockCount(len);
		BlockIndexLI[] blocks = this.getBlock(blockCount);
		if (blocks != null) {
			ln.addBlock(blocks);
		}
		ln.saveBufData(buf, off, len);
	}

	/**
	 * 在文件块中增加一条链
	 * @return 添加的链BlockLinkLI对像
	 */
	public BlockLinkBase addLink() {
		BlockLinkLI link = createBlockLink();
		linkList.add(link);
		return link;
	}

	/**
	 * 删除一条链的所有区块，清空了链后，回收所有区块，增加到空闲区块链表中。
	 */
	public void deleteLink(BlockLinkBase link) throws Exception {
		// Blocks are taken under the chain's write lock so no writer extends it meanwhile; this
		// overload does not remove the chain from linkList.
		link.lockWrite();
		BlockLinkLI li = (BlockLinkLI) link;
		BlockIndexLI[] blocks = li.getBlocks(li.getBlockCount());
		link.unlockWrite();
		if (blocks == null)
			return;
		freeLink.addFreeBlock(blocks);
	}

	public void deleteLink(int index) throws Exception {
		lock();
		// The chain leaves linkList under the manager lock, which is released before its blocks
		// are freed; an out-of-range index releases the lock before throwing.
		if (index >= linkList.size() || index < 0) {
			unlock();
			throw new Exception("BlockLinkLI.deleteLink区块链索引越界");
		} else {
			BlockLinkBase link = linkList.get(index);
			linkList.remove(index);
			unlock();
			deleteLink(link);
		}
	}

	/**
	 * 创建一条区间链
	 * @return BlockLinkLI对像
	 */
	public BlockLinkLI createBlockLink() {
		BlockLinkLI link = null;
		try {
			link = new BlockLinkLI(this);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return link;
	}

	/**
	 * 将一个已经存在的BlockLinkLI加到区块管理类中。
	 */
	public void addLink(BlockLinkBase li) {
		if (li == null) {
			return;
		}
		linkList.add((BlockLinkLI) li);
	}

	/**
	 * 将索引链表加入到区块管理类中。
	 * @param indexLink
	 */
	public void addIndexLink(BlockIndexLink indexLink) {
		indexLinkList.add(indexLink);
	}

	public void deleteIndexLink(int index) {
		// Out of range, ArrayList.get throws IndexOutOfBoundsException, unlike getIndexLink, which
		// returns null.
		BlockIndexLink link = indexLinkList.get(index);
		deleteIndexLink(link);
	}

	/**
	 * 删除一个索引链指向的索引块，并将索引链的所有节点返回到自由索引链中。
	 */
	public void deleteIndexLink(BlockIndexLink indexLink) {
		if (indexLink == null) {
			return;
		}
		ArrayList<BlockIndex> list = indexLink.getBlocks();
		for (int i = 0; i < list.size(); i++) {
			// Each index node becomes reusable by getIndexBlock, which hands out free index slots
			// before carving new ones.
			freeIndexLink.addBlock((BlockIndexLI) list.get(i));
		}
		indexLinkList.remove(indexLink);
	}

	public BlockIndexLink getIndexLink(int index) {
		if (index < 0 || index >= indexLinkList.size()) {
			return null;
		}
		return indexLinkList.get(index);
	}

	/**
	 * 创建用于文件区块写的BlockWriterLI类
	 */
	public BlockWriterBase createBlockWriter(BlockLinkBase link) {
		return new BlockWriterLI(link);
	}

	/**
	 * 创建用于文件区块读的BlockReaderLI类
	 */
	public BlockReaderBase createBlockReader(BlockLinkBase link) {
		return new BlockReaderLI(link);
	}

	public BlockLinkBase getBlockLink(int index) {
		lock();
		BlockLinkBase link = linkList.get(index);
		unlock();
		return link;
	}

	/**
	 * 当文件尾不够时，扩大文件的尺寸
	 * @param count 扩展的倍数，每次扩展enlarge_size个区块
	 */
	protected void expend(int count) throws IOException {
		try {
			blockFile.fileLock.lock();
			// Grows from the cached fileLen by count * enlarge_size blocks; count 2, enlarge_size
			// 16, block size 4096 adds 131072 bytes.
			blockFile.setLength(count * enlarge_size * this.getBlockSize()
					+ blockFile.fileLen);
			blockFile.fileLen += count * enlarge_size * this.getBlockSize();
			blockFile.fileLock.unlock();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * 从文件尾或空闲区块中获得指定数量的区块索引
	 * @param count 需要的区块数
	 * @return 区块索引数组，count为0时返回null
	 */
	public BlockIndexLI[] getBlock(int count) throws IOException {
		lock();
		if (count == 0) {
			unlock();
			return null;
		}
		int needCount = 0;
		int freeCount = 0;
		int tailCount = 0;
		freeLink.lock();
		// Free blocks are reused first. Only the shortfall comes from unused tail space, and then
		// from extending the file.
		needCount = count;
		freeCount = freeLink.getBlockCount();
		if (needCount <= freeCount) {
			BlockIndexLI[] blocks = freeLink.getBlocks(needCount);
			freeLink.unlock();
			unlock();
			return blocks;
		} else {
			BlockIndexLI[] res = new BlockIndexLI[needCount];
			// Whatever free blocks come back fill the front of res; tail and new blocks are placed
			// from index freeCount on.
			BlockIndexLI[] freeBls = freeLink.getBlocks(needCount);
			freeLink.unlock();
			if (freeBls != null) {
				for (int i = 0; i < freeBls.length; i++)
					res[i] = freeBls[i];
			}
			// Whole blocks left between tailFreePos and fileLen; fileLen 40960, tailFreePos 32768,
			// block size 4096 gives 2.
			tailCount = (int) (blockFile.fileLen - tailFreePos)
					/ this.getBlockSize();
			if (freeCount + tailCount >= needCount) {
				// 不足的部分只从文件尾分配空间
				for (int i = 0; i < needCount - freeCount; i++) {
					BlockIndexLI index = new BlockIndexLI();
					index.blockPos = tailFreePos;
					res[i + freeCount] = index;
					tailFreePos += this.getBlockSize();
				}
				unlock();
				// 文件尾部分配的空间
				return res;
			}
			// 先分配整个文件尾空间区块，然后再扩展文件尾
			for (int i = 0; i < tailCount; i++) {
				res[i + freeCount] = new BlockIndexLI();
				res[i + freeCount].blockPos = tailFreePos;
				tailFreePos += this.getBlockSize();
			}
			blockFile.fileLock.lock();
			// Ceiling division gives the rounds of enlarge_size blocks that cover the shortfall:
			// need 5, free 2, tail 2, enlarge_size 16 gives (1 + 15) / 16 = 1 round, after which
			// one block is taken at tailFreePos.
			this.expend((needCount - tailCount - freeCount + enlarge_size - 1) / enlarge_size);
			blockFile.fileLock.unlock();
			for (int i = 0; i < needCount - tailCount - freeCount; i++) {
				res[i + freeCount + tailCount] = new BlockIndexLI();
				res[i + freeCount + tailCount].blockPos = tailFreePos;
				tailFreePos += this.getBlockSize();
			}
			unlock();
			// 文件尾部分配的空间和扩展的空间

			return res;
		}
	}

	/**
	 * 从索引区块中获得一个索引
	 * @throws IOException
	 */
	public BlockIndexLI getIndexBlock() throws IOException {
		lock();
		// A recycled slot is preferred; only when none is free is a new index_size slot carved
		// from the end of the index data chain.
		if (freeIndexLink.getSize() > 0) {
			BlockIndexLI index = freeIndexLink.getFreeBlock();
			unlock();
			return index;
		}
		int tail = indexDataLink.getDataTail();
		int blockIndex = 0;
		int blockPos = 0;
		// A slot never straddles blocks; if it would not fit, the rest of the tail block becomes
		// padding. Block size 4096, index size 16, tail 4088: the length grows by 4096 - 4088 + 16
		// = 24 and the slot sits at offset 0 of the tail block reached after that growth.
		if (tail + this.getIndexSize() > this.getBlockSize()) {
			indexDataLink.setDataLen(indexDataLink.getDataLength()
					+ this.getBlockSize() - tail + this.getIndexSize());
			tail = 0;
			blockIndex = indexDataLink.getTailBlock();
			blockPos = 0;
		} else {
			blockIndex = indexDataLink.getTailBlock();
			blockPos = indexDataLink.getDataTail();
			indexDataLink.setDataLen(indexDataLink.getDataLength()
					+ this.getIndexSize());
		}
		BlockIndexLI block = (BlockIndexLI) indexDataLink
				.getBlock(blockIndex);
		BlockIndexLI index = new BlockIndexLI();
		// The slot's file position is the block's file position plus the offset inside that block.
		index.blockPos = blockPos + block.blockPos;
		tail += this.getIndexSize();
		// Once the tail block is half used and is the chain's last block, one more block is added
		// ahead of need, so a block is already present when a later slot spills past the current
		// one.
		if (tail >= this.getBlockSize() / 2
				&& blockIndex >= indexDataLink.getBlockCount() - 1) {
			// 如果当前指向的块已用部分达到一半，且是最后的一个块了，则添加一个新块
			BlockIndexLI[] blocks = this.getBlock(1);
			indexDataLink.addBlock(blocks[0]);
		}
		unlock();
		return index;
	}

	protected void initFirstLink() {

	}

	public BlockFile getBlockFile() {
		return blockFile;
	}

	@Override
	public int getLinkCount() {
		if (linkList == null) {
			return 0;
		}
		return linkList.size();
	}

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}
}
