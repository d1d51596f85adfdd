/*
 * Evaluates x.new(exp:name,...). It parses expression and name pairs with ParamInfo2 and derives
 * the field names. It then returns a NewCursor over a cursor source, or a table built by
 * Sequence.newTable over a sequence. Any other left operand raises an error.
 */
package com.brirotec.expression.function;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.NewCursor;
import com.brirotec.expression.Expression;
import com.brirotec.expression.ParamInfo2;
import com.brirotec.expression.UnknownMemFunction;
import com.brirotec.resources.EngineMessage;

/**
 * x.new(exp:name,...)：对序列或游标的每个成员算出各表达式，组成新记录；省略名字时用表达式串作字段名
 */
public class MemNew extends UnknownMemFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("new" + mm.getMessage("function.missingParam"));
		}
		ParamInfo2 pi = ParamInfo2.parse(param, "new", true, false);
		Expression[] exps = pi.getExpressions1();
		String[] names = names(exps, pi.getExpressions2());
		// For a cursor nothing is computed here; the expressions go to NewCursor with the names.
		if (srcObj instanceof ICursor) {
			return new NewCursor((ICursor)srcObj, exps, names, ctx);
		}
		if (srcObj instanceof Sequence) {
			return ((Sequence)srcObj).newTable(names, exps, ctx);
		}
		MessageManager mm = EngineMessage.get();
		throw new RQException("\".\"new" + mm.getMessage("dot.leftNotSupported"));
	}

	static String[] names(Expression[] exps, Expression[] nameExps) {
		String[] names = new String[exps.length];
		for (int i = 0; i < names.length; ++i) {
			// A missing name falls back to the expression's own identifier name; nameExps must be
			// at least as long as exps.
			names[i] = (nameExps[i] != null ? nameExps[i] : exps[i]).getIdentifierName();
		}
		return names;
	}
}
