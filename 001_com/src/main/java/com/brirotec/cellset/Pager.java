/*
 * Subclasses supply the page counts and the current page number, and the base class derives the
 * page's position in the grid from them. Its content queries return null until a subclass
 * overrides them.
 */
package com.brirotec.cellset;

import com.brirotec.dm.Sequence;

/**
 * 分页器：页按行优先排列，页号从1开始
 */
public abstract class Pager {
	public abstract int getPageCount();
	public abstract int getXPageCount();
	public abstract int getYPageCount();
	public abstract int getCurrentPageNo();

	public int getCurrentXPageNo() {
		// With 3 pages across, page 5 gives (4 % 3) + 1 = 2 across and (4 / 3) + 1 = 2 down. An X
		// page count of 0 makes both methods throw ArithmeticException.
		return (getCurrentPageNo() - 1) % getXPageCount() + 1;
	}

	public int getCurrentYPageNo() {
		return (getCurrentPageNo() - 1) / getXPageCount() + 1;
	}

	/** 当前页的行号，不支持时返回null */
	public int[] getCurrentPageRows() {
		return null;
	}

	public int[] getCurrentPageCols() {
		return null;
	}

	/** 当前页的记录，不支持时返回null */
	public Object getCurrentPageRecords() {
		return null;
	}

	/** 当前页上与cell同源的格子的值，不支持时返回null */
	public Sequence getCurrentPageCellValues(INormalCell cell) {
		return null;
	}
}
