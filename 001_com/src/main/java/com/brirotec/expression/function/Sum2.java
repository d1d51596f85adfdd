/*
 * Computes a sum of squares. One Sequence argument is summed through its own sum2, and any other
 * single value is squared. With several arguments, each non-null value is squared and the squares
 * are added up.
 */
package com.brirotec.expression.function;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Function;
import com.brirotec.expression.IParam;
import com.brirotec.expression.Node;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;

/**
 * 求平方和
 *
 */
public class Sum2 extends Function {

	/**
	 * Optimizes the parameters but keeps this node, so the sum is still computed at calculate
	 * time.
	 */
	public Node optimize(Context ctx) {
		if (param != null) {
			param.optimize(ctx);
		}

		return this;
	}

	public Object calculate(Context ctx) {
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("sum2" + mm.getMessage("function.missingParam"));
		}

		if (param.isLeaf()) {
			Object obj = param.getLeafExpression().calculate(ctx);
			if (obj instanceof Sequence) {
				return ((Sequence)obj).sum2();
			} else {
				return Variant.square(obj);
			}
		}

		// Starts from the square of the first argument, or null when that argument is missing or
		// evaluates to null.
		Object result = null;
		IParam sub = param.getSub(0);
		if (sub != null) {
			Object obj = sub.getLeafExpression().calculate(ctx);
			if (obj != null) {
				result = Variant.square(obj);
			}
		}

		// Null arguments are skipped, so sum2(3,null,4) gives 9, then 9+16=25; if every argument
		// is null the result is null.
		int count = param.getSubSize();
		for (int i = 1; i < count; ++i) {
			sub = param.getSub(i);
			if (sub != null) {
				Object obj = sub.getLeafExpression().calculate(ctx);
				if (obj != null) {
					result = Variant.add(result, Variant.square(obj));
				}
			}
		}
		
		return result;
	}
}
