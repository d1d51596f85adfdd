/*
 * Returns the record sequence of the cell set's current page. setParameter stores the cell set,
 * replacing a DataCalc with its CalcCellSet, and calculate asks that cell set's pager for the
 * records.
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
 * 返回cellset的当前页记录序列
 * pgrc()
 *
 */
public class PageRecords extends Function {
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
		// pgrc takes no arguments, so any parameter is rejected.
		if (param != null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("pgrc" + mm.getMessage("function.invalidParam"));
		}
		
		Pager pager = cs.getPager();
		// Without a pager the result is null rather than an empty sequence, unlike pgall and pgno,
		// which report page 1 in that case; callers must handle null.
		if (pager == null) {
			return null;
		} else {
			return pager.getCurrentPageRecords();
		}
	}
	
	public Node optimize(Context ctx) {
		return this;
	}
}
