/*
 * Wraps a calculated cell so print code can read its style and content through one object. The
 * constructor copies the source cell's state, keeps its row and column, and builds a CellSetParser
 * over the whole cell set. Every style and content getter then asks that parser about this one
 * position instead of reading fields of this object. Merge spans are stored separately as row and
 * column counts. They start at 1 and are set from outside, and isMerged reads only those counts.
 */
package com.brirotec.ide.gex.print;

import com.brirotec.cellset.CellGraphConfig;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.common.IRecord;
import com.brirotec.ide.gex.control.CellSetParser;

public class PrintCell extends com.brirotec.cellset.datacalc.CalcNormalCell {
    /**
     * Number of rows this cell covers when printed. 1 means the cell is not merged, and only
     * setRowMergedCount changes it.
     */
    int rowMergedCount = 1;
    /**
     * Number of columns covered, under the same rule as the row count: it starts at 1 and is
     * changed only by its setter.
     */
    int colMergedCount = 1;

    /**
     * Parser over the owning cell set. Every getter below passes row and col to it, so answers
     * come from the cell set, not from this cell's own fields.
     */
    CellSetParser parser;
    /**
     * Position of the source cell, captured once at construction. All parser lookups use these two
     * values.
     */
    int row, col;

    public PrintCell(CalcCellSet cs, CalcNormalCell cell) {
        // Copies the source cell's state into this instance before the parser and the position are
        // filled in.
        super.set(cell);
        parser = new CellSetParser(cs);
        row = cell.getRow();
        col = cell.getCol();
    }

    public int getRowMergedCount() {
        return rowMergedCount;
    }

    public void setColMergedCount(int len) {
        colMergedCount = len;
    }

    public void setRowMergedCount(int len) {
        rowMergedCount = len;
    }

    public int getColMergedCount() {
        return colMergedCount;
    }

    /**
     * True when either span exceeds one. For example, counts 1 and 3 give true, and counts 1 and 1
     * give false.
     */
    public boolean isMerged() {
        return rowMergedCount > 1 || colMergedCount > 1 ? true : false;
    }

    public String getFormat () {
    	return parser.getFormat(row, col);
    }
    
    public Object getDefValue () {
    	return parser.getDefValue(row, col);
    }
    
    public int getLimit () {
    	return parser.getLimit(row, col);
    }
    
    public byte getType () {
    	return parser.getType(row, col);
    }
    
    public IRecord getTypeObject () {
    	return parser.getTypeObject(row, col);
    }
    
    public CellGraphConfig getCellGraphConfig () {
    	return parser.getCellGraphConfig(row, col);
    }
    
    public boolean isPassword () {
    	return parser.isPassword(row, col);
    }
    
    /**
     * The parser works this out for the position. Nothing in this class ties it to rowMergedCount,
     * which callers set separately.
     */
    public int getEndRow () {
    	return parser.getEndRow(row, col);
    }
    
    public int getEndCol () {
    	return parser.getEndCol(row, col);
    }
    
    public boolean isVisible () {
    	return parser.isVisible(row, col);
    }
    
    public boolean isBold () {
    	return parser.isBold(row, col);
    }
    
    public boolean isItalic () {
    	return parser.isItalic(row, col);
    }
    
    public boolean isUnderline () {
    	return parser.isUnderline(row, col);
    }
    
    public boolean isTextWrap () {
    	return parser.isTextWrap(row, col);
    }
    
    public boolean isSplitted () {
    	return parser.isSplitted(row, col);
    }
    
    public float getIndent () {
    	return parser.getIndent(row, col);
    }
    
    public byte getExportMode () {
    	return parser.getExportMode(row, col);
    }
    
    public byte getAdjustSizeMode () {
    	return parser.getAdjustSizeMode(row, col);
    }
    
    public byte getHAlign () {
    	return parser.getHAlign(row, col);
    }
    
    public byte getVAlign () {
    	return parser.getVAlign(row, col);
    }
    
    /**
     * Turns the parser's color object into a packed int with getRGB, so callers get the same int
     * form as the diagonal and border color getters.
     */
    public int getForeColor () {
    	return parser.getForeColor(row, col).getRGB();
    }
    
    public int getBackColor () {
    	return parser.getBackColor(row, col).getRGB();
    }
    
    public String getFontName () {
    	return parser.getFontName(row, col);
    }
    
    public short getFontSize () {
    	return parser.getFontSize(row, col);
    }
    
    public byte getDiagonalStyle () {
    	return parser.getDiagonalStyle(row, col);
    }
    
    public int getDiagonalColor () {
    	return parser.getDiagonalColor(row, col);
    }
    
    public float getDiagonalWidth () {
    	return parser.getDiagonalWidth(row, col);
    }
    
    /**
     * This group and the three that follow each return a style, a color and a width. Like the
     * diagonal group, each value is read from the parser at this row and col.
     */
    public byte getLBStyle () {
    	return parser.getLBStyle(row, col);
    }
    
    public int getLBColor () {
    	return parser.getLBColor(row, col);
    }
    
    public float getLBWidth () {
    	return parser.getLBWidth(row, col);
    }
    
    public byte getRBStyle () {
    	return parser.getRBStyle(row, col);
    }

    public int getRBColor () {
    	return parser.getRBColor(row, col);
    }
    
    public float getRBWidth () {
    	return parser.getRBWidth(row, col);
    }
    
    public byte getTBStyle () {
    	return parser.getTBStyle(row, col);
    }
    
    public int getTBColor () {
    	return parser.getTBColor(row, col);
    }
    
    public float getTBWidth () {
    	return parser.getTBWidth(row, col);
    }
    
    public byte getBBStyle () {
    	return parser.getBBStyle(row, col);
    }
    
    public int getBBColor () {
    	return parser.getBBColor(row, col);
    }
    
    public float getBBWidth () {
    	return parser.getBBWidth(row, col);
    }
    
    public String getTip () {
    	return parser.getTip(row, col);
    }
    
    public String getNotes () {
    	return parser.getNotes(row, col);
    }

    public String getHyperlink () {
        return parser.getHyperlink(row, col);
    }
}
