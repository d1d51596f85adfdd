/*
 * Keeps a running maximum, or a running minimum when registered as "min", skipping null values.
 */
package com.brirotec.expression.function;

import com.brirotec.dm.Context;
import com.brirotec.expression.Expression;
import com.brirotec.expression.Gather;
import com.brirotec.util.Variant;

/**
 * 最大值max，注册为min时取最小值，空值不计
 */
public class Max extends Gather {
	public void prepare(Context ctx) {
	}

	public Object gather2(Object oldValue, Object newValue) {
		if (newValue == null) {
			return oldValue;
		}
		if (oldValue == null) {
			return newValue;
		}
		// Ties return oldValue, so the first of equal values is kept.
		int cmp = Variant.compare(newValue, oldValue, true);
		return ("min".equals(name) ? cmp < 0 : cmp > 0) ? newValue : oldValue;
	}

	public Expression getRegatherExpression(int id) {
		// Regathering reuses the registered name, so min merges with min and max with max; id 2
		// gives "max(#2)".
		return new Expression(name + "(#" + id + ")");
	}
}
