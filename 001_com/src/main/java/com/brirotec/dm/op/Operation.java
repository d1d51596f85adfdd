/*
 * Base of the per-batch steps a cursor runs. process is called for each fetched batch in order and
 * its result is passed on, finish is called once at the end, and dupExpressions gives a fresh set
 * of expression trees for another path.
 */
package com.brirotec.dm.op;

import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;

/**
 * An operation added to a cursor: applied to every fetched batch in turn.
 */
public abstract class Operation {
	/** Processes a fetched batch; returns the batch to pass on (null or empty for none). */
	public abstract Sequence process(Sequence seq, Context ctx);

	/** The rows kept back until the cursor ends (for operations that hold rows back), or null. */
	public Sequence finish(Context ctx) {
		// Default for operations that keep nothing back, so there is nothing to emit at the end.
		return null;
	}

	/** Copies of the expressions, parsed again in ctx, for use by another path. */
	public static Expression[][] dupExpressions(Expression[][] exps, Context ctx) {
		Expression[][] dup = new Expression[exps.length][];
		for (int i = 0; i < exps.length; ++i) {
			if (exps[i] == null) {
				continue;
			}
			dup[i] = new Expression[exps[i].length];
			for (int k = 0; k < exps[i].length; ++k) {
				// Each copy is a new parse of the source text with no cell set, so text like A1 is
				// read as a name, not a cell. Null rows and null items stay null.
				dup[i][k] = exps[i][k] == null ? null : new Expression(ctx, exps[i][k].toString());
			}
		}
		return dup;
	}
}
