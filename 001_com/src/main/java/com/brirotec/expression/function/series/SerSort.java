/*
 * Sorts a sequence by its members, by one expression, or by several expression:order pairs, with
 * an optional value after a semicolon that is passed on to Sequence.sort. Both entry points, the
 * function's calculate and the static one that parses an expression string, end in sortSeries.
 */
package com.brirotec.expression.function.series;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import com.brirotec.expression.IParam;
import com.brirotec.expression.ParamInfo2;
import com.brirotec.expression.ParamParser;
import com.brirotec.expression.SeriesFunction;
import com.brirotec.resources.EngineMessage;

/**
 * 对序列x进行排序
 * x.sort(exp:order,...;loc)，未指定order的表达式按1处理
 */
public class SerSort extends SeriesFunction {
	public Object calculate(Context ctx) {
		return sortSeries(srcSeries, param, ctx, option);
	}
	
	public static Sequence calculate(Sequence series, String exps, Context ctx, String opt) {
		IParam param = ParamParser.parse(exps, null, ctx, true);
		return sortSeries(series, param, ctx, opt);
	}
	
	private static Sequence sortSeries(Sequence series, IParam param, Context ctx, String opt) {
		String order = null;
		// The part after the semicolon must evaluate to a String or null, and the part before it
		// replaces param for the rest of the method.
		if (param != null && param.getType() == ';') {
			if (param.getSubSize() != 2) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("sort" + mm.getMessage("function.invalidParam"));
			}
			
			IParam optParam = param.getSub(1);
			if (optParam != null) {
				Object obj = optParam.getLeafExpression().calculate(ctx);
				if (obj != null && !(obj instanceof String)) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("sort" + mm.getMessage("function.paramTypeError"));
				}
				
				order = (String)obj;
			}
			
			param = param.getSub(0);
		}
		
		// With no sort expression the members themselves are sorted.
		if (param == null) {
			return series.sort(order, opt);
		} else if (param.isLeaf()) {
			Expression exp = param.getLeafExpression();
			return series.sort(exp, order, opt, ctx);
		} else {
			ParamInfo2 pi = ParamInfo2.parse(param, "sort", false, false);
			Expression []fields = pi.getExpressions1();
			Expression []macros = pi.getExpressions2();
			int fcount = fields.length;
			int []opts = new int[fcount];

			// Each order is evaluated and truncated to an int, and a field with no order gets 1,
			// so sort(a,b:-1) passes orders {1, -1}.
			for (int i = 0; i < fcount; ++i) {
				if (macros[i] != null) {
					Object obj = macros[i].calculate(ctx);
					if (obj instanceof Number) {
						opts[i] = ((Number)obj).intValue();
					} else {
						MessageManager mm = EngineMessage.get();
						throw new RQException("sort" + mm.getMessage("function.paramTypeError"));
					}
				} else {
					opts[i] = 1;
				}
			}

			return series.sort(fields, opts, order, opt, ctx);
		}
	}
}
