/*
 * Returns the cell set's current page number as an Integer, which is 1 when there is no pager.
 * With a pager, option x gives the current number along x and option y the number along y. x takes
 * precedence when both appear, so pgno@yx reads getCurrentXPageNo. No option, or any other
 * letters, gives the overall current page number.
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
 * 返回cellset当前页号
 * pgno()或pgno@x()或pgno@y()
 *
 */
public class PageNo extends Function {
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
		// pgno takes no arguments, so any parameter is rejected.
		if (param != null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("pgno" + mm.getMessage("function.invalidParam"));
		}
		
		Pager pager = cs.getPager();
		if (pager == null) {
			return new Integer(1);
		} else {
			// The null check comes first because indexOf cannot be called on a missing option
			// string.
			if (option == null) {
				return new Integer(pager.getCurrentPageNo());
			} else if (option.indexOf('x') !=-1) {
				return new Integer(pager.getCurrentXPageNo());
			} else if (option.indexOf('y') !=-1) {
				return new Integer(pager.getCurrentYPageNo());
			} else {
				return new Integer(pager.getCurrentPageNo());
			}
		}
	}
	
	public Node optimize(Context ctx) {
		return this;
	}
}
