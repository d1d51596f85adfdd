/*
 * Returns the row of the cell set's current cell as an Integer, taking no arguments. setParameter
 * stores the cell set, replacing a DataCalc with its CalcCellSet, and calculate reads getCurrent
 * from it.
 */
package com.brirotec.expression.function.cellset;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.expression.Function;
import com.brirotec.expression.Node;
import com.brirotec.resources.EngineMessage;

/**
 * 取当前单元格的行
 * row()
 *
 */
public class GetRow extends Function {
	private ICellSet cs;

	public void setParameter(ICellSet cs, Context ctx, String param) {
		super.setParameter(cs, ctx, param);
		if (cs instanceof DataCalc) {
			this.cs = ((DataCalc)cs).getCalcCellSet();
		} else {
			this.cs = cs;
		}
	}

	public Object calculate(Context ctx) {
		// A function that was never bound to a cell set through setParameter has no current cell,
		// so it raises an error instead of returning a row.
		if (cs == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("row" + mm.getMessage("Expression.missingCs"));
		}
		
		INormalCell cell = cs.getCurrent();
		return new Integer(cell.getRow());
	}
	
	public Node optimize(Context ctx) {
		return this;
	}
}
