/*
 * Holds one column header's own settings: number, level, width (70 by default), type, visibility,
 * paging flags and notes. set copies everything except the column number, and deepClone uses it
 * after building a cell at the same column. serialize packs the fields into a byte record in a
 * fixed order that fillRecord reads back, and Java externalization wraps that record with a
 * leading length.
 */
package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.IColCell;
import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 数据计算表的列首格：层次及列属性
 */
public class ColCell implements IColCell {
	private static final long serialVersionUID = 67240194L;

	private int col;
	private int level;
	private float width = 70;
	private byte type;
	private boolean visible = true;
	private boolean breakPage;
	private boolean repeatPerPage;
	private String notes;

	public ColCell() {
	}

	public ColCell(int col) {
		this.col = col;
	}

	/**
	 * Leaves col unchanged, so settings can be copied onto a header at another position.
	 */
	public void set(ColCell o) {
		level = o.level;
		width = o.width;
		type = o.type;
		visible = o.visible;
		breakPage = o.breakPage;
		repeatPerPage = o.repeatPerPage;
		notes = o.notes;
	}

	public int getCol() { return col; }
	public void setCol(int c) { col = c; }
	public int getLevel() { return level; }
	public void setLevel(int level) { this.level = level; }
	public float getWidth() { return width; }
	public void setWidth(float w) { width = w; }
	public byte getType() { return type; }
	public void setType(byte type) { this.type = type; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean b) { visible = b; }
	public boolean isBreakPage() { return breakPage; }
	public void setBreakPage(boolean b) { breakPage = b; }
	public boolean isRepeatPerPage() { return repeatPerPage; }
	public void setRepeatPerPage(boolean b) { repeatPerPage = b; }
	public String getNotes() { return notes; }
	public void setNotes(String notes) { this.notes = notes; }

	public Object deepClone() {
		ColCell cc = new ColCell(col);
		cc.set(this);
		return cc;
	}

	/**
	 * The length is written first so readExternal can allocate the exact buffer and readFully it.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		byte []buf = serialize();
		out.writeInt(buf.length);
		out.write(buf);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		byte []buf = new byte[in.readInt()];
		in.readFully(buf);
		fillRecord(buf);
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		out.writeInt(col);
		out.writeInt(level);
		out.writeFloat(width);
		out.writeByte(type);
		out.writeBoolean(visible);
		out.writeBoolean(breakPage);
		out.writeBoolean(repeatPerPage);
		out.writeString(notes);
		return out.toByteArray();
	}

	/**
	 * Must read fields in exactly the order serialize wrote them, so any new field goes at the
	 * same place in both.
	 */
	public void fillRecord(byte []buf) throws IOException, ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
		col = in.readInt();
		level = in.readInt();
		width = in.readFloat();
		type = in.readByte();
		visible = in.readBoolean();
		breakPage = in.readBoolean();
		repeatPerPage = in.readBoolean();
		notes = in.readString();
	}
}
