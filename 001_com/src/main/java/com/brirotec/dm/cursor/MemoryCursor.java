/*
 * Feeds an in-memory sequence to ICursor's batching through a 1-based position, next, that get and
 * skipOver advance. close parks next past any length so get returns null, and reset rewinds it and
 * clears the read-ahead cache and end flag.
 */
package com.brirotec.dm.cursor;

import com.brirotec.dm.Sequence;

/**
 * A cursor over a sequence in memory.
 */
public class MemoryCursor extends ICursor {
	private Sequence data;
	private int next = 1;

	public MemoryCursor(Sequence data) {
		this.data = data;
		if (data != null) {
			dataStruct = data.dataStruct();
		}
	}

	protected Sequence get(int n) {
		if (data == null || next > data.length() || n < 1) {
			return null;
		}
		// Long arithmetic keeps next + n - 1 from overflowing when n is MAXSIZE. With next 3, n 5
		// and length 5, end is 5.
		int end = (int)Math.min((long)next + n - 1, data.length());
		Sequence seq = data instanceof com.brirotec.dm.Table
			? new com.brirotec.dm.Table(((com.brirotec.dm.Table)data).dataStruct(), end - next + 1)
			: new Sequence(end - next + 1);
		for (; next <= end; ++next) {
			seq.add(data.getMem(next));
		}
		return seq;
	}

	protected int skipOver(int n) {
		if (data == null || n < 1) {
			return 0;
		}
		int count = Math.min(n, data.length() - next + 1);
		next += count;
		return count;
	}

	public void close() {
		next = Integer.MAX_VALUE;
	}

	public void reset() {
		next = 1;
		cache = null;
		opsFinished = false;
	}
}
