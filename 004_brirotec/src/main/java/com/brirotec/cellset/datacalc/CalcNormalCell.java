/*
 * Represents one cell of a calculated cell set by pairing a shared source NormalCell with this
 * cell's own row, a cached value and a bit-flag state, plus an optional private NormalCell
 * (selfCell) that overrides the source. Almost every property read and write goes to selfCell when
 * it exists and to srcCell otherwise, so an edit on a cell without its own copy reaches every calc
 * cell sharing that source. Values are computed lazily: getValue calls calculate, which evaluates
 * the expression in the cell set's context, sets the cell set's current cell and pushes onto a
 * shared reference stack to catch circular references. Expression strings are kept in source
 * coordinates, with row offsets added by dispExpToCalcExp and resolved again by calcExpToDispExp
 * for display. Three serialization pairs exist (writeExternal/readExternal, serialize/fillRecord,
 * write/read), and each reader must consume fields in the order its writer produced them.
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
	private static final long serialVersionUID = 67239970L;

	/**
	 * Bits in state, set and cleared independently: STATE_CALCULATED means calcVal is current,
	 * STATE_ERROR means the last evaluation failed, and STATE_VALPREFIX records that the value was
	 * typed with a leading single quote.
	 */
	private final static int STATE_CALCULATED = 1; 
	private final static int STATE_ERROR = 2;
	private final static int STATE_VALPREFIX = 0x01000000;  

	/**
	 * Template cell this calc cell was expanded from; several calc cells in the same column can
	 * hold the same object, so any write routed here reaches all of them.
	 */
	private NormalCell srcCell; 
	/**
	 * Row of this cell inside the calculated cell set; the column is not stored and always comes
	 * from srcCell.
	 */
	private int row;
	 
	/**
	 * Cached result of the last evaluation or assignment; getValue(false) returns it even when the
	 * calculated bit is clear.
	 */
	private Object calcVal;
	
 	/**
 	 * Private copy of the cell definition, present only after setIndependentCell(true) or a
 	 * copy/read that supplies one; when non-null it takes precedence over srcCell for expression,
 	 * type and style.
 	 */
 	private NormalCell selfCell; 
	private int state;  
	
	/**
	 * Leaves every field null or zero; most methods dereference srcCell, so readExternal, set or
	 * setSourceCell must run before other use.
	 */
	public CalcNormalCell() {
	}

	/**
	 * Starts at the source row; expansion can move it later through setRow.
	 */
	public CalcNormalCell(NormalCell cell) {
		srcCell = cell;
		row = cell.getRow();
	}

	public CalcNormalCell(CalcNormalCell cell) {
		set(cell);
	}

	/**
	 * Shares the srcCell reference and the calcVal object with the other cell; for selfCell it
	 * reuses this cell's own object through NormalCell.set when both sides have one, builds a new
	 * NormalCell when only the other side has one, and drops it when the other side has none.
	 */
	public void set(CalcNormalCell cell) {
		srcCell = cell.srcCell;
		row = cell.row;
		calcVal = cell.calcVal;

		if (selfCell == null) {
			if (cell.selfCell != null) {
				selfCell = new NormalCell(cell.selfCell);
			}
		} else {
			if (cell.selfCell != null) {
				selfCell.set(cell.selfCell);
			} else {
				selfCell = null;
			}
		}

		state = cell.state;
	}

	/**
	 * With isSet true the other cell's source is copied into the existing srcCell object instead
	 * of repointing, which requires srcCell to be non-null and changes every calc cell that shares
	 * that source; the remaining fields follow the same rules as set(CalcNormalCell).
	 */
	public void set(CalcNormalCell cell, boolean isSet) {
		if (isSet) {
			srcCell.set(cell.srcCell);
		} else {
			srcCell = cell.srcCell;
		}

		row = cell.row;
		calcVal = cell.calcVal;

		if (selfCell == null) {
			if (cell.selfCell != null) {
				selfCell = new NormalCell(cell.selfCell);
			}
		} else {
			if (cell.selfCell != null) {
				selfCell.set(cell.selfCell);
			} else {
				selfCell = null;
			}
		}

		state = cell.state;
	}

	/**
	 * Goes through the copy constructor, so the clone shares srcCell with this cell.
	 */
	public Object deepClone() {
		return new CalcNormalCell(this);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// The leading version byte is read back and ignored by readExternal; fields after it must
		// stay in this order.
		out.writeByte(1); // version

		out.writeObject(srcCell);
		out.writeInt(row);
		
		out.writeObject(calcVal);

		out.writeObject(selfCell);

		out.writeInt(state);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte(); // version

		srcCell = (NormalCell)in.readObject();
		row = in.readInt();
		
		calcVal = in.readObject();

		selfCell = (NormalCell)in.readObject();

		state = in.readInt();
	}
	
	/**
	 * Compact form that leaves out srcCell; a cell rebuilt by fillRecord has no source until
	 * setSourceCell is called, and calcVal is written with the extra true flag on both sides.
	 */
	public byte[] serialize() throws IOException {
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		out.writeInt(row);
		out.writeObject(calcVal, true);
		out.writeRecord(selfCell);
		out.writeInt(state);
		return out.toByteArray();
	}
	
	/**
	 * Reads row, value, selfCell and state in exactly the order serialize wrote them.
	 */
	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
		row = in.readInt();
		calcVal = in.readObject(true);
		selfCell = (NormalCell)in.readRecord(new NormalCell());
		state = in.readInt();
	}

	/**
	 * Writes state and value first, then selfCell nested as its own byte record, or a null byte
	 * array when there is no private copy.
	 */
	public void write(ObjectWriter out) throws IOException {
		out.writeInt(state);
		out.writeObject(calcVal);
		byte []bts = null;
		if (selfCell != null) {
			ByteArrayOutputRecord bout = new ByteArrayOutputRecord();
			bout.writeRecord(selfCell);
			bts = bout.toByteArray();
		}

		out.writeBytes(bts);
	}
	
	public void read(ObjectReader in) throws IOException, ClassNotFoundException {
		state = in.readInt();
		calcVal = in.readObject();
		
		// A null byte array leaves the current selfCell as it is rather than clearing it.
		byte []bts = in.readByteArray();
		if (bts != null) {
			ByteArrayInputRecord bin = new ByteArrayInputRecord(bts);
			selfCell = (NormalCell)bin.readRecord(new NormalCell());
		}
	}

	public NormalCell getSourceCell() {
		return srcCell;
	}

	/**
	 * An existing private copy is pointed at the new source's cell set too, so both cells keep
	 * working against the same grid.
	 */
	public void setSourceCell(NormalCell srcCell) {
		this.srcCell = srcCell;
		if (selfCell != null) {
			selfCell.setCellSet(srcCell.getCellSet());
		}
	}

	/**
	 * Differs from getRow: this is the template row, while getRow is the expanded row in the
	 * calculated set.
	 */
	public int getSourceRow() {
		return srcCell.getRow();
	}

	NormalCell getSelfCell() {
		return selfCell;
	}
	
	/**
	 * Asks whichever cell supplies the expression, so an independent copy can be linkage or not
	 * regardless of its source.
	 */
	public boolean isLinkageCalc() {
		if (selfCell == null) {
			return srcCell.isLinkage();
		} else {
			return selfCell.isLinkage();
		}
	}

	/**
	 * The calc/error/prefix getters and setters below each touch only their own bit, so for
	 * example clearing the error bit keeps the calculated bit.
	 */
	public boolean isCalculated() {
		if ((state & STATE_CALCULATED) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setCalculated(boolean set) {
		if (set) {
			state |= STATE_CALCULATED;
		} else {
			state &= ~STATE_CALCULATED;
		}
	}

	public boolean isError() {
		if ((state & STATE_ERROR) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setError(boolean set) {
		if (set) {
			state |= STATE_ERROR;
		} else {
			state &= ~STATE_ERROR;
		}
	}

	public boolean isHaveValPrefix() {
		if ((state & STATE_VALPREFIX) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setHaveValPrefix(boolean set) {
		if (set) {
			state |= STATE_VALPREFIX;
		} else {
			state &= ~STATE_VALPREFIX;
		}
	}

	/**
	 * Enabling seeds the copy from srcCell so the cell starts with the source's settings, and a
	 * second enable keeps the existing copy; disabling throws the copy away and the cell falls
	 * back to the shared source.
	 */
	public void setIndependentCell(boolean set) {
		if (set) {
			if (selfCell == null) {
				selfCell = new NormalCell(srcCell);
			}
		} else {
			selfCell = null;
		}
	}

	public boolean isIndependentCell() {
		if (selfCell != null) {
			return true;
		} else {
			return false;
		}
	}

	public NormalCell getIndependentCell() {
		return selfCell;
	}

	/**
	 * Returns at once when the cached value is current; without an expression the source's default
	 * value becomes the value even for an independent cell.
	 */
	public void calculate() {
		if (isCalculated()) {
			return;
		}

		Expression exp = getExpression();
		if (exp == null) {
			calcVal = srcCell.getDefValue();
		} else {
			// 记录当前递归链
			CalcCellSet ccs = getCalcCellSet();
			// The cell set keeps one stack of the cells being evaluated; finding this cell already
			// on it means its evaluation led back to itself, for example A1 needs B2 which needs
			// A1, giving the path A1--B2--A1 in the thrown message.
			LinkedList<INormalCell> refStack = ccs.getRefStack();
			if (refStack.contains(this)) {
				String circle = "";
				Iterator<INormalCell> itr = refStack.iterator();
				while (itr.hasNext()) {
					INormalCell cell = itr.next();
					circle += cell.getCellId() + "--";
				}
				circle += getCellId();
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("cellset.cell") + circle + mm.getMessage("cellset.circleRef"));
			}

			// Keeps the previous current cell so nested evaluations triggered by references can
			// hand control back correctly.
			Context ctx = ccs.getContext();
			INormalCell oldCur = ccs.getCurrent();
			try {
				// Pushing onto the stack and setting the current cell before evaluating lets inner
				// references see this cell; the finally block pops and restores even on failure,
				// otherwise the stack would keep a stale entry and later evaluations would report
				// false cycles.
				refStack.addLast(this);
				ccs.setCurrent(this);
				calcVal = exp.calculate(ctx);
			} catch (RQException re) {
				// The message gains this cell's id as a prefix; the calculated bit stays clear, so
				// the next getValue tries the evaluation again.
				setHomeCellError(true); // 批量计算的才设置问题单元格标记
				MessageManager mm = EngineMessage.get();
				re.setMessage(mm.getMessage("error.cell", getCellId()) + re.getMessage());
				throw re;
			} finally {
				refStack.removeLast();
				ccs.setCurrent((CalcNormalCell)oldCur);
			}
		}

		// Reached only after a successful evaluation or the default-value path.
		setCalculated(true);
	}
	
	/**
	 * An independent cell marks only itself; otherwise the mark goes to every calc cell in the
	 * source column that shares this srcCell and has no private copy, because they all run the
	 * same failing expression.
	 */
	private void setHomeCellError(boolean set) { // 若是批量计算的单元格计算出错也要打出出错标记
		if (isIndependentCell()) { // 独立公式单元格
			setError(set);
		} else {
			NormalCell srcCell = this.srcCell;
			int col = srcCell.getCol();
			CalcCellSet ccs = srcCell.getCalcCellSet();
			int rowCount = ccs.getRowCount();
			for (int r = 1; r <= rowCount; ++r) {
				CalcNormalCell cell = ccs.getCalcCell(r, col);
				if (cell.srcCell == srcCell) {
					if (!cell.isIndependentCell()) { // 独立公式单元格不用设置
						cell.setError(set);
					}
				}
			}
		}
	}

	/**
	 * Evaluates any given expression as if it stood in this cell, without caching, cycle checks or
	 * flag changes; a null expression returns null, and the previous current cell is restored
	 * afterwards.
	 */
	public Object calculate(Expression exp) {
		if (exp == null) {
			return null;
		}

		CalcCellSet ccs = getCalcCellSet();
		Context ctx = ccs.getContext();
		INormalCell oldCur = ccs.getCurrent();
		try {
			ccs.setCurrent(this);
			return exp.calculate(ctx);
		} finally {
			ccs.setCurrent((CalcNormalCell)oldCur);
		}
	}

	/**
	 * Only linkage cells are cleared so that the next getValue recomputes them; other cells keep
	 * values set directly or computed earlier.
	 */
	public void reset() {
		if (isLinkageCalc()) {
			calcVal = null;
			setCalculated(false);
			setError(false);
		}
	}

	public int getRow() {
		return row;
	}
	
	public void setRow(int r) {
		row = r;
	}
	
	public int getCol() {
		return srcCell.getCol();
	}
	
	public void setCol(int c) {
		srcCell.setCol(c);
	}
	
	/**
	 * Combines the expanded row with the source column, e.g. row 7 in source column B gives the id
	 * for B7.
	 */
	public String getCellId() {
		return CellLocation.getCellId(row, getCol());
	}
	
	public ICellSet getCellSet() {
		return srcCell.getCalcCellSet();
	}
	
	public CalcCellSet getCalcCellSet() {
		return srcCell.getCalcCellSet();
	}
	
	/**
	 * Refused with an exception whenever the current privilege is nonzero; otherwise both the
	 * source and any private copy are moved to the given set.
	 */
	public void setCellSet(ICellSet cs) {
		CalcCellSet ccs = getCalcCellSet();
		if (ccs != null && ccs.getCurrentPrivilege() != 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("cellset.executeOnly"));
		}
		
		srcCell.setCalcCellSet((CalcCellSet)cs);
		if (selfCell != null) {
			selfCell.setCalcCellSet((CalcCellSet)cs);
		}
	}
	
	private Expression getExpression() {
		if (selfCell == null) {
			return srcCell.getExpression();
		} else {
			return selfCell.getExpression();
		}
	}
	
	/**
	 * Reading the value here triggers calculation; a DBObject gives 1, a FileObject gives 2 and
	 * any other value gives 101, while a null value falls back to the expression's own value type,
	 * or 101 when there is no expression.
	 */
	public byte calcExpValueType(Context ctx) {
		Object val = getValue();
		if (val == null) {
			Expression exp = getExpression();
			return exp == null ? (byte)101 : exp.getExpValueType(ctx);
		}
		
		if (val instanceof DBObject) {
			return 1;
		} else if (val instanceof FileObject) {
			return 2;
		} else {
			return 101;
		}
	}
	
	/**
	 * Row part of a reference: ASCII digits only.
	 */
	private boolean isRowChar(char c) {
		if (c >= '0' && c <= '9') {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Column part of a reference: uppercase ASCII letters only, so a lowercase identifier is never
	 * taken as a cell reference.
	 */
	private boolean isColChar(char c) {
		if (c >= 'A' && c <= 'Z') {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Looks backwards from just before pos, skipping whitespace; true when the first other
	 * character is a dot, so a token such as the one after "x . A1" is a member name and is left
	 * as written.
	 */
	private boolean isPrevDot(String str, int pos) {
		--pos;
		for (; pos >= 0; --pos) {
			char c = str.charAt(pos);
			if (c == '.') {
				return true;
			} else if (!Character.isWhitespace(c)) {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Scans forward from pos itself, skipping whitespace, and reports whether the first other
	 * character is ch; reaching the end gives false.
	 */
	private boolean isNextChar(String str, int pos, char ch) {
		int len = str.length();
		for (; pos < len; ++pos) {
			char c = str.charAt(pos);
			if (c == ch) {
				return true;
			} else if (!Character.isWhitespace(c)) {
				return false;
			}
		}
		
		return false;
	}
	
	private CalcNormalCell checkCell(CellLocation lct) {
		if (lct == null) {
			return null;
		}
		
		return checkCell(lct.getRow(), lct.getCol());
	}
	
	/**
	 * Rows and columns are 1-based; anything outside the calculated set gives null, which makes
	 * callers copy the reference through unchanged.
	 */
	private CalcNormalCell checkCell(int r, int c) {
		CalcCellSet cs = getCalcCellSet();
		if (r > cs.getRowCount() || c > cs.getColCount() || r < 1 || c < 1) {
			return null;
		}
		
		return cs.getCalcCell(r, c);
	}
	
	private NormalCell checkSourceCell(CellLocation lct) {
		if (lct == null) {
			return null;
		}
		
		return checkSourceCell(lct.getRow(), lct.getCol());
	}
	
	/**
	 * The cast requires the source cell set to be a DataCalc.
	 */
	private DataCalc getDataCalc() {
		return (DataCalc)srcCell.getCellSet();
	}
	
	/**
	 * Same bounds rule as checkCell, but against the source grid.
	 */
	private NormalCell checkSourceCell(int r, int c) {
		DataCalc cs = getDataCalc();
		if (r > cs.getRowCount() || c > cs.getColCount() || r < 1 || c < 1) {
			return null;
		}
		
		return cs.getNormalCell(r, c);
	}
	
	/**
	 * A reference followed, after optional whitespace, by '#' gets no row offset appended.
	 */
	private boolean needSourceCell(String str, int nextPos) {
		int len = str.length();
		for (; nextPos < len; ++nextPos) {
			char c = str.charAt(nextPos);
			if (c == '#') {
				return true;
			} else if (!Character.isWhitespace(c)) {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * The offset counts how many calc rows expanded from the referenced cell's source row lie
	 * between the current row and the referenced row, signed by direction. Example: referenced
	 * cell at calc row 3 from source row 2, current row 7, rows 4 to 6 come from source rows 2, 5
	 * and 2; distance starts at -1, row 4 makes -2, row 6 makes -3, giving "[-3]".
	 */
	private void getDistance(CalcNormalCell cell, String exp, int nextPos, StringBuffer strNew) {
		if (needSourceCell(exp, nextPos)) {
			return;
		}
		
		int sr  = cell.getSourceRow();
		CalcCellSet cs = getCalcCellSet();
		// The current row is the calc cell that the referenced source maps to as seen from this
		// cell, falling back to this cell's own row when that lookup yields nothing.
		CalcNormalCell curCell = cs.getCell(cell.getSourceCell(), this);
		int curRow;
		if (curCell == null) {
			curRow = getRow(); 
		} else {
			curRow = curCell.getRow();
		}
		
		int row = cell.getRow();
		int distance = 0;
		// Equal rows skip both branches and produce "[0]".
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
		
		// 追加行偏移
		strNew.append('[');
		// The offset is written in brackets right after the source reference, which
		// calcExpToDispExp later consumes again.
		strNew.append(distance);
		strNew.append(']');
	}
	
	//将计算格引用字符串转换成源格引用字符串
	private void dispCellToCalcCell(String str, int idx, int last, StringBuffer strNew) {
		// Splits the token: numIndex is where the row digits start and macroIndex is an inner '$'
		// before them. "B3" gives numIndex 1, "B$3" gives macroIndex 1 and numIndex 2, and "Bx"
		// stops at 'x' with neither set, so it is treated as a name.
		int macroIndex = -1, numIndex = -1;
		for (int i = idx + 1; i < last; ++i) {
			char tmp = str.charAt(i);
			if (tmp == '$') {
				macroIndex = i;
				numIndex = i + 1;
				break;
			} else if (isRowChar(tmp)) {
				numIndex = i;
				break;
			} else if (!isColChar(tmp)) {
				// 列号后跟不是数字和宏就一定是自定义名字
				break;
			}
		}
		
		if (numIndex == -1) {
			// 本格自定义名
			strNew.append(str.substring(idx, last));
			return;
		} else if (str.charAt(idx) == '$') {
			if (macroIndex == -1) {
				// 绝对列，相对行
				CellLocation lct = CellLocation.parse(str.substring(idx + 1, last));
				// Out-of-range references are copied through as typed.
				CalcNormalCell cell = checkCell(lct);
				if (cell != null) {
					strNew.append('$');
					NormalCell srcCell = cell.getSourceCell();
					strNew.append(srcCell.getCellId());
					// Written as '$' plus the source cell id, followed by the row offset unless a
					// '#' comes next.
					getDistance(cell, str, last, strNew);
				} else {
					strNew.append(str.substring(idx, last));
				}
			} else {
				// 绝对行列
				int col = CellLocation.parseCol(str.substring(idx + 1, macroIndex));
				// Column letters sit between the two '$' signs and row digits after the second
				// one, e.g. "$B$3" gives column 2 and row 3.
				int row = CellLocation.parseRow(str.substring(numIndex, last));
				CalcNormalCell cell = checkCell(row, col);
				if (cell != null) {
					NormalCell srcCell = cell.getSourceCell();
					strNew.append('$');
					// The output keeps both '$' markers but uses the source column and row.
					strNew.append(CellLocation.toCol(srcCell.getCol()));
					strNew.append('$');
					strNew.append(CellLocation.toRow(srcCell.getRow()));
					getDistance(cell, str, last, strNew);
				} else {
					strNew.append(str.substring(idx, last));
				}
			}
		} else if (macroIndex == -1) {
			// 相对行列
			CellLocation lct = CellLocation.parse(str.substring(idx, last));
			// Plain reference such as "B7": replaced by the source cell id plus offset.
			CalcNormalCell cell = checkCell(lct);
			if (cell != null) {
				NormalCell srcCell = cell.getSourceCell();
				strNew.append(srcCell.getCellId());
				getDistance(cell, str, last, strNew);
			} else {
				strNew.append(str.substring(idx, last));
			}
		} else {
			// 绝对行，相对列
			int col = CellLocation.parseCol(str.substring(idx, macroIndex));
			// Column letters run up to the inner '$', row digits follow it.
			int row = CellLocation.parseRow(str.substring(numIndex, last));
			CalcNormalCell cell = checkCell(row, col);
			if (cell != null) {
				NormalCell srcCell = cell.getSourceCell();
				strNew.append(CellLocation.toCol(srcCell.getCol()));
				strNew.append('$');
				strNew.append(CellLocation.toRow(srcCell.getRow()));
				getDistance(cell, str, last, strNew);
			} else {
				strNew.append(str.substring(idx, last));
			}
		}
	}
	
	/**
	 * Rewrites a displayed expression into stored form by walking it once: quoted strings and
	 * "$[...]" blocks are copied verbatim, single symbols, '#' and '~' are copied one at a time,
	 * and identifiers that look like cell references are rewritten to source coordinates with
	 * offsets. Null or empty input returns null.
	 */
	public String dispExpToCalcExp(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}

		StringBuffer strNew = new StringBuffer(64);
		int len = str.length();
		for (int idx = 0; idx < len; ) {
			char ch = str.charAt(idx);
			if (ch == '\'' || ch == '"') {
				// An unterminated quote makes the rest of the text copied unchanged and ends the
				// scan.
				int tmp = Sentence.scanQuotation(str, idx);
				if (tmp < 0) {
					strNew.append(str.substring(idx));
					break;
				} else {
					++tmp;
					strNew.append(str.substring(idx, tmp));
					idx = tmp;
				}
			} else if (ch == '$' && idx + 1 < len && str.charAt(idx + 1) == '[') {
				// The bracket matching starts at the '[' after the '$'; an unmatched bracket also
				// copies the rest and stops.
				int tmp = Sentence.scanBracket(str, idx + 1);
				if (tmp < 0) {
					strNew.append(str.substring(idx));
					break;
				} else {
					tmp++;
					strNew.append(str.substring(idx, tmp));
					idx = tmp;
				}
			} else if (KeyWord.isSymbol(ch) || ch == '#' || ch == '~') {
				strNew.append(ch);
				idx++;
			} else {
				// last is the exclusive end of the identifier starting at idx.
				int last = KeyWord.scanId(str, idx + 1);
				if (last - idx < 2 || (!isColChar(ch) && ch != '$')) { // 最短的引用必须是两个字符
					strNew.append(str.substring(idx, last));
					idx = last;
				} else if (isPrevDot(str, idx)) {
					strNew.append(str.substring(idx, last));
					idx = last;
				} else {
					// Up to two trailing '#' are cut off so only the reference is converted; they
					// are then copied by the symbol branch, and needSourceCell sees them so no
					// offset is added.
					if (str.charAt(last - 1) == '#') {
						--last;
						if(str.charAt(last - 1) == '#') {
							--last;
						}
					}
					dispCellToCalcCell(str, idx, last, strNew);
					idx = last;
				}
			}
		}

		return strNew.toString();
	}
	
	/**
	 * Reverse of dispExpToCalcExp: stored references are source coordinates, and each is mapped to
	 * the calc cell that corresponds to it from this cell's position, with "#REF!" written when no
	 * such cell exists. The token scan follows the same rules as dispExpToCalcExp.
	 */
	private String calcExpToDispExp(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}

		CalcCellSet ccs = getCalcCellSet();
		DataCalc dc = ccs.getDataCalc();
		StringBuffer strNew = new StringBuffer(64);
		int len = str.length();
		for (int idx = 0; idx < len; ) {
			char ch = str.charAt(idx);
			if (ch == '\'' || ch == '"') {
				int tmp = Sentence.scanQuotation(str, idx);
				if (tmp < 0) {
					strNew.append(str.substring(idx));
					break;
				} else {
					++tmp;
					strNew.append(str.substring(idx, tmp));
					idx = tmp;
				}
			} else if (ch == '$' && idx + 1 < len && str.charAt(idx + 1) == '[') {
				int tmp = Sentence.scanBracket(str, idx + 1);
				if (tmp < 0) {
					strNew.append(str.substring(idx));
					break;
				} else {
					++tmp;
					strNew.append(str.substring(idx, tmp));
					idx = tmp;
				}
			} else if (KeyWord.isSymbol(ch) || ch == '#' || ch == '~') {
				strNew.append(ch);
				idx++;
			} else {
				int last = KeyWord.scanId(str, idx + 1);
				if (last - idx < 2 || (!isColChar(ch) && ch != '$')) { // 最短的引用必须是两个字符
					strNew.append(str.substring(idx, last));
					idx = last;
				} else if (isPrevDot(str, idx)) {
					strNew.append(str.substring(idx, last));
					idx = last;
				} else {
					if (str.charAt(last - 1) == '#') {
						--last;
						if(str.charAt(last - 1) == '#') {
							--last;
						}
					}
					// Same split as in dispCellToCalcCell: numIndex starts the row digits,
					// macroIndex marks an inner '$'.
					int macroIndex = -1, numIndex = -1;
					for (int i = idx + 1; i < last; ++i) {
						char tmp = str.charAt(i);
						if (tmp == '$') {
							macroIndex = i;
							numIndex = i + 1;
							break;
						} else if (isRowChar(tmp)) {
							numIndex = i;
							break;
						} else if (!isColChar(tmp)) {
							// 列号后跟不是数字和宏就一定是自定义名字
							break;
						}
					}
					
					if (numIndex == -1) {
						// 本格自定义名
						strNew.append(str.substring(idx, last));
						idx = last;
						continue;
					}
					NormalCell srcCell;
					if (ch == '$') {
						if (macroIndex == -1) {
							// 绝对列，相对行
							CellLocation lct = CellLocation.parse(str.substring(idx + 1, last));
							srcCell = checkSourceCell(lct);
							if (srcCell != null) {
								CalcNormalCell cell;
								// When a bracket follows, the reference and its bracket text are
								// evaluated together as an expression to find the target cell, and
								// last moves past the bracket so the offset does not reach the
								// output; an unmatched bracket falls back to the plain lookup.
								if (isNextChar(str, last, '[')) { // 用扩展格过滤表达式定义
									int tmp = Sentence.scanBracket(str, last);
									if (tmp < 0) {
										cell = ccs.getCell(srcCell, this);
									} else {
										last = tmp + 1;
										Context ctx = ccs.getContext();
										Expression exp = new Expression(dc, ctx, str.substring(idx, last));
										cell = (CalcNormalCell)exp.calculateCell(ctx);
									}
								} else {
									cell = ccs.getCell(srcCell, this);
								}
								
								// A reference whose source exists but has no matching calc cell
								// shows as "#REF!".
								if (cell == null) {
									strNew.append("#REF!");
								} else {
									strNew.append('$');
									strNew.append(cell.getCellId());
								}
							} else {
								strNew.append(str.substring(idx, last));
							}
						} else {
							// 绝对行列
							int col = CellLocation.parseCol(str.substring(idx + 1, macroIndex));
							// Absolute row and column are rebuilt from the found calc cell, e.g.
							// "$B$9".
							int row = CellLocation.parseRow(str.substring(numIndex, last));
							srcCell = checkSourceCell(row, col);
							if (srcCell != null) {
								CalcNormalCell cell;
								if (isNextChar(str, last, '[')) { // 用扩展格过滤表达式定义
									int tmp = Sentence.scanBracket(str, last);
									if (tmp < 0) {
										cell = ccs.getCell(srcCell, this);
									} else {
										last = tmp + 1;
										Context ctx = ccs.getContext();
										Expression exp = new Expression(dc, ctx, str.substring(idx, last));
										cell = (CalcNormalCell)exp.calculateCell(ctx);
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
					} else if (macroIndex == -1) {
						// 相对行列
						CellLocation lct = CellLocation.parse(str.substring(idx, last));
						// Relative reference: the source cell is looked up first, then mapped to
						// the calc cell for display.
						srcCell = checkSourceCell(lct);
						if (srcCell != null) {
							CalcNormalCell cell;
							if (isNextChar(str, last, '[')) { // 用扩展格过滤表达式定义
								int tmp = Sentence.scanBracket(str, last);
								if (tmp < 0) {
									cell = ccs.getCell(srcCell, this);
								} else {
									last = tmp + 1;
									Context ctx = ccs.getContext();
									Expression exp = new Expression(dc, ctx, str.substring(idx, last));
									cell = (CalcNormalCell)exp.calculateCell(ctx);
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
						// 绝对行，相对列
						int col = CellLocation.parseCol(str.substring(idx, macroIndex));
						// Absolute row with relative column, rebuilt as column, '$', row of the
						// found calc cell.
						int row = CellLocation.parseRow(str.substring(numIndex, last));
						srcCell = checkSourceCell(row, col);
						if (srcCell != null) {
							CalcNormalCell cell;
							if (isNextChar(str, last, '[')) { // 用扩展格过滤表达式定义
								int tmp = Sentence.scanBracket(str, last);
								if (tmp < 0) {
									cell = ccs.getCell(srcCell, this);
								} else {
									last = tmp + 1;
									Context ctx = ccs.getContext();
									Expression exp = new Expression(dc, ctx, str.substring(idx, last));
									cell = (CalcNormalCell)exp.calculateCell(ctx);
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
					// last may have moved past a bracket above, so the scan resumes after
					// everything consumed.
					idx = last;
				}
			}
		}

		return strNew.toString();
	}

	/**
	 * With a nonzero privilege a linkage cell hides its expression by returning null.
	 */
	public String getExpString() {
		if (getCalcCellSet().getCurrentPrivilege() != 0 && isLinkageCalc()) {
			return null;
		} else {
			String exp;
			if (selfCell == null) {
				exp = srcCell.getExpString();
			} else {
				exp = selfCell.getExpString();
			}

			// Makes this the cell set's current cell before translation evaluates any bracketed
			// references; it stays set after return.
			getCalcCellSet().setCurrent(this);
			return calcExpToDispExp(exp);
		}
	}
	
	/**
	 * An expression starting with '=' counts as a linkage expression.
	 */
	private boolean isLinkageExp(String exp) {
		if (exp != null && exp.startsWith("=")) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setExpString(String exp) {
		// Under a nonzero privilege the call is ignored silently when either the cell or the new
		// expression is linkage.
		if (getCalcCellSet().getCurrentPrivilege() != 0 && (isLinkageCalc() || isLinkageExp(exp))) {
			return;
		}

		// Keeps the text as typed so a parse failure can be reported against it instead of the
		// converted form.
		String typed = exp;
		exp = dispExpToCalcExp(exp);
		try {
			setExp(exp);
		} catch (RQException re) {
			// The parser quotes the converted text (A1 as A1[0]): a typed text that does not parse
			// either gives its own message.
			if (typed != null && !typed.equals(exp)) {
				// Parsing the typed text, with any leading '=' removed, throws its own exception
				// if that text is invalid; if it parses, the original exception is rethrown below.
				new Expression(srcCell.getCellSet(), getCalcCellSet().getContext(), typed.trim().replaceFirst("^=", ""));
			}
			throw re;
		}
	}
	
	/**
	 * Same privilege guard as setExpString, but the text is taken as already in stored form and
	 * not converted.
	 */
	public void setSrcExpString(String exp) {
		if (getCalcCellSet().getCurrentPrivilege() != 0 && (isLinkageCalc() || isLinkageExp(exp))) {
			return;
		}

		setExp(exp);
	}

	/**
	 * For a shared source the expression is stored on srcCell and then evaluated for every sibling
	 * in the column; for an independent cell only this cell is evaluated. A null expression or a
	 * linkage cell skips immediate evaluation.
	 */
	private void setExp(String exp) {
		if (selfCell == null) {
			srcCell.setExpString(exp);
			if (exp != null && !isLinkageCalc()) {
				calculateCalcCell(srcCell);
			}
		} else {
			selfCell.setExpString(exp);

			if (exp != null && !isLinkageCalc()) { // 有表达式但是是联动格就不算
				try {
					CalcCellSet ccs = srcCell.getCalcCellSet();
					Context ctx = ccs.getContext();
					ccs.setCurrent(this);
					// The calculated bit is set before evaluating, so a reference back to this
					// cell reads the old cached value through calculate instead of evaluating
					// again; after a failure the cell stays calculated with the error bit set.
					setCalculated(true);
					calcVal = getExpression().calculate(ctx);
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

	/**
	 * Evaluates the shared expression once for each sibling that has no private copy, making each
	 * the current cell first so relative references resolve per row. On the first failure r still
	 * points at the failing row, so that row and all later siblings are marked calculated with
	 * error, while earlier ones keep their new values.
	 */
	private void calculateCalcCell(NormalCell srcCell) {
		CalcCellSet ccs = srcCell.getCalcCellSet();
		int rowCount = ccs.getRowCount();
		int col = srcCell.getCol();

		int r = 1;
		try {
			Expression exp = getExpression();
			Context ctx = ccs.getContext();
			for (; r <= rowCount; ++r) {
				CalcNormalCell cell = ccs.getCalcCell(r, col);
				if (cell.srcCell == srcCell) {
					if (!cell.isIndependentCell()) {
						ccs.setCurrent(cell);
						cell.calcVal = exp.calculate(ctx);
						cell.setCalculated(true);
						cell.setError(false);
					}
				}
			}
		} catch (RQException re) {
			for (; r <= rowCount; ++r) {
				CalcNormalCell cell = ccs.getCalcCell(r, col);
				if (cell.srcCell == srcCell) {
					if (!cell.isIndependentCell()) {
						cell.setCalculated(true);
						cell.setError(true);
					}
				}
			}

			MessageManager mm = EngineMessage.get();
			re.setMessage(mm.getMessage("error.cell", getCellId()) + re.getMessage());
			throw re;
		}
	}

	/**
	 * Converts and stores without the privilege check and without recalculating, so cached values
	 * remain until reset or a new evaluation.
	 */
	public void resetExpString(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setExpString(exp);
		} else {
			selfCell.setExpString(exp);
		}
	}

	/**
	 * True only when the supplying cell has no expression text and nothing is cached.
	 */
	boolean noValueSet() {
		if (selfCell == null) {
			if (srcCell.getExpString() != null || calcVal != null) {
				return false;
			} else {
				return true;
			}
		} else {
			if (selfCell.getExpString() != null || calcVal != null) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Any RQException from the evaluation, including a circular reference, reaches the caller.
	 */
	public Object getValue() {
		calculate();
		return calcVal;
	}

	//getValue(false)不会触发表达式的计算
	public Object getValue(boolean doCalc) {
		// false returns the cache without evaluating, which may be null or stale.
		if (doCalc) {
			return getValue();
		} else {
			return calcVal;
		}
	}

	public void setValue(Object value) {
		// Privilege level 3 makes every value assignment a no-op.
		if (getCalcCellSet().getCurrentPrivilege() == 3) {
			return;
		}
		
		if (value instanceof String) {
			// 输入时改变值，如果该串以单引号''开头，表示不转换而直接存放字符串，如：'abc'
			String str = (String)value;
			// Example: "'123" stores the string "123" and sets the prefix bit, while "123" is
			// parsed according to the cell's data type.
			if (str.startsWith("'")) { // 如果以单引号''开头则直接去掉''然后放入该单元格
				calcVal = str.substring(1);
				setHaveValPrefix(true);
			} else {
				setHaveValPrefix(false);
				calcVal = Variant.parseCellValue(str, getDataType());
			}
		} else {
			setHaveValPrefix(false);
			calcVal = value;
		}

		// A set value counts as calculated and clears any error; a linkage cell is turned into a
		// plain one, otherwise a later reset would clear the entered value.
		setCalculated(true);
		setError(false);
		if (isLinkageCalc()) {
			if (selfCell == null) {
				srcCell.setUnlinkage();
			} else {
				selfCell.setUnlinkage();
			}
		}
	}

	/**
	 * Like setValue but stores the object as given, with no quote handling or parsing.
	 */
	public void setRealValue(Object value) {
		if (getCalcCellSet().getCurrentPrivilege() == 3) {
			return;
		}
		
		setHaveValPrefix(false);

		calcVal = value;
		setCalculated(true);
		setError(false);
		if (isLinkageCalc()) {
			if (selfCell == null) {
				srcCell.setUnlinkage();
			} else {
				selfCell.setUnlinkage();
			}
		}
	}

	/**
	 * Touches only the cache; when the calculated bit is clear the next getValue replaces this
	 * value with a fresh evaluation.
	 */
	public void setValueOnly(Object value) {
		calcVal = value;
	}

	//为编辑准备的值，有值前缀时加上'前缀
	public String getEditValue() {
		// Adding the quote back lets the edited text go through setValue and come back unchanged,
		// e.g. a stored "abc" with the prefix shows as "'abc".
		String str = getValueText(getValue(false));
		if (isHaveValPrefix()) {
			return "'" + str;
		} else {
			return str;
		}
	}

	/**
	 * Default values always live on srcCell, also for an independent cell, and are what calculate
	 * uses when there is no expression.
	 */
	public void setDefValue(Object value) {
		srcCell.setDefValue(value);
	}

	public Object getDefValue() {
		return srcCell.getDefValue();
	}
	
	/**
	 * Display caps for sequences: 500 members in plain text, 100 when a format is applied.
	 */
	private final int SEQ_DISP_LENGTH = 500;
	private final int SEQ_FORMAT_DISP_LENGTH = 100;

	public String getDispValue() {
		// Display uses the cached value only, so an uncalculated cell shows whatever is cached.
		Object value = getValue(false); // 显示时不能触发表达式的计算
		String format = getFormat();
		if (format == null || format.trim().equals("")) {
			if (value instanceof Double && !((Double)value).isInfinite() && !((Double)value).isNaN()) {
				BigDecimal decimal = new BigDecimal(((Double)value).doubleValue());
				// Without a format, finite doubles are rounded half-up to six decimals, e.g.
				// 0.1234567 shows as 0.123457; infinite and NaN values go through getValueText.
				decimal = decimal.setScale(6, BigDecimal.ROUND_HALF_UP); // double显示时把6位以后的尾数去掉
				return Double.toString(decimal.doubleValue());
			} else {
				return getValueText(value);
			}
		} else {
			if (value != null && value instanceof Sequence) {
				Sequence seq = (Sequence)value;
				// With a format, a sequence longer than 100 shows its first 100 members formatted
				// and comma-separated, followed by "...".
				if (seq.length() > SEQ_FORMAT_DISP_LENGTH) {
					StringBuffer sb = new StringBuffer();
					for (int i = 1; i <= SEQ_FORMAT_DISP_LENGTH; ++i) {
						sb.append(Variant.format(seq.getMem(i), format));
						sb.append(',');
					}
					sb.append("...");
					
					return sb.toString();
				}
			}
			return Variant.format(value, format);
		}
	}
	
	/**
	 * Sequences longer than 500 show their first 500 members in brackets with "...", strings
	 * quoted and escaped; everything else is rendered by Variant.toString.
	 */
	private String getValueText(Object value) {
		if (value != null && value instanceof Sequence) {
			Sequence seq = (Sequence)value;
			if (seq.length() > SEQ_DISP_LENGTH) {
				StringBuffer sb = new StringBuffer();
				sb.append("[");
				for (int i = 1; i <= SEQ_DISP_LENGTH; ++i) {
					Object obj = seq.getMem(i);
					if (obj instanceof String) {
						sb.append(Escape.addEscAndQuote((String)obj));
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
	 * Type and the many plain property pairs that follow read from and write to the supplying
	 * cell: selfCell when present, otherwise the shared srcCell.
	 */
	public byte getType() {
		if (selfCell == null) {
			return srcCell.getType();
		} else {
			return selfCell.getType();
		}
	}

	public void setType(byte type) {
		if (selfCell == null) {
			srcCell.setType(type);
		} else {
			selfCell.setType(type);
		}
	}

	public boolean isPassword() {
		if (selfCell == null) {
			return srcCell.isPassword();
		} else {
			return selfCell.isPassword();
		}
	}

	public void setPassword(boolean b) {
		if (selfCell == null) {
			srcCell.setPassword(b);
		} else {
			selfCell.setPassword(b);
		}
	}

	/**
	 * A source merge spans source rows, but expanded rows repeat them, so the span is found by
	 * walking calc rows after this one until a row's source lies outside the span, or until the
	 * start source row appears again when the start row's level is not above the end row's.
	 * Example: merge over source rows 2 to 3, calc rows 6, 7, 8 from sources 3, 3, 4 after row 5
	 * gives 3.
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
		boolean isContainHeader = dc.getRowLevel(startSrcRow) <= dc.getRowLevel(endSrcRow);
		int rowCount = cs.getRowCount();
		for (int r = row + 1; r <= rowCount; ++r) {
			int sr = cs.getSourceRow(r);
			if (sr < startSrcRow || sr > endSrcRow) {
				return r - row;
			} else if (sr == startSrcRow) {
				if (isContainHeader) {
					return r - row;
				}
			}
		}
		
		// Reaching the last row means the merge runs to the end of the set.
		return rowCount - row + 1;
	}

	/**
	 * Maps a calc span back to source rows: the source row of the last covered calc row minus the
	 * source start, plus one. Example: row 5, count 3, calc row 7 from source 3, source start 2
	 * gives 2; counts below 1 are raised to 1, and the change lands on the shared source.
	 */
	public void setRowMergedCount(int count) {
		if (count < 1) {
			count = 1;
		}
		ICellSet cs = getCalcCellSet();
		CalcRowCell endRowCell = (CalcRowCell)cs.getRowCell(row + count - 1);
		int srcMergedCount = endRowCell.getSourceRow() - srcCell.getRow() + 1;
		if (srcMergedCount > 1) {
			srcCell.setRowMergedCount(srcMergedCount);
		} else {
			srcCell.setRowMergedCount(1);
		}
	}

	/**
	 * Column spans, main-cell and merged flags always use srcCell, even when a private copy
	 * exists.
	 */
	public int getColMergedCount() {
		return srcCell.getColMergedCount();
	}

	public void setColMergedCount(int count) {
		srcCell.setColMergedCount(count);
	}

	/**
	 * 是否被主格合并
	 */
	public boolean isMerged() {
		return srcCell.isMerged();
	}

	/**
	 * Uses the calc-set merge count, so a merge can end on a different row than in the source.
	 */
	public int getEndRow() {
		int rowMergedCount = getRowMergedCount();
		if (rowMergedCount > 1) {
			return row + rowMergedCount - 1;
		} else {
			return row;
		}
	}
	
	public int getEndCol() {
		return srcCell.getEndCol();
	}

	/**
	 * The calc-prefixed getters hand this calc cell to the supplying cell, while the matching
	 * setters store one fixed value there.
	 */
	public String getFormat() {
		if (selfCell == null) {
			return srcCell.calcFormat(this);
		} else {
			return selfCell.calcFormat(this);
		}
	}

	public void setFormat(String format) {
		if (selfCell == null) {
			srcCell.setFormat(format);
		} else {
			selfCell.setFormat(format);
		}
	}

	/**
	 * Validity result comes from the supplying cell's calcValidity for this cell.
	 */
	public String checkValidity() {
		if (selfCell == null) {
			return srcCell.calcValidity(this);
		} else {
			return selfCell.calcValidity(this);
		}
	}

	/**
	 * Indent follows the same calc-getter, plain-setter split as format.
	 */
	public float getIndent() {
		if (selfCell == null) {
			return srcCell.calcIndent(this);
		} else {
			return selfCell.calcIndent(this);
		}
	}

	public void setIndent(float indent) {
		if (selfCell == null) {
			srcCell.setIndent(indent);
		} else {
			selfCell.setIndent(indent);
		}
	}

	/**
	 * Colours, font, notes, tip, hyperlink, visibility and font style below follow the same
	 * pattern as format and indent.
	 */
	public int getForeColor() {
		if (selfCell == null) {
			return srcCell.calcForeColor(this);
		} else {
			return selfCell.calcForeColor(this);
		}
	}

	public void setForeColor(int color) {
		if (selfCell == null) {
			srcCell.setForeColor(color);
		} else {
			selfCell.setForeColor(color);
		}
	}

	public int getBackColor() {
		if (selfCell == null) {
			return srcCell.calcBackColor(this);
		} else {
			return selfCell.calcBackColor(this);
		}
	}

	public void setBackColor(int color) {
		if (selfCell == null) {
			srcCell.setBackColor(color);
		} else {
			selfCell.setBackColor(color);
		}
	}

	public String getFontName() {
		if (selfCell == null) {
			return srcCell.calcFontName(this);
		} else {
			return selfCell.calcFontName(this);
		}
	}

	public void setFontName(String fontName) {
		if (selfCell == null) {
			srcCell.setFontName(fontName);
		} else {
			selfCell.setFontName(fontName);
		}
	}

	public short getFontSize() {
		if (selfCell == null) {
			return srcCell.calcFontSize(this);
		} else {
			return selfCell.calcFontSize(this);
		}
	}

	public void setFontSize(short size) {
		if (selfCell == null) {
			srcCell.setFontSize(size);
		} else {
			selfCell.setFontSize(size);
		}
	}

	public String getNotes() {
		if (selfCell == null) {
			return srcCell.calcNotes(this);
		} else {
			return selfCell.calcNotes(this);
		}
	}

	public void setNotes(String notes) {
		if (selfCell == null) {
			srcCell.setNotes(notes);
		} else {
			selfCell.setNotes(notes);
		}
	}

	public String getTip() {
		if (selfCell == null) {
			return srcCell.calcTip(this);
		} else {
			return selfCell.calcTip(this);
		}
	}

	public void setTip(String tip) {
		if (selfCell == null) {
			srcCell.setTip(tip);
		} else {
			selfCell.setTip(tip);
		}
	}

	public String getHyperlink() {
		if (selfCell == null) {
			return srcCell.calcHyperlink(this);
		} else {
			return selfCell.calcHyperlink(this);
		}
	}

	public void setHyperlink(String link) {
		if (selfCell == null) {
			srcCell.setHyperlink(link);
		} else {
			selfCell.setHyperlink(link);
		}
	}

	public boolean isVisible() {
		if (selfCell == null) {
			return srcCell.calcVisible(this);
		} else {
			return selfCell.calcVisible(this);
		}
	}

	public void setVisible(boolean b) {
		if (selfCell == null) {
			srcCell.setVisible(b);
		} else {
			selfCell.setVisible(b);
		}
	}

	public boolean isBold() {
		if (selfCell == null) {
			return srcCell.calcBold(this);
		} else {
			return selfCell.calcBold(this);
		}
	}

	public void setBold(boolean b) {
		if (selfCell == null) {
			srcCell.setBold(b);
		} else {
			selfCell.setBold(b);
		}
	}

	public boolean isItalic() {
		if (selfCell == null) {
			return srcCell.calcItalic(this);
		} else {
			return selfCell.calcItalic(this);
		}
	}

	public void setItalic(boolean b) {
		if (selfCell == null) {
			srcCell.setItalic(b);
		} else {
			selfCell.setItalic(b);
		}
	}

	public boolean isUnderline() {
		if (selfCell == null) {
			return srcCell.calcUnderline(this);
		} else {
			return selfCell.calcUnderline(this);
		}
	}

	public void setUnderline(boolean b) {
		if (selfCell == null) {
			srcCell.setUnderline(b);
		} else {
			selfCell.setUnderline(b);
		}
	}

	/**
	 * Limit, type object and graph configuration are passed through without any calc-cell
	 * argument.
	 */
	public int getLimit() {
		if (selfCell == null) {
			return srcCell.getLimit();
		} else {
			return selfCell.getLimit();
		}
	}

	public void setLimit(int len) {
		if (selfCell == null) {
			srcCell.setLimit(len);
		} else {
			selfCell.setLimit(len);
		}
	}

	public IRecord getTypeObject() {
		if (selfCell == null) {
			return srcCell.getTypeObject();
		} else {
			return selfCell.getTypeObject();
		}
	}

	public void setTypeObject(IRecord obj) {
		if (selfCell == null) {
			srcCell.setTypeObject(obj);
		} else {
			selfCell.setTypeObject(obj);
		}
	}
	
	public CellGraphConfig getCellGraphConfig() {
		if (selfCell == null) {
			return srcCell.getCellGraphConfig();
		} else {
			return selfCell.getCellGraphConfig();
		}
	}
	
	public void setCellGraphConfig(CellGraphConfig graphConfig) {
		if (selfCell == null) {
			srcCell.setCellGraphConfig(graphConfig);
		} else {
			selfCell.setCellGraphConfig(graphConfig);
		}
	}

	/**
	 * Text wrap, split, export and size modes follow the plain read/write pattern to the supplying
	 * cell.
	 */
	public boolean isTextWrap() {
		if (selfCell == null) {
			return srcCell.isTextWrap();
		} else {
			return selfCell.isTextWrap();
		}
	}

	public void setTextWrap(boolean b) {
		if (selfCell == null) {
			srcCell.setTextWrap(b);
		} else {
			selfCell.setTextWrap(b);
		}
	}

	public boolean isSplitted() {
		if (selfCell == null) {
			return srcCell.isSplitted();
		} else {
			return selfCell.isSplitted();
		}
	}

	public void setSplitted(boolean b) {
		if (selfCell == null) {
			srcCell.setSplitted(b);
		} else {
			selfCell.setSplitted(b);
		}
	}

	public byte getExportMode() {
		if (selfCell == null) {
			return srcCell.getExportMode();
		} else {
			return selfCell.getExportMode();
		}
	}

	public void setExportMode(byte mode) {
		if (selfCell == null) {
			srcCell.setExportMode(mode);
		} else {
			selfCell.setExportMode(mode);
		}
	}
	
	public byte getAdjustSizeMode() {
		if (selfCell == null) {
			return srcCell.getAdjustSizeMode();
		} else {
			return selfCell.getAdjustSizeMode();
		}
	}

	public void setAdjustSizeMode(byte mode) {
		if (selfCell == null) {
			srcCell.setAdjustSizeMode(mode);
		} else {
			selfCell.setAdjustSizeMode(mode);
		}
	}

	/**
	 * Alignment and diagonal settings go to the supplying cell; without a private copy the change
	 * reaches every sibling.
	 */
	public byte getHAlign() {
		if (selfCell == null) {
			return srcCell.getHAlign();
		} else {
			return selfCell.getHAlign();
		}
	}

	public void setHAlign(byte hAlign) {
		if (selfCell == null) {
			srcCell.setHAlign(hAlign);
		} else {
			selfCell.setHAlign(hAlign);
		}
	}

	public byte getVAlign() {
		if (selfCell == null) {
			return srcCell.getVAlign();
		} else {
			return selfCell.getVAlign();
		}
	}

	public void setVAlign(byte vAlign) {
		if (selfCell == null) {
			srcCell.setVAlign(vAlign);
		} else {
			selfCell.setVAlign(vAlign);
		}
	}

	public byte getDiagonalStyle() {
		if (selfCell == null) {
			return srcCell.getDiagonalStyle();
		} else {
			return selfCell.getDiagonalStyle();
		}
	}

	public void setDiagonalStyle(byte style) {
		if (selfCell == null) {
			srcCell.setDiagonalStyle(style);
		} else {
			selfCell.setDiagonalStyle(style);
		}
	}

	public int getDiagonalColor() {
		if (selfCell == null) {
			return srcCell.getDiagonalColor();
		} else {
			return selfCell.getDiagonalColor();
		}
	}

	public void setDiagonalColor(int color) {
		if (selfCell == null) {
			srcCell.setDiagonalColor(color);
		} else {
			selfCell.setDiagonalColor(color);
		}
	}

	public float getDiagonalWidth() {
		if (selfCell == null) {
			return srcCell.getDiagonalWidth();
		} else {
			return selfCell.getDiagonalWidth();
		}
	}

	public void setDiagonalWidth(float w) {
		if (selfCell == null) {
			srcCell.setDiagonalWidth(w);
		} else {
			selfCell.setDiagonalWidth(w);
		}
	}

	/**
	 * Border styles, colours and widths for each side are stored on the supplying cell in the same
	 * way.
	 */
	public byte getLBStyle() {
		if (selfCell == null) {
			return srcCell.getLBStyle();
		} else {
			return selfCell.getLBStyle();
		}
	}

	public void setLBStyle(byte style) {
		if (selfCell == null) {
			srcCell.setLBStyle(style);
		} else {
			selfCell.setLBStyle(style);
		}
	}

	public int getLBColor() {
		if (selfCell == null) {
			return srcCell.getLBColor();
		} else {
			return selfCell.getLBColor();
		}
	}

	public void setLBColor(int color) {
		if (selfCell == null) {
			srcCell.setLBColor(color);
		} else {
			selfCell.setLBColor(color);
		}
	}

	public float getLBWidth() {
		if (selfCell == null) {
			return srcCell.getLBWidth();
		} else {
			return selfCell.getLBWidth();
		}
	}

	public void setLBWidth(float w) {
		if (selfCell == null) {
			srcCell.setLBWidth(w);
		} else {
			selfCell.setLBWidth(w);
		}
	}

	public byte getRBStyle() {
		if (selfCell == null) {
			return srcCell.getRBStyle();
		} else {
			return selfCell.getRBStyle();
		}
	}

	public void setRBStyle(byte style) {
		if (selfCell == null) {
			srcCell.setRBStyle(style);
		} else {
			selfCell.setRBStyle(style);
		}
	}

	public int getRBColor() {
		if (selfCell == null) {
			return srcCell.getRBColor();
		} else {
			return selfCell.getRBColor();
		}
	}

	public void setRBColor(int color) {
		if (selfCell == null) {
			srcCell.setRBColor(color);
		} else {
			selfCell.setRBColor(color);
		}
	}

	public float getRBWidth() {
		if (selfCell == null) {
			return srcCell.getRBWidth();
		} else {
			return selfCell.getRBWidth();
		}
	}

	public void setRBWidth(float w) {
		if (selfCell == null) {
			srcCell.setRBWidth(w);
		} else {
			selfCell.setRBWidth(w);
		}
	}

	public byte getTBStyle() {
		if (selfCell == null) {
			return srcCell.getTBStyle();
		} else {
			return selfCell.getTBStyle();
		}
	}

	public void setTBStyle(byte style) {
		if (selfCell == null) {
			srcCell.setTBStyle(style);
		} else {
			selfCell.setTBStyle(style);
		}
	}

	public int getTBColor() {
		if (selfCell == null) {
			return srcCell.getTBColor();
		} else {
			return selfCell.getTBColor();
		}
	}

	public void setTBColor(int color) {
		if (selfCell == null) {
			srcCell.setTBColor(color);
		} else {
			selfCell.setTBColor(color);
		}
	}

	public float getTBWidth() {
		if (selfCell == null) {
			return srcCell.getTBWidth();
		} else {
			return selfCell.getTBWidth();
		}
	}

	public void setTBWidth(float w) {
		if (selfCell == null) {
			srcCell.setTBWidth(w);
		} else {
			selfCell.setTBWidth(w);
		}
	}

	public byte getBBStyle() {
		if (selfCell == null) {
			return srcCell.getBBStyle();
		} else {
			return selfCell.getBBStyle();
		}
	}

	public void setBBStyle(byte style) {
		if (selfCell == null) {
			srcCell.setBBStyle(style);
		} else {
			selfCell.setBBStyle(style);
		}
	}

	public int getBBColor() {
		if (selfCell == null) {
			return srcCell.getBBColor();
		} else {
			return selfCell.getBBColor();
		}
	}

	public void setBBColor(int color) {
		if (selfCell == null) {
			srcCell.setBBColor(color);
		} else {
			selfCell.setBBColor(color);
		}
	}

	public float getBBWidth() {
		if (selfCell == null) {
			return srcCell.getBBWidth();
		} else {
			return selfCell.getBBWidth();
		}
	}

	public void setBBWidth(float w) {
		if (selfCell == null) {
			srcCell.setBBWidth(w);
		} else {
			selfCell.setBBWidth(w);
		}
	}

	/**
	 * Editing-related flags below belong to the supplying cell, so sibling rows share them unless
	 * made independent.
	 */
	public byte getEditable() {
		if (selfCell == null) {
			return srcCell.getEditable();
		} else {
			return selfCell.getEditable();
		}
	}

	public void setEditable(byte b) {
		if (selfCell == null) {
			srcCell.setEditable(b);
		} else {
			selfCell.setEditable(b);
		}
	}

	public byte getFocusable() {
		if (selfCell == null) {
			return srcCell.getFocusable();
		} else {
			return selfCell.getFocusable();
		}
	}

	public void setFocusable(byte b) {
		if (selfCell == null) {
			srcCell.setFocusable(b);
		} else {
			selfCell.setFocusable(b);
		}
	}

	public boolean isEmptyIsNull() {
		if (selfCell == null) {
			return srcCell.isEmptyIsNull();
		} else {
			return selfCell.isEmptyIsNull();
		}
	}

	public void setEmptyIsNull(boolean b) {
		if (selfCell == null) {
			srcCell.setEmptyIsNull(b);
		} else {
			selfCell.setEmptyIsNull(b);
		}
	}

	public boolean isRequired() {
		if (selfCell == null) {
			return srcCell.isRequired();
		} else {
			return selfCell.isRequired();
		}
	}

	public void setRequired(boolean b) {
		if (selfCell == null) {
			srcCell.setRequired(b);
		} else {
			selfCell.setRequired(b);
		}
	}

	/**
	 * Edit style and style name follow the same supplying-cell rule.
	 */
	public EditStyle getEditStyle() {
		if (selfCell == null) {
			return srcCell.getEditStyle();
		} else {
			return selfCell.getEditStyle();
		}
	}

	public void setEditStyle(EditStyle es) {
		if (selfCell == null) {
			srcCell.setEditStyle(es);
		} else {
			selfCell.setEditStyle(es);
		}
	}

	public String getStyleName() {
		if (selfCell == null) {
			return srcCell.getStyleName();
		} else {
			return selfCell.getStyleName();
		}
	}

	public void setStyleName(String name) {
		if (selfCell == null) {
			srcCell.setStyleName(name);
		} else {
			selfCell.setStyleName(name);
		}
	}

	public String getHyperlinkWindow() {
		if (selfCell == null) {
			return srcCell.getHyperlinkWindow();
		} else {
			return selfCell.getHyperlinkWindow();
		}
	}

	public void setHyperlinkWindow(String window) {
		if (selfCell == null) {
			srcCell.setHyperlinkWindow(window);
		} else {
			selfCell.setHyperlinkWindow(window);
		}
	}

	/**
	 * Variable name and HTML event are stored on the supplying cell as given, without reference
	 * conversion.
	 */
	public String getVarName() {
		if (selfCell == null) {
			return srcCell.getVarName();
		} else {
			return selfCell.getVarName();
		}
	}

	public void setVarName(String varName) {
		if (selfCell == null) {
			srcCell.setVarName(varName);
		} else {
			selfCell.setVarName(varName);
		}
	}

	public String getHTMLEvent() {
		if (selfCell == null) {
			return srcCell.getHTMLEvent();
		} else {
			return selfCell.getHTMLEvent();
		}
	}

	public void setHTMLEvent(String event) {
		if (selfCell == null) {
			srcCell.setHTMLEvent(event);
		} else {
			selfCell.setHTMLEvent(event);
		}
	}

	/**
	 * Stored expressions are shown translated to calc-cell references; the matching setter
	 * converts display text back to source form before storing, and the same holds for every Exp
	 * pair below.
	 */
	public String getValidity() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getValidity());
		} else {
			return calcExpToDispExp(selfCell.getValidity());
		}
	}

	public void setValidity(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setValidity(exp);
		} else {
			selfCell.setValidity(exp);
		}
	}
	
	/**
	 * Format expressions translate in both directions like validity.
	 */
	public String getFormatExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getFormatExp());
		} else {
			return calcExpToDispExp(selfCell.getFormatExp());
		}
	}

	public void setFormatExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setFormatExp(exp);
		} else {
			selfCell.setFormatExp(exp);
		}
	}

	public String getIndentExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getIndentExp());
		} else {
			return calcExpToDispExp(selfCell.getIndentExp());
		}
	}

	public void setIndentExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setIndentExp(exp);
		} else {
			selfCell.setIndentExp(exp);
		}
	}

	/**
	 * Visibility and font-style expressions use the same two-way translation.
	 */
	public String getVisibleExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getVisibleExp());
		} else {
			return calcExpToDispExp(selfCell.getVisibleExp());
		}
	}

	public void setVisibleExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setVisibleExp(exp);
		} else {
			selfCell.setVisibleExp(exp);
		}
	}

	public String getBoldExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getBoldExp());
		} else {
			return calcExpToDispExp(selfCell.getBoldExp());
		}
	}

	public void setBoldExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setBoldExp(exp);
		} else {
			selfCell.setBoldExp(exp);
		}
	}

	public String getItalicExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getItalicExp());
		} else {
			return calcExpToDispExp(selfCell.getItalicExp());
		}
	}

	public void setItalicExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setItalicExp(exp);
		} else {
			selfCell.setItalicExp(exp);
		}
	}

	public String getUnderlineExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getUnderlineExp());
		} else {
			return calcExpToDispExp(selfCell.getUnderlineExp());
		}
	}

	public void setUnderlineExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setUnderlineExp(exp);
		} else {
			selfCell.setUnderlineExp(exp);
		}
	}

	/**
	 * Colour, font and tip expressions are translated the same way.
	 */
	public String getForeColorExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getForeColorExp());
		} else {
			return calcExpToDispExp(selfCell.getForeColorExp());
		}
	}

	public void setForeColorExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setForeColorExp(exp);
		} else {
			selfCell.setForeColorExp(exp);
		}
	}

	public String getBackColorExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getBackColorExp());
		} else {
			return calcExpToDispExp(selfCell.getBackColorExp());
		}
	}

	public void setBackColorExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setBackColorExp(exp);
		} else {
			selfCell.setBackColorExp(exp);
		}
	}

	public String getFontNameExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getFontNameExp());
		} else {
			return calcExpToDispExp(selfCell.getFontNameExp());
		}
	}

	public void setFontNameExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setFontNameExp(exp);
		} else {
			selfCell.setFontNameExp(exp);
		}
	}

	public String getFontSizeExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getFontSizeExp());
		} else {
			return calcExpToDispExp(selfCell.getFontSizeExp());
		}
	}

	public void setFontSizeExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setFontSizeExp(exp);
		} else {
			selfCell.setFontSizeExp(exp);
		}
	}

	public String getTipExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getTipExp());
		} else {
			return calcExpToDispExp(selfCell.getTipExp());
		}
	}

	public void setTipExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setTipExp(exp);
		} else {
			selfCell.setTipExp(exp);
		}
	}

	/**
	 * Link expressions use the same conversion as the other expression properties.
	 */
	public String getLinkExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getLinkExp());
		} else {
			return calcExpToDispExp(selfCell.getLinkExp());
		}
	}

	public void setLinkExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setLinkExp(exp);
		} else {
			selfCell.setLinkExp(exp);
		}
	}
	
	/**
	 * Code table text is stored without reference conversion.
	 */
	public String getCodeTable() {
		if (selfCell == null) {
			return srcCell.getCodeTable();
		} else {
			return selfCell.getCodeTable();
		}
	}
	
	public void setCodeTable(String str) {
		if (selfCell == null) {
			srcCell.setCodeTable(str);
		} else {
			selfCell.setCodeTable(str);
		}
	}
	
	/**
	 * Builds the style from the supplying cell, so an independent cell yields its own overrides.
	 */
	public CellStyle createCellStyleFormCell(){
		if (selfCell == null) {
			return srcCell.createCellStyleFormCell();
		} else {
			return selfCell.createCellStyleFormCell();
		}
	}
	
	public void setCellStyleToCell(CellStyle style){
		if (selfCell == null) {
			srcCell.setCellStyleToCell(style);
		} else {
			selfCell.setCellStyleToCell(style);
		}
	}
	
	/**
	 * Main-cell state is a merge property and therefore lives on srcCell.
	 */
	public boolean isMainCell() {
		return srcCell.isMainCell();
	}
	
	public void setMainCell(boolean b) {
		srcCell.setMainCell(b);
	}

	/**
	 * Printed as the cell id built from the calc row and source column.
	 */
	public String toString() {
		return getCellId();
	}
	
	/**
	 * 取单元格的数据类型
	 * @return 数据类型
	 */
	public byte getDataType() {
		// setValue relies on this type when parsing typed strings.
		if (selfCell == null) {
			return srcCell.getDataType();
		} else {
			return selfCell.getDataType();
		}
	}
	
	/**
	 * 设置单元格的数据类型
	 * @param type 数据类型
	 */
	public void setDataType(byte type) {
		// Changing the type affects how later typed strings are parsed; existing cached values are
		// left as they are.
		if (selfCell == null) {
			srcCell.setDataType(type);
		} else {
			selfCell.setDataType(type);
		}
	}
}
