/*
 * Blocks are numbered from 0 within the link: BlockReaderAr passes pos / block size as startBlock
 * and pos % block size as blockOff. BlockManagerAr grows a link by adding the blocks it lacks,
 * then calling saveBufData.
 */
package com.brirotec.dm.table.blockfile;

import java.io.IOException;

/** A chain of blocks holding one stream of data in a block file; one writer or many readers at a time. */
public interface BlockLinkBase {
	BlockManagerBase getManager();
	int getBlockCount();
	void lockWrite() throws Exception;
	void unlockWrite();
	boolean ifLockWrite();
	void lockRead() throws Exception;
	void unlockRead();
	boolean ifLockRead();
	boolean ifLock();
	/** Writes count whole blocks of data after the last written block. */
	void saveBlockData(byte[] data, int count) throws IOException;
	/** Appends count bytes of data from off. */
	void saveBufData(byte[] data, int off, int count) throws IOException;
	void loadBlockData(byte[] data, int startBlock, int count) throws IOException;
	/** Reads at most count bytes from offset blockOff of block startBlock into data at off; returns the bytes read. */
	int loadBufferData(byte[] data, int off, int startBlock, int blockOff, int count) throws IOException;
	int getDataLength();
	/**
	 * saveFileInfo treats a null result as a link with no blocks.
	 */
	BlockIndex first();
	BlockIndex next(BlockIndex index) throws Exception;
	BlockIndex getBlock(int index);
}
