/*
 * Holds the definition of one sheet column: its layout values (width, visibility, page break,
 * repeat per page, levels, type, extend mode), optional series names and expressions, and a
 * byte-keyed map of property expressions. Width, visible and page-break expressions are kept in
 * that map under KEY_WIDTH, KEY_VISIBLE and KEY_BREAKPAGE through the private
 * getPropExp/setPropExp pair, which creates the map only when a non-blank expression is stored.
 * deepClone gives an independent copy of the arrays and the map. writeExternal and readExternal
 * use one fixed field order, so a field added to one must be added at the same place in the other.
 */
package com.brirotec.cellset.datasheet;

import com.brirotec.cellset.IColCell;
import com.brirotec.common.ByteMap;
import com.brirotec.common.IByteMap;
import com.brirotec.common.RQException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 页定义中的列信息
 *
 */
public class ColCell implements IColCell {
	private static final long serialVersionUID = 0x4020001L;

	/**
	 * Codes stored in the type field; a new cell starts as TYPE_NORMAL.
	 */
	public static final byte TYPE_NORMAL = 0;
	public static final byte TYPE_TABLEHEADER = 5; // 表头
	public static final byte TYPE_TABLETAIL = 6; // 表尾
	public static final byte TYPE_GROUPHEADER = 7; // 分组头
	public static final byte TYPE_GROUPTAIL = 8; // 分组尾

	// 以下是列属性
	public static final byte KEY_WIDTH = 1;
	public static final byte KEY_VISIBLE = 2;
	public static final byte KEY_BREAKPAGE = 3;
	public static final byte KEY_LEVEL = 4;
	public static final byte KEY_TYPE = 5;
	public static final byte KEY_REPEATPERPAGE = 6;
	public static final byte KEY_EXTENDMODE = 7;

	public static final byte KEY_NOTES = 8;
	public static final byte KEY_SERIESNAMES = 9;
	public static final byte KEY_SERIESEXPS = 10;

	private int col;
	private int level, groupLevel;
	/**
	 * Width a new or cloned cell reports until setWidth or readExternal replaces it.
	 */
	private float width = 70;
	private byte type = TYPE_NORMAL;
	private boolean visible = true;
	private boolean breakPage;
	private boolean repeatPerPage;
	/**
	 * Starts at -1, which ColCellEngine.isExtendCol treats like any other non-zero mode, so a cell
	 * with series expressions counts as an extend column unless the mode is set to 0.
	 */
	private byte extendMode = -1;

	private String notes;
	private String seriesNames[];
	private String seriesExps[];
	/**
	 * Stays null until a non-blank expression is stored or getPropExpMap(true) is called, so
	 * readers must allow for null.
	 */
	private IByteMap propExpMap = null;

	public ColCell() {

	}

	public ColCell(int col) {
		this.col = col;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getGroupLevel() {
		return groupLevel;
	}

	public void setGroupLevel(int groupLevel) {
		this.groupLevel = groupLevel;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isBreakPage() {
		return breakPage;
	}

	public void setBreakPage(boolean breakPage) {
		this.breakPage = breakPage;
	}

	public boolean isRepeatPerPage() {
		return repeatPerPage;
	}

	public void setRepeatPerPage(boolean repeat) {
		this.repeatPerPage = repeat;
	}

	public byte getExtendMode() {
		return extendMode;
	}

	public void setExtendMode(byte extendMode) {
		this.extendMode = extendMode;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String[] getSeriesNames() {
		return seriesNames;
	}

	public void setSeriesNames(String[] names) {
		// An empty array is stored as null, so isMasterCol, which only tests for null, gives false
		// for it; a non-empty array is kept as the same reference, so later changes by the caller
		// show through.
		if (names == null || names.length == 0) {
			this.seriesNames = null;
		} else {
			this.seriesNames = names;
		}
	}

	public String[] getSeriesExps() {
		return seriesExps;
	}

	public void setSeriesExps(String[] exps) {
		if (exps == null || exps.length == 0) {
			this.seriesExps = null;
		} else {
			this.seriesExps = exps;
		}
	}

	/**
	 * 是否是多级表头
	 */
	public boolean isMasterCol() {
		// Decided by seriesExps alone; series names set without expressions do not make a master
		// column.
		return seriesExps != null;
	}

	/**
	 * 获得关联到这个列的单元格属性表达式表
	 */
	public IByteMap getPropExpMap() {
		return getPropExpMap(false);
	}

	/**
	 * 获得关联到这个列的单元格属性表达式表
	 * @param create 如果属性表为空，是否新建一个
	 */
	public IByteMap getPropExpMap(boolean create) {
		// With create false this returns null for a cell that never held an expression; with
		// create true the map is built once and reused on later calls.
		if (propExpMap == null && create) {
			propExpMap = new ByteMap((short) 4);
		}
		return propExpMap;
	}

	public void setPropExpMap(IByteMap propExpMap) {
		this.propExpMap = propExpMap;
	}

	/**
	 * 获得单元格的属性表达式
	 * @param prop 属性标识
	 * @return String 属性表达式
	 */
	private String getPropExp(byte prop) {
		// A missing map means no expression for any key, so the result is null instead of a
		// lookup.
		if (propExpMap == null) {
			return null;
		}
		// The cast holds for values stored by setPropExp, which only puts strings; a map installed
		// through setPropExpMap must hold strings too.
		return (String) propExpMap.get(prop);
	}

	/**
	 * 设置单元格的属性表达式
	 * @param prop 属性标识
	 * @param exp 表达式
	 */
	private void setPropExp(byte prop, String exp) {
		// Null clears the entry but never creates the map.
		if (exp == null) {
			if (propExpMap != null) {
				propExpMap.remove(prop);
			}
			return;
		}
		if (exp != null) {
			// The text is trimmed before storing: "  x+1 " is kept as "x+1", while "   " trims to
			// empty and removes the entry, like null.
			String curExp = exp.trim();
			if (curExp.length() == 0) {
				if (propExpMap != null) {
					propExpMap.remove(prop);
				}
			} else {
				IByteMap map = getPropExpMap(true);
				map.put(prop, curExp);
			}
		}
	}

	/**
	 * 获得列宽度使用的表达式
	 * @return String
	 */
	public String getWidthExp() {
		return getPropExp(KEY_WIDTH);
	}

	public void setWidthExp(String exp) {
		setPropExp(KEY_WIDTH, exp);
	}

	/**
	 * 获得列是否可见使用的表达式
	 * @return String
	 */
	public String getVisibleExp() {
		return getPropExp(KEY_VISIBLE);
	}

	public void setVisibleExp(String exp) {
		setPropExp(KEY_VISIBLE, exp);
	}

	/**
	 * 获得列是否强制换页使用的表达式
	 * @return String
	 */
	public String getBreakPageExp() {
		return getPropExp(KEY_BREAKPAGE);
	}

	public void setBreakPageExp(String exp) {
		setPropExp(KEY_BREAKPAGE, exp);
	}

	/**
	 * 深度克隆自己
	 * @return Object
	 */
	public Object deepClone() {
		// Scalar fields and the notes string are carried over directly; strings are immutable, so
		// sharing them is harmless.
		ColCell cp = new ColCell(col);

		cp.level = this.level;
		cp.groupLevel = this.groupLevel;
		cp.width = this.width;
		cp.type = this.type;
		cp.visible = this.visible;
		cp.breakPage = this.breakPage;
		cp.repeatPerPage = this.repeatPerPage;
		cp.extendMode = this.extendMode;

		cp.notes = this.notes;
		// Each series array is copied on its own when it is set, using its own length.
		if (seriesNames != null) {
			cp.seriesNames = new String[seriesNames.length];
			System.arraycopy(seriesNames, 0, cp.seriesNames, 0, seriesNames.length);
		}
		if (seriesExps != null) {
			cp.seriesExps = new String[seriesExps.length];
			System.arraycopy(seriesExps, 0, cp.seriesExps, 0, seriesExps.length);
		}
		if (propExpMap != null) {
			IByteMap map = propExpMap;
			// The map is copied through its own deepClone, so changing expressions on the copy
			// leaves the source cell unchanged.
			cp.propExpMap = (IByteMap) map.deepClone();
		}

		return cp;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Leading format byte; readExternal reads it back and skips over it.
		out.writeByte(1); // 版本
		out.writeInt(col);
		out.writeInt(level);
		out.writeInt(groupLevel);
		out.writeFloat(width);
		out.writeByte(type);
		out.writeBoolean(visible);
		out.writeBoolean(breakPage);
		out.writeBoolean(repeatPerPage);
		out.writeByte(extendMode);

		// The nullable fields go through writeObject, so a null notes, array or map is restored as
		// null.
		out.writeObject(notes);
		out.writeObject(seriesNames);
		out.writeObject(seriesExps);
		out.writeObject(propExpMap);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Each read must match the type and position of the matching write in writeExternal, or
		// every later field is read from the wrong bytes.
		in.readByte(); // 版本
		col = in.readInt();
		level = in.readInt();
		groupLevel = in.readInt();
		width = in.readFloat();
		type = in.readByte();
		visible = in.readBoolean();
		breakPage = in.readBoolean();
		repeatPerPage = in.readBoolean();
		extendMode = in.readByte();

		notes = (String) in.readObject();
		seriesNames = (String[]) in.readObject();
		seriesExps = (String[]) in.readObject();
		propExpMap = (IByteMap) in.readObject();
	}

	public byte[] serialize() throws IOException {
		throw new RQException("IRecord inteface is unimplemented!");
	}

	public void fillRecord(byte[] bytes) throws IOException,
			ClassNotFoundException {
		throw new RQException("IRecord inteface is unimplemented!");
	}
}
