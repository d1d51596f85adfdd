/*
 * Indexes a dimension sequence by hash and matches a value when the index finds a member for it,
 * keeping that member for the caller.
 */
package com.brirotec.dw;

import com.brirotec.dm.HashIndexTable;
import com.brirotec.dm.Sequence;

/** Matches the values found by key in a dimension sequence; the found member then stands for the value. */
public class FindFilter implements IFilter {
	private final HashIndexTable index;
	private Object findResult;

	public FindFilter(Sequence dim) {
		index = new HashIndexTable(dim.length());
		index.create(dim, (com.brirotec.expression.Expression)null, null);
	}

	public boolean match(Object value) {
		// findResult is overwritten by every match, so it must be read before the next one.
		findResult = index.find(value);
		return findResult != null;
	}

	/** The member found by the last match. */
	public Object getFindResult() {
		return findResult;
	}
}
