package com.brirotec.expression;

import com.brirotec.cellset.INormalCell;
import com.brirotec.dm.Context;

/**
 * 单元格引用，如A1：取格值，赋值时设格值
 */
public class CellRef extends Node {
	private INormalCell cell;

	public CellRef(INormalCell cell) {
		this.cell = cell;
	}

	public INormalCell getCell() {
		return cell;
	}

	public Object calculate(Context ctx) {
		return cell.getValue(true);
	}

	public Object calculateCell(Context ctx) {
		return cell;
	}

	public Object assign(Object value, Context ctx) {
		cell.setValue(value);
		return value;
	}
}
