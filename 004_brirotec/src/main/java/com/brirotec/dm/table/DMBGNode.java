/*
 * Builds a binary tree of values. Inner nodes count their values and send each one left or right
 * of mid. A leaf that holds one repeated value keeps only a count until a different value arrives;
 * it then writes all its values into a new column of the DMBGTable and keeps appending there.
 */
package com.brirotec.dm.table;

/**
 * A node of the tree of a DMBGColumn: an inner node splits its count values at mid (left below
 * it); a leaf holds one value count times (mid, no column) or a block of values on disk (column).
 */
public class DMBGNode {
	public DMBGNode left, right;
	public DMBGObject mid;
	public int count;
	public DMDataColumn column;
	public DMDataColWriter writer; // open while the leaf's block is being written
	public DMBGTable table;
	public DMBGColumn vcolumn;

	/** Adds a value to the leaf of its side; a leaf of one value gets a disk block when another value comes. */
	public void add(DMBGObject obj) throws Exception {
		++count;
		if (left != null) {
			(obj.compare(mid) < 0 ? left : right).add(obj);
			return;
		}
		if (column == null) {
			if (obj.compare(mid) == 0) {
				return;
			}
			column = table.addColumn();
			writer = new DMDataColWriter(column);
			// count already includes obj, so this writes the count-1 earlier copies of mid before
			// obj is saved.
			for (int i = 1; i < count; ++i) {
				mid.save(writer);
			}
		} else if (writer == null) {
			writer = new DMDataColWriter(column);
		}
		obj.save(writer);
	}
}
