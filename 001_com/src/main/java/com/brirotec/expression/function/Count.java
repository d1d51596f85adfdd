/*
 * Counts true values by adding one per true value in gather2; regathering sums the partial counts.
 */
package com.brirotec.expression.function;

import com.brirotec.dm.Context;
import com.brirotec.expression.Expression;
import com.brirotec.expression.Gather;
import com.brirotec.util.Variant;

/**
 * 计数：值为真(非空且非false)的个数，结果为Long
 */
public class Count extends Gather {
	public void prepare(Context ctx) {
	}

	public Object gather2(Object oldValue, Object newValue) {
		long n = oldValue == null ? 0 : ((Number)oldValue).longValue();
		return Variant.isTrue(newValue) ? n + 1 : n;
	}

	public Expression getRegatherExpression(int id) {
		return new Expression("sum(#" + id + ")");
	}

	public Object calculate(Context ctx) {
		// Folding once more with null turns an empty input's null result into 0 and leaves any
		// count unchanged.
		return gather2(super.calculate(ctx), null);
	}
}
