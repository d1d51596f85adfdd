/*
 * Reads a chain's bytes in order through a buffer of bufCount whole blocks, mapping the logical
 * position dataPos onto the file positions of the chain's blocks. getData copies from the buffer
 * and refills it with loadData, which reads under the file lock starting at block nextIndex. skip,
 * goTo and setBufSize only move the position and mark the buffer invalid, so the next getData
 * reloads from the block holding dataPos. bufPos is the offset of dataPos inside the buffer.
 */
package com.brirotec.dm.table.blockfile.blockfileLI;

import com.brirotec.dm.table.blockfile.BlockFile;
import com.brirotec.dm.table.blockfile.BlockLinkBase;
import com.brirotec.dm.table.blockfile.BlockReaderBase;

import java.io.IOException;

/**
 * 基于区块的读取实现类，从区块链上读取数据。 区块文件通过该类对应的BlockManagerLI获得。
 * 
 */
public class BlockReaderLI implements BlockReaderBase {
	static final int BUFFER_COUNT = 10;
	protected BlockLinkLI blockLink;
	protected BlockFile file;
	protected BlockManagerLI manager;
	protected byte[] readBuf = null;
	protected int bufCount = 1; // 读缓冲区的块数
	protected int bufPos = 0; // 读取的数据位置，相对于缓冲区的起始点
	protected boolean valid = false; // 当前缓冲区的数据是否有效
	/**
	 * 0x4fffffff means no block has been loaded yet; loadData turns it into block 0.
	 */
	protected int blockIndex = 0x4fffffff; // 当前读取的位置所在的块索引号
	protected int nextIndex = 0; // 下次读缓冲区的块号
	protected int dataPos = 0; // 当前读取的位置相对于区块链开始的地址
	protected int tailDataBlock = 0x4fffffff;// 链尾数据所在的区块索引号
	protected int tailData = 0x4fffffff; // 数据区尾部

	/**
	 * 实例化区块读
	 * @param link 基于该区块链实例化读
	 */
	public BlockReaderLI(BlockLinkBase link) {
		blockLink = (BlockLinkLI) link;
		manager = (BlockManagerLI) blockLink.getManager();
		file = manager.getBlockFile();
		blockIndex = 0x4fffffff;
		tailDataBlock = blockLink.getTailBlock();
		tailData = blockLink.getDataTail();
		bufPos = 0;
		dataPos = 0;
		readBuf = new byte[manager.getBlockSize() * bufCount];
	}

	/**
	 * 设置读缓冲区的区块数
	 * @param count 缓冲区的区块数
	 */
	@Override
	public void setBufSize(int count) throws Exception {
		if (count < 1) {
			throw new Exception(
					"BlockManager.BlockReader读区块链缓冲区的大小不能小于1个区块");
		}
		bufCount = count;
		// A new buffer size discards the buffered data and rewinds to the start of the chain.
		blockIndex = 0x4fffffff;
		nextIndex = 0;
		valid = false;
		bufPos = 0;
		dataPos = 0;
		readBuf = new byte[manager.getBlockSize() * bufCount];
	}

	/**
	 * 从当前位置的区块顺序读取指定字节数的缓冲区的数据
	 * @param buf 用来接受读取的数据
	 * @param off 保存到buf中的起始位置
	 * @param count 读取的字节数
	 * @return 实际读取的字节数
	 */
	public int getData(byte[] buf, int off, int count) throws IOException {
		if (dataPos >= blockLink.getDataLength())
			return 0;
		// Clamping to the unread length makes the method return fewer bytes than asked near the
		// end.
		if (count > getUnreadDataLen())
			count = getUnreadDataLen();
		if (!valid) {
			loadData();
		}
		// Served from the loaded buffer when it holds enough; otherwise the buffer's rest is taken
		// and it is refilled until dataLen bytes are copied.
		if (readBuf.length - bufPos >= count) {
			System.arraycopy(readBuf, bufPos, buf, off, count);
			bufPos += count;
			dataPos += count;
			return count;
		} else {
			// 需要多块读取，先读取缓冲区内剩余的数据
			int dataLen = getUnreadDataLen();
			dataLen = dataLen < count ? dataLen : count;
			int readCount = 0;
			System.arraycopy(readBuf, bufPos, buf, off, readBuf.length
					- bufPos);
			readCount += readBuf.length - bufPos;
			dataPos += readBuf.length - bufPos;
			bufPos += readBuf.length - bufPos;
			while (readCount < dataLen) {
				loadData();
				if (readBuf.length >= dataLen - readCount) {
					System.arraycopy(readBuf, 0, buf, off + readCount, dataLen
							- readCount);
					bufPos = dataLen - readCount;
					dataPos += dataLen - readCount;
					readCount = dataLen;
				} else {
					System.arraycopy(readBuf, 0, buf, off + readCount,
							readBuf.length);
					bufPos = readBuf.length;
					dataPos += readBuf.length;
					readCount += readBuf.length;
				}
			}
			// Block number from position: dataPos 9000 with block size 4096 is block 2.
			blockIndex = dataPos / manager.getBlockSize();
			return dataLen;
		}
	}

	/**
	 * 获得未读取的区块数据长度
	 * @return 未读数据的长度
	 */
	public int getUnreadDataLen() {
		return blockLink.getDataLength() - dataPos;
	}

	/**
	 * 从当前读的点向后跨越指定的长度
	 * @param skipCount 要跨越的长度
	 * @return 实际跨越的长度，可能小于skipCount
	 */
	public int skip(int skipCount) {
		int unread = getUnreadDataLen();
		if (unread <= 0)
			return 0;
		if (unread <= skipCount) {
			dataPos += unread;
			return unread;
		}
		// 如果当前缓冲区的数据有效则仅需处理缓冲区
		if (valid && readBuf.length - bufPos >= skipCount) {
			bufPos += skipCount;
			dataPos += skipCount;
			blockIndex = dataPos / manager.getBlockSize(); // 计算块
			return skipCount;
		}
		dataPos += skipCount;
		int skipBlock = dataPos / manager.getBlockSize();
		int skipData = dataPos % manager.getBlockSize();
		blockIndex = skipBlock;
		nextIndex = blockIndex;
		bufPos = skipData;
		valid = false;
		return skipCount;
	}

	/**
	 * 将当前的读取点移动到指定的位置
	 * @param pos 数据的位置
	 */
	public void goTo(int pos) {
		if (pos == dataPos) {
			return;
		}
		// Positions at or past the end clamp to the end; forward moves go through skip, backward
		// ones reload the block holding pos.
		if (pos >= blockLink.getDataLength()) {
			dataPos = blockLink.getDataLength();
			blockIndex = 0x4fffffff;
			valid = false;
			nextIndex = 0;
			return;
		}
		if (pos > dataPos) {
			skip(pos - dataPos);
			return;
		}
		blockIndex = pos / manager.getBlockSize();
		dataPos = pos;
		valid = false;
		nextIndex = blockIndex;
		bufPos = pos % manager.getBlockSize();
	}

	/**
	 * 获得当前读取数据的指针位置
	 * @return dataPos 数据位置指针
	 */
	public int getCurPos() {
		return dataPos;
	}

	/**
	 * 获得当前区块在区块链中所位于区块的位置序号
	 * @return 区块位置的序号。未读取第一个区块时为0x4fffffff
	 */
	public int getCurBlock() {
		return blockIndex;
	}

	/**
	 * 读取缓冲区的数据
	 * @throws IOException
	 */
	protected void loadData() throws IOException {
		int unread = getLoadLen();
		if (unread <= 0) {
			return;
		}
		file.fileLock.lock();
		try {
		int bufc = 0;
		if (0x4fffffff == blockIndex) {
			blockIndex = 0;
		}
		while (unread > 0) {
			// A chunk shorter than a block reads only the bytes still needed; whole blocks fill
			// consecutive block-sized slots of readBuf until bufCount blocks are loaded.
			if (manager.getBlockSize() > unread) {
				// 尾区块部分数据
				file.seek(blockLink.getBlockPos(nextIndex));
				nextIndex++;
				file.read(readBuf, bufc * manager.getBlockSize(), unread);
				unread = 0;
				bufPos = 0;
				nextIndex++;
			} else {
				// 读取一个整块
				file.seek(blockLink.getBlockPos(nextIndex));
				nextIndex++;
				file.read(readBuf, bufc * manager.getBlockSize(), manager
						.getBlockSize());
				bufc++;
				unread -= manager.getBlockSize();
				bufPos = 0;
				if (bufc >= bufCount)
					break;
			}
		}
		// The buffer begins at block blockIndex, so the read offset inside it is dataPos minus
		// that block's start.
		bufPos = dataPos - blockIndex * manager.getBlockSize();
		} finally {
			file.fileLock.unlock();
		}
		valid = true;
	}

	@Override
	public void finalize() {
	}

	/**
	 * 获得需要加载数据的长度
	 * @return 加载数据的长度
	 */
	private int getLoadLen() {
		int unread = getUnreadDataLen();
		if (unread == 0)
			return 0;
		// Adding the in-block offset starts the load at the block's first byte: block size 4096,
		// bufPos 904, 10000 unread gives 10904, then capped at readBuf.length.
		unread += bufPos % manager.getBlockSize(); // 保证缓冲区的起始位置是
													// 区块的起始位置,这样才能计算区块的位置。
		unread = unread < readBuf.length ? unread : readBuf.length;
		return unread;
	}
}
