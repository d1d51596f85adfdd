/*
 * Counts rest down as records are fetched or skipped from the wrapped cursor, never asking it for
 * more than remain.
 */
package com.brirotec.dm.cursor;

import com.brirotec.dm.Sequence;

/**
 * The first records of a cursor, at most limit of them.
 */
public class SubCursor extends ICursor {
	private ICursor cursor;
	private int rest;

	public SubCursor(ICursor cursor, int limit) {
		this.cursor = cursor;
		this.rest = limit;
	}

	protected Sequence get(int n) {
		if (rest <= 0) {
			return null;
		}
		Sequence seq = cursor.fetch(Math.min(n, rest));
		// A null fetch means the source ended, so rest drops to zero and later calls return null
		// without touching the source.
		rest -= seq == null ? rest : seq.length();
		return seq;
	}

	protected int skipOver(int n) {
		int count = rest <= 0 ? 0 : cursor.skip(Math.min(n, rest));
		rest -= count;
		return count;
	}

	public void close() {
		cursor.close();
	}

	public com.brirotec.dm.DataStruct getDataStruct() {
		return cursor.getDataStruct();
	}
}
