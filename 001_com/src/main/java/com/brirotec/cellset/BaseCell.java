/*
 * Holds one cell of a cell set: its position, value, edit settings, merge span, style and HTML
 * attributes. Nine on/off style and edit settings share the single int bools as bit flags. The
 * state can be copied, written to and read from a Java object stream, or packed into and rebuilt
 * from a byte array. The byte array format omits the owning cell set. Each write method and its
 * read method handle the fields in the same order, so the two sides of each pair must change
 * together. A CellStyle can be applied to the cell, or built from it, through 23 shared
 * properties.
 */
package com.brirotec.cellset;

import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.CellLocation;
import com.brirotec.common.ICloneable;
import com.brirotec.common.IRecord;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DBObject;
import com.brirotec.dm.EditStyle;
import com.brirotec.dm.FileObject;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 单元格基础类
 *
 */
public class BaseCell implements IStyleCell {

  private static final long serialVersionUID = 67174402L;

  /**
   * Written first by writeExternal; readExternal reads it and discards it, so the rest of the
   * stream is parsed the same way whatever its value. serialize does not write it.
   */
  private static final byte VERSION = 1; // 版本号

  /**
   * Packed ARGB ints from Color.getRGB. Black is the default for the foreground, diagonal and all
   * four border colors; white is the default background.
   */
  public static final int COLOR_BLACK = Color.black.getRGB();
  public static final int COLOR_WHITE = Color.white.getRGB();

  // 默认字体名
  public static String  DEFAULT_FONT_NAME  = "宋体";
  
  // 标志位
  private static final int FLAG_VISIBLE = 0x01; // 是否显示
  /**
   * Each flag is a distinct bit, so all nine fit in bools. They are tested with & and set or
   * cleared with |= and &= ~. A new flag needs the next unused bit, 0x200.
   */
  private static final int FLAG_BOLD = 0x02; // 是否粗体
  private static final int FLAG_ITALIC = 0x04; // 是否斜体
  private static final int FLAG_UNDERLINE = 0x08; // 是否有下划线
  private static final int FLAG_TEXT_WRAP = 0x10; // 是否自动换行
  private static final int FLAG_SPLITTED = 0x20; // 是否是拆分单元格
  private static final int FLAG_EMPTY_IS_NULL = 0x40; // 是否空串置为空
  private static final int FLAG_PASSWORD = 0x80; // 是否密码格式
  private static final int FLAG_REQUIRED = 0x100; // 是否必填格式

  /**
   * Plain assignment shares this reference in set and setCellSet. writeExternal writes it into the
   * object stream, but serialize does not, so fillRecord leaves it as it was.
   */
  protected ICellSet cs; // 网格集对象的引用
  /****************************************************** 基本属性 ********************************************************/
  private int row;
  private int col;
  private Object value;
  private String format;
  private Object defValue;
  private int limit; // 长度限制
  /**
   * editable and focusable start at -1, a value apart from 0 or 1. This class never interprets
   * either byte; it only stores, copies and persists it.
   */
  private byte editable = -1; // 编辑状态
  private byte focusable = -1; // 是否可获得焦点
  private byte type = 0; // 值类型
  /**
   * set deep-clones this object only when it is ICloneable. serialize stores its class name so
   * that fillRecord can create the same concrete class again.
   */
  private IRecord typeObject; // 类型对象
  private CellGraphConfig cellGraphConfig; // 单元格附加属性
  private EditStyle editStyle;
  /**
   * A count of 1 means the cell covers only its own row or column. isMerged, getEndRow and
   * getEndCol are derived from these two counts.
   */
  private int rowMergedCount = 1; // 单元格的行合并数（占用的行数）
  private int colMergedCount = 1; // 单元格的列合并数（占用的列数）
  /********************************************************************************************************************************/

  /******************************************************* 样式属性 *******************************************************/
  private String styleName; // 样式名
  /**
   * The default sets only the visible and empty-is-null bits: 0x01 | 0x40 = 0x41. Bold, italic,
   * underline, wrap, split, password and required start off.
   */
  protected int bools = FLAG_VISIBLE | FLAG_EMPTY_IS_NULL; // 布尔型属性标记数
  private float indent = 3; // 文本缩进
  private byte adjustSizeMode = 0; // 调整尺寸的模式
  private byte exportMode = 1; // 导出模式
  private byte hAlign = 0; // 水平对齐
  private byte vAlign = 1; // 垂直对齐
  private int backColor = COLOR_WHITE; // 背景色
  private int foreColor = COLOR_BLACK;
  private String fontName = DEFAULT_FONT_NAME;
  private short fontSize = 12;
  private byte diagonalStyle = 0; // 斜线样式
  private byte lbStyle = 0; // 左边框样式
  private byte rbStyle = 0;
  private byte tbStyle = 0;
  private byte bbStyle = 0;
  private int diagonalColor = COLOR_BLACK;
  private int lbColor = COLOR_BLACK;
  private int rbColor = COLOR_BLACK;
  private int tbColor = COLOR_BLACK;
  private int bbColor = COLOR_BLACK;
  private float diagonalWidth = 1;
  private float lbWidth = 1;
  private float rbWidth = 1;
  private float tbWidth = 1;
  private float bbWidth = 1;
  /*******************************************************************************************************************/

  private String notes; // 注释信息
  private String tip; // 提示
  /********************************************** HTML属性 ********************************************/
  private String hyperlink; // 超链接
  private String hyperlinkWindow; // 目标窗口
  private String varName; // 动态名称
  private String htmlEvent; // HTML页面事件
  private String validity; // 验证规则
  /****************************************************************************************************/

  /**
   * 构造函数
   */
  public BaseCell() {
  }

  /**
   * Only the owner and position are set here. Every other field keeps its declared default.
   */
  public BaseCell(ICellSet cs, int r, int c) {
    this.cs = cs;
    row = r;
    col = c;
  }

  /**
   * Delegates to set, so a copy made this way shares or clones exactly what set does.
   */
  public BaseCell(BaseCell bc) {
    set(bc);
  }

  /**
   * 复制属性
   * 
   * @param src
   */
  public void set(BaseCell src) {
    // cs, value, defValue and the String fields are copied by reference. After set, both cells
    // point to the same value object, and a mutable value changed through one cell shows in the
    // other.
    cs = src.cs;
    row = src.row;
    col = src.col;
    value = src.value;
    format = src.format;
    defValue = src.defValue;
    limit = src.limit;
    editable = src.editable;
    focusable = src.focusable;
    type = src.type;
    // typeObject is deep-cloned only when it implements ICloneable; otherwise both cells share the
    // same record instance.
    if (src.typeObject instanceof ICloneable) {
      typeObject = (IRecord) ((ICloneable) src.typeObject).deepClone();
    } else {
      typeObject = src.typeObject;
    }

    // A null cellGraphConfig stays null. Any other value is always deep-cloned, so the copy never
    // shares it.
    if (src.cellGraphConfig == null) {
      cellGraphConfig = null;
    } else {
      cellGraphConfig = (CellGraphConfig) src.cellGraphConfig.deepClone();
    }

    // editStyle follows the same rule as typeObject: it is cloned if ICloneable and shared if not.
    if (src.editStyle instanceof ICloneable) {
      editStyle = (EditStyle) ((ICloneable) src.editStyle).deepClone();
    } else {
      editStyle = src.editStyle;
    }
    // The remaining fields are primitives or immutable Strings. Plain assignment therefore leaves
    // the two cells independent for them.
    rowMergedCount = src.rowMergedCount;
    colMergedCount = src.colMergedCount;
    styleName = src.styleName;
    bools = src.bools;
    indent = src.indent;
    adjustSizeMode = src.adjustSizeMode;
    exportMode = src.exportMode;
    hAlign = src.hAlign;
    vAlign = src.vAlign;
    backColor = src.backColor;
    foreColor = src.foreColor;
    fontName = src.fontName;
    fontSize = src.fontSize;
    diagonalStyle = src.diagonalStyle;
    lbStyle = src.lbStyle;
    rbStyle = src.rbStyle;
    tbStyle = src.tbStyle;
    bbStyle = src.bbStyle;
    diagonalColor = src.diagonalColor;
    lbColor = src.lbColor;
    rbColor = src.rbColor;
    tbColor = src.tbColor;
    bbColor = src.bbColor;
    diagonalWidth = src.diagonalWidth;
    lbWidth = src.lbWidth;
    rbWidth = src.rbWidth;
    tbWidth = src.tbWidth;
    bbWidth = src.bbWidth;
    notes = src.notes;
    tip = src.tip;
    hyperlink = src.hyperlink;
    hyperlinkWindow = src.hyperlinkWindow;
    varName = src.varName;
    htmlEvent = src.htmlEvent;
    validity = src.validity;
  }

  /**
   * Returns a new cell built through set, so it is only as deep as set makes it; value and
   * defValue stay shared.
   */
  public Object deepClone() {
    return new BaseCell(this);
  }

  /**
   * 保存对象到序列化输出流
   * 
   * @param out ObjectOutput 序列化输出流
   * @throws IOException
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    // The order of these writes must match readExternal step for step. A field added here without
    // the matching read at the same position shifts every later read.
    out.writeByte(VERSION);
    // writeObject puts the owning cell set into the same object graph as the cell. Writing one
    // cell therefore also serializes the set it belongs to.
    out.writeObject(cs);
    out.writeInt(row);
    out.writeInt(col);
    out.writeObject(value);
    out.writeObject(format);
    out.writeObject(defValue);
    out.writeInt(limit);
    out.writeByte(editable);
    out.writeByte(focusable);
    out.writeByte(type);
    out.writeObject(typeObject);
    out.writeObject(cellGraphConfig);
    out.writeObject(editStyle);
    out.writeInt(rowMergedCount);
    out.writeInt(colMergedCount);
    out.writeObject(styleName);
    out.writeInt(bools);
    out.writeFloat(indent);
    out.writeByte(adjustSizeMode);
    out.writeByte(exportMode);
    out.writeByte(hAlign);
    out.writeByte(vAlign);
    out.writeInt(backColor);
    out.writeInt(foreColor);
    out.writeObject(fontName);
    out.writeShort(fontSize);
    out.writeByte(diagonalStyle);
    out.writeByte(lbStyle);
    out.writeByte(rbStyle);
    out.writeByte(tbStyle);
    out.writeByte(bbStyle);
    out.writeInt(diagonalColor);
    out.writeInt(lbColor);
    out.writeInt(rbColor);
    out.writeInt(tbColor);
    out.writeInt(bbColor);
    out.writeFloat(diagonalWidth);
    out.writeFloat(lbWidth);
    out.writeFloat(rbWidth);
    out.writeFloat(tbWidth);
    out.writeFloat(bbWidth);
    out.writeObject(notes);
    out.writeObject(tip);
    out.writeObject(hyperlink);
    out.writeObject(hyperlinkWindow);
    out.writeObject(varName);
    out.writeObject(htmlEvent);
    out.writeObject(validity);
  }

  /**
   * 从序列化输入流中读取对象内容
   * 
   * @param in ObjectInput 序列化输入流
   * @throws IOException
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The version byte only has to be consumed. Nothing branches on it, so a stream in another
    // layout cannot be recognised by it.
    in.readByte(); // 版本号
    // Each cast assumes the layout from writeExternal. A stream in another order gives a
    // ClassCastException or wrong values in later fields.
    cs = (ICellSet) in.readObject();
    row = in.readInt();
    col = in.readInt();
    value = in.readObject();
    format = (String) in.readObject();
    defValue = in.readObject();
    limit = in.readInt();
    editable = in.readByte();
    focusable = in.readByte();
    type = in.readByte();
    typeObject = (IRecord) in.readObject();
    cellGraphConfig = (CellGraphConfig) in.readObject();
    editStyle = (EditStyle) in.readObject();
    rowMergedCount = in.readInt();
    colMergedCount = in.readInt();
    styleName = (String) in.readObject();
    bools = in.readInt();
    indent = in.readFloat();
    adjustSizeMode = in.readByte();
    exportMode = in.readByte();
    hAlign = in.readByte();
    vAlign = in.readByte();
    backColor = in.readInt();
    foreColor = in.readInt();
    fontName = (String) in.readObject();
    fontSize = in.readShort();
    diagonalStyle = in.readByte();
    lbStyle = in.readByte();
    rbStyle = in.readByte();
    tbStyle = in.readByte();
    bbStyle = in.readByte();
    diagonalColor = in.readInt();
    lbColor = in.readInt();
    rbColor = in.readInt();
    tbColor = in.readInt();
    bbColor = in.readInt();
    diagonalWidth = in.readFloat();
    lbWidth = in.readFloat();
    rbWidth = in.readFloat();
    tbWidth = in.readFloat();
    bbWidth = in.readFloat();
    notes = (String) in.readObject();
    tip = (String) in.readObject();
    hyperlink = (String) in.readObject();
    hyperlinkWindow = (String) in.readObject();
    varName = (String) in.readObject();
    htmlEvent = (String) in.readObject();
    validity = (String) in.readObject();
  }

  public byte[] serialize() throws IOException {
    // A compact byte layout without the version byte or the cell set. fillRecord must read the
    // fields back in exactly this order.
    ByteArrayOutputRecord out = new ByteArrayOutputRecord();
    out.writeInt(row);
    out.writeInt(col);
    // The same true flag is passed to readObject in fillRecord for value and defValue. It must
    // stay the same on both sides.
    out.writeObject(value, true);
    out.writeString(format);
    out.writeObject(defValue, true);
    out.writeInt(limit);
    out.writeByte(editable);
    out.writeByte(focusable);
    out.writeByte(type);
    // The layout is a presence flag, then the class name, then the record. fillRecord needs the
    // name to create the concrete class before reading into it. A null typeObject takes only a
    // single false.
    if (typeObject == null) {
      out.writeBoolean(false);
    } else {
      out.writeBoolean(true);
      out.writeString(typeObject.getClass().getName());
      out.writeRecord(typeObject);
    }
    // cellGraphConfig is written with no presence flag or class name. fillRecord always reads it
    // back into a new CellGraphConfig.
    out.writeRecord(cellGraphConfig);
    if (editStyle == null) {
      out.writeBoolean(false);
    } else {
      out.writeBoolean(true);
      out.writeString(editStyle.getClass().getName());
      out.writeRecord(editStyle);
    }
    out.writeInt(rowMergedCount);
    out.writeInt(colMergedCount);
    out.writeString(styleName);
    out.writeInt(bools);
    out.writeFloat(indent);
    out.writeByte(adjustSizeMode);
    out.writeByte(exportMode);
    out.writeByte(hAlign);
    out.writeByte(vAlign);
    out.writeInt(backColor);
    out.writeInt(foreColor);
    out.writeString(fontName);
    out.writeShort(fontSize);
    out.writeByte(diagonalStyle);
    out.writeByte(lbStyle);
    out.writeByte(rbStyle);
    out.writeByte(tbStyle);
    out.writeByte(bbStyle);
    out.writeInt(diagonalColor);
    out.writeInt(lbColor);
    out.writeInt(rbColor);
    out.writeInt(tbColor);
    out.writeInt(bbColor);
    out.writeFloat(diagonalWidth);
    out.writeFloat(lbWidth);
    out.writeFloat(rbWidth);
    out.writeFloat(tbWidth);
    out.writeFloat(bbWidth);
    out.writeString(notes);
    out.writeString(tip);
    out.writeString(hyperlink);
    out.writeString(hyperlinkWindow);
    out.writeString(varName);
    out.writeString(htmlEvent);
    out.writeString(validity);
    return out.toByteArray();
  }

  /**
   * Rebuilds the fields from bytes produced by serialize, in the same order. cs is not in the
   * bytes, so it is left as it was.
   */
  public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
    ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
    row = in.readInt();
    col = in.readInt();
    value = in.readObject(true);
    format = in.readString();
    defValue = in.readObject(true);
    limit = in.readInt();
    editable = in.readByte();
    focusable = in.readByte();
    type = in.readByte();
    if (in.readBoolean()) {
      // If the class cannot be loaded, fails the type check or cannot be instantiated, the
      // exception is printed, the record is skipped, and the field stays unchanged.
      IRecord obj = null;
      try {
        // The named class is checked against IRecord by recordClass. newInstance then needs an
        // accessible no-argument constructor; if it has none, the catch below handles it.
        obj = (IRecord) recordClass(in.readString(), IRecord.class).newInstance();
        typeObject = in.readRecord(obj);
      } catch (Exception e) {
        e.printStackTrace();
        // obj is still null only when the failure came before readRecord ran: loading, type check
        // or instantiation. Only in that case is readBytes called, to move past the unread record
        // so cellGraphConfig is read from the right place.
        if (obj == null) {
          in.readBytes();
        }
      }
    }
    // The target is always a new CellGraphConfig, so any config the cell had before is replaced.
    cellGraphConfig = (CellGraphConfig) in.readRecord(new CellGraphConfig());
    if (in.readBoolean()) {
      IRecord obj = null;
      try {
        // Passing EditStyle.class limits the accepted class names to subtypes of EditStyle. On
        // failure editStyle keeps its previous value.
        obj = (IRecord) recordClass(in.readString(), EditStyle.class).newInstance();
        editStyle = (EditStyle) in.readRecord(obj);
      } catch (Exception e) {
        e.printStackTrace();
        if (obj == null) {
          in.readBytes();
        }
      }
    }
    rowMergedCount = in.readInt();
    colMergedCount = in.readInt();
    styleName = in.readString();
    bools = in.readInt();
    indent = in.readFloat();
    adjustSizeMode = in.readByte();
    exportMode = in.readByte();
    hAlign = in.readByte();
    vAlign = in.readByte();
    backColor = in.readInt();
    foreColor = in.readInt();
    fontName = in.readString();
    fontSize = in.readShort();
    diagonalStyle = in.readByte();
    lbStyle = in.readByte();
    rbStyle = in.readByte();
    tbStyle = in.readByte();
    bbStyle = in.readByte();
    diagonalColor = in.readInt();
    lbColor = in.readInt();
    rbColor = in.readInt();
    tbColor = in.readInt();
    bbColor = in.readInt();
    diagonalWidth = in.readFloat();
    lbWidth = in.readFloat();
    rbWidth = in.readFloat();
    tbWidth = in.readFloat();
    bbWidth = in.readFloat();
    notes = in.readString();
    tip = in.readString();
    hyperlink = in.readString();
    hyperlinkWindow = in.readString();
    varName = in.readString();
    htmlEvent = in.readString();
    validity = in.readString();
  }

  /**
   * 按类名加载记录类，类必须实现IRecord并属于指定类型
   */
  private static <T> Class<? extends T> recordClass(String name, Class<T> type) throws ClassNotFoundException {
    // initialize is false, so this lookup does not run the class's static initializers;
    // instantiating it later will. The class is resolved through the loader that loaded BaseCell.
    Class<?> cls = Class.forName(name, false, BaseCell.class.getClassLoader());
    // The class must implement IRecord and also be assignable to type. For example, a name whose
    // class implements IRecord but is not an EditStyle, asked for with EditStyle.class, gives
    // ClassNotFoundException, which fillRecord catches. When type is IRecord.class, the two checks
    // are the same.
    if (!IRecord.class.isAssignableFrom(cls) || !type.isAssignableFrom(cls)) {
      throw new ClassNotFoundException(name);
    }
    // The check above ensures cls is assignable to type, so asSubclass does not throw here.
    return cls.asSubclass(type);
  }

  /**
   * 获得单元格所属的网格集
   */
  public ICellSet getCellSet() {
    return cs;
  }

  /**
   * 设置单元格所属的网格集
   */
  public void setCellSet(ICellSet cs) {
    this.cs = cs;
  }

  /**
   * 获得单元格的行位置
   */
  public int getRow() {
    return row;
  }

  /**
   * 设置单元格的行位置
   */
  public void setRow(int row) {
    this.row = row;
  }

  /**
   * 获得单元格的列位置
   */
  public int getCol() {
    return col;
  }

  /**
   * 设置单元格的列位置
   */
  public void setCol(int col) {
    this.col = col;
  }

  /**
   * 获得单元格位置的标识
   */
  public String getCellId() {
    // The identifier comes from CellLocation using only row and col. The merge span and the owning
    // set play no part.
    return CellLocation.getCellId(row, col);
  }

  /**
   * 获得单元格的值
   */
  public Object getValue() {
    return value;
  }

  /**
   * 获得单元格的值
   */
  public Object getValue(boolean cloneIfNecessary) {
    // The flag is ignored; this returns the same stored object as getValue().
    return value;
  }

  /**
   * 设置单元格的值
   */
  public void setValue(Object value) {
    this.value = value;
  }

  /**
   * 获得单元格的格式
   */
  public String getFormat() {
    return format;
  }

  /**
   * 设置单元格的格式
   */
  public void setFormat(String s) {
    format = s;
  }

  /**
   * 获得单元格的默认值
   */
  public Object getDefValue() {
    return defValue;
  }

  /**
   * 设置单元格的默认值
   */
  public void setDefValue(Object o) {
    defValue = o;
  }

  /**
   * 获得单元格的长度限制
   */
  public int getLimit() {
    return limit;
  }

  /**
   * 设置单元格的长度限制
   */
  public void setLimit(int i) {
    limit = i;
  }

  /**
   * 获得单元格的可编辑标记
   */
  public byte getEditable() {
    return editable;
  }

  /**
   * 设置单元格的可编辑状态
   */
  public void setEditable(byte b) {
    editable = b;
  }

  /**
   * 获得单元格的可获得焦点状态
   */
  public byte getFocusable() {
    return focusable;
  }

  /**
   * 设置单元格的可获得焦点状态
   */
  public void setFocusable(byte b) {
    focusable = b;
  }

  /**
   * 获得单元格的值类型
   */
  public byte getType() {
    return type;
  }

  /**
   * 设置单元格的值类型
   */
  public void setType(byte t) {
    type = t;
  }

  /**
   * 获得单元格的类型对象
   */
  public IRecord getTypeObject() {
    return typeObject;
  }

  /**
   * 设置单元格的类型对象
   */
  public void setTypeObject(IRecord rec) {
    typeObject = rec;
  }
  
  public CellGraphConfig getCellGraphConfig() {
    return cellGraphConfig;
  }
  
  public void setCellGraphConfig( CellGraphConfig cgc ) {
    cellGraphConfig = cgc;
  }

  /**
   * 获得单元格的空置为空属性
   */
  public boolean isEmptyIsNull() {
    // Each flag accessor tests one bit of bools, and each setter sets or clears only that bit,
    // leaving the other flags as they were.
    return (bools & FLAG_EMPTY_IS_NULL) != 0;
  }

  /**
   * 设置单元格的空置为空属性
   */
  public void setEmptyIsNull(boolean b) {
    if (b)
      bools |= FLAG_EMPTY_IS_NULL;
    else
      bools &= ~FLAG_EMPTY_IS_NULL;
  }

  /**
   * 获得单元格的密码属性
   */
  public boolean isPassword() {
    return (bools & FLAG_PASSWORD) != 0;
  }

  /**
   * 设置单元格的密码属性
   */
  public void setPassword(boolean p) {
    if (p) {
      bools |= FLAG_PASSWORD;
    } else {
      bools &= ~FLAG_PASSWORD;
    }
  }

  /**
   * 判断当前单元格是否必填
   * 
   * @return true - 必填，false - 非必填
   *
   */
  public boolean isRequired() {
    return ((bools & FLAG_REQUIRED) != 0);
  }

  public void setRequired(boolean b) {
    if (b) {
      bools |= FLAG_REQUIRED;
    } else {
      bools &= ~FLAG_REQUIRED;
    }
  }

  public EditStyle getEditStyle() {
    return editStyle;
  }

  public void setEditStyle(EditStyle es) {
    editStyle = es;
  }

  /**
   * 获得单元格的行合并数
   */
  public int getRowMergedCount() {
    return rowMergedCount;
  }

  /**
   * 设置单元格的行合并数
   */
  public void setRowMergedCount(int rc) {
    rowMergedCount = rc;
  }

  /**
   * 获得单元格的列合并数
   */
  public int getColMergedCount() {
    return colMergedCount;
  }

  /**
   * 设置单元格的列合并数
   */
  public void setColMergedCount(int cc) {
    colMergedCount = cc;
  }

  /**
   * 判断当前单元格是否属于合并单元格
   */
  public boolean isMerged() {
    // A cell counts as merged when either count is above 1. A count of 1, 0 or a negative count is
    // treated as not merged.
    return (rowMergedCount > 1 || colMergedCount > 1);
  }

  /**
   * 获得合并单元格的行结束位置
   */
  public int getEndRow() {
    // Example: row 5 with rowMergedCount 3 covers rows 5, 6 and 7, so this returns 5 + 3 - 1 = 7.
    // A count of 1 or less returns row itself.
    if (rowMergedCount > 1) {
      return row + rowMergedCount - 1;
    } else {
      return row;
    }
  }

  /**
   * 获得合并单元格的列结束位置
   */
  public int getEndCol() {
    // Example: col 2 with colMergedCount 4 returns 2 + 4 - 1 = 5. A count of 1 or less returns
    // col.
    if (colMergedCount > 1) {
      return col + colMergedCount - 1;
    } else {
      return col;
    }
  }

  /**
   * 获得单元格的风格名称
   */
  public String getStyleName() {
    return styleName;
  }

  /**
   * 设置单元格的风格名称
   */
  public void setStyleName(String s) {
    styleName = s;
  }

  /**
   * 获得单元格的显示标记
   */
  public boolean isVisible() {
    return (bools & FLAG_VISIBLE) != 0;
  }

  /**
   * 设置单元格的显示标记
   */
  public void setVisible(boolean b) {
    if (b)
      bools |= FLAG_VISIBLE;
    else
      bools &= ~FLAG_VISIBLE;
  }

  /**
   * 获得单元格字体的Bold属性
   */
  public boolean isBold() {
    return (bools & FLAG_BOLD) != 0;
  }

  /**
   * 设置单元格字体的Bold属性
   */
  public void setBold(boolean b) {
    if (b)
      bools |= FLAG_BOLD;
    else
      bools &= ~FLAG_BOLD;
  }

  /**
   * 获得单元格字体的Italic属性
   */
  public boolean isItalic() {
    return (bools & FLAG_ITALIC) != 0;
  }

  /**
   * 设置单元格字体的Italic属性
   */
  public void setItalic(boolean b) {
    if (b)
      bools |= FLAG_ITALIC;
    else
      bools &= ~FLAG_ITALIC;
  }

  /**
   * 获得单元格字体的Underline属性
   */
  public boolean isUnderline() {
    return (bools & FLAG_UNDERLINE) != 0;
  }

  /**
   * 设置单元格字体的Underline属性
   */
  public void setUnderline(boolean b) {
    if (b)
      bools |= FLAG_UNDERLINE;
    else
      bools &= ~FLAG_UNDERLINE;
  }

  /**
   * 获得单元格是否文本自动折行
   */
  public boolean isTextWrap() {
    return (bools & FLAG_TEXT_WRAP) != 0;
  }

  /**
   * 设置单元格是否文本自动折行
   */
  public void setTextWrap(boolean tw) {
    if (tw)
      bools |= FLAG_TEXT_WRAP;
    else
      bools &= ~FLAG_TEXT_WRAP;
  }

  /**
   * 是否是拆分格子
   */
  public boolean isSplitted() {
    return (bools & FLAG_SPLITTED) != 0;
  }

  /**
   * 设置是否拆分格子
   */
  public void setSplitted(boolean s) {
    if (s)
      bools |= FLAG_SPLITTED;
    else
      bools &= ~FLAG_SPLITTED;
  }

  /**
   * 获得单元格文本缩进
   */
  public float getIndent() {
    return indent;
  }

  /**
   * 设置单元格文本缩进
   */
  public void setIndent(float f) {
    indent = f;
  }

  /**
   * 获得单元格导出标记
   */
  public byte getExportMode() {
    return exportMode;
  }

  /**
   * 设置单元格导出标记
   */
  public void setExportMode(byte b) {
    exportMode = b;
  }

  /**
   * 获得调整单元格尺寸标记
   */
  public byte getAdjustSizeMode() {
    return adjustSizeMode;
  }

  /**
   * 设置调整单元格尺寸标记
   */
  public void setAdjustSizeMode(byte b) {
    adjustSizeMode = b;
  }

  /**
   * 获得单元格的水平对齐方式
   */
  public byte getHAlign() {
    return hAlign;
  }

  /**
   * 设置单元格的水平对齐方式
   */
  public void setHAlign(byte ha) {
    hAlign = ha;
  }

  /**
   * 获得单元格的垂直对齐方式
   */
  public byte getVAlign() {
    return vAlign;
  }

  /**
   * 设置单元格的垂直对齐方式
   */
  public void setVAlign(byte va) {
    vAlign = va;
  }

  /**
   * 获得单元格的前景色
   */
  public int getForeColor() {
    return foreColor;
  }

  /**
   * 设置单元格的前景色
   */
  public void setForeColor(int fc) {
    foreColor = fc;
  }

  /**
   * 获得单元格的背景色
   */
  public int getBackColor() {
    return backColor;
  }

  /**
   * 设置单元格的背景色
   */
  public void setBackColor(int bc) {
    backColor = bc;
  }

  /**
   * 获得单元格的字体名
   */
  public String getFontName() {
    return fontName;
  }

  /**
   * 设置单元格的字体名
   */
  public void setFontName(String fn) {
    fontName = fn;
  }

  /**
   * 获得单元格的字体大小
   */
  public short getFontSize() {
    return fontSize;
  }

  /**
   * 设置单元格的字体大小
   */
  public void setFontSize(short fs) {
    fontSize = fs;
  }

  /**
   * 获得斜线类型
   */
  public byte getDiagonalStyle() {
    return diagonalStyle;
  }

  /**
   * 设置斜线类型
   */
  public void setDiagonalStyle(byte ds) {
    diagonalStyle = ds;
  }

  /**
   * 获得斜线颜色
   */
  public int getDiagonalColor() {
    return diagonalColor;
  }

  /**
   * 设置斜线颜色
   */
  public void setDiagonalColor(int dc) {
    diagonalColor = dc;
  }

  /**
   * 获得斜线宽度
   */
  public float getDiagonalWidth() {
    return diagonalWidth;
  }

  /**
   * 设置斜线宽度
   */
  public void setDiagonalWidth(float dw) {
    diagonalWidth = dw;
  }

  /**
   * 获得左框线的类型
   */
  public byte getLBStyle() {
    return lbStyle;
  }

  /**
   * 设置左框线的类型
   */
  public void setLBStyle(byte bs) {
    lbStyle = bs;
  }

  /**
   * 获得左框线的颜色
   */
  public int getLBColor() {
    return lbColor;
  }

  /**
   * 设置左框线的颜色
   */
  public void setLBColor(int bc) {
    lbColor = bc;
  }

  /**
   * 获得左框线的线宽
   */
  public float getLBWidth() {
    return lbWidth;
  }

  /**
   * 设置左框线的线宽
   */
  public void setLBWidth(float w) {
    lbWidth = w;
  }

  /**
   * 获得右框线的类型
   */
  public byte getRBStyle() {
    return rbStyle;
  }

  /**
   * 设置右框线的类型
   */
  public void setRBStyle(byte bs) {
    rbStyle = bs;
  }

  /**
   * 获得右框线的颜色
   */
  public int getRBColor() {
    return rbColor;
  }

  /**
   * 设置右框线的颜色
   */
  public void setRBColor(int bc) {
    rbColor = bc;
  }

  /**
   * 获得右框线的线宽
   */
  public float getRBWidth() {
    return rbWidth;
  }

  /**
   * 设置右框线的线宽
   */
  public void setRBWidth(float w) {
    rbWidth = w;
  }

  /**
   * 获得上框线的类型
   */
  public byte getTBStyle() {
    return tbStyle;
  }

  /**
   * 设置上框线的类型
   */
  public void setTBStyle(byte bs) {
    tbStyle = bs;
  }

  /**
   * 获得上框线的颜色
   */
  public int getTBColor() {
    return tbColor;
  }

  /**
   * 设置上框线的颜色
   */
  public void setTBColor(int bc) {
    tbColor = bc;
  }

  /**
   * 获得上框线的线宽
   */
  public float getTBWidth() {
    return tbWidth;
  }

  /**
   * 设置上框线的线宽
   */
  public void setTBWidth(float w) {
    tbWidth = w;
  }

  /**
   * 获得下框线的类型
   */
  public byte getBBStyle() {
    return bbStyle;
  }

  /**
   * 设置下框线的类型
   */
  public void setBBStyle(byte bs) {
    bbStyle = bs;
  }

  /**
   * 获得下框线的颜色
   */
  public int getBBColor() {
    return bbColor;
  }

  /**
   * 设置下框线的颜色
   */
  public void setBBColor(int bc) {
    bbColor = bc;
  }

  /**
   * 获得下框线的线宽
   */
  public float getBBWidth() {
    return bbWidth;
  }

  /**
   * 设置下框线的线宽
   */
  public void setBBWidth(float w) {
    bbWidth = w;
  }
  
  /**
   * 获得单元格的提示信息
   */
  public String getTip() {
    return tip;
  }

  public void setTip( String tp ) {
    tip = tp;
  }
  
  /**
   * 获得单元格的注释
   */
  public String getNotes() {
    return notes;
  }

  /**
   * 设置单元格的注释
   */
  public void setNotes(String nt) {
    notes = nt;
  }

  /**
   * 获得单元格的超链接参数
   */
  public String getHyperlink() {
    return hyperlink;
  }

  /**
   * 设置单元格的超链接参数
   */
  public void setHyperlink(String hl) {
    hyperlink = hl;
  }

  /**
   * 获得单元格的超链接参数时的目标窗口
   */
  public String getHyperlinkWindow() {
    return hyperlinkWindow;
  }

  /**
   * 设置单元格的超链接参数时的目标窗口
   */
  public void setHyperlinkWindow(String hlw) {
    hyperlinkWindow = hlw;
  }

  public String getVarName() {
    return varName;
  }

  public void setVarName(String vn) {
    varName = vn;
  }

  public String getHTMLEvent() {
    return htmlEvent;
  }

  public void setHTMLEvent(String he) {
    htmlEvent = he;
  }
  
  public String getValidity() {
    return validity;
  }

  public void setValidity( String val ) {
    // The rule is normalised so that only non-blank text is stored. Example: "  x " is stored as
    // "x", while null, "" and "   " all store null.
    if (val == null) {
      validity = null;
    } else {
      val = val.trim();
      if (val.length() == 0) {
        validity = null;
      } else {
        validity = val;
      }
    }
  }

  /**
   * 从CellStyle对照到Cell，不在CellStyle属性中的就置为当前的属性值
   * 
   * @param cs CellStyle
   */
  public void setCellStyleToCell(CellStyle cs) {
    // The parameter cs hides the field of the same name. A null style returns at once and changes
    // nothing. Each CellStyle getter is given the cell's current value as its fallback. Text wrap,
    // diagonal lines, export mode and the other fields outside these 23 properties are not
    // touched.
    if (cs == null) return;
    setBackColor( cs.getBackColor( backColor ) );
    setForeColor( cs.getForeColor( foreColor ) );
    setFontName( cs.getFontName( fontName ) );
    setFontSize( cs.getFontSize( fontSize ) );
    // Bold, italic, underline and visible pass through their setters, so only their own bits in
    // bools change.
    setBold( cs.getBold( isBold() ) );
    setItalic( cs.getItalic( isItalic() ) );
    setUnderline( cs.getUnderline( isUnderline() ) );
    setVisible( cs.getVisible( isVisible() ) );
    setVAlign( cs.getVAlign( vAlign ) );
    setHAlign( cs.getHAlign( hAlign ) );
    setIndent( cs.getIndent( indent ) );
    setLBColor( cs.getLBColor( lbColor ) );
    setLBStyle( cs.getLBStyle( lbStyle ) );
    setLBWidth( cs.getLBWidth( lbWidth ) );
    setRBColor( cs.getRBColor( rbColor ) );
    setRBStyle( cs.getRBStyle( rbStyle ) );
    setRBWidth( cs.getRBWidth( rbWidth ) );
    setTBColor( cs.getTBColor( tbColor ) );
    setTBStyle( cs.getTBStyle( tbStyle ) );
    setTBWidth( cs.getTBWidth( tbWidth ) );
    setBBColor( cs.getBBColor( bbColor ) );
    setBBStyle( cs.getBBStyle( bbStyle ) );
    setBBWidth( cs.getBBWidth( bbWidth ) );
  }

  /**
   * 从Cell中剥离CellStyle
   * 
   * @return CellStyle
   */
  public CellStyle createCellStyleFormCell() {
    // The local cs hides the field of the same name. The 23 properties copied here are the same
    // ones setCellStyleToCell reads. Applying the result to another cell therefore carries over
    // exactly these properties and nothing else.
    CellStyle cs = new CellStyle();
    cs.setBackColor( backColor );
    cs.setForeColor( foreColor );
    cs.setFontName( fontName );
    cs.setFontSize( fontSize );
    cs.setBold( isBold() );
    cs.setItalic( isItalic() );
    cs.setUnderline( isUnderline() );
    cs.setVisible( isVisible() );
    cs.setVAlign( vAlign );
    cs.setHAlign( hAlign );
    cs.setIndent( indent );
    cs.setLBColor( lbColor );
    cs.setLBStyle( lbStyle );
    cs.setLBWidth( lbWidth );
    cs.setRBColor( rbColor );
    cs.setRBStyle( rbStyle );
    cs.setRBWidth( rbWidth );
    cs.setTBColor( tbColor );
    cs.setTBStyle( tbStyle );
    cs.setTBWidth( tbWidth );
    cs.setBBColor( bbColor );
    cs.setBBStyle( bbStyle );
    cs.setBBWidth( bbWidth );
    return cs;
  }

  /**
   * 得到单元格的表达式字符串
   */
  public String getExpString() {
    // Always throws RQException. A caller reaches a working version only through a subclass that
    // overrides this method.
    throw new RQException("getExpString inteface is unimplemented!");
  }

  /**
   * 设置当前单元格的值的表达式字符串
   */
  public void setExpString(String expValue) {
    throw new RQException("setExpString inteface is unimplemented!");
  }

  /**
   * 计算值类型：1 - 数据库对象，2 - 文件对象，101 - 其它
   */
  public byte calcExpValueType(Context ctx) {
    // getValue() is an overridable call, so a subclass that overrides it changes what is tested.
    // DBObject is checked first, so a value that is also a FileObject still returns 1.
    Object obj = getValue();
    if (obj instanceof DBObject) {
      return 1;
    } else if (obj instanceof FileObject) {
      return 2;
    } else {
      return 101;
    }
  }
}
