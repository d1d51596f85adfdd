/*
 * Represents one cell of a calculated sheet. It wraps a shared NormalCell template (sourceCell)
 * and keeps its own row, cached value and flag bits, plus an optional private NormalCell
 * (independentCell) that takes the template's place when present. The property, type and
 * expression accessors pick independentCell when it exists and sourceCell otherwise, while the
 * column, merge and main-cell accessors always use sourceCell. getValue drives calculate(), which
 * evaluates the chosen expression in the CalcCellSet's context and keeps a chain of in-progress
 * cells to detect circular references. dispExpToCalcExp and calcExpToDispExp translate cell
 * references between calc-sheet ids and template ids with bracketed row offsets.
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
import com.brirotec.common.IRecord;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.common.Sentence;
import com.brirotec.dm.Context;
import com.brirotec.dm.DBObject;
import com.brirotec.dm.DmObjectInputStream;
import com.brirotec.dm.DmObjectOutputStream;
import com.brirotec.dm.EditStyle;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.KeyWord;
import com.brirotec.expression.Expression;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.util.LinkedList;

/**
 * The row is stored on each instance, but the column always comes from sourceCell, so getCellId
 * combines the two.
 */
public class CalcNormalCell implements IStyleCell {
  /**
   * This is the row in the calculated set. It can differ from sourceCell's row, which getSourceRow
   * returns.
   */
  private int row;
  /**
   * Holds the result of calculate() or a value set directly. getValue returns it as is while
   * CALCULATED_FLAG is set.
   */
  private Object value;
  /**
   * When non-null, this cell's own NormalCell, whose expression and properties replace
   * sourceCell's. When null, the shared template is used.
   */
  private NormalCell independentCell;
  private int flags; // 同时存放cell的calculate与quoted状态

  /**
   * The template cell, held by reference and shared with every calc cell built from it. It
   * supplies the column and the merges and, unless the cell is independent, the expression and
   * style.
   */
  private NormalCell sourceCell;

  /**
   * The calculated state is bit 0 and the quoted state is bit 24, so the two never overlap. For
   * example, flags 0x01000001 means calculated and quoted, and 0x00000001 means calculated only.
   */
  private static final int CALCULATED_FLAG = 0x00000001;
  private static final int QUOTED_FLAG = 0x01000000;

  private static final long serialVersionUID = 67239970L;

  /**
   * 构造函数
   */
  public CalcNormalCell() {
  }

  /**
   * The new cell starts uncalculated, with a null value and no independent cell. Its row is taken
   * from the template until setRow moves it.
   */
  public CalcNormalCell(NormalCell cell) {
    this.sourceCell = cell;
    this.row = cell.getRow();
  }

  /**
   * Copy constructor used by deepClone; set decides which parts end up shared.
   */
  public CalcNormalCell(CalcNormalCell cell) {
    set(cell);
  }

  /**
   * sourceCell and value are taken by reference. independentCell is either built afresh from
   * from's or updated in place with set, so this cell keeps its own NormalCell object rather than
   * from's reference. A null independentCell on from clears this cell's.
   */
  public void set(CalcNormalCell from) {
    this.sourceCell = from.sourceCell;
    this.row = from.row;
    this.value = from.value;

    if (independentCell == null) {
      if (from.independentCell != null) {
        independentCell = new NormalCell(from.independentCell);
      }
    } else {
      if (from.independentCell != null) {
        independentCell.set(from.independentCell);
      } else {
        independentCell = null;
      }
    }

    flags = from.flags;
  }

  /**
   * Behaves like set(CalcNormalCell) except for sourceCell. With needSetGrid, the existing
   * sourceCell object is updated through its set method, so every calc cell sharing it sees the
   * change; this needs sourceCell to be non-null already. Without needSetGrid, the reference is
   * simply replaced.
   */
  public void set(CalcNormalCell from, boolean needSetGrid) {
    if (needSetGrid) {
      sourceCell.set(from.sourceCell);
    } else {
      sourceCell = from.sourceCell;
    }

    this.row = from.row;
    this.value = from.value;

    if (independentCell == null) {
      if (from.independentCell != null) {
        independentCell = new NormalCell(from.independentCell);
      }
    } else {
      if (from.independentCell != null) {
        independentCell.set(from.independentCell);
      } else {
        independentCell = null;
      }
    }

    flags = from.flags;
  }

  /**
   * Built through the copy constructor, so the clone shares the sourceCell and value objects with
   * this cell.
   */
  public Object deepClone() {
    return new CalcNormalCell(this);
  }

  /**
   * The write order is the stream layout and must match readExternal field by field: version byte,
   * sourceCell, row, value, independentCell, flags.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeByte(1); // 版本号
    out.writeObject(sourceCell);
    out.writeInt(row);
    out.writeObject(value);
    out.writeObject(independentCell);
    out.writeInt(flags);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The version byte is read and ignored; reading it only keeps the stream position in step with
    // writeExternal.
    in.readByte(); // 版本号
    sourceCell = (NormalCell) in.readObject();
    row = in.readInt();
    value = in.readObject();
    independentCell = (NormalCell) in.readObject();
    flags = in.readInt();
  }

  /**
   * sourceCell is not part of this record. fillRecord therefore leaves sourceCell as it was (null
   * on a cell made with the no-argument constructor), and setSourceCell has to supply it. The
   * record order is row, value, independentCell, flags.
   */
  public byte []serialize() throws IOException
  {
    ByteArrayOutputRecord out = new ByteArrayOutputRecord();
    out.writeInt(row);
    out.writeObject(value, true);
    out.writeRecord(independentCell);
    out.writeInt(flags);
    return out.toByteArray();
  }

  public void fillRecord(byte []buf) throws IOException, ClassNotFoundException
  {
    // Reads the fields in exactly the order serialize wrote them; readRecord fills a new empty
    // NormalCell for the independent part.
    ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
    row = in.readInt();
    value = in.readObject(true);
    independentCell = (NormalCell)in.readRecord(new NormalCell());
    flags = in.readInt();
  }

  /**
   * The stream layout is flags, then value, then independentCell packed into a byte array, or null
   * when the cell has none. row and sourceCell are not written by this path.
   */
  public void write(DmObjectOutputStream out) throws IOException {
    out.writeInt(flags);
    out.writeObject(value);

    byte []buf = null;
    if (independentCell != null) {
      ByteArrayOutputRecord rout = new ByteArrayOutputRecord();
      rout.writeRecord(independentCell);
      buf = rout.toByteArray();
    }

    out.writeBytes(buf);
  }

  /**
   * Mirrors write. independentCell is assigned only when a byte array is present, so a null array
   * leaves any existing independent cell in place.
   */
  public void read(DmObjectInputStream in) throws IOException, ClassNotFoundException {
    flags = in.readInt();
    value = in.readObject();

    byte []buf = in.readByteArray();
    if (buf != null) {
      ByteArrayInputRecord rin = new ByteArrayInputRecord(buf);
      independentCell = (NormalCell)rin.readRecord(new NormalCell());
    }
  }

  public NormalCell getSourceCell() {
    return sourceCell;
  }

  /**
   * Also points an existing independent cell at the new template's cell set, so both NormalCells
   * refer to the same set.
   */
  public void setSourceCell(NormalCell cell) {
    this.sourceCell = cell;
    if (independentCell != null) {
      independentCell.setCellSet(cell.getCellSet());
    }
  }

  // 获取源格子的行号
  public int getSourceRow() {
    // Several calc rows can report the same source row; appendRowOffset relies on this when
    // counting rows.
    return sourceCell.getRow();
  }

  NormalCell getIndependentCellField() {
    return independentCell;
  }

  /**
   * 是否为参与联动计算的格子
   * @return true：联动计算，false：不是联动计算
   */
  public boolean isLinkageCalc() {
    // The _$5 answer is read from whichever NormalCell currently owns the expression, so making a
    // cell independent can change the result.
    if (independentCell == null) {
      return sourceCell._$5();
    } else {
      return independentCell._$5();
    }
  }

  /**
   * 是否已计算过
   * @return true：已计算过，false：未计算过
   */
  public boolean isCalculated() {
    return (flags & CALCULATED_FLAG) != 0;
  }

  /**
   * 设置格子是否计算过
   * @param isCalculated true：已计算过，false：未计算过
   */
  public void setCalculated(boolean isCalculated) {
    if (isCalculated) {
      flags |= CALCULATED_FLAG;
    } else {
      flags &= ~CALCULATED_FLAG;
    }
  }

  /**
   * The quoted state marks a string value entered with a leading apostrophe. getEditValue puts the
   * apostrophe back when it is set.
   */
  private boolean isQuoted() {
    return (flags & QUOTED_FLAG) != 0;
  }

  private void setQuoted(boolean quoted) {
    if (quoted) {
      flags |= QUOTED_FLAG;
    } else {
      flags &= ~QUOTED_FLAG;
    }
  }

  /**
   * Turning independence on builds the private NormalCell from sourceCell only once, so a repeated
   * call keeps earlier edits. Turning it off discards those edits, and the accessors route to
   * sourceCell again.
   */
  public void setIndependentCell(boolean isIndependent) {
    if (isIndependent) {
      if (independentCell == null) {
        independentCell = new NormalCell(sourceCell);
      }
    } else {
      independentCell = null;
    }
  }

  public boolean isIndependentCell() {
    return independentCell != null;
  }

  public NormalCell getIndependentCell() {
    return independentCell;
  }

  /**
   * 计算格子，设置value，并置成已计算过
   */
  public void calculate() {
    // A value that was already computed, or stored by setValue or setRealValue, is kept. reset and
    // setExpString clear the flag to force recomputation.
    if (isCalculated()) return;

    Expression exp = getExpression();
    if (exp == null) {
      // With no expression, the template's default value becomes the result, even when the cell is
      // independent.
      value = sourceCell.getDefValue();
    } else {
      CalcCellSet calcCs = getCalcCellSet();
      // 循环引用
      LinkedList<CalcNormalCell> calculatingCellList = calcCs._$3();
      if (calculatingCellList.contains(this)) {
        // A linkage cell reports the cycle as an error. Any other cell returns with its value
        // unchanged and its calculated flag still clear, so the outer calculation carries on with
        // the old value.
        if (isLinkageCalc()) {
          String errorCells = "";
          // The chain is listed in order and closed with this cell's id. For example, a list [A1,
          // B2] entered again by A1 gives "A1--B2--A1" between the two messages.
          for (INormalCell calcCell : calculatingCellList) {
            errorCells += calcCell.getCellId() + "--";
          }
          errorCells += getCellId();
          MessageManager mm = EngineMessage.get();
          throw new RQException(mm.getMessage("cellset.cell") +
                                 errorCells +
                                 mm.getMessage("cellset.circleRef"));
        } else {
          return;
        }
      }
      Context ctx = calcCs.getContext();
      // Kept so the finally block can give the cell set its previous current cell back after a
      // nested calculation.
      INormalCell oldCell = calcCs.getCurrent();

      try {
        // The cell is pushed before evaluation so that references back to it hit the check above.
        // The finally block pops it again even when evaluation fails.
        calculatingCellList.addLast(this);
        calcCs._$1(this);
        value = exp.calculate(ctx);
      } catch (RQException e) {
        MessageManager mm = EngineMessage.get();
        e.setMessage(mm.getMessage("error.cell", getCellId()) + ":" +
                      e.getMessage());
        throw e;
      } finally {
        calculatingCellList.removeLast();
        calcCs._$1((CalcNormalCell)oldCell);
      }
    }

    // Reached only after a successful evaluation or in the no-expression case. A thrown error
    // leaves the flag clear, so the next getValue tries again.
    setCalculated(true);
  }

  /**
   * 以本格为当前格计算表达式
   * @return 返回表达式值
   */
  public Object calculate(Expression exp) {
    // Evaluates an arbitrary expression with this cell handed to _$1, without touching value,
    // flags or the in-progress list. A null expression gives null.
    if (exp == null) return null;

    CalcCellSet calcCs = getCalcCellSet();
    Context ctx = calcCs.getContext();
    INormalCell oldCell = calcCs.getCurrent();

    try {
      calcCs._$1(this);
      return exp.calculate(ctx);
    } finally {
      // Hands the earlier cell from getCurrent back to _$1 even when the expression throws.
      calcCs._$1((CalcNormalCell)oldCell);
    }
  }

  /**
   * 重置格子，如果是联动计算，value置空，置成未计算过
   */
  public void reset() {
    // Only linkage cells are cleared. Other cells keep their value and calculated flag through a
    // reset.
    if (isLinkageCalc()) {
      value = null;
      setCalculated(false);
    }
  }

  public int getRow() {
    return row;
  }

  /**
   * Changes only this calc cell's row; the template's row is untouched.
   */
  public void setRow(int r) {
    row = r;
  }

  public int getCol() {
    return sourceCell.getCol();
  }

  /**
   * Unlike setRow, this writes through to the shared sourceCell, so every calc cell built from it
   * changes column too.
   */
  public void setCol(int c) {
    sourceCell.setCol(c);
  }

  public String getCellId() {
    return CellLocation.getCellId(row, getCol());
  }

  /**
   * Both getters return the template's calculated set, not the design-time DataCalc that
   * getDataCalc casts to.
   */
  public ICellSet getCellSet() {
    return sourceCell.getCalcCellSet();
  }

  public CalcCellSet getCalcCellSet() {
    return sourceCell.getCalcCellSet();
  }

  /**
   * Refused with an exception when the current set's password level is above 0. Otherwise the
   * template and any independent cell are both moved to the new set, which must be a CalcCellSet
   * for the casts to work.
   */
  public void setCellSet(ICellSet cellSet) {
    CalcCellSet oldCs = getCalcCellSet();
    if (oldCs != null && oldCs.getCurrentPasswordLevel() > 0) {
      MessageManager mm = EngineMessage.get();
      throw new RQException(mm.getMessage("cellset.executeOnly"));
    }

    sourceCell._$1((CalcCellSet)cellSet);
    if (independentCell != null) {
      independentCell._$1((CalcCellSet)cellSet);
    }
  }

  /**
   * The expression comes from independentCell when present, which is how an independent cell can
   * calculate differently from the others sharing its template.
   */
  private Expression getExpression() {
    if (independentCell == null) {
      return sourceCell._$1();
    } else {
      return independentCell._$1();
    }
  }

  /**
   * 计算格子值的类型
   * @return 值类型
   */
  public byte calcExpValueType(Context ctx) {
    // Goes through getValue, so this may trigger a calculation. With a null value, the
    // expression's type is asked; with no expression either, 101 is returned, the same code used
    // for values that are neither DBObject (1) nor FileObject (2).
    Object ob = getValue();
    if (ob == null) {
      Expression exp = getExpression();
      return exp == null ? (byte)101 : exp.getExpValueType(ctx);
    } else if (ob instanceof DBObject) {
      return 1;
    } else if (ob instanceof FileObject) {
      return 2;
    } else {
      return 101;
    }
  }

  private boolean isDigit(char ch) {
    return ch >= '0' && ch <= '9';
  }

  private boolean isUpperLetter(char ch) {
    return ch >= 'A' && ch <= 'Z';
  }

  /**
   * True when the nearest non-whitespace character before pos is a dot. In "t.A1", for instance,
   * A1 is a member name and is not translated. Reaching the start of the string returns false.
   */
  private boolean hasDotBefore(String exp, int pos) {
    for (int i = pos - 1; i >= 0; --i) {
      char ch = exp.charAt(i);
      if (ch == '.') {
        return true;
      } else if (!Character.isWhitespace(ch)) {
        return false;
      }
    }

    return false;
  }

  /**
   * True when the first non-whitespace character at or after pos is ch; used to find a '[' offset
   * following a reference. Running off the end returns false.
   */
  private boolean isCharAfterSpaces(String exp, int pos, char ch) {
    for (int len = exp.length(); pos < len; ++pos) {
      char c = exp.charAt(pos);
      if (c == ch) {
        return true;
      } else if (!Character.isWhitespace(c)) {
        return false;
      }
    }

    return false;
  }

  private CalcNormalCell getCalcCell(CellLocation location) {
    if (location == null) {
      return null;
    } else {
      return getCalcCell(location.getRow(), location.getCol());
    }
  }

  /**
   * Bounds check against the calc set's own 1-based row and column counts. Out-of-range positions
   * give null, and callers then keep the reference text as written.
   */
  private CalcNormalCell getCalcCell(int row, int col) {
    CalcCellSet calcCs = getCalcCellSet();
    if (row > calcCs.getRowCount() || col > calcCs.getColCount() || row < 1 || col < 1) {
      return null;
    } else {
      return calcCs.getCalcCell(row, col);
    }
  }

  private NormalCell getNormalCell(CellLocation location) {
    if (location == null) {
      return null;
    } else {
      return getNormalCell(location.getRow(), location.getCol());
    }
  }

  /**
   * The template's cell set is expected to be a DataCalc; the cast fails otherwise.
   */
  private DataCalc getDataCalc() {
    return (DataCalc)sourceCell.getCellSet();
  }

  /**
   * Same check as getCalcCell, but against the DataCalc template sheet, since calc-form
   * expressions name template positions.
   */
  private NormalCell getNormalCell(int row, int col) {
    DataCalc dc = getDataCalc();
    if (row > dc.getRowCount() || col > dc.getColCount() || row < 1 || col < 1) {
      return null;
    } else {
      return dc._$7(row, col);
    }
  }

  /**
   * Same test as isCharAfterSpaces with '#'. A '#' after a reference stops appendRowOffset from
   * writing an offset.
   */
  private boolean isHashAfterSpaces(String exp, int pos) {
    for (int len = exp.length(); pos < len; ++pos) {
      char ch = exp.charAt(pos);
      if (ch == '#') {
        return true;
      } else if (!Character.isWhitespace(ch)) {
        return false;
      }
    }

    return false;
  }

  /**
   * Appends "[n]" after a template id. destRow is the row of the calc cell that getCell picks for
   * srcCell's template relative to this cell, or this cell's row when there is none. n counts,
   * with a sign, the rows between srcCell's row and destRow that come from srcCell's source row,
   * plus one.
   */
  private void appendRowOffset(CalcNormalCell srcCell, String exp, int pos, StringBuffer sb) {
    if (isHashAfterSpaces(exp, pos)) return;

    int srcRow = srcCell.getSourceRow(), destRow;
    CalcCellSet calcCs = getCalcCellSet();
    CalcNormalCell cellRef = calcCs.getCell(srcCell.getSourceCell(), this);

    if (cellRef == null) {
      destRow = getRow();
    } else {
      destRow = cellRef.getRow();
    }

    int row = srcCell.getRow();
    int offset = 0;
    // For example, srcCell at row 3 with source row 2 and destRow 7: rows 4, 5 and 6 are examined,
    // and if rows 4 and 6 come from source row 2, offset goes -1, -2, -3 and "[-3]" is written.
    if (destRow > row) {
      offset = -1;
      for (int i = row + 1; i < destRow; ++i) {
        if (calcCs.getCalcRowCell(i).getSourceRow() == srcRow) {
          --offset;
        }
      }
    } else if (destRow < row) {
      // For example, srcCell at row 5 and destRow 2: rows 3 and 4 are examined, and if only row 3
      // comes from the same source row, offset goes 1, 2 and "[2]" is written.
      offset = 1;
      for (int i = destRow + 1; i < row; ++i) {
        if (calcCs.getCalcRowCell(i).getSourceRow() == srcRow) {
          ++offset;
        }
      }
    }

    // When destRow equals srcCell's row, neither branch runs and "[0]" is written.
    sb.append('[');
    sb.append(offset);
    sb.append(']');
  }

  /**
   * Rewrites one identifier exp[start,end) into the id of the template cell behind the calc cell
   * it names, keeping its '$' markers, then adds the row offset. The scan finds where the row part
   * starts: just after a '$' that follows the column letters, or at the first digit.
   */
  private void appendReference(String exp, int start, int end, StringBuffer sb) {
    int dollar = -1;
    int from = -1;
    for (int j = start + 1; j < end; ++j) {
      char ch = exp.charAt(j);
      if (ch == '$') {
        dollar = j;
        from = j + 1;
        break;
      } else if (isDigit(ch)) {
        from = j;
        break;
      } else if (!isUpperLetter(ch)) {
        break;
      }
    }

    // No row part was found, as in "SUM" or "AB", so the identifier is not a reference and is
    // copied as is.
    if (from == -1) {
      sb.append(exp.substring(start, end));
    } else if (exp.charAt(start) == '$'){
      if (dollar == -1) {
        CellLocation src = CellLocation.parse(exp.substring(start + 1, end));
        CalcNormalCell srcCell = getCalcCell(src);
        if (srcCell != null) {
          sb.append('$');
          // The template id is written instead of the calc position. A position outside the calc
          // set falls through to the else branch and keeps its original text.
          sb.append(srcCell.getSourceCell().getCellId());
          appendRowOffset(srcCell, exp, end, sb);
        } else {
          sb.append(exp.substring(start, end));
        }
      } else {
        int srcCol = CellLocation.parseCol(exp.substring(start + 1, dollar));
        int srcRow = CellLocation.parseRow(exp.substring(from, end));
        CalcNormalCell srcCell = getCalcCell(srcRow, srcCol);
        if (srcCell != null) {
          NormalCell nc = srcCell.getSourceCell();
          sb.append('$');
          sb.append(CellLocation.toCol(nc.getCol()));
          sb.append('$');
          sb.append(CellLocation.toRow(nc.getRow()));
          appendRowOffset(srcCell, exp, end, sb);
        } else {
          sb.append(exp.substring(start, end));
        }
      }
    } else {
      // With no leading '$', the same two forms "B5" and "B$5" are handled, and the output has no
      // leading '$'.
      if (dollar == -1) {
        CellLocation src = CellLocation.parse(exp.substring(start, end));
        CalcNormalCell srcCell = getCalcCell(src);
        if (srcCell != null) {
          sb.append(srcCell.getSourceCell().getCellId());
          appendRowOffset(srcCell, exp, end, sb);
        } else {
          sb.append(exp.substring(start, end));
        }
      } else {
        int srcCol = CellLocation.parseCol(exp.substring(start, dollar));
        int srcRow = CellLocation.parseRow(exp.substring(from, end));
        CalcNormalCell srcCell = getCalcCell(srcRow, srcCol);
        if (srcCell != null) {
          NormalCell nc = srcCell.getSourceCell();
          sb.append(CellLocation.toCol(nc.getCol()));
          sb.append('$');
          sb.append(CellLocation.toRow(nc.getRow()));
          appendRowOffset(srcCell, exp, end, sb);
        } else {
          sb.append(exp.substring(start, end));
        }
      }
    }
  }

  /**
   * 从显示格式的表达式转换成计算表达式格式
   * @param exp 前端表达式
   * @return 计算表达式
   */
  public String dispExpToCalcExp(String exp) {
    // Walks the display text one token at a time. Quoted strings and symbols are copied unchanged,
    // and identifiers that may be references go to appendReference. Null or empty input gives
    // null, which the setters then store.
    if (exp == null || exp.length() == 0) return null;

    StringBuffer sb = new StringBuffer(64);
    for (int i = 0, len = exp.length(); i < len;) {
      char ch = exp.charAt(i);
      // Quoted text is copied whole, so cell-like words inside strings are never rewritten. An
      // unclosed quote copies the rest of the text and ends the scan.
      if (ch == '\'' || ch == '"') {
        // 处理字符串""
        int end = Sentence.scanQuotation(exp, i);
        if (end < 0) {
          sb.append(exp.substring(i)); // 格式有问题，直接添加
          break;
        } else {
          // scanQuotation returns the index of the closing quote; ++end makes the substring
          // include it and moves i past it.
          sb.append(exp.substring(i, ++end));
          i = end;
        }
      } else if (KeyWord.isSymbol(ch) || ch == '#' || ch == '~') {
        sb.append(ch);
        ++i;
      } else {
        // 处理单元格标识符
        int end = KeyWord.scanId(exp, i + 1);
        // Short identifiers, ones starting with neither an upper-case letter nor '$', and ones
        // following a dot are copied unchanged; for example, "x", "a1" and "t.A1" stay as written.
        if (end - i < 2 || !isUpperLetter(ch) && ch != '$' || hasDotBefore(exp, i)) {
          sb.append(exp.substring(i, end));
          i = end;
        } else {
          // 去除单元格后面的#
          if (exp.charAt(end - 1) == '#') {
            if (exp.charAt(--end - 1) == '#') --end;
          }

          appendReference(exp, i, end, sb);
          i = end;
        }
      }
    }

    return sb.toString();
  }

  /**
   * 计算表达式转换成显示表达式
   * @param exp 计算表达式
   * @return 显示表达式
   */
  private String calcExpToDispExp(String exp) {
    // Reverses dispExpToCalcExp for this cell. Each template reference, with its optional "[n]"
    // offset, is resolved to the calc cell it means here, and that cell's id is written; a
    // reference that resolves to no cell is written as "#REF!".
    if (exp == null || exp.length() == 0) return null;

    CalcCellSet calcCs = getCalcCellSet();
    // The DataCalc is needed to build offset expressions, which parse template references.
    DataCalc dc = calcCs.getDataCalc();
    StringBuffer sb = new StringBuffer(64);
    for (int i = 0, len = exp.length(); i < len;) {
      char ch = exp.charAt(i);
      if (ch == '\'' || ch == '"') {
        // 处理字符串""
        int end = Sentence.scanQuotation(exp, i);
        if (end < 0) {
          sb.append(exp.substring(i)); // 格式有问题，直接添加
          break;
        } else {
          sb.append(exp.substring(i, ++end));
          i = end;
        }
      } else if (KeyWord.isSymbol(ch) || ch == '#' || ch == '~') {
        sb.append(ch);
        ++i;
      } else {
        // 处理单元格标识符
        int end = KeyWord.scanId(exp, i + 1);
        if (end - i < 2 || !isUpperLetter(ch) && ch != '$' || hasDotBefore(exp, i)) {
          sb.append(exp.substring(i, end));
          i = end;
          continue;
        }

        // 去除单元格后面的#
        if (exp.charAt(end - 1) == '#') {
          if (exp.charAt(--end - 1) == '#') --end;
        }

        // This is the same scan as in appendReference, locating the '$' or the first digit of the
        // row part.
        int dollar = -1;
        int from = -1;
        for (int j = i + 1; j < end; ++j) {
          char nextCh = exp.charAt(j);
          if (nextCh == '$') {
            dollar = j;
            from = j + 1;
            break;
          } else if (isDigit(nextCh)) {
            from = j;
            break;
          } else if (!isUpperLetter(nextCh)) {
            break;
          }
        }

        if (from == -1) {
          sb.append(exp.substring(i, end));
          i = end;
        } else if (ch == '$'){
          if (dollar == -1) {
            CellLocation src = CellLocation.parse(exp.substring(i + 1, end));
            // The text names a template position, so it is looked up in the DataCalc. A position
            // outside the template keeps its text.
            NormalCell srcCell = getNormalCell(src);
            if (srcCell != null) {
              CalcNormalCell c;
              // With a bracketed offset, the reference and its brackets are evaluated together as
              // one expression that yields the target calc cell, and end moves past ']' so the
              // offset is not copied. An unmatched '[' falls back to getCell, and the later passes
              // copy the bracket text.
              if (isCharAfterSpaces(exp, end, '[')) {
                int pos = Sentence.scanBracket(exp, end);
                if (pos < 0) {
                  c = calcCs.getCell(srcCell, this);
                } else {
                  end = pos + 1;
                  Context ctx = calcCs.getContext();
                  Expression offsetExp = new Expression(dc, ctx, exp.substring(i, end));
                  c = (CalcNormalCell)offsetExp.calculateCell(ctx);
                }
              } else {
                c = calcCs.getCell(srcCell, this);
              }

              // No calc cell matches the template cell for this position, so the reference is
              // shown as "#REF!".
              if (c == null) {
                sb.append("#REF!");
              } else {
                sb.append('$');
                sb.append(c.getCellId());
              }
            } else {
              sb.append(exp.substring(i, end));
            }
          } else {
            // The "$B$5" form: the output keeps both '$' markers around the resolved cell's column
            // and row.
            int srcCol = CellLocation.parseCol(exp.substring(i + 1, dollar));
            int srcRow = CellLocation.parseRow(exp.substring(from, end));
            NormalCell srcCell = getNormalCell(srcRow, srcCol);
            if (srcCell != null) {
              CalcNormalCell c;
              if (isCharAfterSpaces(exp, end, '[')) {
                int pos = Sentence.scanBracket(exp, end);
                if (pos < 0) {
                  c = calcCs.getCell(srcCell, this);
                } else {
                  end = pos + 1;
                  Context ctx = calcCs.getContext();
                  Expression offsetExp = new Expression(dc, ctx, exp.substring(i, end));
                  c = (CalcNormalCell)offsetExp.calculateCell(ctx);
                }
              } else {
                c = calcCs.getCell(srcCell, this);
              }

              if (c == null) {
                sb.append("#REF!");
              } else {
                sb.append('$');
                sb.append(CellLocation.toCol(c.getCol()));
                sb.append('$');
                sb.append(CellLocation.toRow(c.getRow()));
              }
            } else {
              sb.append(exp.substring(i, end));
            }
          }

          i = end;
        } else {
          // Without a leading '$', the "B5" and "B$5" forms are resolved the same way as above,
          // with no leading '$' in the output.
          if (dollar == -1) {
            CellLocation src = CellLocation.parse(exp.substring(i, end));
            NormalCell srcCell = getNormalCell(src);
            if (srcCell != null) {
              CalcNormalCell c;
              if (isCharAfterSpaces(exp, end, '[')) {
                int pos = Sentence.scanBracket(exp, end);
                if (pos < 0) {
                  c = calcCs.getCell(srcCell, this);
                } else {
                  end = pos + 1;
                  Context ctx = calcCs.getContext();
                  Expression offsetExp = new Expression(dc, ctx, exp.substring(i, end));
                  c = (CalcNormalCell)offsetExp.calculateCell(ctx);
                }
              } else {
                c = calcCs.getCell(srcCell, this);
              }

              if (c == null) {
                sb.append("#REF!");
              } else {
                sb.append(c.getCellId());
              }
            } else {
              sb.append(exp.substring(i, end));
            }
          } else {
            // The "B$5" form: only the row '$' is written back.
            int srcCol = CellLocation.parseCol(exp.substring(i, dollar));
            int srcRow = CellLocation.parseRow(exp.substring(from, end));
            NormalCell srcCell = getNormalCell(srcRow, srcCol);
            if (srcCell != null) {
              CalcNormalCell c;
              if (isCharAfterSpaces(exp, end, '[')) {
                int pos = Sentence.scanBracket(exp, end);
                if (pos < 0) {
                  c = calcCs.getCell(srcCell, this);
                } else {
                  end = pos + 1;
                  Context ctx = calcCs.getContext();
                  Expression offsetExp = new Expression(dc, ctx, exp.substring(i, end));
                  c = (CalcNormalCell)offsetExp.calculateCell(ctx);
                }
              } else {
                c = calcCs.getCell(srcCell, this);
              }

              if (c == null) {
                sb.append("#REF!");
              } else {
                sb.append(CellLocation.toCol(c.getCol()));
                sb.append('$');
                sb.append(CellLocation.toRow(c.getRow()));
              }
            } else {
              sb.append(exp.substring(i, end));
            }
          }

          i = end;
        }
      }
    }

    return sb.toString();
  }

  /**
   * 获取格子编辑时的值
   * @return 表达式字符串
   */
  public String getExpString() {
    CalcCellSet calcCs = getCalcCellSet();
    // In a password-protected set, linkage cells hide their expression and return null.
    if (calcCs.getCurrentPasswordLevel() > 0 && isLinkageCalc()) {
      return null;
    }

    String exp = independentCell == null ? sourceCell.getExpString() :
                                           independentCell.getExpString();
    // 设置本格为当前格
    calcCs._$1(this);
    // calcExpToDispExp evaluates bracketed offsets through the cell set's context. Unlike
    // calculate(Expression), the cell passed to _$1 just above is not restored afterwards.
    return calcExpToDispExp(exp);
  }

  private boolean isFormula(String exp) {
    // Display text starting with '=' counts as a formula; in a protected set, setExpString rejects
    // such input.
    return exp != null && exp.startsWith("=");
  }

  /**
   * 设置格子编辑时的值
   * @param exp 表达式字符串
   */
  public void setExpString(String exp) {
    CalcCellSet calcCs = getCalcCellSet();
    // A password level above 0 refuses changes to linkage cells and refuses formulas. Plain values
    // on other cells are still accepted.
    if (calcCs.getCurrentPasswordLevel() > 0 && (isLinkageCalc() || isFormula(exp))) {
      return;
    }

    // The text is converted to template form first, so the stored expression holds source ids and
    // row offsets.
    exp = dispExpToCalcExp(exp);
    if (independentCell == null) {
      // 设置表达式字符串要联动重置本列上需要联动计算的格子
      CalcCellSet cs = sourceCell.getCalcCellSet();
      NormalCell nc = sourceCell;
      nc.setExpString(exp);
      // Read after the new expression is stored, so the reset below follows the cell's state under
      // the new expression.
      boolean isLinkageCalc = isLinkageCalc();
      int colNum = getCol();
      int rowCount = cs.getRowCount();
      // The template expression is shared by every non-independent calc cell in this column built
      // from the same sourceCell, so all of them are marked uncalculated; independent cells keep
      // their own expression. For example, with a template expanded into rows 3-6 and row 5
      // independent, rows 3, 4 and 6 are reset.
      for (int i = 1; i <= rowCount; ++i) {
        CalcNormalCell cell = cs.getCalcCell(i, colNum);
        if (!cell.isIndependentCell() && cell.sourceCell == nc) {
          cell.setCalculated(false);
          if (isLinkageCalc) cell.value = null;
        }
      }
    } else {
      // An independent expression belongs to this cell alone, so only this cell is reset.
      independentCell.setExpString(exp);
      setCalculated(false);
      if (isLinkageCalc()) value = null;
    }
  }

  /**
   * 转成源格子后设置编辑时的值
   * @param exp 表达式字符串
   */
  public void resetExpString(String exp) {
    // Applies the same translation as setExpString, but with no password check and no reset of
    // calculated flags or values.
    exp = dispExpToCalcExp(exp);
    if (independentCell == null) {
      sourceCell.setExpString(exp);
    } else {
      independentCell.setExpString(exp);
    }
  }

  /**
   * 判断格子是否为空白格子
   * @return true：格子为空白格子，false：格子不为空白格子
   */
  boolean isBlank() {
    // A cell is blank only when both the owning NormalCell's expression and the cached value are
    // null.
    if (independentCell == null) {
      return sourceCell.getExpString() == null && value == null;
    } else {
      return independentCell.getExpString() == null && value == null;
    }
  }

  public Object getValue() {
    // Calculates on first access. Later calls return the cached value until reset or an expression
    // change clears the flag.
    calculate();
    return value;
  }

  // isCalculate为false时不计算，直接返回value
  public Object getValue(boolean isCalculate) {
    return isCalculate ? getValue() : value;
  }

  public void setValue(Object o) {
    CalcCellSet calcCs = getCalcCellSet();
    // A password level above 2 makes values read-only, and the call is ignored without an error.
    if (calcCs.getCurrentPasswordLevel() > 2) {
      return;
    }
    if (o instanceof String) {
      String str = (String)o;
      // A leading apostrophe forces text: "'123" stores "123" as a String and sets the quoted
      // flag, and getEditValue gives "'123" back.
      if (str.startsWith("'")) {
        value = str.substring(1);
        setQuoted(true);
      } else {
        setQuoted(false);
        // Type 0 keeps the string exactly as typed; any other type lets Variant.parseCellValue
        // turn it into a typed value.
        if (getType() == 0) {
          value = o;
        } else {
          value = Variant.parseCellValue(str);
        }
      }
    } else {
      setQuoted(false);
      value = o;
    }

    // Marking the value calculated stops calculate() from replacing it with the expression result.
    // For linkage cells, setUnlinkage is called on whichever NormalCell owns the expression.
    setCalculated(true);
    if (isLinkageCalc()) {
      if (independentCell == null) {
        sourceCell.setUnlinkage();
      } else {
        independentCell.setUnlinkage();
      }
    }
  }

  // 不检查引号，不去除引号
  public void setRealValue(Object o) {
    // Same as setValue but without the apostrophe or type handling. A String "'x" is stored with
    // its apostrophe, and the quoted flag is cleared.
    if (getCalcCellSet().getCurrentPasswordLevel() > 2) return;

    setQuoted(false);
    value = o;

    setCalculated(true);
    if (isLinkageCalc()) {
      if (independentCell == null) {
        sourceCell.setUnlinkage();
      } else {
        independentCell.setUnlinkage();
      }
    }
  }

  public void setValueOnly(Object o) {
    // Replaces value only: there is no password check and the flags are untouched, so an
    // uncalculated cell still recalculates and overwrites it on the next getValue.
    value = o;
  }

  /**
   * 获取格子编辑时的值
   * @return 字符串
   */
  public String getEditValue() {
    // Uses the cached value without calculating, so an uncalculated cell shows its current value,
    // which may be null.
    String str = Variant.toString(getValue(false));
    if (isQuoted() ) {
      return '\'' + str;
    } else {
      return str;
    }
  }

  /**
   * 设置默认值
   * @param defValue 默认值
   */
  public void setDefValue(Object defValue) {
    sourceCell.setDefValue(defValue);
  }

  /**
   * 获取默认值
   * @return 默认值
   */
  public Object getDefValue() {
    return sourceCell.getDefValue();
  }

  /**
   * 获取格子显示时的值
   * @return 字符串
   */
  public String getDispValue() {
    // Shows the cached value without calculating. With no format, or only whitespace, a Double is
    // rounded half-up to six decimals, for example 1.23456789 to 1.234568 and 2.0000004 to 2.0;
    // otherwise Variant.format applies the format.
    Object val = getValue(false);
    String format = getFormat();
    if (format == null || format.trim().equals("")) { //无格式时
      if (val instanceof Double) {
        BigDecimal dou = new BigDecimal(((Double) val).doubleValue());
        return Double.toString(dou.setScale(6, BigDecimal.ROUND_HALF_UP).
                               doubleValue());
      } else {
        return Variant.toString(val);
      }
    } else {
      return Variant.format(val, format);
    }
  }

  public byte getType() {
    // Like the property accessors that follow, this picks independentCell when present and
    // sourceCell otherwise. Setting a property on a non-independent cell therefore changes it for
    // every calc cell sharing that template.
    if (independentCell == null) {
      return sourceCell.getType();
    } else {
      return independentCell.getType();
    }
  }

  public void setType(byte type) {
    if (independentCell == null) {
      sourceCell.setType(type);
    } else {
      independentCell.setType(type);
    }
  }

  public boolean isPassword() {
    if (independentCell == null) {
      return sourceCell.isPassword();
    } else {
      return independentCell.isPassword();
    }
  }

  public void setPassword(boolean isPassword) {
    if (independentCell == null) {
      sourceCell.setPassword(isPassword);
    } else {
      independentCell.setPassword(isPassword);
    }
  }

  public int getRowMergedCount() {
    // Converts the template's merge size into calc rows. It walks the calc rows after this one
    // while _$7 maps them into the template span [oldBeginRow, oldEndRow], and stops at the first
    // row mapping outside the span, or back to oldBeginRow when isUpdateLevel holds.
    int count = sourceCell.getRowMergedCount();
    // Counts below 2, including 0, mean the cell is not merged, so 1 is returned.
    if (count < 2) return 1;

    CalcCellSet calcCs = getCalcCellSet();
    DataCalc dc = getDataCalc();
    int oldBeginRow = sourceCell.getRow();
    int oldEndRow = oldBeginRow + count - 1;
    boolean isUpdateLevel = dc.getRowLevel(oldBeginRow) <= dc.getRowLevel(oldEndRow);
    int rowCount = calcCs.getRowCount();
    // For example, with a template merge over rows 4-6, this cell at row 10, rows 11 and 12
    // mapping to 5 and 6, and row 13 mapping to 7, the result is 3.
    for (int r = row + 1; r <= rowCount; ++r) {
      int oldRow = calcCs._$7(r);
      if (oldRow < oldBeginRow || oldRow > oldEndRow ||
          oldRow == oldBeginRow && isUpdateLevel) {
        return r - row;
      }
    }

    // 如果是合并到最后一行的单元格
    return rowCount - row + 1;
  }

  public void setRowMergedCount(int rowMergedCount) {
    // Maps a calc-row merge size back onto the template. The row cell at the last merged calc row
    // gives a source row, and the template merge spans from sourceCell's row to there. For
    // example, at row 10 with size 3, if calc row 12 comes from source row 8 and sourceCell is at
    // row 5, the template merge becomes 4.
    if (rowMergedCount < 1) rowMergedCount = 1;
    CalcCellSet calcCs = getCalcCellSet();
    // 因为src不一定连续，要考虑合并后，被合并行之间源格子没被合并，所以这里新合并大小不一定等于rowMergedCount
    int oldLastRow = ((CalcRowCell)calcCs.getRowCell(row+rowMergedCount-1)).getSourceRow();
    int newRowMergedCount = oldLastRow - sourceCell.getRow() + 1;
    // A last source row at or above sourceCell's row gives 1 or less, which is stored as 1.
    if (newRowMergedCount > 1) {
      sourceCell.setRowMergedCount(newRowMergedCount);
    } else {
      sourceCell.setRowMergedCount(1);
    }
  }

  public int getColMergedCount() {
    // Column merges come straight from the template, with no translation.
    return sourceCell.getColMergedCount();
  }

  public void setColMergedCount(int colMergedCount) {
    sourceCell.setColMergedCount(colMergedCount);
  }

  public boolean isMerged() {
    return sourceCell.isMerged();
  }

  public int getEndRow() {
    // For example, row 10 with a merge of 3 ends at row 12; an unmerged cell ends on its own row.
    int count = getRowMergedCount();
    return count > 1 ? row + count - 1 : row;
  }

  public int getEndCol() {
    return sourceCell.getEndCol();
  }

  public String getFormat() {
    // Style getters such as this one pass this calc cell into the chosen NormalCell's _$ method,
    // while the matching setters call plain setters without it.
    if (independentCell == null) {
      return sourceCell._$14(this);
    } else {
      return independentCell._$14(this);
    }
  }

  public void setFormat(String format) {
    if (independentCell == null) {
      sourceCell.setFormat(format);
    } else {
      independentCell.setFormat(format);
    }
  }

  public String checkValidity() {
    // Follows the same pattern as getFormat: this calc cell is handed to the chosen NormalCell's
    // _$13.
    if (independentCell == null) {
      return sourceCell._$13(this);
    } else {
      return independentCell._$13(this);
    }
  }

  public float getIndent() {
    if (independentCell == null) {
      return sourceCell._$12(this);
    } else {
      return independentCell._$12(this);
    }
  }

  public void setIndent(float indent) {
    if (independentCell == null) {
      sourceCell.setIndent(indent);
    } else {
      independentCell.setIndent(indent);
    }
  }

  public int getForeColor() {
    if (independentCell == null) {
      return sourceCell._$7(this);
    } else {
      return independentCell._$7(this);
    }
  }

  public void setForeColor(int foreColor) {
    if (independentCell == null) {
      sourceCell.setForeColor(foreColor);
    } else {
      independentCell.setForeColor(foreColor);
    }
  }

  public int getBackColor() {
    if (independentCell == null) {
      return sourceCell._$6(this);
    } else {
      return independentCell._$6(this);
    }
  }

  public void setBackColor(int backColor) {
    if (independentCell == null) {
      sourceCell.setBackColor(backColor);
    } else {
      independentCell.setBackColor(backColor);
    }
  }

  public String getFontName() {
    if (independentCell == null) {
      return sourceCell._$5(this);
    } else {
      return independentCell._$5(this);
    }
  }

  public void setFontName(String fontName) {
    if (independentCell == null) {
      sourceCell.setFontName(fontName);
    } else {
      independentCell.setFontName(fontName);
    }
  }

  public short getFontSize() {
    if (independentCell == null) {
      return sourceCell._$4(this);
    } else {
      return independentCell._$4(this);
    }
  }

  public void setFontSize(short fontSize) {
    if (independentCell == null) {
      sourceCell.setFontSize(fontSize);
    } else {
      independentCell.setFontSize(fontSize);
    }
  }

  public String getNotes() {
    if (independentCell == null) {
      return sourceCell._$3(this);
    } else {
      return independentCell._$3(this);
    }
  }

  public void setNotes(String description) {
    if (independentCell == null) {
      sourceCell.setNotes(description);
    } else {
      independentCell.setNotes(description);
    }
  }

  public String getTip() {
    if (independentCell == null) {
      return sourceCell._$2(this);
    } else {
      return independentCell._$2(this);
    }
  }

  public void setTip(String tip) {
    if (independentCell == null) {
      sourceCell.setTip(tip);
    } else {
      independentCell.setTip(tip);
    }
  }

  public String getHyperlink() {
    if (independentCell == null) {
      return sourceCell._$1(this);
    } else {
      return independentCell._$1(this);
    }
  }

  public void setHyperlink(String hyperlink) {
    if (independentCell == null) {
      sourceCell.setHyperlink(hyperlink);
    } else {
      independentCell.setHyperlink(hyperlink);
    }
  }

  public boolean isVisible() {
    // Visibility is read through _$11 with this calc cell passed in, like the other style getters.
    if (independentCell == null) {
      return sourceCell._$11(this);
    } else {
      return independentCell._$11(this);
    }
  }

  public void setVisible(boolean isVisible) {
    if (independentCell == null) {
      sourceCell.setVisible(isVisible);
    } else {
      independentCell.setVisible(isVisible);
    }
  }

  public boolean isBold() {
    if (independentCell == null) {
      return sourceCell._$10(this);
    } else {
      return independentCell._$10(this);
    }
  }

  public void setBold(boolean isBold) {
    if (independentCell == null) {
      sourceCell.setBold(isBold);
    } else {
      independentCell.setBold(isBold);
    }
  }

  public boolean isItalic() {
    if (independentCell == null) {
      return sourceCell._$9(this);
    } else {
      return independentCell._$9(this);
    }
  }

  public void setItalic(boolean isItalic) {
    if (independentCell == null) {
      sourceCell.setItalic(isItalic);
    } else {
      independentCell.setItalic(isItalic);
    }
  }

  public boolean isUnderline() {
    if (independentCell == null) {
      return sourceCell._$8(this);
    } else {
      return independentCell._$8(this);
    }
  }

  public void setUnderline(boolean isUnderline) {
    if (independentCell == null) {
      sourceCell.setUnderline(isUnderline);
    } else {
      independentCell.setUnderline(isUnderline);
    }
  }

  public int getLimit() {
    // Plain accessors from here on forward to the chosen NormalCell without passing this calc
    // cell.
    if (independentCell == null) {
      return sourceCell.getLimit();
    } else {
      return independentCell.getLimit();
    }
  }

  public void setLimit(int limit) {
    if (independentCell == null) {
      sourceCell.setLimit(limit);
    } else {
      independentCell.setLimit(limit);
    }
  }

  public IRecord getTypeObject() {
    // Returns the chosen NormalCell's type object directly.
    if (independentCell == null) {
      return sourceCell.getTypeObject();
    } else {
      return independentCell.getTypeObject();
    }
  }

  public void setTypeObject(IRecord obj) {
    if (independentCell == null) {
      sourceCell.setTypeObject(obj);
    } else {
      independentCell.setTypeObject(obj);
    }
  }

  public CellGraphConfig getCellGraphConfig() {
    // Returns the chosen NormalCell's graph configuration directly.
    if (independentCell == null) {
      return sourceCell.getCellGraphConfig();
    } else {
      return independentCell.getCellGraphConfig();
    }
  }

  public void setCellGraphConfig(CellGraphConfig cgConfig) {
    if (independentCell == null) {
      sourceCell.setCellGraphConfig(cgConfig);
    } else {
      independentCell.setCellGraphConfig(cgConfig);
    }
  }

  public boolean isTextWrap() {
    if (independentCell == null) {
      return sourceCell.isTextWrap();
    } else {
      return independentCell.isTextWrap();
    }
  }

  public void setTextWrap(boolean wrap) {
    if (independentCell == null) {
      sourceCell.setTextWrap(wrap);
    } else {
      independentCell.setTextWrap(wrap);
    }
  }

  public boolean isSplitted() {
    if (independentCell == null) {
      return sourceCell.isSplitted();
    } else {
      return independentCell.isSplitted();
    }
  }

  public void setSplitted(boolean isSplitted) {
    if (independentCell == null) {
      sourceCell.setSplitted(isSplitted);
    } else {
      independentCell.setSplitted(isSplitted);
    }
  }

  public byte getExportMode() {
    if (independentCell == null) {
      return sourceCell.getExportMode();
    } else {
      return independentCell.getExportMode();
    }
  }

  public void setExportMode(byte mode) {
    if (independentCell == null) {
      sourceCell.setExportMode(mode);
    } else {
      independentCell.setExportMode(mode);
    }
  }

  public byte getAdjustSizeMode() {
    if (independentCell == null) {
      return sourceCell.getAdjustSizeMode();
    } else {
      return independentCell.getAdjustSizeMode();
    }
  }

  public void setAdjustSizeMode(byte mode) {
    if (independentCell == null) {
      sourceCell.setAdjustSizeMode(mode);
    } else {
      independentCell.setAdjustSizeMode(mode);
    }
  }

  public byte getHAlign() {
    if (independentCell == null) {
      return sourceCell.getHAlign();
    } else {
      return independentCell.getHAlign();
    }
  }

  public void setHAlign(byte align) {
    if (independentCell == null) {
      sourceCell.setHAlign(align);
    } else {
      independentCell.setHAlign(align);
    }
  }

  public byte getVAlign() {
    if (independentCell == null) {
      return sourceCell.getVAlign();
    } else {
      return independentCell.getVAlign();
    }
  }

  public void setVAlign(byte align) {
    if (independentCell == null) {
      sourceCell.setVAlign(align);
    } else {
      independentCell.setVAlign(align);
    }
  }

  public byte getDiagonalStyle() {
    if (independentCell == null) {
      return sourceCell.getDiagonalStyle();
    } else {
      return independentCell.getDiagonalStyle();
    }
  }

  public void setDiagonalStyle(byte style) {
    if (independentCell == null) {
      sourceCell.setDiagonalStyle(style);
    } else {
      independentCell.setDiagonalStyle(style);
    }
  }

  public int getDiagonalColor() {
    if (independentCell == null) {
      return sourceCell.getDiagonalColor();
    } else {
      return independentCell.getDiagonalColor();
    }
  }

  public void setDiagonalColor(int color) {
    if (independentCell == null) {
      sourceCell.setDiagonalColor(color);
    } else {
      independentCell.setDiagonalColor(color);
    }
  }

  public float getDiagonalWidth() {
    if (independentCell == null) {
      return sourceCell.getDiagonalWidth();
    } else {
      return independentCell.getDiagonalWidth();
    }
  }

  public void setDiagonalWidth(float width) {
    if (independentCell == null) {
      sourceCell.setDiagonalWidth(width);
    } else {
      independentCell.setDiagonalWidth(width);
    }
  }

  public byte getLBStyle() {
    if (independentCell == null) {
      return sourceCell.getLBStyle();
    } else {
      return independentCell.getLBStyle();
    }
  }

  public void setLBStyle(byte style) {
    if (independentCell == null) {
      sourceCell.setLBStyle(style);
    } else {
      independentCell.setLBStyle(style);
    }
  }

  public int getLBColor() {
    if (independentCell == null) {
      return sourceCell.getLBColor();
    } else {
      return independentCell.getLBColor();
    }
  }

  public void setLBColor(int color) {
    if (independentCell == null) {
      sourceCell.setLBColor(color);
    } else {
      independentCell.setLBColor(color);
    }
  }

  public float getLBWidth() {
    if (independentCell == null) {
      return sourceCell.getLBWidth();
    } else {
      return independentCell.getLBWidth();
    }
  }

  public void setLBWidth(float width) {
    if (independentCell == null) {
      sourceCell.setLBWidth(width);
    } else {
      independentCell.setLBWidth(width);
    }
  }

  public byte getRBStyle() {
    if (independentCell == null) {
      return sourceCell.getRBStyle();
    } else {
      return independentCell.getRBStyle();
    }
  }

  public void setRBStyle(byte style) {
    if (independentCell == null) {
      sourceCell.setRBStyle(style);
    } else {
      independentCell.setRBStyle(style);
    }
  }

  public int getRBColor() {
    if (independentCell == null) {
      return sourceCell.getRBColor();
    } else {
      return independentCell.getRBColor();
    }
  }

  public void setRBColor(int color) {
    if (independentCell == null) {
      sourceCell.setRBColor(color);
    } else {
      independentCell.setRBColor(color);
    }
  }

  public float getRBWidth() {
    if (independentCell == null) {
      return sourceCell.getRBWidth();
    } else {
      return independentCell.getRBWidth();
    }
  }

  public void setRBWidth(float width) {
    if (independentCell == null) {
      sourceCell.setRBWidth(width);
    } else {
      independentCell.setRBWidth(width);
    }
  }

  public byte getTBStyle() {
    if (independentCell == null) {
      return sourceCell.getTBStyle();
    } else {
      return independentCell.getTBStyle();
    }
  }

  public void setTBStyle(byte style) {
    if (independentCell == null) {
      sourceCell.setTBStyle(style);
    } else {
      independentCell.setTBStyle(style);
    }
  }

  public int getTBColor() {
    if (independentCell == null) {
      return sourceCell.getTBColor();
    } else {
      return independentCell.getTBColor();
    }
  }

  public void setTBColor(int color) {
    if (independentCell == null) {
      sourceCell.setTBColor(color);
    } else {
      independentCell.setTBColor(color);
    }
  }

  public float getTBWidth() {
    if (independentCell == null) {
      return sourceCell.getTBWidth();
    } else {
      return independentCell.getTBWidth();
    }
  }

  public void setTBWidth(float width) {
    if (independentCell == null) {
      sourceCell.setTBWidth(width);
    } else {
      independentCell.setTBWidth(width);
    }
  }

  public byte getBBStyle() {
    if (independentCell == null) {
      return sourceCell.getBBStyle();
    } else {
      return independentCell.getBBStyle();
    }
  }

  public void setBBStyle(byte style) {
    if (independentCell == null) {
      sourceCell.setBBStyle(style);
    } else {
      independentCell.setBBStyle(style);
    }
  }

  public int getBBColor() {
    if (independentCell == null) {
      return sourceCell.getBBColor();
    } else {
      return independentCell.getBBColor();
    }
  }

  public void setBBColor(int color) {
    if (independentCell == null) {
      sourceCell.setBBColor(color);
    } else {
      independentCell.setBBColor(color);
    }
  }

  public float getBBWidth() {
    if (independentCell == null) {
      return sourceCell.getBBWidth();
    } else {
      return independentCell.getBBWidth();
    }
  }

  public void setBBWidth(float width) {
    if (independentCell == null) {
      sourceCell.setBBWidth(width);
    } else {
      independentCell.setBBWidth(width);
    }
  }

  public byte getEditable() {
    if (independentCell == null) {
      return sourceCell.getEditable();
    } else {
      return independentCell.getEditable();
    }
  }

  public void setEditable(byte editable) {
    if (independentCell == null) {
      sourceCell.setEditable(editable);
    } else {
      independentCell.setEditable(editable);
    }
  }

  public byte getFocusable() {
    if (independentCell == null) {
      return sourceCell.getFocusable();
    } else {
      return independentCell.getFocusable();
    }
  }

  public void setFocusable(byte focusable) {
    if (independentCell == null) {
      sourceCell.setFocusable(focusable);
    } else {
      independentCell.setFocusable(focusable);
    }
  }

  public boolean isEmptyIsNull() {
    if (independentCell == null) {
      return sourceCell.isEmptyIsNull();
    } else {
      return independentCell.isEmptyIsNull();
    }
  }

  public void setEmptyIsNull(boolean isNull) {
    if (independentCell == null) {
      sourceCell.setEmptyIsNull(isNull);
    } else {
      independentCell.setEmptyIsNull(isNull);
    }
  }

  public boolean isRequired() {
    if (independentCell == null) {
      return sourceCell.isRequired();
    } else {
      return independentCell.isRequired();
    }
  }

  public void setRequired(boolean isRequired) {
    if (independentCell == null) {
      sourceCell.setRequired(isRequired);
    } else {
      independentCell.setRequired(isRequired);
    }
  }

  public EditStyle getEditStyle() {
    // Returns the chosen NormalCell's edit style directly.
    if (independentCell == null) {
      return sourceCell.getEditStyle();
    } else {
      return independentCell.getEditStyle();
    }
  }

  public void setEditStyle(EditStyle style) {
    if (independentCell == null) {
      sourceCell.setEditStyle(style);
    } else {
      independentCell.setEditStyle(style);
    }
  }

  public String getStyleName() {
    if (independentCell == null) {
      return sourceCell.getStyleName();
    } else {
      return independentCell.getStyleName();
    }
  }

  public void setStyleName(String style) {
    if (independentCell == null) {
      sourceCell.setStyleName(style);
    } else {
      independentCell.setStyleName(style);
    }
  }

  public String getHyperlinkWindow() {
    if (independentCell == null) {
      return sourceCell.getHyperlinkWindow();
    } else {
      return independentCell.getHyperlinkWindow();
    }
  }

  public void setHyperlinkWindow(String window) {
    if (independentCell == null) {
      sourceCell.setHyperlinkWindow(window);
    } else {
      independentCell.setHyperlinkWindow(window);
    }
  }

  public String getVarName() {
    if (independentCell == null) {
      return sourceCell.getVarName();
    } else {
      return independentCell.getVarName();
    }
  }

  public void setVarName(String varName) {
    if (independentCell == null) {
      sourceCell.setVarName(varName);
    } else {
      independentCell.setVarName(varName);
    }
  }

  public String getHTMLEvent() {
    if (independentCell == null) {
      return sourceCell.getHTMLEvent();
    } else {
      return independentCell.getHTMLEvent();
    }
  }

  public void setHTMLEvent(String event) {
    if (independentCell == null) {
      sourceCell.setHTMLEvent(event);
    } else {
      independentCell.setHTMLEvent(event);
    }
  }

  public String getValidity() {
    // Property expressions are stored in template form. This getter translates them into this
    // cell's display ids with calcExpToDispExp, and may evaluate offsets while doing so.
    if (independentCell == null) {
      return calcExpToDispExp(sourceCell.getValidity());
    } else {
      return calcExpToDispExp(independentCell.getValidity());
    }
  }

  public void setValidity(String validityExp) {
    // Translated back with dispExpToCalcExp before storing, so an empty string is stored as null;
    // the other expression setters below work the same way.
    validityExp = dispExpToCalcExp(validityExp);
    if (independentCell == null) {
      sourceCell.setValidity(validityExp);
    } else {
      independentCell.setValidity(validityExp);
    }
  }

  public String getFormatExp() {
    // Same translation as getValidity, applied to the format expression.
    if (independentCell == null) {
      return calcExpToDispExp(sourceCell.getFormatExp());
    } else {
      return calcExpToDispExp(independentCell.getFormatExp());
    }
  }

  public void setFormatExp(String expString) {
    // An empty string becomes null before it is stored.
    expString = dispExpToCalcExp(expString);
    if (independentCell == null) {
      sourceCell.setFormatExp(expString);
    } else {
      independentCell.setFormatExp(expString);
    }
  }

  public String getIndentExp() {
    if (independentCell == null) {
      return calcExpToDispExp(sourceCell.getIndentExp());
    } else {
      return calcExpToDispExp(independentCell.getIndentExp());
    }
  }

  public void setIndentExp(String expString) {
    expString = dispExpToCalcExp(expString);
    if (independentCell == null) {
      sourceCell.setIndentExp(expString);
    } else {
      independentCell.setIndentExp(expString);
    }
  }

  public String getVisibleExp() {
    if (independentCell == null) {
      return calcExpToDispExp(sourceCell.getVisibleExp());
    } else {
      return calcExpToDispExp(independentCell.getVisibleExp());
    }
  }

  public void setVisibleExp(String expString) {
    expString = dispExpToCalcExp(expString);
    if (independentCell == null) {
      sourceCell.setVisibleExp(expString);
    } else {
      independentCell.setVisibleExp(expString);
    }
  }

  public String getBoldExp() {
    if (independentCell == null) {
      return calcExpToDispExp(sourceCell.getBoldExp());
    } else {
      return calcExpToDispExp(independentCell.getBoldExp());
    }
  }

  public void setBoldExp(String expString) {
    expString = dispExpToCalcExp(expString);
    if (independentCell == null) {
      sourceCell.setBoldExp(expString);
    } else {
      independentCell.setBoldExp(expString);
    }
  }

  public String getItalicExp() {
    if (independentCell == null) {
      return calcExpToDispExp(sourceCell.getItalicExp());
    } else {
      return calcExpToDispExp(independentCell.getItalicExp());
    }
  }

  public void setItalicExp(String expString) {
    expString = dispExpToCalcExp(expString);
    if (independentCell == null) {
      sourceCell.setItalicExp(expString);
    } else {
      independentCell.setItalicExp(expString);
    }
  }

  public String getUnderlineExp() {
    if (independentCell == null) {
      return calcExpToDispExp(sourceCell.getUnderlineExp());
    } else {
      return calcExpToDispExp(independentCell.getUnderlineExp());
    }
  }

  public void setUnderlineExp(String expString) {
    expString = dispExpToCalcExp(expString);
    if (independentCell == null) {
      sourceCell.setUnderlineExp(expString);
    } else {
      independentCell.setUnderlineExp(expString);
    }
  }

  public String getForeColorExp() {
    if (independentCell == null) {
      return calcExpToDispExp(sourceCell.getForeColorExp());
    } else {
      return calcExpToDispExp(independentCell.getForeColorExp());
    }
  }

  public void setForeColorExp(String expString) {
    expString = dispExpToCalcExp(expString);
    if (independentCell == null) {
      sourceCell.setForeColorExp(expString);
    } else {
      independentCell.setForeColorExp(expString);
    }
  }

  public String getBackColorExp() {
    if (independentCell == null) {
      return calcExpToDispExp(sourceCell.getBackColorExp());
    } else {
      return calcExpToDispExp(independentCell.getBackColorExp());
    }
  }

  public void setBackColorExp(String expString) {
    expString = dispExpToCalcExp(expString);
    if (independentCell == null) {
      sourceCell.setBackColorExp(expString);
    } else {
      independentCell.setBackColorExp(expString);
    }
  }

  public String getFontNameExp() {
    if (independentCell == null) {
      return calcExpToDispExp(sourceCell.getFontNameExp());
    } else {
      return calcExpToDispExp(independentCell.getFontNameExp());
    }
  }

  public void setFontNameExp(String expString) {
    expString = dispExpToCalcExp(expString);
    if (independentCell == null) {
      sourceCell.setFontNameExp(expString);
    } else {
      independentCell.setFontNameExp(expString);
    }
  }

  public String getFontSizeExp() {
    if (independentCell == null) {
      return calcExpToDispExp(sourceCell.getFontSizeExp());
    } else {
      return calcExpToDispExp(independentCell.getFontSizeExp());
    }
  }

  public void setFontSizeExp(String expString) {
    expString = dispExpToCalcExp(expString);
    if (independentCell == null) {
      sourceCell.setFontSizeExp(expString);
    } else {
      independentCell.setFontSizeExp(expString);
    }
  }

  public String getTipExp() {
    if (independentCell == null) {
      return calcExpToDispExp(sourceCell.getTipExp());
    } else {
      return calcExpToDispExp(independentCell.getTipExp());
    }
  }

  public void setTipExp(String expString) {
    expString = dispExpToCalcExp(expString);
    if (independentCell == null) {
      sourceCell.setTipExp(expString);
    } else {
      independentCell.setTipExp(expString);
    }
  }

  public String getLinkExp() {
    if (independentCell == null) {
      return calcExpToDispExp(sourceCell.getLinkExp());
    } else {
      return calcExpToDispExp(independentCell.getLinkExp());
    }
  }

  public void setLinkExp(String expString) {
    expString = dispExpToCalcExp(expString);
    if (independentCell == null) {
      sourceCell.setLinkExp(expString);
    } else {
      independentCell.setLinkExp(expString);
    }
  }

  public String getCodeTable() {
    // Returns the chosen NormalCell's code table as stored; it is not translated like the
    // expression properties.
    if (independentCell == null) {
      return sourceCell.getCodeTable();
    } else {
      return independentCell.getCodeTable();
    }
  }

  public void setCodeTable(String codeTable) {
    if (independentCell == null) {
      sourceCell.setCodeTable(codeTable);
    } else {
      independentCell.setCodeTable(codeTable);
    }
  }

  public CellStyle createCellStyleFormCell() {
    // The style object is built from whichever NormalCell is chosen, so an independent cell
    // reports its own settings.
    if (independentCell == null) {
      return sourceCell.createCellStyleFormCell();
    } else {
      return independentCell.createCellStyleFormCell();
    }
  }

  public void setCellStyleToCell(CellStyle cellStyle) {
    // Applying a style to a non-independent cell changes the shared template, and with it every
    // calc cell built from it.
    if (independentCell == null) {
      sourceCell.setCellStyleToCell(cellStyle);
    } else {
      independentCell.setCellStyleToCell(cellStyle);
    }
  }

  public boolean isMainCell() {
    // The main-cell state always lives on sourceCell, even for independent cells.
    return sourceCell.isMainCell();
  }

  public void setMainCell(boolean isMainCell) {
    sourceCell.setMainCell(isMainCell);
  }

  @Override
  public String toString() {
    // Combines this cell's own row with the template's column.
    return getCellId();
  }
}
