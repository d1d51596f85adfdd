/*
 * Filters each batch with the filter expression; a Table batch comes back as a Table with the same
 * data struct.
 */
package com.brirotec.dm.op;

import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;

/**
 * Keeps the records for which the filter is true.
 */
public class Select extends Operation {
	private final Expression filter;

	public Select(Expression filter, String opt) {
		this.filter = filter;
	}

	public Sequence process(Sequence seq, Context ctx) {
		Sequence s = (Sequence)seq.select(filter, null, ctx);
		if (!(seq instanceof Table)) {
			return s;
		}
		// The result of select is copied into a new Table built on the input's DataStruct and
		// sized to the kept count, so later operations still get a Table.
		Table t = new Table(((Table)seq).dataStruct(), s.length());
		t.addAll(s);
		return t;
	}
}
