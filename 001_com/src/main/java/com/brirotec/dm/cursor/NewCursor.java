/*
 * Turns each batch fetched from the source cursor into rows of a new structure with one field per
 * expression, computed from the source rows.
 */
package com.brirotec.dm.cursor;

import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;

/**
 * 计算列生成新的排列
 *
 */
public class NewCursor extends ICursor {
	private Context ctx;
	private ICursor cursor; // 数据源
	private Expression []exps; // 计算列的表达式
	private DataStruct ds;
	
	public NewCursor(ICursor cursor, Expression []exps, String []newNames, Context ctx) {
		int size = exps.length;
		if (newNames == null) {
			newNames = new String[size];
		}
		
		// Missing or empty names take the expression's identifier name; a caller's newNames array
		// is filled in place.
		for (int i = 0; i < size; ++i) {
			if (newNames[i] == null || newNames[i].length() == 0) {
				newNames[i] = exps[i].getIdentifierName();
			}
		}
		
		this.ctx = ctx.newComputeContext();
		this.cursor = cursor;
		this.exps = exps;
		ds = new DataStruct(newNames);
	}

	protected Table get(int n) {
		if (cursor == null || n < 1) {
			return null;
		}
		
		Table table = cursor.fetch(n);
		if (table == null || table.length() == 0) {
			close();
			return null;
		}
		
		// The new table holds one row for each fetched row.
		return table.newTable(ds, exps, ctx);
	}

	protected int skipOver(int n) {
		if (cursor != null) {
			// Skipped rows go straight to the source, because their computed fields are never
			// needed.
			return cursor.skip(n);
		}
		
		return 0;
	}

	public synchronized void close() {
		if (cursor != null) {
			ctx = null;
			cursor.close();
			cursor = null;
			exps = null;
			ds = null;
		}
	}
}
