/*
 * Adds two public fields that the block managers read and change directly; the constructor only
 * passes name and mode on, so mode "rw" creates a missing file.
 */
package com.brirotec.dm.table.blockfile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

/** The file of a block manager: fileLen is the length it has reserved, fileLock guards seek and read/write pairs. */
public class BlockFile extends RandomAccessFile {
	public long fileLen;
	public ReentrantLock fileLock = new ReentrantLock();

	public BlockFile(String name, String mode) throws IOException {
		super(name, mode);
	}
}
