/*
 * Splits a parameter of the form exp1:exp2,... into two parallel expression arrays, one slot per
 * comma-separated item, with null wherever a side is omitted.
 */
package com.brirotec.expression;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.resources.EngineMessage;

/**
 * 形如exp1:exp2,...的参数，按冒号分成两组表达式
 */
public class ParamInfo2 {
	private Expression[] exps1;
	private Expression[] exps2;

	/**
	 * @param need1 冒号前的表达式不能省略
	 * @param need2 冒号后的表达式不能省略
	 */
	public static ParamInfo2 parse(IParam param, String funcName, boolean need1, boolean need2) {
		// A parameter with no top-level comma counts as a single item and is itself the only sub.
		int count = param.getType() == ',' ? param.getSubSize() : 1;
		ParamInfo2 pi = new ParamInfo2();
		pi.exps1 = new Expression[count];
		pi.exps2 = new Expression[count];
		for (int i = 0; i < count; ++i) {
			IParam sub = param.getType() == ',' ? param.getSub(i) : param;
			// An omitted item, as the middle of f(a,,b), leaves both slots null; the need checks
			// below still apply to it.
			if (sub == null) {
			} else if (sub.isLeaf()) {
				pi.exps1[i] = sub.getLeafExpression();
			} else if (sub.getType() == ':' && sub.getSubSize() == 2) {
				IParam p = sub.getSub(0);
				if (p != null) {
					pi.exps1[i] = p.getLeafExpression();
				}
				p = sub.getSub(1);
				if (p != null) {
					pi.exps2[i] = p.getLeafExpression();
				}
			} else {
				throw invalid(funcName);
			}
			// For example, with need1 true the item ":x" fails because its first slot is null,
			// while with need2 false "a" alone passes.
			if ((need1 && pi.exps1[i] == null) || (need2 && pi.exps2[i] == null)) {
				throw invalid(funcName);
			}
		}
		return pi;
	}

	private static RQException invalid(String funcName) {
		MessageManager mm = EngineMessage.get();
		return new RQException(funcName + mm.getMessage("function.invalidParam"));
	}

	public Expression[] getExpressions1() {
		return exps1;
	}

	public Expression[] getExpressions2() {
		return exps2;
	}

	public Object[] getValues1(Context ctx) {
		return calc(exps1, ctx);
	}

	public Object[] getValues2(Context ctx) {
		return calc(exps2, ctx);
	}

	private static Object[] calc(Expression[] exps, Context ctx) {
		Object[] vals = new Object[exps.length];
		for (int i = 0; i < exps.length; ++i) {
			if (exps[i] != null) {
				vals[i] = exps[i].calculate(ctx);
			}
		}
		return vals;
	}
}
