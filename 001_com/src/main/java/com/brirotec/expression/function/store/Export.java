/*
 * Formats a sequence as delimited text, one line per member, with an optional title line under @t.
 * Each column comes from an expression evaluated with the member as current. With no expressions,
 * columns come from the record's fields, and a member that is not a record fills a single column.
 */
package com.brirotec.expression.function.store;

import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import com.brirotec.util.Variant;

/**
 * 把排列导出成文本：每条记录一行，列用分隔符(缺省tab)分开，@t时首行为列名
 */
public class Export {
	/**
	 * @param exps 各列的表达式，null时取所有字段
	 * @param names 列名，null时用字段名或表达式串
	 */
	public static String export(Sequence seq, Expression[] exps, String[] names, String sep, String opt, Context ctx) {
		if (sep == null) {
			sep = "\t";
		}
		DataStruct ds = seq.dataStruct();
		if (names == null) {
			if (exps == null) {
				names = ds == null ? new String[0] : ds.getFieldNames();
			} else {
				names = new String[exps.length];
				for (int i = 0; i < exps.length; ++i) {
					// Without given names, the expression's text serves as the column name.
					names[i] = exps[i].toString();
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		if (opt != null && opt.indexOf('t') != -1) {
			sb.append(String.join(sep, names)).append('\n');
		}
		Sequence.Current cur = seq.new Current();
		// Pushing cur lets field references in exps resolve against the member chosen by
		// setCurrent; the pop in finally keeps the stack balanced when a calculation throws.
		ctx.getComputeStack().push(cur);
		try {
			for (int i = 1, len = seq.length(); i <= len; ++i) {
				cur.setCurrent(i);
				Object obj = seq.get(i);
				// Without expressions the column count can differ from member to member.
				int count = exps != null ? exps.length : obj instanceof Record ? ((Record)obj).getFieldCount() : 1;
				for (int f = 0; f < count; ++f) {
					Object v = exps != null ? exps[f].calculate(ctx) : obj instanceof Record ?
							((Record)obj).getFieldValue(f) : obj;
					if (f > 0) {
						sb.append(sep);
					}
					// Nulls print as empty text, and every line ends with '\n' whatever the
					// platform.
					sb.append(v == null ? "" : Variant.toString(v));
				}
				sb.append('\n');
			}
		} finally {
			ctx.getComputeStack().pop();
		}
		return sb.toString();
	}
}
