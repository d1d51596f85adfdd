/*
 * Bundles what a hash grouping needs: group expressions, prepared aggregate nodes, a result table
 * whose fields are the group names followed by the aggregate names, and a bucket array of the
 * given capacity. The getters return the same arrays and table, so callers fill and read them in
 * place.
 */
package com.brirotec.dm.op;

import com.brirotec.dm.Context;
import com.brirotec.dm.ListBase1;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;
import com.brirotec.expression.Node;

/**
 * The state of a hash grouping: the group expressions, the prepared aggregates, the result table
 * (group values then aggregate values) and the hash buckets of its records.
 */
public class GroupsResult {
	private final Expression[] exps;
	private final Node[] gathers;
	private final Table result;
	private final ListBase1[] groups;

	public GroupsResult(Expression[] exps, String[] names, Expression[] gatherExps, String[] gatherNames, int capacity,
			Context ctx) {
		this.exps = exps;
		this.gathers = Sequence.prepareGatherMethods(gatherExps, ctx);
		String[] all = new String[names.length + gatherNames.length];
		System.arraycopy(names, 0, all, 0, names.length);
		System.arraycopy(gatherNames, 0, all, names.length, gatherNames.length);
		result = new Table(all);
		// capacity must not be negative; every bucket starts as null until one is created for it.
		groups = new ListBase1[capacity];
	}

	public Expression[] getExps() {
		return exps;
	}

	public Node[] getGathers() {
		return gathers;
	}

	public Table getResult() {
		return result;
	}

	public ListBase1[] getGroups() {
		return groups;
	}
}
