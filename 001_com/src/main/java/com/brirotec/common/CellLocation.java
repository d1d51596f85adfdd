/*
 * Converts between a cell's row and column numbers and its text id, such as B12, in both
 * directions. parse splits an id at the first character that is not an upper-case letter. parseCol
 * and parseRow check the two parts and return -1 on bad input, which parse turns into null and the
 * String constructor turns into an RQException.
 */
package com.brirotec.common;

/** A cell position: row and column from 1; written as a cell id such as B12 (column letters, then row number). */
public class CellLocation implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private int row, col;

	public CellLocation() {
	}

	public CellLocation(int row, int col) {
		this.row = row;
		this.col = col;
	}

	/** The location of a cell id such as B12. */
	public CellLocation(String id) {
		CellLocation cl = parse(id);
		if (cl == null) {
			throw new RQException("Invalid cell: " + id);
		}
		row = cl.row;
		col = cl.col;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	/** Column letters: 1 is A, 27 is AA. */
	public static String toCol(int col) {
		return StringUtils.toExcelLabel(col);
	}

	public static String toRow(int row) {
		return Integer.toString(row);
	}

	public static String getCellId(int row, int col) {
		return toCol(col) + row;
	}

	/** The column of upper-case letters s, or -1 when s is not one. */
	public static int parseCol(String s) {
		// Six letters at most keep the result well inside the int range.
		if (s == null || s.length() == 0 || s.length() > 6) {
			return -1;
		}
		int col = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 'A' || c > 'Z') {
				return -1;
			}
			// Letters count in base 26 starting from 1, so AB gives 1 * 26 + 2 = 28.
			col = col * 26 + c - 'A' + 1;
		}
		return col;
	}

	/** The row of digits s (at least 1), or -1 when s is not one. */
	public static int parseRow(String s) {
		// A leading zero rules out both 0 and forms such as 012, and nine digits at most always
		// fit in an int.
		if (s == null || s.length() == 0 || s.length() > 9 || s.charAt(0) == '0') {
			return -1;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return -1;
			}
		}
		return Integer.parseInt(s);
	}

	/** The location of a cell id such as AB3, or null when id is not one. */
	public static CellLocation parse(String id) {
		if (id == null) {
			return null;
		}
		int i = 0;
		// Only upper-case letters count, so b12 gives an empty column part and parse returns null.
		while (i < id.length() && id.charAt(i) >= 'A' && id.charAt(i) <= 'Z') {
			i++;
		}
		int c = parseCol(id.substring(0, i)), r = parseRow(id.substring(i));
		return c < 0 || r < 0 ? null : new CellLocation(r, c);
	}

	public boolean equals(Object o) {
		return o instanceof CellLocation && ((CellLocation) o).row == row && ((CellLocation) o).col == col;
	}

	public int hashCode() {
		// The same row and column give the same hash, which matches equals.
		return row * 31 + col;
	}

	public String toString() {
		return getCellId(row, col);
	}
}
