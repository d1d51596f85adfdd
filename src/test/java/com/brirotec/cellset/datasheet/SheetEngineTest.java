/*
 * Tests a sheet engine that expands rows and columns by series expressions, and a pager that
 * splits the result into pages. Each test builds a small DataSheet, runs calculate, then checks
 * the row or column count, cell values or the page count.
 */
package com.brirotec.cellset.datasheet;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brirotec.cellset.common.PagerInfo;
import com.brirotec.dm.Context;
import com.brirotec.dm.print.PrintSetup;

public class SheetEngineTest {
	@Test
	public void rowsExpandBySeriesAndArePaged() {
		DataSheet ds = new DataSheet(3, 2);
		RowCell rc = (RowCell)ds.getRowCell(2);
		rc.setSeriesNames(new String[] {"x"});
		rc.setSeriesExps(new String[] {"[1,2,3]"});
		ds.getNormalCell(2, 1).setExpString("x");
		ds.getNormalCell(2, 2).setExpString("x*10");
		SheetEngine se = new SheetEngine(ds, new Context());
		se.calculate();
		// One header row, three copies of row 2 and one last row: 1 + 3 + 1 = 5.
		assertEquals(5, se.getRowCount());
		StringBuilder sb = new StringBuilder();
		// The expanded copies are rows 2 to 4, holding x in column 1 and x*10 in column 2.
		for (int r = 2; r <= 4; r++) sb.append(se.getCell(r, 1).getValue(false)).append('/').append(se.getCell(r, 2).getValue(false)).append(' ');
		assertEquals("1/10 2/20 3/30 ", sb.toString());
		// 每页2行分页
		PagerInfo pi = new PagerInfo();
		pi.setPagerStyle(PrintSetup.PAGER_ROW);
		pi.setRowNumPerPage(2);
		PaperPager pp = new PaperPager(se, pi);
		pp.createPages();
		// Five rows at two per page make pages of 2, 2 and 1 rows.
		assertEquals(3, pp.getPageCount());
	}

	@Test
	public void emptyCellAndMovePastTheLastStopRow() {
		// B2是空格位；第1行按x扩展，第2行是它的下层
		DataSheet ds = new DataSheet(2, 2) {
			public NormalCell getNormalCell(int row, int col) {
				return row == 2 && col == 2 ? null : super.getNormalCell(row, col);
			}
		};
		RowCell rc = (RowCell)ds.getRowCell(1);
		rc.setSeriesNames(new String[] {"x"});
		rc.setSeriesExps(new String[] {"[1,2]"});
		((RowCell)ds.getRowCell(2)).setLevel(1);
		ds.getNormalCell(1, 1).setExpString("x");
		ds.getNormalCell(2, 1).setExpString("x*10");
		SheetEngine se = new SheetEngine(ds, new Context());
		se.calculate();
		// Rows 1 and 2 are copied once for each of the two values of x, so there are 4 rows; row 4
		// is the lower row for x = 2, and 2 * 10 gives 20.
		assertEquals(4, se.getRowCount());
		assertEquals(20, se.getCell(4, 1).getValue(false));
		// 从第3行数起：第2行只有两份，移过第二份找不到目标行
		assertEquals(0, se.moveRow(3, 0, 2, 2));
	}

	@Test
	public void columnGroupWithRepeatedTailIsPaged() {
		// 第1列是分组头，第2列按x扩展，第3列是每页重复的分组尾
		DataSheet ds = new DataSheet(2, 3);
		ColCell head = (ColCell)ds.getColCell(1), data = (ColCell)ds.getColCell(2), tail = (ColCell)ds.getColCell(3);
		head.setType(ColCell.TYPE_GROUPHEADER);
		head.setRepeatPerPage(true);
		tail.setType(ColCell.TYPE_GROUPTAIL);
		tail.setRepeatPerPage(true);
		data.setLevel(1);
		data.setSeriesNames(new String[] {"x"});
		data.setSeriesExps(new String[] {"[1,2,3]"});
		ds.getNormalCell(1, 2).setExpString("x");
		SheetEngine se = new SheetEngine(ds, new Context());
		se.calculate();
		// The head column, three copies of the data column and the tail column: 1 + 3 + 1 = 5.
		assertEquals(5, se.getColCount());
		PagerInfo pi = new PagerInfo();
		pi.setPagerStyle(PrintSetup.PAGER_ROW);
		pi.setRowNumPerPage(1);
		// The sheet has 2 rows, and at one row per page that makes 2 pages.
		assertEquals(2, pageCount(se, pi));
	}

	@Test
	public void pagedByHeightInTwoTableColumns() {
		DataSheet ds = new DataSheet(3, 1);
		RowCell rc = (RowCell)ds.getRowCell(2);
		rc.setSeriesNames(new String[] {"x"});
		rc.setSeriesExps(new String[] {"[1,2,3,4,5,6,7,8,9]"});
		// Nine rows of height 200 are expected to exceed one page of the paper PagerInfo defaults
		// to.
		rc.setHeight(200);
		ds.getNormalCell(2, 1).setExpString("x");
		SheetEngine se = new SheetEngine(ds, new Context());
		se.calculate();
		PagerInfo pi = new PagerInfo();
		int pages = pageCount(se, pi);
		assertTrue(pages > 1);
		// 分两栏时同样按页高分行
		pi.setTableColumnNum((short)2);
		assertEquals(pages, pageCount(se, pi));
	}

	private static int pageCount(SheetEngine se, PagerInfo pi) {
		// A new pager is built on each call, so changes made to pi between calls take effect.
		PaperPager pp = new PaperPager(se, pi);
		pp.createPages();
		return pp.getPageCount();
	}
}
