/*
 * Turns a DataSheet template into an expanded, calculated grid of cells. The constructor wraps
 * every row header, column header and normal cell of the sheet in an ExtRowCell, ExtColCell or
 * ExtNormalCell and places them in a Matrix. calculate() then works in a fixed order: it prepares
 * the cells, expands columns and then rows by copying template blocks once for each element of
 * their expansion sequences, and links headers to their master headers by level. After that it
 * calculates normal cells and display properties, and last the special cells. The step field
 * records progress, so repeated calls skip phases that are already done. Before a normal cell is
 * evaluated, enterCell merges the parameters of its row and column into the shared Context. The
 * getRow/getCol and moveRow/moveCol families map template-relative references onto expanded
 * positions by scanning header cells for the same source row or column.
 */
package com.brirotec.cellset.datasheet;

import com.brirotec.cellset.BackGraphConfig;
import com.brirotec.cellset.ExportConfig;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.IColCell;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.series.ISeriesConfig;
import com.brirotec.common.CellLocation;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.EditRefList;
import com.brirotec.dm.Param;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import com.brirotec.resources.EngineMessage;
import com.brirotec.resources.ReportMessage;
import com.brirotec.util.Variant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class SheetEngine implements ICellSet {
	private static final long serialVersionUID = 67239972L;

	/**
	 * Calculation phases kept in step. calculate compares them with <, so the numeric order NONE <
	 * NORMAL < SPECIAL < FINISHED matters. STEP_PAGE sorts after FINISHED and is only honoured by
	 * calculateStep and calcPropertiesStep when the matching page flags are set.
	 */
	public static final byte STEP_NONE = 0;
	public static final byte STEP_NORMAL = 1;
	public static final byte STEP_SPECIAL = 2;
	public static final byte STEP_FINISHED = 3;
	public static final byte STEP_PAGE = 4;

	private DataSheet sheet; // 数据表
	private Context context; // 上下文
	/**
	 * Index 0 of each dimension holds headers: (r,0) is the row cell of row r and (0,c) the column
	 * cell of column c. Normal cells live at r,c ≥ 1 and stay null where the sheet has none, which
	 * is why every loop below checks for null and the counts subtract one.
	 */
	private Matrix matrix;

	private byte step = STEP_NONE;
	/**
	 * Gates set from package code through the setters below. calculateStep skips STEP_SPECIAL
	 * unless specialReady is true and STEP_PAGE unless pageReady is true. pagePropsReady gates
	 * calcPropertiesStep for STEP_PAGE.
	 */
	private boolean specialReady = false;
	private boolean pageReady = false;
	private boolean pagePropsReady = false;

	/**
	 * The normal cell whose row and column parameters were last loaded by enterCell. enterCell and
	 * setCurrent return the previous value so callers can restore it after a nested evaluation.
	 * Both fields are transient, so Java serialization does not carry them.
	 */
	transient private ExtNormalCell currentCell; // 当前正在计算的普通格子
	transient private LinkedList cellStack = new LinkedList(); // 进入普通格子的堆栈

	public SheetEngine() {
	}

	public SheetEngine(DataSheet dataSheet, Context ctx) {
		sheet = dataSheet;
		context = ctx;

		// Each size is one larger than the sheet so that index 0 can hold headers. For example, a
		// sheet of 3 rows and 2 columns gives a 4×3 matrix whose normal cells sit at rows 1..3 and
		// columns 1..2.
		int rowCount = dataSheet.getRowCount() + 1;
		int colCount = dataSheet.getColCount() + 1;
		Matrix m = new Matrix(rowCount, colCount);
		matrix = m;

		for (int r = 1; r < rowCount; ++r) {
			RowCell rc = (RowCell) dataSheet.getRowCell(r);
			m.set(r, 0, new ExtRowCell(this, rc));
		}

		for (int c = 1; c < colCount; ++c) {
			ColCell cc = (ColCell) dataSheet.getColCell(c);
			m.set(0, c, new ExtColCell(this, cc));
		}

		// Only positions where the sheet returns a normal cell receive a wrapper; all other
		// positions are left null.
		for (int r = 1; r < rowCount; ++r) {
			for (int c = 1; c < colCount; ++c) {
				NormalCell cell = dataSheet.getNormalCell(r, c);
				if (cell != null) {
					m.set(r, c, new ExtNormalCell(this, cell));
				}
			}
		}
	}

	/**
	 * 不支持克隆，总是抛出异常
	 * 
	 * @return Object
	 */
	public Object deepClone() {
		throw new RQException("IRecord inteface is unimplemented!");
	}

	/**
	 * 不向流输出任何内容
	 * 
	 * @param out 输出流
	 * @throws java.io.IOException
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
	}

	/**
	 * 不从流中读取任何内容
	 * 
	 * @param in 输入流
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
	}

	/**
	 * 不支持序列化，总是抛出异常
	 * 
	 * @return byte[]
	 * @throws IOException io error
	 */
	public byte[] serialize() throws IOException {
		throw new RQException("IRecord inteface is unimplemented!");
	}

	/**
	 * 不支持反序列化，总是抛出异常
	 * 
	 * @param buf byte字节数组
	 * @throws IOException            IOException是异常信息
	 * @throws ClassNotFoundException ClassNotFoundException是异常信息
	 */
	public void fillRecord(byte[] buf) throws IOException,
			ClassNotFoundException {
		throw new RQException("IRecord inteface is unimplemented!");
	}

	/**
	 * 返回长度单位
	 * 
	 * @return byte 长度单位
	 */
	public byte getUnit() {
		// This getter and the setters and getters that follow read and write the DataSheet passed
		// to the constructor, not a copy held by the engine.
		return sheet.getUnit();
	}

	/**
	 * 设置长度单位
	 * 
	 * @param unit byte 长度单位
	 */
	public void setUnit(byte unit) {
		sheet.setUnit(unit);
	}

	/**
	 * 返回显示比率
	 * 
	 * @return int 显示比率
	 */
	public int getDispRatio() {
		return sheet.getDispRatio();
	}

	/**
	 * 设置显示比率
	 * 
	 * @param ratio int 显示比率
	 */
	public void setDispRatio(int ratio) {
		sheet.setDispRatio(ratio);
	}

	/**
	 * 返回注释
	 * 
	 * @return String 注释
	 */
	public String getNotes() {
		return sheet.getNotes();
	}

	/**
	 * 设置注释
	 * 
	 * @param notes 注释
	 */
	public void setNotes(String notes) {
		sheet.setNotes(notes);
	}

	/**
	 * 返回提示信息
	 * 
	 * @return String 提示信息
	 */
	public String getTip() {
		return sheet.getTip();
	}

	/**
	 * 设置提示信息
	 * 
	 * @param tip String 提示信息
	 */
	public void setTip(String tip) {
		sheet.setTip(tip);
	}

	/**
	 * 返回CSS文件
	 * 
	 * @return String CSS文件
	 */
	public String getCSSFileName() {
		return sheet.getCSSFileName();
	}

	public void setCSSFileName(String fileName) {
		sheet.setCSSFileName(fileName);
	}

	/**
	 * 返回CSS文件编码方式
	 * 
	 * @return String 编码方式
	 */
	public String getCSSFileEncoding() {
		return sheet.getCSSFileEncoding();
	}

	/**
	 * 设置CSS文件编码方式
	 * 
	 * @param encoding String 编码方式
	 */
	public void setCSSFileEncoding(String encoding) {
		sheet.setCSSFileEncoding(encoding);
	}

	/**
	 * 返回参数列表
	 * 
	 * @return ParamList 参数列表对象
	 */
	public ParamList getParamList() {
		return sheet.getParamList();
	}

	/**
	 * 设置参数列表
	 * 
	 * @param paramList 参数列表，对象类型ParamList
	 */
	public void setParamList(ParamList paramList) {
		sheet.setParamList(paramList);
	}

	/**
	 * 返回背景设置
	 * 
	 * @return BackGraphConfig 背景设置对象
	 */
	public BackGraphConfig getBackGraphConfig() {
		return sheet.getBackGraphConfig();
	}

	/**
	 * 设置背景设置
	 * 
	 * @param config 背景设置对象
	 */
	public void setBackGraphConfig(BackGraphConfig config) {
		sheet.setBackGraphConfig(config);
	}

	/**
	 * 返回编辑引用属性列表
	 * 
	 * @return EditRefList 编辑引用属性列表对象
	 */
	public EditRefList getEditRefList() {
		return sheet.getEditRefList();
	}

	/**
	 * 设置编辑引用属性列表
	 * 
	 * @param editRefList 编辑引用属性列表对象
	 */
	public void setEditRefList(EditRefList editRefList) {
		sheet.setEditRefList(editRefList);
	}

	/**
	 * 返回表格导出选项
	 * 
	 * @return ExportConfig 表格导出选项对象
	 */
	public ExportConfig getExportConfig() {
		return sheet.getExportConfig();
	}

	/**
	 * 设置表格导出选项
	 * 
	 * @param exportConfig 表格导出选项对象
	 */
	public void setExportConfig(ExportConfig exportConfig) {
		sheet.setExportConfig(exportConfig);
	}

	/**
	 * 返回图表设置数组
	 * 
	 * @return ISeriesConfig[] 图表设置数组
	 */
	public ISeriesConfig[] getSeriesConfigs() {
		return sheet.getSeriesConfigs();
	}

	/**
	 * 设置图表设置数组
	 * 
	 * @param configs ISeriesConfig[] 图表设置数组
	 */
	public void setSeriesConfigs(ISeriesConfig[] configs) {
		sheet.setSeriesConfigs(configs);
	}

	/**
	 * 返回数据更新设置数组
	 * 
	 * @return DataUpdate[] 数据更新设置数组
	 */
	public DataUpdate[] getDataUpdates() {
		return sheet.getDataUpdates();
	}

	/**
	 * 设置数据更新设置数组
	 * 
	 * @param updates DataUpdate[] 数据更新设置数组
	 */
	public void setDataUpdates(DataUpdate[] updates) {
		sheet.setDataUpdates(updates);
	}

	/**
	 * 返回计算上下文
	 * 
	 * @return Context 计算上下文
	 */
	public Context getContext() {
		// Creates an empty Context on first use when none was set. Callers such as enterCell and
		// the expansion code therefore always get a context, and the created one stays in the
		// field.
		if (context == null) {
			context = new Context();
		}

		return context;
	}

	/**
	 * 设置计算上下文
	 * 
	 * @param ctx 计算上下文
	 */
	public void setContext(Context ctx) {
		context = ctx;
	}

	/**
	 * 返回数据表
	 * 
	 * @return DataSheet 数据表对象
	 */
	public DataSheet getDataSheet() {
		return sheet;
	}

	/**
	 * 返回普通格子对象
	 * 
	 * @param row 行
	 * @param col 列
	 * @return INormalCell 普通格子对象
	 */
	public INormalCell getCell(int row, int col) {
		// Expects expanded coordinates in the range 1..count. It returns null where no normal cell
		// exists.
		return (INormalCell) matrix.get(row, col);
	}

	/**
	 * Parses a location string and checks it against the expanded row and column counts, not the
	 * template's. An unparseable string or an out-of-range position returns null instead of
	 * throwing.
	 */
	public INormalCell getCell(String lc) {
		CellLocation cl = CellLocation.parse(lc);
		if (cl != null) {
			int r = cl.getRow();
			int c = cl.getCol();
			if (r > 0 && r <= getRowCount() && c > 0 && c <= getColCount()) {
				return getCell(r, c);
			}
		}

		return null;
	}

	public void setCell(int r, int c, INormalCell cell) {
		// Only replaces the matrix slot. The cell's own row and column numbers are not changed
		// here.
		matrix.set(r, c, cell);
	}

	/**
	 * 返回行格子对象
	 * 
	 * @param row 行号
	 * @return IRowCell 行格子对象
	 */
	public IRowCell getRowCell(int row) {
		return (IRowCell) matrix.get(row, 0);
	}

	public void setRowCell(int r, IRowCell cell) {
		matrix.set(r, 0, cell);
	}

	/**
	 * 返回列格子对象
	 * 
	 * @param col 列号
	 * @return IColCell 列格子对象
	 */
	public IColCell getColCell(int col) {
		return (IColCell) matrix.get(0, col);
	}

	public void setColCell(int c, IColCell cell) {
		matrix.set(0, c, cell);
	}

	/**
	 * 返回总行数
	 * 
	 * @return int 总行数
	 */
	public int getRowCount() {
		// The matrix has one extra header row, so a matrix with 5 rows reports 4 data rows.
		return matrix.getRowSize() - 1;
	}

	/**
	 * 返回总列数
	 * 
	 * @return int 总列数
	 */
	public int getColCount() {
		return matrix.getColSize() - 1;
	}

	public INormalCell getCurrent() {
		return currentCell;
	}

	/**
	 * 根据列号返回列层次
	 * 
	 * @param col 列号
	 * @return int 列层次
	 */
	public int getColLevel(int col) {
		return getColCell(col).getLevel();
	}

	/**
	 * 根据行号返回行层次
	 * 
	 * @param row 行号
	 * @return int 行层次
	 */
	public int getRowLevel(int row) {
		return getRowCell(row).getLevel();
	}

	public Pager getPager() {
		throw new RQException();
	}

	ExtNormalCell enterCell(ExtNormalCell cell) {
		// If the new cell belongs to the same current series as currentCell, the context already
		// holds its parameters and only currentCell changes. Otherwise the column parameters are
		// combined with the row parameters, and the result is written into the context.
		if (!cell.isSameCurrentSeires(currentCell)) {
			// 合并行格子和列格子的参数，并设置到上下文中
			ExtRowCell row = (ExtRowCell) getRowCell(cell.getRow());
			ExtColCell col = (ExtColCell) getColCell(cell.getCol());
			Map rowMap = row.getParams();
			Map colMap = col.getParams();
			Context ctx = getContext();

			// Rules for a key found in both maps: two sequences are replaced by their isect
			// result. A sequence and a scalar keep the scalar if the sequence contains it, and
			// become null otherwise. Two scalars are kept only if Variant.isEquals says they
			// match, and become null otherwise. For example, row k=[1,2,3] and column k=2 give
			// k=2, while row k=4 and column k=5 give k=null. A key found only in the column is
			// written straight to the context.
			for (Map.Entry entry : (Set<Map.Entry>) colMap.entrySet()) {
				String key = (String) entry.getKey();

				if (rowMap.containsKey(key)) {
					// 参数存在
					Object rowValue = rowMap.get(key);
					Object colValue = entry.getValue();
					if (rowValue instanceof Sequence) {
						if (colValue instanceof Sequence) {
							rowMap.put(key, ((Sequence) rowValue).isect((Sequence) colValue, false));
						} else if (((Sequence) rowValue).contains(colValue, false)) {
							rowMap.put(key, colValue);
						} else {
							rowMap.put(key, null);
						}
					} else if (colValue instanceof Sequence) {
						if (((Sequence) colValue).contains(rowValue, false)) {
							rowMap.put(key, rowValue);
						} else {
							rowMap.put(key, null);
						}
					} else if (!Variant.isEquals(rowValue, colValue)) {
						rowMap.put(key, null);
					}
				} else {
					// 参数不存在
					ctx.setParamValue(key, entry.getValue());
				}
			}

			// Combined values were stored only in rowMap, so this loop is what carries them, and
			// the keys found only in the row, into the context.
			for (Map.Entry entry : (Set<Map.Entry>) rowMap.entrySet()) {
				ctx.setParamValue((String) entry.getKey(), entry.getValue());
			}
		}

		// Returns the cell that was current before, so a caller evaluating a referenced cell can
		// switch back afterwards.
		ExtNormalCell old = currentCell;
		currentCell = cell;
		return old;
	}

	/**
	 * 把网格参数加载到计算上下文中
	 */
	public void setParamToContext() {
		// Adds each sheet parameter to the context only if the context has no parameter with that
		// name. Values already supplied by the caller are therefore kept. A null parameter list
		// adds nothing.
		Context ctx = getContext();
		ParamList paramList = sheet.getParamList();
		if (paramList != null) {
			for (int i = 0, count = paramList.count(); i < count; ++i) {
				Param p = paramList.get(i);
				if (ctx.getParam(p.getName()) == null) {
					ctx.addParam(new Param(p));
				}
			}
		}
	}

	/**
	 * Prepares headers before normal cells. currentCell is set directly rather than through
	 * enterCell, so no row or column parameters are loaded while a normal cell prepares. After the
	 * loop, currentCell refers to the last non-null cell.
	 */
	private void prepareCells() {
		Matrix m = matrix;
		int rowCount = m.getRowSize();
		int colCount = m.getColSize();

		for (int r = 1; r < rowCount; ++r) {
			ExtRowCell cell = (ExtRowCell) m.get(r, 0);
			cell.prepareCalculate();
		}

		for (int c = 1; c < colCount; ++c) {
			ExtColCell cell = (ExtColCell) m.get(0, c);
			cell.prepareCalculate();
		}

		for (int r = 1; r < rowCount; ++r) {
			for (int c = 1; c < colCount; ++c) {
				ExtNormalCell cell = (ExtNormalCell) m.get(r, c);
				if (cell != null) {
					currentCell = cell;
					cell.prepareCalculate();
				}
			}
		}
	}

	// 根据扩展后的列号返回原始列号
	private int getSourceCol(int col) {
		ExtColCell cell = (ExtColCell) getColCell(col);
		// The source cell is reached through the column's cell engine. Copies made during
		// expansion therefore report the template column they came from.
		return cell.getColCellEngine().getSourceCell().getCol();
	}

	// 根据扩展后的行号返回原始行号
	private int getSourceRow(int row) {
		ExtRowCell cell = (ExtRowCell) getRowCell(row);
		return cell.getRowCellEngine().getSourceCell().getRow();
	}

	// 根据扩展后的列号返回数据表中对应原始列的扩展区域列数
	private int getDataSheetCol(int col) {
		// Width of the template block that expands together with this column. For example, a span
		// of 2 makes each extra sequence element copy 2 columns.
		int sc = getSourceCol(col);
		return sheet.getMasterColSpan(sc);
	}

	// 根据扩展后的行号返回数据表中对应原始行的扩展区域行数
	private int getDataSheetRow(int row) {
		int sr = getSourceRow(row);
		return sheet.getMasterRowSpan(sr);
	}
	
	/**
	 * Rewrites the row number in the header and in each normal cell from start to the end. Rows
	 * before start keep their numbers.
	 */
	private void updateRowIndexes(int start) {
		Matrix m = matrix;
		int rowCount = m.getRowSize();
		int colCount = m.getColSize();
		
		for (int r = start; r < rowCount; ++r) {
			((IRowCell)m.get(r, 0)).setRow(r);
			
			for (int c = 1; c < colCount; ++c) {
				INormalCell cell = (INormalCell)m.get(r, c);
				if (cell != null) cell.setRow(r);
			}
		}
	}
	
	private void updateColIndexes(int start) {
		Matrix m = matrix;
		int rowCount = m.getRowSize();
		int colCount = m.getColSize();
		
		for (int c = start; c < colCount; ++c) {
			((IColCell)m.get(0, c)).setCol(c);
			
			for (int r = 1; r < rowCount; ++r) {
				INormalCell cell = (INormalCell)m.get(r, c);
				if (cell != null) cell.setCol(c);
			}
		}
	}
	
	/**
	 * For each row, scans left from col-1 for the nearest non-null cell merged over more than one
	 * column; cells that are not merged are passed over. lastCol then becomes the first column
	 * after that merge. If it lies past col, the change falls inside the merge. For example, a
	 * cell at column 2 merged over 3 columns gives lastCol=5. Inserting 2 columns at column 3 then
	 * widens it to 5 columns. Inserting at column 5 leaves it alone, because 5 is not past 5.
	 * After a change, rows covered by the same merged cell are skipped.
	 */
	private void adjustColMerges(int col, int count) {
		Matrix m = matrix;
		int rowCount = m.getRowSize();
		int lc = col - 1;
		
		if (count > 0) {
			for (int r = 1; r < rowCount; ++r) {
				int lastCol = lc;
				while (lastCol > 0) {
					ExtNormalCell cell = (ExtNormalCell)m.get(r, lastCol);
					if (cell != null) {
						int cnt = cell.getColMergedCount();
						if (cnt > 1) {
							lastCol += cnt; // 合并区域之后的列号
							if (lastCol > col) {
								// 插入位置处于单元格中间，要拉伸合并
								cell.setColMergedCount(cnt + count);
								// 跳过已处理过的行
								r += cell.getRowMergedCount() - 1;
							}
							
							break;
						}
					}
					
					--lastCol;
				}
			}
		} else {
			// A negative count removes -count columns starting at col, so col-count is the first
			// column after the removed range. Example: a cell at column 2 merged over 4 columns
			// gives lastCol=6. Removing 3 at column 4 (count -3) reaches 7 ≥ 6, so the count
			// becomes 4-6+4=2. Removing 1 at column 4 reaches 5 < 6, so the count becomes 4-1=3.
			for (int r = 1; r < rowCount; ++r) {
				int lastCol = lc;
				while (lastCol > 0) {
					ExtNormalCell cell = (ExtNormalCell)m.get(r, lastCol);
					if (cell != null) {
						int cnt = cell.getColMergedCount();
						if (cnt > 1) {
							lastCol += cnt;
							if (lastCol > col) {
								int rc = cell.getRowMergedCount();
								if (col - count >= lastCol) {
									// 要删除的列数超过合并列数，要把合并列数变小
									cell.setColMergedCount(col - lastCol + cnt);
								} else {
									cell.setColMergedCount(cnt + count);
								}
								
								// 跳过已处理过的行
								r += rc - 1;
							}
							
							break;
						}
					}
					
					--lastCol;
				}
			}
		}
	}
	
	/**
	 * Same scan as adjustColMerges with rows and columns swapped. For each column it looks upward
	 * for the nearest merged cell above row and stretches or shrinks its merged row count.
	 */
	private void adjustRowMerges(int row, int count) {
		Matrix m = matrix;
		int colCount = m.getColSize();
		int lr = row - 1;
		
		if (count > 0) {
			for (int c = 1; c < colCount; ++c) {
				int lastRow = lr;
				while (lastRow > 0) {
					ExtNormalCell cell = (ExtNormalCell)m.get(lastRow, c);
					if (cell != null) {
						int cnt = cell.getRowMergedCount();
						if (cnt > 1) {
							lastRow += cnt; // 合并区域之后的行号
							if (lastRow > row) {
								// 插入位置处于单元格中间，要拉伸合并
								cell.setRowMergedCount(cnt + count);
								// 跳过已处理过的列
								c += cell.getColMergedCount() - 1;
							}
							
							break;
						}
					}
					
					--lastRow;
				}
			}
		} else {
			for (int c = 1; c < colCount; ++c) {
				int lastRow = lr;
				while (lastRow > 0) {
					ExtNormalCell cell = (ExtNormalCell)m.get(lastRow, c);
					if (cell != null) {
						int cnt = cell.getRowMergedCount();
						if (cnt > 1) {
							lastRow += cnt;
							if (lastRow > row) {
								int cc = cell.getColMergedCount();
								if (row - count >= lastRow) {
									// 要删除的行数超过合并行数，要把合并行数变小
									cell.setRowMergedCount(row - lastRow + cnt);
								} else {
									cell.setRowMergedCount(cnt + count);
								}
								
								// 跳过已处理过的列
								c += cc - 1;
							}
							
							break;
						}
					}
					
					--lastRow;
				}
			}
		}
	}
	
	/**
	 * Merges are adjusted before the matrix shifts, because the scan uses positions from before
	 * the insert. Afterwards only the columns pushed right, starting at col+count, get their
	 * indexes rewritten; the caller fills the inserted range.
	 */
	private void insertCols(int col, int count) {
		if (count < 1) return;
		adjustColMerges(col, count);
		matrix.insertCols(col, count);
		updateColIndexes(col + count);
	}

	/**
	 * Row version of insertCols, with the same order: adjust merges, shift the matrix, then
	 * renumber the rows pushed down.
	 */
	private void insertRows(int row, int count) {
		if (count < 1) return;
		adjustRowMerges(row, count);
		matrix.insertRows(row, count);
		updateRowIndexes(row + count);
	}
	
	/**
	 * A sequence with one element or none needs no copies. The block starts at extCol and is as
	 * wide as the template span. Room for count-1 more blocks is inserted right after it, and each
	 * copy is taken from the untouched original block. Example: extCol=3, width 2 and count 3 give
	 * endCol=5. Four columns are inserted at 5, and columns 3–4 are copied to 5–6 for element 2
	 * and to 7–8 for element 3.
	 */
	private void insertExpandedCols(int extCol, Sequence[] segs, int count) {
		if (count <= 1) return;
		
		int col = getDataSheetCol(extCol);
		int endCol = extCol + col;
		
		insertCols(endCol, col * (count - 1));
		Matrix m = matrix;
		int rowCount = m.getRowSize();
		int cc = endCol;
		
		for (int i = 2; i <= count; ++i) {
			for (int c = extCol; c < endCol; ++c, ++cc) {
				ExtColCell ecc = (ExtColCell)m.get(0, c);
				ExtColCell necc = new ExtColCell(ecc);
				necc.setCol(cc);
				// Only the first header of each copy receives the sequences and the element number
				// i. The other headers and all normal cells are plain copies.
				if (c == extCol) {
					necc.setSeriesValues(segs, i);
				}
				
				m.set(0, cc, necc);
				for (int r = 1; r < rowCount; ++r) {
					ExtNormalCell ecell = (ExtNormalCell) m.get(r, c);
					if (ecell != null) {
						ExtNormalCell newcell = new ExtNormalCell(ecell);
						newcell.setCol(cc);
						m.set(r, cc, newcell);
					}
				}
			}
		}
	}

	private void insertExpandedRows(int extRow, Sequence[] segs, int count) {
		if (count <= 1) return;
		
		int row = getDataSheetRow(extRow);
		int endRow = extRow + row;
		
		insertRows(endRow, row * (count - 1));
		Matrix m = matrix;
		int colCount = m.getColSize();
		int rc = endRow;
		
		for (int i = 2; i <= count; ++i) {
			for (int r = extRow; r < endRow; ++r, ++rc) {
				ExtRowCell erc = (ExtRowCell)m.get(r, 0);
				ExtRowCell nerc = new ExtRowCell(erc);
				nerc.setRow(rc);
				if (r == extRow) {
					nerc.setSeriesValues(segs, i);
				}
				
				m.set(rc, 0, nerc);
				for (int c = 1; c < colCount; ++c) {
					ExtNormalCell ecell = (ExtNormalCell) m.get(r, c);
					if (ecell != null) {
						ExtNormalCell newcell = new ExtNormalCell(ecell);
						newcell.setRow(rc);
						m.set(rc, c, newcell);
					}
				}
			}
		}
	}
	
	/**
	 * Walks the column headers left to right. Headers created by insertExpandedCols already have
	 * series values, so they only apply their parameters and are not expanded again.
	 */
	private void expandCols() {
		Matrix m = matrix;
		int colCount = m.getColSize();
		
		for (int c = 1; c < colCount; ++c) {
			ExtColCell ecc = (ExtColCell)m.get(0, c);
			Expression[] exps = ecc.getColCellEngine().getExpandExps();
			if (exps != null) {
				if (ecc.hasSeriesValues()) {
					ecc.applyParams();
				} else {
					// Each expansion expression is evaluated in the current context. Any result
					// that is not a Sequence stops the calculation with a localized type error.
					// maxLen is the length of the longest sequence, and it decides how many copies
					// are made.
					int len = exps.length;
					Sequence[] segs = new Sequence[len];
					Object obj;
					Context ctx = getContext();
					int maxLen = 0;

					for (int i = 0; i < len; ++i) {
						obj = exps[i].calculate(ctx);
						if (!(obj instanceof Sequence)) {
							MessageManager mm = ReportMessage.get();
							throw new RQException(mm.getMessage("cell.expTypeError", mm.getMessage("cell.expandSeries"), mm.getMessage("type.series")));
						}

						segs[i] = (Sequence) obj;
						if (segs[i].length() > maxLen) {
							maxLen = segs[i].length();
						}
					}

					// An extending column keeps element 1 for itself after the copies are
					// inserted. colCount is refreshed so that the loop also visits the new copies.
					// A non-extending column gets element number 0 and no copies. An empty
					// sequence gives maxLen 0, so no copies are made.
					if (ecc.isExtendCol()) {
						insertExpandedCols(c, segs, maxLen);
						ecc.setSeriesValues(segs, 1);
						colCount = m.getColSize();
					} else {
						ecc.setSeriesValues(segs, 0);
					}
					
					ecc.applyParams();
				}
			}
		}
	}

	/**
	 * Runs after expandCols, so each row copy also covers the column copies already inserted.
	 * Otherwise it mirrors expandCols, with isExtendRow and insertExpandedRows in place of the
	 * column calls.
	 */
	private void expandRows() {
		Matrix m = matrix;
		int rowCount = m.getRowSize();
		
		for (int r = 1; r < rowCount; ++r) {
			ExtRowCell erc = (ExtRowCell)m.get(r, 0);
			Expression[] exps = erc.getRowCellEngine().getExpandExps();
			if (exps != null) {
				if (erc.hasSeriesValues()) {
					erc.applyParams();
				} else {
					int len = exps.length;
					Sequence[] segs = new Sequence[len];
					Object obj;
					Context ctx = getContext();
					int maxLen = 0;

					for (int i = 0; i < len; ++i) {
						obj = exps[i].calculate(ctx);
						if (!(obj instanceof Sequence)) {
							MessageManager mm = ReportMessage.get();
							throw new RQException(mm.getMessage("cell.expTypeError", mm.getMessage("cell.expandSeries"), mm.getMessage("type.series")));
						}

						segs[i] = (Sequence) obj;
						if (segs[i].length() > maxLen) {
							maxLen = segs[i].length();
						}
					}

					if (erc.isExtendRow()) {
						insertExpandedRows(r, segs, maxLen);
						erc.setSeriesValues(segs, 1);
						rowCount = m.getRowSize();
					} else {
						erc.setSeriesValues(segs, 0);
					}
					
					erc.applyParams();
				}
			}
		}
	}

	/**
	 * Links each header to its enclosing master by level. rowMaster is the innermost open master,
	 * and rowMasters stacks the outer ones. For example, take levels A master 1, B master 2, c
	 * plain 3 and D master 2. This gives B→A (A pushed) and c→B. D then finds A on the stack with
	 * a lower level and links D→A.
	 */
	private void linkMasters() {
		Matrix m = matrix;
		int rowCount = m.getRowSize();
		int colCount = m.getColSize();
		ExtRowCell rowMaster, newRowMaster;
		int rowLevel, rowMasterLevel = -1;
		LinkedList rowMasters = new LinkedList(); // 高层主格子序列
		rowMaster = null;

		// 设置行主格子
		for (int r = 1; r < rowCount; ++r) {
			newRowMaster = (ExtRowCell) m.get(r, 0);
			rowLevel = newRowMaster.getLevel();

			if (newRowMaster.isMasterRow()) {
				if (rowMaster != null) {
					// A master at the same or a shallower level closes the current master. Stack
					// entries whose level is not below its own are discarded, and it links to the
					// first shallower one. If the stack empties, it gets no master.
					if (rowLevel <= rowMasterLevel) {
						// 先删除不相关的高层主格子，避免错误指向
						while (!rowMasters.isEmpty()) {
							ExtRowCell r1 = (ExtRowCell) rowMasters.getLast();
							if (r1.getLevel() < rowLevel) {
								newRowMaster.setMasterRow(r1);
								break;
							} else {
								rowMasters.removeLast();
							}
						}

					} else {
						newRowMaster.setMasterRow(rowMaster);
						rowMasters.addLast(rowMaster);
					}
				}

				rowMaster = newRowMaster;
				rowMasterLevel = rowLevel;
			} else {
				if (rowMaster != null) {
					// A plain row shallower than the current master leaves that master's region.
					// The stack is popped to the nearest master at its level or above, and that
					// master becomes current. If none is found, rowMaster stays null and the row
					// is not linked.
					if (rowLevel < rowMasterLevel) {
						rowMaster = null;
						rowMasterLevel = -1;

						while (!rowMasters.isEmpty()) {
							ExtRowCell r1 = (ExtRowCell) rowMasters.getLast();
							if (r1.getLevel() > rowLevel) {
								rowMasters.removeLast();
							} else {
								rowMaster = r1;
								rowMasterLevel = r1.getLevel();
								newRowMaster.setMasterRow(rowMaster);
								break;
							}
						}
					} else {
						newRowMaster.setMasterRow(rowMaster);
					}
				}
			}
		}

		ExtColCell colMaster, newColMaster;
		int colLevel, colMasterLevel = -1;
		LinkedList colMasters = new LinkedList(); // 高层主格子序列
		colMaster = null;

		// 设置列主格子
		for (int c = 1; c < colCount; ++c) {
			newColMaster = (ExtColCell) m.get(0, c);
			colLevel = newColMaster.getLevel();

			if (newColMaster.isMasterCol()) {
				if (colMaster != null) {
					if (colLevel <= colMasterLevel) {
						// 先删除不相关的高层主格子，避免错误指向
						while (!colMasters.isEmpty()) {
							ExtColCell c1 = (ExtColCell) colMasters.getLast();
							if (c1.getLevel() < colLevel) {
								newColMaster.setMasterCol(c1);
								break;
							} else {
								colMasters.removeLast();
							}
						}
					} else {
						newColMaster.setMasterCol(colMaster);
						colMasters.addLast(colMaster);
					}
				}

				colMaster = newColMaster;
				colMasterLevel = colLevel;
			} else {
				if (colMaster != null) {
					if (colLevel < colMasterLevel) {
						colMaster = null;
						colMasterLevel = -1;

						while (!colMasters.isEmpty()) {
							ExtColCell c1 = (ExtColCell) colMasters.getLast();
							if (c1.getLevel() > colLevel) {
								colMasters.removeLast();
							} else {
								colMaster = c1;
								colMasterLevel = c1.getLevel();
								newColMaster.setMasterCol(colMaster);
								break;
							}
						}
					} else {
						newColMaster.setMasterCol(colMaster);
					}
				}
			}
		}
	}

	byte getStep() {
		return step;
	}

	void setStep(byte s) {
		step = s;
	}

	private boolean isSpecialReady() {
		return specialReady;
	}

	void setSpecialReady(boolean ready) {
		specialReady = ready;
	}

	private boolean isPageReady() {
		return pageReady;
	}

	void setPageReady(boolean ready) {
		pageReady = ready;
	}

	private boolean isPagePropsReady() {
		return pagePropsReady;
	}

	void setPagePropsReady(boolean ready) {
		pagePropsReady = ready;
	}

	/**
	 * 重新计算
	 */
	public void recalculate() {
		// Once a calculation has started, cells are reset and the step falls back to NORMAL.
		// Because the step is no longer NONE, calculate keeps the expanded layout instead of
		// building it again.
		if (getStep() != STEP_NONE) {
			setStep(STEP_NORMAL);
			resetAll();
		}

		calculate();
	}

	/**
	 * 计算
	 */
	public void calculate() {
		// The layout work runs only on the first calculation. Columns expand before rows, and
		// masters are linked last so that they see every copy.
		if (getStep() == STEP_NONE) {
			prepareCells();
			expandCols();
			expandRows();
			linkMasters();
		}

		// 计算普通格子和显示属性
		if (getStep() < STEP_SPECIAL) {
			// Normal values come first, then properties, because calcPropertiesStep applies hidden
			// and page-break flags produced by the cells.
			calculateStep(STEP_NORMAL);
			calcPropertiesStep(STEP_NORMAL);
		}

		// Runs on every call, including calls made after the step has reached FINISHED.
		PhaseReadiness.perfect(this);

		// 计算特殊格子
		if (getStep() < STEP_FINISHED) {
			// calculateStep does nothing here unless setSpecialReady(true) was called. Either way
			// the step ends as FINISHED, so later calls skip this phase.
			calculateStep(STEP_SPECIAL);
		}

		setStep(STEP_FINISHED);
	}

	private void calculateStep(byte s) {
		if (s == STEP_SPECIAL) {
			if (!isSpecialReady()) {
				return;
			}
		} else if (s == STEP_PAGE) {
			if (!isPageReady()) {
				return;
			}
		}

		// The step is set before the cells calculate, so cells reading getStep see the phase being
		// run. A phase skipped by its ready flag leaves the step unchanged.
		setStep(s);
		Matrix m = matrix;
		int rowCount = m.getRowSize();
		int colCount = m.getColSize();

		for (int r = 1; r < rowCount; ++r) {
			for (int c = 1; c < colCount; ++c) {
				ExtNormalCell cell = (ExtNormalCell) m.get(r, c);
				if (cell != null) {
					cell.calculate();
				}
			}
		}
	}

	private void calcPropertiesStep(byte s) {
		if (s == STEP_PAGE) {
			if (!isPagePropsReady()) {
				return;
			}
		}

		Matrix m = matrix;
		int rowCount = m.getRowSize();
		int colCount = m.getColSize();

		for (int r = 1; r < rowCount; ++r) {
			ExtRowCell cell = (ExtRowCell) m.get(r, 0);
			// Headers apply their parameters before computing properties for phase s. Normal cells
			// are handled afterwards, so header changes made by the cell flags below are not
			// overwritten by the header pass.
			cell.applyParams();
			cell.calcProperties(s);
		}

		for (int c = 1; c < colCount; ++c) {
			ExtColCell cell = (ExtColCell) m.get(0, c);
			cell.applyParams();
			cell.calcProperties(s);
		}

		for (int r = 1; r < rowCount; ++r) {
			for (int c = 1; c < colCount; ++c) {
				ExtNormalCell cell = (ExtNormalCell) m.get(r, c);
				if (cell != null) { // 必须进入单元格以获得正确的上下文
					enterCell(cell);
					cell.calcProperties(s);
					// A hidden or page-break flag on any cell changes its whole row or column
					// header. Page breaks go on the header at the end row or column of the cell's
					// merged area.
					if (cell.isRowHidden()) {
						((ExtRowCell) getRowCell(r)).setVisible(false);
					}
					if (cell.isColHidden()) {
						((ExtColCell) getColCell(c)).setVisible(false);
					}
					if (cell.isRowBreakPage()) {
						((ExtRowCell) getRowCell(cell.getEndRow())).setBreakPage(true);
					}
					if (cell.isColBreakPage()) {
						((ExtColCell) getColCell(cell.getEndCol())).setBreakPage(true);
					}
				}
			}
		}
	}

	/**
	 * Clears calculated state in every header and normal cell. The matrix size and cell positions
	 * are kept.
	 */
	private void resetAll() {
		Matrix m = matrix;
		int rowCount = m.getRowSize();
		int colCount = m.getColSize();

		for (int r = 1; r < rowCount; ++r) {
			((ExtRowCell) m.get(r, 0)).reset();
		}

		for (int c = 1; c < colCount; ++c) {
			((ExtColCell) m.get(0, c)).reset();
		}

		for (int r = 1; r < rowCount; ++r) {
			for (int c = 1; c < colCount; ++c) {
				ExtNormalCell cell = (ExtNormalCell) m.get(r, c);
				if (cell != null) {
					cell.reset();
				}
			}
		}
	}

	// 进入格子作为当前格（见enterCell），返回原来的；为空时只清除当前格
	ExtNormalCell setCurrent(ExtNormalCell cell) {
		// Passing null only clears currentCell. The parameters already in the context stay as they
		// are.
		if (cell != null) return enterCell(cell);
		ExtNormalCell old = currentCell;
		currentCell = null;
		return old;
	}

	LinkedList getCellStack() {
		return cellStack;
	}

	/**
	 * 返回目标格子计算时，原始格子扩展行对应的行号
	 * 
	 * @param cell   原始格子
	 * @param target 目标格子
	 * @return 扩展行号
	 */
	public int getRow(ExtRowCell cell, ExtRowCell target) {
		// Maps a reference from the cell being calculated to the instance of the referenced
		// template row that belongs to it. When both come from the same template row, the target's
		// own row is used.
		int cellSource = cell.getSourceRow();
		int tarSource = target.getSourceRow();

		if (cellSource == tarSource) {
			return target.getRow();
		} else if (cellSource < tarSource) {
			// The referenced row lies above the target in the template. A master row resolves to
			// the instance on the target's master chain. If that chain does not contain it, the
			// referenced cell's own row is used.
			if (cell.isMasterRow()) {
				for (ExtRowCell mc = target.getMasterRow(); mc != null; mc = mc.getMasterRow()) {
					if (mc.getSourceRow() == cellSource) {
						return mc.getRow();
					}
				}

				// 这里是孤儿格
				return cell.getRow();
			} else {
				// 要从第一个同源格子找
				ExtRowCell cellMaster = cell.getMasterRow();
				// For a non-master row, the instance of its master is looked up on the target's
				// chain. The first row between that instance and the target with the same source
				// is returned. If no row in that span matches, a RuntimeException is thrown.
				if (cellMaster == null) {
					return cell.getRow();
				} else {
					int master = cellMaster.getSourceRow();

					// 取目标链里对应主行所对应的子行
					for (ExtRowCell mc = target.getMasterRow(); mc != null; mc = mc.getMasterRow()) {
						if (mc.getSourceRow() == master) {
							int startRow = mc.getRow() + 1;
							int endRow = target.getRow();
							// 找下级同源格子
							for (int r = startRow; r < endRow; ++r) {
								if (((ExtRowCell) getRowCell(r)).getSourceRow() == cellSource) {
									return r;
								}
							}

							throw new RuntimeException();
						}
					}

					return cell.getRow();
				}
			}
		} else {
			// The referenced row lies below in the template. Its own row is used when that is
			// already after the target. Otherwise it is the first later row with the same source,
			// and a RuntimeException is thrown if there is none.
			int row = cell.getRow();
			int tarRow = target.getRow();

			if (row > tarRow) {
				return row;
			} else {
				// 从目标格子之后找
				int rowCount = getRowCount();
				for (int r = tarRow + 1; r <= rowCount; ++r) {
					if (((ExtRowCell) getRowCell(r)).getSourceRow() == cellSource) {
						return r;
					}
				}

				throw new RuntimeException();
			}
		}
	}

	public int getCol(ExtColCell cell, ExtColCell target) {
		// Column version of getRow. It uses the same three cases with master columns and source
		// columns.
		int cellSource = cell.getSourceCol();
		int tarSource = target.getSourceCol();

		if (cellSource == tarSource) {
			return target.getCol();
		} else if (cellSource < tarSource) {
			if (cell.isMasterCol()) {
				for (ExtColCell mc = target.getMasterCol(); mc != null; mc = mc.getMasterCol()) {
					if (mc.getSourceCol() == cellSource) {
						return mc.getCol();
					}
				}

				// 孤儿格
				return cell.getCol();
			} else {
				// 要从第一个同源格子找
				ExtColCell cellMaster = cell.getMasterCol();
				if (cellMaster == null) {
					return cell.getCol();
				} else {
					int master = cellMaster.getSourceCol();

					// 取目标链里对应主列所对应的子列
					for (ExtColCell mc = target.getMasterCol(); mc != null; mc = mc.getMasterCol()) {
						if (mc.getSourceCol() == master) {
							int startCol = mc.getCol() + 1;
							int endCol = target.getCol();
							// 找下级同源格子
							for (int c = startCol; c < endCol; ++c) {
								if (((ExtColCell) getColCell(c)).getSourceCol() == cellSource) {
									return c;
								}
							}

							throw new RuntimeException();
						}
					}

					return cell.getCol();
				}
			}
		} else {
			int col = cell.getCol();
			int tarCol = target.getCol();

			if (col > tarCol) {
				return col;
			} else {
				int colCount = getColCount();
				for (int c = tarCol + 1; c <= colCount; ++c) {
					if (((ExtColCell) getColCell(c)).getSourceCol() == cellSource) {
						return c;
					}
				}

				throw new RuntimeException();
			}
		}
	}

	/**
	 * 返回 origin 对应的行移动 rows 个同源行后对应的行号
	 * 
	 * @param origin 行号
	 * @param rows   移动的行数
	 * @return int 移动后的行号，找不到返回0
	 */
	public int moveRow(int origin, int rows) {
		if (rows == 0) {
			return origin;
		}

		Matrix m = matrix;
		// Counts only rows copied from the same template row as origin. Example: if rows 2, 5 and
		// 8 share a source, moveRow(2,2) gives 8, moveRow(8,-1) gives 5 and moveRow(5,3) gives 0.
		int sr = ((ExtRowCell) m.get(origin, 0)).getSourceRow();
		int row;

		if (rows > 0) {
			int rowCount = m.getRowSize();
			for (row = origin + 1; row < rowCount; ++row) {
				if (((ExtRowCell) m.get(row, 0)).getSourceRow() == sr) {
					if (--rows == 0) {
						return row;
					}
				}
			}
		} else {
			for (row = origin - 1; row > 0; --row) {
				if (((ExtRowCell) m.get(row, 0)).getSourceRow() == sr) {
					if (++rows == 0) {
						return row;
					}
				}
			}
		}

		return 0;
	}

	/**
	 * 返回 origin 对应的列移动 cols 个同源列后对应的列号
	 * 
	 * @param origin 列号
	 * @param cols   移动的列数
	 * @return int 移动后的列号，找不到返回0
	 */
	public int moveCol(int origin, int cols) {
		if (cols == 0) {
			return origin;
		}

		Matrix m = matrix;
		int sc = ((ExtColCell) m.get(0, origin)).getSourceCol();
		int col;

		if (cols > 0) {
			int colCount = m.getColSize();
			for (col = origin + 1; col < colCount; ++col) {
				if (((ExtColCell) m.get(0, col)).getSourceCol() == sc) {
					if (--cols == 0) {
						return col;
					}
				}
			}
		} else {
			for (col = origin - 1; col > 0; --col) {
				if (((ExtColCell) m.get(0, col)).getSourceCol() == sc) {
					if (++cols == 0) {
						return col;
					}
				}
			}
		}

		return 0;
	}

	/**
	 * 行向移动
	 * 
	 * @param origin 行号
	 * @param rows   移动的行数
	 * @param sr     终止源格子
	 * @return 移动后的行号
	 */
	public int moveRow(int origin, int rows, int sr) {
		// Like moveRow(origin, rows), but the search ends at the first row copied from template
		// row sr. The move therefore cannot leave the group bounded by that stop row.
		if (rows == 0) {
			return origin;
		}

		Matrix m = matrix;
		int sourceRow = ((ExtRowCell) m.get(origin, 0)).getSourceRow();
		int srcRow, row;

		if (rows > 0) {
			int rowCount = m.getRowSize();
			for (row = origin + 1; row < rowCount; ++row) {
				srcRow = ((ExtRowCell) m.get(row, 0)).getSourceRow();
				if (srcRow == sourceRow) {
					if (--rows == 0) {
						return row;
					}
				} else if (srcRow == sr) {
					// Hitting the stop source ends the search, so the method returns 0 even if
					// more same-source rows follow.
					break;
				}
			}
		} else {
			for (row = origin - 1; row > 0; --row) {
				srcRow = ((ExtRowCell) m.get(row, 0)).getSourceRow();
				if (srcRow == sourceRow) {
					if (++rows == 0) {
						return row;
					}
				} else if (srcRow == sr) {
					break;
				}
			}
		}

		return 0;
	}

	/**
	 * 列向移动
	 * 
	 * @param origin 列号
	 * @param cols   移动的列数
	 * @param sc     终止源格子
	 * @return 移动后的列号
	 */
	public int moveCol(int origin, int cols, int sc) {
		if (cols == 0) {
			return origin;
		}

		Matrix m = matrix;
		int sourceCol = ((ExtColCell) m.get(0, origin)).getSourceCol();
		int srcCol, col;

		if (cols > 0) {
			int colCount = m.getColSize();
			for (col = origin + 1; col < colCount; ++col) {
				srcCol = ((ExtColCell) m.get(0, col)).getSourceCol();
				if (srcCol == sourceCol) {
					if (--cols == 0) {
						return col;
					}
				} else if (srcCol == sc) {
					break;
				}
			}
		} else {
			for (col = origin - 1; col > 0; --col) {
				srcCol = ((ExtColCell) m.get(0, col)).getSourceCol();
				if (srcCol == sourceCol) {
					if (++cols == 0) {
						return col;
					}
				} else if (srcCol == sc) {
					break;
				}
			}
		}

		return 0;
	}

	/**
	 * 根据原行号找到当前行号,再根据参数在终止格子范围内移动指定行数，找到对应的目标格子位置
	 * 
	 * @param origin 原始格子行号
	 * @param rows   移动的行数
	 * @param sr     终止源格子
	 * @param times  终止格子的移动次数
	 * @return 目标格子行号
	 */
	public int moveRow(int origin, int rows, int sr, int times) {
		// With times == 0 the stop row is not moved, and this is the bounded move. Otherwise the
		// method keeps origin's position inside its group but moves the group by times instances
		// of sr.
		if (times == 0) {
			return moveRow(origin, rows, sr);
		}

		Matrix m = matrix;
		int sourceRow = ((ExtRowCell) m.get(origin, 0)).getSourceRow();
		int startRow = 0;
		int srcRow, row;
		int rc = 1;

		// 向前找终止源格子
		for (row = origin - 1; row > 0; --row) {
			// Counting backwards gives rc, the 1-based position of origin among same-source rows
			// after the nearest preceding sr row. Example: rows 1 sr, 2 S, 3 S, 4 sr, 5 S and 6 S,
			// with origin 3, give rc=2 and startRow=1.
			srcRow = ((ExtRowCell) m.get(row, 0)).getSourceRow();
			if (srcRow == sourceRow) {
				++rc;
			} else if (srcRow == sr) {
				startRow = row;
				break;
			}
		}

		// Having no preceding row of the stop source is treated as an invalid parameter.
		if (startRow == 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("[]" + mm.getMessage("function.invalidParam"));
		}

		// 找到了起始格子，rc是原始格子在其中的序号，加上移动行数得到目标序号
		rc += rows;
		// Continuing the example with rows 0 and times 1: rc stays 2 and moveRow(1,1) gives 4.
		// findRowTarget then counts rows 5 and 6 and returns 6, the same position in the next
		// group.
		if (rc < 0) {
			return 0;
		}

		// 移动终止格子
		startRow = moveRow(startRow, times);
		if (startRow <= 0) {
			return 0;
		}

		// startRow 之后找第 rc 个同源行，遇到终止源格子 sr 则停止
		return findRowTarget(startRow, sr, sourceRow, rc);
	}

	public int moveCol(int origin, int cols, int sc, int times) {
		// Column version of moveRow(origin, rows, sr, times). It follows the same steps of
		// backward count, shifting the stop column and then a bounded forward search.
		if (times == 0) {
			return moveCol(origin, cols, sc);
		}

		Matrix m = matrix;
		int sourceCol = ((ExtColCell) m.get(0, origin)).getSourceCol();
		int startCol = 0;
		int srcCol, col;
		int cc = 1;

		// 向前找终止源格子
		for (col = origin - 1; col > 0; --col) {
			srcCol = ((ExtColCell) m.get(0, col)).getSourceCol();
			if (srcCol == sourceCol) {
				++cc;
			} else if (srcCol == sc) {
				startCol = col;
				break;
			}
		}

		if (startCol == 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("[]" + mm.getMessage("function.invalidParam"));
		}

		// 找到了起始格子，cc是原始格子在其中的序号，加上移动列数得到目标序号
		cc += cols;
		if (cc < 0) {
			return 0;
		}

		// 移动终止格子
		startCol = moveCol(startCol, times);
		if (startCol <= 0) {
			return 0;
		}

		// startCol 之后找第 cc 个同源列，遇到终止源格子 sc 则停止
		return findColTarget(startCol, sc, sourceCol, cc);
	}

	/**
	 * Returns the times-th row with the given source after startRow. It returns 0 if a row of
	 * source sr or the end of the matrix comes first.
	 */
	private int findRowTarget(int startRow, int sr, int sourceRow, int times) {
		int srcRow, row;
		Matrix m = matrix;
		int rowCount = m.getRowSize();

		for (row = startRow + 1; row < rowCount; ++row) {
			srcRow = ((ExtRowCell) m.get(row, 0)).getSourceRow();
			if (srcRow == sourceRow) {
				if (--times == 0) {
					return row;
				}
			} else if (srcRow == sr) {
				break;
			}
		}

		return 0;
	}

	/**
	 * Column version of findRowTarget. It returns 0 when the stop source or the end comes first.
	 */
	private int findColTarget(int startCol, int sc, int sourceCol, int times) {
		int srcCol, col;
		Matrix m = matrix;
		int colCount = m.getColSize();

		for (col = startCol + 1; col < colCount; ++col) {
			srcCol = ((ExtColCell) m.get(0, col)).getSourceCol();
			if (srcCol == sourceCol) {
				if (--times == 0) {
					return col;
				}
			} else if (srcCol == sc) {
				break;
			}
		}

		return 0;
	}

	/**
	 * 根据多个源格子参数在指定的嵌套终止格子范围内移动指定行数
	 * 
	 * @param origin     源格子行号
	 * @param rows       传入的偏移行数
	 * @param stopSource 嵌套终止源格子
	 * @param times      相应终止源格子的移动次数
	 * @return 目标格子行号
	 */
	public int moveRow(int origin, int rows, int[] stopSource, int[] times) {
		// A null or empty stop list gives an unbounded move, and one stop level uses the
		// single-level overload. The times array must have at least as many entries as stopSource.
		if (stopSource == null || stopSource.length == 0) {
			return moveRow(origin, rows);
		}

		int len = stopSource.length;
		if (len == 1) {
			return moveRow(origin, rows, stopSource[0], times[0]);
		}

		Matrix m = matrix;
		int sourceRow = ((ExtRowCell) m.get(origin, 0)).getSourceRow();

		// Level 0 is the outermost stop source and level len is origin's own source. timess
		// collects origin's position at each level during the backward scan.
		int[] timess = new int[len + 1]; // 各级格子的序号,其中最后一个表示源格子
		int[] stopSources = new int[len + 1]; // 此参数里面包括源格子数据
		System.arraycopy(stopSource, 0, stopSources, 0, len);
		stopSources[len] = sourceRow;
		int startRow = 0;
		int srcRow, row;
		int lvl = len;

		// 向前确定各级终止格子的位置和序号
		for (row = origin; row > 0; row--) {
			// The scan starts at origin itself, so origin is counted. Rows are matched only
			// against the current level and the next outer one, and all other rows are skipped.
			// Example with stops [A,B] and source S: rows 1 A, 2 B, 3 S, 4 B, 5 S and 6 S, with
			// origin 6, give timess[2]=2 and timess[1]=2, and the scan stops at startRow 1.
			srcRow = ((ExtRowCell) m.get(row, 0)).getSourceRow();
			if (srcRow == stopSources[lvl]) {
				++timess[lvl];
			} else if (srcRow == stopSources[lvl - 1]) {
				// 上一级终止格子找到，那么往上一级递推
				--lvl;
				++timess[lvl];

				if (lvl == 0) {
					startRow = row;
					break;
				}
			}
		}

		// Reaching the top without meeting every outer stop level is treated as an invalid
		// parameter.
		if (startRow == 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("[]" + mm.getMessage("function.invalidParam"));
		}
		// 中间各级加上输入的移动次数
		for (int i = 1; i < len; ++i) {
			// Intermediate levels shift by their times entry, and origin's level shifts by rows.
			// Any position that becomes negative yields 0.
			timess[i] += times[i];
			if (timess[i] < 0) {
				return 0;
			}
		}
		// 源格子加上移动的行数
		timess[len] += rows;
		if (timess[len] < 0) {
			return 0;
		}

		// 先移动最外层终止格子
		startRow = moveRow(startRow, times[0]);
		// The outermost stop row moves by times[0] instances of its own source before the nested
		// searches.
		if (startRow <= 0) {
			return 0;
		}

		// 逐级找嵌套终止格子
		for (int i = 1; i < len; ++i) {
			// Each level finds its timess[i]-th instance after the previous level's row and stops
			// at that level's outer stop source. In the example, times [0,0] and rows 0 give row 4
			// at level 1 and then row 6, which is origin again.
			startRow = findRowTarget(startRow, stopSources[i - 1], stopSources[i], timess[i]);
			if (startRow <= 0) {
				return 0;
			}
		}
		// 在最里层终止格子范围内找目标格子
		return findRowTarget(startRow, stopSources[len - 1], stopSources[len], timess[len]);
	}

	/**
	 * Column version of the nested moveRow. It builds the same level arrays, does the backward
	 * scan, shifts the outermost stop column and runs the searches level by level.
	 */
	public int moveCol(int origin, int cols, int[] stopSource, int[] times) {
		if (stopSource == null || stopSource.length == 0) {
			return moveCol(origin, cols);
		}

		int len = stopSource.length;
		if (len == 1) {
			return moveCol(origin, cols, stopSource[0], times[0]);
		}

		Matrix m = matrix;
		int sourceCol = ((ExtColCell) m.get(0, origin)).getSourceCol();

		int[] timess = new int[len + 1]; // 各级格子的序号,其中最后一个表示源格子
		int[] stopSources = new int[len + 1]; // 此参数里面包括源格子数据
		System.arraycopy(stopSource, 0, stopSources, 0, len);
		stopSources[len] = sourceCol;
		int startCol = 0;
		int srcCol, col;
		int lvl = len;

		// 向前确定各级终止格子的位置和序号
		for (col = origin; col > 0; col--) {
			// As in the row version, the scan counts origin itself and skips columns that match
			// neither the current level nor the next outer one.
			srcCol = ((ExtColCell) m.get(0, col)).getSourceCol();
			if (srcCol == stopSources[lvl]) {
				++timess[lvl];
			} else if (srcCol == stopSources[lvl - 1]) {
				// 上一级终止格子找到，那么往上一级递推
				--lvl;
				++timess[lvl];

				if (lvl == 0) {
					startCol = col;
					break;
				}
			}
		}

		if (startCol == 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("[]" + mm.getMessage("function.invalidParam"));
		}
		// 中间各级加上输入的移动次数
		for (int i = 1; i < len; ++i) {
			timess[i] += times[i];
			if (timess[i] < 0) {
				return 0;
			}
		}
		// 源格子加上移动的列数
		timess[len] += cols;
		if (timess[len] < 0) {
			return 0;
		}

		// 先移动最外层终止格子
		startCol = moveCol(startCol, times[0]);
		if (startCol <= 0) {
			return 0;
		}

		// 逐级找嵌套终止格子
		for (int i = 1; i < len; ++i) {
			startCol = findColTarget(startCol, stopSources[i - 1], stopSources[i], timess[i]);
			if (startCol <= 0) {
				return 0;
			}
		}
		// 在最里层终止格子范围内找目标格子
		return findColTarget(startCol, stopSources[len - 1], stopSources[len], timess[len]);
	}
}
