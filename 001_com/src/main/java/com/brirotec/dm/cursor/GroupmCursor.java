/*
 * Delegates reading to the source cursor after attaching a Groups operation to it, so grouping
 * happens inside the source's fetch and this cursor just passes batches through. Because Groups
 * holds back its last run until the source ends, the last group appears only when the source is
 * exhausted.
 */
package com.brirotec.dm.cursor;

import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.op.Groups;
import com.brirotec.expression.Expression;

/**
 * Groups a cursor ordered by the group keys: one record per run of equal keys, with the key
 * values and the aggregates of the run.
 */
public class GroupmCursor extends ICursor {
	private ICursor cursor;

	public GroupmCursor(ICursor cursor, Expression[] exps, String[] names, Expression[] gatherExps,
			String[] gatherNames, Context ctx) {
		this.cursor = cursor;
		this.ctx = ctx;
		cursor.addOperation(new Groups(exps, names, gatherExps, gatherNames, null, ctx), ctx);
	}

	protected Sequence get(int n) {
		return cursor == null ? null : cursor.fetch(n);
	}

	protected int skipOver(int n) {
		return cursor == null ? 0 : cursor.skip(n);
	}

	/**
	 * The source is closed once and then dropped, so later reads return null or 0.
	 */
	public void close() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
}
