/*
 * An immutable value: the constructor sets all four ints and there are no setters. Nothing checks
 * that the counts are positive or that positions are at least 1.
 */
package com.brirotec.cellset;

/**
 * 合并格区域：左上角格子及合并的行列数
 */
public class MergeArea {
	private int startRow, startCol, rowMergedCount, colMergedCount;

	public MergeArea(int startRow, int startCol, int rowMergedCount, int colMergedCount) {
		this.startRow = startRow;
		this.startCol = startCol;
		this.rowMergedCount = rowMergedCount;
		this.colMergedCount = colMergedCount;
	}

	public int getStartRow() { return startRow; }
	public int getStartCol() { return startCol; }
	public int getRowMergedCount() { return rowMergedCount; }
	public int getColMergedCount() { return colMergedCount; }
}
