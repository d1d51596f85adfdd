/*
 * Wraps a computed cell set to answer a grid view's questions about its cells: text, colours,
 * fonts, merge areas, scaled row and column sizes, header and footer extents, and the row
 * hierarchy. Per-cell getters go through getCell, which hands back a shared blank cell when the
 * cell set holds none, so they never see a null cell. Sizes are worked out per row or column and
 * summed over merges, and the control's row visibility plus each column's own flag decide whether
 * hidden lines count. A font cache, the blank cell and an inverse-text flag are static and shared
 * by every instance.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.app.common.AppUtil;
import com.brirotec.app.common.IGexControl;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.common.Area;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.gex.GVGex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

public class CellSetParser {
	private CalcCellSet cellSet;
	private static CalcNormalCell emptyCell;
	/**
	 * Static, so each inverseTextDraw call flips it for all parsers at once.
	 */
	private static boolean inverseText = false;

	public CellSetParser(CalcCellSet cellSet) {
		this.cellSet = cellSet;
		emptyCell = new CalcNormalCell();
	}
	
	public CalcCellSet getCellSet() {
		return cellSet;
	}
	
	public static void inverseTextDraw() {
		inverseText = !inverseText;
	}

	public boolean isMerged(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		return cell.isMerged();
	}
	
	/**
	 * Rows and columns start at 1. A merge's own top-left anchor is skipped, so only the cells it
	 * covers count: for an area spanning rows 2-3 and columns 2-4, (2,2) gives false and (3,4)
	 * gives true.
	 */
	public boolean inMergedArea(int row, int col, ArrayList mergedAreas) {
		if (row < 1 || col < 1) return false;
		if (mergedAreas == null || mergedAreas.isEmpty()) return false;
		Area area;
		for (int i = 0; i < mergedAreas.size(); i++) {
			area = (Area) mergedAreas.get(i);
			if (row == area.getBeginRow() && col == area.getBeginCol()) continue;
			if (area.contains(row, col)) return true;
		}
		return false;
	}
	
	/**
	 * Unlike inMergedArea this includes the anchor cell, and the first matching area in list order
	 * wins.
	 */
	public Area getInMergedArea(int row, int col, ArrayList mergedAreas) {
		if (row < 1 || col < 1) return null;
		if (mergedAreas == null || mergedAreas.isEmpty()) return null;
		Area area;
		for (int i = 0; i < mergedAreas.size(); i++) {
			area = (Area) mergedAreas.get(i);
			if (area.contains(row, col)) return area;
		}
		return null;
	}

	public CalcNormalCell getCell(int row, int col) {
		return getCell(row, col, false);
	}
	
	/**
	 * With isCreate, an absent cell yields a fresh cell that this method does not add to the cell
	 * set; otherwise the shared blank cell is returned.
	 */
	public CalcNormalCell getCell(int row, int col, boolean isCreate) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		if (cell == null) {
			if (isCreate) return new CalcNormalCell();
			else return emptyCell;
		}
		return cell;
	}
	
	public int getRowLevel(int row) {
		return cellSet.getRowLevel(row);
	}
	
	/**
	 * Starts from 0, so an empty row list yields 0.
	 */
	public int getMaxLevel() {
		DataCalc dataCalc = cellSet.getDataCalc();
		int level = 0;
		int maxLevel = 0;
		for (int i = 1; i <= dataCalc.getRowCount(); i++) {
			level = dataCalc.getRowCell(i).getLevel();
			if (level > maxLevel) maxLevel = level;
		}
		return maxLevel;
	}
	
	/**
	 * The span is clipped to the cell set: a cell at (5,2) merging 3 rows and 4 columns in a 6x4
	 * set gives r2 = 7 -> 6 and c2 = 5 -> 4, so Area(5,2,6,4). Returns null for unmerged cells.
	 */
	public Area getMergedArea(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		if (cell.isMerged()) {
			int rcount = cellSet.getRowCount();
			int ccount = cellSet.getColCount();
			int r2 = row + cell.getRowMergedCount() - 1;
			int c2 = col + cell.getColMergedCount() - 1;
			if (r2 > rcount) r2 = rcount;
			if (c2 > ccount) c2 = ccount;
			return new Area(row, col, r2, c2);
		}
		return null;
	}

	public Color getBackColor(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		return AppUtil.getColor(cell.getBackColor());
	}

	public Color getForeColor(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		return AppUtil.getColor(cell.getForeColor());
	}

	public String getEditingText1(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		String str = cell.getEditValue();
		if (str == null) return "";
		return str;
	}

	/**
	 * Prefers the expression, shown with a leading "=" so "A1+B1" becomes "=A1+B1"; otherwise the
	 * plain edit value, with null turned into "".
	 */
	public String getEditingText2(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		String str = cell.getExpString();
		if (StringUtils.isValidString(str)) {
			return "=" + str;
		}
		str = cell.getEditValue();
		if (str == null) return "";
		return str;
	}
	
	public String getDispText(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		return AppUtil.getCellDispValue(cell, GVGex.codeTableMap);
	}

	/**
	 * Returns the last row of the header run, or 0 if row 1 does not qualify; with rows 1-2
	 * matching and row 3 not, it returns 2.
	 */
	public int getRowHeader() {
		int rcount = cellSet.getRowCount();
		int rowHeaderNo = 0;
		for (int r = 1; r <= rcount; r++) {
			CalcRowCell rowCell = cellSet.getCalcRowCell(r);
			// leading top-level rows of type 1 form the header
			if (rowCell.getType() != 1 || rowCell.getLevel() != 0) break;
			rowHeaderNo = r;
		}
		return rowHeaderNo;
	}

	/**
	 * Scans from the bottom and returns the lowest row number of the footer run: with 10 rows and
	 * rows 9-10 matching it returns 9, not the count.
	 */
	public int getRowFooter() {
		int rcount = cellSet.getRowCount();
		int rowFooter = 0;
		for (int r = rcount; r >= 1; r--) {
			CalcRowCell rowCell = cellSet.getCalcRowCell(r);
			// trailing top-level rows of type 2 form the footer
			if (rowCell.getType() != 2 || rowCell.getLevel() != 0) break;
			rowFooter = r;
		}
		return rowFooter;
	}

	/**
	 * Leading columns of type 5 form the header; no level check applies to columns.
	 */
	public int getColHeader() {
		int ccount = cellSet.getColCount();
		int colHeaderNo = 0;
		for (int c = 1; c <= ccount; c++) {
			CalcColCell colCell = (CalcColCell) cellSet.getColCell(c);
			if (colCell.getType() != 5) break;
			colHeaderNo = c;
		}
		return colHeaderNo;
	}
	
	/**
	 * Like getRowFooter, returns the first column of the trailing type-6 run, or 0.
	 */
	public int getColFooter() {
		int ccount = cellSet.getColCount();
		int colFooterNo = 0;
		for (int c = ccount; c >= 1; c--) {
			CalcColCell colCell = (CalcColCell) cellSet.getColCell(c);
			if (colCell.getType() != 6) break;
			colFooterNo = c;
		}
		return colFooterNo;
	}
	
	/**
	 * Keyed on the source cell, so every computed cell expanded from one template cell shares a
	 * font. The scale is not part of the key, so a cached font keeps the size it was built with
	 * until clearFontBuffer runs.
	 */
	private static HashMap fontBuffer = new HashMap();
	
	public static void clearFontBuffer() {
		fontBuffer.clear();
	}
	
	public Font getFont(int row, int col, float scale) {
		CalcNormalCell cell = getCell(row, col);
		NormalCell srcCell = cell.getSourceCell();
		// The cache is read only when no font property is driven by an expression and the cell is
		// not independent, because then all cells from this source look alike.
		if (!StringUtils.isValidString(srcCell.getFontSizeExp()) 
				&& !StringUtils.isValidString(srcCell.getFontNameExp())
				&& !StringUtils.isValidString(srcCell.getBoldExp())
				&& !StringUtils.isValidString(srcCell.getItalicExp())
				&& !cell.isIndependentCell()) {
			Font font = (Font) fontBuffer.get(srcCell);
			if (font != null) return font;
		}
		int style = Font.PLAIN;
		// Adding 1 for bold and 2 for italic matches Font.BOLD and Font.ITALIC, so both give 3.
		if (cell.isBold()) style ++;
		if (cell.isItalic()) style += 2;
		// The scaled size is truncated: 11 at scale 1.25 is 13.75, giving 13.
		Font font = new Font(cell.getFontName(), style, (int) (cell.getFontSize() * scale));
		// Stored for any non-independent cell, so the entry for a source cell is the last font
		// built from it.
		if (!cell.isIndependentCell()) {
			fontBuffer.put(srcCell, font);
		}
		return font;
	}

	public String getFontName(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		return cell.getFontName();
	}

	public int getFontSize(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		return cell.getFontSize();
	}

	public String getFormat(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		return cell.getFormat();
	}
	
	public byte getHAlign(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		return cell.getHAlign();
	}

	public byte getVAlign(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		return cell.getVAlign();
	}

	public boolean isBold(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		return cell.isBold();
	}

	public boolean isItalic(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		return cell.isItalic();
	}

	public boolean isUnderline(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		return cell.isUnderline();
	}

	public int getSrcRowNo(int row) {
		CalcRowCell rowCell = (CalcRowCell) cellSet.getRowCell(row);
		return rowCell.getSourceCell().getRow();
	}
	
	/**
	 * Collects every row from startRow onward expanded from the same source row, including row
	 * itself when it lies in range.
	 */
	public IntArrayList getPeerRows(int row, int startRow) {
		int srcRow = getSrcRowNo(row);
		IntArrayList rows = new IntArrayList();
		for (int i = startRow; i <= getRowCount(); i++) {
			if (getSrcRowNo(i) == srcRow) rows.addInt(i);
		}
		return rows;
	}
	
	/**
	 * Returns the first later row from the same source row, or -1 if none follows.
	 */
	public int getNextPeerRow(int row) {
		int srcRow = getSrcRowNo(row);
		for (int i = row + 1; i <= getRowCount(); i++) {
			if (getSrcRowNo(i) == srcRow) {
				return i;
			}
		}
		return -1;
	}
	
	public int getRowCount() {
		return cellSet.getRowCount();
	}

	public int getIndent(int row, int col) {
		CalcNormalCell cell = getCell(row, col);
		return (int) cell.getIndent();
	}
	
	/**
	 * At scale 1 the height is truncated; otherwise it is rounded up and one pixel added, so 20.4
	 * at scale 1.5 gives ceil(30.6) + 1 = 32.
	 */
	public int getRowHeight(int row, float scale) {
		CalcRowCell rowCell = cellSet.getCalcRowCell(row);
		float height = rowCell.getHeight();
		if (scale == 1) return (int) height;
		int lineHeight = (int) Math.ceil(height * scale);
		if (scale != 1) lineHeight++;
		return lineHeight;
	}
	
	public int getColCount() {
		return cellSet.getColCount();
	}

	/**
	 * Always rounds up, so at scale 1 a width of 50.3 gives 51; any other scale adds one more
	 * pixel.
	 */
	public int getColWidth(int col, float scale) {
		int colWidth = (int) Math.ceil(((CalcColCell) cellSet.getColCell(col)).getWidth() * scale);
		if (scale != 1) colWidth++;
		return colWidth;
	}
	
	/**
	 * When printing, only the anchor is first. On screen it is the first cell, row by row, whose
	 * row and column are both visible, so a merge whose anchor is hidden is still claimed by one
	 * visible cell; false if none is visible.
	 */
	public boolean isMergedFirstCell(GexControl reportCtrl, int row, int col, boolean isPrint) {
		if (!isMerged(row, col)) return false;
		Area area = getMergedArea(row, col);
		int r1 = area.getBeginRow();
		int c1 = area.getBeginCol();
		if (isPrint) {
			return row == r1 && col == c1;
		} else {
			int r2 = area.getEndRow();
			int c2 = area.getEndCol();
			for (int r = r1; r <= r2; r++) {
				for (int c = c1; c <= c2; c++) {
					if (reportCtrl.isRowVisible(r) && isColVisible(c)) {
						return row == r && col == c;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Column-only version of isMergedFirstCell, ignoring row visibility.
	 */
	public boolean isMergedLeftCell(int row, int col, boolean isPrint) {
		if (!isMerged(row, col)) return false;
		Area area = getMergedArea(row, col);
		int c1 = area.getBeginCol();
		if (isPrint) {
			return col == c1;
		} else {
			int c2 = area.getEndCol();
			for (int c = c1; c <= c2; c++) {
				if (isColVisible(c)) return col == c;
			}
		}
		return false;
	}

	/**
	 * Hidden columns contribute 0.
	 */
	public int getColWidth(IGexControl reportCtrl, int col) {
		if (!isColVisible(col)) return 0;
		int w = getColWidth(col, reportCtrl.getDisplayScale());
		return (int) Math.ceil(w);
	}
	
	public int getMergedWidth(IGexControl reportCtrl, int row, int col, boolean isPrint) {
		CalcNormalCell cell = getCell(row, col);
		if (cell.isMerged()) {
			return getColsWidth(reportCtrl, col, cell.getColMergedCount(), isPrint);
		}
		return getColWidth(reportCtrl, col);
	}
	
	/**
	 * Printing sums every column at the display scale, hidden ones included; on screen hidden
	 * columns add 0.
	 */
	public int getColsWidth(IGexControl reportCtrl, int begincol, int colcount, boolean isPrint) {
		int w = 0;
		for (int col = 0, col1 = begincol; col < colcount; col++, col1++) {
			if (isPrint)
				w += getColWidth(col1, reportCtrl.getDisplayScale());
			else 
				w += getColWidth(reportCtrl, col1);
		}
		return w;
	}
	
	/**
	 * Both band ends are inclusive; a null band contains nothing.
	 */
	public boolean inOptArea(int pRow, Band band) {
		if (band == null) return false;
		return pRow >= band.getStartRow() && pRow <= band.getEndRow();
	}

	public int getParentRow(int row) {
		return getParentRow(row, 1);
	}

	/**
	 * Walks upward from row - 1 to startrow for the nearest row exactly one level shallower; with
	 * levels 0,1,2,2 in rows 1-4, row 4's parent is row 2. Level-0 rows and row 1 give -1.
	 */
	public int getParentRow(int row, int startrow) {
		int rowlevel = getRowLevel(row);
		if (rowlevel == 0 || row == 1) return -1;
		int plevel = rowlevel - 1;
		for (int pRow = row - 1; pRow > startrow - 1; pRow--) {
			if (getRowLevel(pRow) == plevel) {
				return pRow;
			}
		}
		return -1;
	}

	public boolean isColVisible(int col) {
		return ((CalcColCell) cellSet.getColCell(col)).isVisible();
	}
	
	/**
	 * Uses the control's scale field, while getColWidth(IGexControl, int) uses getDisplayScale().
	 */
	public int getRowHeight(GexControl reportCtrl, int row) {
		if (reportCtrl.isRowVisible(row)) {
			return getRowHeight(row, reportCtrl.scale);
		}
		return 0;
	}

	public int getMergedHeight(GexControl reportCtrl, int row, int col, boolean isPrint) {
		CalcNormalCell cell = getCell(row, col);
		if (cell.isMerged()) {
			return getRowsHeight(reportCtrl, row, cell.getRowMergedCount(), isPrint);
		}
		return getRowHeight(reportCtrl, row);
	}

	/**
	 * Printing counts hidden rows at the control's scale; on screen they add 0.
	 */
	public int getRowsHeight(GexControl reportCtrl, int beginrow, int rowcount, boolean isPrint) {
		int buffH = 0;
		for (int rowIndex = 0, row = beginrow; rowIndex < rowcount; rowIndex++, row++) {
			if (isPrint)
				buffH += getRowHeight(row, reportCtrl.scale);	
			else
				buffH += getRowHeight(reportCtrl, row);
		}
        return buffH;
	}
	

	/**
	 * A row has children when the next row is deeper; the last row never does.
	 */
	public boolean hasChild(int row) {
		if (row == getRowCount()) return false;
		return getRowLevel(row) < getRowLevel(row + 1);
	}

	public boolean isRowExpanded(int row) {
		return ((CalcRowCell) cellSet.getRowCell(row)).isExpand();
	}
	
	public void setRowExpaned(int row, boolean expand) {
		cellSet.getCalcRowCell(row).setExpand(expand);
	}
	
	public boolean isCloseSlave(int row) {
		return ((CalcRowCell) cellSet.getRowCell(row)).isCloseSlave();
	}
	
	public void closeSlave(int row, boolean close) {
		cellSet.getCalcRowCell(row).setCloseSlave(close);
	}

	/**
	 * Keeps only the shallowest level seen among visible rows, restarting the list when a
	 * shallower one appears; same-level rows join only if they start their band, so each record
	 * appears once. For rows 3(level 2), 4(level 1), 5(level 1, band start), 6(level 2) the result
	 * is [4,5]. Returns null when no row is visible.
	 */
	public int[] getSelectedRecordRows(GexControl reportCtrl, int startrow, int endrow) {
		IntArrayList records = new IntArrayList();
		int rowLevel = -1;
		int level = -1;
		for (int i = startrow; i <= endrow; i++) {
			if (!reportCtrl.isRowVisible(i)) continue;
			level = getRowLevel(i);
			if (rowLevel == -1 || level < rowLevel) {
				rowLevel = level;
				records.clear();
				records.addInt(i);
			} else if (level == rowLevel) {
				Band bandrover = cellSet.getBand(i);			
				if (bandrover.getStartRow() == i) records.addInt(i);
			}
		}
		return records.isEmpty() ? null : records.toIntArray();
	}
	
	/**
	 * Scans all later rows for the first one deeper than row; returns row itself when none is
	 * found.
	 */
	public int getSubBeginRow(int row) {
		int level = getRowLevel(row);
		int rc = getRowCount();
		int sub = row + 1;
		for (; sub <= rc; sub++) {
			if (getRowLevel(sub) > level) {
				return sub;
			}
		}
		return row;
	}

	/**
	 * Spans from the start of the first selected record's band to the end of the last one's.
	 */
	public Band getSelectedRecordBand(GexControl reportCtrl, int startrow, int endrow) {
		int[] selectedRows = getSelectedRecordRows(reportCtrl, startrow, endrow);
		if (selectedRows == null) return null;
		return new Band(cellSet.getBand(selectedRows[0]).getStartRow(), 
			cellSet.getBand(selectedRows[selectedRows.length - 1]).getEndRow());
	}

	public boolean allRowsHide(GexControl reportCtrl) {
		int rc = cellSet.getRowCount();
		for (int r = 1; r <= rc; r++) {
			if (reportCtrl.isRowVisible(r))
				return false;
		}
		return true;
	}
	
	public boolean allColsHide() {
		int col = cellSet.getColCount();
		for (int c = 1; c <= col; c++) {
			if (isColVisible(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sums heights of the frozen rows, stopping once the total reaches the visible height, so it
	 * can exceed it by at most the last row added; a null rectangle puts no cap on it.
	 */
	public int getHeaderHeight(Rectangle visRect, GexControl reportCtrl) {
		int freezeRowNo = cellSet.getFreezeHeaderRow();
		int height = 0;
		if (freezeRowNo > 0) {
			for (int i = 1; i <= freezeRowNo; i++) {
				if (visRect != null && height >= visRect.height) break;
				height += getRowHeight(reportCtrl, i);
			}
		}
		return height;
	}
	
	/**
	 * Column counterpart of getHeaderHeight, capped by the visible width.
	 */
	public int getHeaderWidth(Rectangle visRect, GexControl reportCtrl) {
		int freezeColNo = cellSet.getFreezeHeaderCol();
		int width = 0;
		if (freezeColNo > 0) {
			for (int i = 1; i <= freezeColNo; i++) {
				if (visRect != null && width >= visRect.width) break;
				width += getColWidth(reportCtrl, i);
			}
		}
		return width;
	}
	
	/**
	 * A null expression counts as no error.
	 */
	public boolean isErrorRefCell(int row, int col) {
		String expStr = getCell(row, col).getExpString();
		return expStr != null && expStr.startsWith("#REF!");
	}
	
}
