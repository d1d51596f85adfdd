/*
 * Returns the cell set's page count as an Integer, where a cell set without a pager counts as one
 * page. With a pager, option x selects the count along x and option y the count along y. x wins
 * when both are present, so pgall@xy gives getXPageCount. No option, or any other letters, gives
 * the overall count.
 */
package com.brirotec.expression.function.cellset;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.expression.Function;
import com.brirotec.expression.Node;
import com.brirotec.resources.EngineMessage;

/**
 * 计算cellset的页数
 * pgall()或pgall@x()或pgall@y()
 *
 */
public class PageCount extends Function {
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
		// pgall takes no arguments, so any parameter is rejected.
		if (param != null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("pgall" + mm.getMessage("function.invalidParam"));
		}
		
		Pager pager = cs.getPager();
		if (pager == null) {
			return new Integer(1);
		} else {
			// The null check comes first because indexOf cannot be called on a missing option
			// string.
			if (option == null) {
				return new Integer(pager.getPageCount());
			} else if (option.indexOf('x') !=-1) {
				return new Integer(pager.getXPageCount());
			} else if (option.indexOf('y') !=-1) {
				return new Integer(pager.getYPageCount());
			} else {
				return new Integer(pager.getPageCount());
			}
		}
	}
	
	public Node optimize(Context ctx) {
		return this;
	}
}
