/*
 * Sorts and groups records read from a cursor. The external sort fetches at most capacity records
 * at a time, sorts each batch in memory, writes it to a temporary binary file, and merges the file
 * cursors on the same expressions. Input that fits in one batch never touches a file. Grouping
 * either loads the whole cursor, sorts it by the group expressions and feeds it to Groups, or
 * hands the cursor to GroupxCursor.
 */
package com.brirotec.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.BFileCursor;
import com.brirotec.dm.cursor.GroupxCursor;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.MemoryCursor;
import com.brirotec.dm.cursor.MergesCursor;
import com.brirotec.dm.op.Groups;
import com.brirotec.expression.Expression;

/**
 * Cursor algorithms: external sort (sorted parts of capacity records spilled to temporary binary
 * files and merged), hash group, external hash group.
 */
public class CursorUtil {
	/** Sorts the records of the cursor by the values of exps. */
	public static ICursor sortx(ICursor cursor, Expression[] exps, Context ctx, int capacity) {
		int[] orders = new int[exps.length];
		// Every expression sorts ascending, and no descending order is offered.
		Arrays.fill(orders, 1);
		ArrayList<ICursor> parts = new ArrayList<ICursor>();
		Table t = cursor.fetch(capacity);
		if (t == null) {
			return new MemoryCursor(null);
		}
		// A second batch is fetched ahead so that input fitting in one batch is sorted in memory
		// without any temporary file.
		Table next = cursor.fetch(capacity);
		if (next == null) {
			return new MemoryCursor(sorted(t, exps, orders, ctx));
		}
		try {
			// t is the batch being written and next is the one after it, and fetching stops once t
			// comes back null, so three batches give three files merged together.
			for (; t != null; t = next, next = t == null ? null : cursor.fetch(capacity)) {
				FileObject fo = FileObject.createTempFileObject();
				fo.exportSeries(sorted(t, exps, orders, ctx), "b", null);
				parts.add(new BFileCursor(fo, null, "x"));
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
		return new MergesCursor(parts.toArray(new ICursor[parts.size()]), exps, ctx);
	}

	private static Table sorted(Table t, Expression[] exps, int[] orders, Context ctx) {
		Table res = new Table(t.dataStruct(), t.length());
		// The sorted result is copied into a new table with the same structure and length as t.
		res.addAll(t.sort(exps, orders, null, null, ctx));
		return res;
	}

	/** Groups the records by exps (all records in one group when exps is null) with the gathers calcExps. */
	public static Sequence groups(ICursor cursor, Expression[] exps, String[] names, Expression[] calcExps,
			String[] calcNames, String opt, Context ctx) {
		if (exps == null) {
			exps = new Expression[0];
		}
		if (names == null) {
			names = new String[0];
		}
		Groups g = new Groups(exps, names, calcExps, calcNames, opt, ctx);
		// fetch() with no count reads every remaining record into memory at once.
		Table t = cursor.fetch();
		if (t != null && exps.length > 0) {
			int[] orders = new int[exps.length];
			Arrays.fill(orders, 1);
			// Records reach Groups.process ordered by the group keys, and with no keys they keep
			// the order in which they were fetched.
			t = sorted(t, exps, orders, ctx);
		}
		// The combined names only label the empty table that is returned when the cursor yields
		// nothing.
		String[] all = Arrays.copyOf(names, names.length + calcNames.length);
		System.arraycopy(calcNames, 0, all, names.length, calcNames.length);
		Sequence res = t == null ? new Table(all) : g.process(t, ctx);
		// finish is called even for empty input, and whatever it returns is appended after the
		// processed rows.
		Sequence last = g.finish(ctx);
		if (last != null) {
			res.addAll(last);
		}
		return res;
	}

	/** Groups the records by exps with the gathers calcExps in a hash table of capacity groups, spilling to files. */
	public static ICursor hashGroupx(ICursor cursor, Expression[] exps, String[] names, Expression[] calcExps,
			String[] calcNames, Context ctx, int capacity) {
		return new GroupxCursor(cursor, exps, names, calcExps, calcNames, ctx, capacity);
	}
}
