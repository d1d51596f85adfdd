/*
 * Applies sum2 to the members of a sequence, or to the values of one expression computed for each
 * member; more than one parameter is an error.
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
 * Sequence平方和
 * 表达式形式：x.sum2()或x.sum2(...)
 */
public class SerSum2 extends SeriesFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			return srcSeries.sum2();
		} else if (param.isLeaf()) {
			Expression exp = param.getLeafExpression();
			// The expression is computed per member into a new sequence before sum2 is applied.
			Sequence seq = srcSeries.calc(exp, ctx);
			return seq.sum2();
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("sum2" + mm.getMessage("function.invalidParam"));
		}
	}
}
