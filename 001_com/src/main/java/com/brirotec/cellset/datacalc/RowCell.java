/*
 * Holds one row header's own settings: number, level, master-row flag, height (20 by default),
 * type, visibility, paging flags and notes. It is the RowCell that CalcRowCell wraps, so changes
 * made through a wrapper land here. set copies all settings except the row number; deepClone
 * builds a header at the same row and then applies set. The byte record from serialize has a fixed
 * field order, and externalization stores it behind a length prefix.
 */
package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.IRowCell;
import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 数据计算表的行首格：层次、是否主行及行属性
 */
public class RowCell implements IRowCell {
	private static final long serialVersionUID = 67240193L;

	private int row;
	private int level;
	private boolean masterRow; // 数据区的首行
	private float height = 20;
	private byte type;
	private boolean visible = true;
	private boolean breakPage;
	private boolean repeatPerPage;
	private String notes;

	public RowCell() {
	}

	public RowCell(int row) {
		this.row = row;
	}

	/**
	 * The row number is excluded so settings can be copied between rows without moving the target.
	 */
	public void set(RowCell o) {
		level = o.level;
		masterRow = o.masterRow;
		height = o.height;
		type = o.type;
		visible = o.visible;
		breakPage = o.breakPage;
		repeatPerPage = o.repeatPerPage;
		notes = o.notes;
	}

	public int getRow() { return row; }
	public void setRow(int r) { row = r; }
	public int getLevel() { return level; }
	public void setLevel(int level) { this.level = level; }
	public boolean isMasterRow() { return masterRow; }
	public void setMasterRow(boolean b) { masterRow = b; }
	public float getHeight() { return height; }
	public void setHeight(float h) { height = h; }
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
		RowCell rc = new RowCell(row);
		rc.set(this);
		return rc;
	}

	/**
	 * The int length lets readExternal size the buffer before readFully.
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
		out.writeInt(row);
		out.writeInt(level);
		// masterRow sits between level and height here, unlike the ColCell layout, and fillRecord
		// must keep this exact order.
		out.writeBoolean(masterRow);
		out.writeFloat(height);
		out.writeByte(type);
		out.writeBoolean(visible);
		out.writeBoolean(breakPage);
		out.writeBoolean(repeatPerPage);
		out.writeString(notes);
		return out.toByteArray();
	}

	/**
	 * Reads in serialize's order; a record in any other order would misread every field after the
	 * first mismatch.
	 */
	public void fillRecord(byte []buf) throws IOException, ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
		row = in.readInt();
		level = in.readInt();
		masterRow = in.readBoolean();
		height = in.readFloat();
		type = in.readByte();
		visible = in.readBoolean();
		breakPage = in.readBoolean();
		repeatPerPage = in.readBoolean();
		notes = in.readString();
	}
}
