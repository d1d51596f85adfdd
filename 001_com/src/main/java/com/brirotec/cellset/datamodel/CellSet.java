/*
 * Subclasses create cells through newCell, which setSize calls for every new position, and they
 * provide serialize and fillRecord. writeExternal and readExternal only wrap that byte record with
 * a length prefix. Index 0 of each dimension is allocated but unused, so each count is the array
 * length minus one. The context and the current cell are transient and are lost on serialization;
 * setParamToContext creates a context when none is set.
 */
package com.brirotec.cellset.datamodel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.IColCell;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.Pager;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Param;
import com.brirotec.dm.ParamList;
import com.brirotec.resources.EngineMessage;

/**
 * 网格：行列从1开始的普通格矩阵，带参数表和计算上下文；不带行首格、列首格
 */
public abstract class CellSet implements ICellSet {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts as 1x1, which means zero rows and zero columns.
	 */
	protected INormalCell[][] cells = new INormalCell[1][1];
	protected ParamList paramList = new ParamList();
	protected transient Context ctx;
	protected transient INormalCell current; // 正在计算的格子

	protected abstract INormalCell newCell(int row, int col);

	/** 改变行列数，保留原有的格子 */
	public void setSize(int rows, int cols) {
		// Example: growing 2x2 to 3x3 keeps the four old cells and calls newCell for the five new
		// positions; shrinking drops the cells outside the new size.
		INormalCell[][] old = cells;
		cells = new INormalCell[rows + 1][cols + 1];
		for (int r = 1; r <= rows; ++r) {
			for (int c = 1; c <= cols; ++c) {
				cells[r][c] = r < old.length && c < old[r].length ? old[r][c] : newCell(r, c);
			}
		}
	}

	public int getRowCount() {
		return cells.length - 1;
	}

	public int getColCount() {
		// Row 0 is allocated at full width, so its length gives the column count even when there
		// are no rows.
		return cells[0].length - 1;
	}

	public INormalCell getCell(int row, int col) {
		if (row < 1 || row > getRowCount() || col < 1 || col > getColCount()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("cellset.cell") + row + "," + col);
		}
		return cells[row][col];
	}

	/** 按格名如A1取格子，不存在时返回null */
	public INormalCell getCell(String id) {
		// Only upper-case letters followed by digits match. A null id is treated as an empty
		// string and returns null.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-Z]+)([0-9]+)").matcher(id == null ? "" : id.trim());
		if (!m.matches()) {
			return null;
		}
		int col = 0;
		// Letters are read as bijective base 26: AB gives 1*26+2 = 28.
		for (char ch : m.group(1).toCharArray()) {
			col = col * 26 + ch - 'A' + 1;
		}
		int row = Integer.parseInt(m.group(2));
		// An out-of-range position gives null instead of the exception thrown by getCell(int,int).
		return row <= getRowCount() && col <= getColCount() ? cells[row][col] : null;
	}

	public void setCell(int row, int col, INormalCell cell) {
		// No bounds check here; an index outside the matrix throws ArrayIndexOutOfBoundsException.
		cells[row][col] = cell;
	}

	public IRowCell getRowCell(int row) {
		return null;
	}

	public void setRowCell(int row, IRowCell cell) {
	}

	public IColCell getColCell(int col) {
		return null;
	}

	public void setColCell(int col, IColCell cell) {
	}

	public INormalCell getCurrent() {
		return current;
	}

	public Context getContext() {
		return ctx;
	}

	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

	public Pager getPager() {
		return null;
	}

	public ParamList getParamList() {
		return paramList;
	}

	public void setParamList(ParamList paramList) {
		this.paramList = paramList;
	}

	/** 把参数放进上下文，上下文中已有的同名参数保留其值 */
	public void setParamToContext() {
		if (ctx == null) {
			ctx = new Context();
		}
		for (int i = 0; i < paramList.count(); ++i) {
			Param p = paramList.get(i);
			// Only names absent from the context are added, so a value the caller already put
			// there wins over the grid's default.
			if (ctx.getParamList().get(p.getName()) == null) {
				ctx.addParam(new Param(p.getName(), p.getValue()));
			}
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		byte[] buf = serialize();
		out.writeInt(buf.length);
		out.write(buf);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		byte[] buf = new byte[in.readInt()];
		in.readFully(buf);
		fillRecord(buf);
	}
}
