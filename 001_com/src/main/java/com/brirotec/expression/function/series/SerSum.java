/*
 * Sums the members of a sequence, or the values of one expression computed for each member; more
 * than one parameter is an error.
 */
package com.brirotec.expression.function.series;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import com.brirotec.expression.SeriesFunction;
import com.brirotec.resources.EngineMessage;

/**
 * Sequence求和
 * 表达式形式：x.sum()或x.sum(...)
 */
public class SerSum extends SeriesFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			return srcSeries.sum();
		} else if (param.isLeaf()) {
			Expression exp = param.getLeafExpression();
			// The expression is computed per member into a new sequence, which is then summed.
			Sequence seq = srcSeries.calc(exp, ctx);
			return seq.sum();
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("sum" + mm.getMessage("function.invalidParam"));
		}
	}
}
