/*
 * Expression node for a cell reference such as A1 or A2[n]. calculateCell resolves which cell
 * object is meant, and calculate and assign read or set that cell's value. In a DataCalc cell set
 * the stored cell is the source cell, mapped on every call to its counterpart in the calculating
 * cell set; elsewhere the stored cell is used as is.
 */
package com.brirotec.expression;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.resources.EngineMessage;

/**
 * 单元格引用，如A1：取格值，赋值时设格值。报表计算时引用的是源格在当前格所在扩展区对应的格子
 */
public class CellRef extends Node {
	private ICellSet cs;
	private INormalCell cell; // 源格
	private Node offset; // A2[n]: the n-th row expanded from A2, counted from the current cell

	public CellRef(ICellSet cs, INormalCell cell) {
		this.cs = cs;
		this.cell = cell;
	}

	public CellRef(ICellSet cs, INormalCell cell, Node offset) {
		this(cs, cell);
		this.offset = offset;
		// An offset is only accepted with a DataCalc cell set; elsewhere construction fails with
		// the unknown-expression message followed by "[]".
		if (offset != null && !(cs instanceof DataCalc)) {
			throw new RQException(EngineMessage.get().getMessage("Expression.unknownExpression") + "[]");
		}
	}

	public INormalCell getCell() {
		return cell;
	}

	public Object calculateCell(Context ctx) {
		if (offset != null) {
			// The offset is evaluated on every call and must give a Number; intValue truncates, so
			// 2.7 moves by 2.
			return ((DataCalc)cs).getCalcCellSet().move((NormalCell)cell, ((Number)offset.calculate(ctx)).intValue());
		}
		if (cs instanceof DataCalc) {
			return ((DataCalc)cs).getCalcCellSet().getCell((NormalCell)cell);
		}
		return cell;
	}

	public Object calculate(Context ctx) {
		INormalCell c = (INormalCell)calculateCell(ctx);
		// A reference that resolves to no cell reads as null; getValue(true) is used for every
		// read.
		return c == null ? null : c.getValue(true);
	}

	public Object assign(Object value, Context ctx) {
		INormalCell c = (INormalCell)calculateCell(ctx);
		if (c != null) {
			// A write to an unresolved cell is skipped without error. value is returned either
			// way, so in a = A1 = 5 the outer assignment receives 5.
			c.setValue(value);
		}
		return value;
	}
}
