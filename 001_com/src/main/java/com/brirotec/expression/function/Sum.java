/*
 * Sums values while skipping nulls: gather2 folds each new value into the running total, and the
 * regather expression sums partial totals again by their id.
 */
package com.brirotec.expression.function;

import com.brirotec.dm.Context;
import com.brirotec.expression.Expression;
import com.brirotec.expression.Gather;
import com.brirotec.util.Variant;

/**
 * 求和：sum(x)作汇总，sum(a,b,...)、x.sum()作普通计算，空值不计
 */
public class Sum extends Gather {
	public void prepare(Context ctx) {
	}

	public Object gather2(Object oldValue, Object newValue) {
		if (newValue == null) {
			return oldValue;
		}
		// Until a non-null value arrives, the total stays null, so folding 3 into null gives 3
		// itself rather than calling Variant.add.
		return oldValue == null ? newValue : Variant.add(oldValue, newValue);
	}

	public Expression getRegatherExpression(int id) {
		// For id 2 this builds the expression sum(#2).
		return new Expression("sum(#" + id + ")");
	}
}
