/*
 * Wraps a design-time NormalCell for one calculation run of a sheet, holding its position, merge
 * span, computed value and per-run property overrides while reading everything else from the
 * source cell. The SheetEngine drives it: prepare readies the cell engine, calculate evaluates the
 * cell expression against the engine's context, and calcProperties evaluates property expressions
 * into a byte-keyed override map, moving any that throw StepException to a later page step. Each
 * override getter checks that map first and falls back to the source cell. The sheet engine's
 * calculation stack and current-cell slot are shared by all cells and are pushed and restored
 * around every evaluation, which is how circular references are caught. reset clears the run state
 * so the sheet can be calculated again.
 */
package com.brirotec.cellset.datasheet;

import com.brirotec.cellset.CellGraphConfig;
import com.brirotec.cellset.CellStyle;
import com.brirotec.cellset.ICellSet;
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
 * Cells made by the copy constructor share one NormalCellEngine, and with it one source cell, so
 * source-cell setters on one copy are seen by the other. Each copy gets its own deep clone of the
 * override map.
 */
public class ExtNormalCell implements IStyleCell {
	private static final long serialVersionUID = 67239970L;

	/**
	 * Holds the expression, the property expression maps, the pending step and the source cell,
	 * and supplies the owning cell set; shared by reference between copies.
	 */
	private NormalCellEngine cellEngine;

	private int row, col;

	/**
	 * Spans default to 1, meaning unmerged; larger values extend the cell down or to the right, as
	 * getEndRow and getEndCol compute.
	 */
	private int rowMergedCount = 1;

	private int colMergedCount = 1;

	/**
	 * Last computed or assigned value; it is a calculation result only while CALCULATED_FLAG is
	 * set, otherwise it may be null or a value from setValue.
	 */
	private Object value;

	/**
	 * Per-run overrides keyed by property code, null until the first setter or calcProperties
	 * call; reset sets it back to null.
	 */
	private IByteMap props;

	/**
	 * Bit set combining CALCULATED_FLAG and KEEP_VALUE_FLAG, written and read whole by the
	 * externalization methods.
	 */
	private int flags;
	private static final int CALCULATED_FLAG = 0x01;
	private static final int KEEP_VALUE_FLAG = 0x02;

	public ExtNormalCell() {
	}

	/**
	 * Position and spans are copied from the source cell once here; later changes to the source
	 * cell's spans do not reach this object.
	 */
	public ExtNormalCell(SheetEngine engine, NormalCell cell) {
		cellEngine = new NormalCellEngine(engine, cell);
		row = cell.getRow();
		col = cell.getCol();
		rowMergedCount = cell.getRowMergedCount();
		colMergedCount = cell.getColMergedCount();
	}

	/**
	 * cellEngine and value are copied by reference while props is deep-cloned, so an override set
	 * on the copy stays on the copy.
	 */
	public ExtNormalCell(ExtNormalCell cell) {
		cellEngine = cell.cellEngine;
		row = cell.row;
		col = cell.col;
		rowMergedCount = cell.rowMergedCount;
		colMergedCount = cell.colMergedCount;
		value = cell.value;
		if (cell.props != null) {
			props = (IByteMap) cell.props.deepClone();
		}
		flags = cell.flags;
	}

	public Object deepClone() {
		return new ExtNormalCell(this);
	}

	/**
	 * Field order here must match readExternal exactly; the leading byte 1 is a format marker that
	 * readExternal reads and discards.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// 版本号
		out.writeByte(1);

		out.writeObject(cellEngine);
		out.writeInt(row);
		out.writeInt(col);
		out.writeInt(rowMergedCount);
		out.writeInt(colMergedCount);
		out.writeObject(value);
		out.writeObject(props);
		out.writeInt(flags);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Marker byte is consumed without being checked, so the fields that follow are always read
		// in the version 1 order.
		in.readByte();

		cellEngine = (NormalCellEngine) in.readObject();
		row = in.readInt();
		col = in.readInt();
		rowMergedCount = in.readInt();
		colMergedCount = in.readInt();
		value = in.readObject();
		props = (IByteMap) in.readObject();
		flags = in.readInt();
	}

	public byte[] serialize() throws IOException {
		// IRecord接口暂未实现
		throw new RQException("IRecord inteface is unimplemented!");
	}

	public void fillRecord(byte[] buf) throws IOException,
			ClassNotFoundException {
		// IRecord接口暂未实现
		throw new RQException("IRecord inteface is unimplemented!");
	}

	public NormalCell getSourceCell() {
		return cellEngine.getSourceCell();
	}

	/**
	 * Creates the override map lazily with initial size 4, so a cell with no overrides keeps props
	 * null and every override getter falls through to the source cell.
	 */
	private void setProp(byte attr, Object value) {
		if (props == null) {
			props = new ByteMap((short) 4);
		}

		props.put(attr, value);
	}

	public SheetEngine getSheetEngine() {
		// The cast assumes the cell engine's cell set is a SheetEngine; any other ICellSet type
		// makes this throw ClassCastException.
		return (SheetEngine) cellEngine.getCellSet();
	}

	private boolean isCalculated() {
		return (flags & CALCULATED_FLAG) != 0;
	}

	private void setCalculated(boolean calculated) {
		if (calculated) {
			flags |= CALCULATED_FLAG;
		} else {
			flags &= ~CALCULATED_FLAG;
		}
	}

	private boolean isKeepValue() {
		return (flags & KEEP_VALUE_FLAG) != 0;
	}

	private void setKeepValue(boolean keepValue) {
		if (keepValue) {
			flags |= KEEP_VALUE_FLAG;
		} else {
			flags &= ~KEEP_VALUE_FLAG;
		}
	}

	/**
	 * Delegates to the cell engine so it is ready to calculate; it runs before calculate in a run.
	 */
	void prepare() {
		cellEngine.prepareCalculate();
	}

	/**
	 * Two cells share a master when their rows resolve to the same master row and their columns to
	 * the same master column, with a non-master row or column first replaced by its master. An
	 * equal row or column number skips that lookup, so two cells in the same row are compared only
	 * by column. A null argument gives false.
	 */
	boolean isSameMaster(ExtNormalCell cell) {
		if (cell == null)
			return false;

		SheetEngine sheetEngine = getSheetEngine();
		if (row != cell.row) {
			ExtRowCell rowCell = (ExtRowCell) sheetEngine.getRowCell(row);
			if (!rowCell.isMasterRow()) {
				rowCell = rowCell.getMasterRow();
			}

			ExtRowCell cellRowCell = (ExtRowCell) sheetEngine
					.getRowCell(cell.row);
			if (!cellRowCell.isMasterRow()) {
				cellRowCell = cellRowCell.getMasterRow();
			}

			// Compared by reference: both rows must resolve to the very same ExtRowCell object.
			if (rowCell != cellRowCell)
				return false;
		}

		if (col != cell.col) {
			ExtColCell colCell = (ExtColCell) sheetEngine.getColCell(col);
			if (!colCell.isMasterCol()) {
				colCell = colCell.getMasterCol();
			}

			ExtColCell cellColCell = (ExtColCell) sheetEngine.getColCell(cell.col);
			if (!cellColCell.isMasterCol()) {
				cellColCell = cellColCell.getMasterCol();
			}

			if (colCell != cellColCell)
				return false;
		}

		return true;
	}

	/**
	 * Evaluates at most once per run, since the calculated flag short-circuits later calls until
	 * reset clears it. With no expression it copies the source cell's stored value and counts as
	 * calculated. If the sheet engine has not reached the step this cell waits for, it returns
	 * with the flag still clear, which getValue turns into a StepException.
	 */
	public void calculate() {
		if (isCalculated())
			return;

		Expression exp = getExpression();
		if (exp == null) {
			value = getSourceCell().getValue();
			setCalculated(true);
			return;
		}

		// State check example: engine state 1 with cell step 2 returns at once; state 2 or higher
		// lets evaluation go on.
		SheetEngine sheetEngine = getSheetEngine();

		// if the cellset is not ready, it cannot be calculated
		if (sheetEngine.getState() < cellEngine.getStep())
			return;

		Context ctx = sheetEngine.getContext();

		LinkedList calcStack = sheetEngine.getCalcStack();
		// Finding this cell already on the stack means its own expression led back to it, and
		// evaluating again would recurse without end. The message lists the chain, e.g. stack A1,
		// B1 with this cell A1 gives "A1--B1--A1".
		if (calcStack.contains(this)) {
			String str = "";
			for (Iterator iter = calcStack.iterator(); iter.hasNext();) {
				ExtNormalCell cell = (ExtNormalCell) iter.next();
				str += cell.getCellId() + "--";
			}

			String cellStr = str + getCellId();
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("cellset.cell") + cellStr
					+ mm.getMessage("cellset.circleRef"));
		}

		// switchCurrentCell returns the previous current cell, which finally restores together
		// with the stack pop; every addLast is matched by one removeLast even when an exception
		// escapes, keeping nested evaluations balanced.
		ExtNormalCell curCell = sheetEngine.switchCurrentCell(this);
		calcStack.addLast(this);
		try {
			value = exp.calculate(ctx);
			setCalculated(true);
		} catch (RQException e) {
			MessageManager mm = EngineMessage.get();
			// The same exception is rethrown with this cell's id in front of its message, so the
			// failure names the cell; the calculated flag stays clear.
			e.setMessage(mm.getMessage("error.cell", getCellId()) + ":" + e.getMessage());
			throw e;
		} catch (StepException e) {
			// A StepException means the expression needs a later step; storing it on the cell
			// engine makes the state check above wait for that step. Step 2 suspends the sheet
			// engine and any other step halts it. The exception is swallowed, so getValue
			// afterwards throws a fresh StepException.
			byte step = e.getStep();
			cellEngine.setStep(step);

			if (step == 2) {
				sheetEngine.setSuspended(true);
			} else {
				sheetEngine.setHalted(true);
			}

			return;
		} finally {
			sheetEngine.switchCurrentCell(curCell);
			calcStack.removeLast();
		}
	}

	/**
	 * Step 1 rebuilds props from the engine's property expressions, discarding earlier overrides,
	 * and parks the ones that throw StepException in a page map. Any other step evaluates the
	 * parked page map into props, adding to what step 1 produced. If the needed map is null it
	 * returns with props unchanged.
	 */
	public void calcProperties(byte step) {
		if (step == 1) {
			IByteMap expMap = cellEngine.getPropMap();
			if (expMap == null)
				return;

			short count = expMap.size();
			props = new ByteMap(count);

			IByteMap pagePropMap = null;
			SheetEngine sheetEngine = getSheetEngine();
			Context ctx = sheetEngine.getContext();

			// Walks backwards so that removeEntry(i) shifts only entries already visited; a
			// forward walk would skip the entry after each removal.
			for (int i = count - 1; i >= 0; i--) {
				Expression prop = (Expression) expMap.getValue(i);
				try {
					props.add(expMap.getKey(i), prop.calculate(ctx));
				} catch (StepException e) {
					if (pagePropMap == null) {
						pagePropMap = new ByteMap(count);
					}

					// 把propMap已有的属性转移过去，这样就不会反复求这个属性
					pagePropMap.add(expMap.getKey(i), prop);
					// Removing the entry from the engine's own map means a later step 1 call does
					// not try this property again; from now on it lives only in the page map.
					expMap.removeEntry(i);
					// Tells the sheet engine that some of this cell's work was deferred to a later
					// step.
					sheetEngine.setDeferred(true);
				}
			}

			if (pagePropMap != null) {
				// Stored on the shared cell engine, so the non-step-1 branch of this method finds
				// it.
				cellEngine.setPagePropMap(pagePropMap);
			}
		} else {
			IByteMap expMap = cellEngine.getPagePropMap();
			if (expMap == null)
				return;

			short count = expMap.size();
			if (props == null) {
				props = new ByteMap(count);
			}

			SheetEngine sheetEngine = getSheetEngine();
			Context ctx = sheetEngine.getContext();

			// No StepException handling here: it propagates to the caller, and entries evaluated
			// before it stay in props.
			for (int i = count - 1; i >= 0; i--) {
				Expression prop = (Expression) expMap.getValue(i);
				props.add(expMap.getKey(i), prop.calculate(ctx));
			}
		}
	}

	/**
	 * props is always cleared, so overrides from setters are lost too; value and the calculated
	 * flag survive only when setValue marked the value to be kept.
	 */
	public void reset() {
		props = null;

		if (!isKeepValue()) {
			value = null;
			setCalculated(false);
		}
	}

	/**
	 * The validity string is compiled into a new Expression on every call. A String result is
	 * returned as the message, null is returned when the value passes, and any other type, e.g. an
	 * Integer 5, throws cell.expTypeError.
	 */
	public String checkValidity() {
		String validity = getValidity();
		if (validity == null)
			return null;

		SheetEngine sheetEngine = getSheetEngine();
		Context ctx = sheetEngine.getContext();
		Expression exp = new Expression(sheetEngine, ctx, validity);
		Object tip = exp.calculate(ctx);
		if (tip instanceof String) {
			return (String) tip;
		} else if (tip == null) {
			return null;
		} else {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("cell.expTypeError",
					mm.getMessage("cell.validity"), mm
							.getMessage("type.string")));
		}
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public String getCellId() {
		return CellLocation.getCellId(row, col);
	}

	public ICellSet getCellSet() {
		return cellEngine.getCellSet();
	}

	public void setCellSet(ICellSet cellSet) {
		cellEngine.setCellSet(cellSet);
	}

	public String getExpString() {
		return cellEngine.getExpString();
	}

	public void setExpString(String expString) {
		cellEngine.setExpString(expString);
	}

	private Expression getExpression() {
		return cellEngine.getExpression();
	}

	/**
	 * Triggers calculation on demand, so reading one cell can evaluate the cells its expression
	 * reads, in turn. If the cell is still uncalculated afterwards, because the engine is not at
	 * the required step or a StepException was swallowed, it throws StepException with the step
	 * the cell waits for.
	 */
	public Object getValue() {
		calculate();

		if (!isCalculated()) {
			throw new StepException(cellEngine.getStep());
		}

		return value;
	}

	/**
	 * With isPage false nothing is evaluated: it returns the computed value if the cell is already
	 * calculated, else the source cell's stored value.
	 */
	public Object getValue(boolean isPage) {
		if (isPage) return getValue();
		return isCalculated() ? value : getSourceCell().getValue();
	}

	/**
	 * Replaces the value without setting the calculated flag, so if the cell is not yet calculated
	 * a later getValue still runs calculate and may replace it. In engine state 3 the keep-value
	 * flag is set, which makes reset keep this value and the flag.
	 */
	public void setValue(Object value) {
		SheetEngine sheetEngine = getSheetEngine();
		if (sheetEngine.getState() == 3) {
			// 值在reset时保留
			setKeepValue(true);
		}

		this.value = value;
	}

	/**
	 * Goes through getValue, so it may trigger calculation or throw StepException. A format from
	 * props or the source cell is applied with Variant.format; without one Variant.toString is
	 * used.
	 */
	public String getDispValue() {
		Object value = getValue();
		String fmt = getFormat();
		if (fmt == null) {
			return Variant.toString(value);
		} else {
			return Variant.format(value, fmt);
		}
	}

	/**
	 * Pattern for the override getters below: a non-null entry under the getter's key wins if it
	 * has the expected type, a wrong type throws cell.expTypeError, and a missing or null entry
	 * falls back to the source cell. Format is key 2 and must be a String.
	 */
	public String getFormat() {
		if (props != null) {
			Object obj = props.get((byte) 2);
			if (obj != null) {
				if (obj instanceof String)
					return (String) obj;

				// format属性表达式应返回String类型的结果
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.format"), mm
								.getMessage("type.string")));
			}
		}

		return getSourceCell().getFormat();
	}

	public void setFormat(String format) {
		setProp((byte) 2, format);
	}

	/**
	 * Key 3 is returned as any type, with no type check, unlike the other override getters.
	 */
	public Object getDefValue() {
		if (props != null) {
			Object obj = props.get((byte) 3);
			if (obj != null) {
				return obj;
			}
		}

		return getSourceCell().getDefValue();
	}

	public void setDefValue(Object defValue) {
		setProp((byte) 3, defValue);
	}

	/**
	 * Key 4, a String; checkValidity compiles whatever this returns.
	 */
	public String getValidity() {
		if (props != null) {
			Object obj = props.get((byte) 4);
			if (obj != null) {
				if (obj instanceof String)
					return (String) obj;

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.validity"), mm
								.getMessage("type.string")));
			}
		}

		return getSourceCell().getValidity();
	}

	public void setValidity(String validity) {
		setProp((byte) 4, validity);
	}

	/**
	 * Key 5 must be a Boolean and is turned into byte 1 for true or 0 for false, the same byte
	 * form the source cell returns.
	 */
	public byte getEditable() {
		if (props != null) {
			Object obj = props.get((byte) 5);
			if (obj != null) {
				if (!(obj instanceof Boolean)) {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
							mm.getMessage("cell.editable"), mm
									.getMessage("type.bool")));
				}

				return ((Boolean) obj).booleanValue() ? (byte) 1 : (byte) 0;
			}
		}

		return getSourceCell().getEditable();
	}

	/**
	 * Only byte 1 stores TRUE; any other value, e.g. 2 or 0, stores FALSE.
	 */
	public void setEditable(byte editable) {
		setProp((byte) 5, editable == 1 ? Boolean.TRUE :
			Boolean.FALSE);
	}

	/**
	 * Key 6, same Boolean-to-byte conversion as getEditable.
	 */
	public byte getFocusable() {
		if (props != null) {
			Object obj = props.get((byte) 6);
			if (obj != null) {
				if (!(obj instanceof Boolean)) {
					MessageManager mm = ReportMessage.get();
					throw new RQException(mm.getMessage("cell.expTypeError",
							mm.getMessage("cell.focusable"), mm
									.getMessage("type.bool")));
				}

				return ((Boolean) obj).booleanValue() ? (byte) 1 : (byte) 0;
			}
		}

		return getSourceCell().getFocusable();
	}

	public void setFocusable(byte focusable) {
		setProp((byte) 6, focusable == 1 ? Boolean.TRUE :
			Boolean.FALSE);
	}

	/**
	 * Key 7 accepts any Number, e.g. an Integer 3 becomes 3.0f.
	 */
	public float getIndent() {
		if (props != null) {
			Object obj = props.get((byte) 7);
			if (obj != null) {
				if (obj instanceof Number) {
					return ((Number) obj).floatValue();
				}

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.indent"), mm
								.getMessage("type.float")));
			}
		}

		return getSourceCell().getIndent();
	}

	public void setIndent(float indent) {
		setProp((byte) 7, new Float(indent));
	}

	/**
	 * Key 8 accepts any Number narrowed by intValue, so a Double 2.9 gives 2.
	 */
	public int getForeColor() {
		if (props != null) {
			Object obj = props.get((byte) 8);
			if (obj != null) {
				if (obj instanceof Number)
					return ((Number) obj).intValue();

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.foreColor"), mm
								.getMessage("type.int")));
			}
		}

		return getSourceCell().getForeColor();
	}

	public void setForeColor(int foreColor) {
		setProp((byte) 8, new Integer(foreColor));
	}

	/**
	 * Key 9, same Number handling as getForeColor.
	 */
	public int getBackColor() {
		if (props != null) {
			Object obj = props.get((byte) 9);
			if (obj != null) {
				if (obj instanceof Number)
					return ((Number) obj).intValue();

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.backColor"), mm
								.getMessage("type.int")));
			}
		}

		return getSourceCell().getBackColor();
	}

	public void setBackColor(int backColor) {
		setProp((byte) 9, new Integer(backColor));
	}

	/**
	 * Key 10, must be a String.
	 */
	public String getFontName() {
		if (props != null) {
			Object obj = props.get((byte) 10);
			if (obj != null) {
				if (obj instanceof String)
					return (String) obj;

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.fontName"), mm
								.getMessage("type.string")));
			}
		}

		return getSourceCell().getFontName();
	}

	public void setFontName(String fontName) {
		setProp((byte) 10, fontName);
	}

	/**
	 * Key 11 is narrowed with shortValue, so large numbers wrap: an Integer 70000 gives 4464,
	 * since 70000 - 65536 = 4464.
	 */
	public short getFontSize() {
		if (props != null) {
			Object obj = props.get((byte) 11);
			if (obj != null) {
				if (obj instanceof Number)
					return ((Number) obj).shortValue();

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.fontSize"), mm
								.getMessage("type.int")));
			}
		}

		return getSourceCell().getFontSize();
	}

	public void setFontSize(short fontSize) {
		setProp((byte) 11, new Short(fontSize));
	}

	/**
	 * Keys 12 to 17 (notes, tip, hyperlink, window, variable name, HTML event) all follow the
	 * String pattern of getFontName.
	 */
	public String getNotes() {
		if (props != null) {
			Object obj = props.get((byte) 12);
			if (obj != null) {
				if (obj instanceof String)
					return (String) obj;

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.notes"), mm
								.getMessage("type.string")));
			}
		}

		return getSourceCell().getNotes();
	}

	public void setNotes(String notes) {
		setProp((byte) 12, notes);
	}

	public String getTip() {
		if (props != null) {
			Object obj = props.get((byte) 13);
			if (obj != null) {
				if (obj instanceof String)
					return (String) obj;

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.tip"), mm
								.getMessage("type.string")));
			}
		}

		return getSourceCell().getTip();
	}

	public void setTip(String tip) {
		setProp((byte) 13, tip);
	}

	public String getHyperlink() {
		if (props != null) {
			Object obj = props.get((byte) 14);
			if (obj != null) {
				if (obj instanceof String)
					return (String) obj;

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.hyperlink"), mm.getMessage("type.string")));
			}
		}

		return getSourceCell().getHyperlink();
	}

	public void setHyperlink(String link) {
		setProp((byte) 14, link);
	}

	public String getHyperlinkWindow() {
		if (props != null) {
			Object obj = props.get((byte) 15);
			if (obj != null) {
				if (obj instanceof String)
					return (String) obj;

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.linkWindow"), mm
							.getMessage("type.string")));
			}
		}

		return getSourceCell().getHyperlinkWindow();
	}

	public void setHyperlinkWindow(String linkWindow) {
		setProp((byte) 15, linkWindow);
	}

	public String getVarName() {
		if (props != null) {
			Object obj = props.get((byte) 16);
			if (obj != null) {
				if (obj instanceof String)
					return (String) obj;

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.varName"), mm
								.getMessage("type.string")));
			}
		}

		return getSourceCell().getVarName();
	}

	public void setVarName(String varName) {
		setProp((byte) 16, varName);
	}

	public String getHTMLEvent() {
		if (props != null) {
			Object obj = props.get((byte) 17);
			if (obj != null) {
				if (obj instanceof String)
					return (String) obj;

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.htmlEvent"), mm
								.getMessage("type.string")));
			}
		}

		return getSourceCell().getHTMLEvent();
	}

	public void setHTMLEvent(String event) {
		setProp((byte) 17, event);
	}

	/**
	 * Keys 18 to 25 hold Boolean overrides; a Number or String there throws cell.expTypeError
	 * instead of being converted.
	 */
	public boolean isVisible() {
		if (props != null) {
			Object obj = props.get((byte) 18);
			if (obj != null) {
				if (obj instanceof Boolean)
					return ((Boolean) obj).booleanValue();

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.visible"), mm
								.getMessage("type.bool")));
			}
		}

		return getSourceCell().isVisible();
	}

	public void setVisible(boolean visible) {
		setProp((byte) 18, Boolean.valueOf(visible));
	}

	public boolean isBold() {
		if (props != null) {
			Object obj = props.get((byte) 19);
			if (obj != null) {
				if (obj instanceof Boolean)
					return ((Boolean) obj).booleanValue();

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.bold"), mm
								.getMessage("type.bool")));
			}
		}

		return getSourceCell().isBold();
	}

	public void setBold(boolean bold) {
		setProp((byte) 19, Boolean.valueOf(bold));
	}

	public boolean isItalic() {
		if (props != null) {
			Object obj = props.get((byte) 20);
			if (obj != null) {
				if (obj instanceof Boolean)
					return ((Boolean) obj).booleanValue();

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.italic"), mm
								.getMessage("type.bool")));
			}
		}

		return getSourceCell().isItalic();
	}

	public void setItalic(boolean italic) {
		setProp((byte) 20, Boolean.valueOf(italic));
	}

	public boolean isUnderline() {
		if (props != null) {
			Object obj = props.get((byte) 21);
			if (obj != null) {
				if (obj instanceof Boolean)
					return ((Boolean) obj).booleanValue();

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.underline"), mm
								.getMessage("type.bool")));
			}
		}

		return getSourceCell().isUnderline();
	}

	public void setUnderline(boolean underline) {
		setProp((byte) 21, Boolean.valueOf(underline));
	}

	public boolean isRowBreakPage() {
		if (props != null) {
			Object obj = props.get((byte) 22);
			if (obj != null) {
				if (obj instanceof Boolean)
					return ((Boolean) obj).booleanValue();

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.rowBreakPage"), mm
								.getMessage("type.bool")));
			}
		}

		return getSourceCell().isRowBreakPage();
	}

	public void setRowBreakPage(boolean rowBreakPage) {
		setProp((byte) 22, Boolean.valueOf(rowBreakPage));
	}

	public boolean isColBreakPage() {
		if (props != null) {
			Object obj = props.get((byte) 23);
			if (obj != null) {
				if (obj instanceof Boolean)
					return ((Boolean) obj).booleanValue();

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.colBreakPage"), mm
								.getMessage("type.bool")));
			}
		}

		return getSourceCell().isColBreakPage();
	}

	public void setColBreakPage(boolean colBreakPage) {
		setProp((byte) 23, Boolean.valueOf(colBreakPage));
	}

	public boolean isRowHidden() {
		if (props != null) {
			Object obj = props.get((byte) 24);
			if (obj != null) {
				if (obj instanceof Boolean)
					return ((Boolean) obj).booleanValue();

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.rowHidden"), mm
								.getMessage("type.bool")));
			}
		}

		return getSourceCell().isRowHidden();
	}

	public void setRowHidden(boolean rowHidden) {
		setProp((byte) 24, Boolean.valueOf(rowHidden));
	}

	public boolean isColHidden() {
		if (props != null) {
			Object obj = props.get((byte) 25);
			if (obj != null) {
				if (obj instanceof Boolean)
					return ((Boolean) obj).booleanValue();

				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("cell.expTypeError",
						mm.getMessage("cell.colHidden"), mm
								.getMessage("type.bool")));
			}
		}

		return getSourceCell().isColHidden();
	}

	public void setColHidden(boolean colHidden) {
		setProp((byte) 25, Boolean.valueOf(colHidden));
	}

	/**
	 * From here on the accessors read and write the source cell directly rather than props, so
	 * their changes survive reset and are seen through every copy sharing this cell engine.
	 */
	public int getLimit() {
		return getSourceCell().getLimit();
	}

	public void setLimit(int limit) {
		getSourceCell().setLimit(limit);
	}

	public byte getType() {
		return getSourceCell().getType();
	}

	public void setType(byte type) {
		getSourceCell().setType(type);
	}

	public IRecord getTypeObject() {
		return getSourceCell().getTypeObject();
	}

	public void setTypeObject(IRecord typeObject) {
		getSourceCell().setTypeObject(typeObject);
	}

	public CellGraphConfig getCellGraphConfig() {
		return getSourceCell().getCellGraphConfig();
	}

	public void setCellGraphConfig(CellGraphConfig conf) {
		getSourceCell().setCellGraphConfig(conf);
	}

	public boolean isEmptyIsNull() {
		return getSourceCell().isEmptyIsNull();
	}

	public void setEmptyIsNull(boolean isNull) {
		getSourceCell().setEmptyIsNull(isNull);
	}

	public boolean isPassword() {
		return getSourceCell().isPassword();
	}

	public void setPassword(boolean isPassword) {
		getSourceCell().setPassword(isPassword);
	}

	public boolean isRequired() {
		return getSourceCell().isRequired();
	}

	public void setRequired(boolean isRequired) {
		getSourceCell().setRequired(isRequired);
	}

	public EditStyle getEditStyle() {
		return getSourceCell().getEditStyle();
	}

	public void setEditStyle(EditStyle editStyle) {
		getSourceCell().setEditStyle(editStyle);
	}

	public int getRowMergedCount() {
		return rowMergedCount;
	}

	public void setRowMergedCount(int count) {
		rowMergedCount = count;
	}

	public int getColMergedCount() {
		return colMergedCount;
	}

	public void setColMergedCount(int count) {
		colMergedCount = count;
	}

	/**
	 * True when either span exceeds 1; a plain 1x1 cell is not merged.
	 */
	public boolean isMerged() {
		return rowMergedCount > 1 || colMergedCount > 1;
	}

	/**
	 * Example: row 3 with rowMergedCount 2 ends at row 4; a span of 1 or less ends at row itself.
	 */
	public int getEndRow() {
		if (rowMergedCount > 1)
			return row + rowMergedCount - 1;
		else
			return row;
	}

	public int getEndCol() {
		if (colMergedCount > 1)
			return col + colMergedCount - 1;
		else
			return col;
	}

	public String getStyleName() {
		return getSourceCell().getStyleName();
	}

	public void setStyleName(String styleName) {
		getSourceCell().setStyleName(styleName);
	}

	public boolean isTextWrap() {
		return getSourceCell().isTextWrap();
	}

	public void setTextWrap(boolean textWrap) {
		getSourceCell().setTextWrap(textWrap);
	}

	public boolean isSplitted() {
		return getSourceCell().isSplitted();
	}

	public void setSplitted(boolean splitted) {
		getSourceCell().setSplitted(splitted);
	}

	public byte getExportMode() {
		return getSourceCell().getExportMode();
	}

	public void setExportMode(byte mode) {
		getSourceCell().setExportMode(mode);
	}

	public byte getAdjustSizeMode() {
		return getSourceCell().getAdjustSizeMode();
	}

	public void setAdjustSizeMode(byte mode) {
		getSourceCell().setAdjustSizeMode(mode);
	}

	public byte getHAlign() {
		return getSourceCell().getHAlign();
	}

	public void setHAlign(byte hAlign) {
		getSourceCell().setHAlign(hAlign);
	}

	public byte getVAlign() {
		return getSourceCell().getVAlign();
	}

	public void setVAlign(byte vAlign) {
		getSourceCell().setVAlign(vAlign);
	}

	public byte getDiagonalStyle() {
		return getSourceCell().getDiagonalStyle();
	}

	public void setDiagonalStyle(byte style) {
		getSourceCell().setDiagonalStyle(style);
	}

	public int getDiagonalColor() {
		return getSourceCell().getDiagonalColor();
	}

	public void setDiagonalColor(int color) {
		getSourceCell().setDiagonalColor(color);
	}

	public float getDiagonalWidth() {
		return getSourceCell().getDiagonalWidth();
	}

	public void setDiagonalWidth(float width) {
		getSourceCell().setDiagonalWidth(width);
	}

	public byte getLBStyle() {
		return getSourceCell().getLBStyle();
	}

	public void setLBStyle(byte style) {
		getSourceCell().setLBStyle(style);
	}

	public int getLBColor() {
		return getSourceCell().getLBColor();
	}

	public void setLBColor(int color) {
		getSourceCell().setLBColor(color);
	}

	public float getLBWidth() {
		return getSourceCell().getLBWidth();
	}

	public void setLBWidth(float width) {
		getSourceCell().setLBWidth(width);
	}

	public byte getRBStyle() {
		return getSourceCell().getRBStyle();
	}

	public void setRBStyle(byte style) {
		getSourceCell().setRBStyle(style);
	}

	public int getRBColor() {
		return getSourceCell().getRBColor();
	}

	public void setRBColor(int color) {
		getSourceCell().setRBColor(color);
	}

	public float getRBWidth() {
		return getSourceCell().getRBWidth();
	}

	public void setRBWidth(float width) {
		getSourceCell().setRBWidth(width);
	}

	public byte getTBStyle() {
		return getSourceCell().getTBStyle();
	}

	public void setTBStyle(byte style) {
		getSourceCell().setTBStyle(style);
	}

	public int getTBColor() {
		return getSourceCell().getTBColor();
	}

	public void setTBColor(int color) {
		getSourceCell().setTBColor(color);
	}

	public float getTBWidth() {
		return getSourceCell().getTBWidth();
	}

	public void setTBWidth(float width) {
		getSourceCell().setTBWidth(width);
	}

	public byte getBBStyle() {
		return getSourceCell().getBBStyle();
	}

	public void setBBStyle(byte style) {
		getSourceCell().setBBStyle(style);
	}

	public int getBBColor() {
		return getSourceCell().getBBColor();
	}

	public void setBBColor(int color) {
		getSourceCell().setBBColor(color);
	}

	public float getBBWidth() {
		return getSourceCell().getBBWidth();
	}

	public void setBBWidth(float width) {
		getSourceCell().setBBWidth(width);
	}

	/**
	 * Null style leaves the cell untouched. Each style getter receives this cell's current
	 * effective value and its result is written back. Colors, font, bold, italic, underline,
	 * visibility and indent go into props and are cleared by reset, while alignment and borders
	 * are written to the shared source cell.
	 */
	public void setCellStyleToCell(CellStyle style) {
		if (style == null) return;
		setBackColor(style.getBackColor(getBackColor())); // 背景颜色
		setForeColor(style.getForeColor(getForeColor())); // 前景颜色
		setFontName(style.getFontName(getFontName())); // 字体名称
		setFontSize(style.getFontSize(getFontSize())); // 字体大小
		setBold(style.getBold(isBold())); // 粗体
		setItalic(style.getItalic(isItalic()));
		setUnderline(style.getUnderline(isUnderline()));
		setVisible(style.getVisible(isVisible()));
		setVAlign(style.getVAlign(getVAlign()));
		setHAlign(style.getHAlign(getHAlign()));
		setIndent(style.getIndent(getIndent()));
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
	 * Takes a snapshot of effective values, so overrides in props take precedence over the source
	 * cell's settings.
	 */
	public CellStyle createCellStyleFormCell() {
		CellStyle style = new CellStyle();
		style.setBackColor(getBackColor()); // 背景颜色
		style.setForeColor(getForeColor()); // 前景颜色
		style.setFontName(getFontName()); // 字体名称
		style.setFontSize(getFontSize()); // 字体大小
		style.setBold(isBold()); // 粗体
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
	 * 计算单元格值的类型
	 * @param ctx context
	 */
	public byte calcExpValueType(Context ctx) {
		// getValue may calculate the cell or throw StepException before any type check happens.
		Object obj = getValue();
		if (obj == null) {
			Expression exp = getExpression();
			if (exp == null) {
				// 101 is returned both for a null value with no expression and, below, for any
				// value that is neither a DBObject nor a FileObject.
				return 101;
			} else {
				// A null value with an expression falls back to the type the expression reports
				// for this context.
				return exp.getExpValueType(ctx);
			}
		}
		// Type codes from the value itself: DBObject gives 1, FileObject gives 2.
		if (obj instanceof DBObject) return 1;
		if (obj instanceof FileObject) return 2;
		return 101;
	}
}
