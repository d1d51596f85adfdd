/*
 * Keeps a report grid in a Matrix and lets subclasses supply the header, cell and report objects
 * through factory methods. The class resizes the grid, resolves borders shared by neighbouring
 * cells, and copies or saves the whole report. Inserting or deleting rows or columns runs in a
 * fixed order: merge spans are adjusted against the current positions, then the matrix changes,
 * new headers and cells are created, the positions stored in cells are rewritten, and
 * relativeRegulate lets the subclass move cell references. Each deletion returns an undo handler
 * that holds the removed arrays, the merges it cut short and the cells that relativeRegulate
 * collected. Two byte formats exist, writeExternal/readExternal and serialize/fillRecord, and each
 * reads its fields in the order it wrote them.
 */
package com.brirotec.cellset;

import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IRecord;
import com.brirotec.common.Matrix;
import com.brirotec.dm.Context;
import com.brirotec.dm.EditRefList;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.print.PageConfig;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseReport implements ICellSet {
	private static final long serialVersionUID = 67174403L;
	/**
	 * Written as the first byte by writeExternal; readExternal reads that byte and discards it
	 * without checking the value.
	 */
	private static final byte FORMAT_VERSION = 1;//版本信息

	public static final String ErrorRefPrefix = "#REF!";

	/** 长度单位：像素 */
	public static final byte UNIT_PIXEL = 0;
	/** 长度单位：毫米 */
	public static final byte UNIT_MM = 1;
	/** 长度单位：英寸 */
	public static final byte UNIT_INCH = 2;

	/**
	 * 长度单位的转换系数
	 * @param len 原始长度
	 * @param unit1 原始单位
	 * @return 目标长度
	 */
	public static float unitTransfer(float len, byte unit1) {
		// Converts to points at 72 per inch, so 2 inches gives 144 and 25.4 mm gives 72; pixel
		// lengths and any unrecognised unit code are returned unchanged.
		if (unit1 == UNIT_INCH) { // inch
			len *= 72; // unit是point为单位的
		} else if (unit1 == UNIT_MM) { // mm
			len = len * 72 / 25.4f;
		}
		return len;
	}
	
	/**
	 * 长度单位的反向转换
	 * @param len 原始长度
	 * @param unit1 目标单位
	 * @return 目标长度
	 */
	public static float unUnitTransfer(float len, byte unit1) {
		// Reverses unitTransfer: 144 points gives 2 inches and 72 points gives 25.4 mm; pixel
		// lengths and unrecognised codes pass through unchanged.
		if (unit1 == UNIT_INCH) { // inch
			len /= 72; // unit是point为单位的
		} else if (unit1 == UNIT_MM) { // mm
			len = len * 25.4f / 72;
		}
		return len;
	}

	/**
	 * Row 0 holds the IColCell column headers, column 0 holds the IRowCell row headers, and slots
	 * with row and column both at least 1 hold the cells, so the matrix is one larger than the
	 * report in each direction; the methods here never fill slot [0][0].
	 */
	protected Matrix cellMatrix; // 报表格子区域[row,col]
	/**
	 * Changing the unit through setUnit rescales stored widths, heights and indents; readExternal
	 * and fillRecord assign it directly with no rescaling.
	 */
	private byte unit = UNIT_PIXEL; // 长度单位
	/**
	 * Percentage zoom; setDispRatio replaces zero or negative values with 100.
	 */
	private int dispRatio = 100; // 界面显示比例
	private String notes = null; // 备注
	private String tip; // 提示信息
	private String cssFileName;		// 式样表文件名
	private String cssFileEncoding; // 式样表文件编码

	/**
	 * deepClone hands this same object to the copy, so both reports share one PageConfig.
	 */
	protected PageConfig ps; // 页面设置

	private ParamList paramList; // 报表参数数组 [String name, String text, byte
									// type, String value]
	private BackGraphConfig backGraphConfig; // 背景图设置
	private EditRefList editRefList; // 报表展示数据四个方向扩展配置
	private ExportConfig exportConfig;//导出Excel时扩展配置

	/**
	 * 报表的构造函数
	 */
	public BaseReport() {
		// A 10 by 10 report, which means an 11 by 11 matrix once the header row and column are
		// counted.
		this(10, 10);
	}

	/**
	 * 报表的构造函数
	 * @param rowCount 报表行数
	 * @param colCount 报表列数
	 */
	public BaseReport(int rowCount, int colCount) {
		// Sizes below 1 are raised to 1, so a newly built report has at least one row and one
		// column.
		if (rowCount < 1)
			rowCount = 1;
		if (colCount < 1)
			colCount = 1;

		// For rowCount 3 and colCount 2 the matrix is 4 by 3: row headers go in [1..3][0], column
		// headers in [0][1..2] and cells in [1..3][1..2].
		cellMatrix = new Matrix(rowCount + 1, colCount + 1);
		createRowCells(1, rowCount);
		createColCells(1, colCount);
		createCells(1, rowCount, 1, colCount);
	}

	/**
	 * 生成一个报表格
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return ICell 实现的对象
	 */
	protected abstract BaseCell newCell(int row, int col);

	/**
	 * 生成一个同类型的空报表
	 */
	protected abstract BaseReport newReport();
	
	/**
	 * 生成报表的行格
	 * @param row 行号
	 */
	protected abstract IRowCell newRowCell(int row);

	/**
	 * 生成报表的列格
	 * @param col 列号
	 */
	protected abstract IColCell newColCell(int col);

	/**
	 * 插入或删除行列后调整格中的引用
	 */
	protected abstract void relativeRegulate(int rowBase, int rowIncrement,
			int colBase, int colIncrement, int oldRowCount, int oldColCount,
			List errorCells);

	/**
	 * 插入或删除多行后调整格中的引用
	 */
	protected abstract void relativeRegulate(int[] rows, boolean isInsert,
			int oldRowCount, List errorCells);

	/**
	 * 转置原来的报表结构, 转置复制为，所以和原来是独立的
	 * @return 转置后的报表（所复制的结构的）
	 */
	public List transpose() {
		throw new RuntimeException();
	}

	/**
	 * 用于 Truck 中替代表达式中出现的With.current()
	 * @return 报表中当前执行的格
	 */
	public INormalCell getCurrent() {
		throw new RuntimeException();
	}

	/**
	 * 得到报表的分页页数
	 * @return 返回报表的分页信息
	 */
	public Pager getPager() {
		throw new RuntimeException();
	}

	/**
	 * 得到指定列的分组层次
	 * @param col 指定列的列号，从1开始
	 * @return 返回指定列的分组层次
	 */
	public int getColLevel(int col) {
		// The level is read from the column header stored in matrix row 0.
		return getColCell(col).getLevel();
	}

	/**
	 * 得到指定行的分组层次
	 * @param row 指定行的行号，从1开始
	 * @return 返回指定行的分组层次
	 */
	public int getRowLevel(int row) {
		// The level is read from the row header stored in matrix column 0.
		return getRowCell(row).getLevel();
	}

	/**
	 * 得到报表的长度单位
	 * @return 单位的类型 0:pixl 1:mm 2:inch
	 */
	public byte getUnit() {
		return unit;
	}

	/**
	 * 设置报表的长度单位
	 * @param unit 单位的类型 0:pixl 1:mm 2:inch
	 */
	public void setUnit(byte unit) {
		// Returning early here means a repeated call with the current unit changes no size.
		if (this.unit == unit) {
			return;
		}
		// Every length is multiplied by the new rate and divided by the old one, with rates of 72
		// for pixels, 25.4 for mm and 1 for inches; a 72 pixel width becomes 72 * 25.4 / 72 = 25.4
		// mm, and 1 inch becomes 1 * 25.4 / 1 = 25.4 mm.
		float rate0 = getUnitRate(this.unit);
		float rate1 = getUnitRate(unit);

		this.unit = unit;
		// 转换列宽
		int size = getColCount();
		// Null headers are skipped. Widths and heights stay floats, so this step does no rounding.
		for (int i = 1; i <= size; i++) {
			IColCell iCol = getColCell(i);
			if (iCol != null) {
				float width = iCol.getWidth();
				iCol.setWidth((width * rate1) / rate0);
			}
		}
		size = getRowCount();
		for (int i = 1; i <= size; i++) {
			IRowCell iRow = getRowCell(i);
			if (iRow != null) {
				float height = iRow.getHeight();
				iRow.setHeight((height * rate1) / rate0);
			}
		}

		// 转换缩进值
		int cols = getColCount();
		// Indents go through the same ratio as widths so they keep their proportion to the
		// columns; null cell slots are skipped.
		for (int c = 1; c <= cols; c++) {
			int rows = getRowCount();
			for (int r = 1; r <= rows; r++) {
				BaseCell cell = (BaseCell) getBaseCell(r, c);
				if (cell != null) {
					float indent = cell.getIndent();
					cell.setIndent((indent * rate1) / rate0);
				}
			}
		}
	}

	/**
	 * 获取单位的比率
	 * @param unit 单位的类型
	 * @return 单位的比率
	 */
	private float getUnitRate(byte unit) {
		// Rates are per inch: 25.4 mm and 72 pixels to the inch. Inches and any unrecognised code
		// both get 1, so an unknown unit is scaled as if it were inches.
		if (unit == UNIT_MM) { // mm
			return 25.4f;
		} else if (unit == UNIT_PIXEL) {
			return 72;
		} else {
			return 1;
		}
	}

	/**
	 * 得到报表的显示比例
	 * @return 显示比例
	 */
	public int getDispRatio() {
		return this.dispRatio;
	}

	/**
	 * 设置报表的显示比例
	 * @param dispRatio 显示比例
	 */
	public void setDispRatio(int dispRatio) {
		// A non-positive ratio is not rejected; it is reset to the default of 100.
		if (dispRatio <= 0) {
			this.dispRatio = 100;
		} else {
			this.dispRatio = dispRatio;
		}
	}

	/**
	 * 得到报表的备注信息
	 * @return 报表的备注信息
	 */
	public String getNotes() {
		return this.notes;
	}

	/**
	 * 设置报表的备注信息
	 * @param s 报表的备注信息
	 */
	public void setNotes(String s) {
		notes = s;
	}

	/**
	 * 返回分页的提示信息
	 * @return 分页的提示信息
	 */
	public String getTip() {
		return this.tip;
	}

	/**
	 * 设定分页提示信息
	 * @param tip 分页的提示信息
	 */
	public void setTip(String tip) {
		this.tip = tip;
	}

	/**
	 * 从报表中找到 CSSFileName
	 */
	public String getCSSFileName() {
		return cssFileName;
	}

	/**
	 * 设置 CSSFileName 的值
	 * @param s
	 */
	public void setCSSFileName(String s) {
		this.cssFileName = s;
	}
	
	public String getCSSFileEncoding() {
		return cssFileEncoding;
	}

	public void setCSSFileEncoding(String enc) {
		this.cssFileEncoding = enc;
	}

	/**
	 * 从报表中找到相应的 ParamList
	 */
	public ParamList getParamList() {
		return this.paramList;
	}

	/**
	 * 设置 ParamList 的值
	 * @param paramList
	 */
	public void setParamList(ParamList paramList) {
		this.paramList = paramList;
	}

	/**
	 * 得到背景图相关的渲染配置
	 * @return
	 */
	public BackGraphConfig getBackGraphConfig() {
		return backGraphConfig;
	}

	/**
	 * 保存背景图相关渲染配置
	 * @param bgc
	 */
	public void setBackGraphConfig(BackGraphConfig bgc) {
		this.backGraphConfig = bgc;
	}

	/**
	 * 得到报表展示数据四个方向扩展配置
	 * @return
	 */
	public EditRefList getEditRefList() {
		return this.editRefList;
	}
	
	/**
	 * 保存报表展示数据四个方向扩展配置
	 * @param refList
	 */
	public void setEditRefList(EditRefList refList) {
		this.editRefList = refList;
	}

	/**
	 * 获取导出Excel时的扩展配置
	 * @return
	 */
	public ExportConfig getExportConfig() {
		return exportConfig;
	}

	/**
	 * 设置导出Excel时的扩展配置
	 * @param exportConfig
	 */
	public void setExportConfig(ExportConfig exportConfig) {
		this.exportConfig = exportConfig;
	}

	/**
	 * 得到指定的格列对象
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 格列对象
	 */
	public INormalCell getCell(int row, int col) {
		// Positions are 1-based. Row 0 and column 0 are header slots and hold no INormalCell.
		return (INormalCell) cellMatrix.get(row, col);
	}

	public INormalCell getCell(String id) {
		// An id that CellLocation.parse rejects, or one that names a position outside 1..row count
		// and 1..column count, yields null rather than an exception.
		CellLocation cl = CellLocation.parse(id);
		if (cl != null) {
			int row = cl.getRow();
			int col = cl.getCol();

			if (row > 0 && row <= getRowCount() && col > 0
					&& col <= getColCount()) {
				return (INormalCell) getCell(row, col);
			}
		}

		return null;
	}

	/**
	 * 设置指定的格列对象
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @param cell 格列对象
	 */
	public void setCell(int row, int col, INormalCell cell) {
		// The cell's own row and column are written first, so the position it stores matches the
		// slot it is placed in.
		cell.setRow(row);
		cell.setCol(col);
		cellMatrix.set(row, col, cell);
	}

	/**
	 * 同getCell区别是返回BaseCell
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 单元格对象
	 */
	private BaseCell getBaseCell(int row, int col) {
		// Same slot as getCell, cast to BaseCell so that the border, indent and merge accessors
		// used in this class are available.
		return (BaseCell) cellMatrix.get(row, col);
	}

	/**
	 * 得到指定的行对象
	 * @param row 行号，从1开始
	 * @return 行对象
	 */
	public IRowCell getRowCell(int row) {
		// Row headers are stored in column 0 of the matrix.
		return (IRowCell) cellMatrix.get(row, 0);
	}

	/**
	 * 设置指定的行对象
	 * @param row 行号，从1开始
	 * @param cell 行对象
	 */
	public void setRowCell(int row, IRowCell cell) {
		cellMatrix.set(row, 0, cell);
	}

	/**
	 * 得到指定的列对象
	 * @param col 列号，从1开始
	 * @return 列对象
	 */
	public IColCell getColCell(int col) {
		// Column headers are stored in row 0 of the matrix.
		return (IColCell) cellMatrix.get(0, col);
	}

	/**
	 * 设置指定的列对象
	 * @param col 列号，从1开始
	 * @param cell 列对象
	 */
	public void setColCell(int col, IColCell cell) {
		cellMatrix.set(0, col, cell);
	}

	/**
	 * 返回报表中行数
	 * @return 行数
	 */
	public int getRowCount() {
		// Subtracts the header row: a fresh 10 by 10 report has an 11-row matrix, so this returns
		// 10.
		return cellMatrix.getRowSize() - 1;
	}

	/**
	 * 返回报表对象中列数
	 * @return 列数
	 */
	public int getColCount() {
		return cellMatrix.getColSize() - 1;
	}

	/**
	 * 设置指定格的左边边框
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @param style 边框的类型
	 * @param color 边框的颜色
	 * @param width 边框的宽度
	 */
	public void setLeftBorder(int row, int col, byte style, int color,
			float width) {
		// Starting from the given cell, the left border is set on each cell in this column from
		// row down to the cell's getEndRow, so a cell at row 2 whose end row is 4 gets the border
		// on rows 2, 3 and 4. Only left-edge fields change; the right edges of the neighbours to
		// the left are left untouched.
		BaseCell cell = (BaseCell) getBaseCell(row, col);
		if (cell == null)
			return;

		int endRow = cell.getEndRow();
		for (int i = row; i <= endRow; i++) {
			cell = (BaseCell) getBaseCell(i, col);
			if (cell != null) {
				cell.setLBStyle(style);
				cell.setLBColor(color);
				cell.setLBWidth(width);
			}
		}
	}

	/**
	 * 设置指定格的上边边框
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @param style 边框的类型
	 * @param color 边框的颜色
	 * @param width 边框的宽度
	 */
	public void setTopBorder(int row, int col, byte style, int color,
			float width) {
		// Walks columns col..getEndCol on this row and sets the top border on each, which gives a
		// horizontally merged cell one continuous top edge.
		BaseCell cell = (BaseCell) getBaseCell(row, col);
		if (cell == null)
			return;

		int endCol = cell.getEndCol();
		for (int i = col; i <= endCol; i++) {
			cell = (BaseCell) getBaseCell(row, i);
			if (cell != null) {
				cell.setTBStyle(style);
				cell.setTBColor(color);
				cell.setTBWidth(width);
			}
		}
	}

	/**
	 * 设置指定格的右边边框
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @param style 边框的类型
	 * @param color 边框的颜色
	 * @param width 边框的宽度
	 */
	public void setRightBorder(int row, int col, byte style, int color,
			float width) {
		BaseCell cell = (BaseCell) getBaseCell(row, col);
		if (cell == null)
			return;

		// The right edge of a spanning cell lies in its last column, so col moves to getEndCol
		// before rows row..getEndRow are updated; a cell at (2,3) ending at (3,5) gets right
		// borders on (2,5) and (3,5).
		col = cell.getEndCol();
		int endRow = cell.getEndRow();
		for (int i = row; i <= endRow; i++) {
			cell = (BaseCell) getBaseCell(i, col);
			if (cell != null) {
				cell.setRBStyle(style);
				cell.setRBColor(color);
				cell.setRBWidth(width);
			}
		}
	}

	/**
	 * 设置指定格的下边边框
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @param style 边框的类型
	 * @param color 边框的颜色
	 * @param width 边框的宽度
	 */
	public void setBottomBorder(int row, int col, byte style, int color,
			float width) {
		BaseCell cell = (BaseCell) getBaseCell(row, col);
		if (cell == null)
			return;

		// The bottom edge likewise lies on the end row: columns col..getEndCol of row getEndRow
		// get the bottom border.
		row = cell.getEndRow();
		int endCol = cell.getEndCol();
		for (int i = col; i <= endCol; i++) {
			cell = (BaseCell) getBaseCell(row, i);
			if (cell != null) {
				cell.setBBStyle(style);
				cell.setBBColor(color);
				cell.setBBWidth(width);
			}
		}
	}

	/**
	 * 返回指定格左边的式样
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 式样
	 */
	public byte getLBStyle(int row, int col) {
		// The left edge is shared with the right edge of the left neighbour, so the shown style is
		// resolved from both. A missing cell defers to the neighbour, with 0 if both are missing;
		// a cell with style 0 defers to the neighbour; otherwise the neighbour wins only with a
		// nonzero style and a strictly greater width. Column 1 has no left neighbour.
		BaseCell cell = getBaseCell(row, col);
		BaseCell left = col > 1 ? getBaseCell(row, col - 1) : null;

		if (cell == null) {
			return left == null ? 0 : left.getRBStyle();
		} else if (left == null) {
			return cell.getLBStyle();
		} else if (cell.getLBStyle() == 0) {
			return left.getRBStyle();
		} else if (left.getRBStyle() != 0
				&& left.getRBWidth() > cell.getLBWidth()) {
			return left.getRBStyle();
		} else {
			return cell.getLBStyle();
		}
	}

	/**
	 * 返回指定格左边的颜色
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 颜色
	 */
	public int getLBColor(int row, int col) {
		// Same decision as getLBStyle but returns the colour; with no cell on either side the
		// default is BaseCell.COLOR_BLACK.
		BaseCell cell = getBaseCell(row, col);
		BaseCell left = col > 1 ? getBaseCell(row, col - 1) : null;

		if (cell == null) {
			return left == null ? BaseCell.COLOR_BLACK : left.getRBColor();
		} else if (left == null) {
			return cell.getLBColor();
		} else if (cell.getLBStyle() == 0) {
			return left.getRBColor();
		} else if (left.getRBStyle() != 0
				&& left.getRBWidth() > cell.getLBWidth()) {
			return left.getRBColor();
		} else {
			return cell.getLBColor();
		}
	}

	/**
	 * 返回指定格左边的宽度
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 宽度
	 */
	public float getLBWidth(int row, int col) {
		// Same decision as getLBStyle but returns the width; with no cell on either side the
		// default is 1.
		BaseCell cell = getBaseCell(row, col);
		BaseCell left = col > 1 ? getBaseCell(row, col - 1) : null;

		if (cell == null) {
			return left == null ? 1 : left.getRBWidth();
		} else if (left == null) {
			return cell.getLBWidth();
		} else if (cell.getLBStyle() == 0) {
			return left.getRBWidth();
		} else if (left.getRBStyle() != 0
				&& left.getRBWidth() > cell.getLBWidth()) {
			return left.getRBWidth();
		} else {
			return cell.getLBWidth();
		}
	}

	/**
	 * 返回指定格上边的式样
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 式样
	 */
	public byte getTBStyle(int row, int col) {
		// Vertical counterpart of getLBStyle. The top edge is shared with the bottom edge of the
		// cell above, which wins when this cell's top style is 0, or when its own bottom style is
		// nonzero and its width is strictly greater. Row 1 has no upper neighbour.
		BaseCell cell = getBaseCell(row, col);
		BaseCell top = row > 1 ? getBaseCell(row - 1, col) : null;

		if (cell == null) {
			return top == null ? 0 : top.getBBStyle();
		} else if (top == null) {
			return cell.getTBStyle();
		} else if (cell.getTBStyle() == 0) {
			return top.getBBStyle();
		} else if (top.getBBStyle() != 0
				&& top.getBBWidth() > cell.getTBWidth()) {
			return top.getBBStyle();
		} else {
			return cell.getTBStyle();
		}
	}

	/**
	 * 返回指定格上边框的颜色
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 颜色
	 */
	public int getTBColor(int row, int col) {
		// Same decision as getTBStyle but returns the colour, defaulting to BaseCell.COLOR_BLACK
		// when both cells are missing.
		BaseCell cell = getBaseCell(row, col);
		BaseCell top = row > 1 ? getBaseCell(row - 1, col) : null;

		if (cell == null) {
			return top == null ? BaseCell.COLOR_BLACK : top.getBBColor();
		} else if (top == null) {
			return cell.getTBColor();
		} else if (cell.getTBStyle() == 0) {
			return top.getBBColor();
		} else if (top.getBBStyle() != 0
				&& top.getBBWidth() > cell.getTBWidth()) {
			return top.getBBColor();
		} else {
			return cell.getTBColor();
		}
	}

	/**
	 * 返回指定格上边的宽度
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 宽度
	 */
	public float getTBWidth(int row, int col) {
		// Same decision as getTBStyle but returns the width, defaulting to 1 when both cells are
		// missing.
		BaseCell cell = getBaseCell(row, col);
		BaseCell top = row > 1 ? getBaseCell(row - 1, col) : null;

		if (cell == null) {
			return top == null ? 1 : top.getBBWidth();
		} else if (top == null) {
			return cell.getTBWidth();
		} else if (cell.getTBStyle() == 0) {
			return top.getBBWidth();
		} else if (top.getBBStyle() != 0
				&& top.getBBWidth() > cell.getTBWidth()) {
			return top.getBBWidth();
		} else {
			return cell.getTBWidth();
		}
	}

	/**
	 * 返回指定格右边的式样
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 式样
	 */
	public byte getRBStyle(int row, int col) {
		BaseCell cell = getBaseCell(row, col);
		// The last column has no right neighbour. Here the neighbour also wins when the widths are
		// equal (>=). For example, if (2,3) has a right border of width 1 and (2,4) has a left
		// border of width 1, both getRBStyle(2,3) and getLBStyle(2,4) return the style of (2,4),
		// so the two sides of the edge agree.
		BaseCell right = col < getColCount() ? getBaseCell(row, col + 1) : null;

		if (cell == null) {
			return right == null ? 0 : right.getLBStyle();
		} else if (right == null) {
			return cell.getRBStyle();
		} else if (cell.getRBStyle() == 0) {
			return right.getLBStyle();
		} else if (right.getLBStyle() != 0
				&& right.getLBWidth() >= cell.getRBWidth()) {
			return right.getLBStyle();
		} else {
			return cell.getRBStyle();
		}
	}

	/**
	 * 返回指定格右边框的颜色
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 颜色
	 */
	public int getRBColor(int row, int col) {
		BaseCell cell = getBaseCell(row, col);
		// Same decision as getRBStyle but returns the colour, defaulting to BaseCell.COLOR_BLACK
		// when both cells are missing.
		BaseCell right = col < getColCount() ? getBaseCell(row, col + 1) : null;

		if (cell == null) {
			return right == null ? BaseCell.COLOR_BLACK : right.getLBColor();
		} else if (right == null) {
			return cell.getRBColor();
		} else if (cell.getRBStyle() == 0) {
			return right.getLBColor();
		} else if (right.getLBStyle() != 0
				&& right.getLBWidth() >= cell.getRBWidth()) {
			return right.getLBColor();
		} else {
			return cell.getRBColor();
		}
	}

	/**
	 * 返回指定格右边框的宽度
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 宽度
	 */
	public float getRBWidth(int row, int col) {
		BaseCell cell = getBaseCell(row, col);
		// Same decision as getRBStyle but returns the width, defaulting to 1 when both cells are
		// missing.
		BaseCell right = col < getColCount() ? getBaseCell(row, col + 1) : null;

		if (cell == null) {
			return right == null ? 1 : right.getLBWidth();
		} else if (right == null) {
			return cell.getRBWidth();
		} else if (cell.getRBStyle() == 0) {
			return right.getLBWidth();
		} else if (right.getLBStyle() != 0
				&& right.getLBWidth() >= cell.getRBWidth()) {
			return right.getLBWidth();
		} else {
			return cell.getRBWidth();
		}
	}

	/**
	 * 返回指定格下边框的式样
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 式样
	 */
	public byte getBBStyle(int row, int col) {
		BaseCell cell = getBaseCell(row, col);
		// The cell below wins equal widths (>=), which matches getTBStyle, where the upper cell
		// needs a strictly greater width; both sides of a horizontal edge therefore resolve to the
		// same cell. The last row has no lower neighbour.
		BaseCell bottom = row < getRowCount() ? getBaseCell(row + 1, col) : null;

		if (cell == null) {
			return bottom == null ? 0 : bottom.getTBStyle();
		} else if (bottom == null) {
			return cell.getBBStyle();
		} else if (cell.getBBStyle() == 0) {
			return bottom.getTBStyle();
		} else if (bottom.getTBStyle() != 0
				&& bottom.getTBWidth() >= cell.getBBWidth()) {
			return bottom.getTBStyle();
		} else {
			return cell.getBBStyle();
		}
	}

	/**
	 * 返回指定格下边框的颜色
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 颜色
	 */
	public int getBBColor(int row, int col) {
		BaseCell cell = getBaseCell(row, col);
		// Same decision as getBBStyle but returns the colour, defaulting to BaseCell.COLOR_BLACK
		// when both cells are missing.
		BaseCell bottom = row < getRowCount() ? getBaseCell(row + 1, col) : null;

		if (cell == null) {
			return bottom == null ? BaseCell.COLOR_BLACK : bottom.getTBColor();
		} else if (bottom == null) {
			return cell.getBBColor();
		} else if (cell.getBBStyle() == 0) {
			return bottom.getTBColor();
		} else if (bottom.getTBStyle() != 0
				&& bottom.getTBWidth() >= cell.getBBWidth()) {
			return bottom.getTBColor();
		} else {
			return cell.getBBColor();
		}
	}

	/**
	 * 返回指定格下边框的宽度
	 * @param row 行号，从1开始
	 * @param col 列号，从1开始
	 * @return 宽度
	 */
	public float getBBWidth(int row, int col) {
		BaseCell cell = getBaseCell(row, col);
		// Same decision as getBBStyle but returns the width, defaulting to 1 when both cells are
		// missing.
		BaseCell bottom = row < getRowCount() ? getBaseCell(row + 1, col) : null;

		if (cell == null) {
			return bottom == null ? 1 : bottom.getTBWidth();
		} else if (bottom == null) {
			return cell.getBBWidth();
		} else if (cell.getBBStyle() == 0) {
			return bottom.getTBWidth();
		} else if (bottom.getTBStyle() != 0
				&& bottom.getTBWidth() >= cell.getBBWidth()) {
			return bottom.getTBWidth();
		} else {
			return cell.getBBWidth();
		}
	}

	/**
	 * 增加一行格列报表对象
	 */
	public void addRow() {
		addRow(1);
	}

	/**
	 * 指定增加行的行数增加多行的格列报表对象
	 * @param rowCount需要增加的行数
	 */
	public void addRow(int rowCount) {
		if (rowCount < 1)
			return;

		// The old matrix row size equals the old row count plus 1, which is the index of the first
		// appended row; with 10 rows the matrix has 11 and the new rows start at 11.
		int row = cellMatrix.getRowSize();
		cellMatrix.addRows(rowCount);
		createRowCells(row, rowCount);
		// Headers are created first, then cells across every existing column of the new rows.
		createCells(row, rowCount, 1, getColCount());
	}

	/**
	 * 增加一列格列报表对象
	 */
	public void addCol() {
		addCol(1);
	}

	/**
	 * 指定增加列的列数增加多列格列报表对象
	 * @param colCount需要增加的列数
	 */
	public void addCol(int colCount) {
		if (colCount < 1)
			return;

		// The old matrix column size is the index of the first appended column, for the same
		// reason as in addRow.
		int col = cellMatrix.getColSize();
		cellMatrix.addCols(colCount);
		createColCells(col, colCount);
		createCells(1, getRowCount(), col, colCount);
	}

	/**
	 * 插入一行
	 * @param row 插入位置的行号
	 */
	public void insertRow(int row) {
		insertRow(row, 1);
	}

	/**
	 * 指定插入行的行数插入多行的格列报表对象
	 * @param row 插入位置的行号
	 * @param rowCount将需要插入的行数
	 */
	public void insertRow(int row, int rowCount) {
		// Row numbers are 1-based. Inserting at row count + 1 is an append handled by addRow, and
		// any row farther out is ignored without an error.
		if (row < 1 || rowCount < 1)
			return;

		int oldRowCount = getRowCount();

		if (row == oldRowCount + 1) {
			addRow(rowCount);
			return;
		} else if (row > oldRowCount) {
			return;
		}

		int colCount = getColCount();

		// Merges are widened before the matrix changes, because adjustRowMerge scans upward from
		// row - 1 using the current positions.
		adjustRowMerge(row, rowCount, null);
		cellMatrix.insertRows(row, rowCount);
		createRowCells(row, rowCount);
		createCells(row, rowCount, 1, colCount);
		// The rows pushed down still carry their old row numbers, so renumbering starts at the
		// first row after the inserted block.
		adjustRow(row + rowCount);
		// The new cells take borders from the rows around them, but only where those rows agree.
		adjustRowBorders(row, rowCount);
		List errorCells = new ArrayList(); // 内容为 BaseCell 对象

		// A column base of -1 with increment 0 tells relativeRegulate that only rows moved; the
		// cells it collects are dropped because an insertion returns no undo handler.
		relativeRegulate(row, rowCount, -1, 0, oldRowCount, colCount,
				errorCells);
	}

	/**
	 * 在第col列插入一列
	 * @param col 第col列
	 */
	public void insertCol(int col) {
		insertCol(col, 1);
	}

	/**
	 * 指定插入列的列数插入多列的格列报表对象
	 * @param col 插入位置的列号
	 * @param colCount 将需要插入的列数
	 */
	public void insertCol(int col, int colCount) {
		if (col < 1 || colCount < 1)
			return;

		int oldColCount = getColCount();

		if (col == oldColCount + 1) {
			addCol(colCount);
			return;
		} else if (col > oldColCount) {
			return;
		}

		int rowCount = getRowCount();
		// Same steps as insertRow with rows and columns swapped.
		adjustColMerge(col, colCount, null);
		cellMatrix.insertCols(col, colCount);
		createColCells(col, colCount);
		createCells(1, rowCount, col, colCount);
		adjustCol(col + colCount);
		adjustColBorders(col, colCount);
		List errorCells = new ArrayList(); // 内容为 BaseCell 对象

		// A row base of -1 with increment 0 tells relativeRegulate that only columns moved.
		relativeRegulate(-1, 0, col, colCount, rowCount, oldColCount,
				errorCells);
	}

	/**
	 * 删除一行
	 * @param row删除行的行号
	 * @return 一个 UndoHandler 对象用于 UNDO 操作
	 */
	public UndoHandler removeRow(int row) {
		return removeRow(row, 1);
	}

	/**
	 * 指定将要删除的行数删除多行格列的报表对象
	 * @param row 删除行的行号
	 * @param rowCount 将要删除的行数
	 * @return 一个 UndoHandler 对象用于 UNDO 操作
	 */
	public UndoHandler removeRow(int row, int rowCount) {
		// Only the count is checked; row is assumed to be a valid 1-based position.
		if (rowCount < 1)
			return null;

		List areaList = new ArrayList(); // MergeArea 对象的序列
		// A negative count makes adjustRowMerge shrink or cut the merges above the block; merges
		// that get cut are recorded in areaList so undo can restore them.
		adjustRowMerge(row, -rowCount, areaList);
		Object[][] srcRows = new Object[rowCount][];
		for (int r = row, i = 0; i < rowCount; r++, i++) {
			// Each row array is captured before deletion, with the header in slot 0 and the cells
			// after it. Its cells keep their original row numbers, because adjustRow later
			// renumbers only the rows that remain.
			srcRows[i] = (Object[]) cellMatrix.getRow(r);
		}

		int oldRowCount = getRowCount();
		int oldColCount = getColCount();

		cellMatrix.deleteRows(row, rowCount);
		// After deletion, the rows from row onward are the former later rows, and they are
		// renumbered to their new positions.
		adjustRow(row);
		List errorCells = new ArrayList(); // 内容为 BaseCell 对象
		// References shift by -rowCount. The cells collected in errorCells go to the undo handler
		// so their earlier content can be put back.
		relativeRegulate(row, -rowCount, -1, 0, oldRowCount, oldColCount,
				errorCells);

		// Empty lists leave the handler's arrays null, which its undo treats as nothing to
		// restore.
		RemoveRowUndoHandler_2 undoHandler = new RemoveRowUndoHandler_2(srcRows);
		undoHandler.setMergeAreaList(areaList);
		undoHandler.setErrorRefCells(errorCells);
		return undoHandler;
	}

	public UndoHandler removeRows(int[] rows) {
		if (rows == null || rows.length == 0)
			return null;

		// The indexes are read as ascending: runs are detected from consecutive values, and the
		// undo handler derives insertion points from that order.
		int rowCount = rows.length;
		List areaList = new ArrayList(); // MergeArea 对象的序列
		// 按连续的行段从后往前调整合并格
		for (int i = rows.length - 1; i >= 0; i--) {
			int start = i;
			while (i > 0 && rows[i] == rows[i - 1] + 1)
				i--;
			// i - start - 1 is minus the length of the run. For rows {3,4,7}, the first pass stops
			// at 7 and calls adjustRowMerge(7, -1); the next pass joins 4 with 3 and calls
			// adjustRowMerge(3, -2). Runs are handled from the last one back.
			adjustRowMerge(rows[i], i - start - 1, areaList);
		}

		Object[][] srcRows = new Object[rowCount][];
		for (int i = 0; i < rowCount; i++) {
			// Rows are captured before deleteRows, while their arrays still sit at the original
			// indexes.
			srcRows[i] = (Object[]) cellMatrix.getRow(rows[i]);
		}

		int oldRowCount = getRowCount();
		cellMatrix.deleteRows(rows);
		// Renumbering starts at the first deleted index, because every later row may have moved.
		adjustRow(rows[0]);
		List errorCells = new ArrayList(); // 内容为 BaseCell 对象
		// The array form of relativeRegulate gets the deleted indexes with isInsert false and
		// collects the affected cells for undo.
		relativeRegulate(rows, false, oldRowCount, errorCells);

		RemoveRowsUndoHandler_2 undoHandler = new RemoveRowsUndoHandler_2(srcRows, rows);
		undoHandler.setMergeAreaList(areaList);
		undoHandler.setErrorRefCells(errorCells);
		return undoHandler;
	}

	/**
	 * 删除第col列
	 * @param col 删除列的列号
	 * @return 一个 UndoHandler 对象用于 UNDO 操作
	 */
	public UndoHandler removeCol(int col) {
		return removeCol(col, 1);
	}

	/**
	 * 指定将要删除的列数删除多列格列的报表对象
	 * @param col 删除列的列号
	 * @param colCount 删除的列数
	 * @return 一个 UndoHandler 对象用于 UNDO 操作
	 */
	public UndoHandler removeCol(int col, int colCount) {
		if (colCount < 1)
			return null;

		List areaList = new ArrayList(); // MergeArea 对象的序列
		adjustColMerge(col, -colCount, areaList);
		// The matrix is stored by rows, so each deleted column is gathered into its own array.
		// Slot 0 is the column header and slots 1..rowSize-1 are that column's cells, which is the
		// layout the undo handler reads back.
		int rowSize = cellMatrix.getRowSize();
		Object[][] srcCols = new Object[colCount][];
		for (int c = col, i = 0; i < colCount; c++, i++) {
			Object[] cols = new Object[rowSize];
			srcCols[i] = cols;
			cols[0] = getColCell(c);
			for (int r = 1; r < rowSize; r++) {
				cols[r] = getCell(r, c);
			}
		}
		int oldRowCount = getRowCount();
		int oldColCount = getColCount();

		cellMatrix.deleteCols(col, colCount);
		// Columns from col onward are the former later columns and are renumbered.
		adjustCol(col);
		List errorCells = new ArrayList(); // 内容为 BaseCell 对象
		// A row base of -1 with increment 0 means only columns moved; the references shift by
		// -colCount.
		relativeRegulate(-1, 0, col, -colCount, oldRowCount, oldColCount,
				errorCells);

		RemoveColUndoHandler_2 undoHandler = new RemoveColUndoHandler_2(srcCols);
		undoHandler.setMergeAreaList(areaList);
		undoHandler.setErrorRefCells(errorCells);
		return undoHandler;
	}

	private void createCells(int row, int rowCount, int col, int colCount) {
		// Fills the block [row, row + rowCount) by [col, col + colCount) with cells from newCell
		// and replaces whatever those slots held.
		int endRow = row + rowCount;
		int endCol = col + colCount;
		for (int r = row; r < endRow; r++) {
			for (int c = col; c < endCol; c++) {
				cellMatrix.set(r, c, newCell(r, c));
			}
		}

	}

	private void createRowCells(int row, int rowCount) {
		// Fills column 0 for rows row..row + rowCount - 1 with new row headers.
		int endRow = row + rowCount;
		for (int r = row; r < endRow; r++) {
			cellMatrix.set(r, 0, newRowCell(r));
		}
	}

	private void createColCells(int col, int colCount) {
		// Fills row 0 for columns col..col + colCount - 1 with new column headers.
		int endCol = col + colCount;
		for (int c = col; c < endCol; c++) {
			cellMatrix.set(0, c, newColCell(c));
		}
	}

	/**
	 * 用于 增行、删行以及插行、插列等操作时，调整相关受影响格列对象中的行号信息
	 * @param row 从该行开始重新设置行号
	 */
	protected void adjustRow(int row) {
		// Matrix insertions and deletions move objects but not the row numbers stored in them, so
		// each header and non-null cell from row to the last row is given its current row. Every
		// header in that range must be present.
		int rowCount = getRowCount();
		int colCount = getColCount();

		for (int r = row; r <= rowCount; r++) {
			IRowCell rowCell = getRowCell(r);
			rowCell.setRow(r);
			for (int c = 1; c <= colCount; c++) {
				INormalCell cell = getCell(r, c);
				if (cell != null)
					cell.setRow(r);
			}
		}
	}

	/**
	 * 调整相关受影响列列对象中的新列号信息
	 * @param col 将要开始调整的列号
	 */
	private void adjustCol(int col) {
		// Column counterpart of adjustRow: headers and non-null cells from col onward are given
		// their current column.
		int rowCount = getRowCount();
		int colCount = getColCount();

		for (int c = col; c <= colCount; c++) {
			IColCell colCell = getColCell(c);
			colCell.setCol(c);
			for (int r = 1; r <= rowCount; r++) {
				INormalCell cell = getCell(r, c);
				if (cell != null)
					cell.setCol(c);
			}
		}
	}

	/**
	 * 插行时候调整所有格的边框(例如当前格和前一个格是一样的使用前一个格边框)
	 */
	private void adjustRowBorders(int row, int rowCount) {
		// This runs after the rows are inserted, so the counts already include them. upRow is the
		// row above the new block and downRow is the first shifted original row; inserting 2 rows
		// at 5 gives upRow 4, new rows 5 and 6, and downRow 7. Nothing happens when the block
		// starts at row 1.
		int oldRowCount = getRowCount();
		int oldColCount = getColCount();
		int upRow = row - 1;
		int downRow = row + rowCount;
		if (upRow >= 1 && downRow <= oldRowCount) {
			for (int c = 1; c <= oldColCount; c++) {
				byte style;
				int color;
				float width;

				BaseCell upCell = (BaseCell) getBaseCell(upRow, c);
				BaseCell downCell = (BaseCell) getBaseCell(downRow, c);
				if (upCell == null || downCell == null)
					continue;

				// left
				if (upCell.getLBStyle() == downCell.getLBStyle()
						&& upCell.getLBColor() == downCell.getLBColor()
						&& upCell.getLBWidth() == downCell.getLBWidth()) {
					// The new cells get left borders only when the cells above and below have the
					// same left style, colour and width, so a vertical line through the insertion
					// point stays continuous.
					style = upCell.getLBStyle();
					color = upCell.getLBColor();
					width = upCell.getLBWidth();
					for (int r = row; r < downRow; r++) {
						BaseCell cell = (BaseCell) getBaseCell(r, c);
						cell.setLBStyle(style);
						cell.setLBColor(color);
						cell.setLBWidth(width);
					}
				}

				// right
				if (upCell.getRBStyle() == downCell.getRBStyle()
						&& upCell.getRBColor() == downCell.getRBColor()
						&& upCell.getRBWidth() == downCell.getRBWidth()) {
					// Right edges are copied under the same rule, checked on their own.
					style = upCell.getRBStyle();
					color = upCell.getRBColor();
					width = upCell.getRBWidth();
					for (int r = row; r < downRow; r++) {
						BaseCell cell = (BaseCell) getBaseCell(r, c);
						cell.setRBStyle(style);
						cell.setRBColor(color);
						cell.setRBWidth(width);
					}
				}

				// top and bottom
				if (upCell.getBBStyle() == downCell.getTBStyle()
						&& upCell.getBBColor() == downCell.getTBColor()
						&& upCell.getBBWidth() == downCell.getTBWidth()) {
					// A horizontal edge is copied only when the bottom of the upper cell equals
					// the top of the lower cell. Each new row then gets that edge as both its top
					// and its bottom, so the line is repeated between every inserted row.
					style = upCell.getBBStyle();
					color = upCell.getBBColor();
					width = upCell.getBBWidth();
					for (int r = row; r < downRow; r++) {
						BaseCell cell = (BaseCell) getBaseCell(r, c);
						cell.setTBStyle(style);
						cell.setTBColor(color);
						cell.setTBWidth(width);
						cell.setBBStyle(style);
						cell.setBBColor(color);
						cell.setBBWidth(width);
					}
				}
			}
		}
	}

	/**
	 * 插列时候调整所有格的边框(例如当前格和前一个格是一样的使用前一个格边框)
	 */
	private void adjustColBorders(int col, int colCount) {
		int oldRowCount = getRowCount();
		int oldColCount = getColCount();
		// This also runs after insertion. leftCol is the column before the new block and rightCol
		// the first shifted original column; nothing happens when the block starts at column 1.
		int leftCol = col - 1;
		int rightCol = col + colCount;
		if (leftCol >= 1 && rightCol <= oldColCount) {
			for (int r = 1; r <= oldRowCount; r++) {
				byte style;
				int color;
				float width;

				BaseCell leftCell = (BaseCell) getBaseCell(r, leftCol);
				BaseCell rightCell = (BaseCell) getBaseCell(r, rightCol);
				if (leftCell == null || rightCell == null)
					continue;

				// left and right
				if (leftCell.getRBStyle() == rightCell.getLBStyle()
						&& leftCell.getRBColor() == rightCell.getLBColor()
						&& leftCell.getRBWidth() == rightCell.getLBWidth()) {
					// If the right edge of the left cell equals the left edge of the right cell,
					// each new column gets that line on both its left and its right.
					style = leftCell.getRBStyle();
					color = leftCell.getRBColor();
					width = leftCell.getRBWidth();
					for (int c = col; c < rightCol; c++) {
						BaseCell cell = (BaseCell) getBaseCell(r, c);
						cell.setLBStyle(style);
						cell.setLBColor(color);
						cell.setLBWidth(width);
						cell.setRBStyle(style);
						cell.setRBColor(color);
						cell.setRBWidth(width);
					}
				}

				// top
				if (leftCell.getTBStyle() == rightCell.getTBStyle()
						&& leftCell.getTBColor() == rightCell.getTBColor()
						&& leftCell.getTBWidth() == rightCell.getTBWidth()) {
					// Top and bottom edges are checked separately, each copied only when the cells
					// left and right of the block match, so a horizontal line through the
					// insertion point is not broken.
					style = leftCell.getTBStyle();
					color = leftCell.getTBColor();
					width = leftCell.getTBWidth();
					for (int c = col; c < rightCol; c++) {
						BaseCell cell = (BaseCell) getBaseCell(r, c);
						cell.setTBStyle(style);
						cell.setTBColor(color);
						cell.setTBWidth(width);
					}
				}

				// bottom
				if (leftCell.getBBStyle() == rightCell.getBBStyle()
						&& leftCell.getBBColor() == rightCell.getBBColor()
						&& leftCell.getBBWidth() == rightCell.getBBWidth()) {
					style = leftCell.getBBStyle();
					color = leftCell.getBBColor();
					width = leftCell.getBBWidth();
					for (int c = col; c < rightCol; c++) {
						BaseCell cell = (BaseCell) getBaseCell(r, c);
						cell.setBBStyle(style);
						cell.setBBColor(color);
						cell.setBBWidth(width);
					}
				}
			}
		}
	}

	/**
	 * 调整受行影响格的行合并数
	 * @param row 从该行开始调整报表
	 * @param rowCount 需要调整的行数
	 * @param areaList MergeArea 对象的序列
	 */
	private void adjustRowMerge(int row, int rowCount, List areaList) {
		int colCount = getColCount();
		// For each column, the scan moves upward from the row above row to the nearest cell whose
		// row merge count exceeds 1, and stops at the first one found whether or not that cell
		// reaches row. Merges whose top is at row or below are not touched.
		int startRow = row - 1;

		if (rowCount > 0) { // 增加的话，只需要简单调整
			for (int c = 1; c <= colCount; c++) {
				for (int r = startRow; r > 0; r--) {
					BaseCell cell = (BaseCell) getBaseCell(r, c);
					if (cell == null)
						continue;
					int mergeCount = cell.getRowMergedCount();
					if (mergeCount > 1) {
						// A merge with top r and count m covers rows r..r + m - 1, so it reaches
						// row when r + m > row. That merge takes in the inserted rows, and the
						// column index skips the rest of its width so it is adjusted only once.
						if (r + mergeCount > row) {
							cell.setRowMergedCount(mergeCount + rowCount);
							c += cell.getColMergedCount() - 1;
						}
						break;
					}
				}
			}
		} else {
			for (int c = 1; c <= colCount; c++) {
				for (int r = startRow; r > 0; r--) {
					BaseCell cell = (BaseCell) getBaseCell(r, c);
					if (cell == null)
						continue;

					int mergeCount = cell.getRowMergedCount();
					if (mergeCount > 1) {
						if (r + mergeCount > row) {
							int colMergeCount = cell.getColMergedCount();
							// For a merge at r = 2 with count 5, covering rows 2..6: deleting rows
							// 5..8 (row 5, rowCount -4) gives 9 >= 7, so the merge is cut to 5 - 2
							// = 3 rows and its original 5-row area is recorded. Deleting rows 4..5
							// (row 4, rowCount -2) gives 6 < 7, so it shrinks to 5 - 2 = 3.
							if (row - rowCount >= r + mergeCount) {
								cell.setRowMergedCount(row - r);
								if (areaList != null)
									areaList.add(new MergeArea(r, c, mergeCount,
											colMergeCount));
							} else {
								cell.setRowMergedCount(mergeCount + rowCount);
							}
							// Skips the remaining columns covered by this merge so it is not met
							// again from the next column.
							c += colMergeCount - 1;
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * 调整受列影响格的列合并数
	 * @param col 从col列开始调整报表
	 * @param colCount 需要调整的列数
	 * @param areaList MergeArea 对象的序列
	 */
	private void adjustColMerge(int col, int colCount, List areaList) {
		int rowCount = getRowCount();
		// Column counterpart of adjustRowMerge. For each row, the scan moves left from col - 1 to
		// the nearest cell whose column merge count exceeds 1 and stops there; a merge with left
		// column c and count m covers c..c + m - 1.
		int startCol = col - 1;

		if (colCount > 0) { // 增加的话，只需要简单调整
			for (int r = 1; r <= rowCount; r++) {
				for (int c = startCol; c > 0; c--) {
					BaseCell cell = (BaseCell) getBaseCell(r, c);
					if (cell == null) {
						continue;
					}

					int mergeCount = cell.getColMergedCount();
					if (mergeCount > 1) {
						if (c + mergeCount > col) {
							// The merge spans the insertion point, so it takes in the inserted
							// columns, and the row index skips the rest of its height.
							cell.setColMergedCount(mergeCount + colCount);
							r += cell.getRowMergedCount() - 1;
						}
						break;
					}
				}
			}
		} else {
			for (int r = 1; r <= rowCount; r++) {
				for (int c = startCol; c > 0; c--) {
					BaseCell cell = (BaseCell) getBaseCell(r, c);
					if (cell == null) {
						continue;
					}

					int mergeCount = cell.getColMergedCount();
					if (mergeCount > 1) { // 找到了主格
						if (c + mergeCount > col) { // 包含被删除的列
							int rowMergeCount = cell.getRowMergedCount();
							// For a merge at c = 3 with count 4, covering columns 3..6: deleting
							// columns 5..7 (col 5, colCount -3) gives 8 >= 7, so it is cut to 2
							// and the original 4-column area is recorded. Deleting only column 4
							// gives 5 < 7, so it shrinks to 3.
							if (col - colCount >= c + mergeCount) { // 删除范围覆盖合并区的末端，截断合并区并记录原区域
								cell.setColMergedCount(col - c);
								if (areaList != null)
									areaList.add(new MergeArea(r, c,
											rowMergeCount, mergeCount));
							} else { // 幅度小，只要压缩
								cell.setColMergedCount(mergeCount + colCount);
							}
							r += rowMergeCount - 1; // 跳过并入主格的区域
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * 进行深度clone操作
	 */
	public Object deepClone() {
		// newReport supplies an empty report of the same subclass; its matrix is then replaced by
		// a new one of the same size.
		BaseReport rd = newReport();

		int colSize = cellMatrix.getColSize();
		int rowSize = cellMatrix.getRowSize();
		rd.cellMatrix = new Matrix(rowSize, colSize);
		for (int c = 1; c < colSize; c++) {
			for (int r = 1; r < rowSize; r++) {
				INormalCell cell = getCell(r, c);
				if (cell == null)
					continue;

				// Each cell is deep-cloned and pointed at the new report so its lookups resolve
				// against the copy; null slots stay null.
				INormalCell cellClone = (INormalCell) cell.deepClone();
				cellClone.setCellSet(rd); // 很关键，不同的报表对象应该对应
											// 不同的格对象
				rd.cellMatrix.set(r, c, cellClone);
			}
		}

		for (int c = 1; c < colSize; c++) {
			// Headers are cloned without null checks, so every header slot must be filled.
			rd.cellMatrix.set(0, c, getColCell(c).deepClone());
		}
		for (int r = 1; r < rowSize; r++) {
			rd.cellMatrix.set(r, 0, getRowCell(r).deepClone());
		}

		rd.unit = unit;
		rd.dispRatio = dispRatio;
		rd.notes = notes;
		rd.tip = tip;
		rd.cssFileName = cssFileName; // String 是常量，可以共享
		rd.cssFileEncoding = cssFileEncoding;
		// The page config is assigned by reference and not cloned. The other optional settings are
		// deep-cloned when present and stay null otherwise.
		rd.ps = ps;
		if (paramList != null) {
			rd.paramList = (ParamList) paramList.deepClone();
		}
		if (backGraphConfig != null) {
			rd.backGraphConfig = (BackGraphConfig) backGraphConfig.deepClone();
		}
		if (editRefList != null) {
			rd.editRefList = (EditRefList) editRefList.deepClone();
		}
		if (exportConfig != null) {
			rd.exportConfig = (ExportConfig) exportConfig.deepClone();
		}
		
		return rd;
	}

	/**
	 * 接口Externalizable方法
	 * @param o ObjectOutput
	 * @throws IOException
	 */
	public void writeExternal(ObjectOutput o) throws IOException {
		// The field order here is the stream format, and readExternal must read the same fields in
		// the same order.
		o.writeByte(FORMAT_VERSION);
		o.writeObject(cellMatrix);
		o.writeByte(unit);
		o.writeInt(dispRatio);
		o.writeObject(notes);
		o.writeObject(tip);
		o.writeObject(cssFileName);
		o.writeObject(cssFileEncoding);
		o.writeObject(ps);
		o.writeObject(paramList);
		o.writeObject(backGraphConfig);
		o.writeObject(editRefList);
		o.writeObject(exportConfig);
	}

	/**
	 * 接口Externalizable方法
	 * @param o ObjectInput
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void readExternal(ObjectInput o) throws IOException,
			ClassNotFoundException {
		// The version byte is read so the following fields line up, but its value is not used.
		o.readByte(); // formatVersion
		cellMatrix = (Matrix) o.readObject();
		unit = o.readByte();
		dispRatio = o.readInt();
		notes = (String) o.readObject();
		tip = (String) o.readObject();
		cssFileName = (String) o.readObject();
		cssFileEncoding = (String) o.readObject();
		ps = (PageConfig) o.readObject();
		paramList = (ParamList) o.readObject();
		backGraphConfig = (BackGraphConfig) o.readObject();
		editRefList = (EditRefList) o.readObject();
		exportConfig = (ExportConfig) o.readObject();
	}

	/**
	 * 序列化
	 * @return
	 */
	public byte[] serialize() throws IOException {
		// Record layout: row count, column count, every row header, every column header, all cells
		// row by row, then unit, ratio, four strings, the page config and four optional records;
		// fillRecord reads them back in exactly this order.
		ByteArrayOutputRecord o = new ByteArrayOutputRecord();

		int rowCount = getRowCount();
		int colCount = getColCount();
		o.writeInt(rowCount);
		o.writeInt(colCount);
		for (int r = 1; r <= rowCount; r++) {
			IRowCell rc = getRowCell(r);
			o.writeRecord(rc);
		}
		for (int c = 1; c <= colCount; c++) {
			IColCell cc = getColCell(c);
			o.writeRecord(cc);
		}
		for (int r = 1; r <= rowCount; r++) {
			for (int c = 1; c <= colCount; c++) {
				INormalCell nc = getCell(r, c);
				o.writeRecord(nc);
			}
		}

		o.writeByte(unit);
		o.writeInt(dispRatio);
		o.writeString(notes);
		o.writeString(tip);
		o.writeString(cssFileName);
		o.writeString(cssFileEncoding);
		// The page config is written after a presence flag and its class name, because fillRecord
		// needs an instance of the concrete class before it can read into it.
		if (ps == null) {
			o.writeBoolean(false);
		} else {
			o.writeBoolean(true);
			o.writeString(ps.getClass().getName());
			o.writeRecord(ps);
		}
		o.writeRecord(paramList);
		o.writeRecord(backGraphConfig);
		o.writeRecord(editRefList);
		o.writeRecord(exportConfig);
		
		return o.toByteArray();
	}

	/**
	 * 填充序列化数据buf
	 * @param buf
	 */
	public void fillRecord(byte[] buf) throws IOException,
			ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
		int rowCount = in.readInt();
		int colCount = in.readInt();
		// The matrix is rebuilt from the stored counts plus one header row and one header column.
		// Each header and cell is read into a fresh object from the subclass factories, so the
		// factories decide the concrete types.
		cellMatrix = new Matrix(rowCount + 1, colCount + 1);
		for (int r = 1; r <= rowCount; r++) {
			IRowCell rc = (IRowCell) in.readRecord(newRowCell(r));
			cellMatrix.set(r, 0, rc);
		}
		for (int c = 1; c <= colCount; c++) {
			IColCell cc = (IColCell) in.readRecord(newColCell(c));
			cellMatrix.set(0, c, cc);
		}

		for (int r = 1; r <= rowCount; r++) {
			for (int c = 1; c <= colCount; c++) {
				INormalCell nc = (INormalCell) in.readRecord(newCell(r, c));
				cellMatrix.set(r, c, nc);
			}
		}

		unit = in.readByte();
		dispRatio = in.readInt();
		notes = in.readString();
		tip = (String) in.readString();
		cssFileName = in.readString();
		cssFileEncoding = in.readString();
		if (in.readBoolean()) {
			try {
				String className = in.readString();
				// The class is loaded without initialising it and is accepted only if it is both a
				// PageConfig and an IRecord; it is then created through its no-argument
				// constructor.
				Class<?> cls = Class.forName(className, false,
						BaseReport.class.getClassLoader());
				if (!PageConfig.class.isAssignableFrom(cls)
						|| !IRecord.class.isAssignableFrom(cls)) {
					throw new IOException("Invalid page config class: " + className);
				}
				IRecord obj = (IRecord) cls.newInstance();
				ps = (PageConfig) in.readRecord(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// These four are always read into new default instances, whatever the fields held before.
		paramList = (ParamList) in.readRecord(new ParamList());
		backGraphConfig = (BackGraphConfig) in
				.readRecord(new BackGraphConfig());
		editRefList = (EditRefList) in.readRecord(new EditRefList());
		exportConfig = (ExportConfig) in.readRecord(new ExportConfig());
	}

	/**
	 * 实现ICellSet的方法
	 */
	public Context getContext() {
		// The base class has no context and returns null.
		return null;
	}

	/**
	 * report 中删除列的 Undo 功能
	 */
	private class RemoveColUndoHandler implements UndoHandler {
		/**
		 * Each element is one deleted column in the layout built by removeCol: slot 0 holds its
		 * header and slots 1.. hold its cells.
		 */
		private Object[][] srcCols;
		private BaseCell[] errorRefCells;
		private MergeArea[] mergeAreaList;

		public RemoveColUndoHandler(Object[][] srcCols) {
			this.srcCols = srcCols;
		}

		public void setErrorRefCells(List list) {
			// An empty list leaves the array null, which undo treats as nothing to restore.
			if (list.size() > 0) {
				errorRefCells = new BaseCell[list.size()];
				list.toArray(errorRefCells);
			}
		}

		public void setMergeAreaList(List list) {
			if (list.size() > 0) {
				mergeAreaList = new MergeArea[list.size()];
				list.toArray(mergeAreaList);
			}
		}

		public void undo() {
			// The saved header was not renumbered after deletion, so it still carries the original
			// number of the first deleted column.
			int col = ((IColCell) srcCols[0][0]).getCol();
			int colCount = srcCols.length;
			int oldRowCount = getRowCount();
			int oldColCount = getColCount();

			// References are shifted back while the columns are still gone, which reverses the
			// shift made at deletion; the collected cells then get their saved content back
			// through set.
			relativeRegulate(-1, 0, col, colCount, oldRowCount, oldColCount,
					new ArrayList());

			if (errorRefCells != null) { // 恢复引用出错格的原内容
				for (int i = 0, size = errorRefCells.length; i < size; i++) {
					BaseCell cell = errorRefCells[i];
					BaseCell old = getBaseCell(cell.getRow(), cell.getCol());
					old.set(cell);
				}
			}

			// The columns are reinserted and filled from the saved arrays through setColCell and
			// setCell, which also rewrite the position stored in each restored cell.
			cellMatrix.insertCols(col, colCount);
			for (int c = col, i = 0; i < colCount; c++, i++) {
				Object[] cols = (Object[]) srcCols[i];
				setColCell(c, (IColCell) cols[0]);
				for (int r = 1; r <= oldRowCount; r++) {
					setCell(r, c, (INormalCell) cols[r]);
				}
			}

			// The columns after the block are renumbered and merges spanning the insertion point
			// are widened. After that, merges cut at deletion get their recorded counts back,
			// which overrides any widening.
			adjustCol(col + colCount);
			adjustColMerge(col, colCount, null);

			if (mergeAreaList != null) {
				for (int i = 0, size = mergeAreaList.length; i < size; i++) {
					MergeArea area = mergeAreaList[i];
					BaseCell cell = getBaseCell(area.getStartRow(),
							area.getStartCol());
					cell.setRowMergedCount(area.getRowMergedCount());
					cell.setColMergedCount(area.getColMergedCount());
				}
			}
		}
	}

	/**
	 * report中删除行的 Undo 功能
	 */
	private class RemoveRowUndoHandler implements UndoHandler {
		/**
		 * Each element is one whole deleted row array, with its header in slot 0.
		 */
		private Object[][] srcRows;
		private BaseCell[] errorRefCells;
		private MergeArea[] mergeAreaList;

		public RemoveRowUndoHandler(Object[][] srcRows) {
			this.srcRows = srcRows;
		}

		public void setErrorRefCells(List list) {
			if (list.size() > 0) {
				errorRefCells = new BaseCell[list.size()];
				list.toArray(errorRefCells);
			}
		}

		public void setMergeAreaList(List list) {
			if (list.size() > 0) {
				mergeAreaList = new MergeArea[list.size()];
				list.toArray(mergeAreaList);
			}
		}

		public void undo() {
			// The saved row header keeps its original row number because deletion renumbers only
			// the remaining rows.
			int row = ((IRowCell) srcRows[0][0]).getRow();
			int rowCount = srcRows.length;
			int oldRowCount = getRowCount();
			int oldColCount = getColCount();

			// References move forward by rowCount before the rows return, reversing the deletion's
			// shift; the collected cells are then restored with set.
			relativeRegulate(row, rowCount, -1, 0, oldRowCount, oldColCount,
					new ArrayList());

			if (errorRefCells != null) { // 恢复引用出错格的原内容
				for (int i = 0, size = errorRefCells.length; i < size; i++) {
					BaseCell cell = errorRefCells[i];
					BaseCell old = getBaseCell(cell.getRow(), cell.getCol());
					old.set(cell);
				}
			}

			// setRow puts the saved arrays back as they are; their cells still hold the original
			// row numbers.
			cellMatrix.insertRows(row, rowCount);
			for (int r = row, i = 0; i < rowCount; r++, i++) {
				cellMatrix.setRow(r, srcRows[i]);
			}

			// Later rows are renumbered and spanning merges are widened; the recorded cut merges
			// are restored last so their exact original counts win.
			adjustRow(row + rowCount);
			adjustRowMerge(row, rowCount, null);

			if (mergeAreaList != null) {
				for (int i = 0, size = mergeAreaList.length; i < size; i++) {
					MergeArea area = mergeAreaList[i];
					BaseCell cell = getBaseCell(area.getStartRow(),
							area.getStartCol());
					cell.setRowMergedCount(area.getRowMergedCount());
					cell.setColMergedCount(area.getColMergedCount());
				}
			}
		}
	}

	/**
	 * report中删除多行的 Undo 功能
	 */
	private class RemoveRowsUndoHandler implements UndoHandler {
		private Object[][] rows;
		/**
		 * The deleted indexes in the ascending order that removeRows received.
		 */
		private int[] rowSeqs;
		private BaseCell[] errorRefCells;
		private MergeArea[] mergeAreaList;

		public RemoveRowsUndoHandler(Object[][] srcRows, int[] deleteSeqs) {
			this.rows = srcRows;
			this.rowSeqs = deleteSeqs;
		}

		public void setErrorRefCells(List list) {
			if (list.size() > 0) {
				errorRefCells = new BaseCell[list.size()];
				list.toArray(errorRefCells);
			}
		}

		public void setMergeAreaList(List list) {
			if (list.size() > 0) {
				mergeAreaList = new MergeArea[list.size()];
				list.toArray(mergeAreaList);
			}
		}

		public void undo() {
			Object[][] rows = this.rows;
			int[] rowSeqs = this.rowSeqs;

			int deleteCount = rowSeqs.length;
			int[] insertSeqs = new int[deleteCount];
			for (int i = 0; i < deleteCount; i++) {
				// Turns the original indexes into positions in the shrunken table. Deleted rows 3,
				// 4 and 7 give 3, 3 and 5, because two deleted rows came before row 7.
				insertSeqs[i] = rowSeqs[i] - i;
			}

			int oldRowCount = getRowCount();
			relativeRegulate(insertSeqs, true, oldRowCount, new ArrayList());

			if (errorRefCells != null) { // 恢复引用出错格的原内容
				for (int i = 0, size = errorRefCells.length; i < size; i++) {
					BaseCell cell = errorRefCells[i];
					BaseCell old = getBaseCell(cell.getRow(), cell.getCol());
					old.set(cell);
				}
			}

			cellMatrix.insertRows(insertSeqs);
			for (int i = 0; i < deleteCount; i++) {
				// Once the insertion points are open, the saved rows go back to their original
				// indexes.
				cellMatrix.setRow(rowSeqs[i], rows[i]);
			}

			adjustRow(insertSeqs[0]);
			// Merges are widened by one row for each insertion point, going from the last point to
			// the first.
			for (int r, i = insertSeqs.length - 1; i >= 0; i--) {
				r = insertSeqs[i];
				adjustRowMerge(r, 1, null);
			}

			// Recorded cut merges get their full counts back after the widening.
			if (mergeAreaList != null) { // 调整合并格主格的合并数
				for (int i = 0, size = mergeAreaList.length; i < size; i++) {
					MergeArea area = mergeAreaList[i];
					BaseCell cell = getBaseCell(area.getStartRow(),
							area.getStartCol());
					cell.setRowMergedCount(area.getRowMergedCount());
					cell.setColMergedCount(area.getColMergedCount());
				}
			}
		}
	}
	
	// 处理合并格的删除多行undo方式
	private class RemoveRowsUndoHandler_2 implements UndoHandler {
		private Object[][] rows;
		private int[] rowSeqs;
		private BaseCell[] errorRefCells;
		private MergeArea[] mergeAreaList;

		/**
		 * Holds the enclosing report; every undo step goes through this field.
		 */
		final BaseReport report = BaseReport.this;
		public RemoveRowsUndoHandler_2(Object[][] srcRows, int[] deleteSeqs) {
			this.rows = srcRows;
			this.rowSeqs = deleteSeqs;
		}

		public void setErrorRefCells(List list) {
			if (list.size() > 0) {
				errorRefCells = new BaseCell[list.size()];
				list.toArray(errorRefCells);
			}
		}

		public void setMergeAreaList(List list) {
			if (list.size() > 0) {
				mergeAreaList = new MergeArea[list.size()];
				list.toArray(mergeAreaList);
			}
		}

		public void undo() {
			Object[][] rows = this.rows;
			int[] rowSeqs = this.rowSeqs;

			int deleteCount = rowSeqs.length;
			int[] insertSeqs = new int[deleteCount];
			for (int i = 0; i < deleteCount; i++) {
				// Same conversion as in RemoveRowsUndoHandler: deleted rows {3,4,7} become
				// insertion points {3,3,5}.
				insertSeqs[i] = rowSeqs[i] - i;
			}

			int oldRowCount = report.getRowCount();
			// References are shifted back before the rows are restored, then the collected cells
			// get their saved content.
			report.relativeRegulate(insertSeqs, true, oldRowCount, new ArrayList());

			if (errorRefCells != null) { // 恢复引用出错格的原内容
				for (int i = 0, size = errorRefCells.length; i < size; i++) {
					BaseCell cell = errorRefCells[i];
					BaseCell old = report.getBaseCell(cell.getRow(), cell.getCol());
					old.set(cell);
				}
			}

			report.cellMatrix.insertRows(insertSeqs);
			for (int i = 0; i < deleteCount; i++) {
				// The saved row arrays return to their original indexes.
				report.cellMatrix.setRow(rowSeqs[i], rows[i]);
			}

			report.adjustRow(insertSeqs[0]);
			// Merges are widened one row per insertion point from the last to the first, then the
			// recorded cut merges are reset to their full counts.
			for (int r, i = insertSeqs.length - 1; i >= 0; i--) {
				r = insertSeqs[i];
				report.adjustRowMerge(r, 1, null);
			}

			if (mergeAreaList != null) { // 调整合并格主格的合并数
				for (int i = 0, size = mergeAreaList.length; i < size; i++) {
					MergeArea area = mergeAreaList[i];
					BaseCell cell = report.getBaseCell(area.getStartRow(),
							area.getStartCol());
					cell.setRowMergedCount(area.getRowMergedCount());
					cell.setColMergedCount(area.getColMergedCount());
				}
			}
		}
	}
	
	/**
	 * Undo handler returned by removeCol. It restores references, reinserts the saved columns,
	 * renumbers, widens merges and resets the recorded cut merges, calling the enclosing report
	 * through the report field.
	 */
	private class RemoveColUndoHandler_2 implements UndoHandler {
		private Object[][] srcCols;
		private BaseCell[] errorRefCells;
		private MergeArea[] mergeAreaList;

		final BaseReport report = BaseReport.this;

		public RemoveColUndoHandler_2(Object[][] srcCols) {
			this.srcCols = srcCols;
		}

		public void setErrorRefCells(List list) {
			if (list.size() > 0) {
				errorRefCells = new BaseCell[list.size()];
				list.toArray(errorRefCells);
			}
		}

		public void setMergeAreaList(List list) {
			if (list.size() > 0) {
				mergeAreaList = new MergeArea[list.size()];
				list.toArray(mergeAreaList);
			}
		}

		public void undo() {
			// The first saved header still carries the column number it had before deletion, which
			// gives the reinsertion point.
			int col = ((IColCell) srcCols[0][0]).getCol();
			int colCount = srcCols.length;
			int oldRowCount = report.getRowCount();
			int oldColCount = report.getColCount();

			report.relativeRegulate(-1, 0, col, colCount, oldRowCount, oldColCount,
					new ArrayList());

			if (errorRefCells != null) { // 恢复引用出错格的原内容
				for (int i = 0, size = errorRefCells.length; i < size; i++) {
					BaseCell cell = errorRefCells[i];
					BaseCell old = report.getBaseCell(cell.getRow(), cell.getCol());
					old.set(cell);
				}
			}

			// setColCell and setCell put each saved header and cell back and rewrite the positions
			// stored in them.
			report.cellMatrix.insertCols(col, colCount);
			for (int c = col, i = 0; i < colCount; c++, i++) {
				Object[] cols = (Object[]) srcCols[i];
				report.setColCell(c, (IColCell) cols[0]);
				for (int r = 1; r <= oldRowCount; r++) {
					report.setCell(r, c, (INormalCell) cols[r]);
				}
			}

			report.adjustCol(col + colCount);
			// Widening comes before the recorded areas are applied, so a merge that deletion cut
			// short ends with its original count.
			report.adjustColMerge(col, colCount, null);

			if (mergeAreaList != null) {
				for (int i = 0, size = mergeAreaList.length; i < size; i++) {
					MergeArea area = mergeAreaList[i];
					BaseCell cell = report.getBaseCell(area.getStartRow(),
							area.getStartCol());
					cell.setRowMergedCount(area.getRowMergedCount());
					cell.setColMergedCount(area.getColMergedCount());
				}
			}
		}
	}

	/**
	 * Undo handler returned by removeRow. It reverses the deletion in the same order as the column
	 * handler, using whole saved row arrays.
	 */
	private class RemoveRowUndoHandler_2 implements UndoHandler {
		private Object[][] srcRows;
		private BaseCell[] errorRefCells;
		private MergeArea[] mergeAreaList;

		final BaseReport report = BaseReport.this;

		public RemoveRowUndoHandler_2(Object[][] srcRows) {
			this.srcRows = srcRows;
		}

		public void setErrorRefCells(List list) {
			if (list.size() > 0) {
				errorRefCells = new BaseCell[list.size()];
				list.toArray(errorRefCells);
			}
		}

		public void setMergeAreaList(List list) {
			if (list.size() > 0) {
				mergeAreaList = new MergeArea[list.size()];
				list.toArray(mergeAreaList);
			}
		}

		public void undo() {
			// Slot 0 of the first saved row array is its header, which still holds the original
			// row number.
			int row = ((IRowCell) srcRows[0][0]).getRow();
			int rowCount = srcRows.length;
			int oldRowCount = report.getRowCount();
			int oldColCount = report.getColCount();

			report.relativeRegulate(row, rowCount, -1, 0, oldRowCount, oldColCount,
					new ArrayList());

			if (errorRefCells != null) { // 恢复引用出错格的原内容
				for (int i = 0, size = errorRefCells.length; i < size; i++) {
					BaseCell cell = errorRefCells[i];
					BaseCell old = report.getBaseCell(cell.getRow(), cell.getCol());
					old.set(cell);
				}
			}

			report.cellMatrix.insertRows(row, rowCount);
			for (int r = row, i = 0; i < rowCount; r++, i++) {
				// setRow restores each array as it is; the cells inside keep their original row
				// numbers.
				report.cellMatrix.setRow(r, srcRows[i]);
			}

			report.adjustRow(row + rowCount);
			// Rows after the block are renumbered, spanning merges are widened, and then the
			// recorded cut merges are reset to their saved counts.
			report.adjustRowMerge(row, rowCount, null);

			if (mergeAreaList != null) {
				for (int i = 0, size = mergeAreaList.length; i < size; i++) {
					MergeArea area = mergeAreaList[i];
					BaseCell cell = report.getBaseCell(area.getStartRow(),
							area.getStartCol());
					cell.setRowMergedCount(area.getRowMergedCount());
					cell.setColMergedCount(area.getColMergedCount());
				}
			}
		}
	}

	
}
