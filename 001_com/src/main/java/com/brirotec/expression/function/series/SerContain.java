/*
 * Implements x.contain(v). It evaluates its single parameter and asks the source series whether it
 * holds the value, passing whether @b was given so a sorted series can be searched by halving. No
 * parameter, or more than one, is an error.
 */
package com.brirotec.expression.function.series;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.expression.SeriesFunction;
import com.brirotec.resources.EngineMessage;

/**
 * x.contain(v)，@b表示x有序，用二分法查找
 */
public class SerContain extends SeriesFunction {
	public Object calculate(Context ctx) {
		if (param == null || !param.isLeaf()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("contain" + mm.getMessage("function.invalidParam"));
		}
		Object val = param.getLeafExpression().calculate(ctx);
		return srcSeries.contains(val, option != null && option.indexOf('b') != -1);
	}
}
