/*
 * Each calculated row holds a RowCell reference plus its own per-row state. The copy constructor
 * and deepClone copy that state but keep the same reference. serialize and fillRecord write the
 * row, then the height as raw float bits, then the three flags; writeExternal puts the source cell
 * in front of that same byte array. The height starts from the source row's height but is never
 * written back to it.
 */
package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.IRowCell;
import com.brirotec.dm.ObjectReader;
import com.brirotec.dm.ObjectWriter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 运算格集的行首格。行属性取自共用的源行首格，设置时也改变源行；
 * 本行自己保存行号、行高、单独隐藏、展开及从表收起的状态
 */
public class CalcRowCell implements IRowCell {
	private static final long serialVersionUID = 67240195L;

	private RowCell srcCell;
	private int row;
	private float height;
	/**
	 * Kept apart from isVisible, which reads the source, and starts true, so a fresh wrapper is
	 * not hidden on its own.
	 */
	private boolean visible1 = true;
	private boolean expand = true;
	private boolean closeSlave;

	public CalcRowCell() {
	}

	/**
	 * Row and height are copied once, so later changes to the source's height do not reach this
	 * row.
	 */
	public CalcRowCell(RowCell cell) {
		srcCell = cell;
		row = cell.getRow();
		height = cell.getHeight();
	}

	public CalcRowCell(CalcRowCell cell) {
		srcCell = cell.srcCell;
		row = cell.row;
		height = cell.height;
		visible1 = cell.visible1;
		expand = cell.expand;
		closeSlave = cell.closeSlave;
	}

	public RowCell getSourceCell() { return srcCell; }
	public void setSourceCell(RowCell cell) { srcCell = cell; }
	public int getSourceRow() { return srcCell.getRow(); }
	public int getRow() { return row; }
	public void setRow(int r) { row = r; }
	public float getHeight() { return height; }
	public void setHeight(float h) { height = h; }
	public int getLevel() { return srcCell.getLevel(); }
	public void setLevel(int level) { srcCell.setLevel(level); }
	public boolean isMasterRow() { return srcCell.isMasterRow(); }
	public void setMasterRow(boolean b) { srcCell.setMasterRow(b); }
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
	public boolean isVisible1() { return visible1; }
	public void setVisible1(boolean b) { visible1 = b; }
	public boolean isExpand() { return expand; }
	public void setExpand(boolean b) { expand = b; }
	public boolean isCloseSlave() { return closeSlave; }
	public void setCloseSlave(boolean b) { closeSlave = b; }

	public Object deepClone() {
		return new CalcRowCell(this);
	}

	public void write(ObjectWriter out) throws IOException {
		out.writeInt(row);
		// The height is stored as its IEEE bit pattern so it round-trips exactly through an int;
		// read undoes this with intBitsToFloat.
		out.writeInt(Float.floatToIntBits(height));
		out.writeBoolean(visible1);
		out.writeBoolean(expand);
		out.writeBoolean(closeSlave);
	}

	/**
	 * Field order must mirror write exactly, so adding a field means changing both methods.
	 */
	public void read(ObjectReader in) throws IOException {
		row = in.readInt();
		height = Float.intBitsToFloat(in.readInt());
		visible1 = in.readBoolean();
		expand = in.readBoolean();
		closeSlave = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(srcCell);
		out.writeObject(serialize());
	}

	/**
	 * Reads the source cell first, then the byte record, matching writeExternal.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		srcCell = (RowCell)in.readObject();
		fillRecord((byte[])in.readObject());
	}

	// 不含源行首格，读出后要用setSourceCell设置
	public byte[] serialize() throws IOException {
		ObjectWriter out = new ObjectWriter();
		write(out);
		return out.toByteArray();
	}

	public void fillRecord(byte []buf) throws IOException {
		read(new ObjectReader(buf));
	}
}
