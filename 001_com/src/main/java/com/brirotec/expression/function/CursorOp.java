/*
 * Builds a new cursor from the dot-left cursor, or from a sequence of cursors for merge and conj,
 * by parsing the function's parameter tree into the arrays each cursor class expects.
 */
package com.brirotec.expression.function;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.ConjCursor;
import com.brirotec.dm.cursor.GroupxCursor;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.JoinCursor;
import com.brirotec.dm.cursor.MergesCursor;
import com.brirotec.dm.cursor.SwitchCursor;
import com.brirotec.expression.Expression;
import com.brirotec.expression.IParam;
import com.brirotec.expression.ParamInfo2;
import com.brirotec.expression.UnknownMemFunction;
import com.brirotec.resources.EngineMessage;

/**
 * 游标上的成员函数：cs.switch@i(F:A[:k];...)外键引用，cs.join@i(k:A[:dk],x:n,...;...)连接维表，
 * cs.groupx(k:n,...;agg:n,...)外存分组；游标序列的[cs,...].merge(x,...)有序归并，[cs,...].conj()连接
 */
public class CursorOp extends UnknownMemFunction {
	public Object calculate(Context ctx) {
		// The sequence members must all be cursors; each is cast directly.
		if (srcObj instanceof Sequence && (name.equals("merge") || name.equals("conj"))) {
			Sequence seq = (Sequence)srcObj;
			ICursor[] css = new ICursor[seq.length()];
			for (int i = 0; i < css.length; ++i) {
				css[i] = (ICursor)seq.get(i + 1);
			}
			if (name.equals("conj")) {
				return new ConjCursor(css);
			}
			// merge takes only the expression before each colon, and each must be present.
			return new MergesCursor(css, ParamInfo2.parse(param, name, true, false).getExpressions1(), ctx);
		}
		if (!(srcObj instanceof ICursor) || param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("\".\"" + name + mm.getMessage("dot.leftNotSupported"));
		}
		ICursor cs = (ICursor)srcObj;
		// Top-level ';' groups: groupx reads them as key, aggregate and capacity parts, while
		// switch and join take one group per reference.
		IParam[] parts = split(param, ';');
		int n = parts.length;
		if (name.equals("groupx")) {
			// In k:n the expression is required and n names the result field; names holds null
			// where no name was given.
			ParamInfo2 k = ParamInfo2.parse(parts[0], name, true, false);
			ParamInfo2 g = n > 1 ? ParamInfo2.parse(parts[1], name, true, false) : null;
			// The third part, if present, must evaluate to a number; otherwise the HashUtil
			// default capacity is used.
			return new GroupxCursor(cs, k.getExpressions1(), names(k.getExpressions2()), g == null ? null : g.getExpressions1(),
				g == null ? null : names(g.getExpressions2()), ctx, n > 2 ?
						((Number)parts[2].getLeafExpression().calculate(ctx)).intValue() :
						new com.brirotec.util.HashUtil().getCapacity());
		}
		if (name.equals("switch")) {
			String[] fields = new String[n];
			Sequence[] seqs = new Sequence[n];
			Expression[] keys = new Expression[n];
			for (int i = 0; i < n; ++i) {
				// Each group is F:A[:k]: F must be a field name, A must evaluate to a Sequence,
				// and k stays an unevaluated expression.
				IParam[] s = split(parts[i], ':');
				fields[i] = s[0].getLeafExpression().getIdentifierName();
				seqs[i] = (Sequence)s[1].getLeafExpression().calculate(ctx);
				if (s.length > 2) {
					keys[i] = s[2].getLeafExpression();
				}
			}
			return new SwitchCursor(cs, fields, seqs, keys, option, ctx);
		}
		// Any name other than groupx or switch is built as a join, one entry per ';' group.
		Expression[][] keys = new Expression[n][], dkeys = new Expression[n][], vals = new Expression[n][];
		String[][] fnames = new String[n][];
		Object[] dims = new Object[n];
		for (int i = 0; i < n; ++i) {
			IParam[] s = split(parts[i], ',');
			// Example: k:A:dk,x:n gives key k, dimension A, dimension key dk and value x named n.
			IParam[] k = split(s[0], ':');
			keys[i] = new Expression[] {k[0].getLeafExpression()};
			// The dimension is evaluated once here, while keys and values stay expressions.
			dims[i] = k[1].getLeafExpression().calculate(ctx);
			if (k.length > 2) {
				dkeys[i] = new Expression[] {k[2].getLeafExpression()};
			}
			// Values are the comma items after the first; a value without :n keeps a null name.
			vals[i] = new Expression[s.length - 1];
			fnames[i] = new String[s.length - 1];
			for (int j = 1; j < s.length; ++j) {
				IParam[] v = split(s[j], ':');
				vals[i][j - 1] = v[0].getLeafExpression();
				if (v.length > 1) {
					fnames[i][j - 1] = v[1].getLeafExpression().getIdentifierName();
				}
			}
		}
		return new JoinCursor(cs, keys, dims, dkeys, vals, fnames, option, ctx);
	}

	private static IParam[] split(IParam p, char sep) {
		// A parameter not of this separator is treated as a single part, so f(a) and f(a;b) are
		// read alike.
		if (p.getType() != sep) {
			return new IParam[] {p};
		}
		IParam[] subs = new IParam[p.getSubSize()];
		for (int i = 0; i < subs.length; ++i) {
			subs[i] = p.getSub(i);
		}
		return subs;
	}

	private static String[] names(Expression[] exps) {
		String[] names = new String[exps.length];
		for (int i = 0; i < names.length; ++i) {
			if (exps[i] != null) {
				names[i] = exps[i].getIdentifierName();
			}
		}
		return names;
	}
}
