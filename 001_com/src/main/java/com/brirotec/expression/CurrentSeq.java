/*
 * Expression node for # and ~. Both look through the compute stack for the first Sequence.Current
 * entry and read its index or its member. assign works only for ~ and writes into that sequence.
 */
package com.brirotec.expression;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.resources.EngineMessage;

/**
 * #：当前序列中正在计算的成员的序号；~：该成员本身
 */
public class CurrentSeq extends Node {
	private boolean isElement; // ~

	public CurrentSeq(boolean isElement) {
		this.isElement = isElement;
	}

	public Object calculate(Context ctx) {
		for (Object o : ctx.getComputeStack().getStackList()) {
			if (o instanceof Sequence.Current) {
				Sequence.Current cur = (Sequence.Current)o;
				// # yields the current index boxed as an Integer, and ~ yields the member itself.
				return isElement ? cur.getCurrent() : Integer.valueOf(cur.getCurrentIndex());
			}
		}
		MessageManager mm = EngineMessage.get();
		// With no Current on the stack, as outside any sequence loop, evaluation fails and the
		// message names ~ or #.
		throw new RQException(mm.getMessage("Expression.unknownExpression") + (isElement ? "~" : "#"));
	}

	public Object assign(Object value, Context ctx) {
		for (Object o : ctx.getComputeStack().getStackList()) {
			// Only ~ is assignable: it replaces the member at the current index in the sequence
			// being looped over. # always falls through to Node.assign.
			if (o instanceof Sequence.Current && isElement) {
				Sequence.Current cur = (Sequence.Current)o;
				cur.getSequence().set(cur.getCurrentIndex(), value);
				return value;
			}
		}
		return super.assign(value, ctx);
	}
}
