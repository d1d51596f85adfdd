package com.brirotec.ide.gex.control;

import com.brirotec.app.common.AppUtil;
import com.brirotec.app.common.IGexControl;
import com.brirotec.cellset.CellGraphConfig;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.cellset.datacalc.RowCell;
import com.brirotec.common.Area;
import com.brirotec.common.IRecord;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.GVGex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 解析CellSet，返回的各种属性值，这些属性值可能受附源格间对应关系及主辅数据源的影响
 *
 */
public class CellSetParser {
	private CalcCellSet cellSet; // 可能同时包扩主数据源与辅数据源时的cellSet
	private static CalcNormalCell blankCell; // 做为空单元格

	/**
	 * Shared by all parsers, so toggling it affects every grid at once.
	 */
	private static boolean isDrawCellExp = false;

	/**
	 * 构造
	 * @param cellSet CalcCellSet
	 */
	public CellSetParser(CalcCellSet cellSet) {
		this.cellSet = cellSet;
		// blankCell is static, so each new parser replaces the blank cell shared by all parsers.
		blankCell = new CalcNormalCell();
	}

	public CalcCellSet getCellSet() {
		return cellSet;
	}

	public static void inverseTextDraw() {
		isDrawCellExp = !isDrawCellExp;
	}

	/**
	 * 是否为合并单元格
	 * @param row int
	 * @param col int
	 * @return boolean
	 */
	public boolean isMerged(int row, int col) {
		return getCell(row, col).isMerged();
	}

	// 判断是否在合并区中，非左上角
	public boolean inMergedArea(int row, int col, ArrayList areas) {
		if (row < 1 || col < 1)
			return false;
		if (areas == null || areas.isEmpty())
			return false;

		for (int i = 0; i < areas.size(); i++) {
			Area area = (Area) areas.get(i);
			// The top-left cell of each area does not count as inside. getInMergedArea below does
			// count it.
			if (row == area.getBeginRow() && col == area.getBeginCol())
				continue;
			if (area.contains(row, col))
				return true;
		}
		return false;
	}

	// 获得所在合并区
	public Area getInMergedArea(int row, int col, ArrayList areas) {
		if (row < 1 || col < 1)
			return null;
		if (areas == null || areas.isEmpty())
			return null;

		for (int i = 0; i < areas.size(); i++) {
			Area area = (Area) areas.get(i);
			if (area.contains(row, col))
				return area;
		}
		return null;
	}

	/**
	 * 获得相应单元格
	 * @param row int 报表行
	 * @param col int 报表列
	 * @return CalcNormalCell
	 */
	public CalcNormalCell getCell(int row, int col) {
		return getCell(row, col, false);
	}
	
	public CalcNormalCell getCell(int row, int col, boolean create) {
			CalcNormalCell cell = cellSet.getCalcCell(row, col);
			// Without create, every missing cell maps to the one shared blank cell, so callers
			// must not modify the result.
			if (cell == null){
				if (create)
					cell = new CalcNormalCell();
				else
					return blankCell;
			}
				
			return cell;
	}
	
	/**
	 * 获得行层级
	 * @param r int
	 * @return int
	 */
	public int getRowLevel(int r) {
		return cellSet.getRowLevel(r);
	}

	public int getMaxLevel() {
		int level = 0, tmp;
		// Levels are read from the source DataCalc rows, not from the calculated rows.
		DataCalc srcTable = cellSet.getDataCalc();
		for (int r = 1; r <= srcTable.getRowCount(); r++) {
			tmp = srcTable.getRowCell(r).getLevel();
			if (tmp > level)
				level = tmp;
		}
		return level;
	}

	/**
	 * 获得合并区
	 * @param row int
	 * @param col int
	 * @return Area
	 */
	public Area getMergedArea(int row, int col) {
		CalcNormalCell cnc = getCell(row, col);
		if (cnc.isMerged()) {
			int rows = cellSet.getRowCount();
			int cols = cellSet.getColCount();
			// The merge end is clamped to the cell set bounds, e.g. row 5 merged over 3 rows gives
			// end row 7, or 6 if the set has only 6 rows.
			int r2 = cnc.getRowMergedCount() + row - 1;
			int c2 = cnc.getColMergedCount() + col - 1;
			if (r2 > rows)
				r2 = rows;
			if (c2 > cols)
				c2 = cols;
			return new Area(row, col, r2, c2);
		} else
			return null;
	}

	/**
	 * 单元格背景色
	 * @param row int
	 * @param col int
	 * @return Color
	 */
	public Color getBackColor(int row, int col) {
		int c = GMGex.getBackColor(getCell(row, col));
		return AppUtil.getColor(c);
	}

	/**
	 * 字体色
	 * @param row int
	 * @param col int
	 * @return Color
	 */
	public Color getForeColor(int row, int col) {
		int c = GMGex.getForeColor(getCell(row, col));
		return AppUtil.getColor(c);
	}

	/**
	 * 单元格编辑模式显示的文字(直接返回值)
	 * @param row int
	 * @param col int
	 * @return String
	 */
	public String getEditingText1(int row, int col) {
		CalcNormalCell nc = getCell(row, col);
		String val = nc.getEditValue();
		return val == null ? "" : val;
	}

	// 单元格编辑模式 优先调用表达式
	public String getEditingText2(int row, int col) {
		CalcNormalCell nc = getCell(row, col);
		String exp = nc.getExpString();
		// A valid expression is shown with a leading "=". Otherwise the edit value is shown, or ""
		// for null.
		if (StringUtils.isValidString(exp)) {
			return new StringBuilder("=").append(exp).toString();
		} else {
			String val = nc.getEditValue();
			return val == null ? "" : val;
		}
	}

	/**
	 * 取单元格值
	 * @param row int
	 * @param col int
	 * @return String
	 */
	public String getDispText(int row, int col) {
		CalcNormalCell nc = getCell(row, col);
		return AppUtil.getCellDispValue(nc, GVGex.codeTableMap);
	}

	/**
	 * 列头行数
	 * @return int
	 */
	public int getRowHeader() {
		// Counts the leading run of rows with type 1 and level 0, returning the last row of that
		// run, or 0 when row 1 does not qualify.
		int endRow = 0, count = cellSet.getRowCount();
		for (int r = 1; r <= count; r++) {
			CalcRowCell rc = cellSet.getCalcRowCell(r);
			if (rc.getType() != 1)
				break;
			if (rc.getLevel() != 0)
				break;
			endRow = r;
		}
		return endRow;
	}

	/**
	 * 列尾行数
	 * @return int
	 */
	public int getRowFooter() {
		// Scans up from the last row over rows with type 2 and level 0, returning the first row of
		// that run, or 0 when the last row does not qualify.
		int startRow = 0, count = cellSet.getRowCount();
		for (int r = count; r >= 1; r--) {
			CalcRowCell rc = cellSet.getCalcRowCell(r);
			if (rc.getType() != 2)
				break;
			if (rc.getLevel() != 0)
				break;
			startRow = r;
		}
		return startRow;
	}

	/**
	 * 行头列数
	 * @return int
	 */
	public int getColHeader() {
		// The last column of the leading run of type-5 columns, or 0.
		int endCol = 0, count = cellSet.getColCount();
		for (int c = 1; c <= count; c++) {
			CalcColCell cc = (CalcColCell) cellSet.getColCell(c);
			if (cc.getType() != 5)
				break;
			endCol = c;
		}
		return endCol;
	}

	/**
	 * 行尾列数
	 * @return int
	 */
	public int getColFooter() {
		// The first column of the trailing run of type-6 columns, or 0.
		int startCol = 0, count = cellSet.getColCount();
		for (int c = count; c >= 1; c--) {
			CalcColCell cc = (CalcColCell) cellSet.getColCell(c);
			if (cc.getType() != 6)
				break;
			startCol = c;
		}
		return startCol;
	}

	/**
	 * A shared cache for all parsers. It is emptied only by clearFontBuffer.
	 */
	private static HashMap fontMap = new HashMap();

	public static void clearFontBuffer() {
		fontMap.clear();
	}

	/**
	 * 获取字体
	 * @param row int
	 * @param col int
	 * @return Font
	 */
	public Font getFont(int row, int col, float scale) {
		CalcNormalCell cnc = getCell(row, col);
		NormalCell nc = cnc.getSourceCell();

		// The cache is used only when the source cell has no font-size, name, bold or italic
		// expression and the cell is not independent. Otherwise the font can differ between cells
		// from the same source.
		if (!StringUtils.isValidString(nc.getFontSizeExp())
				&& !StringUtils.isValidString(nc.getFontNameExp())
				&& !StringUtils.isValidString(nc.getBoldExp())
				&& !StringUtils.isValidString(nc.getItalicExp())
				&& !cnc.isIndependentCell()) {
			Font f = (Font) fontMap.get(nc);
			if (f != null)
				return f;
		}

		// Bold adds 1 and italic adds 2, matching Font.BOLD and Font.ITALIC, so bold italic is
		// style 3.
		int fontStyle = Font.PLAIN;
		if (cnc.isBold()) {
			fontStyle ++;
		}
		
		if (cnc.isItalic()) {
			fontStyle += 2;
		}

		Font f;
		try {
			f = new Font(cnc.getFontName(), fontStyle, (int) (cnc.getFontSize() * scale));
		} catch (Exception ex) {
			// If the font cannot be built, the shared default font is returned and nothing is
			// cached.
			return GC.font;
		}

		// The cache key is the source cell, so every non-independent calculated cell from one
		// source shares one Font instance.
		if (!cnc.isIndependentCell())
			fontMap.put(nc, f);
		return f;
	}

	/**
	 * 单元格格式
	 * @param row int
	 * @param col int
	 * @return String
	 */
	public String getFormat(int row, int col) {
		return GMGex.getFormat(getCell(row, col));

	}

	/**
	 * 单元格水平对齐方式
	 * @param row int
	 * @param col int
	 * @return byte
	 */
	public byte getHAlign(int row, int col) {
		return getCell(row, col).getHAlign();
	}

	public byte getVAlign(int row, int col) {
		return GMGex.getVAlign(getCell(row, col).getVAlign());
	}

	/**
	 * 单元格字体是否是粗体
	 * @param row int
	 * @param col int
	 * @return boolean
	 */
	public boolean isBold(int row, int col) {
		return GMGex.isBold(getCell(row, col));
	}

	/**
	 * 单元格字体是否是斜体
	 * @param row int
	 * @param col int
	 * @return boolean
	 */
	public boolean isItalic(int row, int col) {
		return GMGex.isItalic(getCell(row, col));
	}

	/**
	 * 单元格字体是否是下划线
	 * @param row int
	 * @param col int
	 * @return boolean
	 */
	public boolean isUnderline(int row, int col) {
		return GMGex.isUnderline(getCell(row, col));
	}

	/**
	 * 获取报表的源行数
	 * @param row int
	 * @return int
	 */
	public int getSrcRowNo(int row) {
		CalcRowCell crc = (CalcRowCell) cellSet.getRowCell(row);
		RowCell srcRow = crc.getSourceCell();
		return srcRow.getRow();
	}

	/**
	 * 取指定行同源的所有后续行
	 * @param row int
	 * @param startRow int
	 * @return IntArrayList
	 */
	public IntArrayList getPeerRows(int row, int startRow) {
		int srcRowNo = getSrcRowNo(row), tmpSrcRow;
		IntArrayList al = new IntArrayList();
		// Starts at startRow inclusive, so row itself is included when startRow is at or before
		// it.
		for (int r = startRow; r <= getRowCount(); r++) {
			tmpSrcRow = getSrcRowNo(r);
			if (tmpSrcRow == srcRowNo)
				al.addInt(r);
		}
		return al;
	}

	/**
	 * 取后续同源行
	 * @param row int
	 * @return int
	 */
	public int getNextPeerRow(int row) {
		int srcRowNo = getSrcRowNo(row), tmpSrcRow;
		for (int r = row + 1; r <= getRowCount(); r++) {
			tmpSrcRow = getSrcRowNo(r);
			if (tmpSrcRow == srcRowNo)
				return r;
		}
		// -1 means no later row shares the same source row.
		return -1;
	}

	/**
	 * 获得报表行数
	 * @return int
	 */
	public int getRowCount() {
		return cellSet.getRowCount();
	}

	/**
	 * 单元格缩进类型
	 * @param row int
	 * @param col int
	 * @return int
	 */
	public int getIndent(int row, int col) {
		return (int) GMGex.getIndent(getCell(row, col));
	}

	/**
	 * 单元格所属行的高度
	 * @param row int
	 * @return int
	 */
	public int getRowHeight(int row,float scale) {
		CalcRowCell cell = cellSet.getCalcRowCell(row);
		float height = cell.getHeight();
		if(scale==1)
			return (int)height;
		// Any scale other than 1 gives the rounded-up scaled height plus one pixel, e.g. height
		// 20.4 at scale 1.5 gives 30.6, rounded up to 31, then 32. At scale 1 the height is
		// truncated instead, so 20.4 gives 20.
		int h = (int)Math.ceil(height * scale);
		if(scale !=1)
			h++;
		return h;
	}

	/**
	 * 单元格缺省值(已计算好的)
	 * @param row int
	 * @param col int
	 * @return Object
	 */
	public Object getDefValue(int row, int col) {
		// Unlike getCell, this and the similar getters below read the calculated cell directly,
		// with no blank fallback. A missing cell throws NullPointerException.
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getDefValue();
	}

	/**
	 * 单元格输入长度限制
	 * @param row int
	 * @param col int
	 * @return int
	 */
	public int getLimit(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getLimit();
	}

	/**
	 * 单元格输入类型
	 * @param row int
	 * @param col int
	 * @return byte
	 */
	public byte getType(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getType();
	}

	/**
	 * 单元格输入附加约束对象
	 * @param row int
	 * @param col int
	 * @return IRecord
	 */
	public IRecord getTypeObject(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getTypeObject();
	}

	/**
	 * 取单元格报表图表属性
	 * @param row int
	 * @param col int
	 * @return CellGraphConfig
	 */
	public CellGraphConfig getCellGraphConfig(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getCellGraphConfig();
	}

	/**
	 * 是否为密码输入
	 * @param row int
	 * @param col int
	 * @return boolean
	 */
	public boolean isPassword(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.isPassword();
	}

	/**
	 * 单元格绑定了表格数据源时 所占行数
	 * @param row int
	 * @param col int
	 * @return int
	 */
	public int getEndRow(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getEndRow();
	}

	/**
	 * 单元格绑定了表格数据源时 所占列数
	 * @param row int
	 * @param col int
	 * @return int
	 */
	public int getEndCol(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getEndCol();
	}

	/**
	 * 单元格是否可见
	 * @param row int
	 * @param col int
	 * @return boolean
	 */
	public boolean isVisible(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.isVisible();
	}

	/**
	 * 单元格是否自动换行
	 * @param row int
	 * @param col int
	 * @return boolean
	 */
	public boolean isTextWrap(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.isTextWrap();
	}

	/**
	 * 单元格是否已拆分
	 * @param row int
	 * @param col int
	 * @return boolean
	 */
	public boolean isSplitted(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.isSplitted();
	}

	/**
	 * 单元格导出模式
	 * @param row int
	 * @param col int
	 * @return byte
	 */
	public byte getExportMode(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getExportMode();
	}

	/**
	 * 单元格显示时自适应模式
	 * @param row int
	 * @param col int
	 * @return byte
	 */
	public byte getAdjustSizeMode(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getAdjustSizeMode();
	}

	public String getFontName(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return GMGex.getFontName(cell);
	}

	public short getFontSize(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return GMGex.getFontSize(cell);
	}

	/**
	 * 单元格对角线类型
	 * @param row int
	 * @param col int
	 * @return byte
	 */
	public byte getDiagonalStyle(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getDiagonalStyle();
	}

	/**
	 * 单元格对角线颜色
	 * @param row int
	 * @param col int
	 * @return int
	 */
	public int getDiagonalColor(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getDiagonalColor();
	}

	/**
	 * 单元格对角线线宽
	 * @param row int
	 * @param col int
	 * @return float
	 */
	public float getDiagonalWidth(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getDiagonalWidth();
	}

	/**
	 * 边线类型
	 * @param row int
	 * @param col int
	 * @return byte
	 */
	public byte getLBStyle(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getLBStyle();
	}

	public byte getRBStyle(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getRBStyle();
	}

	public byte getTBStyle(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getTBStyle();
	}

	public byte getBBStyle(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getBBStyle();
	}

	/**
	 * 边线颜色
	 * @param row int
	 * @param col int
	 * @return int
	 */
	public int getLBColor(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getLBColor();
	}

	public int getTBColor(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getTBColor();
	}

	public int getRBColor(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getRBColor();
	}

	public int getBBColor(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getBBColor();
	}

	/**
	 * 边线宽度
	 * @param row int
	 * @param col int
	 * @return float
	 */
	public float getLBWidth(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getLBWidth();
	}

	public float getTBWidth(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getTBWidth();
	}

	public float getRBWidth(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getRBWidth();
	}

	public float getBBWidth(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getBBWidth();
	}

	/**
	 * 获取单元格提示信息
	 * @param row int
	 * @param col int
	 * @return String
	 */
	public String getTip(int row, int col) {
		// Always null, so no cell has a tip.
		return null;
	}

	/**
	 * 获取注释内容
	 * @param row int
	 * @param col int
	 * @return String
	 */
	public String getNotes(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return cell.getNotes();
	}

	/**
	 * 获取单元格超链接
	 * @param row int
	 * @param col int
	 * @return String
	 */
	public String getHyperlink(int row, int col) {
		CalcNormalCell cell = cellSet.getCalcCell(row, col);
		return GMGex.getHyperlink(cell);
	}

	/**
	 * 获得列数
	 * @return int
	 */
	public int getColCount() {
		return cellSet.getColCount();
	}

	/**
	 * 获得列宽
	 * @return int
	 */
	public int getColWidth(int col, float scale) {
		CalcColCell cell = (CalcColCell) cellSet.getColCell(col);
		float width = cell.getWidth();
		// The scaled width is rounded up and gets one extra pixel unless scale is 1.0, e.g. width
		// 80 at scale 1.25 gives 101. At scale 1.0 it is still rounded up, so 20.4 gives 21.
		int w = (int) Math.ceil(width*scale);
		if(scale != 1.0)
			w++;
		return w;
	}

	public boolean inOptArea(int row, Band optBand) {
		// Without a band, no row is in the area. Both band ends are inclusive.
		if (optBand == null)
			return false;
		if (row < optBand.getStartRow() || row > optBand.getEndRow())
			return false;
		return true;
	}

	/**
	 * 取父行，无返回-1
	 * @param row int
	 * @return int
	 */
	public int getParentRow(int row) {
		return getParentRow(row, 1);
	}

	public int getParentRow(int row, int minRow) {
		int rowLevel = getRowLevel(row);
		// Level-0 rows and row 1 have no parent.
		if (rowLevel == 0 || row == 1)
			return -1;

		rowLevel--;
		// Walks upward to the nearest row exactly one level shallower, never above minRow. If none
		// is found, the result is -1.
		for (int i = row - 1; i > minRow - 1; i--) {
			int level = getRowLevel(i);
			if (level == rowLevel)
				return i;
		}
		return -1;
	}

	public boolean isColVisible(int col) {
		return ((CalcColCell) cellSet.getColCell(col)).isVisible();
	}

	public int getRowHeight(GexControl control, int row) {
		if (control.isRowVisible(row))
			return getRowHeight(row, control.scale);
		else
			return 0;
	}

	public int getMergedHeight(GexControl control, int row, int col, boolean includeHideRow) {
		CalcNormalCell cell = getCell(row, col);
		if (cell.isMerged())
			return getRowsHeight(control, row, cell.getRowMergedCount(), includeHideRow);
		else
			return getRowHeight(control, row);
	}

	public int getRowsHeight(GexControl control, int startRow, int count, boolean includeHideRow) {
		int height = 0;
		int row = startRow;
		for (int i=0; i<count; i++, row++){
			// Hidden rows count at full height here. Otherwise they add 0.
			if(includeHideRow)
				height += getRowHeight(row,control.scale);
			else
				height += getRowHeight(control,row);
		}
		return height;
	}

	public int getColWidth(IGexControl control, int col) {
		// Hidden columns are 0 wide whatever their stored width.
		if (!isColVisible(col)) {
			return 0;
		}
		float width= getColWidth(col, control.getDisplayScale());
		return (int) Math.ceil(width);
	}

	public int getMergedWidth(IGexControl control, int row, int col,
			boolean includeHideCol) {
		CalcNormalCell cell = getCell(row, col);
		if (cell.isMerged())
			return getColsWidth(control, col, cell.getColMergedCount(),
					includeHideCol);
		else
			return getColWidth(control, col);
	}

	public int getColsWidth(IGexControl control, int startCol, int count,
			boolean includeHideCol) {
		int width = 0;
		int col = startCol;
		for (int i = 0; i < count; i++, col++) {
			// Hidden columns count at full width here. Otherwise they add 0.
			if (includeHideCol)
				width += getColWidth(col,control.getDisplayScale());
			else
				width += getColWidth(control,col);
		}
		return width;
	}

	
	public boolean isMergedFirstCell(GexControl control, int row, int col, boolean includeHide) {
		//includeHide为true时包含隐藏行列，否则跳过隐藏行列
		if (!isMerged(row, col))
			return false;
		// The area is not null here because the cell was checked to be merged.
		Area area = getMergedArea(row, col);
		int r1 = area.getBeginRow();
		int c1 = area.getBeginCol();
		if(includeHide){
			if (row == r1 && col == c1)
				return true;
			else
				return false;
		}else{
			int r2 = area.getEndRow();
			int c2 = area.getEndCol();
			for(int r=r1; r<=r2; r++){
				for(int c=c1; c<=c2; c++){
					// With hidden rows and columns skipped, the first cell is the first visible
					// one found row by row. If the whole area is hidden, the result is false.
					if(control.isRowVisible(r)&&isColVisible(c)){ //首先有效的单元格
						if(row == r && col == c)
							return true;
						else
							return false;
					}
				}
			}
		}
		return false;
	}
	
	public boolean isMergedLeftCell(int row, int col, boolean includeHide) {
		//includeHide为true时包含隐藏列，否则跳过隐藏列
		if (!isMerged(row, col))
			return false;
		Area area = getMergedArea(row, col);
		int c1 = area.getBeginCol();
		if(includeHide){
			if (col == c1)
				return true;
			else
				return false;
		}else{
			int c2 = area.getEndCol();
			for(int c=c1; c<=c2; c++){
				if(isColVisible(c)){ //首先有效的单元格
					if(col == c)
						return true;
					else
						return false;
				}
			}
		}
		return false;
	}

	/**
	 * 根据当前的数据源 判断一行是否有子行
	 * @param row int
	 * @return boolean
	 */
	public boolean hasChild(int row) {
		// The last row can have no child. Otherwise only the level of the next row is compared.
		if (row == getRowCount())
			return false;

		int level = getRowLevel(row);
		int nextLevel = getRowLevel(row + 1);
		if (level < nextLevel)
			return true;
		else
			return false;
	}

	public boolean isRowExpanded(int row) {
		return ((CalcRowCell) cellSet.getRowCell(row)).isExpand();
	}
	
	public void setRowExpaned(int row,boolean expand){
		cellSet.getCalcRowCell(row).setExpand(expand);
	}
	
	public boolean isCloseSlave(int row) {
		return ((CalcRowCell) cellSet.getRowCell(row)).isCloseSlave();
	}
	
	public void closeSlave(int row, boolean closed){
		cellSet.getCalcRowCell(row).setCloseSlave(closed);
	}

	// 在当前GEX上显示选择的行行号
	public int[] getSelectedRecordRows(GexControl control, int beginRow,
			int endRow) {
		IntArrayList rows = new IntArrayList();
		int l, maxLevel = -1;
		// The range is also limited by the grid's row count, and hidden rows never count. If no
		// visible row is found, the result is null.
		for (int r = beginRow; r <= endRow && r <= control.gex.getRowCount(); r++) {
			if (!control.isRowVisible(r)) // 隐藏行过滤掉
				continue;
			l = getRowLevel(r);
			// Only rows of the shallowest visible level are kept. Finding a shallower row throws
			// away everything collected so far and starts again from that row.
			if (maxLevel == -1 || l < maxLevel) {
				maxLevel = l;
				rows.clear();
				rows.addInt(r);
				continue;
			}
			// At the current level, a later row counts only if it starts its band, so a multi-row
			// record is listed once.
			if (l == maxLevel && cellSet.getBand(r).getStartRow() == r)
				rows.addInt(r);
		}
		if (rows.isEmpty())
			return null;
		return rows.toIntArray();
	}
	
	public int getSubBeginRow(int row){
		int level = getRowLevel(row);
		int rowCount = getRowCount();
		for (int r = row+1; r <= rowCount; r++) {
			int l = getRowLevel(r);
			if(l > level)
				return r;
		}
		// If no later row is deeper, the row itself is returned.
		return row;
	}

	// 当前GEX上选择的行区域
	public Band getSelectedRecordBand(GexControl control, int beginRow,
			int endRow) {
		int[] rows = getSelectedRecordRows(control, beginRow, endRow);
		if (rows == null)
			return null;
		// The band runs from the band start of the first selected row to the band end of the last
		// one.
		return new Band(cellSet.getBand(rows[0]).getStartRow(), cellSet
				.getBand(rows[rows.length - 1]).getEndRow());
	}

	public boolean allRowsHide(GexControl control) {
		int count = cellSet.getRowCount();
		for (int i = 1; i <= count; i++) {
			if (control.isRowVisible(i))
				return false;
		}
		return true;
	}

	public boolean allColsHide() {
		int count = cellSet.getColCount();
		for (int i = 1; i <= count; i++) {
			if (isColVisible(i))
				return false;
		}
		return true;
	}

	// 显示锁定的行分栏
	public int getHeaderHeight(Rectangle displayWin, GexControl control) {
		int topHeight = 0;
		int headerRows = cellSet.getFreezeHeaderRow();
		if (headerRows > 0) {
			for (int row = 1; row <= headerRows; row++) {
				// Stops once the accumulated height reaches the window height, so the result can
				// exceed it by at most one row. With no window, every frozen row is summed.
				if (displayWin != null
						&& topHeight >= displayWin.height)
					break;
				topHeight += getRowHeight(control, row);
			}
		}
		return topHeight;
	}

	// 显示锁定的列分栏
	public int getHeaderWidth(Rectangle displayWin, GexControl control) {
		int leftWidth = 0;
		int headerCols = cellSet.getFreezeHeaderCol();
		if (headerCols > 0) {
			for (int col = 1; col <= headerCols; col++) {
				// Same cut-off as getHeaderHeight, applied to the window width.
				if (displayWin != null
						&& leftWidth >= displayWin.width)
					break;
				leftWidth += getColWidth(control, col);
			}
		}
		return leftWidth;
	}

	public boolean isErrorRefCell(int row, int col){
		CalcNormalCell cell = getCell(row, col);
		String exp = cell.getExpString();
		// A cell without an expression is never reported, even if it is flagged as an error.
		if(exp == null) 
			return false;
		if (cell.isError()){
			return true;
		}
		// An expression starting with "#REF!" is reported even if the cell is not flagged as an
		// error.
		return exp.startsWith("#REF!");
	}
}
