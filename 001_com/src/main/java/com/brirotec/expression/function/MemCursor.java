/*
 * Dispatches several member functions by registered name and the type of the left operand. All
 * parameters are evaluated up front into vals. A DBObject with a string first value runs a query.
 * A FileObject gives a binary cursor with @b and a text cursor otherwise, a Sequence gives a
 * memory cursor, and a cursor answers fetch. Any other combination ends in the "left not
 * supported" error.
 */
package com.brirotec.expression.function;

import java.util.ArrayList;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DBObject;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.FileCursor;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.MemoryCursor;
import com.brirotec.expression.Expression;
import com.brirotec.expression.UnknownMemFunction;
import com.brirotec.resources.EngineMessage;

/**
 * db.query(sql,arg,...)：查询结果序表；db.cursor(sql,arg,...)：查询结果的游标。
 * f.cursor@tc(;sep)：文本文件的游标；s.cursor()：序列的游标；cs.fetch(n)：从游标取n条(省略取全部)
 */
public class MemCursor extends UnknownMemFunction {
	public Object calculate(Context ctx) {
		ArrayList<Expression> exps = new ArrayList<Expression>();
		if (param != null) {
			param.getAllLeafExpression(exps);
		}
		Object[] vals = new Object[exps.size()];
		for (int i = 0; i < vals.length; ++i) {
			// An omitted parameter arrives as a null leaf and stays null instead of being
			// calculated.
			vals[i] = exps.get(i) == null ? null : exps.get(i).calculate(ctx);
		}
		// The first value is the SQL and the rest are its arguments. query returns the result
		// itself, while cursor wraps the already fetched result in a MemoryCursor.
		if (srcObj instanceof DBObject && vals.length > 0 && vals[0] instanceof String && !name.equals("fetch")) {
			Object[] args = java.util.Arrays.copyOfRange(vals, 1, vals.length);
			Sequence seq = ((DBObject)srcObj).query((String)vals[0], args, null, option, ctx);
			return name.equals("query") ? seq : new MemoryCursor(seq);
		} else if (srcObj instanceof FileObject && name.equals("cursor") && option != null && option.indexOf('b') != -1) {
			// For @b the values are taken as field names; with no values the field list is null.
			String[] fields = vals.length == 0 ? null : java.util.Arrays.copyOf(vals, vals.length, String[].class);
			return new com.brirotec.dm.cursor.BFileCursor((FileObject)srcObj, fields, option);
		} else if (srcObj instanceof FileObject && name.equals("cursor")) {
			// The separator is read only when more than one value is given, and it is always the
			// last one.
			String sep = vals.length > 1 ? (String)vals[vals.length - 1] : null;
			return new FileCursor((FileObject)srcObj, 0, -1, sep, option, ctx);
		} else if (srcObj instanceof Sequence && name.equals("cursor")) {
			return new MemoryCursor((Sequence)srcObj);
		} else if (srcObj instanceof ICursor && name.equals("fetch")) {
			ICursor cs = (ICursor)srcObj;
			// A numeric first value limits the fetch to that many records; otherwise fetch() runs
			// without a count.
			return vals.length > 0 && vals[0] instanceof Number ? cs.fetch(((Number)vals[0]).intValue()) : cs.fetch();
		}
		MessageManager mm = EngineMessage.get();
		throw new RQException("\".\"" + name + mm.getMessage("dot.leftNotSupported"));
	}
}
