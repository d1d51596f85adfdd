/*
 * Plain holder of a page's row and column bounds, read and written directly through its public
 * fields.
 */
package com.brirotec.dm.print;

/**
 * The area of the grid that one printed page takes: its first and last row and column.
 */
public class PageData {
	public int startRow, endRow, startCol, endCol;
}
