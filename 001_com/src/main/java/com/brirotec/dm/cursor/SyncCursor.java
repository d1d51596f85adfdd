/*
 * Locks on the wrapped cursor around each fetch or skip, so threads sharing it through separate
 * SyncCursors take whole batches in turn.
 */
package com.brirotec.dm.cursor;

import com.brirotec.dm.Sequence;

/**
 * A cursor that reads another cursor from several threads, one fetch at a time.
 */
public class SyncCursor extends ICursor {
	private ICursor cursor;

	public SyncCursor(ICursor cursor) {
		this.cursor = cursor;
	}

	protected Sequence get(int n) {
		synchronized (cursor) {
			return cursor.fetch(n);
		}
	}

	protected int skipOver(int n) {
		synchronized (cursor) {
			return cursor.skip(n);
		}
	}

	public void close() {
		cursor.close();
	}

	public com.brirotec.dm.DataStruct getDataStruct() {
		return cursor.getDataStruct();
	}
}
