package com.brirotec.dm.query.dql;

import com.brirotec.dm.ComputeStack;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.MemoryCursor;
import com.brirotec.dm.op.Groups;
import com.brirotec.expression.Expression;
import com.brirotec.util.Variant;

import java.util.Arrays;

/**
 * The cursor helpers TableStruct needs, done in memory: sort by expressions, group by expressions
 * (input in any order). Stands in for com.brirotec.util.CursorUtil, which TableStruct imported and
 * nobody has written; move it there (and restore the import) once that package has it.
 */
class CursorUtil {
	/** Sorts the records of the cursor by the values of exps. */
	public static ICursor sortx(ICursor cursor, Expression[] exps, Context ctx, int capacity) {
		return new MemoryCursor(sort(cursor.fetch(), exps, ctx));
	}

	private static Table sort(Table t, Expression[] exps, Context ctx) {
		if (t == null) return null;
		int n = t.length();
		Object[][] keys = new Object[n][];
		ComputeStack stack = ctx.getComputeStack();
		Sequence.Current cur = t.new Current();
		stack.push(cur);
		try {
			for (int i = 1; i <= n; i++) {
				cur.setCurrent(i);
				keys[i - 1] = new Object[exps.length];
				for (int k = 0; k < exps.length; k++) keys[i - 1][k] = exps[k].calculate(ctx);
			}
		} finally {
			stack.pop();
		}
		Integer[] idx = new Integer[n];
		for (int i = 0; i < n; i++) idx[i] = i;
		Arrays.sort(idx, (a, b) -> Variant.compareArrays(keys[a], keys[b]));
		Table res = new Table(t.dataStruct());
		for (Integer i : idx) res.add(t.getRecord(i + 1));
		return res;
	}

	/** Groups the records by exps (all records in one group when exps is null) with the gathers calcExps. */
	public static Sequence groups(ICursor cursor, Expression[] exps, String[] names, Expression[] calcExps,
			String[] calcNames, String opt, Context ctx) {
		if (exps == null) exps = new Expression[0];
		if (names == null) names = new String[0];
		Groups g = new Groups(exps, names, calcExps, calcNames, opt, ctx);
		Table t = sort(cursor.fetch(), exps, ctx);
		Sequence res = t == null ? new Table(concat(names, calcNames)) : g.process(t, ctx);
		Sequence last = g.finish(ctx);
		if (last != null) res.addAll(last);
		return res;
	}

	private static String[] concat(String[] a, String[] b) {
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	public static ICursor hashGroupx(ICursor cursor, Expression[] exps, String[] names, Expression[] calcExps,
			String[] calcNames, Context ctx, int capacity) {
		return new MemoryCursor(groups(cursor, exps, names, calcExps, calcNames, null, ctx));
	}
}
