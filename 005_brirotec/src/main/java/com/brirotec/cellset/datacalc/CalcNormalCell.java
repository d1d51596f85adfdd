/*
 * Each instance is one cell of a calculated cell set: a shared source NormalCell plus this cell's
 * own row, cached value and status flags, with an optional private NormalCell copy that overrides
 * the source for this cell alone. Values are computed lazily. getValue runs calculate, which
 * evaluates the effective expression in the owning CalcCellSet's context with this cell marked
 * current, and uses a shared reference stack to catch circular references. Expression text is
 * translated in both directions: getters rewrite source cell names into calc cell names, and
 * setters rewrite calc cell names into source names plus a bracketed row distance. Most property
 * getters and setters use the independent copy when present and the shared source cell otherwise,
 * so a write without a copy reaches every calc cell built from that source. Cells can be saved as
 * Externalizable objects, as byte records or through ObjectWriter, and each form has its own field
 * layout.
 */
package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.CellGraphConfig;
import com.brirotec.cellset.CellStyle;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IStyleCell;
import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.CellLocation;
import com.brirotec.common.Escape;
import com.brirotec.common.IRecord;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.common.Sentence;
import com.brirotec.dm.Context;
import com.brirotec.dm.DBObject;
import com.brirotec.dm.EditStyle;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.KeyWord;
import com.brirotec.dm.ObjectReader;
import com.brirotec.dm.ObjectWriter;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;

public class CalcNormalCell implements IStyleCell {
	private static final long serialVersionUID = 67239970L; // 版本标识

	/**
	 * Bit 0 of flags: set once the value has been computed or assigned, so calculate returns
	 * early; reset clears it for linkage cells.
	 */
	private static final int CALCULATED_FLAG = 1; // 已计算过
	/**
	 * Bit 1 of flags. A failed calculate sets it but leaves the calculated bit off, so the next
	 * getValue evaluates again.
	 */
	private static final int ERROR_FLAG = 2; // 计算发生错误
	/**
	 * Bit 24 of flags, apart from the low status bits: the stored string was entered with a
	 * leading single quote that setValue stripped and getEditValue puts back.
	 */
	private static final int VAL_PREFIX_FLAG = 0x01000000; // 是否是"'"开头的字符串值

	/**
	 * Shared with every other calc cell created from the same source cell. Copies made by set or
	 * deepClone keep the same reference, so a change to its expression or properties shows in all
	 * of them.
	 */
	private NormalCell srcCell; // 源现格
	/**
	 * Row of this cell in the calculated grid, which can differ from the source cell's row
	 * reported by getSourceRow; the column is always read from the source cell.
	 */
	private int row; // 行号

	/**
	 * Cached result of the last calculation or assignment; getValue(false) returns it without
	 * computing anything.
	 */
	private Object value; // 值
	/**
	 * Private copy of the source cell. When it is non-null, expression, style and type accessors
	 * go to it instead of srcCell, so this cell alone can differ.
	 */
	private NormalCell independentCell; // 含有独立的公式或属性的源现格，为空说明与源现格一致
	/**
	 * Bit set built from the three flag constants. For example, 3 means calculated with an error,
	 * and 0x01000001 means calculated with a quote prefix.
	 */
	private int flags; // 标记，比如用flags的第一个表示是否已计算过，第2表示是否计算错误

	/**
	 * 默认构造函数
	 */
	public CalcNormalCell() {
	}

	/**
	 * 构造函数
	 * 
	 * @param cell NormalCell 源现格
	 */
	public CalcNormalCell(NormalCell cell) {
		// The calc row starts equal to the source row; setRow can move it later.
		srcCell = cell;
		row = cell.getRow();
	}

	/**
	 * 构造函数
	 * 
	 * @param cell CalcNormalCell 深度克隆
	 */
	public CalcNormalCell(CalcNormalCell cell) {
		set(cell);
	}

	/**
	 * 改写自身，使用深度克隆当前现格
	 * 
	 * @param cell CalcNormalCell
	 */
	public void set(CalcNormalCell cell) {
		srcCell = cell.srcCell; // 与源现格之间的链接不用深度克隆，共享一个引用
		row = cell.row;
		value = cell.value;
		// The independent cell is deep-copied: a new NormalCell is made when this cell has none,
		// it is overwritten in place when it has one, and it is dropped when the other cell has
		// none.
		if (independentCell == null) {
			if (cell.independentCell != null) {
				independentCell = new NormalCell(cell.independentCell);
			}
		} else {
			if (cell.independentCell != null) {
				independentCell.set(cell.independentCell);
			} else {
				independentCell = null;
			}
		}
		// Flags are copied whole, so the calculated, error and prefix states all carry over.
		flags = cell.flags;
	}

	/**
	 * 改写自身，若是更新源现格则改写源现格，否则仅复制源现格的引用
	 * 
	 * @param cell     CalcNormalCell
	 * @param isSet    更新源现格
	 */
	public void set(CalcNormalCell cell, boolean isSet) {
		// With isSet, the contents of this cell's own source cell are overwritten from the other
		// cell's source, and every calc cell sharing that source sees the change. Otherwise only
		// the reference is repointed. isSet needs srcCell to be non-null.
		if (isSet) {
			srcCell.set(cell.srcCell);
		} else {
			srcCell = cell.srcCell;
		}
		row = cell.row;
		value = cell.value;
		if (independentCell == null) {
			if (cell.independentCell != null) {
				independentCell = new NormalCell(cell.independentCell);
			}
		} else {
			if (cell.independentCell != null) {
				independentCell.set(cell.independentCell);
			} else {
				independentCell = null;
			}
		}
		flags = cell.flags;
	}

	/**
	 * 返回自身的深度克隆，源现格共享引用
	 * 
	 * @return Object 该对象的克隆
	 */
	public Object deepClone() {
		// The copy constructor goes through set, so the clone shares srcCell but owns its own
		// independent copy.
		return new CalcNormalCell(this);
	}

	//
	// Externalizable接口方法
	//
	/**
	 * 输出格式：版本标识+源现格+行号+值+独立格+标记
	 * 
	 * @param out ObjectOutput
	 * @throws IOException
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// 序列化版本标识
		out.writeByte(1);

		// The byte written just before this is a format version that readExternal reads and
		// ignores. The fields after it must stay in the same order as readExternal reads them.
		out.writeObject(srcCell); // 源现格
		out.writeInt(row);

		out.writeObject(value); // 值

		out.writeObject(independentCell); // 可以为null

		out.writeInt(flags); // 标记，比如用isCalculated表示是否已计算过
	}

	/**
	 * Externalizable接口方法，为实现该接口的对象定制读取机制 注意与writeExternal的输出顺序保持一致
	 * 
	 * @param in ObjectInput
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is skipped without any check, so any layout change has to keep this
		// order in step with writeExternal.
		in.readByte(); // 序列化版本标识

		srcCell = (NormalCell) in.readObject();
		row = in.readInt();

		value = in.readObject();

		independentCell = (NormalCell) in.readObject();
		flags = in.readInt();
	}

	/**
	 * 序列化为字节数组
	 * 
	 * @return byte[]
	 * @throws IOException
	 */
	public byte[] serialize() throws IOException {
		// The byte form leaves out srcCell and fillRecord does not restore it, so the caller has
		// to attach the source cell, for example with setSourceCell.
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		out.writeInt(row);
		out.writeObject(value, true);
		out.writeRecord(independentCell);
		out.writeInt(flags);
		return out.toByteArray();
	}

	/**
	 * 反序列化
	 * 
	 * @param buf 序列化后的数据
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		// Reads the fields in the order serialize wrote them (row, value, independent cell,
		// flags); srcCell keeps whatever it held before.
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
		row = in.readInt();
		value = in.readObject(true);
		independentCell = (NormalCell) in.readRecord(new NormalCell());
		flags = in.readInt();
	}

	/**
	 * Stream form for ObjectWriter: flags, value, then the independent cell packed into its own
	 * byte record, or a null byte array when there is none. Row and source cell are not written.
	 */
	public void write(ObjectWriter out) throws IOException {
		out.writeInt(flags);
		out.writeObject(value);
		byte[] bts = null;
		if (independentCell != null) {
			ByteArrayOutputRecord bout = new ByteArrayOutputRecord();
			bout.writeRecord(independentCell);
			bts = bout.toByteArray();
		}
		out.writeBytes(bts);
	}

	/**
	 * Must mirror write: flags, value, byte array. A null array leaves independentCell as it was
	 * rather than clearing it, and row and srcCell are not touched.
	 */
	public void read(ObjectReader in) throws IOException, ClassNotFoundException {
		flags = in.readInt();
		value = in.readObject();
		byte[] bts = in.readByteArray();
		if (bts != null) {
			ByteArrayInputRecord bin = new ByteArrayInputRecord(bts);
			independentCell = (NormalCell) bin.readRecord(new NormalCell());
		}
	}

	/**
	 * 取源现格
	 * 
	 * @return NormalCell
	 */
	public NormalCell getSourceCell() {
		return srcCell;
	}

	/**
	 * 设置源现格
	 * 
	 * @param srcCell NormalCell
	 */
	public void setSourceCell(NormalCell srcCell) {
		this.srcCell = srcCell;
		// The independent copy is moved to the new source's cell set, so both look up names in the
		// same set.
		if (independentCell != null) {
			independentCell.setCellSet(srcCell.getCellSet());
		}
	}

	/**
	 * 取数据源所在行号
	 * 
	 * @return int
	 */
	public int getSourceRow() {
		// Reads the row from the source cell, not from this cell's own row field.
		return srcCell.getRow();
	}

	/**
	 * Package-level accessor that gives the same result as getIndependentCell.
	 */
	NormalCell peekIndependentCell() {
		return independentCell;
	}

	/**
	 * 是否联动格
	 * 
	 * @return boolean
	 */
	public boolean isLinkageCalc() {
		// Linkage is read from whichever cell currently supplies the expression; reset clears only
		// cells for which this returns true.
		if (independentCell == null) {
			return srcCell.isLinkage();
		} else {
			return independentCell.isLinkage();
		}
	}

	/**
	 * 取是否已计算过
	 * 
	 * @return boolean
	 */
	public boolean isCalculated() {
		return (flags & CALCULATED_FLAG) != 0;
	}

	/**
	 * 设置计算标志
	 * 
	 * @param set
	 */
	public void setCalculated(boolean set) {
		if (set) {
			// Setting and clearing touch only their own bit, so the error and prefix bits are
			// kept; the other two flag setters work the same way.
			flags |= CALCULATED_FLAG;
		} else {
			flags &= ~CALCULATED_FLAG;
		}
	}

	/**
	 * 取计算发生错误标志
	 * 
	 * @return boolean
	 */
	public boolean isError() {
		return (flags & ERROR_FLAG) != 0;
	}

	/**
	 * 设置是否发生错误标志
	 * 
	 * @param set
	 */
	public void setError(boolean set) {
		if (set) {
			flags |= ERROR_FLAG;
		} else {
			flags &= ~ERROR_FLAG;
		}
	}

	/**
	 * 取值是否带有"'"前缀
	 * 
	 * @return boolean
	 */
	public boolean isHaveValPrefix() {
		return (flags & VAL_PREFIX_FLAG) != 0;
	}

	/**
	 * 设置值是否带有"'"前缀
	 * 
	 * @param set
	 */
	public void setHaveValPrefix(boolean set) {
		if (set) {
			flags |= VAL_PREFIX_FLAG;
		} else {
			flags &= ~VAL_PREFIX_FLAG;
		}
	}

	/**
	 * 设置格是否为独立格，设为独立格时复制源现格
	 * 
	 * @param set boolean
	 */
	public void setIndependentCell(boolean set) {
		// Turning independence on copies the source cell's current expression and properties once,
		// so later expression and style changes on the source no longer reach this cell. Calling
		// it again keeps the existing copy. Turning it off discards the copy, and the cell follows
		// the source again.
		if (set) {
			if (independentCell == null) {
				independentCell = new NormalCell(srcCell);
			}
		} else {
			independentCell = null;
		}
	}

	/**
	 * 取格是否为独立格，即是否独立表达式
	 * 
	 * @return boolean
	 */
	public boolean isIndependentCell() {
		return independentCell != null;
	}

	/**
	 * 取独立格
	 * 
	 * @return independentCell
	 */
	public NormalCell getIndependentCell() {
		return independentCell;
	}

	/**
	 * 计算单元格中的表达式，没有表达式时取默认值
	 */
	public void calculate() { // 计算当前现格，得到对应源现格计算结果
		// A computed value is reused until the calculated bit is cleared. setValue also sets that
		// bit, so an entered value is not overwritten here.
		if (isCalculated()) {
			return;
		}

		Expression exp = getExpression();
		if (exp == null) {
			// With no expression, the source cell's default value is used, even when this cell has
			// an independent copy.
			value = srcCell.getDefValue();
		} else {
			CalcCellSet ccs = getCalcCellSet();
			// The reference stack belongs to the whole cell set. Each nested calculate pushes its
			// cell, so finding this cell already on the stack means evaluation has come back to
			// itself.
			LinkedList<INormalCell> refStack = ccs.getRefStack();

			if (refStack.contains(this)) {
				// Builds the cycle path for the message: a stack of A1, B2 with this cell A1 gives
				// A1--B2--A1.
				String circle = "";
				for (Iterator<INormalCell> itr = refStack.iterator(); itr.hasNext();) {
					INormalCell cell = itr.next();
					circle += cell.getCellId() + "--";
				}
				circle += getCellId();
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("cellset.cell") + circle + mm.getMessage("cellset.circleRef"));
			}

			Context ctx = ccs.getContext();
			INormalCell oldCur = ccs.getCurrent();
			// The push and the current-cell switch happen inside try, so finally always pops and
			// restores the previous current cell, keeping the stack balanced even when evaluation
			// throws.
			try {
				refStack.addLast(this);
				ccs.setCurrent(this);
				value = exp.calculate(ctx); // 计算表达式
			} catch (RQException re) {
				// The error bit goes to every calc cell sharing this source, or only to this cell
				// when it is independent. The message is prefixed with this cell's id, and the
				// calculated bit stays off, so a later read tries again.
				setErrorForSource(true);
				MessageManager mm = EngineMessage.get();
				re.setMessage(mm.getMessage("error.cell", getCellId()) + re.getMessage());
				throw re;
			} finally {
				refStack.removeLast();
				ccs.setCurrent((CalcNormalCell) oldCur);
			}
		}
		// Reached only after a successful evaluation or when there is no expression.
		setCalculated(true);
	}

	// 设置所有源格相同的非独立计算格的错误标志，独立格只设自身
	private void setErrorForSource(boolean set) {
		// An independent cell has its own expression, so its failure says nothing about the other
		// cells.
		if (isIndependentCell()) {
			setError(set);
			return;
		}

		NormalCell srcCell = this.srcCell;
		int col = srcCell.getCol();
		CalcCellSet ccs = srcCell.getCalcCellSet();
		int rowCount = ccs.getRowCount();
		// Scans every row of this column, 1-based up to getRowCount, and marks only cells that
		// hold the same source object and have no independent copy.
		for (int r = 1; r <= rowCount; r++) {
			CalcNormalCell cell = ccs.getCalcCell(r, col);
			if (cell.srcCell == srcCell && !cell.isIndependentCell()) {
				cell.setError(set);
			}
		}
	}

	/**
	 * 以本格为当前格计算指定表达式
	 * 
	 * @param exp Expression 表达式
	 * @return Object 计算结果
	 */
	public Object calculate(Expression exp) {
		// Evaluates any expression with this cell as current, but without the circular-reference
		// stack and without changing any flag; the previous current cell is restored in finally.
		if (exp == null) {
			return null;
		}

		CalcCellSet ccs = getCalcCellSet();
		Context ctx = ccs.getContext();
		INormalCell oldCur = ccs.getCurrent();
		try {
			ccs.setCurrent(this);
			return exp.calculate(ctx); // 计算表达式
		} finally {
			ccs.setCurrent((CalcNormalCell) oldCur);
		}
	}

	/**
	 * 重置"已计算"标记
	 */
	public void reset() {
		// Only linkage cells are cleared. Non-linkage cells, including cells that setValue has
		// unlinked, keep their value and flags.
		if (isLinkageCalc()) {
			value = null;
			setCalculated(false);
			setError(false);
		}
	}

	/**
	 * 取自身行号
	 * 
	 * @return int
	 */
	public int getRow() {
		return row;
	}

	/**
	 * 设置行号
	 * 
	 * @param r int
	 */
	public void setRow(int r) {
		row = r;
	}

	/**
	 * 取自身列号
	 * 
	 * @return int
	 */
	public int getCol() {
		return srcCell.getCol();
	}

	/**
	 * 设置列号
	 * 
	 * @param c int
	 */
	public void setCol(int c) {
		// The column lives on the shared source cell, so this moves it for every calc cell sharing
		// that source.
		srcCell.setCol(c);
	}

	/**
	 * 取该现格的名称
	 * 
	 * @return String
	 */
	public String getCellId() {
		// Combines this cell's own calc row with the source column, so two calc cells from one
		// source, for example at rows 4 and 7 of column 2, get different ids.
		return CellLocation.getCellId(row, getCol());
	}

	/**
	 * 取当前现格所在的计算格集
	 * 
	 * @return ICellSet
	 */
	public ICellSet getCellSet() {
		return srcCell.getCalcCellSet();
	}

	public CalcCellSet getCalcCellSet() {
		return srcCell.getCalcCellSet();
	}

	/**
	 * 设置当前现格所在的数据资源
	 */
	public void setCellSet(ICellSet cs) {
		CalcCellSet ccs = getCalcCellSet();
		// Throws when the owning cell set's current privilege is non-zero. Otherwise both the
		// shared source cell and the independent copy are pointed at the new set.
		if (ccs != null && ccs.getCurrentPrivilege() != 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("cellset.executeOnly"));
		}
		srcCell.setCalcCellSet((CalcCellSet) cs);
		if (independentCell != null) {
			independentCell.setCalcCellSet((CalcCellSet) cs);
		}
	}

	/**
	 * 取表达式，有独立格时取独立格的表达式
	 * 
	 * @return Expression
	 */
	private Expression getExpression() {
		// The effective expression is the independent copy's when one exists and the shared
		// source's otherwise; calculate and recalcSameSource both use it.
		if (independentCell == null) {
			return srcCell.getExpression();
		} else {
			return independentCell.getExpression();
		}
	}

	/**
	 * 返回表达式计算后的数据类型
	 * 
	 * @param ctx Context
	 * @return byte
	 */
	public byte calcExpValueType(Context ctx) {
		// Calls getValue, so this may trigger a calculation and can throw on an evaluation error.
		Object val = getValue();
		if (val == null) {
			Expression exp = getExpression();
			// A null result falls back to the expression's own type, so a cell that has an
			// expression but a null value still reports a type; with no expression, the fixed
			// fallback code is returned.
			return exp == null ? (byte) 101 : exp.getExpValueType(ctx);
		} else if (val instanceof DBObject) {
			return 1;
		} else if (val instanceof FileObject) {
			return 2;
		} else {
			return 101;
		}
	}

	private boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private boolean isUpperLetter(char c) {
		return c >= 'A' && c <= 'Z';
	}

	// 判断指定位置之前的第一个非空白字符是否是'.'
	private boolean isPrecededByDot(String str, int pos) {
		// Walks left over whitespace. In "r. A1" the A1 at position 3 counts as preceded by a dot,
		// so member names after '.' are not taken as cell references.
		for (pos--; pos >= 0; pos--) {
			char c = str.charAt(pos);
			if (c == '.') {
				return true;
			} else if (!Character.isWhitespace(c)) {
				return false;
			}
		}
		return false;
	}

	// 判断从指定位置开始的第一个非空白字符是否是ch
	private boolean nextCharIs(String str, int pos, char ch) {
		// Skips whitespace from pos; returns false at the end of the text or at any other
		// non-blank character.
		for (int len = str.length(); pos < len; pos++) {
			char c = str.charAt(pos);
			if (c == ch) {
				return true;
			} else if (!Character.isWhitespace(c)) {
				return false;
			}
		}
		return false;
	}

	private CalcNormalCell getCalcCell(CellLocation lct) {
		if (lct == null) {
			return null;
		}

		return getCalcCell(lct.getRow(), lct.getCol());
	}

	/**
	 * Coordinates outside the calc grid give null instead of an exception, and convertCellRef then
	 * copies the reference text unchanged.
	 */
	private CalcNormalCell getCalcCell(int r, int c) {
		CalcCellSet cs = getCalcCellSet();
		if (r > cs.getRowCount() || c > cs.getColCount() || r < 1 || c < 1) {
			// 引用越界
			return null;
		} else {
			return cs.getCalcCell(r, c);
		}
	}

	private NormalCell getNormalCell(CellLocation lct) {
		if (lct == null) {
			return null;
		}

		return getNormalCell(lct.getRow(), lct.getCol());
	}

	// 取源格集
	private DataCalc getDataCalc() {
		// The source cell's cell set is cast to DataCalc; getNormalCell relies on this to bound
		// references to the source grid.
		return (DataCalc) srcCell.getCellSet();
	}

	/**
	 * Bounds are those of the source grid, not the calc grid, because convertCalcExp reads source
	 * cell names.
	 */
	private NormalCell getNormalCell(int r, int c) {
		DataCalc cs = getDataCalc();
		if (r > cs.getRowCount() || c > cs.getColCount() || r < 1 || c < 1) {
			// 引用越界
			return null;
		} else {
			return cs.getNormalCell(r, c);
		}
	}

	/**
	 * Same scan as nextCharIs with '#'.
	 */
	private boolean isHashNext(String str, int nextPos) {
		for (int len = str.length(); nextPos < len; ++nextPos) {
			char nextCh = str.charAt(nextPos);
			if (nextCh == '#') {
				return true;
			} else if (!Character.isWhitespace(nextCh)) {
				return false;
			}
		}

		return false;
	}

	private void appendDistance(CalcNormalCell cell, String exp, int nextPos, StringBuffer strNew) {
		if (isHashNext(exp, nextPos)) { // 不考虑扩展行#1、#-1
			return;
		}

		// sr is the source row of the referenced cell. curRow is the row of the calc cell that
		// getCell picks for that source relative to this cell, or this cell's row when none is
		// found.
		int sr = cell.getSourceRow();
		int curRow;
		CalcCellSet cs = getCalcCellSet();
		CalcNormalCell curCell = cs.getCell(cell.getSourceCell(), this); // 取原格所在行
		if (curCell == null) {
			curRow = getRow();
		} else {
			curRow = curCell.getRow();
		}

		int row = cell.getRow();
		int distance = 0;
		// Counts the calc rows made from source row sr between curRow and the referenced row; the
		// referenced row counts as one step and curRow as none. Example: reference at row 3,
		// curRow 6, row 4 from sr and row 5 from another source row: the count starts at -1 and
		// row 4 makes it -2, giving [-2]. Equal rows give [0].
		if (curRow > row) {
			distance = -1;
			for (int r = row + 1; r < curRow; ++r) {
				if (cs.getCalcRowCell(r).getSourceRow() == sr) {
					distance--;
				}
			}
		} else if (curRow < row) {
			distance = 1;
			for (int r = curRow + 1; r < row; ++r) {
				if (cs.getCalcRowCell(r).getSourceRow() == sr) {
					distance++;
				}
			}
		}

		strNew.append('[');
		strNew.append(distance);
		strNew.append(']');
	}

	/**
	 * Rewrites the identifier str[idx,last) from calc coordinates to a source cell name plus a
	 * distance. The scan from idx+1 stops at the first inner '$', the first digit or any
	 * non-uppercase character. If no digit or inner '$' comes before that stop, the text is not a
	 * cell name and is copied unchanged.
	 */
	private void convertCellRef(String str, int idx, int last, StringBuffer strNew) {
		int macroIndex = -1, numIndex = -1;
		for (int i = idx + 1; i < last; i++) {
			char tmp = str.charAt(i);
			if (tmp == '$') {
				macroIndex = i;
				numIndex = i + 1;
				break;
			} else if (isDigit(tmp)) {
				numIndex = i;
				break;
			} else if (!isUpperLetter(tmp)) {
				break;
			}
		}

		if (numIndex == -1) {
			// 不是字母加数字的格式，按普通标识符处理
			strNew.append(str.substring(idx, last));
			return;
		}

		// Handles four forms, $A1, $A$1, A1 and A$1, and keeps the dollar signs in the same places
		// in the output. Example: A5, whose calc cell comes from source A2, becomes A2 followed by
		// its distance bracket.
		if (str.charAt(idx) == '$') { // 判断是否绝对引用
			if (macroIndex == -1) { // 判断绝对引用列时，是否有$号
				// 绝对引用
				CellLocation lct = CellLocation.parse(str.substring(idx + 1, last));
				CalcNormalCell cell = getCalcCell(lct);
				if (cell != null) {
					strNew.append('$');
					NormalCell srcCell = cell.getSourceCell();
					strNew.append(srcCell.getCellId());
					appendDistance(cell, str, last, strNew);
				} else {
					// A target outside the calc grid leaves the text as typed.
					strNew.append(str.substring(idx, last));
				}
			} else {
				// 绝对行列引用
				int col = CellLocation.parseCol(str.substring(idx + 1, macroIndex));
				int row = CellLocation.parseRow(str.substring(numIndex, last));
				CalcNormalCell cell = getCalcCell(row, col);
				if (cell != null) {
					NormalCell srcCell = cell.getSourceCell();
					strNew.append('$');
					strNew.append(CellLocation.toCol(srcCell.getCol()));
					strNew.append('$');
					strNew.append(CellLocation.toRow(srcCell.getRow()));
					appendDistance(cell, str, last, strNew);
				} else {
					strNew.append(str.substring(idx, last));
				}
			}
		} else {
			// 相对引用
			if (macroIndex == -1) { // 判断绝对引用列时，是否有$号
				// 相对引用列
				CellLocation lct = CellLocation.parse(str.substring(idx, last));
				CalcNormalCell cell = getCalcCell(lct);
				if (cell != null) {
					NormalCell srcCell = cell.getSourceCell();
					strNew.append(srcCell.getCellId());
					appendDistance(cell, str, last, strNew);
				} else {
					strNew.append(str.substring(idx, last));
				}
			} else {
				int col = CellLocation.parseCol(str.substring(idx, macroIndex));
				int row = CellLocation.parseRow(str.substring(numIndex, last));
				CalcNormalCell cell = getCalcCell(row, col);
				if (cell != null) {
					NormalCell srcCell = cell.getSourceCell();
					strNew.append(CellLocation.toCol(srcCell.getCol()));
					strNew.append('$');
					strNew.append(CellLocation.toRow(srcCell.getRow()));
					appendDistance(cell, str, last, strNew);
				} else {
					strNew.append(str.substring(idx, last));
				}
			}
		}
	}

	// 用于格子输入相对引用替换，源现格ID+单元格距离
	public String dispExpToCalcExp(String str) {
		// Null or empty input gives null, not an empty string.
		if (str == null || str.length() == 0) {
			return null;
		}

		int idx, tmp, last;
		StringBuffer strNew = new StringBuffer(64);
		int len = str.length();
		for (idx = 0; idx < len; ++idx) {
			char ch = str.charAt(idx);
			// Single- or double-quoted text is copied verbatim; an unterminated quote copies the
			// rest of the text and ends the scan.
			if (ch == '\'' || ch == '"') {
				// 引号里的内容直接不替换
				tmp = Sentence.scanQuotation(str, idx);
				if (tmp >= 0) {
					strNew.append(str.substring(idx, tmp + 1));
					idx = tmp; // for循环会把idx++
				} else {
					strNew.append(str.substring(idx));
					break;
				}
			} else if (ch == '$' && idx + 1 < len && str.charAt(idx + 1) == '[') {
				// 不管$[]中是什么，直接不替换
				tmp = Sentence.scanBracket(str, idx + 1);
				// A $[...] block is copied verbatim whatever it holds; an unmatched bracket copies
				// the rest of the text and ends the scan.
				if (tmp >= 0) {
					strNew.append(str.substring(idx, tmp + 1));
					idx = tmp; // for循环会把idx++
				} else {
					strNew.append(str.substring(idx));
					break;
				}
			} else if (KeyWord.isSymbol(ch) || ch == '#' || ch == '~') { // 符号直接保留
				strNew.append(ch);
			} else {
				// 扫描标识符
				last = KeyWord.scanId(str, idx + 1);
				// A cell-name candidate is at least two characters long, starts with an uppercase
				// letter or '$', and does not follow a '.'. A1 and $B$2 qualify; a1, x and the A1
				// in obj.A1 do not.
				if (last - idx >= 2 && (isUpperLetter(ch) || ch == '$') && !isPrecededByDot(str, idx)) { // 第一个一定是大写字目
					// One or two trailing '#' are taken off the identifier so that only the cell
					// name is converted; the next iterations copy the '#' characters as symbols.
					if (str.charAt(last - 1) == '#') { // 跳过#2
						if (str.charAt(--last - 1) == '#') { // 跳过##2
							--last;
						}
					}
					convertCellRef(str, idx, last, strNew);
					// Resumes right after the identifier, because the for loop adds one.
					idx = last - 1;
				} else { // 其它都不需要变换
					strNew.append(str.substring(idx, last));
					idx = last - 1;
				}
			}
		}

		return strNew.toString();
	}

	// 引号和$[]里的内容不替换，前面是小数点的单词也不替换
	/**
	 * 把公式中的原格名替换成现格名
	 * 
	 * @param str String 公式文本
	 * @return String 替换后新的公式文本
	 */
	private String convertCalcExp(String str) {
		// Inverse of dispExpToCalcExp: source cell names, with an optional [distance] suffix,
		// become calc cell names chosen relative to this cell. The tokenising rules for quotes,
		// $[...], symbols and identifiers are the same.
		if (str == null || str.length() == 0) {
			return null;
		}

		int idx, tmp, last;
		CalcCellSet ccs = getCalcCellSet();
		// The source grid is needed to evaluate bracketed references as expressions.
		DataCalc dc = ccs.getDataCalc();
		StringBuffer strNew = new StringBuffer(64);
		int len = str.length();

		for (idx = 0; idx < len; ++idx) {
			char ch = str.charAt(idx);
			if (ch == '\'' || ch == '"') {
				// 单双引号里的内容直接不替换
				tmp = Sentence.scanQuotation(str, idx);
				if (tmp >= 0) {
					strNew.append(str.substring(idx, tmp + 1));
					idx = tmp; // for循环会把idx++
				} else {
					strNew.append(str.substring(idx));
					break;
				}
			} else if (ch == '$' && idx + 1 < len && str.charAt(idx + 1) == '[') {
				// $[]中的内容不替换
				tmp = Sentence.scanBracket(str, idx + 1);
				if (tmp >= 0) {
					strNew.append(str.substring(idx, tmp + 1));
					idx = tmp; // for循环会把idx++
				} else {
					strNew.append(str.substring(idx));
					break;
				}
			} else if (KeyWord.isSymbol(ch) || ch == '#' || ch == '~') { // 符号直接保留
				strNew.append(ch);
			} else {
				// 扫描标识符
				last = KeyWord.scanId(str, idx + 1);
				if (last - idx >= 2 && (isUpperLetter(ch) || ch == '$') && !isPrecededByDot(str, idx)) { // 第一个一定是大写字目
					if (str.charAt(last - 1) == '#') { // 跳过#2
						if (str.charAt(--last - 1) == '#') { // 跳过##2
							--last;
						}
					}

					// 找出列行之间的$号和行号的起始位置
					int macroIndex = -1, numIndex = -1;
					// Same split as in convertCellRef: find the inner '$' or the first digit.
					for (int i = idx + 1; i < last; ++i) {
						char tmp1 = str.charAt(i);
						if (tmp1 == '$') {
							macroIndex = i;
							numIndex = i + 1;
							break;
						} else if (isDigit(tmp1)) {
							numIndex = i;
							break;
						} else if (!isUpperLetter(tmp1)) {
							// 是函数或其它字符串
							break;
						}
					}

					if (numIndex == -1) {
						// 不是字母加数字的格式，按普通标识符处理
						strNew.append(str.substring(idx, last));
						idx = last - 1;
						continue;
					}

					// Each of the four forms looks up the source cell and then picks a calc cell.
					// A following [...] is evaluated together with the name, for example A2[-2],
					// to reach the exact cell. Without a bracket, or with an unmatched one,
					// getCell picks the calc cell of that source relative to this cell. No match
					// gives #REF!, and an out-of-range source name is copied as typed.
					if (ch == '$') { // 判断是否绝对引用
						if (macroIndex == -1) { // 判断绝对引用列时，是否有$号
							// 绝对引用
							CellLocation lct = CellLocation.parse(str.substring(idx + 1, last));
							NormalCell srcCell = getNormalCell(lct);
							if (srcCell != null) {
								CalcNormalCell cell;

								// 判断结束引用处是否跟着中括号
								if (nextCharIs(str, last, '[')) {
									tmp = Sentence.scanBracket(str, last);
									if (tmp < 0) {
										cell = ccs.getCell(srcCell, this);
									} else {
										// last moves past ']' so that the distance is consumed
										// rather than copied into the output.
										last = tmp + 1;
										Context ctx = ccs.getContext();
										Expression exp = new Expression(dc, ctx, str.substring(idx, last));
										cell = (CalcNormalCell) exp.calculateCell(ctx);
									}
								} else {
									cell = ccs.getCell(srcCell, this);
								}

								if (cell == null) {
									strNew.append("#REF!");
								} else {
									strNew.append('$');
									strNew.append(cell.getCellId());
								}
							} else {
								strNew.append(str.substring(idx, last));
							}
						} else { // 绝对行列引用
							int col = CellLocation.parseCol(str.substring(idx + 1, macroIndex));
							int row = CellLocation.parseRow(str.substring(numIndex, last));
							NormalCell srcCell = getNormalCell(row, col);
							if (srcCell != null) {
								CalcNormalCell cell;

								// 判断结束引用处是否跟着中括号
								if (nextCharIs(str, last, '[')) {
									tmp = Sentence.scanBracket(str, last);
									if (tmp < 0) {
										cell = ccs.getCell(srcCell, this);
									} else {
										last = tmp + 1;
										Context ctx = ccs.getContext();
										Expression exp = new Expression(dc, ctx, str.substring(idx, last));
										cell = (CalcNormalCell) exp.calculateCell(ctx);
									}
								} else {
									cell = ccs.getCell(srcCell, this);
								}

								if (cell == null) {
									strNew.append("#REF!");
								} else {
									strNew.append('$');
									strNew.append(CellLocation.toCol(cell.getCol()));
									strNew.append('$');
									strNew.append(CellLocation.toRow(cell.getRow()));
								}
							} else {
								strNew.append(str.substring(idx, last));
							}
						}
					} else { // 相对引用
						if (macroIndex == -1) { // 判断绝对引用列时，是否有$号
							// 相对引用列
							CellLocation lct = CellLocation.parse(str.substring(idx, last));
							NormalCell srcCell = getNormalCell(lct);
							if (srcCell != null) {
								CalcNormalCell cell;

								// 判断结束引用处是否跟着中括号
								if (nextCharIs(str, last, '[')) {
									tmp = Sentence.scanBracket(str, last);
									if (tmp < 0) {
										cell = ccs.getCell(srcCell, this);
									} else {
										last = tmp + 1;
										Context ctx = ccs.getContext();
										Expression exp = new Expression(dc, ctx, str.substring(idx, last));
										cell = (CalcNormalCell) exp.calculateCell(ctx);
									}
								} else {
									cell = ccs.getCell(srcCell, this);
								}

								if (cell == null) {
									strNew.append("#REF!");
								} else {
									strNew.append(cell.getCellId());
								}
							} else {
								strNew.append(str.substring(idx, last));
							}
						} else {
							int col = CellLocation.parseCol(str.substring(idx, macroIndex));
							int row = CellLocation.parseRow(str.substring(numIndex, last));
							NormalCell srcCell = getNormalCell(row, col);
							if (srcCell != null) {
								CalcNormalCell cell;

								// 判断结束引用处是否跟着中括号
								if (nextCharIs(str, last, '[')) {
									tmp = Sentence.scanBracket(str, last);
									if (tmp < 0) {
										cell = ccs.getCell(srcCell, this);
									} else {
										last = tmp + 1;
										Context ctx = ccs.getContext();
										Expression exp = new Expression(dc, ctx, str.substring(idx, last));
										cell = (CalcNormalCell) exp.calculateCell(ctx);
									}
								} else {
									cell = ccs.getCell(srcCell, this);
								}

								if (cell == null) {
									strNew.append("#REF!");
								} else {
									strNew.append(CellLocation.toCol(cell.getCol()));
									strNew.append('$');
									strNew.append(CellLocation.toRow(cell.getRow()));
								}
							} else {
								strNew.append(str.substring(idx, last));
							}
						}
					}

					// last may have moved past a bracket, so the loop resumes after it.
					idx = last - 1;
				} else { // 其它都不需要变换
					strNew.append(str.substring(idx, last));
					idx = last - 1;
				}
			}
		}

		return strNew.toString();
	}

	/**
	 * 取表达式串，把其中的原格名替换成现格名
	 * 
	 * @return String
	 */
	public String getExpString() {
		// Under a non-zero current privilege, linkage cells hide their expression and return null.
		if (getCalcCellSet().getCurrentPrivilege() != 0 && isLinkageCalc()) {
			return null;
		}

		// The stored text of the effective cell uses source names; convertCalcExp turns them into
		// calc names.
		String exp = independentCell == null ? srcCell.getExpString() : independentCell.getExpString();
		// This cell stays the cell set's current cell after the call; the previous current cell is
		// not restored.
		getCalcCellSet().setCurrent(this);
		return convertCalcExp(exp);
	}

	private boolean isFormula(String exp) {
		// Text beginning with '=' counts as a formula for the privilege check in the expression
		// setters.
		return exp != null && exp.startsWith("=");
	}

	/**
	 * 设置现格表达式，把其中的现格引用换成原格名加距离
	 * 
	 * @param exp String
	 */
	public void setExpString(String exp) {
		// Under a non-zero privilege, changes to linkage cells and any formula text are ignored
		// silently, without an exception.
		if (getCalcCellSet().getCurrentPrivilege() != 0 && (isLinkageCalc() || isFormula(exp))) {
			return;
		}

		// Calc cell names typed by the user become source names with distances, so the text stored
		// on the shared source cell is written in source coordinates.
		exp = dispExpToCalcExp(exp);
		setExpInternal(exp);
	}

	/**
	 * 设置现格表达式，不转换引用
	 * 
	 * @param exp String
	 */
	public void setSrcExpString(String exp) {
		if (getCalcCellSet().getCurrentPrivilege() != 0 && (isLinkageCalc() || isFormula(exp))) {
			return;
		}

		// The text is stored as given, so it must already use source cell names.
		setExpInternal(exp);
	}

	private void setExpInternal(String exp) {
		// Without an independent copy, the text goes on the shared source cell and every calc cell
		// of that source in this column is recalculated at once. A null text or a linkage cell
		// skips the recalculation.
		if (independentCell == null) {
			srcCell.setExpString(exp);
			if (exp != null && !isLinkageCalc()) {
				recalcSameSource(srcCell);
			}
		} else {
			// An independent copy changes only this cell, which is recalculated on its own right
			// here.
			independentCell.setExpString(exp);

			if (exp != null && !isLinkageCalc()) {
				try {
					CalcCellSet ccs = srcCell.getCalcCellSet();
					Context ctx = ccs.getContext();
					ccs.setCurrent(this);
					// The calculated bit is set before evaluating. After a failure the cell stays
					// calculated with the error bit on, so getValue does not retry it. The cell
					// set's current cell is left pointing here.
					setCalculated(true);
					value = getExpression().calculate(ctx);
					setError(false);
				} catch (RQException re) {
					setError(true);
					MessageManager mm = EngineMessage.get();
					re.setMessage(mm.getMessage("error.cell", getCellId()) + re.getMessage());
					throw re;
				}
			}
		}
	}

	// 重算源格相同的非独立计算格，出错时从出错行起都标记为错误
	private void recalcSameSource(NormalCell srcCell) {
		CalcCellSet ccs = srcCell.getCalcCellSet();
		int rowCount = ccs.getRowCount();
		int col = srcCell.getCol();
		// r is declared outside the try so the catch block can continue from the failing row.
		int r = 1;
		try {
			Expression exp = getExpression();
			Context ctx = ccs.getContext();
			for (; r <= rowCount; ++r) {
				// All matching cells share one expression object, evaluated once per cell with
				// that cell as current.
				CalcNormalCell cell = ccs.getCalcCell(r, col);
				if (cell.srcCell == srcCell && !cell.isIndependentCell()) {
					ccs.setCurrent(cell);
					cell.value = exp.calculate(ctx);
					cell.setCalculated(true);
					cell.setError(false);
				}
			}
		} catch (RQException re) {
			// Example: rows 2, 5 and 8 share the source and row 5 fails. Row 2 keeps its new
			// value, rows 5 and 8 are marked calculated with errors, and the exception is rethrown
			// with this cell's id.
			for (; r <= rowCount; ++r) {
				CalcNormalCell cell = ccs.getCalcCell(r, col);
				if (cell.srcCell == srcCell && !cell.isIndependentCell()) {
					cell.setCalculated(true);
					cell.setError(true);
				}
			}

			MessageManager mm = EngineMessage.get();
			re.setMessage(mm.getMessage("error.cell", getCellId()) + re.getMessage());
			throw re;
		}
	}

	/**
	 * 重新设置该现格的表达式串，不检查权限也不重新计算
	 * @param exp String
	 */
	public void resetExpString(String exp) {
		// Makes no privilege check, no recalculation and no flag change; only the stored text is
		// replaced, after calc names are converted to source names.
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setExpString(exp);
		} else {
			independentCell.setExpString(exp);
		}
	}

	/**
	 * Empty means no expression text on the effective cell and a null cached value; the value is
	 * read without calculating.
	 */
	boolean isEmptyCell() {
		if (independentCell == null) {
			return srcCell.getExpString() == null && value == null;
		} else {
			return independentCell.getExpString() == null && value == null;
		}
	}

	/**
	 * 取现格的值
	 * 
	 * @return Object
	 */
	public Object getValue() {
		// The first read evaluates and caches the value, and later reads return the cache until
		// the calculated bit is cleared. Evaluation errors reach the caller.
		calculate();
		return value;
	}

	/**
	 * 取现格的值，doCalc控制是否先计算
	 * 
	 * @return Object
	 */
	public Object getValue(boolean doCalc) {
		if (doCalc) {
			return getValue();
		} else {
			return value;
		}
	}

	/**
	 * 设置现格的值
	 * 
	 * @param value Object
	 */
	public void setValue(Object value) {
		// At privilege level 3 assignments are dropped without an exception.
		if (getCalcCellSet().getCurrentPrivilege() == 3) {
			return;
		}

		if (value instanceof String) {
			String str = (String) value;
			// Example: "'007" is stored as the string "007" with the prefix bit set, kept as text
			// without parsing, and getEditValue shows "'007" again. Other strings go through
			// Variant.parseCellValue with this cell's data type.
			if (str.startsWith("'")) {
				// 去掉字符串前面的单引号
				this.value = str.substring(1);
				setHaveValPrefix(true);
			} else {
				setHaveValPrefix(false);
				this.value = Variant.parseCellValue(str, getDataType());
			}
		} else {
			setHaveValPrefix(false);
			this.value = value;
		}

		// An assigned value counts as calculated, so calculate will not overwrite it. A linkage
		// cell is also unlinked on the cell that supplies its properties, which for a
		// non-independent cell is the shared source.
		setCalculated(true);
		setError(false);
		if (isLinkageCalc()) {
			if (independentCell == null) {
				srcCell.setUnlinkage();
			} else {
				independentCell.setUnlinkage();
			}
		}
	}

	// 设置值，不做任何类型转换、解析
	public void setRealValue(Object value) {
		if (getCalcCellSet().getCurrentPrivilege() == 3) {
			return;
		}

		// Same as setValue but stores the object as given: no quote handling, no parsing, and the
		// prefix bit is cleared.
		setHaveValPrefix(false);
		this.value = value;

		setCalculated(true);
		setError(false);
		if (isLinkageCalc()) {
			if (independentCell == null) {
				srcCell.setUnlinkage();
			} else {
				independentCell.setUnlinkage();
			}
		}
	}

	/**
	 * 仅设置现格的值，不改变标记
	 * 
	 * @param value Object
	 */
	public void setValueOnly(Object value) {
		// Flags are left alone, so a value set here is still recomputed by getValue if the
		// calculated bit is off.
		this.value = value;
	}

	/**
	 * 取编辑时展现的值
	 * 
	 * @return 值串
	 */
	public String getEditValue() {
		// Uses the cached value without calculating.
		String str = valueToString(getValue(false));
		if (isHaveValPrefix()) {
			return '\'' + str;
		} else {
			return str;
		}
	}

	/**
	 * 设置现格默认取值，没有表达式时使用
	 * 
	 * @param value Object
	 */
	public void setDefValue(Object value) {
		srcCell.setDefValue(value);
	}

	/**
	 * 取现格默认取值
	 */
	public Object getDefValue() {
		return srcCell.getDefValue();
	}

	/**
	 * Item cap for valueToString; longer sequences are cut off and end with ...].
	 */
	private final int MAX_STR_SEQ_ITEMS = 500;
	/**
	 * Item cap for getDispValue when a format is set; longer sequences are cut off and end with
	 * ...
	 */
	private final int MAX_FORMAT_SEQ_ITEMS = 100;

	/**
	 * 展现带打印格式的值
	 * 
	 * @return 格式化后的值
	 */
	public String getDispValue() {
		// Reads the cached value without calculating, so an uncalculated cell shows whatever is
		// cached.
		Object value = getValue(false);
		String format = getFormat();
		if (format == null || format.trim().equals("")) {
			// Without a format, a finite Double is rounded half-up to six decimals, so 1.23456789
			// becomes 1.234568. NaN and infinity would make BigDecimal throw, so they go to
			// valueToString instead.
			if (value instanceof Double) { // 没有格式时浮点数保留6位小数
				if (((Double) value).isNaN() || ((Double) value).isInfinite()) {
					return valueToString(value);
				}
				BigDecimal decimal = new BigDecimal(((Double) value).doubleValue());
				decimal = decimal.setScale(6, BigDecimal.ROUND_HALF_UP);
				// Double.toString drops trailing zeros but may use exponent form, for example
				// 1.0E7 for ten million.
				return Double.toString(decimal.doubleValue());
			} else {
				return valueToString(value);
			}
		} else {
			// 只格式化前100个元素
			if (value != null && value instanceof Sequence) {
				Sequence seq = (Sequence) value;
				// Example: 150 items with a format give the first 100 formatted values, each
				// followed by a comma, then ...; no brackets are added. Sequences of up to 100
				// items go to Variant.format whole.
				if (seq.length() > MAX_FORMAT_SEQ_ITEMS) {
					StringBuffer sb = new StringBuffer();
					for (int i = 1; i <= MAX_FORMAT_SEQ_ITEMS; ++i) {
						sb.append(Variant.format(seq.get(i), format));
						sb.append(',');
					}

					sb.append("...");
					return sb.toString();
				}
			}

			return Variant.format(value, format);
		}
	}

	// 单元格序列类型只显示前500项，多的以'...'表示
	private String valueToString(Object value) {
		// Example: 600 items give [ followed by the first 500 items, strings escaped and quoted,
		// each followed by a comma, then ...]. Sequence positions are 1-based.
		if (value != null && value instanceof Sequence) {
			Sequence seq = (Sequence) value;
			if (seq.length() > MAX_STR_SEQ_ITEMS) {
				StringBuffer sb = new StringBuffer();
				sb.append("[");

				for (int i = 1; i <= MAX_STR_SEQ_ITEMS; ++i) {
					Object obj = seq.get(i);
					if (obj instanceof String) {
						sb.append(Escape.addEscAndQuote((String) obj));
					} else {
						sb.append(Variant.toString(obj));
					}

					sb.append(",");
				}

				sb.append("...]");
				return sb.toString();
			}
		}

		return Variant.toString(value);
	}

	/**
	 * 取输出用的数据类型
	 */
	public byte getType() {
		// The output type, like most properties below, comes from the independent copy when
		// present and from the shared source cell otherwise.
		return independentCell == null ? srcCell.getType() : independentCell.getType();
	}

	/**
	 * 设置输出类型
	 * 
	 * @param type byte
	 */
	public void setType(byte type) {
		if (independentCell == null) {
			// Without an independent copy, this setter and each setter below built the same way
			// changes the shared source cell, and so every calc cell of that source that has no
			// copy of its own; call setIndependentCell(true) first to change only this cell.
			srcCell.setType(type);
		} else {
			independentCell.setType(type);
		}
	}

	/**
	 * 是否密码，密码输入时显示为*
	 */
	public boolean isPassword() {
		return independentCell == null ? srcCell.isPassword() : independentCell.isPassword();
	}

	/**
	 * 设置是否密码
	 * 
	 * @param b boolean
	 */
	public void setPassword(boolean b) {
		if (independentCell == null) {
			srcCell.setPassword(b);
		} else {
			independentCell.setPassword(b);
		}
	}

	/**
	 * The source cell's merge covers source rows. In the calc grid it covers the following rows
	 * whose source rows fall in that range, and stops at the first row outside it or, when
	 * isContainHeader holds, at the next row made from the first source row.
	 */
	public int getRowMergedCount() {
		int count = srcCell.getRowMergedCount();
		if (count < 2) {
			return 1;
		}

		CalcCellSet cs = getCalcCellSet();
		DataCalc dc = getDataCalc();

		int startSrcRow = srcCell.getRow();
		int endSrcRow = startSrcRow + count - 1;
		// Compares the row levels of the first and last merged source rows to decide whether a
		// repeat of the first source row starts a new block.
		boolean isContainHeader = dc.getRowLevel(startSrcRow) <= dc.getRowLevel(endSrcRow);
		int rowCount = cs.getRowCount();
		// Example: source merged over rows 3-4 with isContainHeader true, this cell at row 10,
		// rows 11 and 12 from source row 4, row 13 from source row 3: returns 13 - 10 = 3.
		for (int r = row + 1; r <= rowCount; ++r) {
			int sr = cs.getRowSourceRow(r);
			if (sr < startSrcRow || sr > endSrcRow || (sr == startSrcRow && isContainHeader)) {
				return r - row;
			}
		}

		// No row ended the span, so it runs to the last row of the calc grid.
		return rowCount - row + 1;
	}

	/**
	 * 设置行合并数，换算成源格的合并行数
	 * 
	 * @param count int
	 */
	public void setRowMergedCount(int count) {
		// Counts below 1 are treated as 1.
		if (count < 1) {
			count = 1;
		}

		ICellSet cs = getCalcCellSet();
		CalcRowCell endRowCell = (CalcRowCell) cs.getRowCell(row + count - 1);
		// Converts back to source rows and stores the result on the shared source cell. This cell
		// at row 10 with count 3 ends at row 12; if row 12 comes from source row 4 and the source
		// cell is at row 3, the source merge becomes 2. A result of 1 or less sets 1.
		int srcMergedCount = endRowCell.getSourceRow() - srcCell.getRow() + 1;
		if (srcMergedCount > 1) {
			srcCell.setRowMergedCount(srcMergedCount);
		} else {
			srcCell.setRowMergedCount(1);
		}
	}

	public int getColMergedCount() {
		// The column merge comes from the source cell only, even for independent cells.
		return srcCell.getColMergedCount();
	}

	public void setColMergedCount(int count) {
		srcCell.setColMergedCount(count);
	}

	/**
	 * 该格子是否是合并格
	 * 
	 * @return boolean
	 */
	public boolean isMerged() {
		return srcCell.isMerged();
	}

	/**
	 * 本单元格所合并的最后一行所在行号
	 * 
	 * @return int
	 */
	public int getEndRow() {
		int rowMergedCount = getRowMergedCount();
		if (rowMergedCount > 1) {
			// Uses the calc-grid row span, so it can differ from the source cell's end row.
			return row + rowMergedCount - 1;
		} else {
			return row;
		}
	}

	/**
	 * 本单元格所合并的最后一列所在列号
	 * 
	 * @return int
	 */
	public int getEndCol() {
		// The column end comes straight from the source cell, ignoring any independent copy.
		return srcCell.getEndCol();
	}

	/**
	 * 取现格的打印格式: @=本表达式所计算出来的内容为文本001,0.00=为数值 #,##0.00=为数值且三位一个逗号
	 */
	public String getFormat() {
		// Style getters pass this calc cell to the source or independent cell, while plain
		// attribute getters such as getType take no argument.
		return independentCell == null ? srcCell.getFormat(this) : independentCell.getFormat(this);
	}

	/**
	 * 设置现格的打印格式
	 * 
	 * @param format 打印格式
	 */
	public void setFormat(String format) {
		if (independentCell == null) {
			srcCell.setFormat(format);
		} else {
			independentCell.setFormat(format);
		}
	}

	/**
	 * 对值进行有效性检查
	 * 
	 * @return 错误信息，如果合法则返回空或null
	 */
	public String checkValidity() {
		return independentCell == null ? srcCell.checkValidity(this) : independentCell.checkValidity(this);
	}

	/**
	 * 取缩进字符数
	 */
	public float getIndent() {
		return independentCell == null ? srcCell.getIndent(this) : independentCell.getIndent(this);
	}

	/**
	 * 设置缩近字符数
	 * 
	 * @param indent float
	 */
	public void setIndent(float indent) {
		if (independentCell == null) {
			srcCell.setIndent(indent);
		} else {
			independentCell.setIndent(indent);
		}
	}

	/**
	 * 取前景色
	 * 
	 * @return int
	 */
	public int getForeColor() {
		return independentCell == null ? srcCell.getForeColor(this) : independentCell.getForeColor(this);
	}

	/**
	 * 设置前景色
	 * 
	 * @param color int
	 */
	public void setForeColor(int color) {
		if (independentCell == null) {
			srcCell.setForeColor(color);
		} else {
			independentCell.setForeColor(color);
		}
	}

	/**
	 * 取背景色
	 * 
	 * @return int
	 */
	public int getBackColor() {
		return independentCell == null ? srcCell.getBackColor(this) : independentCell.getBackColor(this);
	}

	/**
	 * 设置背景色
	 * 
	 * @param color int
	 */
	public void setBackColor(int color) {
		if (independentCell == null) {
			srcCell.setBackColor(color);
		} else {
			independentCell.setBackColor(color);
		}
	}

	/**
	 * 取字体
	 * 
	 * @return String
	 */
	public String getFontName() {
		return independentCell == null ? srcCell.getFontName(this) : independentCell.getFontName(this);
	}

	/**
	 * 设置字体
	 * 
	 * @param fontName String
	 */
	public void setFontName(String fontName) {
		if (independentCell == null) {
			srcCell.setFontName(fontName);
		} else {
			independentCell.setFontName(fontName);
		}
	}

	/**
	 * 取字体大小
	 * 
	 * @return short
	 */
	public short getFontSize() {
		return independentCell == null ? srcCell.getFontSize(this) : independentCell.getFontSize(this);
	}

	/**
	 * 设置字体大小
	 * 
	 * @param size short
	 */
	public void setFontSize(short size) {
		if (independentCell == null) {
			srcCell.setFontSize(size);
		} else {
			independentCell.setFontSize(size);
		}
	}

	/**
	 * 取现格注释
	 * 
	 * @return String
	 */
	public String getNotes() {
		return independentCell == null ? srcCell.getNotes(this) : independentCell.getNotes(this);
	}

	/**
	 * 设置现格注释
	 * 
	 * @param notes
	 */
	public void setNotes(String notes) {
		if (independentCell == null) {
			srcCell.setNotes(notes);
		} else {
			independentCell.setNotes(notes);
		}
	}

	/**
	 * 取现格提示
	 * 
	 * @return String
	 */
	public String getTip() {
		return independentCell == null ? srcCell.getTip(this) : independentCell.getTip(this);
	}

	/**
	 * 设置现格提示
	 * 
	 * @param tip String
	 */
	public void setTip(String tip) {
		if (independentCell == null) {
			srcCell.setTip(tip);
		} else {
			independentCell.setTip(tip);
		}
	}

	/**
	 * 取现格超链接地址
	 * 
	 * @return String
	 */
	public String getHyperlink() {
		return independentCell == null ? srcCell.getHyperlink(this) : independentCell.getHyperlink(this);
	}

	/**
	 * 设置现格超链接地址
	 * 
	 * @param link String
	 */
	public void setHyperlink(String link) {
		if (independentCell == null) {
			srcCell.setHyperlink(link);
		} else {
			independentCell.setHyperlink(link);
		}
	}

	/**
	 * 取现格是否可见
	 * 
	 * @return boolean
	 */
	public boolean isVisible() {
		return independentCell == null ? srcCell.isVisible(this) : independentCell.isVisible(this);
	}

	/**
	 * 设置现格是否可见
	 * 
	 * @param b boolean
	 */
	public void setVisible(boolean b) {
		if (independentCell == null) {
			srcCell.setVisible(b);
		} else {
			independentCell.setVisible(b);
		}
	}

	/**
	* 取得是否加粗显示
	* 
	* @return boolean
	 */
	public boolean isBold() {
		return independentCell == null ? srcCell.isBold(this) : independentCell.isBold(this);
	}

	/**
	 * 设置是否加粗
	 * 
	 * @param b boolean
	 */
	public void setBold(boolean b) {
		if (independentCell == null) {
			srcCell.setBold(b);
		} else {
			independentCell.setBold(b);
		}
	}

	/**
	 * 取得是否倾斜显示
	 * 
	 * @return boolean
	 */
	public boolean isItalic() {
		return independentCell == null ? srcCell.isItalic(this) : independentCell.isItalic(this);
	}

	/**
	 * 设置是否倾斜显示
	 * 
	 * @param b boolean
	 */
	public void setItalic(boolean b) {
		if (independentCell == null) {
			srcCell.setItalic(b);
		} else {
			independentCell.setItalic(b);
		}
	}

	/**
	 * 取得是否下滑线显示
	 * 
	 * @return boolean
	 */
	public boolean isUnderline() {
		return independentCell == null ? srcCell.isUnderline(this) : independentCell.isUnderline(this);
	}

	/**
	 * 设置是否下滑线显示
	 * 
	 * @param b boolean
	 */
	public void setUnderline(boolean b) {
		if (independentCell == null) {
			srcCell.setUnderline(b);
		} else {
			independentCell.setUnderline(b);
		}
	}

	/**
	 * 取最大输入限制长度
	 * 
	 * @return int
	 */
	public int getLimit() {
		return independentCell == null ? srcCell.getLimit() : independentCell.getLimit();
	}

	/**
	 * 设置最大输入限制长度
	 * 
	 * @param len int
	 */
	public void setLimit(int len) {
		if (independentCell == null) {
			srcCell.setLimit(len);
		} else {
			independentCell.setLimit(len);
		}
	}

	/**
	 * 取单元格类型对象
	 * 
	 * @return IRecord
	 */
	public IRecord getTypeObject() {
		return independentCell == null ? srcCell.getTypeObject() : independentCell.getTypeObject();
	}

	/**
	 * 设置单元格类型对象
	 * 
	 * @param obj
	 */
	public void setTypeObject(IRecord obj) {
		if (independentCell == null) {
			srcCell.setTypeObject(obj);
		} else {
			independentCell.setTypeObject(obj);
		}
	}

	/**
	 * 取单元格的图表配置
	 * 
	 * @return CellGraphConfig
	 */
	public CellGraphConfig getCellGraphConfig() {
		return independentCell == null ? srcCell.getCellGraphConfig() : independentCell.getCellGraphConfig();
	}

	/**
	 * 设置单元格的图表配置
	 * 
	 * @param graphConfig CellGraphConfig
	 */
	public void setCellGraphConfig(CellGraphConfig graphConfig) {
		if (independentCell == null) {
			srcCell.setCellGraphConfig(graphConfig);
		} else {
			independentCell.setCellGraphConfig(graphConfig);
		}
	}

	/**
	 * 是否自动换行
	 */
	public boolean isTextWrap() {
		return independentCell == null ? srcCell.isTextWrap() : independentCell.isTextWrap();
	}

	/**
	 * 设置是否自动换行
	 * 
	 * @param b
	 */
	public void setTextWrap(boolean b) {
		if (independentCell == null) {
			srcCell.setTextWrap(b);
		} else {
			independentCell.setTextWrap(b);
		}
	}

	/**
	 * 是否分页打印时在当前页打印
	 * 
	 * @return boolean
	 */
	public boolean isSplitted() {
		return independentCell == null ? srcCell.isSplitted() : independentCell.isSplitted();
	}

	/**
	 * 设置是否分页打印时在当前页打印
	 * 
	 * @param b boolean
	 */
	public void setSplitted(boolean b) {
		if (independentCell == null) {
			srcCell.setSplitted(b);
		} else {
			independentCell.setSplitted(b);
		}
	}

	/**
	 * 取导出时的模式
	 * 
	 * @return byte
	 */
	public byte getExportMode() {
		return independentCell == null ? srcCell.getExportMode() : independentCell.getExportMode();
	}

	/**
	 * 设置导出时的模式
	 * 
	 * @param mode byte
	 */
	public void setExportMode(byte mode) {
		if (independentCell == null) {
			srcCell.setExportMode(mode);
		} else {
			independentCell.setExportMode(mode);
		}
	}

	/**
	 * 取单元格的自适应模式
	 */
	public byte getAdjustSizeMode() {
		return independentCell == null ? srcCell.getAdjustSizeMode() : independentCell.getAdjustSizeMode();
	}

	/**
	 * 设置单元格的自适应模式
	 */
	public void setAdjustSizeMode(byte mode) {
		if (independentCell == null) {
			srcCell.setAdjustSizeMode(mode);
		} else {
			independentCell.setAdjustSizeMode(mode);
		}
	}

	/**
	 * 取单元格的水平对齐模式
	 */
	public byte getHAlign() {
		return independentCell == null ? srcCell.getHAlign() : independentCell.getHAlign();
	}

	/**
	 * 设置单元格的水平对齐模式
	 */
	public void setHAlign(byte hAlign) {
		if (independentCell == null) {
			srcCell.setHAlign(hAlign);
		} else {
			independentCell.setHAlign(hAlign);
		}
	}

	/**
	 * 取单元格的垂直对齐模式
	 */
	public byte getVAlign() {
		return independentCell == null ? srcCell.getVAlign() : independentCell.getVAlign();
	}

	/**
	 * 设置单元格的垂直对齐模式
	 */
	public void setVAlign(byte vAlign) {
		if (independentCell == null) {
			srcCell.setVAlign(vAlign);
		} else {
			independentCell.setVAlign(vAlign);
		}
	}

	/*
	 * 单元格边框属性方法
	 */
	// 获取单元格对角斜线的类型
	public byte getDiagonalStyle() {
		// The border getters and setters from here on follow the same two-way delegation as
		// getType and setType.
		return independentCell == null ? srcCell.getDiagonalStyle() : independentCell.getDiagonalStyle();
	}

	// 设置单元格对角斜线的类型
	public void setDiagonalStyle(byte style) {
		if (independentCell == null) {
			srcCell.setDiagonalStyle(style);
		} else {
			independentCell.setDiagonalStyle(style);
		}
	}

	// 获取单元格对角斜线的颜色
	public int getDiagonalColor() {
		return independentCell == null ? srcCell.getDiagonalColor() : independentCell.getDiagonalColor();
	}

	// 设置单元格对角斜线的颜色
	public void setDiagonalColor(int color) {
		if (independentCell == null) {
			srcCell.setDiagonalColor(color);
		} else {
			independentCell.setDiagonalColor(color);
		}
	}

	// 获取单元格对角斜线的宽度
	public float getDiagonalWidth() {
		return independentCell == null ? srcCell.getDiagonalWidth() : independentCell.getDiagonalWidth();
	}

	// 设置单元格对角斜线的宽度
	public void setDiagonalWidth(float w) {
		if (independentCell == null) {
			srcCell.setDiagonalWidth(w);
		} else {
			independentCell.setDiagonalWidth(w);
		}
	}

	// 获取单元格左边线的类型
	public byte getLBStyle() {
		return independentCell == null ? srcCell.getLBStyle() : independentCell.getLBStyle();
	}

	// 设置单元格左边线的类型
	public void setLBStyle(byte style) {
		if (independentCell == null) {
			srcCell.setLBStyle(style);
		} else {
			independentCell.setLBStyle(style);
		}
	}

	// 获取单元格左边线的颜色
	public int getLBColor() {
		return independentCell == null ? srcCell.getLBColor() : independentCell.getLBColor();
	}

	// 设置单元格左边线的颜色
	public void setLBColor(int color) {
		if (independentCell == null) {
			srcCell.setLBColor(color);
		} else {
			independentCell.setLBColor(color);
		}
	}

	// 获取单元格左边线的宽度
	public float getLBWidth() {
		return independentCell == null ? srcCell.getLBWidth() : independentCell.getLBWidth();
	}

	// 设置单元格左边线的宽度
	public void setLBWidth(float w) {
		if (independentCell == null) {
			srcCell.setLBWidth(w);
		} else {
			independentCell.setLBWidth(w);
		}
	}

	// 获取单元格右边线的类型
	public byte getRBStyle() {
		return independentCell == null ? srcCell.getRBStyle() : independentCell.getRBStyle();
	}

	// 设置单元格右边线的类型
	public void setRBStyle(byte style) {
		if (independentCell == null) {
			srcCell.setRBStyle(style);
		} else {
			independentCell.setRBStyle(style);
		}
	}

	// 获取单元格右边线的颜色
	public int getRBColor() {
		return independentCell == null ? srcCell.getRBColor() : independentCell.getRBColor();
	}

	// 设置单元格右边线的颜色
	public void setRBColor(int color) {
		if (independentCell == null) {
			srcCell.setRBColor(color);
		} else {
			independentCell.setRBColor(color);
		}
	}

	// 获取单元格右边线的宽度
	public float getRBWidth() {
		return independentCell == null ? srcCell.getRBWidth() : independentCell.getRBWidth();
	}

	// 设置单元格右边线的宽度
	public void setRBWidth(float w) {
		if (independentCell == null) {
			srcCell.setRBWidth(w);
		} else {
			independentCell.setRBWidth(w);
		}
	}

	// 获取单元格上边线的类型
	public byte getTBStyle() {
		return independentCell == null ? srcCell.getTBStyle() : independentCell.getTBStyle();
	}

	// 设置单元格上边线的类型
	public void setTBStyle(byte style) {
		if (independentCell == null) {
			srcCell.setTBStyle(style);
		} else {
			independentCell.setTBStyle(style);
		}
	}

	// 获取单元格上边线的颜色
	public int getTBColor() {
		return independentCell == null ? srcCell.getTBColor() : independentCell.getTBColor();
	}

	// 设置单元格上边线的颜色
	public void setTBColor(int color) {
		if (independentCell == null) {
			srcCell.setTBColor(color);
		} else {
			independentCell.setTBColor(color);
		}
	}

	// 获取单元格上边线的宽度
	public float getTBWidth() {
		return independentCell == null ? srcCell.getTBWidth() : independentCell.getTBWidth();
	}

	// 设置单元格上边线的宽度
	public void setTBWidth(float w) {
		if (independentCell == null) {
			srcCell.setTBWidth(w);
		} else {
			independentCell.setTBWidth(w);
		}
	}

	// 获取单元格下边线的类型
	public byte getBBStyle() {
		return independentCell == null ? srcCell.getBBStyle() : independentCell.getBBStyle();
	}

	// 设置单元格下边线的类型
	public void setBBStyle(byte style) {
		if (independentCell == null) {
			srcCell.setBBStyle(style);
		} else {
			independentCell.setBBStyle(style);
		}
	}

	// 获取单元格下边线的颜色
	public int getBBColor() {
		return independentCell == null ? srcCell.getBBColor() : independentCell.getBBColor();
	}

	// 设置单元格下边线的颜色
	public void setBBColor(int color) {
		if (independentCell == null) {
			srcCell.setBBColor(color);
		} else {
			independentCell.setBBColor(color);
		}
	}

	// 获取单元格下边线的宽度
	public float getBBWidth() {
		return independentCell == null ? srcCell.getBBWidth() : independentCell.getBBWidth();
	}

	// 设置单元格下边线的宽度
	public void setBBWidth(float w) {
		if (independentCell == null) {
			srcCell.setBBWidth(w);
		} else {
			independentCell.setBBWidth(w);
		}
	}

	/**
	 * 是否可编辑
	 * 
	 * @return byte
	 */
	public byte getEditable() {
		return independentCell == null ? srcCell.getEditable() : independentCell.getEditable();
	}

	/**
	 * 设置是否可编辑
	 * 
	 * @param b
	 */
	public void setEditable(byte b) {
		if (independentCell == null) {
			srcCell.setEditable(b);
		} else {
			independentCell.setEditable(b);
		}
	}

	/**
	 * 是否生成焦点格
	 * 
	 * @return byte
	 */
	public byte getFocusable() {
		return independentCell == null ? srcCell.getFocusable() : independentCell.getFocusable();
	}

	/**
	 * 设置是否生成焦点格
	 * 
	 * @param b
	 */
	public void setFocusable(byte b) {
		if (independentCell == null) {
			srcCell.setFocusable(b);
		} else {
			independentCell.setFocusable(b);
		}
	}

	/**
	 * 取得是否把空对象当作NULL值
	 * 
	 * @return boolean
	 */
	public boolean isEmptyIsNull() {
		return independentCell == null ? srcCell.isEmptyIsNull() : independentCell.isEmptyIsNull();
	}

	/**
	 * 设置是否把空对象当作NULL值
	 * 
	 * @param b boolean
	 */
	public void setEmptyIsNull(boolean b) {
		if (independentCell == null) {
			srcCell.setEmptyIsNull(b);
		} else {
			independentCell.setEmptyIsNull(b);
		}
	}

	/**
	 * 取现格是否必须输入
	 * 
	 * @return boolean
	 */
	public boolean isRequired() {
		return independentCell == null ? srcCell.isRequired() : independentCell.isRequired();
	}

	/**
	 * 设置现格是否必须输入
	 * 
	 * @param b
	 */
	public void setRequired(boolean b) {
		if (independentCell == null) {
			srcCell.setRequired(b);
		} else {
			independentCell.setRequired(b);
		}
	}

	/**
	 * 取现格编辑框展现的扩展样式
	 */
	public EditStyle getEditStyle() {
		return independentCell == null ? srcCell.getEditStyle() : independentCell.getEditStyle();
	}

	/**
	 * 设置现格编辑框展现的扩展样式
	 */
	public void setEditStyle(EditStyle es) {
		if (independentCell == null) {
			srcCell.setEditStyle(es);
		} else {
			independentCell.setEditStyle(es);
		}
	}

	/**
	 * 取现格式的风格名
	 * 
	 * @return String
	 */
	public String getStyleName() {
		return independentCell == null ? srcCell.getStyleName() : independentCell.getStyleName();
	}

	/**
	 * 设置现格式的风格名
	 * 
	 * @param name
	 */
	public void setStyleName(String name) {
		if (independentCell == null) {
			srcCell.setStyleName(name);
		} else {
			independentCell.setStyleName(name);
		}
	}

	/**
	 * 取现格超链接的目标窗口
	 * 
	 * @return String
	 */
	public String getHyperlinkWindow() {
		return independentCell == null ? srcCell.getHyperlinkWindow() : independentCell.getHyperlinkWindow();
	}

	/**
	 * 设置现格超链接的目标窗口
	 * 
	 * @param window
	 */
	public void setHyperlinkWindow(String window) {
		if (independentCell == null) {
			srcCell.setHyperlinkWindow(window);
		} else {
			independentCell.setHyperlinkWindow(window);
		}
	}

	/**
	 * 取现格绑定的变量名
	 * 
	 * @return String
	 */
	public String getVarName() {
		return independentCell == null ? srcCell.getVarName() : independentCell.getVarName();
	}

	/**
	 * 设置现格绑定的变量名
	 * 
	 * @param name
	 */
	public void setVarName(String name) {
		if (independentCell == null) {
			srcCell.setVarName(name);
		} else {
			independentCell.setVarName(name);
		}
	}

	/**
	 * 取现格Html单元格事件
	 * 
	 * @return String
	 */
	public String getHTMLEvent() {
		return independentCell == null ? srcCell.getHTMLEvent() : independentCell.getHTMLEvent();
	}

	/**
	 * 设置现格的Html单元格事件
	 * 
	 * @param event
	 */
	public void setHTMLEvent(String event) {
		if (independentCell == null) {
			srcCell.setHTMLEvent(event);
		} else {
			independentCell.setHTMLEvent(event);
		}
	}

	/**
	 * 取得有效性表达式
	 * 
	 * @return String
	 */
	public String getValidity() {
		// Expression properties are stored in source names and rewritten into calc names relative
		// to this cell by convertCalcExp; a null stored text gives null.
		return independentCell == null ? convertCalcExp(srcCell.getValidity())
				: convertCalcExp(independentCell.getValidity());
	}

	/**
	 * 设置有效性表达式
	 * 
	 * @param exp String 供校验使用的有效性表达式
	 */
	public void setValidity(String exp) {
		// Each expression setter converts calc names to source names before storing. Unlike
		// setExpString, these setters make no privilege check and trigger no recalculation.
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setValidity(exp);
		} else {
			independentCell.setValidity(exp);
		}
	}

	/**
	 * 取得打印格式表达式
	 * 
	 * @return String
	 */
	public String getFormatExp() {
		return independentCell == null ? convertCalcExp(srcCell.getFormatExp())
				: convertCalcExp(independentCell.getFormatExp());
	}

	/**
	 * 设置打印格式表达式
	 * 
	 * @param exp String 供展现使用的打印格式表达式
	 */
	public void setFormatExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setFormatExp(exp);
		} else {
			independentCell.setFormatExp(exp);
		}
	}

	/**
	 * 取得缩近字符数表达式
	 * 
	 * @return String
	 */
	public String getIndentExp() {
		return independentCell == null ? convertCalcExp(srcCell.getIndentExp())
				: convertCalcExp(independentCell.getIndentExp());
	}

	/**
	 * 设置缩近字符数表达式
	 * 
	 * @param exp String 供展现使用的缩进字符数表达式
	 */
	public void setIndentExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setIndentExp(exp);
		} else {
			independentCell.setIndentExp(exp);
		}
	}

	/**
	 * 取得是否可见表达式
	 * 
	 * @return String
	 */
	public String getVisibleExp() {
		return independentCell == null ? convertCalcExp(srcCell.getVisibleExp())
				: convertCalcExp(independentCell.getVisibleExp());
	}

	/**
	 * 设置是否可见表达式
	 * 
	 * @param exp String
	 */
	public void setVisibleExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setVisibleExp(exp);
		} else {
			independentCell.setVisibleExp(exp);
		}
	}

	/**
	 * 取得是否加粗显示表达式
	 * 
	 * @return String
	 */
	public String getBoldExp() {
		return independentCell == null ? convertCalcExp(srcCell.getBoldExp())
				: convertCalcExp(independentCell.getBoldExp());
	}

	/**
	 * 设置是否加粗显示表达式
	 * 
	 * @param exp
	 */
	public void setBoldExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setBoldExp(exp);
		} else {
			independentCell.setBoldExp(exp);
		}
	}

	/**
	 * 取得是否倾斜显示表达式
	 * 
	 * @return String
	 */
	public String getItalicExp() {
		return independentCell == null ? convertCalcExp(srcCell.getItalicExp())
				: convertCalcExp(independentCell.getItalicExp());
	}

	/**
	 * 设置是否倾斜显示表达式
	 * 
	 * @param exp
	 */
	public void setItalicExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setItalicExp(exp);
		} else {
			independentCell.setItalicExp(exp);
		}
	}

	/**
	 * 是否有下划线表达式
	 * 
	 * @return String
	 */
	public String getUnderlineExp() {
		return independentCell == null ? convertCalcExp(srcCell.getUnderlineExp())
				: convertCalcExp(independentCell.getUnderlineExp());
	}

	/**
	 * 设置是否有下划线表达式
	 * 
	 * @param exp
	 */
	public void setUnderlineExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setUnderlineExp(exp);
		} else {
			independentCell.setUnderlineExp(exp);
		}
	}

	/**
	 * 取得前景色表达式
	 * 
	 * @return String
	 */
	public String getForeColorExp() {
		return independentCell == null ? convertCalcExp(srcCell.getForeColorExp())
				: convertCalcExp(independentCell.getForeColorExp());
	}

	/**
	 * 设置前景色表达式
	 * 
	 * @param exp
	 */
	public void setForeColorExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setForeColorExp(exp);
		} else {
			independentCell.setForeColorExp(exp);
		}
	}

	/**
	 * 取得背景色表达式
	 * 
	 * @return String
	 */
	public String getBackColorExp() {
		return independentCell == null ? convertCalcExp(srcCell.getBackColorExp())
				: convertCalcExp(independentCell.getBackColorExp());
	}

	/**
	 * 设置背景色表达式
	 * 
	 * @param exp
	 */
	public void setBackColorExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setBackColorExp(exp);
		} else {
			independentCell.setBackColorExp(exp);
		}
	}

	/**
	 * 取得字体表达式
	 * 
	 * @return String
	 */
	public String getFontNameExp() {
		return independentCell == null ? convertCalcExp(srcCell.getFontNameExp())
				: convertCalcExp(independentCell.getFontNameExp());
	}

	/**
	 * 设置字体表达式
	 * 
	 * @param exp
	 */
	public void setFontNameExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setFontNameExp(exp);
		} else {
			independentCell.setFontNameExp(exp);
		}
	}

	/**
	 * 取得字体大小表达式
	 * 
	 * @return String
	 */
	public String getFontSizeExp() {
		return independentCell == null ? convertCalcExp(srcCell.getFontSizeExp())
				: convertCalcExp(independentCell.getFontSizeExp());
	}

	/**
	 * 设置字体大小表达式
	 * 
	 * @param exp
	 */
	public void setFontSizeExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setFontSizeExp(exp);
		} else {
			independentCell.setFontSizeExp(exp);
		}
	}

	/**
	 * 取得现格提示表达式
	 * 
	 * @return String
	 */
	public String getTipExp() {
		return independentCell == null ? convertCalcExp(srcCell.getTipExp())
				: convertCalcExp(independentCell.getTipExp());
	}

	/**
	 * 设置现格提示表达式
	 * 
	 * @param exp
	 */
	public void setTipExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setTipExp(exp);
		} else {
			independentCell.setTipExp(exp);
		}
	}

	/**
	 * 取得超链接地址表达式
	 * 
	 * @return String
	 */
	public String getLinkExp() {
		return independentCell == null ? convertCalcExp(srcCell.getLinkExp())
				: convertCalcExp(independentCell.getLinkExp());
	}

	/**
	 * 设置超链接地址表达式
	 * 
	 * @param exp
	 */
	public void setLinkExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (independentCell == null) {
			srcCell.setLinkExp(exp);
		} else {
			independentCell.setLinkExp(exp);
		}
	}

	/**
	 * 取单元格的码表
	 * 
	 * @return String
	 */
	public String getCodeTable() {
		return independentCell == null ? srcCell.getCodeTable() : independentCell.getCodeTable();
	}

	/**
	 * 设置单元格的码表
	 * 
	 * @param str String
	 */
	public void setCodeTable(String str) {
		if (independentCell == null) {
			srcCell.setCodeTable(str);
		} else {
			independentCell.setCodeTable(str);
		}
	}

	/**
	 * 取得Cell样式
	 * 
	 * @return CellStyle
	 */
	public CellStyle createCellStyleFormCell() {
		// Builds the style object from the effective cell: the independent copy when present, the
		// source cell otherwise.
		return independentCell == null ? srcCell.createCellStyleFormCell() : independentCell.createCellStyleFormCell();
	}

	/**
	 * 设置Cell样式
	 * 
	 * @param style <br>
	 *              该函数取得CellStyle的样式属性，设置到Cell
	 */
	public void setCellStyleToCell(CellStyle style) {
		if (independentCell == null) {
			srcCell.setCellStyleToCell(style);
		} else {
			independentCell.setCellStyleToCell(style);
		}
	}

	/**
	 * 是否主单元格，即合并格中左上角的单元格
	 * 
	 * @return boolean
	 */
	public boolean isMainCell() {
		// Main-cell status lives on the source cell only, even when an independent copy exists.
		return srcCell.isMainCell();
	}

	/**
	 * 设置现格的主现格标记
	 * 
	 * @param b boolean true表示是主单元格，否则不是
	 */
	public void setMainCell(boolean b) {
		// Changes the main-cell status for every calc cell that shares this source.
		srcCell.setMainCell(b);
	}

	/**
	 * 把单元格转化成字符串
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		// The text is the calc cell id built from this cell's row and the source column.
		return getCellId();
	}

	public byte getDataType() {
		// The data type chosen here decides how setValue parses strings.
		return independentCell == null ? srcCell.getDataType() : independentCell.getDataType();
	}

	public void setDataType(byte type) {
		if (independentCell == null) {
			srcCell.setDataType(type);
		} else {
			independentCell.setDataType(type);
		}
	}
}
