/*
 * Evaluates a pjoin call whose arguments are each either a plain expression or an expression:name
 * pair. It collects the resulting sequences and optional names into two parallel arrays. It then
 * passes both arrays, with the function's option string, to Sequence.pjoin. At least two arguments
 * are required, and each must evaluate to a Sequence, otherwise an RQException is thrown.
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

/**
 * pjoin(s1:name1,s2:name2,…)
 *
 */
public class PJoin extends Function {

	public Object calculate(Context ctx) {
		int count = param.getSubSize();
		// With fewer than two arguments there is nothing to join, so the call is rejected before
		// any argument is evaluated.
		if (count < 2) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("pjoin" + mm.getMessage("function.invalidParam"));
		}
		
		Sequence []srcSeries = new Sequence[count];
		// names is indexed like srcSeries, and a slot stays null when its argument has no name;
		// for example pjoin(A, B:b) yields names {null, "b"}.
		String []names = new String[count];
		for (int i = 0; i < count; ++i) {
			IParam sub = param.getSub(i);
			// An empty argument position, as in pjoin(A,,B), arrives here as a null sub-parameter.
			if (sub == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("pjoin" + mm.getMessage("function.invalidParam"));				
			} else if (sub.isLeaf()) {
				Object obj = sub.getLeafExpression().calculate(ctx);
				if (!(obj instanceof Sequence)) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("pjoin" + mm.getMessage("function.paramTypeError"));
				}
				
				srcSeries[i] = (Sequence)obj;
			} else {
				// A non-leaf argument must be a colon pair with exactly two parts; any other
				// separator or part count is rejected.
				if (sub.getType() != ':') {
					MessageManager mm = EngineMessage.get();
					throw new RQException("pjoin" + mm.getMessage("function.invalidParam"));		
				} else if (sub.getSubSize() != 2) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("pjoin" + mm.getMessage("function.invalidParam"));						
				}
				
				IParam srcParam = sub.getSub(0);
				if (srcParam == null) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("pjoin" + mm.getMessage("function.invalidParam"));								
				}
				
				Object obj = srcParam.getLeafExpression().calculate(ctx);
				if (!(obj instanceof Sequence)) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("pjoin" + mm.getMessage("function.paramTypeError"));					
				}
				srcSeries[i] = (Sequence)obj;
				
				IParam nameParam = sub.getSub(1);
				// The name part may be empty, as in s1:, and then the slot keeps null just as for
				// a bare argument.
				if (nameParam != null) {
					names[i] = nameParam.getLeafExpression().getIdentifierName();
				}
			}
		}
		
		return Sequence.pjoin(srcSeries, names, option);
	}
	
	public Node optimize(Context ctx) {
		if (param != null) {
			param.optimize(ctx);
		}
		
		return this;
	}
}
