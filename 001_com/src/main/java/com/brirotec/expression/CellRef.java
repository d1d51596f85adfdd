package com.brirotec.expression;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.dm.Context;

/**
 * 单元格引用，如A1：取格值，赋值时设格值。报表计算时引用的是源格在当前格所在扩展区对应的格子
 */
public class CellRef extends Node {
	private ICellSet cs;
	private INormalCell cell; // 源格

	public CellRef(ICellSet cs, INormalCell cell) {
		this.cs = cs;
		this.cell = cell;
	}

	public INormalCell getCell() {
		return cell;
	}

	public Object calculateCell(Context ctx) {
		if (cs instanceof DataCalc) return ((DataCalc)cs).getCalcCellSet().getCell((NormalCell)cell);
		return cell;
	}

	public Object calculate(Context ctx) {
		INormalCell c = (INormalCell)calculateCell(ctx);
		return c == null ? null : c.getValue(true);
	}

	public Object assign(Object value, Context ctx) {
		INormalCell c = (INormalCell)calculateCell(ctx);
		if (c != null) c.setValue(value);
		return value;
	}
}
