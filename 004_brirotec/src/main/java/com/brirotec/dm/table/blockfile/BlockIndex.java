/*
 * size is static, so which size applies depends on the class named at the call, not on the object.
 */
package com.brirotec.dm.table.blockfile;

/** A block of a link: its position in the file and its number in the link. */
public class BlockIndex {
	public long blockPos;
	public int loc;

	/** Bytes that a block index takes in an index block (a 48-bit position). */
	public static int size() {
		return 6;
	}
}
