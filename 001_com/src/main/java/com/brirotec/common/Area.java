/*
 * Describes a rectangular block of cells by its corner rows and columns, and answers whether a
 * cell or another block lies inside it. deepClone gives independent copies, and equal corners give
 * equal objects and equal hash codes, so areas can serve as map keys.
 */
package com.brirotec.common;

/** A rectangle of cells from (beginRow, beginCol) to (endRow, endCol), both ends included. */
public class Area implements ICloneable, java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private int beginRow, beginCol, endRow, endCol;

	public Area() {
	}

	public Area(int beginRow, int beginCol, int endRow, int endCol) {
		this.beginRow = beginRow;
		this.beginCol = beginCol;
		this.endRow = endRow;
		this.endCol = endCol;
	}

	public int getBeginRow() {
		return beginRow;
	}

	public void setBeginRow(int r) {
		beginRow = r;
	}

	public int getBeginCol() {
		return beginCol;
	}

	public void setBeginCol(int c) {
		beginCol = c;
	}

	public int getEndRow() {
		return endRow;
	}

	public void setEndRow(int r) {
		endRow = r;
	}

	public int getEndCol() {
		return endCol;
	}

	public void setEndCol(int c) {
		endCol = c;
	}

	public boolean contains(int row, int col) {
		return row >= beginRow && row <= endRow && col >= beginCol && col <= endCol;
	}

	/**
	 * Testing both corners is enough when each area's begin row and column are not greater than
	 * its end row and column.
	 */
	public boolean contains(Area a) {
		return contains(a.beginRow, a.beginCol) && contains(a.endRow, a.endCol);
	}

	public Object deepClone() {
		return new Area(beginRow, beginCol, endRow, endCol);
	}

	public boolean equals(Object o) {
		if (!(o instanceof Area)) {
			return false;
		}
		Area a = (Area) o;
		return a.beginRow == beginRow && a.beginCol == beginCol && a.endRow == endRow && a.endCol == endCol;
	}

	public int hashCode() {
		// Mixes the four corners with the factor 31, so areas with the same corners always share a
		// hash.
		return ((beginRow * 31 + beginCol) * 31 + endRow) * 31 + endCol;
	}

	/**
	 * Area(1, 1, 4, 3) gives A1:C4.
	 */
	public String toString() {
		return CellLocation.getCellId(beginRow, beginCol) + ":" + CellLocation.getCellId(endRow, endCol);
	}
}
