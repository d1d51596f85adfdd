/*
 * Works as a streaming operation: process is called per batch and finish once at the end, with
 * last carrying the open run across batches. For each row the key expressions are evaluated with
 * that row as current; a row with equal keys folds into last, otherwise last is emitted and a new
 * record started. With keys a, a in one batch and a, b in the next, the first call emits nothing,
 * the second emits a, and finish emits b.
 */
package com.brirotec.dm.op;

import com.brirotec.dm.ComputeStack;
import com.brirotec.dm.Context;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;
import com.brirotec.expression.Gather;
import com.brirotec.util.Variant;

/**
 * Groups records that are ordered by the group keys: one record per run of equal keys, with the
 * key values and the aggregates (gatherExps) of the run. The last run is held back until the next
 * batch shows it ended, or until the end.
 */
public class Groups extends Operation {
	private final Expression[] groupExps;
	private final Gather[] gathers;
	private final Table result;
	private Record last; // the run being gathered

	public Groups(Expression[] groupExps, String[] groupNames, Expression[] gatherExps, String[] gatherNames,
			String opt, Context ctx) {
		this.groupExps = groupExps;
		this.gathers = Sequence.prepareGatherMethods(gatherExps, ctx);
		String[] names = new String[groupNames.length + gatherNames.length];
		System.arraycopy(groupNames, 0, names, 0, groupNames.length);
		System.arraycopy(gatherNames, 0, names, groupNames.length, gatherNames.length);
		result = new Table(names);
	}

	public Sequence process(Sequence seq, Context ctx) {
		Table out = new Table(result.dataStruct());
		int keyCount = groupExps.length;
		ComputeStack stack = ctx.getComputeStack();
		Sequence.Current current = seq.new Current();
		// The sequence is pushed on the compute stack so key and gather expressions see row i as
		// current; the finally pops it even when an expression throws.
		stack.push(current);
		try {
			for (int i = 1, n = seq.length(); i <= n; ++i) {
				current.setCurrent(i);
				Object[] keys = new Object[keyCount];
				for (int k = 0; k < keyCount; ++k) {
					keys[k] = groupExps[k].calculate(ctx);
				}
				// Keys are compared to the first fields of last, which hold the run's key values.
				boolean same = last != null;
				for (int k = 0; same && k < keyCount; ++k) {
					same = Variant.isEquals(keys[k], last.getNormalFieldValue(k));
				}
				if (same) {
					for (int g = 0; g < gathers.length; ++g) {
						// Each aggregate receives its running value and folds in the current row.
						last.setNormalFieldValue(keyCount + g, gathers[g].gather(last.getNormalFieldValue(keyCount + g), ctx));
					}
				} else {
					if (last != null) {
						out.add(last);
					}
					last = new Record(result.dataStruct());
					// The key values fill the first fields; gather(ctx) starts each aggregate from
					// this row.
					last.setStart(0, keys);
					for (int g = 0; g < gathers.length; ++g) {
						last.setNormalFieldValue(keyCount + g, gathers[g].gather(ctx));
					}
				}
			}
		} finally {
			stack.pop();
		}
		return out;
	}

	/**
	 * Hands over the open run as a one-row table and clears last, so a second call returns null.
	 */
	public Sequence finish(Context ctx) {
		if (last == null) {
			return null;
		}
		Table out = new Table(result.dataStruct());
		out.add(last);
		last = null;
		return out;
	}
}
