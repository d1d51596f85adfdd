/*
 * Takes members of a sequence at a fixed step, picking the given positions within each block of
 * step members.
 */
package com.brirotec.expression.function.series;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.expression.Expression;
import com.brirotec.expression.SeriesFunction;
import com.brirotec.resources.EngineMessage;

import java.util.ArrayList;

/**
 * 按间隔step取序列的成员
 * @param step 间隔步数
 * @param k... 每段内取的位置，缺省为1
 * @return Sequence
 */
public class SerStep extends SeriesFunction {
	public Object calculate(Context ctx) {
		// All leaf expressions are gathered into one flat list, so the first is the step and each
		// later one is a position.
		ArrayList<Expression> paramList = new ArrayList<Expression>(4);
		if (param != null) {
			param.getAllLeafExpression(paramList);
		}
		
		int count = paramList.size();
		if (count == 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("step" + mm.getMessage("function.missingParam"));
		}
		
		Expression exp = paramList.get(0);
		if (exp == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("step" + mm.getMessage("function.invalidParam"));
		}
		
		Object obj = exp.calculate(ctx);
		if (!(obj instanceof Number)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("step" + mm.getMessage("function.paramTypeError"));
		}
		
		// The step and the positions are truncated to int; with only a step, position 1 is used,
		// so step(3) passes step 3 and positions {1}.
		int step = ((Number)obj).intValue();
		if (count == 1) {
			return srcSeries.step(step, new int[] {1});
		}
		
		int []args = new int[count - 1];
		for (int i = 1; i < count; ++i) {
			Expression leaf = paramList.get(i);
			// A null expression in any position is rejected rather than given a default.
			if (leaf == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("step" + mm.getMessage("function.invalidParam"));
			}
			
			Object val = leaf.calculate(ctx);
			if (!(val instanceof Number)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("step" + mm.getMessage("function.paramTypeError"));
			}
			
			args[i - 1] = ((Number)val).intValue();
		}
		
		return srcSeries.step(step, args);
	}
}
