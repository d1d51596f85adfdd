/*
 * Builds the IParam tree by recursive splitting: each level tries the separators from the
 * lowest-priority one upwards and splits at the first that occurs outside quotes and brackets,
 * parsing each piece one level deeper. A piece with no remaining separator becomes a leaf wrapping
 * a compiled Expression, and an empty or blank piece becomes a null child.
 */
package com.brirotec.expression;

import java.util.ArrayList;

import com.brirotec.cellset.ICellSet;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.resources.EngineMessage;

/**
 * 把函数参数串解析成参数树，分隔符优先级从低到高为';'、','、':'
 */
public class ParamParser implements IParam {
	private static final String SEPS = ";,:";
	private char type;
	private Expression exp;
	private ArrayList<IParam> subs;

	private ParamParser(Expression exp) {
		this.exp = exp;
	}

	private ParamParser(char type, ArrayList<IParam> subs) {
		this.type = type;
		this.subs = subs;
	}

	/**
	 * 解析参数串，空串返回null
	 * @param isTrim 是否去掉各参数两端的空白
	 */
	public static IParam parse(String str, ICellSet cs, Context ctx, boolean isTrim) {
		// Starts at level 0 so ';' is tried first.
		return parse(str, cs, ctx, 0);
	}

	private static IParam parse(String str, ICellSet cs, Context ctx, int level) {
		if (str == null || str.trim().length() == 0) {
			return null;
		}
		// Example: "a,b:c;d" splits at ';' into "a,b:c" and "d"; the first is split at ',' into
		// "a" and "b:c", then "b:c" at ':', while "d" finds no separator and becomes a leaf.
		for (int l = level; l < SEPS.length(); ++l) {
			char sep = SEPS.charAt(l);
			ArrayList<String> parts = split(str, sep);
			if (parts.size() > 1) {
				ArrayList<IParam> subs = new ArrayList<IParam>(parts.size());
				for (String part : parts) {
					// Children start one level further on, so they are never split again at the
					// same or a lower-priority separator.
					subs.add(parse(part, cs, ctx, l + 1));
				}
				return new ParamParser(sep, subs);
			}
		}
		return new ParamParser(new Expression(cs, ctx, str.trim()));
	}

	/** 在引号和括号外按分隔符拆分 */
	static ArrayList<String> split(String str, char sep) {
		ArrayList<String> list = new ArrayList<String>();
		int depth = 0, start = 0, len = str.length();
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);
			if (c == '"' || c == '\'') {
				// Quoted text is skipped whole so separators and brackets inside string literals
				// are ignored.
				i = Expression.scanQuote(str, i);
			} else if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' || c == ']' || c == '}') {
				depth--;
			} else if (c == sep && depth == 0) {
				list.add(str.substring(start, i));
				start = i + 1;
			}
		}
		// Unbalanced brackets outside quotes are rejected with the whole text in the message.
		if (depth != 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("Expression.illMatched") + ": " + str);
		}
		// The text after the last separator is always added, so "a," gives "a" and an empty piece,
		// which parse turns into a null child.
		list.add(str.substring(start));
		return list;
	}

	public char getType() {
		return type;
	}

	public boolean isLeaf() {
		return exp != null;
	}

	public Expression getLeafExpression() {
		if (exp == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("function.invalidParam"));
		}
		return exp;
	}

	public int getSubSize() {
		return subs == null ? 0 : subs.size();
	}

	public IParam getSub(int index) {
		return subs.get(index);
	}

	public void getAllLeafExpression(ArrayList<Expression> list) {
		if (exp != null) {
			list.add(exp);
			return;
		}
		for (IParam sub : subs) {
			if (sub == null) {
				list.add(null);
			} else {
				sub.getAllLeafExpression(list);
			}
		}
	}

	public void optimize(Context ctx) {
		if (exp != null) {
			exp.optimize(ctx);
		} else {
			for (IParam sub : subs) {
				if (sub != null) {
					sub.optimize(ctx);
				}
			}
		}
	}
}
