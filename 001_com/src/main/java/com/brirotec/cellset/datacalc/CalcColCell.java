/*
 * Presents a shared ColCell as a column of a calculated cell set. Every column property is read
 * and written through that source cell, while the column number belongs to the wrapper. The
 * compact write/read form carries only the column number, so after fillRecord the source cell must
 * be attached with setSourceCell before any property getter is used. Java externalization writes
 * the source cell in front of the column number instead.
 */
package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.IColCell;
import com.brirotec.dm.ObjectReader;
import com.brirotec.dm.ObjectWriter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 运算格集的列首格，列属性取自源列首格，设置时也改变源列
 */
public class CalcColCell implements IColCell {
	private static final long serialVersionUID = 67240196L;

	/**
	 * May be shared by several wrappers, so a setter called through one of them is seen by all.
	 */
	private ColCell srcCell;
	/**
	 * Position in the calculated set, which can differ from getSourceCol.
	 */
	private int col;

	public CalcColCell() {
	}

	public CalcColCell(ColCell cell) {
		srcCell = cell;
		col = cell.getCol();
	}

	public CalcColCell(CalcColCell cell) {
		srcCell = cell.srcCell;
		col = cell.col;
	}

	public ColCell getSourceCell() { return srcCell; }
	public void setSourceCell(ColCell cell) { srcCell = cell; }
	public int getSourceCol() { return srcCell.getCol(); }
	public int getCol() { return col; }
	public void setCol(int c) { col = c; }
	public float getWidth() { return srcCell.getWidth(); }
	public void setWidth(float w) { srcCell.setWidth(w); }
	public int getLevel() { return srcCell.getLevel(); }
	public void setLevel(int level) { srcCell.setLevel(level); }
	public byte getType() { return srcCell.getType(); }
	public void setType(byte type) { srcCell.setType(type); }
	public boolean isVisible() { return srcCell.isVisible(); }
	public void setVisible(boolean b) { srcCell.setVisible(b); }
	public boolean isBreakPage() { return srcCell.isBreakPage(); }
	public void setBreakPage(boolean b) { srcCell.setBreakPage(b); }
	public boolean isRepeatPerPage() { return srcCell.isRepeatPerPage(); }
	public void setRepeatPerPage(boolean b) { srcCell.setRepeatPerPage(b); }
	public String getNotes() { return srcCell.getNotes(); }
	public void setNotes(String notes) { srcCell.setNotes(notes); }

	/**
	 * Shallow on the source: the clone points at the same ColCell.
	 */
	public Object deepClone() {
		return new CalcColCell(this);
	}

	public void write(ObjectWriter out) throws IOException {
		out.writeInt(col);
	}

	public void read(ObjectReader in) throws IOException {
		col = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(srcCell);
		out.writeInt(col);
	}

	/**
	 * Must read in the order writeExternal wrote: source cell first, then column.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		srcCell = (ColCell)in.readObject();
		col = in.readInt();
	}

	// 不含源列首格，读出后要用setSourceCell设置
	public byte[] serialize() throws IOException {
		ObjectWriter out = new ObjectWriter();
		write(out);
		return out.toByteArray();
	}

	public void fillRecord(byte []buf) throws IOException {
		read(new ObjectReader(buf));
	}
}
