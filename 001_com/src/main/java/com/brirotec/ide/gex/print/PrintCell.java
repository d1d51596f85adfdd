/*
 * Wraps a calculated cell for printing. The constructor copies the source cell through the
 * inherited set method and records its row and column. After that, nearly every property getter
 * ignores the copy and reads from cellSet.getCalcCell(row, col) on each call, so later changes in
 * the cell set show up here. The fixed coordinates are what tie this object to its source.
 */
package com.brirotec.ide.gex.print;

import com.brirotec.cellset.CellGraphConfig;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.common.IRecord;

/**
 * A cell used while printing. It keeps its own merge size and reads all
 * other properties from the matching cell of the source cell set.
 */
public class PrintCell extends CalcNormalCell {

	/**
	 * Span in cells along each direction; 1 means no merging in that direction.
	 */
	int rowMergedCount = 1;
	int colMergedCount = 1;
	/**
	 * Every delegated getter dereferences this, so it must be non-null before any property is
	 * read.
	 */
	CalcCellSet cellSet;
	/**
	 * Captured from the source cell in the constructor and never changed afterwards.
	 */
	int row, col;

	public PrintCell(CalcCellSet cellSet, CalcNormalCell cell) {
		set(cell);
		this.cellSet = cellSet;
		row = cell.getRow();
		col = cell.getCol();
	}

	public int getRowMergedCount() {
		return rowMergedCount;
	}

	/**
	 * No range check is made; a count of 0 or a negative count simply makes isMerged return false.
	 */
	public void setColMergedCount(int c) {
		colMergedCount = c;
	}

	public void setRowMergedCount(int c) {
		rowMergedCount = c;
	}

	public int getColMergedCount() {
		return colMergedCount;
	}

	/**
	 * True whenever either count is above 1. With the default 1 by 1 it is false, and it is true
	 * only when the cell spans more than one row or column.
	 */
	public boolean isMerged() {
		return rowMergedCount > 1 || colMergedCount > 1;
	}

	public String getFormat() {
		// Looks up the live cell at (row, col) on each call; every getter below follows this
		// pattern, so none of them uses state copied by set.
		return cellSet.getCalcCell(row, col).getFormat();
	}

	public Object getDefValue() {
		return cellSet.getCalcCell(row, col).getDefValue();
	}

	public int getLimit() {
		return cellSet.getCalcCell(row, col).getLimit();
	}

	public byte getType() {
		return cellSet.getCalcCell(row, col).getType();
	}

	public IRecord getTypeObject() {
		return cellSet.getCalcCell(row, col).getTypeObject();
	}

	public CellGraphConfig getCellGraphConfig(){
		return cellSet.getCalcCell(row, col).getCellGraphConfig();
	}
	
	public boolean isPassword() {
		return cellSet.getCalcCell(row, col).isPassword();
	}

	public int getEndRow() {
		// The end row and end column are read from the source cell, independent of the merge
		// counts kept in this object.
		return cellSet.getCalcCell(row, col).getEndRow();
	}

	public int getEndCol() {
		return cellSet.getCalcCell(row, col).getEndCol();
	}

	public boolean isVisible() {
		return cellSet.getCalcCell(row, col).isVisible();
	}

	public boolean isBold() {
		return cellSet.getCalcCell(row, col).isBold();
	}

	public boolean isItalic() {
		return cellSet.getCalcCell(row, col).isItalic();
	}

	public boolean isUnderline() {
		return cellSet.getCalcCell(row, col).isUnderline();
	}

	public boolean isTextWrap() {
		return cellSet.getCalcCell(row, col).isTextWrap();
	}

	public boolean isSplitted() {
		return cellSet.getCalcCell(row, col).isSplitted();
	}

	public float getIndent() {
		return cellSet.getCalcCell(row, col).getIndent();
	}

	public byte getExportMode() {
		return cellSet.getCalcCell(row, col).getExportMode();
	}

	public byte getAdjustSizeMode() {
		return cellSet.getCalcCell(row, col).getAdjustSizeMode();
	}

	public byte getHAlign() {
		return cellSet.getCalcCell(row, col).getHAlign();
	}

	public byte getVAlign() {
		return cellSet.getCalcCell(row, col).getVAlign();
	}

	public int getForeColor() {
		return cellSet.getCalcCell(row, col).getForeColor();
	}

	public int getBackColor() {
		return cellSet.getCalcCell(row, col).getBackColor();
	}

	public String getFontName() {
		return cellSet.getCalcCell(row, col).getFontName();
	}

	public short getFontSize() {
		return cellSet.getCalcCell(row, col).getFontSize();
	}

	public byte getDiagonalStyle() {
		return cellSet.getCalcCell(row, col).getDiagonalStyle();
	}

	public int getDiagonalColor() {
		return cellSet.getCalcCell(row, col).getDiagonalColor();
	}

	public float getDiagonalWidth() {
		return cellSet.getCalcCell(row, col).getDiagonalWidth();
	}

	public byte getLBStyle() {
		return cellSet.getCalcCell(row, col).getLBStyle();
	}

	public int getLBColor() {
		return cellSet.getCalcCell(row, col).getLBColor();
	}

	public float getLBWidth() {
		return cellSet.getCalcCell(row, col).getLBWidth();
	}

	public byte getRBStyle() {
		return cellSet.getCalcCell(row, col).getRBStyle();
	}

	public int getRBColor() {
		return cellSet.getCalcCell(row, col).getRBColor();
	}

	public float getRBWidth() {
		return cellSet.getCalcCell(row, col).getRBWidth();
	}

	public byte getTBStyle() {
		return cellSet.getCalcCell(row, col).getTBStyle();
	}

	public int getTBColor() {
		return cellSet.getCalcCell(row, col).getTBColor();
	}

	public float getTBWidth() {
		return cellSet.getCalcCell(row, col).getTBWidth();
	}

	public byte getBBStyle() {
		return cellSet.getCalcCell(row, col).getBBStyle();
	}

	public int getBBColor() {
		return cellSet.getCalcCell(row, col).getBBColor();
	}

	public float getBBWidth() {
		return cellSet.getCalcCell(row, col).getBBWidth();
	}

	public String getTip() {
		return cellSet.getCalcCell(row, col).getTip();
	}

	public String getNotes() {
		return cellSet.getCalcCell(row, col).getNotes();
	}

	public String getHyperlink() {
		return cellSet.getCalcCell(row, col).getHyperlink();
	}
}
