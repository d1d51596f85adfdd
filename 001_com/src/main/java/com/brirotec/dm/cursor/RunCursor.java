/*
 * Fetches batches from a source cursor, runs the configured expressions on each batch and passes
 * the same table on. The first constructor sets one expression and the second sets three
 * expression arrays; get uses the single expression whenever it is set.
 */
package com.brirotec.dm.cursor;

import com.brirotec.dm.Context;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;

/**
 * 计算定义表达式
 *
 */
public class RunCursor extends ICursor {
	private Context ctx;
	private ICursor cursor;
	private Expression exp; // 定义的表达式
	private Expression []exps1; // 定义的表达式
	private Expression []exps2; // 定义的表达式
	private Expression []exps3; // 定义的表达式
	
	public RunCursor(ICursor cursor, Expression exp, Context ctx) {
		this.ctx = ctx.newComputeContext();
		this.cursor = cursor;
		this.exp = exp;
	}
	
	public RunCursor(ICursor cursor, Expression[] exps1, Expression[] exps2, 
			Expression []exps3, Context ctx) {
		this.ctx = ctx.newComputeContext();
		this.cursor = cursor;
		this.exps1 = exps1;
		this.exps2 = exps2;
		this.exps3 = exps3;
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
		
		if (exp != null) {
			table.run(exp, ctx);
		} else {
			table.run(exps1, exps2, exps3, ctx);
		}

		// The fetched table itself is returned, not a copy.
		return table;
	}
	
	protected int skipOver(int n) {
		if (cursor != null) {
			// Skipped rows go to the source without running the expressions.
			return cursor.skip(n);
		}
		
		return 0;
	}
	
	public synchronized void close() {
		if (cursor != null) {
			ctx = null;
			cursor.close();
			cursor = null;
			exp = null;
			exps1 = null;
			exps2 = null;
			exps3 = null;
		}
	}
}
