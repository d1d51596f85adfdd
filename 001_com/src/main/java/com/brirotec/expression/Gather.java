/*
 * Shared evaluation path for aggregate functions: during grouping, gather(ctx) on a group's first
 * record and gather(old, ctx) on later ones both evaluate the single parameter expression and pass
 * its value to the subclass's gather2, with null standing for no value yet. As a plain or member
 * function, calculate takes the values from getValues and folds them through gather2 the same way.
 */
package com.brirotec.expression;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.resources.EngineMessage;

/**
 * 汇总函数：分组时先prepare，每组首条记录调gather(ctx)，后续记录调gather(旧值, ctx)；
 * 分段汇总的结果再用getRegatherExpression(字段号)二次汇总。
 * 也可作序列的成员函数x.f(exp)，或普通函数f(x,...)
 */
public abstract class Gather extends Function {
	protected Sequence srcSeries; // 作成员函数时的左侧序列

	public abstract void prepare(Context ctx);

	/** 把新值汇总到旧值上，旧值为null表示首值 */
	public abstract Object gather2(Object oldValue, Object newValue);

	public abstract Expression getRegatherExpression(int id);

	/** 当前记录上汇总表达式的值 */
	public Object calcCurrentValue(Context ctx) {
		return param.getLeafExpression().calculate(ctx);
	}

	public Object gather(Context ctx) {
		return gather2(null, calcCurrentValue(ctx));
	}

	public Object gather(Object oldValue, Context ctx) {
		return gather2(oldValue, calcCurrentValue(ctx));
	}

	/** 汇总表达式，参数不是单个表达式时为null */
	public Expression getExp() {
		return param != null && param.isLeaf() ? param.getLeafExpression() : null;
	}

	public void setDotLeftObject(Object obj) {
		if (obj instanceof Sequence) {
			srcSeries = (Sequence)obj;
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("\".\"" + mm.getMessage("dot.seriesLeft"));
		}
	}

	public void releaseDotLeftObject() {
		srcSeries = null;
	}

	/**
	 * 作普通函数或成员函数时要汇总的值：x.f()取x的成员，x.f(exp)取exp对各成员的值，
	 * f(a,b,...)取各参数的值，参数是序列时取其成员
	 */
	protected Sequence getValues(Context ctx) {
		if (srcSeries != null) {
			// For x.f() the left sequence's members themselves are gathered; for x.f(exp) exp is
			// evaluated once per member.
			return param == null ? srcSeries : srcSeries.calc(getExp(), ctx);
		}
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(name + mm.getMessage("function.missingParam"));
		}
		java.util.ArrayList<Expression> list = new java.util.ArrayList<Expression>();
		param.getAllLeafExpression(list);
		Sequence seq = new Sequence(list.size());
		for (Expression exp : list) {
			Object val = exp == null ? null : exp.calculate(ctx);
			// A sequence is spread into its members only when it is the sole argument: f([1,2,3])
			// gathers 1, 2 and 3, but f([1,2],3) gathers [1,2] and 3 as two values.
			if (val instanceof Sequence && list.size() == 1) {
				seq.addAll((Sequence)val);
			} else {
				seq.add(val);
			}
		}
		return seq;
	}

	/** 对一组值逐个汇总 */
	public Object calculate(Context ctx) {
		Sequence seq = getValues(ctx);
		Object result = null;
		// Positions are 1-based, and result starts as null so the first gather2 call sees the
		// first-value marker; an empty value list returns null.
		for (int i = 1, len = seq.length(); i <= len; ++i) {
			result = gather2(result, seq.get(i));
		}
		return result;
	}
}
