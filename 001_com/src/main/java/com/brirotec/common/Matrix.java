/*
 * Stores a grid as a list of row arrays that are all colSize long. Whole rows move by moving array
 * references, while column changes rebuild every row array and then change colSize, which every
 * new row takes its length from. getRow hands out the live row array, so writing to it changes the
 * grid.
 */
package com.brirotec.common;

import java.io.Serializable;
import java.util.ArrayList;

/** A grid of objects that grows, shrinks and reorders by whole rows and columns. */
public class Matrix implements Serializable {
	private static final long serialVersionUID = 1L;
	private ArrayList<Object[]> rows;
	private int colSize;

	public Matrix(int rowSize, int colSize) {
		this.colSize = colSize;
		rows = new ArrayList<Object[]>(rowSize);
		addRows(rowSize);
	}

	public int getRowSize() {
		return rows.size();
	}

	public int getColSize() {
		return colSize;
	}

	public Object get(int row, int col) {
		return rows.get(row)[col];
	}

	public void set(int row, int col, Object value) {
		rows.get(row)[col] = value;
	}

	public Object[] getRow(int row) {
		return rows.get(row);
	}

	public void setRow(int row, Object[] data) {
		Object[] r = new Object[colSize];
		// Longer data is cut to colSize and shorter data leaves the rest null. The array is
		// copied, so later changes to data do not reach the grid.
		System.arraycopy(data, 0, r, 0, Math.min(colSize, data.length));
		rows.set(row, r);
	}

	/** Keeps the first count rows, or adds empty rows up to count. */
	public void setRowSize(int count) {
		while (rows.size() > count) {
			rows.remove(rows.size() - 1);
		}
		addRows(count - rows.size());
	}

	public void addRow() {
		addRows(1);
	}

	public void addRows(int count) {
		insertRows(rows.size(), count);
	}

	public void addCol() {
		addCols(1);
	}

	public void addCols(int count) {
		insertCols(colSize, count);
	}

	/** Inserts count empty rows before row pos. */
	public void insertRows(int pos, int count) {
		for (int i = 0; i < count; i++) {
			rows.add(pos, new Object[colSize]);
		}
	}

	/** Inserts one empty row before each of the ascending positions, counted before the insertion. */
	public void insertRows(int[] poses) {
		for (int i = 0; i < poses.length; i++) {
			// Adding i makes up for the rows already inserted, so on rows A B C D, positions 1 and
			// 3 give A, empty, B, C, empty, D.
			rows.add(poses[i] + i, new Object[colSize]);
		}
	}

	public void deleteRows(int pos, int count) {
		rows.subList(pos, pos + count).clear();
	}

	/** Deletes the rows at the ascending positions. */
	public void deleteRows(int[] poses) {
		// Removing from the last position first keeps the earlier positions pointing at the right
		// rows.
		for (int i = poses.length - 1; i >= 0; i--) {
			rows.remove(poses[i]);
		}
	}

	/** Inserts count empty columns before column pos. */
	public void insertCols(int pos, int count) {
		for (int i = 0; i < rows.size(); i++) {
			Object[] o = rows.get(i), n = new Object[colSize + count];
			System.arraycopy(o, 0, n, 0, pos);
			// The part from pos on shifts right by count, which leaves count null cells at pos.
			System.arraycopy(o, pos, n, pos + count, colSize - pos);
			rows.set(i, n);
		}
		colSize += count;
	}

	public void deleteCols(int pos, int count) {
		for (int i = 0; i < rows.size(); i++) {
			Object[] o = rows.get(i), n = new Object[colSize - count];
			System.arraycopy(o, 0, n, 0, pos);
			System.arraycopy(o, pos + count, n, pos, colSize - pos - count);
			rows.set(i, n);
		}
		colSize -= count;
	}

	/** Swaps the row blocks start1..end1 and start2..end2 (start2 after end1); rows between them move along. */
	public void exchangeArea(int start1, int end1, int start2, int end2) {
		// With six rows, exchangeArea(0, 1, 4, 5) builds the order 4, 5, 2, 3, 0, 1 and writes it
		// over rows 0 to 5.
		ArrayList<Object[]> n = new ArrayList<Object[]>(rows.subList(start2, end2 + 1));
		n.addAll(rows.subList(end1 + 1, start2));
		n.addAll(rows.subList(start1, end1 + 1));
		for (int i = 0; i < n.size(); i++) {
			rows.set(start1 + i, n.get(i));
		}
	}

	/** Moves rows start..end up so that they begin at dest (dest before start), or down so that they end at dest. */
	public void moveRows(int start, int end, int dest) {
		if (dest < start) {
			// moveRows(3, 4, 1) swaps rows 1 to 2 with rows 3 to 4, so the block starts at row 1;
			// a dest inside the block changes nothing.
			exchangeArea(dest, start - 1, start, end);
		} else if (dest > end) {
			exchangeArea(start, end, end + 1, dest);
		}
	}

	/** Puts the old row seqs[i] at row i. */
	public void changeRowOrder(int[] seqs) {
		// A copy of the row list is needed because rows are overwritten while their old positions
		// are still being read.
		ArrayList<Object[]> old = new ArrayList<Object[]>(rows);
		for (int i = 0; i < seqs.length; i++) {
			rows.set(i, old.get(seqs[i]));
		}
	}

	/** Replaces rows start..end by the given rows, which may be more or fewer. */
	public void replace(int start, int end, Object[][] newRows) {
		// Rows start to end are removed first, then the new rows go in from start on. The arrays
		// are kept as given, without checking their length.
		rows.subList(start, end + 1).clear();
		for (int i = 0; i < newRows.length; i++) {
			rows.add(start + i, newRows[i]);
		}
	}

	public void exchangeCol(int col1, int col2) {
		for (Object[] r : rows) {
			Object o = r[col1];
			r[col1] = r[col2];
			r[col2] = o;
		}
	}
}
