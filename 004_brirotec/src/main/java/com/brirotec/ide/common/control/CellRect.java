/*
 * Holds a block of cells as its first row and column plus row and column counts, and converts it
 * to and from an inclusive Area. End positions are always derived from the counts, so setRowCount,
 * setColCount and offset keep the block consistent without storing ends.
 */
package com.brirotec.ide.common.control;

import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;

/** A block of cells: first row and column plus row and column counts (also used as x, y, w, h). */
public class CellRect {
	private int beginRow, beginCol, rowCount, colCount;

	public CellRect(int beginRow, int beginCol, int rowCount, int colCount) {
		this.beginRow = beginRow;
		this.beginCol = beginCol;
		this.rowCount = rowCount;
		this.colCount = colCount;
	}

	/**
	 * The counts are inclusive: an area from row 3 to row 6 gives rowCount 4.
	 */
	public CellRect(Area area) {
		this(area.getBeginRow(), area.getBeginCol(), area.getEndRow() - area.getBeginRow() + 1,
				area.getEndCol() - area.getBeginCol() + 1);
	}

	public int getBeginRow() {
		return beginRow;
	}

	public int getBeginCol() {
		return beginCol;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int n) {
		rowCount = n;
	}

	public int getColCount() {
		return colCount;
	}

	public void setColCount(int n) {
		colCount = n;
	}

	/**
	 * e.g. beginRow 3 with rowCount 4 gives 6; a count of 0 gives an end one before the begin.
	 */
	public int getEndRow() {
		return beginRow + rowCount - 1;
	}

	public int getEndCol() {
		return beginCol + colCount - 1;
	}

	public Area getArea() {
		return new Area(beginRow, beginCol, getEndRow(), getEndCol());
	}

	public CellLocation getLeftTopPos() {
		return new CellLocation(beginRow, beginCol);
	}

	public CellLocation getRightTopPos() {
		return new CellLocation(beginRow, getEndCol());
	}

	public CellLocation getLeftBottomPos() {
		return new CellLocation(getEndRow(), beginCol);
	}

	/** Moves the block by rows and cols. */
	public void offset(int rows, int cols) {
		beginRow += rows;
		beginCol += cols;
	}
}
