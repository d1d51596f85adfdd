/*
 * Plain holder of one segment's bounds and its row count.
 */
package com.brirotec.dm.table;

/** A segment start..end (positions from 1, count rows) of the sorted values that DMBGColumn cuts. */
public class TempSeqNode {
	public int start, end, count;
}
