/*
 * BlockWriterLI buffers up to one block; BlockWriterAr writes through at once.
 */
package com.brirotec.dm.table.blockfile;

/** Appends data to a block link, buffered; finish writes what is buffered. */
public interface BlockWriterBase {
	void write(byte[] buf, int off, int len) throws Exception;
	void finish() throws Exception;
}
