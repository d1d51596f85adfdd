/*
 * Works out once which merged area covers each cell of a CalcCellSet, then answers the merge
 * queries from that table instead of asking the superclass each time. Sizes and spans all go
 * through span, which walks the covering area's rows or columns, skips hidden ones unless asked,
 * and counts them or sums their sizes with the superclass's two-argument getters.
 */
package com.brirotec.web.view.escalc;

import com.brirotec.app.common.IGexControl;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.common.Area;
import com.brirotec.ide.gex.control.CellSetParser;

/**
 * Parser of a cell set for pages and exports, without a grid control: full scale, a row shows when
 * the cell set shows it, and every cell of a merged area counts as merged (the first shown one draws it).
 */
public class EsCalcParser extends CellSetParser implements IGexControl {
	private Area[][] areas; // merged area holding each cell, [row][col]

	public EsCalcParser(CalcCellSet cs) {
		super(cs);
		// Index 0 of each dimension stays null, so rows and columns count from 1 and a 0 index
		// means no cell.
		areas = new Area[cs.getRowCount() + 1][cs.getColCount() + 1];
		for (int r = 1; r < areas.length; r++) {
			for (int c = 1; c < areas[r].length; c++) {
				// A cell already filled by an earlier area is skipped, so each area is fetched
				// once, from its top-left cell, and then stamped onto every cell it covers.
				Area a = areas[r][c] == null ? super.getMergedArea(r, c) : null;
				if (a == null) {
					continue;
				}
				for (int i = a.getBeginRow(); i <= a.getEndRow(); i++)
					for (int j = a.getBeginCol(); j <= a.getEndCol(); j++) {
						areas[i][j] = a;
					}
			}
		}
	}

	public float getDisplayScale() {
		return 1;
	}

	public boolean isRowVisible(int row) {
		CalcRowCell rc = getCellSet().getCalcRowCell(row);
		return rc.isVisible() && rc.isVisible1();
	}

	public boolean isMerged(int row, int col) {
		return areas[row][col] != null;
	}

	public Area getMergedArea(int row, int col) {
		return areas[row][col];
	}

	public boolean isMergedFirstCell(int row, int col, boolean includeHide) {
		Area a = areas[row][col];
		if (a == null) {
			return false;
		}
		// The area is scanned row by row, and the first cell whose row and column both show (or
		// simply the first cell, with includeHide) decides. For example, rows 3-4 and cols 2-3
		// with row 3 hidden gives (4,2); an area with nothing shown gives false.
		for (int r = a.getBeginRow(); r <= a.getEndRow(); r++)
			for (int c = a.getBeginCol(); c <= a.getEndCol(); c++)
				if (includeHide || isRowVisible(r) && isColVisible(c)) {
					return r == row && c == col;
				}
		return false;
	}

	public int getRowHeight(int row) {
		// Column 0 means no area, so span covers just this row, and a hidden row measures 0.
		return span(row, 0, true, false, true);
	}

	public int getColWidth(int col) {
		return span(0, col, false, false, true);
	}

	public int getRowSpan(int row, int col, boolean includeHide) {
		return span(row, col, true, includeHide, false);
	}

	public int getColSpan(int row, int col, boolean includeHide) {
		return span(row, col, false, includeHide, false);
	}

	public int getMergedHeight(int row, int col, boolean includeHide) {
		return span(row, col, true, includeHide, true);
	}

	/** Width of the merged area of the cell, or of the column when the cell is not merged (row 0: the column). */
	public int getMergedWidth(int row, int col, boolean includeHide) {
		return span(row, col, false, includeHide, true);
	}

	/** The rows (or columns) of the cell's merged area, hidden ones only with includeHide: their count, or with size
	 * their height (width). */
	private int span(int row, int col, boolean rows, boolean includeHide, boolean size) {
		// Example: a merged area over rows 2-4 with row 3 hidden gives a row span of 2, or 3 with
		// includeHide; with size it adds the heights of rows 2 and 4.
		Area a = row < 1 || col < 1 ? null : areas[row][col];
		int from = a == null ? (rows ? row : col) : rows ? a.getBeginRow() : a.getBeginCol();
		int to = a == null ? from : rows ? a.getEndRow() : a.getEndCol();
		int n = 0;
		for (int i = from; i <= to; i++) {
			if (!includeHide && !(rows ? isRowVisible(i) : isColVisible(i))) {
				continue;
			}
			n += !size ? 1 : rows ? getRowHeight(i, 1) : getColWidth(i, 1);
		}
		return n;
	}

	/** Whether the band holds deeper rows (a sub band) below its start row. */
	public boolean hasSubBand(Band band) {
		int level = getRowLevel(band.getStartRow());
		for (int r = band.getStartRow() + 1; r <= band.getEndRow(); r++) {
			if (getRowLevel(r) > level) {
				return true;
			}
		}
		return false;
	}
}
