package com.brirotec.dm.cursor;

import java.util.ArrayList;

import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.op.Operation;
import com.brirotec.util.Variant;

/**
 * The base of cursors: fetch and skip records in pieces. A subclass reads through get(n) and
 * skipOver(n); operations added to the cursor are applied to every fetched batch.
 */
public abstract class ICursor {
	public static final int MAXSIZE = Integer.MAX_VALUE - 1;
	public static final int FETCHCOUNT = 9999;
	protected DataStruct dataStruct;
	protected ArrayList<Operation> opList;
	protected Context ctx;
	protected Sequence cache; // rows read ahead and not yet returned
	protected boolean opsFinished; // the end was reached and the operations were flushed

	/** Reads at most n records; null when there are no more. */
	protected abstract Sequence get(int n);

	/** Skips at most n records; returns the number skipped. */
	protected abstract int skipOver(int n);

	public abstract void close();

	/** Adds an operation applied to every batch fetched from now on. */
	public Operation addOperation(Operation op, Context ctx) {
		if (opList == null) {
			opList = new ArrayList<Operation>();
		}
		opList.add(op);
		if (this.ctx == null) {
			this.ctx = ctx;
		}
		return op;
	}

	// a batch with the operations applied; null at the end
	private Sequence getBatch(int n) {
		while (true) {
			Sequence seq = opsFinished ? null : get(n);
			if (opList == null) {
				return seq;
			}
			if (seq == null) {
				if (opsFinished) {
					return null;
				}
				// at the end, the rows held back by an operation go through the operations after it
				opsFinished = true;
				Sequence out = null;
				for (Operation op : opList) {
					if (out != null && out.length() > 0) {
						out = op.process(out, ctx);
					}
					Sequence rest = op.finish(ctx);
					if (rest != null && rest.length() > 0) {
						if (out == null || out.length() == 0) {
							out = rest;
						} else {
							out.addAll(rest);
						}
					}
				}
				return out != null && out.length() > 0 ? out : null;
			}
			for (int i = 0; i < opList.size() && seq != null && seq.length() > 0; ++i) {
				seq = opList.get(i).process(seq, ctx);
			}
			if (seq != null && seq.length() > 0) {
				return seq;
			}
		}
	}

	private static Table toTable(Sequence seq) {
		if (seq == null || seq instanceof Table) {
			return (Table)seq;
		}
		Table t = new Table(seq.dataStruct() != null ? seq.dataStruct() : new DataStruct(), seq.length());
		t.addAll(seq);
		return t;
	}

	/** Fetches at most n records; null when there are no more. */
	public synchronized Table fetch(int n) {
		if (n < 1) {
			return null;
		}
		Table result = null;
		if (cache != null) {
			if (cache.length() > n) {
				Table t = toTable(cache);
				result = t.split(1, n);
				cache = t;
				return result;
			}
			result = toTable(cache);
			cache = null;
			n -= result.length();
		}
		while (n > 0) {
			Sequence seq = getBatch(n);
			if (seq == null || seq.length() == 0) {
				break;
			}
			Table t = toTable(seq);
			if (t.length() > n) {
				cache = t.split(n + 1, t.length());
			}
			n -= t.length();
			if (result == null) {
				result = t;
			} else {
				result.append(t, null);
			}
		}
		if (result != null && dataStruct == null) {
			dataStruct = result.dataStruct();
		}
		return result;
	}

	/** Fetches all the remaining records; null if there are none. */
	public Table fetch() {
		return fetch(MAXSIZE);
	}

	/**
	 * Fetches the next group: the following records whose field f (0-based) has the same value
	 * as in the first of them. Null when there are no more.
	 */
	public synchronized Table fetchGroup(int f) {
		Table result = fetch(1);
		if (result == null) {
			return null;
		}
		Object key = result.getRecord(1).getNormalFieldValue(f);
		while (true) {
			Table t = fetch(FETCHCOUNT);
			if (t == null) {
				break;
			}
			int i = 1, len = t.length();
			while (i <= len && Variant.isEquals(t.getRecord(i).getNormalFieldValue(f), key)) {
				++i;
			}
			if (i <= len) {
				Table rest = t.split(i, len);
				if (cache != null) {
					rest.addAll(cache);
				}
				cache = rest;
				result.append(t, null);
				break;
			}
			result.append(t, null);
		}
		return result;
	}

	/** Skips at most n records; returns the number skipped. */
	public synchronized int skip(int n) {
		if (opList == null && cache == null) {
			return skipOver(n);
		}
		int count = 0;
		while (count < n) {
			Table t = fetch(Math.min(n - count, FETCHCOUNT));
			if (t == null) {
				break;
			}
			count += t.length();
		}
		return count;
	}

	/** Skips all the remaining records; returns the number skipped. */
	public int skip() {
		return skip(MAXSIZE);
	}

	/** The data structure of the records, known once a batch was fetched. */
	public DataStruct getDataStruct() {
		return dataStruct;
	}

	/** Moves back to the first record; only cursors that can be read again support it. */
	public void reset() {
		throw new com.brirotec.common.RQException(getClass().getSimpleName() + ": reset is not supported");
	}
}
