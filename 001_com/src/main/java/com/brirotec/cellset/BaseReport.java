/*
 * Keeps a report grid in a Matrix, with column cells in row 0, row cells in column 0 and data
 * cells everywhere else, all created through abstract factory methods that a subclass supplies.
 * Inserting or deleting rows and columns follows a fixed order: merge spans are adjusted first,
 * then the matrix changes, fresh header and data cells fill any new slots, stored row or column
 * numbers are rewritten, borders carry over on insert, and relativeRegulate is told about the
 * change. Each delete returns an undo handler holding the removed rows or columns, the merges it
 * cut short and snapshots of cells whose expressions changed, and undo replays these steps the
 * other way. Border getters settle which of two neighbouring cells owns a shared edge, and setUnit
 * rescales sizes. The report can be deep-cloned, written through ObjectOutput and ObjectInput,
 * packed into a byte record, or hashed with MD5 over its cell expressions.
 */
package com.brirotec.cellset;

import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IRecord;
import com.brirotec.common.MD5;
import com.brirotec.common.Matrix;
import com.brirotec.dm.Context;
import com.brirotec.dm.EditRefList;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.print.PageConfig;
import com.brirotec.util.Variant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * 不同报表可能采用基本报表不同的实现，但一般应基于本类
 *
 */
public abstract class BaseReport implements ICellSet {

	private static final long serialVersionUID = 67174403L;

	/**
	 * Written as the first byte by writeExternal; readExternal reads that byte back and does not
	 * check it.
	 */
	private static final byte FORMAT_VERSION = 1;
	
	public static final String ErrorRefPrefix = "#REF!";

	/**
	 * unitTransfer, unUnitTransfer and unitFactor branch on these three values; the two transfer
	 * methods return the value unchanged for any other byte.
	 */
	public static final byte UNIT_PIXEL = 0;
	public static final byte UNIT_MM = 1;
	public static final byte UNIT_INCH = 2;

	/**
	 * A report of r rows and c columns uses an (r+1) by (c+1) matrix, so data cell (row, col) sits
	 * at the same indices and getRowCount and getColCount subtract one from the matrix sizes.
	 */
	protected Matrix cellMatrix;

	private byte unit = UNIT_PIXEL;//报表的计量单位
	/**
	 * Designer zoom in percent; setDispRatio turns zero or negative values into 100.
	 */
	private int dispRatio = 100;
	private String notes = null;//备注数据
	private String tip;//设计时的提示信息
	private String cssFileName;//样式文件名
	private String cssFileEncoding;//样式文件编码
	/**
	 * Page settings; deepClone hands this same object to the copy, and serialize writes its class
	 * name so fillRecord can rebuild the same class.
	 */
	protected PageConfig ps;//页面设置参数
	
	private ParamList paramList;
	private BackGraphConfig backGraphConfig;//背景图设置
	private EditRefList editRefList;	//编辑限制
	private ExportConfig exportConfig;//导出配置
	/**
	 * Transient, so neither writeExternal nor serialize carries it; getCipherHash hands out this
	 * array object itself, and isSigned compares a decoded form of it with getHash.
	 */
	private transient byte[] cipherHash = new byte[16];//加密的签名，用于校验是否已签名

	
	/**
	 * 构建行数为10，列数为10的基本报表对象
	 */
	public BaseReport() {
		// Delegates to the two-argument constructor, giving a 10 by 10 grid with all data cells,
		// row cells and column cells created.
		this(10, 10);
	}
	
	/**
	 * 构建基本报表对象
	 * 备注：参数值小于1时会变成1
	 * @param rowCount 行数
	 * @param colCount 列数
	 */
	public BaseReport(int rowCount, int colCount) {
		// Clamping keeps the constructor from building an empty grid, e.g. BaseReport(0, 5) builds
		// 1 row by 5 columns.
		if (rowCount < 1) {
			rowCount = 1;
		}
		if (colCount < 1) {
			colCount = 1;
		}

		// The extra row and column hold the header cells. The three create calls then run the
		// subclass factory methods from this constructor, so they run before the subclass's own
		// field initialisers and constructor body.
		cellMatrix = new Matrix(rowCount + 1, colCount + 1);
		createRowCells(1, rowCount);
		createColCells(1, colCount);
		createCells(1, rowCount, 1, colCount);
	}

	/**
	 * 将当前计量单位换算为像素
	 * @param value float
	 * @param unit byte
	 * @return float
	 */
	public static float unitTransfer(float value, byte unit) {
		// Converts to pixels at 72 per inch: 2 inches gives 144, and 25.4 mm gives 25.4 × 72 /
		// 25.4 = 72; a pixel value comes back unchanged.
		if (unit == UNIT_INCH) { // 英寸
			value = value * 72.0f;
		} else if (unit == UNIT_MM) { // 毫米
			value = value * 72.0f / 25.4f;
		}
		return value;
	}

	/** 
	 * 将像素换算为当前计量单位
	 * @param value float
	 * @param unit 单位
	 * @return 换算后的值
	 */
	public static float unUnitTransfer(float value, byte unit) {
		// Inverse of unitTransfer: 144 pixels gives 2 inches, and 72 pixels gives 72 × 25.4 / 72 =
		// 25.4 mm.
		if (unit == UNIT_INCH) { // 英寸
			value = value / 72.0f;
		} else if (unit == UNIT_MM) { // 毫米
			value = value * 25.4f / 72.0f;
		}
		return value;
	}

	/**
	 * 不支持，调用时抛出异常
	 * @return List
	 */
	public List transpose() {
		throw new RuntimeException();
	}

	/**
	 * Throws unconditionally, as transpose and getPager do.
	 */
	public INormalCell getCurrent() {
		throw new RuntimeException();
	}

	public Pager getPager() {
		throw new RuntimeException();
	}

	/**
	 * 获取指定列的级次
	 * @param col 列号
	 * @return int
	 */
	public int getColLevel(int col) {
		// Reads the level from the column cell kept in row 0 of the matrix; getRowLevel does the
		// same through the row cell in column 0.
		return this.getColCell(col).getLevel();
	}

	/**
	 * 获取指定行的级次
	 * @param row 行号
	 * @return int
	 */
	public int getRowLevel(int row) {
		return this.getRowCell(row).getLevel();
	}

	/** 
	 * 获取报表的计量单位
	 * @return byte
	 */
	public byte getUnit() {
		return unit;
	}

	/** 
	 * 设置报表的计量单位
	 * @param newUnit 新的计量单位
	 */
	public void setUnit(byte newUnit) {
		if (unit == newUnit) {
			return;
		}

		// Each size is multiplied by newFactor / oldFactor, with factors of 72 for pixels, 25.4
		// for mm and 1 for inches. A 72-pixel column switched to mm becomes 72 × 25.4 / 72 = 25.4,
		// and switched to inches it becomes 1.
		float oldFactor = unitFactor(unit);
		float newFactor = unitFactor(newUnit);
		// The new unit is stored first. Column widths, row heights and then every data cell's
		// indent are converted, and null header or data cells are skipped.
		unit = newUnit;

		// 换算列宽
		int length = getColCount();
		IColCell colCell;
		for (int i = 1; i <= length; ++i) {
			colCell = getColCell(i);
			if (colCell != null) {
				float width = colCell.getWidth() * newFactor / oldFactor;
				colCell.setWidth(width);
			}
		}

		// 换算行高
		length = getRowCount();
		IRowCell rowCell;
		for (int i = 1; i <= length; ++i) {
			rowCell = getRowCell(i);
			if (rowCell != null) {
				float height = rowCell.getHeight() * newFactor / oldFactor;
				rowCell.setHeight(height);
			}
		}

		// 换算网格缩进
		length = getColCount();
		int len2 = getRowCount();
		BaseCell baseCell;
		for (int i = 1; i <= length; ++i) {
			for (int j = 1; j <= len2; ++j) {
				// Columns run in the outer loop, so the call gets row j and column i.
				baseCell = getBaseCell(j, i);
				if (baseCell != null) {
					baseCell.setIndent(baseCell.getIndent() * newFactor
							/ oldFactor);
				}
			}
		}
	}

	/**
	 * 获取单位因子
	 * @param unit byte 单位
	 * @return float 单位因子
	 */
	private float unitFactor(byte unit) {
		// These numbers are units per inch, so their ratio converts between any two units; any
		// byte other than mm or pixel gets 1, the same factor as inches.
		if (unit == UNIT_MM) {
			return 25.4f;
		} else if (unit == UNIT_PIXEL) {
			return 72f;
		} else {
			return 1.0f;
		}
	}

	/**
	 * 获取网格在设计器中显示时的缩放比例
	 * @return int 缩放比例（%）
	 */
	public int getDispRatio() {
		return dispRatio;
	}

	/**
	 * 设置网格在设计器中显示时的缩放比例
	 * @param ratio int 缩放比例（%）
	 */
	public void setDispRatio(int ratio) {
		// Zero or a negative ratio falls back to 100 percent instead of being stored.
		if (ratio <= 0) {
			this.dispRatio = 100;
		} else {
			this.dispRatio = ratio;
		}
	}

	/**
	 * 获取本网格备注数据
	 * @return String
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * 设置本网格备注数据
	 * @param notes String
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * 获得提示信息
	 * @return String String
	 */
	public String getTip() {
		return tip;
	}

	/**
	 * 设置提示信息
	 * @param tip String 提示信息
	 */
	public void setTip(String tip) {
		this.tip = tip;
	}

	/**
	 * 获得样式文件名
	 * @return String 样式文件名
	 */
	public String getCSSFileName() {
		return cssFileName;
	}

	/**
	 * 设置样式文件名
	 * @param cssFileName 样式文件名
	 */
	public void setCSSFileName(String cssFileName) {
		this.cssFileName = cssFileName;
	}

	/**
	 * 获得样式文件编码
	 * @return String 编码
	 */
	public String getCSSFileEncoding() {
		return cssFileEncoding;
	}

	/**
	 * 设置样式文件编码
	 * @param cssFileEncoding String 编码
	 */
	public void setCSSFileEncoding(String cssFileEncoding) {
		this.cssFileEncoding = cssFileEncoding;
	}

	/**
	 * 获取参数列表对象
	 * @return ParamList 参数列表对象
	 */
	public ParamList getParamList() {
		return paramList;
	}

	/**
	 * 设置报表的参数列表对象
	 * @param list ParamList 参数列表
	 */
	public void setParamList(ParamList list) {
		this.paramList = list;
	}

	/**
	 * 获取报表的背景图设置
	 * @return BackGraphConfig 背景图设置
	 */
	public BackGraphConfig getBackGraphConfig() {
		return backGraphConfig;
	}

	/**
	 * 设置报表的背景图设置
	 * @param config BackGraphConfig 背景图设置
	 */
	public void setBackGraphConfig(BackGraphConfig config) {
		this.backGraphConfig = config;
	}

	/**
	 * 获取编辑限制
	 * @return EditRefList 编辑限制列表
	 */
	public EditRefList getEditRefList() {
		return editRefList;
	}

	/**
	 * 设置编辑限制格子
	 * @param list EditRefList 编辑限制格子列表
	 */
	public void setEditRefList(EditRefList list) {
		this.editRefList = list;
	}

	/**
	 * 获取导出配置
	 * @return ExportConfig 导出参数
	 */
	public ExportConfig getExportConfig() {
		return exportConfig;
	}

	/**
	 * 设置报表导出配置
	 * @param config ExportConfig 导出配置
	 */
	public void setExportConfig(ExportConfig config) {
		this.exportConfig = config;
	}

	/**
	 * 构建一个基本报表对象
	 * @return BaseReport 基本报表对象
	 */
	protected abstract BaseReport newReport();

	/**
	 * 构建一个网格对象
	 * @param row int 网格所在行
	 * @param col int 网格所在列
	 * @return BaseCell 所构建的网格
	 */
	protected abstract BaseCell newCell(int row, int col);

	/**
	 * 构建一个行格对象
	 * @param row int 行格所在的行
	 * @return IRowCell 所构建的行格
	 */
	protected abstract IRowCell newRowCell(int row);

	/**
	 * 构建一个列格对象
	 * @param col int 列格所在的列
	 * @return IColCell 所构建的列格
	 */
	protected abstract IColCell newColCell(int col);

	/**
	 * 插入或删除连续的行、列后调整表达式中的引用
	 * @param row int 开始行号，不调整行时为-1
	 * @param rowChange int 增加的行数，删除时为负数
	 * @param col int 开始列号，不调整列时为-1
	 * @param colChange int 增加的列数，删除时为负数
	 * @param oldRowCount int 操作前的行数
	 * @param oldColCount int 操作前的列数
	 * @param changeCellList List
	 */
	protected abstract void relativeRegulate(int row, int rowChange, int col,
			int colChange, int oldRowCount, int oldColCount,
			List changeCellList);

	/**
	 * 插入或删除不连续的行后调整表达式中的引用
	 * @param rowSeqs 行
	 * @param isInsert true：新增行；false：删除行
	 * @param oldRowCount int 操作前的行数
	 * @param changeCellList List
	 */
	protected abstract void relativeRegulate(int[] rowSeqs, boolean isInsert,
			int oldRowCount, List changeCellList);

	/**
	 * 获取网格
	 * @param row int 行号
	 * @param col int 列号
	 * @return INormalCell
	 */
	public INormalCell getCell(int row, int col) {
		// Indices 1..getRowCount() and 1..getColCount() address data cells; row 0 and column 0
		// hold header cells.
		return (INormalCell) cellMatrix.get(row, col);
	}

	/**
	 * 返回指定形式的网格
	 * 备注：参数形式如A2
	 * @param s String 网格形式如A2
	 * @return INormalCell
	 */
	public INormalCell getCell(String s) {
		// 获取参数s所指的网格的行列数
		CellLocation cs = CellLocation.parse(s);
		// 当要获的网格不存在或者获取的行列超出范围时，返回null
		if (cs == null) {
			return null;
		} else {
			int r = cs.getRow();
			int c = cs.getCol();

			// Bounds are checked against the current counts, so on a 10 by 10 report a reference
			// to row 11 returns null without touching the matrix.
			if ((r > 0) && (r <= this.getRowCount()) && (c > 0)
					&& (c <= this.getColCount())) {
				return this.getCell(r, c);
			} else {
				return null;
			}
		}
	}

	/** 
	 * 把网格加入表格中的指定位置
	 * @param row int 行号
	 * @param col int 列号
	 * @param cell 要加入的网格对象INormalCell
	 */
	public void setCell(int row, int col, INormalCell cell) {
		// The cell's own row and column are overwritten before it is stored, so a cell placed here
		// always matches its slot; the column undo handler relies on this when it puts saved cells
		// back.
		cell.setRow(row);
		cell.setCol(col);
		cellMatrix.set(row, col, cell);
	}

	/**
	 * 获取基本网格
	 * @param row int 行号
	 * @param col int 列号
	 * @return BaseCell 基本网格
	 */
	private BaseCell getBaseCell(int row, int col) {
		// Same slot as getCell, but cast to BaseCell for the border, merge and indent code that
		// needs BaseCell setters.
		return (BaseCell) cellMatrix.get(row, col);
	}

	/**
	 * 获取指定行的行格
	 * @param row int 指定行
	 * @return IRowCell 行格
	 */
	public IRowCell getRowCell(int row) {
		return (IRowCell) cellMatrix.get(row, 0);
	}

	/**
	 *  把参数cell所指的行格加入表格中的指定行
	 * @param row int 行号
	 * @param cell 加入的行格对象cell
	 */
	public void setRowCell(int row, IRowCell cell) {
		// Unlike setCell, this does not update the row cell's stored row number; adjustRow is what
		// rewrites it.
		cellMatrix.set(row, 0, cell);
	}

	/**
	 * 获得指定列的列格对象
	 * @param col int 列号
	 * @return IColCell 列格对象
	 */
	public IColCell getColCell(int col) {
		return (IColCell) cellMatrix.get(0, col);
	}

	/**
	 * 把参数cell所指的列格加入表格中的指定列
	 * @param col int 列号
	 * @param cell 加入的列格网格对象
	 */
	public void setColCell(int col, IColCell cell) {
		// Like setRowCell, this stores the column cell in row 0 without changing its stored column
		// number.
		cellMatrix.set(0, col, cell);
	}

	/**
	 * 获取报表数据的总行数
	 * @return int 总行数
	 */
	public int getRowCount() {
		// One less than the matrix size because of the header row; it can drop below 1 only
		// through row removal.
		return cellMatrix.getRowSize() - 1;
	}

	/**
	 * 获取报表数据的总列数
	 * @return int 总列数
	 */
	public int getColCount() {
		return cellMatrix.getColSize() - 1;
	}

	/** 
	 * 绘制左边线
	 * @param row int 当前所在行
	 * @param col int 当前所在列
	 * @param newStyle byte 线式样
	 * @param color int 颜色
	 * @param width float 线宽
	 */
	public void setLeftBorder(int row, int col, byte newStyle, int color,
			float width) {
		// A null cell at the start position makes the call a no-op.
		BaseCell cell = getBaseCell(row, col);
		if (cell == null) {
			return;
		}

		// The left border runs down the full height of the start cell's area, from row to
		// getEndRow(), in column col, so a cell spanning rows 3 to 5 sets it on all three cells.
		int last = cell.getEndRow();
		BaseCell tRC;
		for (int i = row; i <= last; ++i) {
			if ((tRC = getBaseCell(i, col)) != null) {
				tRC.setLBStyle(newStyle);
				tRC.setLBColor(color);
				tRC.setLBWidth(width);
			}
		}
	}

	/**
	 * 绘制上边线
	 * @param row int 当前所在行
	 * @param col int 当前所在列
	 * @param newStyle byte 线式样
	 * @param color int 颜色
	 * @param width float 线宽
	 */
	public void setTopBorder(int row, int col, byte newStyle, int color,
			float width) {
		BaseCell cell = getBaseCell(row, col);
		if (cell == null) {
			return;
		}
		// The top border runs along row row, from col to the area's getEndCol().
		int last = cell.getEndCol();
		BaseCell tRC;
		for (int i = col; i <= last; ++i) {
			if ((tRC = getBaseCell(row, i)) != null) {
				tRC.setTBStyle(newStyle);
				tRC.setTBColor(color);
				tRC.setTBWidth(width);
			}
		}
	}

	/**
	 * 绘制右边线
	 * @param row int 当前所在行
	 * @param col int 当前所在列
	 * @param newStyle byte 线式样
	 * @param color int 颜色
	 * @param width float 线宽
	 */
	public void setRightBorder(int row, int col, byte newStyle, int color,
			float width) {
		BaseCell cell = getBaseCell(row, col);
		if (cell == null) {
			return;
		}

		// The right border goes on the area's last column for each of its rows, e.g. a cell
		// spanning rows 2–3 and columns 4–6 sets it on (2,6) and (3,6).
		int last = cell.getEndCol();
		int r = cell.getEndRow();
		BaseCell tRC;
		for (int i = row; i <= r; ++i) {
			if ((tRC = getBaseCell(i, last)) != null) {
				tRC.setRBStyle(newStyle);
				tRC.setRBColor(color);
				tRC.setRBWidth(width);
			}
		}
	}

	/**
	 * 绘制下边线
	 * @param row int 当前所在行
	 * @param col int 当前所在列
	 * @param newStyle byte 线式样
	 * @param color int 颜色
	 * @param width float 线宽
	 */
	public void setBottomBorder(int row, int col, byte newStyle, int color,
			float width) {
		BaseCell cell = getBaseCell(row, col);
		if (cell == null) {
			return;
		}
		// The bottom border goes on the area's last row, across columns col to getEndCol().
		int r = cell.getEndRow();
		int last = cell.getEndCol();
		BaseCell tRC;
		for (int i = col; i <= last; ++i) {
			if ((tRC = getBaseCell(r, i)) != null) {
				tRC.setBBStyle(newStyle);
				tRC.setBBColor(color);
				tRC.setBBWidth(width);
			}
		}
	}

	/**
	 * 获取左边框线型
	 * @param row int 从网格的行开始获
	 * @param col int 从网格的列开始获
	 * @return byte 左边框线型
	 */
	public byte getLBStyle(int row, int col) {
		// A left edge is shared with the right edge of the cell one column to the left, so both
		// sides are consulted. A missing cell yields the other side, or style 0 when both are
		// missing. A side with style 0 yields to the other side, and otherwise the wider line
		// wins, with ties going to this cell's own left border.
		BaseCell thisBC = getBaseCell(row, col);
		BaseCell leftBC;//左边线单元格
		// Column 1 has no left neighbour, so only this cell's own border counts there.
		if (col > 1) {
			leftBC = getBaseCell(row, col - 1);
		} else {
			leftBC = null;
		}

		if (thisBC == null) {
			return leftBC == null ? (byte) 0 : leftBC.getRBStyle();
		}

		if (leftBC == null) {
			return thisBC.getLBStyle();
		}

		if (thisBC.getLBStyle() == 0) {
			return leftBC.getRBStyle();
		}

		if (leftBC.getRBStyle() == 0) {
			return thisBC.getLBStyle();
		}

		if (leftBC.getRBWidth() > thisBC.getLBWidth()) {
			return leftBC.getRBStyle();
		}

		return thisBC.getLBStyle();
	}

	/**
	 * 获取左边线颜色
	 * @param row int 从网格的行开始获
	 * @param col int 从网格的列开始获
	 * @return int 左边线颜色
	 */
	public int getLBColor(int row, int col) {
		// Colour follows the same decisions as getLBStyle, so the style, colour and width of one
		// edge come from the same side; with neither cell present it is BaseCell.COLOR_BLACK.
		BaseCell thisBC = getBaseCell(row, col);
		BaseCell leftBC;
		if (col > 1) {
			leftBC = getBaseCell(row, col - 1);
		} else {
			leftBC = null;
		}

		if (thisBC == null) {
			return leftBC == null ? BaseCell.COLOR_BLACK : leftBC.getRBColor();
		}

		if (leftBC == null) {
			return thisBC.getLBColor();
		}

		if (thisBC.getLBStyle() == 0) {
			return leftBC.getRBColor();
		}

		if (leftBC.getRBStyle() == 0) {
			return thisBC.getLBColor();
		}

		if (leftBC.getRBWidth() > thisBC.getLBWidth()) {
			return leftBC.getRBColor();
		}

		return thisBC.getLBColor();
	}

	/**
	 * 获取左边线宽
	 * @param row  int 从网格的行开始获
	 * @param col int 从网格的列开始获
	 * @return float 左边线宽
	 */
	public float getLBWidth(int row, int col) {
		// Same decisions again; with neither cell present the width is 1.0.
		BaseCell thisBC = getBaseCell(row, col);
		BaseCell leftBC;
		if (col > 1) {
			leftBC = getBaseCell(row, col - 1);
		} else {
			leftBC = null;
		}

		if (thisBC == null) {
			return leftBC == null ? 1.0f : leftBC.getRBWidth();
		}

		if (leftBC == null) {
			return thisBC.getLBWidth();
		}

		if (thisBC.getLBStyle() == 0) {
			return leftBC.getRBWidth();
		}

		if (leftBC.getRBStyle() == 0) {
			return thisBC.getLBWidth();
		}

		if (leftBC.getRBWidth() > thisBC.getLBWidth()) {
			return leftBC.getRBWidth();
		}

		return thisBC.getLBWidth();
	}

	/**
	 * 获取上边线型
	 * @param row int 从网格的行开始获
	 * @param col  int 从网格的列开始获
	 * @return byte 上边框线型
	 */
	public byte getTBStyle(int row, int col) {
		// Mirrors the left-edge rule using the bottom border of the cell one row above. Row 1 has
		// no upper neighbour, and ties go to this cell's top border.
		BaseCell thisBC = getBaseCell(row, col);
		BaseCell topBC;
		if (row > 1) {
			topBC = getBaseCell(row - 1, col);
		} else {
			topBC = null;
		}

		if (thisBC == null) {
			return topBC == null ? (byte) 0 : topBC.getBBStyle();
		}

		if (topBC == null) {
			return thisBC.getTBStyle();
		}

		if (thisBC.getTBStyle() == 0) {
			return topBC.getBBStyle();
		}

		if (topBC.getBBStyle() == 0) {
			return thisBC.getTBStyle();
		}

		if (topBC.getBBWidth() > thisBC.getTBWidth()) {
			return topBC.getBBStyle();
		}

		return thisBC.getTBStyle();
	}

	/**
	 * 获取上边线颜色
	 * @param row int 从网格的行开始获
	 * @param col  int 从网格的列开始获
	 * @return int 上边线颜色
	 */
	public int getTBColor(int row, int col) {
		// Same choice of side as getTBStyle; with neither cell present the colour is
		// BaseCell.COLOR_BLACK.
		BaseCell thisBC = getBaseCell(row, col);
		BaseCell topBC;
		if (row > 1) {
			topBC = getBaseCell(row - 1, col);
		} else {
			topBC = null;
		}

		if (thisBC == null) {
			return topBC == null ? BaseCell.COLOR_BLACK : topBC.getBBColor();
		}

		if (topBC == null) {
			return thisBC.getTBColor();
		}

		if (thisBC.getTBStyle() == 0) {
			return topBC.getBBColor();
		}

		if (topBC.getBBStyle() == 0) {
			return thisBC.getTBColor();
		}

		if (topBC.getBBWidth() > thisBC.getTBWidth()) {
			return topBC.getBBColor();
		}

		return thisBC.getTBColor();
	}

	/**
	 * 获取上边线宽
	 * @param row int 从网格的行开始获
	 * @param col int 从网格的列开始获
	 * @return float 上边线宽
	 */
	public float getTBWidth(int row, int col) {
		// Same choice of side as getTBStyle; with neither cell present the width is 1.0.
		BaseCell thisBC = getBaseCell(row, col);
		BaseCell topBC;
		if (row > 1) {
			topBC = getBaseCell(row - 1, col);
		} else {
			topBC = null;
		}

		if (thisBC == null) {
			return topBC == null ? 1.0f : topBC.getBBWidth();
		}

		if (topBC == null) {
			return thisBC.getTBWidth();
		}

		if (thisBC.getTBStyle() == 0) {
			return topBC.getBBWidth();
		}

		if (topBC.getBBStyle() == 0) {
			return thisBC.getTBWidth();
		}

		if (topBC.getBBWidth() > thisBC.getTBWidth()) {
			return topBC.getBBWidth();
		}

		return thisBC.getTBWidth();
	}

	/**
	 * 获得右边框线型
	 * @param row int 从网格的行开始获
	 * @param col int 从网格的列开始获
	 * @return byte 右边框线型
	 */
	public byte getRBStyle(int row, int col) {
		// Checked against the left border of the cell one column to the right, and the last column
		// has none. The width test is written from the other side, so on equal widths the
		// neighbour's left border wins. That gives the same answer as getLBStyle on the neighbour
		// when both cells exist and both styles are non-zero.
		BaseCell thisBC = getBaseCell(row, col);
		BaseCell rightBC;
		if (col < this.getColCount()) {
			rightBC = getBaseCell(row, col + 1);
		} else {
			rightBC = null;
		}

		if (thisBC == null) {
			return rightBC == null ? (byte) 0 : rightBC.getLBStyle();
		}

		if (rightBC == null) {
			return thisBC.getRBStyle();
		}

		if (thisBC.getRBStyle() == 0) {
			return rightBC.getLBStyle();
		}

		if (rightBC.getLBStyle() == 0) {
			return thisBC.getRBStyle();
		}

		if (rightBC.getLBWidth() < thisBC.getRBWidth()) {
			return thisBC.getRBStyle();
		}

		return rightBC.getLBStyle();
	}

	/** 
	 * 获取右边线颜色
	 * @param row int 从网格的行开始获
	 * @param col int 从网格的列开始获
	 * @return int 右边线颜色
	 */
	public int getRBColor(int row, int col) {
		// Same choice of side as getRBStyle, e.g. two 1.0-wide non-zero borders report the
		// neighbour's left colour.
		BaseCell thisBC = getBaseCell(row, col);
		BaseCell rightBC;
		if (col < this.getColCount()) {
			rightBC = getBaseCell(row, col + 1);
		} else {
			rightBC = null;
		}

		if (thisBC == null) {
			return rightBC == null ? BaseCell.COLOR_BLACK : rightBC.getLBColor();
		}

		if (rightBC == null) {
			return thisBC.getRBColor();
		}

		if (thisBC.getRBStyle() == 0) {
			return rightBC.getLBColor();
		}

		if (rightBC.getLBStyle() == 0) {
			return thisBC.getRBColor();
		}

		if (rightBC.getLBWidth() < thisBC.getRBWidth()) {
			return thisBC.getRBColor();
		}

		return rightBC.getLBColor();
	}

	/**
	 * 获取右边线宽
	 * @param row int 从网格的行开始获
	 * @param col int 从网格的列开始获
	 * @return float 右边线宽
	 */
	public float getRBWidth(int row, int col) {
		// Same choice of side as getRBStyle; with neither cell present the width is 1.0.
		BaseCell thisBC = getBaseCell(row, col);
		BaseCell rightBC;
		if (col < this.getColCount()) {
			rightBC = getBaseCell(row, col + 1);
		} else {
			rightBC = null;
		}

		if (thisBC == null) {
			return rightBC == null ? 1.0f : rightBC.getLBWidth();
		}

		if (rightBC == null) {
			return thisBC.getRBWidth();
		}

		if (thisBC.getRBStyle() == 0) {
			return rightBC.getLBWidth();
		}

		if (rightBC.getLBStyle() == 0) {
			return thisBC.getRBWidth();
		}

		if (rightBC.getLBWidth() < thisBC.getRBWidth()) {
			return thisBC.getRBWidth();
		}

		return rightBC.getLBWidth();
	}

	/**
	 * 获取下边线型
	 * @param row int 从网格的行开始获
	 * @param col int 从网格的列开始获
	 * @return byte 下边线型
	 */
	public byte getBBStyle(int row, int col) {
		// Uses the top border of the cell one row below, and the last row has none; on equal
		// widths the lower cell's top border wins.
		BaseCell thisBC = getBaseCell(row, col);
		BaseCell bottomBC;
		if (row < getRowCount()) {
			bottomBC = getBaseCell(row + 1, col);
		} else {
			bottomBC = null;
		}

		if (thisBC == null) {
			return bottomBC == null ? (byte) 0 : bottomBC.getTBStyle();
		}

		if (bottomBC == null) {
			return thisBC.getBBStyle();
		}

		if (thisBC.getBBStyle() == 0) {
			return bottomBC.getTBStyle();
		}

		if (bottomBC.getTBStyle() == 0) {
			return thisBC.getBBStyle();
		}

		if (bottomBC.getTBWidth() < thisBC.getBBWidth()) {
			return thisBC.getBBStyle();
		}

		return bottomBC.getTBStyle();
	}

	/**
	 * 获取下边线颜色
	 * @param row int 从网格的行开始获
	 * @param col int 从网格的列开始获
	 * @return int 下边线颜色
	 */
	public int getBBColor(int row, int col) {
		// Same choice of side as getBBStyle; with neither cell present the colour is
		// BaseCell.COLOR_BLACK.
		BaseCell thisBC = getBaseCell(row, col);
		BaseCell bottomBC;
		if (row < getRowCount()) {
			bottomBC = getBaseCell(row + 1, col);
		} else {
			bottomBC = null;
		}

		if (thisBC == null) {
			return bottomBC == null ? BaseCell.COLOR_BLACK : bottomBC.getTBColor();
		}

		if (bottomBC == null) {
			return thisBC.getBBColor();
		}

		if (thisBC.getBBStyle() == 0) {
			return bottomBC.getTBColor();
		}

		if (bottomBC.getTBStyle() == 0) {
			return thisBC.getBBColor();
		}

		if (bottomBC.getTBWidth() < thisBC.getBBWidth()) {
			return thisBC.getBBColor();
		}

		return bottomBC.getTBColor();
	}

	/**
	 * 获取下边线宽
	 * @param row int 从网格的行开始获
	 * @param col int 从网格的列开始获
	 * @return float 下边线宽
	 */
	public float getBBWidth(int row, int col) {
		// Same choice of side as getBBStyle; with neither cell present the width is 1.0.
		BaseCell thisBC = getBaseCell(row, col);
		BaseCell bottomBC;
		if (row < getRowCount()) {
			bottomBC = getBaseCell(row + 1, col);
		} else {
			bottomBC = null;
		}

		if (thisBC == null) {
			return bottomBC == null ? 1.0f : bottomBC.getTBWidth();
		}

		if (bottomBC == null) {
			return thisBC.getBBWidth();
		}

		if (thisBC.getBBStyle() == 0) {
			return bottomBC.getTBWidth();
		}

		if (bottomBC.getTBStyle() == 0) {
			return thisBC.getBBWidth();
		}

		if (bottomBC.getTBWidth() < thisBC.getBBWidth()) {
			return thisBC.getBBWidth();
		}

		return bottomBC.getTBWidth();
	}

	/**
	 * 在末尾加入1行
	 */
	public void addRow() {
		addRow(1);
	}

	/**
	 * 在末尾加入若干行
	 * @param addNum int 添加的个数
	 */
	public void addRow(int addNum) {
		// Zero or negative counts are ignored.
		if (addNum < 1) {
			return;
		}

		// 新加行所在的行
		int row = cellMatrix.getRowSize();
		cellMatrix.addRows(addNum);

		// 新增行带上RowCell
		createRowCells(row, addNum);

		// 新增行创建网格
		int length = getColCount();
		// Nothing is shifted by appending, so no renumbering, merge, border or expression
		// adjustment follows.
		createCells(row, addNum, 1, length);
	}

	/**
	 * 在末尾加入1列
	 */
	public void addCol() {
		addCol(1);
	}

	/**
	 * 在末尾加入若干列
	 * @param addNum int 添加的列数
	 */
	public void addCol(int addNum) {
		if (addNum < 1) {
			return;
		}

		// 新加列所在的列
		int col = cellMatrix.getColSize();
		cellMatrix.addCols(addNum);

		// 新增列带上ColCell
		createColCells(col, addNum);

		// 新增列创建网格
		int length = getRowCount();
		createCells(1, length, col, addNum);
	}

	/**
	 * 在指定位置插入1行
	 * @param row int 指定的位置
	 */
	public void insertRow(int row) {
		insertRow(row, 1);
	}

	/**
	 * 在指定位置插入若干行
	 * @param curRow 当前行
	 * @param addNum 操作行数
	 */
	public void insertRow(int curRow, int addNum) {
		// Positions start at 1; a zero or negative position or count is ignored.
		if (curRow < 1 || addNum < 1) {
			return;
		}

		// 指定行是最后一行的下一行，则相当于在最后一行添加addNum行
		// 指定行处于已有的区域，在原地插入
		int length = getRowCount();
		// Inserting just past the last row is the same as appending, e.g. on 10 rows insertRow(11,
		// 2) calls addRow(2); any position further out is ignored.
		if (curRow == length + 1) {
			addRow(addNum);
			return;
		}

		if (curRow > length) {
			return;
		}

		// Despite its name, rows holds the column count here; it sizes the new cells and is passed
		// on as the old column count.
		int rows = getColCount();

		// 对行合并有影响的行合并也要按新加的行数变化
		mergeRowSpans(curRow, addNum, null);

		// 插原地做
		cellMatrix.insertRows(curRow, addNum);

		// RowCell的row属性，NormalCell的row和col属性都要及时调整
		createRowCells(curRow, addNum);
		// The inserted matrix rows are filled with new row cells and data cells from the factory
		// methods, each built with its final row number.
		createCells(curRow, addNum, 1, rows);
		// Rows from curRow + addNum onward moved down by addNum, so their row cells and data cells
		// get their stored row numbers rewritten.
		adjustRow(curRow + addNum);

		// 边框继续传递
		mergeRowBorders(curRow, addNum);

		// 修改相对引用
		relativeRegulate(curRow, addNum, -1, 0, length,
				rows, new ArrayList());
	}

	/**
	 * 在指定位置处插入1列
	 * @param col int 需要插入的位置
	 */
	public void insertCol(int col) {
		insertCol(col, 1);
	}

	/**
	 * 在指定位置处插入若干列
	 * @param curCol 当前列
	 * @param addNum 插入列数
	 */
	public void insertCol(int curCol, int addNum) {
		if (curCol < 1 || addNum < 1) {
			return;
		}

		// 指定列是最后一列的下一列，则相当于在最后一列添加addNum列
		// 指定列处于已有的区域，在原地插入
		int length = getColCount();

		if (curCol == length + 1) {
			addCol(addNum);
			return;
		}

		if (curCol > length) {
			return;
		}

		// Here rows is the real row count; relativeRegulate gets it together with length as the
		// old column count.
		int rows = getRowCount();

		// 对列合并有影响的列合并也要按新加的列数变化
		mergeColSpans(curCol, addNum, null);

		// 插原地做
		cellMatrix.insertCols(curCol, addNum);
		// ColCell的col属性，NormalCell的row和col属性都要及时调整
		createColCells(curCol, addNum);
		createCells(1, rows, curCol, addNum);
		// Columns from curCol + addNum onward moved right, so their stored column numbers are
		// rewritten.
		adjustCol(curCol + addNum);

		// 上下框继续传递
		mergeColBorders(curCol, addNum);

		// A row of -1 and a change of 0 tell relativeRegulate that no rows changed; the list is
		// thrown away because an insert records nothing for undo.
		relativeRegulate(-1, 0, curCol, addNum, rows,
				length, new ArrayList());
	}


	/**
	 * 在指定位置删除一行
	 * @param curRow
	 * @return
	 */
	public UndoHandler removeRow(int curRow) {
		return removeRow(curRow, 1);
	}

	/**
	 * 在指定位置删除若干行
	 * @param curRow int 参数
	 * @param delNum int 删除行的个数
	 */
	public UndoHandler removeRow(int curRow, int delNum) {
		// A count below 1 returns null, so the caller gets no handler to undo.
		if (delNum < 1) {
			return null;
		}
		
		//撤消时用
		ArrayList mergeAreaList = new ArrayList();
		
		// 分割、调整跨在curRow和curRow+delNum之间及包含这些行格的合并格子的合并项
		// 删除时mergeRowSpans的第二个参数为-delNum
		mergeRowSpans(curRow, -delNum, mergeAreaList);

		// 撤消时用
		Object[][] sourceRows = new Object[delNum][];
		
		// Each saved array is the whole matrix row, with the row cell at index 0; undo reads that
		// row cell's stored number to know where to reinsert.
		for (int p = 0, i = curRow; p < delNum; i++, p++) {
			// 执行删除前，保存被删除的行及其格子
			sourceRows[p] = cellMatrix.getRow(i);
		}

		// Sizes are taken before the delete so relativeRegulate receives the old row and column
		// counts.
		int rows = getRowCount();
		int cols = getColCount();

		// 原地删除
		cellMatrix.deleteRows(curRow, delNum);
		//删除后，需调整从curRow开始的行格
		adjustRow(curRow);

		// ==========表达式中的单元格调整============
		List errList = new ArrayList();
		// Cells whose expressions relativeRegulate changes are collected in errList, and the
		// handler keeps them to copy back on undo.
		relativeRegulate(curRow, -delNum, -1, 0, rows,
				cols, errList);

		// ===================================

		// 如果要撤消，需要记录被删除的格子、跨过被删除格子的合并以及表达式被修改的格子
		RemoveRowUndoHandler ru = new RemoveRowUndoHandler(sourceRows);
		ru.setMergeAreaList(mergeAreaList);
		ru.setErrorRefCells(errList);
		return ru;
	}

	/**
	 * 删除不连续的若干行
	 * @param curRows int[]
	 */
	public UndoHandler removeRows(int[] curRows) {
		// Null or empty input returns null without changing anything.
		if (null == curRows || curRows.length == 0)
			return null;
		
		// Runs are found only as ascending consecutive numbers, and renumbering later starts at
		// curRows[0], so the array is expected in ascending order.
		int delNum = curRows.length;

		// 撤消时用
		ArrayList mergeAreaList = new ArrayList();
		
		// 分割、调整包含被删除行的合并格子的合并项
		for (int k = curRows.length - 1; k >= 0; k--) {
			// f marks the last index of a run and k walks back while the numbers are consecutive.
			// For {2,3,4,7} this yields run 7, then run 2..4, bottom first. k - f - 1 is minus the
			// run length: for 2..4, k is 0 and f is 2, giving -3.
			int f = k;

			// 找到curRows中连续的行序号
			while ((k > 0) && (curRows[k] == curRows[k - 1] + 1)) {
				k--;
			}

			// 因为删除行数为负，所以mergeRowSpans的第二个参数为curRows[k]到curRows[f]的行数之和的负数
			mergeRowSpans(curRows[k], k - f - 1, mergeAreaList);
		}

		// 撤消时用
		Object[][] sourceRows = new Object[delNum][];
		
		// sourceRows[k] pairs with curRows[k], so undo can put each row back at its original
		// number.
		for (int k = 0; k < delNum; k++) {
			// 执行删除前，保存被删除的行及其格子
			sourceRows[k] = cellMatrix.getRow(curRows[k]);
		}
		// Row count before deleting, passed to relativeRegulate as the old count.
		int rows = getRowCount();

		// 原地删除
		cellMatrix.deleteRows(curRows);

		// 删除后，需从curRows[0]开始调整行格
		adjustRow(curRows[0]);

		// ==========表达式中的单元格调整============
		List errList = new ArrayList();
		// The int[] overload gets the deleted row numbers themselves, with false for a delete.
		relativeRegulate(curRows, false, rows, errList);
		// ===================================

		// 如果要撤消，需要记录被删除的格子、跨过被删除格子的合并以及表达式被修改的格子
		RemoveRowsUndoHandler ru = new RemoveRowsUndoHandler(sourceRows, curRows);
		ru.setMergeAreaList(mergeAreaList);
		ru.setErrorRefCells(errList);

		return ru;
	}

	public UndoHandler removeCol(int curCol) {
		return removeCol(curCol, 1);
	}

	/**
	 * 在指定位置处删除若干列
	 * @param curCol
	 * @param delNum
	 */
	public UndoHandler removeCol(int curCol, int delNum) {
		if (delNum < 1) {
			return null;
		}
		
		//撤消时用
		ArrayList mergeAreaList = new ArrayList();
		
		// 分割、调整跨在curCol和curCol+delNum之间及包含这些列格的合并格子的合并项
		// 删除时mergeColSpans的第二个参数取-delNum
		mergeColSpans(curCol, -delNum, mergeAreaList);

		// 撤消时用，每个元素保存一列，首个元素为列格，其余为各行的网格
		int rows = cellMatrix.getRowSize();
		// Each saved column is an array as long as the matrix row size, with the column cell at
		// index 0 and the data cells of rows 1 onward after it.
		Object[][] sourceCols = new Object[delNum][];
		int nc = curCol;
		int i;
		for (int p = 0; p < delNum; p++, nc++) {
			//添加一列
			Object[] oneCol = new Object[rows];
			sourceCols[p] = oneCol;
			//执行删除前，保存删除的列格及其格子
			oneCol[0] = getColCell(nc);
			for (i = 1; i < rows; i++) {
				oneCol[i] = getCell(i, nc);
			}
		}

		// rows is reassigned from the matrix size to the data row count for relativeRegulate.
		rows = getRowCount();
		int cols = getColCount();

		// 原地删除
		cellMatrix.deleteCols(curCol, delNum);
		// ColCell的col属性，NormalCell的row和col属性都要及时调整
		adjustCol(curCol);

		// ==========表达式中的单元格调整============
		List errList = new ArrayList();
		relativeRegulate(-1, 0, curCol, -delNum, rows,
				cols, errList);
		// ===================================

		// 如果要撤消，需要记录被删除的格子、跨过被删除格子的合并以及表达式被修改的格子
		RemoveColUndoHandler cu = new RemoveColUndoHandler(sourceCols);
		cu.setMergeAreaList(mergeAreaList);
		// ==========表达式中的单元格调整============
		cu.setErrorRefCells(errList);
		// ===================================
		return cu;
	}

	/** 
	 * 根据行列数创建网格
	 * @param baseRow int 开始行号
	 * @param rNum    行数
	 * @param baseCol int 开始列号
	 * @param length 列数
	 */
	private void createCells(int baseRow, int rNum, int baseCol, int length) {
		// The ends are exclusive: createCells(3, 2, 1, 4) fills rows 3–4 and columns 1–4 with new
		// cells, replacing whatever was in those slots.
		int row2 = baseRow + rNum;
		int col2 = baseCol + length;
		BaseCell nc;
		for (int i = baseRow; i < row2; ++i) {
			for (int j = baseCol; j < col2; ++j) {
				nc = newCell(i, j);
				cellMatrix.set(i, j, nc);
			}
		}
	}

	/**
	 * 创建行格子
	 * @param baseRow int 开始行号
	 * @param rNum    行数
	 */
	private void createRowCells(int baseRow, int rNum) {
		// Fills column 0 for rows baseRow to baseRow + rNum - 1.
		int rowMax = baseRow + rNum;
		for (int i = baseRow; i < rowMax; ++i) {
			cellMatrix.set(i, 0, newRowCell(i));
		}
	}

	/**
	 * 创建列格
	 * @param baseCol int 开始列号
	 * @param length 列数
	 */
	private void createColCells(int baseCol, int length) {
		// Fills row 0 for columns baseCol to baseCol + length - 1.
		int colMax = baseCol + length;
		for (int i = baseCol; i < colMax; ++i) {
			cellMatrix.set(0, i, newColCell(i));
		}
	}

	/**
	 * 调整网格中的Row
	 * @param bRow int 参数
	 */
	protected void adjustRow(int bRow) {
		// Rewrites the stored row of every row cell and non-null data cell from bRow to the last
		// row, so each object's number matches its slot after a shift. Every row in range must
		// have a row cell, since it is used without a null check.
		int rows = getRowCount();
		int cols = getColCount();
		INormalCell baseCell;
		for (int i = bRow; i <= rows; ++i) {
			getRowCell(i).setRow(i);
			for (int j = 1; j <= cols; j++) {
				baseCell = getCell(i, j);
				if (baseCell != null) {
					baseCell.setRow(i);
				}
			}
		}
	}

	/** 
	 * 调整网格中的col
	 * @param bCol int 参数
	 */
	private void adjustCol(int bCol) {
		// Column counterpart of adjustRow; every column in range must have a column cell.
		int rows = getRowCount();
		int cols = getColCount();
		INormalCell baseCell;
		for (int i = bCol; i <= cols; ++i) {
			getColCell(i).setCol(i);
			for (int j = 1; j <= rows; j++) {
				baseCell = getCell(j, i);
				if (baseCell != null) {
					baseCell.setCol(i);
				}
			}
		}
	}

	/**
	 * 插入行后，上下两格边框相同时传递给新插入的行
	 * @param bRow
	 * @param rNum
	 */
	private void mergeRowBorders(int bRow, int rNum) {
		// Runs after rNum rows were inserted at bRow, comparing rows bRow - 1 and bRow + rNum.
		// Inserting at row 1, or with no row below the block, returns without copying borders.
		int rows = getRowCount();
		int cols = getColCount();

		int leftRow = bRow - 1;
		int rightRow = bRow + rNum;
		if (leftRow < 1 || rightRow > rows) {
			return;
		}

		BaseCell upCell, downCell, curCell;
		byte bStyle;
		int bColor;
		float bWidth;

		for (int j = 1; j <= cols; j++) {
			upCell = getBaseCell(leftRow, j);
			downCell = getBaseCell(rightRow, j);

			// Per column, a border is copied onto the new cells only when the cells above and
			// below agree in style, colour and width.
			if (upCell == null || downCell == null) {
				continue;
			}
			// 左边框
			if (upCell.getLBStyle() == downCell.getLBStyle()
					&& upCell.getLBColor() == downCell.getLBColor()
					&& upCell.getLBWidth() == downCell.getLBWidth()) {
				bStyle = upCell.getLBStyle();
				bColor = upCell.getLBColor();
				bWidth = upCell.getLBWidth();

				for (int i = bRow; i < rightRow; i++) {
					curCell = getBaseCell(i, j);
					curCell.setLBStyle(bStyle);
					curCell.setLBColor(bColor);
					curCell.setLBWidth(bWidth);
				}
			}

			// 右边框
			if (upCell.getRBStyle() == downCell.getRBStyle()
					&& upCell.getRBColor() == downCell.getRBColor()
					&& upCell.getRBWidth() == downCell.getRBWidth()) {
				bStyle = upCell.getRBStyle();
				bColor = upCell.getRBColor();
				bWidth = upCell.getRBWidth();

				for (int i = bRow; i < rightRow; i++) {
					curCell = getBaseCell(i, j);
					curCell.setRBStyle(bStyle);
					curCell.setRBColor(bColor);
					curCell.setRBWidth(bWidth);
				}
			}

			// 上下边框
			if (upCell.getBBStyle() == downCell.getTBStyle()
					&& upCell.getBBColor() == downCell.getTBColor()
					&& upCell.getBBWidth() == downCell.getTBWidth()) {
				// The upper cell's bottom edge matching the lower cell's top edge means one
				// horizontal line at the insert point. The new cells get it as both their top and
				// bottom border.
				bStyle = upCell.getBBStyle();
				bColor = upCell.getBBColor();
				bWidth = upCell.getBBWidth();

				for (int i = bRow; i < rightRow; i++) {
					curCell = getBaseCell(i, j);
					curCell.setTBStyle(bStyle);
					curCell.setTBColor(bColor);
					curCell.setTBWidth(bWidth);

					curCell.setBBStyle(bStyle);
					curCell.setBBColor(bColor);
					curCell.setBBWidth(bWidth);
				}
			}
		}
	}

	/**
	 * 插入列后，左右两格边框相同时传递给新插入的列
	 * @param bCol
	 * @param length
	 */
	private void mergeColBorders(int bCol, int length) {
		// Column counterpart: in each row, compares column bCol - 1 with column bCol + length and
		// returns early at either edge of the grid.
		int rows = getRowCount();
		int cols = getColCount();

		int leftCol = bCol - 1, rightCol = bCol + length;
		if (leftCol < 1 || rightCol > cols) {
			return;
		}

		BaseCell leftCell, rightCell, curCell;
		byte bStyle;
		int bColor;
		float bWidth;
		int j;

		for (int i = 1; i <= rows; i++) {
			leftCell = getBaseCell(i, leftCol);
			rightCell = getBaseCell(i, rightCol);

			if (leftCell == null || rightCell == null) {
				continue;
			}
			// 左右边框
			if (leftCell.getRBStyle() == rightCell.getLBStyle()
					&& leftCell.getRBColor() == rightCell.getLBColor()
					&& leftCell.getRBWidth() == rightCell.getLBWidth()) {
				// A vertical line where the old columns met is copied to both the left and right
				// sides of every new cell in that row.
				bStyle = leftCell.getRBStyle();
				bColor = leftCell.getRBColor();
				bWidth = leftCell.getRBWidth();

				for (j = bCol; j < rightCol; j++) {
					curCell = getBaseCell(i, j);
					curCell.setLBStyle(bStyle);
					curCell.setLBColor(bColor);
					curCell.setLBWidth(bWidth);
					curCell.setRBStyle(bStyle);
					curCell.setRBColor(bColor);
					curCell.setRBWidth(bWidth);
				}
			}

			// 上边框
			if (leftCell.getTBStyle() == rightCell.getTBStyle()
					&& leftCell.getTBColor() == rightCell.getTBColor()
					&& leftCell.getTBWidth() == rightCell.getTBWidth()) {
				bStyle = leftCell.getTBStyle();
				bColor = leftCell.getTBColor();
				bWidth = leftCell.getTBWidth();

				for (j = bCol; j < rightCol; j++) {
					curCell = getBaseCell(i, j);
					curCell.setTBStyle(bStyle);
					curCell.setTBColor(bColor);
					curCell.setTBWidth(bWidth);
				}
			}

			// 下边框
			if (leftCell.getBBStyle() == rightCell.getBBStyle()
					&& leftCell.getBBColor() == rightCell.getBBColor()
					&& leftCell.getBBWidth() == rightCell.getBBWidth()) {
				bStyle = leftCell.getBBStyle();
				bColor = leftCell.getBBColor();
				bWidth = leftCell.getBBWidth();

				for (j = bCol; j < rightCol; j++) {
					curCell = getBaseCell(i, j);
					curCell.setBBStyle(bStyle);
					curCell.setBBColor(bColor);
					curCell.setBBWidth(bWidth);
				}
			}
		}
	}

	/**
	 * 调整网格的合并
	 * @param bRow int 参数
	 * @param rNum int 参数
	 * @param mergeAreaList List
	 */
	private void mergeRowSpans(int bRow, int rNum, List mergeAreaList) {
		// Only merges anchored above bRow are examined. For each column, the scan walks up from
		// bRow - 1 to the nearest cell with a row span above 1 and stops there, whether or not
		// that merge reaches bRow; a merge starting at bRow itself just moves with its rows.
		int cols = getColCount();

		int topRow = bRow - 1;

		int spanRow, j;
		BaseCell aCell;

		if (rNum > 0) { // 插入时:仅调整合并格的行数值
			for (j = 1; j <= cols; j++) {
				for (int i = topRow; i > 0; i--) {
					aCell = getBaseCell(i, j);
					if (aCell == null) {
						continue;
					}

					spanRow = aCell.getRowMergedCount();
					if (spanRow > 1) {
						// A merge anchored at row 3 with span 4 covers rows 3–6. Inserting 2 rows
						// at row 5 passes 3 + 4 > 5, so the span becomes 6.
						if (i + spanRow > bRow) {
							// 数值累加
							aCell.setRowMergedCount(spanRow + rNum);
							// Jumps past the columns the merge covers, so the loop's j++ lands on
							// the first column after it.
							j += aCell.getColMergedCount() - 1;
						}
						break;
					}
				}
			}
		} else { // 删除时:需要调整合并格的行数（命中区间）、分割合并格
			for (j = 1; j <= cols; j++) {
				for (int i = topRow; i > 0; i--) {
					aCell = getBaseCell(i, j);
					if (aCell == null) {
						continue;
					}

					spanRow = aCell.getRowMergedCount();
					if (spanRow > 1) {
						if (i + spanRow > bRow) {
							// rNum is negative, so bRow - rNum is the first row after the deleted
							// block. For the merge at row 3 with span 4, deleting rows 5–7 gives 8
							// >= 7, which cuts the span to 5 - 3 = 2 and records the original
							// area. Deleting rows 4–5 gives 6 >= 7 false, so the span just drops
							// by 2.
							int colSpan = aCell.getColMergedCount();
							// 合并区域在被删除行内结束时截断，并记录原合并区域
							if (bRow - rNum >= (i + spanRow)) {
								aCell.setRowMergedCount(bRow - i);
								if (mergeAreaList != null) {
									MergeArea oma = new MergeArea(i, j,
											spanRow, colSpan);
									mergeAreaList.add(oma);
								}
							} else {
								// 合并区域跨过被删除行时累减
								aCell.setRowMergedCount(spanRow + rNum);
							}
							j += colSpan - 1;
						}
						break;
					}
				}
			}
		}
	}

	/** 
	 * 调整网格的合并
	 * @param bCol 开始列号
	 * @param length  列数
	 * @param mergeAreaList LIST
	 */
	private void mergeColSpans(int bCol, int length, List mergeAreaList) {
		// Column counterpart of mergeRowSpans, scanning left from bCol - 1 in each row and jumping
		// past the rows a merge covers.
		int rows = getRowCount();

		int leftCol = bCol - 1;

		int spanCol, i;
		BaseCell aCell;

		if (length > 0) { // 插入时:仅调整合并格的列数值
			for (i = 1; i <= rows; i++) {
				for (int j = leftCol; j > 0; j--) {
					aCell = getBaseCell(i, j);
					if (aCell == null) {
						continue;
					}

					spanCol = aCell.getColMergedCount();
					if (spanCol > 1) {
						if (j + spanCol > bCol) {
							// 数值累加
							aCell.setColMergedCount(spanCol + length);
							i += aCell.getRowMergedCount() - 1;
						}
						break;
					}
				}
			}
		} else { // 删除时:需要调整合并格的列数（命中区间）、分割合并格
			for (i = 1; i <= rows; i++) {
				for (int j = leftCol; j > 0; j--) {
					aCell = getBaseCell(i, j);
					if (aCell == null) {
						continue;
					}

					spanCol = aCell.getColMergedCount();
					if (spanCol > 1) {
						if (j + spanCol > bCol) {
							// With a merge at column 2 and span 3 (columns 2–4), deleting columns
							// 3–5 gives 6 >= 5, so the span is cut to 1 and the original is
							// recorded; deleting only column 3 shrinks it to 2.
							int rowSpan = aCell.getRowMergedCount();

							// 合并区域在被删除列内结束时截断，并记录原合并区域
							if (bCol - length >= (j + spanCol)) {
								aCell.setColMergedCount(bCol - j);
								if (mergeAreaList != null) {
									MergeArea oma = new MergeArea(i, j,
											rowSpan, spanCol);
									mergeAreaList.add(oma);
								}
							} else {
								// 合并区域跨过被删除列时累减
								aCell.setColMergedCount(spanCol + length);
							}

							i += rowSpan - 1;
						}

						break;
					}
				}
			}
		}
	}

	/**
	 * Holds what removeRow took away: the deleted matrix rows, snapshots of cells whose
	 * expressions changed, and the merge areas that were cut short.
	 */
	private class RemoveRowUndoHandler implements UndoHandler {

		private Object[][] srcRows;
		
		private BaseCell[]  errorRefCells;//包含原始信息
		
		private MergeArea[] mergeAreaList;
		
		public RemoveRowUndoHandler(Object[][] srcRows){
			this.srcRows = srcRows;
		}

		/**
		 * 记录因删除而修改了表达式的格子，撤消时恢复
		 * @param list List
		 */		
		public void setErrorRefCells(List list){
			// An empty list leaves the array null, which undo treats as nothing to restore.
			if(list.size() > 0){
				errorRefCells = new BaseCell[list.size()];
				list.toArray(errorRefCells);
			}
		}
		
		public void setMergeAreaList(List list){
			if(list.size() > 0){
				mergeAreaList = new MergeArea[list.size()];
				list.toArray(mergeAreaList);
			}
		}
		
		/**
		 * 撤消删除行
		 */
		public void undo() {

			// The first saved row cell still carries its pre-delete number, because adjustRow only
			// renumbers rows left in the matrix; that number is where the rows go back.
			int baseRow = ((IRowCell)srcRows[0][0]).getRow();
			int rows = srcRows.length;

			// relativeRegulate hears about the insert before the matrix grows, with the current
			// sizes as the old counts. The saved snapshots then overwrite the cells at their
			// recorded positions, putting back the expressions the delete changed.
			int oldRows = getRowCount();
			int oldCols = getColCount();

			//插入新空行前的相对引用调整
			relativeRegulate(baseRow, rows,
					-1, 0, oldRows, oldCols, new ArrayList());

			if (errorRefCells!=null) {
				int len = errorRefCells.length;
				for (int i=0; i<len; i++) {
					BaseCell cell = errorRefCells[i];
					BaseCell tmpCell = getBaseCell(cell.getRow(), cell.getCol());
					tmpCell.set(cell);

				}
			}
			
			// The saved arrays go back whole, so the original row cells and data cells return, and
			// the rows after them are renumbered.
			cellMatrix.insertRows(baseRow, rows);
			Object[][] srcRs = srcRows;
			for (int i=0, row=baseRow; i<rows; i++,row++){
				// 恢复数据
				cellMatrix.setRow(row, srcRs[i]);
			}
			adjustRow(baseRow + rows);

			// Growing spans by the restored count re-extends merges that were shortened across the
			// gap. A truncated merge now ends just above baseRow, fails the i + span > baseRow
			// test, and is instead set from its record.
			mergeRowSpans(baseRow, rows, null);
			if (mergeAreaList!=null) {
				int len = mergeAreaList.length;
				for (int i = 0; i < len; i++) {
					MergeArea oArea = mergeAreaList[i];
					BaseCell cell = getBaseCell(oArea.getStartRow(), oArea.getStartCol());
					cell.setRowMergedCount(oArea.getRowMergedCount());
					cell.setColMergedCount(oArea.getColMergedCount());
				}

			}
		}
	}
	
	/**
	 * Column counterpart of RemoveRowUndoHandler, keeping each deleted column as the array built
	 * in removeCol.
	 */
	private class RemoveColUndoHandler implements UndoHandler {

		private Object[][] srcCols;
		
		private BaseCell[] errorRefCells;//包含原始信息
		
		private MergeArea[] mergeAreaList;
		
		public RemoveColUndoHandler(Object[][] srcCols){
			this.srcCols = srcCols;
		}

		/**
		 * 记录因删除而修改了表达式的格子，撤消时恢复
		 * @param list List
		 */		
		public void setErrorRefCells(List list){
			if(list.size() > 0){
				errorRefCells = new BaseCell[list.size()];
				list.toArray(errorRefCells);
			}
		}
		
		public void setMergeAreaList(List list){
			if(list.size() > 0){
				mergeAreaList = new MergeArea[list.size()];
				list.toArray(mergeAreaList);
			}
		}
		
		/**
		 * 撤消删除列
		 */
		public void undo() {

			// The saved column cell still holds its pre-delete column number, which gives the
			// reinsert position.
			int baseCol = ((IColCell)srcCols[0][0]).getCol();
			int length = srcCols.length;

			int oldRows = getRowCount();
			int oldCols = getColCount();
			// 插入新空列前的相对引用调整
			relativeRegulate(-1, 0, baseCol, length, oldRows, oldCols, new ArrayList());

			if (errorRefCells!=null) {
				int len = errorRefCells.length;
				for (int i=0; i<len; i++) {
					BaseCell cell = errorRefCells[i];
					BaseCell tmpCell = getBaseCell(cell.getRow(), cell.getCol());
					tmpCell.set(cell);

				}
			}
			
			cellMatrix.insertCols(baseCol, length);
			Object[][] srcCs = srcCols;
			IColCell iColCell;
			int i;
			int c;
			// setCell rewrites each restored cell's row and column. Only rows 1..oldRows are put
			// back, which matches the saved arrays when the row count has not changed since the
			// delete.
			for (i=0, c = baseCol; i<length; i++,c++){
				// 恢复数据
				Object[] oneCol = srcCs[i];
				iColCell = (IColCell)oneCol[0];
				setColCell(c, iColCell);
				for (int j = 1; j <= oldRows; j++) {
					setCell(j, c, (INormalCell)oneCol[j]);
				}
			}

			adjustCol(baseCol + length);

			// Spans crossing the gap grow back by length, and truncated areas are then reset from
			// their records.
			mergeColSpans(baseCol, length, null);

			if (mergeAreaList!=null) {
				int len = mergeAreaList.length;
				for (i=0; i<len; i++) {
					MergeArea oArea = mergeAreaList[i];
					BaseCell cell = getBaseCell(oArea.getStartRow(), oArea.getStartCol());
					cell.setRowMergedCount(oArea.getRowMergedCount());
					cell.setColMergedCount(oArea.getColMergedCount());
				}
			}
		}
	}

	/**
	 * Undo for removeRows, keeping the deleted rows together with their original numbers.
	 */
	private class RemoveRowsUndoHandler implements UndoHandler {

		private Object[][] rows;
		
		private int[] rowSeqs;
		
		private BaseCell[] errorRefCells;//包含原始信息
		
		private MergeArea[] mergeAreaList;
		
		public RemoveRowsUndoHandler(Object[][] srcRows, int[] deleteSeqs){
			rows = srcRows;
			rowSeqs = deleteSeqs;
		}
		
		/**
		 * 记录因删除而修改了表达式的格子，撤消时恢复
		 * @param list List
		 */		
		public void setErrorRefCells(List list){
			if(list.size() > 0){
				errorRefCells = new BaseCell[list.size()];
				list.toArray(errorRefCells);
			}
		}
		
		public void setMergeAreaList(List list){
			if(list.size() > 0){
				mergeAreaList = new MergeArea[list.size()];
				list.toArray(mergeAreaList);
			}
		}

		public void undo() {

			Object[][] srcRs = rows;
			int[] sRowSeqs = rowSeqs;

			int rowNum = sRowSeqs.length;

			// 删除后各行对应的插入位置
			int[] rDRS = new int[rowNum];
			// rDRS[i] is where row i lands among the rows left after deletion: deleting {2,3,4,7}
			// gives {2,2,2,4}, since each earlier deleted row moves later ones up by one.
			for (int i=0;i<rowNum;i++) {
				rDRS[i] = sRowSeqs[i]-i;
			}

			// 插入新空行前的相对引用调整
			int oldRows = getRowCount();
			relativeRegulate(rDRS, true, oldRows, new ArrayList());

			if (errorRefCells!=null) {
				int len = errorRefCells.length;
				for (int i=0; i<len; i++) {
					BaseCell cell = errorRefCells[i];
					BaseCell tmpCell = getBaseCell(cell.getRow(), cell.getCol());
					tmpCell.set(cell);

				}
			}
			
			// After inserting at those positions, each saved row goes back at its original number
			// from sRowSeqs, and renumbering starts at the first one.
			cellMatrix.insertRows(rDRS);
			for (int i=0; i<rowNum; i++){
				cellMatrix.setRow(sRowSeqs[i], srcRs[i]);
			}
			
			// 调整行号
			adjustRow(rDRS[0]);
			
			// 合并关系复原
			for (int i = rDRS.length-1; i >= 0; i--) {
				// Each restored row grows, by one, the merges that reach its position, walking
				// from the last position to the first.
				mergeRowSpans(rDRS[i], 1, null);
			}
			
			if (mergeAreaList!=null) {
				int len = mergeAreaList.length;
				for (int i=0; i<len; i++) {
					MergeArea oArea = mergeAreaList[i];
					BaseCell cell = getBaseCell(oArea.getStartRow(), oArea.getStartCol());
					cell.setRowMergedCount(oArea.getRowMergedCount());
					cell.setColMergedCount(oArea.getColMergedCount());
				}

			}
		}
	}

	/**
	 * 克隆函数
	 */
	public Object deepClone() {
		// The factory gives a new report of the subclass type, and its default grid is replaced by
		// a matrix of the same size.
		BaseReport rp = newReport();
		int cols = cellMatrix.getColSize();
		int rows = cellMatrix.getRowSize();
		rp.cellMatrix = new Matrix(rows, cols);

		INormalCell nc, nc2;
		for (int j = 1; j < cols; ++j) {
			for (int i = 1; i < rows; ++i) {
				nc = getCell(i, j);
				if (nc == null) {
					continue;
				}

				// Each cloned cell is given the new report through setCellSet, so it belongs to
				// the copy.
				nc2 = (INormalCell) nc.deepClone();
				nc2.setCellSet(rp);
				rp.cellMatrix.set(i, j, nc2);
			}
			// Column cells are cloned inside the column loop, and row cells follow in their own
			// loop; neither has a null check.
			rp.cellMatrix.set(0, j, getColCell(j).deepClone());
		}
		for (int i = 1; i < rows; i++) {
			rp.cellMatrix.set(i, 0, getRowCell(i).deepClone());
		}

		rp.unit = unit;
		rp.dispRatio = dispRatio;
		rp.notes = notes;
		rp.tip = tip;
		rp.cssFileName = cssFileName;
		rp.cssFileEncoding = cssFileEncoding;
		// ps is shared between both reports, while the four config objects are deep-cloned when
		// non-null.
		rp.ps = ps;
		if (paramList != null) {
			rp.paramList = (ParamList) paramList.deepClone();
		}
		if (backGraphConfig != null) {
			rp.backGraphConfig = (BackGraphConfig) backGraphConfig.deepClone();
		}
		if (editRefList != null) {
			rp.editRefList = (EditRefList) editRefList.deepClone();
		}
		if (exportConfig != null) {
			rp.exportConfig = (ExportConfig) exportConfig.deepClone();
		}

		return rp;
	}

	/**
	 * 写出报表的通用内容
	 * @param out ObjectOutput
	 * @throws IOException
	 */	
	public void writeExternal(ObjectOutput out) throws IOException {
		// readExternal must read the same fields in the same order: version byte, matrix, unit,
		// ratio, four strings, page settings and four config objects.
		out.writeByte(FORMAT_VERSION);
		
		out.writeObject(cellMatrix);
		out.writeByte(unit);
		out.writeInt(dispRatio);
		out.writeObject(notes);
		out.writeObject(tip);
		out.writeObject(cssFileName);
		out.writeObject(cssFileEncoding);
		out.writeObject(ps);		
	
		out.writeObject(paramList);	
		out.writeObject(backGraphConfig);

		out.writeObject(editRefList);
		out.writeObject(exportConfig);			
		
	}


	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read only to keep the stream aligned; its value is not used.
		in.readByte();
		
		cellMatrix = (Matrix) in.readObject();
		unit = in.readByte();
		dispRatio = in.readInt();
		notes = (String) in.readObject();
		tip = (String) in.readObject();
		cssFileName = (String) in.readObject();
		cssFileEncoding = (String) in.readObject();
		ps = (PageConfig) in.readObject();
					
		paramList = (ParamList) in.readObject();
		backGraphConfig = (BackGraphConfig) in.readObject();

		editRefList = (EditRefList) in.readObject();
		exportConfig = (ExportConfig) in.readObject();
	}

	
	/**
	 * 序列化成字节数组
	 */
	public byte[] serialize() throws IOException {
		// The layout is row and column counts, each row cell, each column cell, the data cells row
		// by row, the scalar fields and strings, a flag for page settings followed by its class
		// name and record, then the four config records. fillRecord reads this same sequence.
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		
		int rows = getRowCount();
		int cols = getColCount();
		out.writeInt(rows);
		out.writeInt(cols);
		IRowCell rowCell;
		IColCell colCell;
		INormalCell cell;
		for (int r=1; r<=rows; r++) {
			rowCell = getRowCell(r);
			out.writeRecord(rowCell);
		}
		for (int c=1; c<=cols; c++) {
			colCell = getColCell(c);
			out.writeRecord(colCell);
		}
		for (int r=1; r<=rows; r++) {
			for (int c=1; c<=cols; c++) {
				cell = getCell(r, c);
				out.writeRecord(cell);
			}
		}
		
		out.writeByte(unit);
		out.writeInt(dispRatio);
		out.writeString(notes);
		out.writeString(tip);
		out.writeString(cssFileName);
		out.writeString(cssFileEncoding);
		
		// Page settings may be any PageConfig class, so the class name is written for the reader
		// to create that class before filling it.
		if (ps==null) {
			out.writeBoolean(false);
		}else {
			out.writeBoolean(true);
			out.writeString(ps.getClass().getName());
			out.writeRecord(ps);			
		}
		
		out.writeRecord(paramList);	
		out.writeRecord(backGraphConfig);

		out.writeRecord(editRefList);
		out.writeRecord(exportConfig);			
		
		return out.toByteArray();
	}



	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);

		// Counts come first so the matrix can be sized, header row and column included, before any
		// cell is read.
		int rows = in.readInt();
		int cols = in.readInt();
		cellMatrix = new Matrix(rows+1, cols+1);

		IRowCell rowCell;
		IColCell colCell;
		INormalCell cell;
		for (int r=1; r<=rows; r++) {
			// readRecord is handed a fresh factory instance to fill, so each object has the
			// subclass's type and already carries its row or column number.
			rowCell = (IRowCell)in.readRecord(newRowCell(r));
			cellMatrix.set(r, 0, rowCell);
		}
		for (int c=1; c<=cols; c++) {
			colCell = (IColCell)in.readRecord(newColCell(c));
			cellMatrix.set(0, c, colCell);
		}
		for (int r=1; r<=rows; r++) {
			for (int c=1; c<=cols; c++) {
				cell = (INormalCell)in.readRecord(newCell(r, c));				
				cellMatrix.set(r, c, cell);
			}
		}
		
		unit = in.readByte();
		dispRatio = in.readInt();
		notes = in.readString();
		tip = in.readString();
		cssFileName = in.readString();
		cssFileEncoding = in.readString();
		
		boolean hasPageSetting = in.readBoolean();
		if (hasPageSetting) {
			IRecord obj = null;
			try {				
				String clsName = in.readString();
				// The class is loaded without being initialised. It is accepted only if it is both
				// a PageConfig and an IRecord, and any error in this block is printed rather than
				// rethrown. A record whose class failed is skipped.
				Class<?> psClass = Class.forName(clsName, false, BaseReport.class.getClassLoader());
				if (!PageConfig.class.isAssignableFrom(psClass) || !IRecord.class.isAssignableFrom(psClass)) {
					throw new IOException("Invalid page config class: " + clsName);
				}
				// newInstance needs an accessible no-argument constructor; if it fails, obj stays
				// null.
				obj = (IRecord)psClass.newInstance();
				ps = (PageConfig)in.readRecord(obj);
			} catch (Exception e) {
				e.printStackTrace();
				// When no instance was created, readBytes consumes the stored page-setting bytes
				// so the following records still line up. If readRecord itself throws, ps keeps
				// its previous value.
				if (obj == null) {
					in.readBytes();
				}
			}
		}
		
		// Read in the order serialize wrote them, each into a new instance.
		paramList = (ParamList) in.readRecord(new ParamList());	
		backGraphConfig = (BackGraphConfig) in.readRecord(new BackGraphConfig());

		editRefList = (EditRefList) in.readRecord(new EditRefList());
		exportConfig = (ExportConfig) in.readRecord(new ExportConfig());			
	}

	/**
	 * 计算所有网格表达式的MD5哈希，首字节最高位清零
	 * 
	 * @return byte[]
	 */	
	public final byte[] getHash(){
		// The loops run from 1 up to the data counts, skipping the header row and column, so only
		// data cells feed the digest.
		int rows = this.getRowCount()+1;
		int cols = this.getColCount()+1;
		MD5 md = new MD5();

		md.md5Init();

		String cellExpStr;
		byte[] buf;
		INormalCell cell;
		for (int i = 1; i < rows; ++i) {
			for (int j = 1; j < cols; ++j) {
				cell = (INormalCell)cellMatrix.get(i, j);
				
				if (cell==null) {
					continue;
				}
				// Cells without an expression add nothing, and each expression's UTF-8 bytes
				// follow the previous one with no separator, in row-major order.
				cellExpStr = cell.getExpString();
				if (cellExpStr == null) {
					continue;
				}
				
				// A failed encoding or update is swallowed, so that cell just adds nothing to the
				// hash.
				try {
					buf = cellExpStr.getBytes("utf8");
					md.md5Update(buf, buf.length);
				} catch (Exception e) {
				}
			}
		}
		buf = md.md5Final();
		// Clearing the top bit keeps the first byte in 0..127, e.g. a digest starting 0xF3 becomes
		// 0x73; isSigned compares against this changed value.
		buf[0] &= 0x7f;
		
		return buf;
	}
	
	/**
	 * 获取加密的签名
	 * @return byte[]
	 */	
	public final byte[] getCipherHash(){
		// Returns the field's array itself, not a copy.
		return this.cipherHash;
	}
	
	/**
	 * 判断解密后的签名是否与当前网格哈希一致
	 * 
	 * @return boolean
	 */	
	public final boolean isSigned(){
		byte[] buf = getHash();
		
		// Compares 16 bytes from offset 0 of Sequence.decSig's result with the 16-byte digest from
		// getHash.
		return Variant.compare(Sequence.decSig(this.cipherHash), 0, buf, 0, 16);
	}

	/**
	 * Returns null in this class.
	 */
	public Context getContext() {
		return null;
	}

} // end of class BaseReport
