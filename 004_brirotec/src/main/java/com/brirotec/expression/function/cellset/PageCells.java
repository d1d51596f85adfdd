/*
 * Returns the values a given cell has on the cell set's current page, or all of that cell's values
 * when the cell set has no pager. setParameter stores the cell set, replacing a DataCalc with its
 * CalcCellSet. calculate resolves its single argument to a cell, then asks either the pager or,
 * without one, the CalcCellSet for the values.
 */
package com.brirotec.expression.function.cellset;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Function;
import com.brirotec.expression.Node;
import com.brirotec.resources.EngineMessage;

/**
 * 返回单元格在当前页的所有值,无分页时返回所有值
 * pgcell(A1)
 *
 */
public class PageCells extends Function {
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
		// Exactly one argument naming a cell is accepted.
		if (param == null || !param.isLeaf()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("pgcell" + mm.getMessage("function.invalidParam"));
		}
		
		INormalCell cell = (INormalCell)param.getLeafExpression().calculateCell(ctx);
		// An argument that does not resolve to a cell yields an empty Sequence rather than an
		// error.
		if (cell == null) {
			return new Sequence(0);
		}
		
		Pager pager = cs.getPager();
		if (pager == null) {
			// Without a pager, only a CalcCellSet can list all of a cell's values; any other cell
			// set reports the expression as unknown.
			if (!(cs instanceof CalcCellSet)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("Expression.unknownExpression") + "pgcell");
			}
			
			CalcCellSet ccs = (CalcCellSet)cs;
			// getAllCellValues is given the source cell behind the calculated cell, not the
			// calculated cell itself.
			return ccs.getAllCellValues(((CalcNormalCell)cell).getSourceCell());
		}
		
		return pager.getCurrentPageCellValues(cell);
	}
	
	public Node optimize(Context ctx) {
		return this;
	}
}
