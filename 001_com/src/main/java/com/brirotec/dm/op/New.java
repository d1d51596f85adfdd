/*
 * Builds a new table from each batch a cursor passes through. process hands every batch to
 * Sequence.newTable together with one DataStruct made from the names at construction, so all
 * batches share the same field layout.
 */
package com.brirotec.dm.op;

import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;

/**
 * Makes new records: the values of exps over each record, with the field names given.
 */
public class New extends Operation {
	private final Expression[] exps;
	private final DataStruct ds;

	public New(Expression[] exps, String[] names, String opt) {
		this.exps = exps;
		this.ds = new DataStruct(names);
	}

	public Sequence process(Sequence seq, Context ctx) {
		return seq.newTable(ds, exps, ctx);
	}
}
