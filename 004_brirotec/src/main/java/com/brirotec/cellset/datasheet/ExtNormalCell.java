/*
 * Wraps a source NormalCell for one computed sheet, holding its evaluated value, merge spans and
 * per-instance property overrides, while most layout attributes pass straight through to the
 * source cell. calculate evaluates the cell expression in the SheetEngine's context, uses the
 * engine's cell stack to detect circular references, and on a StepException records in
 * NormalCellEngine the step the cell must wait for. getValue drives calculate and rethrows that
 * deferral if the value is still pending. calcProperties fills propMap from property expressions
 * and parks those that defer in a page-step map for a later call. Getters read a typed override
 * from propMap first and fall back to the source cell; reset drops the overrides and, unless the
 * value was edited after the sheet finished, the cached value.
 */
package com.brirotec.cellset.datasheet;

import com.brirotec.cellset.CellGraphConfig;
import com.brirotec.cellset.CellStyle;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IStyleCell;
import com.brirotec.cellset.StepException;
import com.brirotec.common.ByteMap;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IByteMap;
import com.brirotec.common.IRecord;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DBObject;
import com.brirotec.dm.EditStyle;
import com.brirotec.dm.FileObject;
import com.brirotec.expression.Expression;
import com.brirotec.resources.EngineMessage;
import com.brirotec.resources.ReportMessage;
import com.brirotec.util.Variant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 扩展的普通格对象，对应展现集中的普通格
 *
 */
public class ExtNormalCell implements IStyleCell {
	private static final long serialVersionUID = 67239970L;

	/**
	 * Holds the source cell, expression, property expressions, owning sheet and the step mode a
	 * deferred calculation waits for; the copy constructor shares this object rather than
	 * duplicating it.
	 */
	private NormalCellEngine cellEngine;		//计算区域对应格子的引擎
	private int row;							//格子所在行号
	private int col;							//格子所在列号

	/**
	 * Merge spans default to 1, meaning unmerged; isMerged, getEndRow and getEndCol treat any
	 * count of 1 or less as a single cell.
	 */
	private int rowMergedCount = 1;				//纵向合并的格子数
	private int colMergedCount = 1;				//横向合并的格子数

	/**
	 * Cached result of calculate or the value given to setValue; it is only trusted by getValue
	 * once the STATE_CALCULATED bit is set.
	 */
	private Object calcVal;					//格子值

	/**
	 * Per-instance overrides keyed by a byte property id, filled either by calcProperties or by
	 * the style setters; null means there are no overrides, and every getter then falls back to
	 * the source cell.
	 */
	private IByteMap propMap;				//格子各项属性的值组成的propMap

	/**
	 * Bit set built from STATE_CALCULATED and STATE_MODIFIED; for example a value of 3 means the
	 * value is both calculated and user-modified.
	 */
	private int state;

	/**
	 * The two flags are distinct bits, so setCalculated and setModified can change one without
	 * disturbing the other.
	 */
	private static final int STATE_CALCULATED = 1;
	private static final int STATE_MODIFIED = 2;
	
	/**
	 * 构建默认的格子
	 */
	public ExtNormalCell() {
	}

	/**
	 * 根据SheetEngine和NormalCell构造
	 * @param se SheetEngine
	 * @param cell 原始NormalCell数据格子
	 */
	public ExtNormalCell(SheetEngine se, NormalCell cell) {
		// Copies position and merge spans out of the source cell at construction; the calculated
		// value and propMap start empty and state starts at 0, so the first getValue triggers a
		// calculation.
		cellEngine = new NormalCellEngine(se, cell);
		row = cell.getRow();
		col = cell.getCol();

		rowMergedCount = cell.getRowMergedCount();
		colMergedCount = cell.getColMergedCount();
	}

	/**
	 * 复制指定的格子
	 * @param cell 被复制的格子
	 */
	public ExtNormalCell(ExtNormalCell cell) {
		// cellEngine is shared by reference, so setExpString, setCellSet or a mode change made
		// through the copy also affect the original, while propMap is passed through its own
		// deepClone and calcVal is copied as the same reference.
		cellEngine = cell.cellEngine;
		row = cell.row;
		col = cell.col;
		rowMergedCount = cell.rowMergedCount;
		colMergedCount = cell.colMergedCount;
		calcVal = cell.calcVal;
		if (cell.propMap != null) {
			propMap = (IByteMap)cell.propMap.deepClone();
		}
		state = cell.state;
	}

	/**
	 * 获取对象的副本
	 * @return 返回副本
	 */
	public Object deepClone() {
		// Returns a new instance built by the copy constructor, so the shared-engine and
		// cloned-propMap rules described there apply here too.
		return new ExtNormalCell(this);
	}

	/**
	 * 系列化接口
	 * @param  out 输出数据流
	 * @throws IOException 异常
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// The write order must match readExternal field for field; the leading version byte is
		// written as 1 and skipped on read without being checked.
		out.writeByte(1); // version
		out.writeObject(cellEngine);
		out.writeInt(row);
		out.writeInt(col);
		out.writeInt(rowMergedCount);
		out.writeInt(colMergedCount);
		out.writeObject(calcVal);
		out.writeObject(propMap);
		out.writeInt(state);
	}

	/**
	 * 反系列化接口
	 * @param in 读入数据流
	 * @throws IOException 异常
	 * @throws ClassNotFoundException 无法解析指定的类异常
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads fields in exactly the order writeExternal wrote them; a stream produced with a
		// different order would fail on the casts or yield shifted integers.
		in.readByte(); // version
		cellEngine = (NormalCellEngine)in.readObject();
		row = in.readInt();
		col = in.readInt();
		rowMergedCount = in.readInt();
		colMergedCount = in.readInt();
		calcVal = in.readObject();
		propMap = (IByteMap)in.readObject();
		state = in.readInt();
	}

	/**
	 * 对象数据系列化
	 * @return 数据
	 * @throws IOException 数据系列化异常
	 */
	public byte[] serialize() throws IOException {
		// Always throws RQException, so the byte-array form of IRecord is not available for this
		// cell; writeExternal and readExternal are the serialization path shown here.
		throw new RQException("IRecord inteface is unimplemented!");
	}

	/**
	 * 反系列化
	 * @param buf	输入数据包含序列
	 * @throws IOException	数据反系列化异常
	 * @throws ClassNotFoundException	无法找到指定类
	 */
	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		// Always throws RQException, mirroring serialize.
		throw new RQException("IRecord inteface is unimplemented!");
	}


	/**
	 * 返回原普通格子
	 * @return NormalCell
	 */
	public NormalCell getSourceCell() {
		// Delegates to cellEngine, so every fallback getter and every pass-through setter below
		// works on whatever cell the engine holds.
		return cellEngine.getSourceCell();
	}

	/**
	 * Creates the override map lazily with an initial size of 4 the first time any setter stores a
	 * value, then puts or replaces the entry for propId.
	 */
	private void setProp(byte propId, Object value) {
		if (propMap == null) {
			propMap = new ByteMap((short)4);
		}

		propMap.put(propId, value);
	}

	/**
	 * 返回SheetEngine对象
	 * @return SheetEngine
	 */
	public SheetEngine getSheetEngine() {
		// The cast assumes the engine's cell set is a SheetEngine; a setCellSet call with another
		// ICellSet type would make this and every method using it throw ClassCastException.
		return (SheetEngine) cellEngine.getCellSet();
	}

	/**
	 * Tests the STATE_CALCULATED bit; with state 2 (modified only) this returns false.
	 */
	private boolean isCalculated() {
		if ((state & STATE_CALCULATED) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets or clears only the STATE_CALCULATED bit; clearing it on state 3 leaves 2, keeping the
	 * modified flag.
	 */
	private void setCalculated(boolean set) {
		if (set) {
			state |= STATE_CALCULATED;
		} else {
			state &= ~STATE_CALCULATED;
		}
	}

	private boolean isModified() {
		if ((state & STATE_MODIFIED) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets or clears only the STATE_MODIFIED bit, leaving the calculated flag as it was.
	 */
	private void setModified(boolean set) {
		if (set) {
			state |= STATE_MODIFIED;
		} else {
			state &= ~STATE_MODIFIED;
		}
	}


	/**
	 * Forwards to the engine; it touches none of this object's own fields.
	 */
	void prepareCalculate() {
		cellEngine.prepareCalculate();
	}


	/**
	 * Reports whether this cell and the given one fall under the same master row and the same
	 * master column of the sheet; a null argument gives false.
	 */
	boolean isSameCurrentSeires(ExtNormalCell cell) {
		if (cell == null) {
			return false;
		}

		SheetEngine se = getSheetEngine();
		// Rows are resolved to their master row cell only when they differ; a non-master row is
		// replaced by its master so two child rows of one master compare equal.
		if (row != cell.row) {
			ExtRowCell rc1 = (ExtRowCell) se.getRowCell(row);
			if (!rc1.isMasterRow()) {
				rc1 = rc1.getMasterRow();
			}

			ExtRowCell rc2 = (ExtRowCell) se.getRowCell(cell.row);
			if (!rc2.isMasterRow()) {
				rc2 = rc2.getMasterRow();
			}

			// Compares master row objects by identity, so two separate master rows never match
			// even if their contents look alike.
			if (rc1 != rc2) {
				return false;
			}
		}

		// The same master resolution is applied to columns; the method returns true only when
		// neither the row check nor the column check failed.
		if (col != cell.col) {
			ExtColCell cc1 = (ExtColCell) se.getColCell(col);
			if (!cc1.isMasterCol()) {
				cc1 = cc1.getMasterCol();
			}

			ExtColCell cc2 = (ExtColCell)se.getColCell(cell.col);
			if (!cc2.isMasterCol()) {
				cc2 = cc2.getMasterCol();
			}

			if (cc1 != cc2) {
				return false;
			}
		}

		return true;
	}


	/**
	 * 计算
	 */
	public void calculate() {
		// Once calculated, the cached value is reused until reset clears the flag, so repeated
		// getValue calls evaluate the expression only once.
		if (isCalculated()) {
			return;
		}

		Expression exp = getExpression();
		// A cell with no expression takes the source cell's constant value and is marked
		// calculated immediately, skipping the step check and cycle detection.
		if (exp == null) {
			calcVal = getSourceCell().getValue();
			setCalculated(true);
			return;
		}

		SheetEngine se = getSheetEngine();
		// If the sheet has not yet reached the step this cell was deferred to, it returns without
		// setting the calculated flag, so getValue then throws a StepException carrying that mode.
		if (se.getStep() < cellEngine.getMode()) {
			return;
		}

		Context ctx = se.getContext();
		LinkedList<INormalCell> refStack = se.getCellStack();
		// The shared stack holds the cells currently being evaluated; finding this cell on it
		// means the expression depends on itself, for example stack X, Y with this cell X gives
		// the message text X--Y--X.
		if (refStack.contains(this)) {
			String circle = "";
			Iterator<INormalCell> itr = refStack.iterator();
			while (itr.hasNext()) {
				INormalCell cell = itr.next();
				circle += (cell.getCellId() + "--");
			}

			circle += getCellId();
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("cellset.cell") + circle + mm.getMessage("cellset.circleRef"));
		}

		// Makes this cell the sheet's current cell for the evaluation and keeps the previous one
		// so the finally block can restore it, which keeps nested calculations of referenced cells
		// correct.
		ExtNormalCell oldCur = se.setCurrent(this);
		refStack.addLast(this);
		try {
			// Only a successful evaluation sets the calculated flag; both exception paths leave it
			// clear so the cell is evaluated again later.
			calcVal = exp.calculate(ctx);
			setCalculated(true);
		} catch (RQException re) {
			MessageManager mm = EngineMessage.get();
			re.setMessage(mm.getMessage("error.cell", getCellId()) + re.getMessage());
			throw re;
		} catch (StepException e) {
			byte step = e.getStep();
			cellEngine.setMode(step);
			if (step == SheetEngine.STEP_SPECIAL) {
				se.setSpecialReady(true);
			} else {
				se.setPageReady(true);
			}
		} finally {
			se.setCurrent(oldCur);
			refStack.removeLast();
		}
	}


	/**
	 * 计算属性
	 * @param step	计算步
	 */
	public void calcProperties(byte step) {
		// In the normal step, propMap is rebuilt from scratch from the engine's property
		// expressions, which discards any overrides stored earlier by the setters.
		if (step == SheetEngine.STEP_NORMAL) {
			IByteMap expMap = cellEngine.getPropMap();
			if (expMap == null) {
				return;
			}

			short count = expMap.size();
			// A null expression map returns early and leaves propMap as it was, so setter
			// overrides survive only when the cell has no property expressions.
			propMap = new ByteMap(count);
			IByteMap pageExpMap = null;

			SheetEngine se = getSheetEngine();
			Context ctx = se.getContext();
			// Walks from the last index down because removeEntry shifts later entries; with 3
			// entries, removing index 1 leaves index 0 still unvisited and in place.
			for (int i = count - 1; i >= 0; --i) {
				Expression exp = (Expression) expMap.getValue(i);

				try {
					propMap.add(expMap.getKey(i), exp.calculate(ctx));
				} catch (StepException e) {
					if (pageExpMap == null) {
						pageExpMap = new ByteMap(count);
					}

					pageExpMap.add(expMap.getKey(i), exp);
					expMap.removeEntry(i);
					se.setPagePropsReady(true);
				}
			}

			// The page map is handed to the engine only if at least one property deferred;
			// otherwise the engine's page map is left untouched.
			if (pageExpMap != null) {
				cellEngine.setPagePropMap(pageExpMap);
			}
		} else {
			// Every step other than STEP_NORMAL takes this branch and evaluates only the deferred
			// page properties.
			IByteMap expMap = cellEngine.getPagePropMap();
			if (expMap == null) {
				return;
			}

			short count = expMap.size();
			// Adds page results to the existing overrides, creating the map only if the normal
			// step produced none; unlike the normal branch, a StepException here is not caught and
			// propagates to the caller.
			if (propMap == null) {
				propMap = new ByteMap(count);
			}

			SheetEngine se = getSheetEngine();
			Context ctx = se.getContext();
			for (int i = count - 1; i >= 0; --i) {
				Expression exp = (Expression) expMap.getValue(i);
				propMap.add(expMap.getKey(i), exp.calculate(ctx));
			}
		}
	}

	/**
	 * 重置状态
	 */
	public void reset() {
		//释放属性的数据
		propMap = null;
		// Overrides are always dropped, but a value marked modified by setValue after the sheet
		// finished keeps both its value and its calculated flag, so it is not recomputed.
		if (!isModified()) {
			calcVal = null;
			setCalculated(false);
		}
	}

	/**
	 * 检查有效性，如果有效返回null，否则返回错误信息
	 * @return String
	 */
	public String checkValidity() {
		// Uses the validity override from propMap when present, else the source cell's; with no
		// validity expression the cell counts as valid.
		String validity = getValidity();
		if (validity == null) {
			return null;
		}

		SheetEngine se = getSheetEngine();
		Context ctx = se.getContext();
		// The validity text is compiled as an expression against this sheet and its context on
		// every call, and its result decides the outcome.
		Expression exp = new Expression(se, ctx, validity);
		Object obj = exp.calculate(ctx);
		// A String result is the error message returned to the caller, null means valid, and any
		// other type is reported as a type error.
		if (obj instanceof String) {
			return (String)obj;
		} else if (obj == null) {
			return null;
		} else {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("cell.expTypeError",
												  mm.getMessage("cell.validity"),
												  mm.getMessage("DataType.String")));
		}

	}

	/**
	 * 返回行号
	 * @return int 
	 */
	public int getRow() {
		return row;
	}

	/**
	 * 设置行号
	 * @param r int 
	 */
	public void setRow(int r) {
		row = r;
	}

	/**
	 * 返回列号
	 * @return int 
	 */
	public int getCol() {
		return col;
	}

	/**
	 * 设置列号
	 * @param c int 
	 */
	public void setCol(int c) {
		col = c;
	}

	/**
	 * 获取格子编号(行列)
	 * @return String 
	 */
	public String getCellId() {
		return CellLocation.getCellId(row, col);
	}

	/**
	 * 返回所在展现集
	 * @return ICellSet
	 */
	public ICellSet getCellSet() {
		return cellEngine.getCellSet();
	}

	/**
	 * 设置所在展现集
	 * @param cs ICellSet
	 */
	public void setCellSet(ICellSet cs) {
		cellEngine.setCellSet(cs);
	}

	/**
	 * 获得格子表达式的字符串表示
	 * @return 表达式的字符串表示
	 */
	public String getExpString() {
		return cellEngine.getExpString();
	}

	/**
	 * 设置格子表达式字符串
	 * @param exp 表达式的字符串表示
	 */
	public void setExpString(String exp) {
		cellEngine.setExpString(exp);
	}

	private Expression getExpression() {
		return cellEngine.getExpression();
	}

	/**
	 * 获取格子值
	 * @return 格子值
	 */
	public Object getValue() {
		// calculate may return without a value when the cell is deferred; the thrown StepException
		// carries the engine mode so the caller learns which step the value needs.
		calculate();
		if (!isCalculated()) {
			throw new StepException(cellEngine.getMode());
		}

		return calcVal;
	}

	/**
	 * 获取格子对象值
	 * @param doCalc 进行计算
	 * @return 格子值
	 */
	public Object getValue(boolean doCalc) {
		// With doCalc false nothing is evaluated: a calculated cell returns its cached value,
		// otherwise the source cell's raw value is returned even if the cell has an expression.
		if (doCalc) {
			return getValue();
		} else {
			if (isCalculated()) {
				return calcVal;
			} else {
				return getSourceCell().getValue();
			}
		}
	}

	/**
	 * 设置格子值
	 * @param value 格子值
	 */
	public void setValue(Object value) {
		// Only a value written once the sheet is in STEP_FINISHED is marked modified and so
		// survives reset; earlier writes can be replaced by the next reset and calculate.
		if (getSheetEngine().getStep() == SheetEngine.STEP_FINISHED) {
			setModified(true);
		}

		// The calculated flag is left unchanged, so on a cell not yet calculated a later getValue
		// still runs calculate and overwrites this value.
		calcVal = value;
	}

	/**
	 * 返回格式化完的字符串表示的格子值
	 * @return 字符串表示的格子值
	 */
	public String getDispValue() {
		// Calls getValue, so this can trigger calculation and can throw a StepException for a
		// deferred cell.
		Object value = getValue();
		String format = getFormat();
		// Without a format the value is converted by Variant.toString; otherwise Variant.format
		// applies the pattern from the override or the source cell.
		if (format == null) {
			return Variant.toString(value);
		}

		return Variant.format(value, format);
	}

	/**
	 * 返回格式化串
	 * @return String
	 */
	public String getFormat() {
		// Property id 2 holds the format override; a non-String value, for example a number
		// produced by a property expression, raises a type error instead of falling back to the
		// source cell.
		if (propMap != null) {
			Object obj = propMap.get((byte)2);
			if (obj != null) {
				if (obj instanceof String) {
					return (String)obj;
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.format"),
						mm.getMessage("DataType.String")));
				}
			}
		}

		// Used only when there is no override map or no entry for id 2.
		return getSourceCell().getFormat();
	}

	/**
	 * 设置格式化
	 * @param format 格式化串
	 */
	public void setFormat(String format) {
		// Stores the override under the same id 2 read by getFormat; passing null puts a null
		// entry, which getFormat treats as absent.
		setProp((byte)2, format);
	}

	/**
	 * 获得默认值
	 * @return Object 默认值
	 */
	public Object getDefValue() {
		// Unlike the other getters, id 3 is returned with no type check, so any non-null value
		// calcProperties computed is passed through as is.
		if (propMap != null) {
			Object obj = propMap.get((byte)3);
			if (obj != null) {
				return obj;
			}
		}

		return getSourceCell().getDefValue();
	}

	/**
	 * 设置默认值
	 * @param value 默认值
	 */
	public void setDefValue(Object value) {
		setProp((byte)3, value);
	}

	/**
	 * 获得有效性string
	 * @return String
	 */
	public String getValidity() {
		// Id 4 must hold a String; the same value later feeds checkValidity, so a wrong type
		// surfaces there as well.
		if (propMap != null) {
			Object obj = propMap.get((byte)4);
			if (obj != null) {
				if (obj instanceof String) {
					return (String)obj;
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.validity"),
						mm.getMessage("DataType.String")));
				}
			}
		}

		return getSourceCell().getValidity();
	}

	/**
	 * 设置有效性string
	 * @param exp string表达式
	 */
	public void setValidity(String exp) {
		setProp((byte)4, exp);
	}

	/**
	 * 获取是否可以编辑格子值
	 * @return 1：可编辑，0:不可编辑
	 */
	public byte getEditable() {
		// Id 5 stores a Boolean that is mapped to 1 for true and 0 for false; any other stored
		// type is a type error.
		if (propMap != null) {
			Object obj = propMap.get((byte)5);
			if (obj != null) {
				if (obj instanceof Boolean) {
					return ((Boolean)obj).booleanValue() ? (byte)1 : 0;
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.editable"),
						mm.getMessage("DataType.Boolean")));
				}
			}
		}

		return getSourceCell().getEditable();
	}

	/**
	 * 设置是否可以编辑格子值
	 * @param b 1：可编辑，其它:不可编辑
	 */
	public void setEditable(byte b) {
		// Only exactly 1 stores TRUE; 0, 2 or any other byte stores FALSE, so after
		// setEditable((byte)2) getEditable returns 0.
		Object obj = b == 1 ? Boolean.TRUE : Boolean.FALSE;
		setProp((byte)5, obj);
	}

	/**
	 * 获取是否可以获得焦点
	 * @return 1：可以,0:不可以
	 */
	public byte getFocusable() {
		// Id 6 follows the same Boolean-to-byte rule as getEditable.
		if (propMap != null) {
			Object obj = propMap.get((byte)6);
			if (obj != null) {
				if (obj instanceof Boolean) {
					return ((Boolean)obj).booleanValue() ? (byte)1 : 0;
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.focusable"),
						mm.getMessage("DataType.Boolean")));
				}
			}
		}

		return getSourceCell().getFocusable();
	}

	/**
	 * 设置是否可以获得焦点
	 * @param b 1：可以,其它:不可以
	 */
	public void setFocusable(byte b) {
		Object obj = b == 1 ? Boolean.TRUE : Boolean.FALSE;
		setProp((byte)6, obj);
	}

	/**
	 * 获取缩进
	 * @return float 
	 */
	public float getIndent() {
		// Id 7 accepts any Number and narrows it to float, so an Integer 3 from an expression
		// reads back as 3.0.
		if (propMap != null) {
			Object obj = propMap.get((byte)7);
			if (obj != null) {
				if (obj instanceof Number) {
					return ((Number)obj).floatValue();
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.indent"),
						mm.getMessage("DataType.Float")));
				}
			}
		}

		return getSourceCell().getIndent();
	}

	/**
	 * 设置缩进
	 * @param indent float 
	 */
	public void setIndent(float indent) {
		// Stored boxed under id 7, which getIndent reads back as a float.
		setProp((byte)7, new Float(indent));
	}

	/**
	 * 获取前景颜色值
	 * @return int 
	 */
	public int getForeColor() {
		// Id 8 accepts any Number and truncates it with intValue, for example a Double 255.9
		// becomes 255.
		if (propMap != null) {
			Object obj = propMap.get((byte)8);
			if (obj != null) {
				if (obj instanceof Number) {
					return ((Number)obj).intValue();
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.foreColor"),
						mm.getMessage("DataType.Integer")));
				}
			}
		}

		return getSourceCell().getForeColor();
	}

	/**
	 * 设置前景颜色值
	 * @param color int 
	 */
	public void setForeColor(int color) {
		setProp((byte)8, new Integer(color));
	}

	/**
	 * 获取单元格背景颜色值
	 * @return int 
	 */
	public int getBackColor() {
		// Id 9 uses the same Number-to-int rule as getForeColor.
		if (propMap != null) {
			Object obj = propMap.get((byte)9);
			if (obj != null) {
				if (obj instanceof Number) {
					return ((Number)obj).intValue();
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.backColor"),
						mm.getMessage("DataType.Integer")));
				}
			}
		}

		return getSourceCell().getBackColor();
	}

	/**
	 * 设置单元格背景颜色值
	 * @param color int 
	 */
	public void setBackColor(int color) {
		setProp((byte)9, new Integer(color));
	}

	/**
	 * 获取字体名称
	 * @return String 
	 */
	public String getFontName() {
		// Id 10 must be a String, otherwise a type error is thrown rather than using the source
		// cell's font name.
		if (propMap != null) {
			Object obj = propMap.get((byte)10);
			if (obj != null) {
				if (obj instanceof String) {
					return (String)obj;
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.fontName"),
						mm.getMessage("DataType.String")));
				}
			}
		}

		return getSourceCell().getFontName();
	}

	/**
	 * 设置字体名称
	 * @param fontName 字体名称 
	 */
	public void setFontName(String fontName) {
	 	setProp((byte)10, fontName);
	}

	/**
	 * 获得字体大小
	 * @return short 
	 */
	public short getFontSize() {
		// Id 11 accepts any Number and narrows it with shortValue, so an Integer 70000 would read
		// back as 4464.
		if (propMap != null) {
			Object obj = propMap.get((byte)11);
			if (obj != null) {
				if (obj instanceof Number) {
					return ((Number)obj).shortValue();
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.fontSize"),
						mm.getMessage("DataType.Integer")));
				}
			}
		}

		return getSourceCell().getFontSize();
	}

	/**
	 * 设置字体大小
	 * @param size short 
	 */
	public void setFontSize(short size) {
		// Stored as a Short under id 11 so getFontSize reads it back unchanged.
		setProp((byte)11, new Short(size));
	}

	/**
	 * 获得备注表述
	 * @return String 
	 */
	public String getNotes() {
		// Id 12 to id 17 in the following getters all follow the same rule: a String override
		// wins, another type throws, and absence falls back to the source cell.
		if (propMap != null) {
			Object obj = propMap.get((byte)12);
			if (obj != null) {
				if (obj instanceof String) {
					return (String)obj;
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.notes"),
						mm.getMessage("DataType.String")));
				}
			}
		}

		return getSourceCell().getNotes();
	}

	/**
	 * 设置备注
	 * @param notes String 
	 */
	public void setNotes(String notes) {
		setProp((byte)12, notes);
	}

	/**
	 * 获取提示信息
	 * @return String 
	 */
	public String getTip() {
		if (propMap != null) {
			Object obj = propMap.get((byte)13);
			if (obj != null) {
				if (obj instanceof String) {
					return (String)obj;
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.tip"),
						mm.getMessage("DataType.String")));
				}
			}
		}

		return getSourceCell().getTip();
	}

	/**
	 * 设置格子提示
	 * @param tip 提示 
	 */
	public void setTip(String tip) {
		setProp((byte)13, tip);
	}

	/**
	 * 获得超链接串
	 *  @return String 
	 */
	public String getHyperlink() {
		if (propMap != null) {
			Object obj = propMap.get((byte)14);
			if (obj != null) {
				if (obj instanceof String) {
					return (String)obj;
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.hyperlink"),
						mm.getMessage("DataType.String")));
				}
			}
		}

		return getSourceCell().getHyperlink();
	}

	/**
	 * 设置超链接串
	 * @param link 链接串
	 */
	public void setHyperlink(String link) {
		setProp((byte)14, link);
	}

	/**
	 * 获得打开的窗口名称
	 * @return String 
	 */
	public String getHyperlinkWindow() {
		if (propMap != null) {
			Object obj = propMap.get((byte)15);
			if (obj != null) {
				if (obj instanceof String) {
					return (String)obj;
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.linkWindow"),
						mm.getMessage("DataType.String")));
				}
			}
		}

		return getSourceCell().getHyperlinkWindow();
	}

	/**
	 * 设置链接窗口名
	 * @param window 窗口名
	 */
	public void setHyperlinkWindow(String window) {
		setProp((byte)15, window);
	}

	/**
	 * 获取变量名
	 * @return String 
	 */
	public String getVarName() {
		if (propMap != null) {
			Object obj = propMap.get((byte)16);
			if (obj != null) {
				if (obj instanceof String) {
					return (String)obj;
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.varName"),
						mm.getMessage("DataType.String")));
				}
			}
		}

		return getSourceCell().getVarName();
	}

	/**
	 * 设置变量名
	 * @param varName String 
	 */
	public void setVarName(String varName) {
		setProp((byte)16, varName);
	}

	/**
	 * 获取格子事件字符串表达式
	 * @return String  
	 */
	public String getHTMLEvent() {
		if (propMap != null) {
			Object obj = propMap.get((byte)17);
			if (obj != null) {
				if (obj instanceof String) {
					return (String)obj;
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.htmlEvent"),
						mm.getMessage("DataType.String")));
				}
			}
		}

		return getSourceCell().getHTMLEvent();
	}

	/**
	 * 设置格子事件字符串表达式
	 * @param event 事件字符串表达式
	 */
	public void setHTMLEvent(String event) {
		setProp((byte)17, event);
	}

	/**
	 * 获取格子是否可见
	 * @return true：可见，false:不可见
	 */
	public boolean isVisible() {
		// Id 18 must hold a Boolean; a missing entry defers to the source cell's visibility.
		if (propMap != null) {
			Object obj = propMap.get((byte)18);
			if (obj != null) {
				if (obj instanceof Boolean) {
					return ((Boolean)obj).booleanValue();
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.visible"),
						mm.getMessage("DataType.Boolean")));
				}
			}
		}

		return getSourceCell().isVisible();
	}

	/**
	 * 设置格子是否可见
	 * @param b true：可见，false:不可见。
	 */
	public void setVisible(boolean b) {
		// The boolean is autoboxed and stored under id 18, which isVisible reads back.
		setProp((byte)18, b);
	}

	/**
	 * 判断字体是否加粗显示
	 * @return 是否加粗
	 */
	public boolean isBold() {
		// Ids 19 to 25 in this and the following flag getters each require a Boolean override and
		// otherwise fall back to the matching source cell flag.
		if (propMap != null) {
			Object obj = propMap.get((byte)19);
			if (obj != null) {
				if (obj instanceof Boolean) {
					return ((Boolean)obj).booleanValue();
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.bold"),
						mm.getMessage("DataType.Boolean")));
				}
			}
		}

		return getSourceCell().isBold();
	}

	/**
	 * 设置是否加粗显示
	 * @param b  是否加粗
	 */
	public void setBold(boolean b) {
		setProp((byte)19, b);
	}

	/**
	 * 判断字体是否斜体显示
	 * @return 是否斜体
	 */
	public boolean isItalic() {
		if (propMap != null) {
			Object obj = propMap.get((byte)20);
			if (obj != null) {
				if (obj instanceof Boolean) {
					return ((Boolean)obj).booleanValue();
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.italic"),
						mm.getMessage("DataType.Boolean")));
				}
			}
		}

		return getSourceCell().isItalic();
	}

	/**
	 * 设置字体是否斜体显示
	 * @param b 是否斜体显示
	 */
	public void setItalic(boolean b) {
		setProp((byte)20, b);
	}

	/**
	 * 判断字体是否有下划线
	 * @return 是否有下划线
	 */
	public boolean isUnderline() {
		if (propMap != null) {
			Object obj = propMap.get((byte)21);
			if (obj != null) {
				if (obj instanceof Boolean) {
					return ((Boolean)obj).booleanValue();
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.underline"),
						mm.getMessage("DataType.Boolean")));
				}
			}
		}

		return getSourceCell().isUnderline();
	}

	/**
	 * 设置字体是否有下划线
	 * @param b 是指字体是否有下划线
	 */
	public void setUnderline(boolean b) {
		setProp((byte)21, b);
	}

	/**
	 * 获取是否分页
	 * @return boolean 
	 */
	public boolean isRowBreakPage() {
		// Id 22 holds the row page-break override, read with the same Boolean rule.
		if (propMap != null) {
			Object obj = propMap.get((byte)22);
			if (obj != null) {
				if (obj instanceof Boolean) {
					return ((Boolean)obj).booleanValue();
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.rowBreakPage"),
						mm.getMessage("DataType.Boolean")));
				}
			}
		}

		return getSourceCell().isRowBreakPage();
	}

	/**
	 * 设置是否分页
	 * @param b boolean 
	 */
	public void setRowBreakPage(boolean b) {
		setProp((byte)22, b);
	}

	/**
	 * 获取是否列分页
	 * @return boolean 
	 */
	public boolean isColBreakPage() {
		if (propMap != null) {
			Object obj = propMap.get((byte)23);
			if (obj != null) {
				if (obj instanceof Boolean) {
					return ((Boolean)obj).booleanValue();
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.colBreakPage"),
						mm.getMessage("DataType.Boolean")));
				}
			}
		}

		return getSourceCell().isColBreakPage();
	}

	/**
	 * 设置是否列分页
	 * @param b boolean 
	 */
	public void setColBreakPage(boolean b) {
		setProp((byte)23, b);
	}

	/**
	 * 获取是否隐藏行
	 * @return boolean  
	 */
	public boolean isRowHidden() {
		if (propMap != null) {
			Object obj = propMap.get((byte)24);
			if (obj != null) {
				if (obj instanceof Boolean) {
					return ((Boolean)obj).booleanValue();
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.rowHidden"),
						mm.getMessage("DataType.Boolean")));
				}
			}
		}

		return getSourceCell().isRowHidden();
	}

	/**
	 * 设置是否隐藏行
	 * @param b boolean 
	 */
	public void setRowHidden(boolean b) {
		setProp((byte)24, b);
	}

	/**
	 * 获取是否隐藏列
	 * @return boolean 
	 */
	public boolean isColHidden() {
		if (propMap != null) {
			Object obj = propMap.get((byte)25);
			if (obj != null) {
				if (obj instanceof Boolean) {
					return ((Boolean)obj).booleanValue();
				} else {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.colHidden"),
						mm.getMessage("DataType.Boolean")));
				}
			}
		}

		return getSourceCell().isColHidden();
	}

	/**
	 * 设置是否隐藏列
	 * @param b boolean 
	 */
	public void setColHidden(boolean b) {
		setProp((byte)25, b);
	}

	/**
	 * 获取格子最大字符位数
	 * @return int 
	 */
	public int getLimit() {
		// From here the attributes have no override slot: getters read and setters write the
		// source cell directly, so these values are untouched by reset and calcProperties and are
		// shared through the engine by copies of this cell.
		return getSourceCell().getLimit();
	}

	/**
	 * 设置最大字符位数
	 * @param len int 
	 */
	public void setLimit(int len) {
		// Writes into the source cell rather than propMap, so the change outlives reset.
		getSourceCell().setLimit(len);
	}

	/**
	 * 获取格子内部数据类型
	 * @return byte  
	 */
	public byte getType() {
		return getSourceCell().getType();
	}

	/**
	 * 设置格子内部数据类型
	 * @param type byte  
	 */
	public void setType(byte type) {
		getSourceCell().setType(type);
	}

	/**
	 * 获取格子内部数据实例
	 * @return IRecord接口
	 */
	public IRecord getTypeObject() {
		return getSourceCell().getTypeObject();
	}

	/**
	 * 设置格子内部数据示例
	 * @param obj   格子内部数据实例
	 */
	public void setTypeObject(IRecord obj) {
		getSourceCell().setTypeObject(obj);
	}

	/**
	 * 获取格子绘图配置
	 * @return CellGraphConfig 
	 */
	public CellGraphConfig getCellGraphConfig() {
		return getSourceCell().getCellGraphConfig();
	}

	/**
	 * 设置格子绘图配置
	 * @param graphConfig CellGraphConfig 
	 */
	public void setCellGraphConfig(CellGraphConfig graphConfig) {
		getSourceCell().setCellGraphConfig(graphConfig);
	}

	/**
	 * 判断空字符是否等于null
	 * @return boolean 
	 */
	public boolean isEmptyIsNull() {
		return getSourceCell().isEmptyIsNull();
	}

	/**
	 * 设置空字符是否等于null
	 * @param b boolean 
	 */
	public void setEmptyIsNull(boolean b) {
		getSourceCell().setEmptyIsNull(b);
	}

	/**
	 * 判断是否为密码输入框
	 * @return boolean 
	 */
	public boolean isPassword() {
		return getSourceCell().isPassword();
	}

	/**
	 * 设置是否为密码输入框
	 * @param b boolean 
	 */
	public void setPassword(boolean b) {
		getSourceCell().setPassword(b);
	}

	/**
	 * 判断是否非空
	 * @return boolean 
	 */
	public boolean isRequired() {
		return getSourceCell().isRequired();
	}

	/**
	 * 设置是否非空
	 * @param b boolean 
	 */
	public void setRequired(boolean b) {
		getSourceCell().setRequired(b);
	}

	/**
	 * 获取格子的编辑样式
	 * @return EditStyle 
	 */
	public EditStyle getEditStyle() {
		return getSourceCell().getEditStyle();
	}

	/**
	 * 设置格子的编辑样式
	 * @param es EditStyle 
	 */
	public void setEditStyle(EditStyle es) {
		getSourceCell().setEditStyle(es);
	}

	/**
	 * 获取纵向合并的格子数
	 * @return int 
	 */
	public int getRowMergedCount() {
		// Merge spans live on this instance, not on the source cell, so changing them does not
		// alter the source layout.
		return rowMergedCount;
	}

	/**
	 * 设置纵向合并的格子数
	 * @param count int 
	 */
	public void setRowMergedCount(int count) {
		rowMergedCount = count;
	}

	/**
	 * 获取横向合并的格子数
	 * @return int 
	 */
	public int getColMergedCount() {
		return colMergedCount;
	}

	/**
	 * 设置横向合并的格子数
	 * @param count int 
	 */
	public void setColMergedCount(int count) {
		colMergedCount = count;
	}

	/**
	 * 判断是否合并
	 * @return boolean 
	 */
	public boolean isMerged() {
		// True when either span exceeds 1; a 1 by 3 merge counts as merged.
		if (rowMergedCount > 1 || colMergedCount > 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取合并格子的最后一行的行号，未合并的格子返回row属性值
	 * @return int 
	 */
	public int getEndRow() {
		// For row 5 with rowMergedCount 3 the last covered row is 5 + 3 - 1 = 7; counts of 1 or
		// less give row itself.
		if (rowMergedCount > 1) {
			return row + rowMergedCount - 1;
		} else {
			return row;
		}
	}

	/**
	 * 获取合并格子的最后一列的列号，未合并的格子返回col属性值
	 * @return int 
	 */
	public int getEndCol() {
		// Same rule as getEndRow applied to columns: col 2 with colMergedCount 4 ends at column 5.
		if (colMergedCount > 1) {
			return col + colMergedCount - 1;
		} else {
			return col;
		}
	}

	/**
	 * 获取格子的风格名称
	 * @return String 
	 */
	public String getStyleName() {
		return getSourceCell().getStyleName();
	}

	/**
	 * 设置格子的风格名称
	 * @param name String 
	 */
	public void setStyleName(String name) {
		getSourceCell().setStyleName(name);
	}

	/**
	 * 获取格子是否自动换行
	 * @return boolean 
	 */
	public boolean isTextWrap() {
		return getSourceCell().isTextWrap();
	}

	/**
	 * 设置格子是否自动换行
	 * @param b boolean 
	 */
	public void setTextWrap(boolean b) {
		getSourceCell().setTextWrap(b);
	}

	/**
	 * 获取分割串显示的格子的显示方式
	 * @return boolean  
	 */
	public boolean isSplitted() {
		return getSourceCell().isSplitted();
	}

	/**
	 * 设置分割串显示的格子的显示方式
	 * @param b boolean  
	 */
	public void setSplitted(boolean b) {
		getSourceCell().setSplitted(b);
	}

	/**
	 * 获取导出方式
	 * @return byte
	 */
	public byte getExportMode() {
		return getSourceCell().getExportMode();
	}

	/**
	 * 设置导出方式
	 * @param mode byte
	 */
	public void setExportMode(byte mode) {
		getSourceCell().setExportMode(mode);
	}

	/**
	 * 获取调整大小方式
	 * @return byte
	 */
	public byte getAdjustSizeMode() {
		return getSourceCell().getAdjustSizeMode();
	}

	/**
	 * 设置调整大小方式
	 * @param mode byte
	 */
	public void setAdjustSizeMode(byte mode) {
		getSourceCell().setAdjustSizeMode(mode);
	}

	/**
	 * 获取横向对齐方式
	 * @return byte 
	 */
	public byte getHAlign() {
		return getSourceCell().getHAlign();
	}

	/**
	 * 设置横向对齐方式
	 * @param hAlign byte 
	 */
	public void setHAlign(byte hAlign) {
		getSourceCell().setHAlign(hAlign);
	}

	/**
	 * 获取纵向对齐方式
	 * @return byte 
	 */
	public byte getVAlign() {
		return getSourceCell().getVAlign();
	}

	/**
	 * 设置纵向对齐方式
	 * @param vAlign byte 
	 */
	public void setVAlign(byte vAlign) {
		getSourceCell().setVAlign(vAlign);
	}

	/**
	 * 获取斜线绘制样式
	 * @return byte 
	 */
	public byte getDiagonalStyle() {
		return getSourceCell().getDiagonalStyle();
	}

	/**
	 * 设置斜线绘制样式
	 * @param style byte 
	 */
	public void setDiagonalStyle(byte style) {
		getSourceCell().setDiagonalStyle(style);
	}

	/**
	 * 获取斜线颜色
	 * @return int 
	 */
	public int getDiagonalColor() {
		return getSourceCell().getDiagonalColor();
	}

	/**
	 * 设置斜线颜色
	 * @param color int 
	 */
	public void setDiagonalColor(int color) {
		getSourceCell().setDiagonalColor(color);
	}

	/**
	 * 获取斜线宽度
	 * @return float 
	 */
	public float getDiagonalWidth() {
		return getSourceCell().getDiagonalWidth();
	}

	/**
	 * 设置斜线宽度
	 * @param w float 
	 */
	public void setDiagonalWidth(float w) {
		getSourceCell().setDiagonalWidth(w);
	}

	/**
	 * 获取左边框样式
	 * @return byte 
	 */
	public byte getLBStyle() {
		return getSourceCell().getLBStyle();
	}

	/**
	 * 设置左边框样式
	 * @param style byte 
	 */
	public void setLBStyle(byte style) {
		getSourceCell().setLBStyle(style);
	}

	/**
	 * 获取左边框颜色
	 * @return int 
	 */
	public int getLBColor() {
		return getSourceCell().getLBColor();
	}

	/**
	 * 设置左边框颜色
	 * @param color int 
	 */
	public void setLBColor(int color) {
		getSourceCell().setLBColor(color);
	}

	/**
	 * 获取左边框宽度
	 * @return float 
	 */
	public float getLBWidth() {
		return getSourceCell().getLBWidth();
	}

	/**
	 * 设置左边框宽度
	 * @param w float 
	 */
	public void setLBWidth(float w) {
		getSourceCell().setLBWidth(w);
	}

	/**
	 * 获取右边框样式
	 * @return byte 
	 */
	public byte getRBStyle() {
		return getSourceCell().getRBStyle();
	}

	/**
	 * 设置右边框样式
	 * @param style byte 
	 */
	public void setRBStyle(byte style) {
		getSourceCell().setRBStyle(style);
	}

	/**
	 * 获取右边框颜色
	 * @return int 
	 */
	public int getRBColor() {
		return getSourceCell().getRBColor();
	}

	/**
	 * 设置右边框颜色
	 * @param color int 
	 */
	public void setRBColor(int color) {
		getSourceCell().setRBColor(color);
	}

	/**
	 * 获取右边框宽度
	 * @return float 
	 */
	public float getRBWidth() {
		return getSourceCell().getRBWidth();
	}

	/**
	 * 设置右边框宽度
	 * @param w float 
	 */
	public void setRBWidth(float w) {
		getSourceCell().setRBWidth(w);
	}

	/**
	 * 获取上边框样式
	 * @return byte 
	 */
	public byte getTBStyle() {
		return getSourceCell().getTBStyle();
	}

	/**
	 * 设置上边框样式
	 * @param style byte 
	 */
	public void setTBStyle(byte style) {
		getSourceCell().setTBStyle(style);
	}

	/**
	 * 获取上边框颜色
	 * @return int 
	 */
	public int getTBColor() {
		return getSourceCell().getTBColor();
	}

	/**
	 * 设置上边框颜色
	 * @param color int 
	 */
	public void setTBColor(int color) {
		getSourceCell().setTBColor(color);
	}

	/**
	 * 获取上边框宽度
	 * @return float 
	 */
	public float getTBWidth() {
		return getSourceCell().getTBWidth();
	}

	/**
	 * 设置上边框宽度
	 * @param w float 
	 */
	public void setTBWidth(float w) {
		getSourceCell().setTBWidth(w);
	}

	/**
	 * 获取下边框样式
	 * @return byte 
	 */
	public byte getBBStyle() {
		return getSourceCell().getBBStyle();
	}

	/**
	 * 设置下边框样式
	 * @param style byte 
	 */
	public void setBBStyle(byte style) {
		getSourceCell().setBBStyle(style);
	}

	/**
	 * 获取下边框颜色
	 * @return int 
	 */
	public int getBBColor() {
		return getSourceCell().getBBColor();
	}

	/**
	 * 设置下边框颜色
	 * @param color int 
	 */
	public void setBBColor(int color) {
		getSourceCell().setBBColor(color);
	}

	/**
	 * 获取下边框宽度
	 * @return float 
	 */
	public float getBBWidth() {
		return getSourceCell().getBBWidth();
	}

	/**
	 * 设置下边框宽度
	 * @param w float 
	 */
	public void setBBWidth(float w) {
		getSourceCell().setBBWidth(w);
	}

	/**
	 * 获取数据类型
	 * @return byte 
	 */
	public byte getDataType() {
		return getSourceCell().getDataType();
	}

	/**
	 * 设置数据类型
	 * @param type byte 
	 */
	public void setDataType(byte type) {
		getSourceCell().setDataType(type);
	}

	/**
	 * 设置格子风格到格子
	 * @param style CellStyle 
	 */
	public void setCellStyleToCell(CellStyle style) {
		// A null style changes nothing.
		if (style == null) {
			return;
		}

		// Each style getter receives the cell's current effective value as its fallback, and the
		// result is written back; colors, font, flags and indent land in propMap overrides while
		// alignment and border settings are written into the source cell.
		setBackColor(style.getBackColor(getBackColor()));
		setForeColor(style.getForeColor(getForeColor()));
		setFontName(style.getFontName(getFontName()));
		setFontSize(style.getFontSize(getFontSize()));
		setBold(style.getBold(isBold()));
		setItalic(style.getItalic(isItalic()));
		setUnderline(style.getUnderline(isUnderline()));
		setVisible(style.getVisible(isVisible()));
		setVAlign(style.getVAlign(getVAlign()));
		setHAlign(style.getHAlign(getHAlign()));
		setIndent(style.getIndent(getIndent()));

		// Border settings go straight into the source cell, so unlike the propMap overrides above
		// they are not cleared by a later reset.
		setLBColor(style.getLBColor(getLBColor()));
		setLBStyle(style.getLBStyle(getLBStyle()));
		setLBWidth(style.getLBWidth(getLBWidth()));

		setRBColor(style.getRBColor(getRBColor()));
		setRBStyle(style.getRBStyle(getRBStyle()));
		setRBWidth(style.getRBWidth(getRBWidth()));

		setTBColor(style.getTBColor(getTBColor()));
		setTBStyle(style.getTBStyle(getTBStyle()));
		setTBWidth(style.getTBWidth(getTBWidth()));

		setBBColor(style.getBBColor(getBBColor()));
		setBBStyle(style.getBBStyle(getBBStyle()));
		setBBWidth(style.getBBWidth(getBBWidth()));
	}

	/**
	 * 根据格子上的值，创建cellStyle
	 * @return CellStyle 
	 */
	public CellStyle createCellStyleFormCell() {
		// Builds a style from the effective values, overrides first and source cell second; any
		// override with the wrong type makes the getter throw and aborts the whole snapshot.
		CellStyle style = new CellStyle();
		style.setBackColor(getBackColor());
		style.setForeColor(getForeColor());
		style.setFontName(getFontName());
		style.setFontSize(getFontSize());
		style.setBold(isBold());
		style.setItalic(isItalic());
		style.setUnderline(isUnderline());
		style.setVisible(isVisible());
		style.setVAlign(getVAlign());
		style.setHAlign(getHAlign());
		style.setIndent(getIndent());

		style.setLBColor(getLBColor());
		style.setLBStyle(getLBStyle());
		style.setLBWidth(getLBWidth());

		style.setRBColor(getRBColor());
		style.setRBStyle(getRBStyle());
		style.setRBWidth(getRBWidth());

		style.setTBColor(getTBColor());
		style.setTBStyle(getTBStyle());
		style.setTBWidth(getTBWidth());

		style.setBBColor(getBBColor());
		style.setBBStyle(getBBStyle());
		style.setBBWidth(getBBWidth());

		return style;
	}

	/**
	 * 计算表达式值类型
	 * @param ctx 计算上下文
	 * @return 101：普通，1：数据库对象，2：文件对象
	 */
	public byte calcExpValueType(Context ctx) {
		// Calls getValue, so this can trigger calculation and can throw a StepException for a
		// deferred cell.
		Object val = getValue();
		if (val == null) {
			Expression exp = getExpression();
			// A null value falls back to the expression's own value type, and a cell with no
			// expression is reported as 101.
			return exp == null ? (byte)101 : exp.getExpValueType(ctx);
		} else if (val instanceof DBObject) {
			return 1;
		} else if (val instanceof FileObject) {
			return 2;
		} else {
			return 101;
		}
	}
}
