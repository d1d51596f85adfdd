/*
 * Produces join rows by walking both ordered inputs in step, buffering FETCHCOUNT records per
 * input and comparing the current keys. Each step takes the whole run of equal keys from one or
 * both inputs, emits the cross product on a match and, depending on the option, unmatched rows,
 * into pending. get then cuts pending to the requested count and keeps the surplus for the next
 * call. Keys are computed in a separate compute context.
 */
package com.brirotec.dm.cursor;

import java.util.ArrayList;

import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;
import com.brirotec.util.Variant;

/**
 * Merge join of two cursors ordered by their keys (exps[i] over the records of cursor i). Each
 * result record has one field per cursor holding its record. Option 1: left join (records of
 * the first cursor without a match are kept, with null); f: full join; else inner join.
 */
public class JoinxCursor extends ICursor {
	private ICursor[] cursors;
	private Expression[][] exps;
	private String opt;
	private DataStruct resultDs;
	/**
	 * bufs[i] is the current batch of cursor i and pos[i] the 1-based position of its next unread
	 * record.
	 */
	private Table[] bufs = new Table[2];
	private int[] pos = {1, 1};
	private Table pending;

	public JoinxCursor(ICursor[] cursors, Expression[][] exps, String[] names, String opt, Context ctx) {
		this.cursors = cursors;
		this.exps = exps;
		this.opt = opt == null ? "" : opt;
		this.ctx = ctx.newComputeContext();
		resultDs = new DataStruct(names != null ? names : new String[] {"_1", "_2"});
	}

	/**
	 * Returns the next unread record of cursor i without consuming it, fetching a new batch when
	 * the current one is used up; null once that cursor is exhausted.
	 */
	private Record peek(int i) {
		if (bufs[i] == null || pos[i] > bufs[i].length()) {
			bufs[i] = cursors[i].fetch(FETCHCOUNT);
			pos[i] = 1;
			if (bufs[i] == null) {
				return null;
			}
		}
		return bufs[i].getRecord(pos[i]);
	}

	private Object[] key(int i, Record r) {
		Object[] k = new Object[exps[i].length];
		for (int e = 0; e < k.length; ++e) {
			k[e] = r.calc(exps[i][e], ctx);
		}
		return k;
	}

	/**
	 * Compares field by field over the length of k1, so exps[0] and exps[1] need the same number
	 * of expressions.
	 */
	private static int compare(Object[] k1, Object[] k2) {
		for (int i = 0; i < k1.length; ++i) {
			int c = Variant.compare(k1[i], k2[i]);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	// the following records of cursor i with key k
	private ArrayList<Record> takeGroup(int i, Object[] k) {
		ArrayList<Record> list = new ArrayList<Record>();
		Record r;
		while ((r = peek(i)) != null && compare(key(i, r), k) == 0) {
			list.add(r);
			pos[i]++;
		}
		return list;
	}

	// adds the rows of the next key to pending; false at the end
	private boolean joinNext() {
		Record a = peek(0), b = peek(1);
		if (a == null && b == null) {
			return false;
		}
		Object[] ka = a == null ? null : key(0, a), kb = b == null ? null : key(1, b);
		// An exhausted side counts as larger, so the other side's records are taken as unmatched:
		// a == null gives c = 1, b == null gives c = -1.
		int c = a == null ? 1 : b == null ? -1 : compare(ka, kb);
		// Only the side with the smaller key advances; on equal keys both runs are consumed, so
		// runs of 2 and 3 records with key 1 give 6 rows.
		ArrayList<Record> ga = c <= 0 ? takeGroup(0, ka) : null, gb = c >= 0 ? takeGroup(1, kb) : null;
		if (c == 0) {
			for (Record ra : ga) {
				for (Record rb : gb) {
					pending.newLast(new Object[] {ra, rb});
				}
			}
		} else if (c < 0 && (opt.indexOf('1') != -1 || opt.indexOf('f') != -1)) {
			for (Record ra : ga) {
				pending.newLast(new Object[] {ra, null});
			}
		} else if (c > 0 && opt.indexOf('f') != -1) {
			for (Record rb : gb) {
				pending.newLast(new Object[] {null, rb});
			}
		}
		return true;
	}

	protected Sequence get(int n) {
		if (cursors == null || n < 1) {
			return null;
		}
		if (pending == null) {
			pending = new Table(resultDs);
		}
		// Whole runs are joined at once, so pending can exceed n.
		while (pending.length() < n && joinNext()) {
		}
		if (pending.length() == 0) {
			return null;
		}
		if (pending.length() <= n) {
			Table t = pending;
			pending = null;
			return t;
		}
		// With 7 pending rows and n = 5, rows 1-5 are returned and rows 6-7 become the new
		// pending.
		Table rest = pending.split(n + 1, pending.length());
		Table t = pending;
		pending = rest;
		return t;
	}

	protected int skipOver(int n) {
		// Skipping builds the join rows and discards them, since the joined count is not known
		// without computing them.
		Sequence seq = get(n);
		return seq == null ? 0 : seq.length();
	}

	public void close() {
		if (cursors != null) {
			for (ICursor c : cursors) {
				c.close();
			}
			cursors = null;
		}
	}
}
