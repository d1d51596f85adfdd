/*
 * Holds one cell of a grid: its value, edit settings, merge extent, and display style (colors,
 * font, alignment, indent, four borders and a diagonal). set and the copy constructor copy every
 * field from another cell, and deepClone builds on them. There are two persistence paths.
 * writeExternal/readExternal use an ObjectOutput/ObjectInput pair. serialize/fillRecord use a
 * compact byte array that leaves out the owning cell set. Each writer and its reader must list the
 * same fields in the same order with the same types. Boolean flags and a one-byte data type share
 * the single int bools, and CellStyle objects can be applied to the cell or built from it.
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

public class BaseCell implements IStyleCell {
	private static final long serialVersionUID = 0x4010002;
	// 版本号
	private static final byte version = 1;

	/**
	 * Packed ARGB ints from getRGB, so the alpha byte is set; black is 0xFF000000, which is
	 * negative as an int.
	 */
	public static final int COLOR_BLACK = Color.black.getRGB();
	public static final int COLOR_WHITE = Color.white.getRGB();
	/**
	 * Not final, and the fontName field initializer reads it when each cell is constructed, so
	 * reassigning it changes the default font only for cells created afterwards.
	 */
	public static String DEFAULT_FONT_NAME = "宋体";

	/**
	 * Masks for the low bits of bools; the top 8 bits hold the data type (see getDataType). The
	 * initial bools value 0x41 is SIGN_VISIBLE plus SIGN_EMPTYISNULL, so a new cell starts visible
	 * and with the empty-is-null flag on.
	 */
	private static final int SIGN_VISIBLE = 0x1;
	private static final int SIGN_BOLD = 0x2;
	private static final int SIGN_ITALIC = 0x4;
	private static final int SIGN_UNDERLINE = 0x8;
	private static final int SIGN_TEXTWRAP = 0x10;
	private static final int SIGN_SPLITTED = 0x20; // 列拆分
	private static final int SIGN_EMPTYISNULL = 0x40;
	private static final int SIGN_PASSWORD = 0x80;
	private static final int SIGN_REQUIRED = 0x100;

	/**
	 * Owning cell set. writeExternal writes it with the cell, but serialize does not, so after
	 * fillRecord this keeps whatever it held before and has to be set separately.
	 */
	protected ICellSet cs;
	private int row;
	private int col;

	private Object value;
	private String format;
	private Object defVal;
	private int limit;

	/**
	 * This class only stores and copies these two bytes; -1 is their initial value and is not
	 * interpreted here.
	 */
	private byte editable = -1;
	private byte focusable = -1;
	private byte type = 0;
	private IRecord typeObject;

	private CellGraphConfig graphConfig;
	private EditStyle editStyle;

	/**
	 * A count of 1 means the cell covers only itself; isMerged, getEndRow and getEndCol treat any
	 * value up to 1 as unmerged.
	 */
	private int rowMergedCount = 1;
	private int colMergedCount = 1;
	private String styleName;

	// 高8位：数据类型
	// 0x1-b0：是否可见
	// 0x2-b1：字体是否加粗
	// 0x4-b2：是否斜体
	// 0x8-b3：是否有下划线
	// 0x10-b4：单元格文本是否换行
	// 0x20-b5: 列是否要拆分
	// 0x40-b6: 区分""与null
	// 0x80-b7: 是否是密码
	// 0x100-b8: 是否必须填写
	// 默认是可见的
	protected int bools = 0x41;

	//控件边距
	private float indent = 3;
	// 较宽/较高模式
	private byte adjustSizeMode = 0;
	private byte exportMode = 1;
	// 水平对齐方式
	private byte hAlign = 0;
	// 垂直对齐方式
	private byte vAlign = 16;

	private int backColor = COLOR_WHITE;
	private int foreColor = COLOR_BLACK;
	private String fontName = DEFAULT_FONT_NAME;
	private short fontSize = 12;

	private byte diagonalStyle = 0;
	private byte lbStyle = 0;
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

	private String notes;
	private String tip;
	private String link;
	private String linkWindow;
	private String varName; // 变量名
	private String htmlEvent;
	private String validity; // 有效性检查

	/**
	 * Leaves cs null and row and col at 0. This is the form to fill afterwards through
	 * readExternal or fillRecord.
	 */
	public BaseCell() {
	}

	public BaseCell(ICellSet cs, int r, int c) {
		this.cs = cs;
		row = r;
		col = c;
	}

	/**
	 * Delegates to set, so the copy rules there apply to the new cell as well.
	 */
	public BaseCell(BaseCell cell) {
		set(cell);
	}

	/**
	 * value, defVal, cs, and all strings are copied by reference, so two cells share the same
	 * value object. typeObject and editStyle are deep-cloned only when they implement ICloneable.
	 * graphConfig is deep-cloned whenever it is non-null.
	 */
	public void set(BaseCell cell) {
		this.cs = cell.cs;
		this.row = cell.row;
		this.col = cell.col;
		this.value = cell.value;
		this.format = cell.format;
		this.defVal = cell.defVal;
		this.limit = cell.limit;
		this.editable = cell.editable;
		this.focusable = cell.focusable;
		this.type = cell.type;
		// instanceof is false for null, so a null typeObject goes to the else branch and stays
		// null. The same holds for editStyle below.
		if (cell.typeObject instanceof ICloneable) {
			this.typeObject = (IRecord) ((ICloneable) cell.typeObject)
					.deepClone();
		} else {
			this.typeObject = cell.typeObject;
		}

		if (cell.graphConfig == null) {
			this.graphConfig = null;
		} else {
			this.graphConfig = (CellGraphConfig) cell.graphConfig.deepClone();
		}

		if (cell.editStyle instanceof ICloneable) {
			this.editStyle = (EditStyle) ((ICloneable) cell.editStyle)
					.deepClone();
		} else {
			this.editStyle = cell.editStyle;
		}

		this.rowMergedCount = cell.rowMergedCount;
		this.colMergedCount = cell.colMergedCount;
		this.styleName = cell.styleName;
		this.bools = cell.bools;
		this.indent = cell.indent;
		this.adjustSizeMode = cell.adjustSizeMode;
		this.exportMode = cell.exportMode;
		this.hAlign = cell.hAlign;
		this.vAlign = cell.vAlign;
		this.backColor = cell.backColor;
		this.foreColor = cell.foreColor;
		this.fontName = cell.fontName;
		this.fontSize = cell.fontSize;

		this.diagonalStyle = cell.diagonalStyle;
		this.lbStyle = cell.lbStyle;
		this.rbStyle = cell.rbStyle;
		this.tbStyle = cell.tbStyle;
		this.bbStyle = cell.bbStyle;
		this.diagonalColor = cell.diagonalColor;
		this.lbColor = cell.lbColor;
		this.rbColor = cell.rbColor;
		this.tbColor = cell.tbColor;
		this.bbColor = cell.bbColor;
		this.diagonalWidth = cell.diagonalWidth;
		this.lbWidth = cell.lbWidth;
		this.rbWidth = cell.rbWidth;
		this.tbWidth = cell.tbWidth;
		this.bbWidth = cell.bbWidth;

		this.notes = cell.notes;
		this.tip = cell.tip;
		this.link = cell.link;
		this.linkWindow = cell.linkWindow;
		this.varName = cell.varName;
		this.htmlEvent = cell.htmlEvent;
		this.validity = cell.validity;
	}

	/**
	 * Always builds a plain BaseCell through the copy constructor, so the copy's runtime class is
	 * BaseCell even when called on a subclass instance.
	 */
	public Object deepClone() {
		return new BaseCell(this);
	}

	/**
	 * Writes a version byte first, then every field in a fixed order. readExternal reads the same
	 * sequence, so a new field has to be added at the same position and with the same primitive
	 * type in both methods.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(version);

		// The owning cell set is written as an object along with the cell. readExternal restores
		// it by casting whatever object comes back to ICellSet.
		out.writeObject(cs);
		out.writeInt(row);
		out.writeInt(col);
		out.writeObject(value);
		out.writeObject(format);
		out.writeObject(defVal);
		out.writeInt(limit);
		out.writeByte(editable);
		out.writeByte(focusable);
		out.writeByte(type);
		out.writeObject(typeObject);
		out.writeObject(graphConfig);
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
		out.writeObject(link);
		out.writeObject(linkWindow);
		out.writeObject(varName);
		out.writeObject(htmlEvent);
		out.writeObject(validity);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version is consumed so the following reads line up, but no branch depends on its
		// value.
		in.readByte(); // version

		cs = (ICellSet) in.readObject();
		row = in.readInt();
		col = in.readInt();
		value = in.readObject();
		format = (String) in.readObject();
		defVal = in.readObject();
		limit = in.readInt();
		editable = in.readByte();
		focusable = in.readByte();
		type = in.readByte();
		typeObject = (IRecord) in.readObject();
		graphConfig = (CellGraphConfig) in.readObject();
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
		link = (String) in.readObject();
		linkWindow = (String) in.readObject();
		varName = (String) in.readObject();
		htmlEvent = (String) in.readObject();
		validity = (String) in.readObject();
	}

	/**
	 * Compact form without the version byte or cs. typeObject and editStyle can be of any class,
	 * so each is preceded by a presence flag and, when present, by its class name; fillRecord
	 * needs the name to instantiate the record before reading it. graphConfig is written without a
	 * flag because fillRecord always reads it into a fresh CellGraphConfig.
	 */
	public byte[] serialize() throws IOException {
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();

		out.writeInt(row);
		out.writeInt(col);
		out.writeObject(value, true);
		out.writeString(format);
		out.writeObject(defVal, true);
		out.writeInt(limit);
		out.writeByte(editable);
		out.writeByte(focusable);
		out.writeByte(type);
		// The false flag alone stands for a null typeObject; fillRecord then reads neither a class
		// name nor record bytes.
		if (typeObject == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeString(typeObject.getClass().getName());
			out.writeRecord(typeObject);
		}
		out.writeRecord(graphConfig);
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
		out.writeString(link);
		out.writeString(linkWindow);
		out.writeString(varName);
		out.writeString(htmlEvent);
		out.writeString(validity);
		return out.toByteArray();
	}

	/**
	 * Reads the fields in exactly the order serialize writes them. It does not touch cs, so a cell
	 * filled this way keeps its current cell set.
	 */
	public void fillRecord(byte[] buf) throws IOException,
			ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);

		row = in.readInt();
		col = in.readInt();
		value = in.readObject(true);
		format = in.readString();
		defVal = in.readObject(true);
		limit = in.readInt();
		editable = in.readByte();
		focusable = in.readByte();
		type = in.readByte();
		// If the class cannot be loaded, is rejected, or fails while reading, the error is printed
		// and typeObject keeps its previous value. A record whose class failed is skipped, so
		// reading continues with the next field.
		if (in.readBoolean()) {
			// Stays null if newRecord throws. The catch block uses that to tell a failed class
			// lookup (record bytes still unread) from a failure inside readRecord.
			IRecord obj = null;
			try {
				obj = newRecord(in.readString(), IRecord.class);
				typeObject = in.readRecord(obj);
			} catch (Exception e) {
				e.printStackTrace();
				if (obj == null) {
					in.readBytes();
				}
			}
		}
		// graphConfig is not preceded by a flag, so a fresh CellGraphConfig is always passed in to
		// receive it.
		graphConfig = (CellGraphConfig) in.readRecord(new CellGraphConfig());
		// Same flag/class-name/record sequence as typeObject, except the loaded class must also be
		// an EditStyle, so, for example, an IRecord class name that is not an EditStyle is
		// rejected.
		if (in.readBoolean()) {
			IRecord obj = null;
			try {
				obj = newRecord(in.readString(), EditStyle.class);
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
		link = in.readString();
		linkWindow = in.readString();
		varName = in.readString();
		htmlEvent = in.readString();
		validity = in.readString();
	}

	/**
	 * Loads the class without running its static initializers (initialize is false) and rejects it
	 * with RQException unless it is both an IRecord and of the requested type. The checks run
	 * before newInstance, which then needs an accessible no-argument constructor.
	 */
	private static IRecord newRecord(String className, Class<?> type) throws Exception {
		Class<?> cls = Class.forName(className, false, BaseCell.class.getClassLoader());
		if (!IRecord.class.isAssignableFrom(cls) || !type.isAssignableFrom(cls)) {
			throw new RQException("Invalid record class: " + className);
		}
		return (IRecord) cls.newInstance();
	}

	public ICellSet getCellSet() {
		return cs;
	}

	public void setCellSet(ICellSet cs) {
		this.cs = cs;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int r) {
		row = r;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int c) {
		col = c;
	}

	/**
	 * The identifier is computed from row and col by CellLocation each time it is requested;
	 * nothing is cached.
	 */
	public String getCellId() {
		return CellLocation.getCellId(row, col);
	}

	public Object getValue() {
		return value;
	}

	/**
	 * doCalc is ignored here; this returns the stored value exactly like getValue().
	 */
	public Object getValue(boolean doCalc) {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public Object getDefValue() {
		return defVal;
	}

	public void setDefValue(Object value) {
		this.defVal = value;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int len) {
		this.limit = len;
	}

	public byte getEditable() {
		return editable;
	}

	public void setEditable(byte b) {
		editable = b;
	}

	public byte getFocusable() {
		return focusable;
	}

	public void setFocusable(byte b) {
		focusable = b;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}
	public IRecord getTypeObject() {
		return typeObject;
	}
	public void setTypeObject(IRecord obj) {
		this.typeObject = obj;
	}

	
	public CellGraphConfig getCellGraphConfig() {
		return graphConfig;
	}

	public void setCellGraphConfig(CellGraphConfig graphConfig) {
		this.graphConfig = graphConfig;
	}


	/**
	 * 区分""和null
	 * @return
	 */
	public boolean isEmptyIsNull() {
		// Every flag getter follows this pattern: a nonzero AND with its mask means the flag is
		// set.
		if ((bools & SIGN_EMPTYISNULL) != 0) {
			return true;
		}
		return false;
	}
	/**
	 * 区分""和null
	 * @param b
	 */
	public void setEmptyIsNull(boolean b) {
		if (b) {
			// Setters OR the mask in to set a flag and AND with its complement to clear it,
			// leaving every other bit, including the data-type byte, unchanged.
			bools |= SIGN_EMPTYISNULL;
		} else {
			bools &= ~SIGN_EMPTYISNULL;
		}
	}
	/**
	 * 是否是密码
	 * @return
	 */
	public boolean isPassword() {
		if ((bools & SIGN_PASSWORD) != 0) {
			return true;
		}
		return false;
	}
	/**
	 * 设置是密码
	 * @param b
	 */
	public void setPassword(boolean b) {
		if (b) {
			bools |= SIGN_PASSWORD;
		} else {
			bools &= ~SIGN_PASSWORD;
		}
	}

	/**
	 * 是否必须填写
	 * @return
	 */
	public boolean isRequired() {
		if ((bools & SIGN_REQUIRED) != 0) {
			return true;
		}
		return false;
	}
	/**
	 * 设置必须填写
	 * @param b
	 */
	public void setRequired(boolean b) {
		if (b) {
			bools |= SIGN_REQUIRED;
		} else {
			bools &= ~SIGN_REQUIRED;
		}
	}

	public EditStyle getEditStyle() {
		return editStyle;
	}

	public void setEditStyle(EditStyle es) {
		editStyle = es;
	}


	/**
	 * 当前单元格向下合并的格数
	 * @return int
	 */
	public int getRowMergedCount() {
		return rowMergedCount;
	}
	/**
	 * 设置当前单元格向下合并的格数
	 * @param count int
	 */
	public void setRowMergedCount(int count) {
		rowMergedCount = count;
	}

	/**
	 * 当前单元格向右合并的格数
	 * @return int
	 */
	public int getColMergedCount() {
		return colMergedCount;
	}
	/**
	 * 设置当前单元格向右合并的格数
	 * @param count int
	 */
	public void setColMergedCount(int count) {
		colMergedCount = count;
	}
	/**
	 * 是否是合并单元格
	 * @return boolean
	 */
	public boolean isMerged(){
		// True when either span exceeds 1; a cell spanning 1 row and 3 columns counts as merged.
		if(rowMergedCount > 1 || colMergedCount > 1){
			return true;
		}
		return false;
	}

	/**
	 * Last row covered by the cell: for row 3 with rowMergedCount 2 this is 3 + 2 - 1 = 4. A count
	 * of 1, 0, or less returns row itself.
	 */
	public int getEndRow() {
		if (rowMergedCount > 1) {
			return row + rowMergedCount - 1;
		} else {
			return row;
		}
	}

	/**
	 * Last column covered: col 5 with colMergedCount 3 gives 5 + 3 - 1 = 7. Counts of 1 or less
	 * return col.
	 */
	public int getEndCol() {
		if (colMergedCount > 1) {
			return col + colMergedCount - 1;
		} else {
			return col;
		}
	}
	
	public String getStyleName() {
		return styleName;
	}

	public void setStyleName(String name) {
		this.styleName = name;
	}

	public boolean isVisible() {
		if ((bools & SIGN_VISIBLE) != 0) {
			return true;
		}
		return false;
	}
	public void setVisible(boolean b) {
		if (b) {
			bools |= SIGN_VISIBLE;
		} else {
			bools &= ~SIGN_VISIBLE;
		}
	}

	public boolean isBold() {
		if ((bools & SIGN_BOLD) != 0) {
			return true;
		}
		return false;
	}
	public void setBold(boolean b) {
		if (b) {
			bools |= SIGN_BOLD;
		} else {
			bools &= ~SIGN_BOLD;
		}
	}

	public boolean isItalic() {
		if ((bools & SIGN_ITALIC) != 0) {
			return true;
		}
		return false;
	}

	public void setItalic(boolean b) {
		if (b) {
			bools |= SIGN_ITALIC;
		} else {
			bools &= ~SIGN_ITALIC;
		}
	}

	public boolean isUnderline() {
		if ((bools & SIGN_UNDERLINE) != 0) {
			return true;
		}
		return false;
	}

	public void setUnderline(boolean b) {
		if (b) {
			bools |= SIGN_UNDERLINE;
		} else {
			bools &= ~SIGN_UNDERLINE;
		}
	}

	public boolean isTextWrap() {
		if ((bools & SIGN_TEXTWRAP) != 0) {
			return true;
		}
		return false;
	}

	public void setTextWrap(boolean b) {
		if (b) {
			bools |= SIGN_TEXTWRAP;
		} else {
			bools &= ~SIGN_TEXTWRAP;
		}
	}

	public boolean isSplitted() {
		if ((bools & SIGN_SPLITTED) != 0) {
			return true;
		}
		return false;
	}

	public void setSplitted(boolean b) {
		if (b) {
			bools |= SIGN_SPLITTED;
		} else {
			bools &= ~SIGN_SPLITTED;
		}
	}

	public float getIndent() {
		return indent;
	}

	public void setIndent(float indent) {
		this.indent = indent;
	}

	public byte getExportMode() {
		return exportMode;
	}

	public void setExportMode(byte mode) {
		exportMode = mode;
	}

	public byte getAdjustSizeMode() {
		return adjustSizeMode;
	}

	public void setAdjustSizeMode(byte mode) {
		adjustSizeMode = mode;
	}

	public byte getHAlign() {
		return hAlign;
	}

	public void setHAlign(byte hAlign) {
		this.hAlign = hAlign;
	}

	public byte getVAlign() {
		return vAlign;
	}

	public void setVAlign(byte vAlign) {
		this.vAlign = vAlign;
	}

	public int getForeColor() {
		return foreColor;
	}

	public void setForeColor(int color) {
		this.foreColor = color;
	}

	public int getBackColor() {
		return backColor;
	}

	public void setBackColor(int color) {
		this.backColor = color;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public short getFontSize() {
		return fontSize;
	}

	public void setFontSize(short size) {
		this.fontSize = size;
	}

	/**
	 * 获取
	 * @return byte
	 */
	public byte getDiagonalStyle() {
		return diagonalStyle;
	}

	/**
	 * 设置
	 * @param style byte
	 */
	public void setDiagonalStyle(byte style) {
		diagonalStyle = style;
	}

	public int getDiagonalColor() {
		return diagonalColor;
	}
	public void setDiagonalColor(int color) {
		diagonalColor = color;
	}

	public float getDiagonalWidth() {
		return diagonalWidth;
	}
	public void setDiagonalWidth(float w) {
		diagonalWidth = w;
	}


	/**
	 * 获取
	 * @return byte
	 */
	public byte getLBStyle() {
		return lbStyle;
	}

	/**
	 * 设置
	 * @param style byte
	 */
	public void setLBStyle(byte style) {
		lbStyle = style;
	}

	public int getLBColor() {
		return lbColor;
	}
	public void setLBColor(int color) {
		lbColor = color;
	}

	public float getLBWidth() {
		return lbWidth;
	}
	public void setLBWidth(float w) {
		lbWidth = w;
	}

	/**
	 * 获取
	 * @return byte
	 */
	public byte getRBStyle() {
		return rbStyle;
	}

	/**
	 * 设置
	 * @param style byte
	 */
	public void setRBStyle(byte style) {
		rbStyle = style;
	}

	public int getRBColor() {
		return rbColor;
	}

	public void setRBColor(int color) {
		rbColor = color;
	}

	public float getRBWidth() {
		return rbWidth;
	}
	public void setRBWidth(float w) {
		rbWidth = w;
	}

	/**
	 * 获取
	 * @return byte
	 */
	public byte getTBStyle() {
		return tbStyle;
	}

	/**
	 * 设置
	 * @param style byte
	 */
	public void setTBStyle(byte style) {
		tbStyle = style;
	}

	public int getTBColor() {
		return tbColor;
	}
	public void setTBColor(int color) {
		tbColor = color;
	}

	public float getTBWidth() {
		return tbWidth;
	}
	public void setTBWidth(float w) {
		tbWidth = w;
	}

	/**
	 * 获取
	 * @return byte
	 */
	public byte getBBStyle() {
		return bbStyle;
	}

	/**
	 * 设置
	 * @param style byte
	 */
	public void setBBStyle(byte style) {
		bbStyle = style;
	}

	public int getBBColor() {
		return bbColor;
	}

	public void setBBColor(int color) {
		bbColor = color;
	}

	public float getBBWidth() {
		return bbWidth;
	}
	public void setBBWidth(float w) {
		bbWidth = w;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getHyperlink() {
		return link;
	}

	public void setHyperlink(String link) {
		this.link = link;
	}

	public String getHyperlinkWindow() {
		return linkWindow;
	}

	public void setHyperlinkWindow(String window) {
		this.linkWindow = window;
	}

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public String getHTMLEvent() {
		return htmlEvent;
	}
	public void setHTMLEvent(String event) {
		this.htmlEvent = event;
	}

	public String getValidity() {
		return validity;
	}
	/**
	 * Trims the expression and stores null for null or blank input. For example, "  " becomes null
	 * and " a>0 " is stored as "a>0".
	 */
	public void setValidity(String exp) {
		if (exp == null) {
			this.validity = null;
		} else {
			exp = exp.trim();
			if (exp.length() == 0) {
				this.validity = null;
			} else {
				this.validity = exp;
			}
		}
	}


	/**
	 * 将样式中的颜色、字体、对齐、缩进和边框设置到单元格，样式未设置的项保持原值
	 * @param style CellStyle
	 */
	public void setCellStyleToCell(CellStyle style) {
		// Each CellStyle getter receives the cell's current value as its fallback, and its result
		// is written back through the matching setter. The diagonal border, text wrap, column
		// split, and the other flag bits are not touched here.
		if (style == null) {
			return;
		}
		setBackColor(style.getBackColor(backColor));
		setForeColor(style.getForeColor(foreColor));
		setFontName(style.getFontName(fontName));
		setFontSize(style.getFontSize(fontSize));
		setBold(style.getBold(isBold()));
		setItalic(style.getItalic(isItalic()));
		setUnderline(style.getUnderline(isUnderline()));
		setVisible(style.getVisible(isVisible()));

		setVAlign(style.getVAlign(vAlign));
		setHAlign(style.getHAlign(hAlign));

		setIndent(style.getIndent(indent));

		setLBColor(style.getLBColor(lbColor));
		setLBStyle(style.getLBStyle(lbStyle));
		setLBWidth(style.getLBWidth(lbWidth));

		setRBColor(style.getRBColor(rbColor));
		setRBStyle(style.getRBStyle(rbStyle));
		setRBWidth(style.getRBWidth(rbWidth));

		setTBColor(style.getTBColor(tbColor));
		setTBStyle(style.getTBStyle(tbStyle));
		setTBWidth(style.getTBWidth(tbWidth));

		setBBColor(style.getBBColor(bbColor));
		setBBStyle(style.getBBStyle(bbStyle));
		setBBWidth(style.getBBWidth(bbWidth));
	}
	/**
	 * Copies the same set of properties that setCellStyleToCell applies, so applying the returned
	 * style to another cell transfers exactly those items.
	 */
	public CellStyle createCellStyleFormCell() {
		CellStyle style = new CellStyle();
		style.setBackColor(backColor);
		style.setForeColor(foreColor);
		style.setFontName(fontName);
		style.setFontSize(fontSize);
		style.setBold(isBold());
		style.setItalic(isItalic());
		style.setUnderline(isUnderline());
		style.setVisible(isVisible());

		style.setVAlign(vAlign);
		style.setHAlign(hAlign);

		style.setIndent(indent);

		style.setLBColor(lbColor);
		style.setLBStyle(lbStyle);
		style.setLBWidth(lbWidth);

		style.setRBColor(rbColor);
		style.setRBStyle(rbStyle);
		style.setRBWidth(rbWidth);

		style.setTBColor(tbColor);
		style.setTBStyle(tbStyle);
		style.setTBWidth(tbWidth);

		style.setBBColor(bbColor);
		style.setBBStyle(bbStyle);
		style.setBBWidth(bbWidth);
		return style;
	}

	/**
	 * Always throws in this class. Neither expression accessor holds any state here.
	 */
	public String getExpString() {
		throw new RQException("getExpString inteface is unimplemented!");
	}
	public void setExpString(String exp) {
		throw new RQException("setExpString inteface is unimplemented!");
	}
	/**
	 * ctx is not read. A null value matches neither instanceof test and gives 101.
	 */
	public byte calcExpValueType(Context ctx) {
		Object val = getValue();
		// 1：数据库对象，2：文件对象，101：未知类型
		if (val instanceof DBObject)
			return 1;
		else if (val instanceof FileObject)
			return 2;
		return 101;
	}
	public byte getDataType() {
		// An unsigned shift by 24 leaves only the top byte of bools. For example, bools 0x05000041
		// gives 5; 0xFF000041 gives 0xFF, which the cast turns into -1.
		return (byte)(bools >>> 24);
	}
	public void setDataType(byte type){
		// Masking with 0xffffff clears the old type before adding the new one, so repeated calls
		// replace it. For example, bools 0x41 with type 5 becomes 0x05000041. A negative byte is
		// sign-extended, but shifting by 24 leaves only its low 8 bits in the top byte, so -1
		// reads back as -1.
		bools = (bools & 0xffffff) + (type << 24);
	}
}
