/*
 * Writes each record of a sequence or cursor into a database table, one SQL statement per record.
 * calculate splits the parameters at ';' into source, table and field names before it and key
 * names after it. It builds one INSERT and one UPDATE statement with '?' placeholders, then
 * fetches the source in batches of ICursor.FETCHCOUNT. names reads identifier names from a
 * parameter list, and values pulls the matching field values out of a record, so statement
 * arguments always follow the order of the names.
 */
package com.brirotec.expression.function;

import java.util.Arrays;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DBObject;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.MemoryCursor;
import com.brirotec.expression.IParam;
import com.brirotec.expression.UnknownMemFunction;
import com.brirotec.resources.EngineMessage;

/**
 * db.update@i(A,tbl,F,...;P,...): writes the records of A (sequence or cursor) to table tbl, fields F by name.
 * A record whose keys P match a row updates it, others are inserted; @i or no keys: only insert.
 * Returns the number of records written.
 */
public class DBUpdate extends UnknownMemFunction {
	public Object calculate(Context ctx) {
		// With a ';' only the part before it holds A, tbl and the fields; the key names come from
		// the part after it.
		IParam p = param != null && param.getType() == ';' ? param.getSub(0) : param;
		if (!(srcObj instanceof DBObject) || p == null || p.getType() != ',' || p.getSubSize() < 3) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("update" + mm.getMessage("function.invalidParam"));
		}
		Object src = p.getSub(0).getLeafExpression().calculate(ctx);
		String table = (String)p.getSub(1).getLeafExpression().calculate(ctx);
		// Field names start at the third comma item. Without ';' the key array stays empty, which
		// forces insert-only mode on the next line.
		String[] fields = names(p, 2), keys = param.getType() == ';' ? names(param.getSub(1), 0) : new String[0];
		boolean insert = keys.length == 0 || (option != null && option.indexOf('i') != -1);
		String[] marks = new String[fields.length];
		Arrays.fill(marks, "?");
		String ins = "INSERT INTO " + table + "(" + String.join(",", fields) + ") VALUES(" + String.join(",", marks) + ")";
		// With fields (a,b) and key (k) this reads "UPDATE t SET a=?,b=? WHERE k=?".
		String upd = "UPDATE " + table + " SET " + String.join("=?,", fields) + "=? WHERE " + String.join("=? AND ", keys) + "=?";
		DBObject db = (DBObject)srcObj;
		ICursor cs = src instanceof ICursor ? (ICursor)src : new MemoryCursor((Sequence)src);
		int count = 0;
		for (Sequence seq = cs.fetch(ICursor.FETCHCOUNT); seq != null; seq = cs.fetch(ICursor.FETCHCOUNT)) {
			for (int i = 1, len = seq.length(); i <= len; ++i, ++count) {
				Object[] vals = values((Record)seq.getMem(i), fields), args = vals;
				if (!insert) {
					// Update arguments are the field values followed by the key values, matching
					// the placeholder order of upd; fields (a,b) with key k give [a,b,k].
					args = Arrays.copyOf(vals, fields.length + keys.length);
					System.arraycopy(values((Record)seq.getMem(i), keys), 0, args, fields.length, keys.length);
				}
				// The UPDATE result is read as a row count, and zero means no row matched, so the
				// record is inserted with only its field values. count grows once per record, not
				// per changed row.
				if (insert || ((Number)db.execute(upd, args, null, null)).intValue() == 0) {
					db.execute(ins, vals, null, null);
				}
			}
		}
		return count;
	}

	/**
	 * When p is a single item rather than a comma list, n is 1 and p itself is the name, so from
	 * must then be 0. A null p yields an empty array.
	 */
	private static String[] names(IParam p, int from) {
		if (p == null) {
			return new String[0];
		}
		int n = p.getType() == ',' ? p.getSubSize() : 1;
		String[] names = new String[n - from];
		for (int i = from; i < n; ++i) {
			names[i - from] = (n == 1 ? p : p.getSub(i)).getLeafExpression().getIdentifierName();
		}
		return names;
	}

	private static Object[] values(Record r, String[] names) {
		Object[] vals = new Object[names.length];
		for (int i = 0; i < names.length; ++i) {
			vals[i] = r.getFieldValue(names[i]);
		}
		return vals;
	}
}
