/*
 * Parses an expression string against an optional cell set and evaluates it, with the members of
 * arg visible as the ? parameters while it runs.
 */
package com.brirotec.expression.function;

import com.brirotec.cellset.ICellSet;
import com.brirotec.dm.ComputeStack;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;

/**
 * 计算表达式串，arg的成员作为参数?、?1、?2...
 */
public class Evaluator {
	public static Object calc(String src, Sequence arg, ICellSet cs, Context ctx) {
		// A fresh Context is used when none is given.
		if (ctx == null) {
			ctx = new Context();
		}
		Expression exp = new Expression(cs, ctx, src);
		if (arg == null) {
			return exp.calculate(ctx);
		}
		ComputeStack stack = ctx.getComputeStack();
		// The argument sequence is pushed only for this calculation and popped in finally, so the
		// stack stays balanced even when evaluation throws.
		stack.pushArg(arg);
		try {
			return exp.calculate(ctx);
		} finally {
			stack.popArg();
		}
	}
}
