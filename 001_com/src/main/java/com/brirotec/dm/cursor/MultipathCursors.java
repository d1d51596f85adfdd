/*
 * Reads the path cursors one after another, moving cur on only when the current path returns
 * nothing, so rows come in path order. The same cursors are handed out through IMultipath, so
 * reading them directly also advances what this cursor reads.
 */
package com.brirotec.dm.cursor;

import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;

/**
 * Several cursors over parts of the same data, read as one: path after path.
 */
public class MultipathCursors extends ICursor implements IMultipath {
	private ICursor[] cursors;
	private int cur;

	public MultipathCursors(ICursor[] cursors, Context ctx) {
		this.cursors = cursors;
		this.ctx = ctx;
	}

	public int getPathCount() {
		return cursors.length;
	}

	public ICursor[] getParallelCursors() {
		return cursors;
	}

	protected Sequence get(int n) {
		for (; cursors != null && cur < cursors.length; ++cur) {
			Sequence seq = cursors[cur].fetch(n);
			if (seq != null && seq.length() > 0) {
				return seq;
			}
		}
		return null;
	}

	protected int skipOver(int n) {
		int count = 0;
		// Each path is asked for the remaining count; a path that skips fewer is exhausted and the
		// loop moves on to the next.
		for (; cursors != null && cur < cursors.length && count < n; ++cur) {
			count += cursors[cur].skip(n - count);
			if (count == n) {
				break;
			}
		}
		return count;
	}

	public void close() {
		if (cursors != null) {
			for (ICursor c : cursors) {
				c.close();
			}
		}
	}

	public com.brirotec.dm.DataStruct getDataStruct() {
		// Before any fetch, the struct of the first path stands for all paths.
		return dataStruct != null || cursors.length == 0 ? dataStruct : cursors[0].getDataStruct();
	}
}
