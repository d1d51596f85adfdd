/*
 * Removes one or more variables named by its parameters from the context through
 * EnvUtil.removeParam and returns null.
 */
package com.brirotec.expression.function;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.expression.Expression;
import com.brirotec.expression.Function;
import com.brirotec.expression.Node;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.EnvUtil;

import java.util.ArrayList;

/**
 * 删除变量
 *
 */
public class RmVar extends Function {

	public RmVar() {
	}

	public Object calculate(Context ctx) {
		// A call with no parameter at all is an error, since it names nothing to remove.
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("rmv" + mm.getMessage("function.missingParam"));
		}

		if (param.isLeaf()) {
			EnvUtil.removeParam(param.getLeafExpression().getIdentifierName(), ctx);
		} else {
			// Several names, as in rmv(a,b), are flattened into their leaf expressions; a null
			// entry raises an invalid-parameter error, but the names before it have already been
			// removed.
			ArrayList<Expression> expList = new ArrayList<Expression>(4);
			param.getAllLeafExpression(expList);
			int size = expList.size();
			
			for (int i = 0; i < size; ++i) {
				Expression exp = expList.get(i);
				if (exp == null) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("rmv" + mm.getMessage("function.invalidParam"));
				}
				
				EnvUtil.removeParam(exp.getIdentifierName(), ctx);
			}
		}

		return null;
	}
	
	/**
	 * Parameters are left unoptimized; calculate uses only their identifier names, never their
	 * values.
	 */
	public Node optimize(Context ctx) {
		return this;
	}
}
