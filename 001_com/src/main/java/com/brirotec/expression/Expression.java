/*
 * Recursive-descent parser and evaluator. The constructor parses the whole source into a Node tree
 * once, and calculate, calculateCell and optimize then work on that tree. Parsing goes from
 * parseExp (right-associative =) to parseBinary (one level per LEVELS row), then parseUnary
 * (prefix and postfix), then parsePrimary and parseName for single terms. Bracketed parts,
 * sequence items and cell offsets are parsed by new Expression objects over the substring, each
 * with its own pos. The cell set decides whether names like A1 become cell references.
 */
package com.brirotec.expression;

import java.util.ArrayList;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.resources.EngineMessage;

/**
 * 表达式：解析成结点树后计算。
 * 运算符优先级从低到高：= || && (== != < <= > >=) (+ -) (* / % \) 单目(- !) 后缀(.成员 (下标))。
 * 项：数、"串"、true/false/null、变量或字段名、'名'、单元格A1、A1#、A1##、[序列]、(表达式)、
 * f@opt(参数)、#、##、#N、#A、~、?、?N、@N、@
 */
public class Expression {
	private String src;
	private ICellSet cs;
	private Context ctx;
	private Node home;
	/**
	 * Index of the next unread character; every scan method advances it.
	 */
	private int pos; // 解析位置

	public Expression(String src) {
		this(null, null, src);
	}

	public Expression(Context ctx, String src) {
		this(null, ctx, src);
	}

	public Expression(ICellSet cs, Context ctx, String src) {
		this.src = src;
		this.cs = cs;
		this.ctx = ctx;
		if (src == null || src.trim().length() == 0) {
			// An empty or blank source leaves home null, and calculate and calculateCell then
			// return null.
			return;
		}
		home = parseExp();
		skipSpace();
		// Text left over after a complete expression, e.g. the "b" in "a b", is an error rather
		// than being ignored.
		if (pos < src.length()) {
			throw error("Expression.unknownExpression", src.substring(pos));
		}
		// ctx is only needed while nested parts and function parameters are parsed; evaluation
		// takes its context as an argument.
		this.ctx = null;
	}

	public Object calculate(Context ctx) {
		return home == null ? null : home.calculate(ctx);
	}

	/** 计算出表达式引用的单元格 */
	public Object calculateCell(Context ctx) {
		return home == null ? null : home.calculateCell(ctx);
	}

	/** 表达式直接引用的单元格，否则为null */
	public INormalCell getSourceCell() {
		return home instanceof CellRef ? ((CellRef)home).getCell() : null;
	}

	public byte getExpValueType(Context ctx) {
		return home == null ? 101 : home.calcExpValueType(ctx);
	}

	public Node getHome() {
		return home;
	}

	public void optimize(Context ctx) {
		if (home != null) {
			home = home.optimize(ctx);
		}
	}

	/** 作名字用的表达式，如rmv(a)的a，返回名字本身 */
	public String getIdentifierName() {
		if (home instanceof UnknownSymbol) {
			return ((UnknownSymbol)home).getName();
		}
		// For anything else the trimmed source text is the name, e.g. " a.b " gives "a.b".
		return src == null ? null : src.trim();
	}

	public String toString() {
		return src;
	}

	/** 返回从i处的引号开始到与之匹配的引号的位置，反斜杠转义 */
	static int scanQuote(String s, int i) {
		char q = s.charAt(i);
		// A backslash skips the character after it, so an escaped quote does not end the string.
		for (int j = i + 1, len = s.length(); j < len; ++j) {
			char c = s.charAt(j);
			if (c == '\\') {
				++j;
			} else if (c == q) {
				return j;
			}
		}
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("Expression.illMatched") + ": " + s);
	}

	/** 返回与i处的左括号匹配的右括号的位置 */
	private int scanBracket(int i) {
		int depth = 0;
		// All three bracket kinds share one depth counter and quoted text is skipped. For example,
		// "(a[1]) + 2" scanned from 0 gives 5.
		for (int len = src.length(); i < len; ++i) {
			char c = src.charAt(i);
			if (c == '"' || c == '\'') {
				i = scanQuote(src, i);
			} else if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if ((c == ')' || c == ']' || c == '}') && --depth == 0) {
				return i;
			}
		}
		throw error("Expression.illMatched", ": " + src);
	}

	private RQException error(String key, String text) {
		MessageManager mm = EngineMessage.get();
		return new RQException(mm.getMessage(key) + text);
	}

	private void skipSpace() {
		while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
			pos++;
		}
	}

	/** 跳过空白后若是给定的运算符则吃掉它 */
	private boolean eat(String op) {
		skipSpace();
		if (!src.startsWith(op, pos)) {
			return false;
		}
		// 区分=与==、<与<=等
		int end = pos + op.length();
		// A one-character operator is refused when followed by =, & or |. So = does not match the
		// start of ==, < does not match the start of <=, and ! does not take the start of !=.
		if (end < src.length() && op.length() == 1 && "=<>!&|".indexOf(op.charAt(0)) != -1
				&& "=&|".indexOf(src.charAt(end)) != -1) {
			return false;
		}
		pos = end;
		return true;
	}

	private Node parseExp() {
		Node left = parseBinary(0);
		if (eat("=")) {
			// Assignment is the lowest level and right-associative: a = b = 1 parses as a = (b =
			// 1).
			return new Operator("=", left, parseExp());
		}
		return left;
	}

	/**
	 * Rows run from lowest to highest precedence. Within a row the two-character operators come
	 * first, so <= is tried before <.
	 */
	private static final String[][] LEVELS = {{"||"}, {"&&"}, {"==", "!=", "<=", ">=", "<", ">"},
		{"+", "-"}, {"*", "/", "%", "\\"}};

	private Node parseBinary(int level) {
		if (level == LEVELS.length) {
			return parseUnary();
		}
		// Operators on one level are left-associative because each match wraps the tree built so
		// far: 1 - 2 - 3 builds (1 - 2) - 3.
		Node left = parseBinary(level + 1);
		outer:
		while (true) {
			for (String op : LEVELS[level]) {
				if (eat(op)) {
					left = new Operator(op, left, parseBinary(level + 1));
					continue outer;
				}
			}
			return left;
		}
	}

	private Node parseUnary() {
		if (eat("-")) {
			// Prefix minus and ! nest, as in - - x; a unary + adds no node.
			return new Operator("-", null, parseUnary());
		}
		if (eat("!")) {
			return new Operator("!", null, parseUnary());
		}
		if (eat("+")) {
			return parseUnary();
		}
		Node node = parsePrimary();
		while (true) {
			skipSpace();
			// A dot after a number constant ends the postfix chain instead of reading a member.
			if (pos < src.length() && src.charAt(pos) == '.' &&
					!(node instanceof Constant && ((Constant)node).value instanceof Number)) {
				pos++;
				skipSpace();
				boolean isCalc = pos < src.length() && src.charAt(pos) == '('; // A.(x)
				// A name after the dot is parsed as a member, so it is looked up among member
				// functions and never read as true, false, null or a cell. A.(x) gives a ".("
				// node.
				Node member = isIdStart() ? parseName(true) : parsePrimary();
				node = new Operator(isCalc ? ".(" : ".", node, member);
			} else if (pos < src.length() && src.charAt(pos) == '(') {
				int end = scanBracket(pos);
				// The text in parentheses is re-parsed as a sequence literal. s(2) gets the single
				// item 2 as its index, while s(1,3) gets the whole [1,3] sequence node.
				Node index = new Expression(cs, ctx, "[" + src.substring(pos + 1, end) + "]").home;
				Node[] items = ((SeqNode)index).items();
				node = new Operator("(", node, items.length == 1 ? items[0] : index);
				pos = end + 1;
			} else {
				return node;
			}
		}
	}

	private boolean isIdStart() {
		// $ is excluded from names even though Java identifiers allow it.
		return pos < src.length() && (Character.isJavaIdentifierStart(src.charAt(pos)) && src.charAt(pos) != '$');
	}

	private String scanId() {
		int start = pos;
		while (pos < src.length() && Character.isJavaIdentifierPart(src.charAt(pos)) && src.charAt(pos) != '$') {
			pos++;
		}
		return src.substring(start, pos);
	}

	private String scanDigits() {
		int start = pos;
		while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
			pos++;
		}
		return src.substring(start, pos);
	}

	private Node parsePrimary() {
		skipSpace();
		if (pos >= src.length()) {
			throw error("Expression.unknownExpression", src);
		}
		char c = src.charAt(pos);
		// A number may start with a dot, as in .5, but a dot before a non-digit does not start a
		// number.
		if (Character.isDigit(c) || (c == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
			return new Constant(parseNumber());
		} else if (c == '"') {
			int end = scanQuote(src, pos);
			// Double-quoted strings are unescaped, while single-quoted text is taken raw as a
			// name, so 'a b' is a name containing a space.
			String s = unescape(src.substring(pos + 1, end));
			pos = end + 1;
			return new Constant(s);
		} else if (c == '\'') {
			int end = scanQuote(src, pos);
			String s = src.substring(pos + 1, end);
			pos = end + 1;
			return new UnknownSymbol(s);
		} else if (c == '(') {
			int end = scanBracket(pos);
			Node node = new Expression(cs, ctx, src.substring(pos + 1, end)).home;
			pos = end + 1;
			// Empty parentheses give no node and are an error.
			if (node == null) {
				throw error("Expression.unknownExpression", src);
			}
			return node;
		} else if (c == '[') {
			int end = scanBracket(pos);
			ArrayList<String> parts = ParamParser.split(src.substring(pos + 1, end), ',');
			pos = end + 1;
			// [] or blank brackets make an empty sequence. An empty item elsewhere, as in [1,,2],
			// becomes a null item.
			if (parts.size() == 1 && parts.get(0).trim().length() == 0) {
				return new SeqNode(new Node[0]);
			}
			Node[] items = new Node[parts.size()];
			for (int i = 0; i < items.length; ++i) {
				items[i] = new Expression(cs, ctx, parts.get(i)).home;
			}
			return new SeqNode(items);
		} else if (c == '#') {
			pos++;
			// After #, a second # gives the report CurrentCount node, and digits give a 1-based
			// field number (#3 is index 2). Capital letters give a column (#AB is column 28), and
			// nothing further gives the current index.
			if (eat("#")) {
				return reportNode("CurrentCount", cs);
			}
			if (pos < src.length() && Character.isDigit(src.charAt(pos))) {
				return new FieldId(Integer.parseInt(scanDigits()) - 1);
			}
			int start = pos;
			while (pos < src.length() && src.charAt(pos) >= 'A' && src.charAt(pos) <= 'Z') {
				pos++;
			}
			if (pos > start) {
				return new ColNode(colNo(src.substring(start, pos)));
			}
			return new CurrentSeq(false);
		} else if (c == '~') {
			pos++;
			return new CurrentSeq(true);
		} else if (c == '?' || (c == '@' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
			pos++;
			return new ArgNode(c + scanDigits());
		} else if (c == '@') {
			pos++;
			return new CurCell(cs);
		} else if (isIdStart()) {
			return parseName(false);
		}
		throw error("Expression.unknownExpression", src.substring(pos));
	}

	/** 报表计算用的结点(CellCount、CellSeq、CurrentCount)，按类名创建，使表达式不依赖报表引擎 */
	private static Node reportNode(String cls, Object... args) {
		// One argument selects the (ICellSet) constructor and two select the (ICellSet, String)
		// one; a null cell set still counts as one argument.
		Class<?>[] types = args.length == 1 ? new Class<?>[] {ICellSet.class} : new Class<?>[] {ICellSet.class, String.class};
		try {
			return (Node)Class.forName("com.brirotec.expression." + cls).getConstructor(types).newInstance(args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// An exception thrown by the node's constructor is rethrown unwrapped, and other
			// reflection failures become RQException.
			throw (RuntimeException)e.getCause();
		} catch (ReflectiveOperationException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	private static int colNo(String letters) {
		int col = 0;
		for (int i = 0; i < letters.length(); ++i) {
			// Base 26 with A = 1: A is 1, Z is 26, AA is 27, and AB is 1 * 26 + 2 = 28.
			col = col * 26 + letters.charAt(i) - 'A' + 1;
		}
		return col;
	}

	/** 名字、函数调用f@opt(...)或单元格 */
	private Node parseName(boolean isMember) {
		String name = scanId();
		String opt = null;
		// An option needs a letter or digit right after @, as in sum@a(x); otherwise the @ is left
		// for the caller.
		if (pos + 1 < src.length() && src.charAt(pos) == '@' && Character.isLetterOrDigit(src.charAt(pos + 1))) {
			pos++;
			opt = scanId();
		}
		skipSpace();
		// Only with a cell set do names of capital letters then digits, like B12, count as cells.
		// A cell followed by ( is not a call; the postfix loop indexes it instead.
		boolean isCell = cs != null && name.matches("[A-Z]+[0-9]+");
		if (pos < src.length() && src.charAt(pos) == '(' && !isCell) {
			Function f = FunctionLib.newFunction(name, isMember);
			if (f == null) {
				throw error("Expression.unknownFunction", name);
			}
			int end = scanBracket(pos);
			f.setOption(opt);
			f.setParameter(cs, ctx, src.substring(pos + 1, end));
			pos = end + 1;
			return f;
		}
		// An option is only allowed on a call, so x@a alone is an error.
		if (opt != null) {
			throw error("Expression.unknownExpression", name + "@" + opt);
		}
		// Member names skip the keyword and cell checks, so x.true is the member true.
		if (isMember) {
			return new UnknownSymbol(name);
		}
		if (name.equals("true")) {
			return new Constant(Boolean.TRUE);
		}
		if (name.equals("false")) {
			return new Constant(Boolean.FALSE);
		}
		if (name.equals("null")) {
			return new Constant(null);
		}
		if (isCell) {
			// B12 gives row 12 and column 2. A reference beyond the cell set's size falls through
			// and becomes a plain name.
			int row = Integer.parseInt(name.replaceAll("[A-Z]", "")), col = colNo(name.replaceAll("[0-9]", ""));
			if (row <= cs.getRowCount() && col <= cs.getColCount()) {
				// ## is tried before # so that A1## is not read as A1# followed by #.
				if (eat("##")) {
					return reportNode("CellCount", cs, name);
				}
				if (eat("#")) {
					return reportNode("CellSeq", cs, name);
				}
				Node offset = null;
				if (pos < src.length() && src.charAt(pos) == '[') { // A2[n]
					int end = scanBracket(pos);
					offset = new Expression(cs, ctx, src.substring(pos + 1, end)).home;
					pos = end + 1;
				}
				return new CellRef(cs, cs.getCell(row, col), offset);
			}
		}
		return new UnknownSymbol(name);
	}

	private Object parseNumber() {
		int start = pos;
		// Digits and dots are taken together, so 1.2.3 is read whole and then rejected by
		// Double.valueOf.
		while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
			pos++;
		}
		if (pos < src.length() && (src.charAt(pos) == 'e' || src.charAt(pos) == 'E')) {
			pos++;
			if (pos < src.length() && (src.charAt(pos) == '-' || src.charAt(pos) == '+')) {
				pos++;
			}
			scanDigits();
		}
		String s = src.substring(start, pos);
		try {
			// An L suffix forces Long even for values that fit an int. With a dot or an exponent,
			// as in 1e3L, the Long parse fails and the text is an error.
			if (pos < src.length() && (src.charAt(pos) == 'L' || src.charAt(pos) == 'l')) {
				pos++;
				return Long.valueOf(s);
			}
			if (s.indexOf('.') != -1 || s.indexOf('e') != -1 || s.indexOf('E') != -1) {
				return Double.valueOf(s);
			}
			long l = Long.parseLong(s);
			// Without suffix, dot or exponent the value becomes an Integer when it fits and a Long
			// otherwise: 12 gives Integer and 3000000000 gives Long. A value beyond the long range
			// is an error.
			return l == (int)l ? (Object)Integer.valueOf((int)l) : (Object)Long.valueOf(l);
		} catch (NumberFormatException e) {
			throw error("Expression.unknownExpression", s);
		}
	}

	private static String unescape(String s) {
		if (s.indexOf('\\') == -1) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				// \n, \t and \r become control characters, and any other escaped character stands
				// for itself, so \" gives a quote. A trailing lone backslash is kept.
				c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
