/*
 * Runs a SQL query entirely in memory: query splits the token range at top-level set operators,
 * evaluates each part with select and folds the parts left to right with combine. select locates
 * the clauses after FROM, loads the source, then applies WHERE, the column list, grouping with
 * HAVING, DISTINCT, ORDER BY and LIMIT/OFFSET in that order. SQL expressions become engine
 * expression strings in translate and are evaluated per record in calc. paramSeq numbers bare
 * placeholders across the whole statement; subqueries share the parameters and WITH tables and
 * hand paramSeq back.
 */
package com.brirotec.dm.query;

import com.brirotec.common.RQException;
import com.brirotec.dm.ComputeStack;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.FileCursor;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.MemoryCursor;
import com.brirotec.expression.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQL查询：SELECT [DISTINCT] [TOP n] 列 FROM 源 [别名] [WHERE] [GROUP BY] [HAVING] [ORDER BY] [LIMIT n] [OFFSET m]，
 * 可用UNION [ALL]、INTERSECT、EXCEPT(MINUS)连接。源为WITH表、(子查询)或文本文件(首行为列名，.csv以逗号分隔)。
 * 数据在内存中计算，表达式由引擎计算
 */
public class SimpleUnion {
	private static final String[] GATHERS = { "SUM", "COUNT", "AVG", "MAX", "MIN" };
	private Context ctx;
	private List<Object> params;
	/**
	 * Counts bare '?' placeholders in the order translate meets them; "?n" uses n directly and
	 * leaves the counter alone.
	 */
	private int paramSeq = 0;
	/**
	 * source matches these keys ignoring case; when several match, the last in iteration order
	 * wins.
	 */
	private Map<String, Object> withTableMap = new LinkedHashMap<String, Object>();
	private DataStruct dataStruct;

	public SimpleUnion(Context ctx) {
		this.ctx = ctx;
	}

	public void setDQLParameters(List<Object> params) {
		this.params = params;
	}

	public void setWithTableMap(Map<String, Object> tableMap) {
		if (tableMap != null) {
			withTableMap.putAll(tableMap);
		}
	}

	public DataStruct getDataStruct() {
		return dataStruct;
	}

	/**
	 * Parts fold left to right, so A UNION B EXCEPT C is (A UNION B) EXCEPT C; the cursor's
	 * structure is the first part's, since combine keeps the left structure.
	 */
	public ICursor query(Token[] tokens, int start, int next) {
		Table result = null;
		String op = null;
		while (true) {
			int end = next;
			for (int i = start; i < next; i++) {
				if (tokens[i].getType() == '(') {
					// Jumping to the matching parenthesis keeps operators inside a subquery from
					// splitting this query.
					i = Tokenizer.scanParen(tokens, i, next);
				} else if (tokens[i].isKeyWord("UNION") || tokens[i].isKeyWord("INTERSECT")
						|| tokens[i].isKeyWord("EXCEPT") || tokens[i].isKeyWord("MINUS")) {
					end = i;
					break;
				}
			}
			Table t = select(tokens, start, end);
			result = op == null ? t : combine(result, t, op);
			if (end == next) {
				break;
			}
			op = tokens[end].getString();
			start = end + 1;
			// ALL is appended to the operator text, which combine tests with endsWith.
			if (start < next && tokens[start].isKeyWord("ALL")) {
				op += " ALL";
				start++;
			}
		}
		dataStruct = result.dataStruct();
		return new MemoryCursor(result);
	}

	/**
	 * List equality compares field values one by one, so equal rows give equal set keys.
	 */
	private static List<Object> key(Record r) {
		return Arrays.asList(r.getFieldValues());
	}

	/**
	 * Only the column counts must agree. Without ALL one seen set spans both inputs: with a = 1,
	 * 1, 2 and b = 2, 3, UNION gives 1, 2, 3, UNION ALL gives 1, 1, 2, 2, 3, INTERSECT gives 2 and
	 * EXCEPT gives 1.
	 */
	private static Table combine(Table a, Table b, String op) {
		if (a.dataStruct().getFieldCount() != b.dataStruct().getFieldCount()) {
			throw new RQException(op + "的两个查询列数不同");
		}
		Set<List<Object>> bKeys = new LinkedHashSet<List<Object>>();
		for (int i = 1; i <= b.length(); i++) {
			bKeys.add(key(b.getRecord(i)));
		}
		Table res = new Table(a.dataStruct());
		Set<List<Object>> seen = new LinkedHashSet<List<Object>>();
		boolean all = op.endsWith("ALL");
		for (int i = 1; i <= a.length(); i++) {
			List<Object> k = key(a.getRecord(i));
			boolean inB = bKeys.contains(k);
			// Apart from UNION, INTERSECT keeps a row of a found in b, and EXCEPT or MINUS keeps
			// one not found.
			if (op.startsWith("UNION") || (op.startsWith("INTERSECT") == inB)) {
				if (all || seen.add(k)) {
					res.newLast(k.toArray());
				}
			}
		}
		if (op.startsWith("UNION")) {
			for (int i = 1; i <= b.length(); i++) {
				List<Object> k = key(b.getRecord(i));
				if (all || seen.add(k)) {
					res.newLast(k.toArray());
				}
			}
		}
		return res;
	}

	// 关键字的位置，括号内的不算；没有返回-1
	private static int find(Token[] tokens, int start, int next, String kw) {
		return Tokenizer.scanKeyWord(kw, tokens, start, next);
	}

	/**
	 * Gives the smallest position above zero, or def: first(20, -1, 12, 7) is 7, so a missing
	 * clause (-1) never ends another.
	 */
	private static int first(int def, int... ps) {
		int r = def;
		for (int p : ps) {
			if (p > 0 && p < r) {
				r = p;
			}
		}
		return r;
	}

	private Table select(Token[] tokens, int start, int next) {
		// Only a range wholly inside one pair of parentheses is a subquery; scanParen gives the
		// index of the matching close.
		if (tokens[start].getType() == '(' && Tokenizer.scanParen(tokens, start, next) == next - 1) {
			return subResult(tokens, start + 1, next - 1);
		}
		if (!tokens[start].isKeyWord("SELECT")) {
			throw new RQException("SQL语句须以SELECT开头");
		}
		int p = start + 1;
		boolean distinct = false;
		int limit = -1, offset = 0;
		if (p < next && tokens[p].isKeyWord("DISTINCT")) {
			distinct = true;
			p++;
		}
		// TOP n sets the limit; a LIMIT clause later overrides it.
		if (p + 1 < next && tokens[p].isKeyWord("TOP")) {
			limit = Integer.parseInt(tokens[p + 1].getString());
			p += 2;
		}
		int fromPos = find(tokens, p, next, "FROM");
		if (fromPos < 0) {
			throw new RQException("SQL语句缺少FROM");
		}
		int wherePos = find(tokens, fromPos, next, "WHERE");
		int groupPos = find(tokens, fromPos, next, "GROUP");
		int havingPos = find(tokens, fromPos, next, "HAVING");
		int orderPos = find(tokens, fromPos, next, "ORDER");
		int limitPos = find(tokens, fromPos, next, "LIMIT");
		int offsetPos = find(tokens, fromPos, next, "OFFSET");

		// 源
		int fromEnd = first(next, wherePos, groupPos, havingPos, orderPos, limitPos, offsetPos);
		// The source runs to the first clause after FROM; any extra token makes the last token
		// before that point the alias.
		String alias = null;
		Table src;
		if (tokens[fromPos + 1].getType() == '(') {
			int close = Tokenizer.scanParen(tokens, fromPos + 1, fromEnd);
			src = subResult(tokens, fromPos + 2, close);
			if (close + 1 < fromEnd) {
				alias = tokens[fromEnd - 1].getString();
			}
		} else {
			// Quotes are removed so a file path can be written as a quoted name.
			src = source(unquote(tokens[fromPos + 1].getOriginString()));
			if (fromPos + 2 < fromEnd) {
				alias = tokens[fromEnd - 1].getString();
			}
		}
		String[] srcNames = src.dataStruct().getFieldNames();

		// WHERE
		if (wherePos > 0) {
			// The condition ends at the first later clause; only a Boolean true keeps a row, so
			// null or any other result drops it.
			Expression filter = new Expression(translate(tokens, wherePos + 1, first(next, groupPos, havingPos, orderPos,
					limitPos, offsetPos), alias, null));
			Table t = new Table(src.dataStruct());
			Object[][] vals = calc(src, new Expression[] { filter });
			for (int i = 0; i < vals.length; i++) {
				if (Boolean.TRUE.equals(vals[i][0])) {
					t.add(src.getRecord(i + 1));
				}
			}
			src = t;
		}

		// 列
		List<String> names = new ArrayList<String>();
		// Each comma-separated item up to FROM becomes one column; an int[] holds its expression's
		// token range, and null marks a source field copied by *.
		List<int[]> items = new ArrayList<int[]>();
		for (int s = p; s < fromPos;) {
			int comma = Tokenizer.scanComma(tokens, s, fromPos);
			int e = comma < 0 ? fromPos : comma;
			if (e - s == 1 && tokens[s].equals("*")) {
				for (String n : srcNames) {
					names.add(n);
					items.add(null);
				}
			} else {
				int expEnd = e;
				String name = null;
				char before = e - s > 1 ? tokens[e - 2].getType() : '.';
				// If the item ends with a '\1' token preceded by one of the listed token types,
				// that token is the column name and the expression ends before it, or before AS
				// when AS precedes it; a one-token item sets before to '.', so it is never read as
				// a name.
				if (tokens[e - 1].getType() == '\1' && (before == '\0' || before == ')' || before == '\1' ||
						before == '\2' || before == '\3')) {
					name = tokens[e - 1].getOriginString();
					expEnd = tokens[e - 2].isKeyWord("AS") ? e - 2 : e - 1;
				}
				if (name == null) {
					StringBuilder sb = new StringBuilder();
					for (int i = s; i < e; i++) {
						sb.append(tokens[i].getOriginString());
					}
					// An unnamed item is named by its text joined without spaces, except a
					// three-token dotted name: a.price is named price, price*2 stays price*2.
					name = e - s == 3 && tokens[s + 1].getType() == '.' ? tokens[s + 2].getOriginString() : sb.toString();
				}
				names.add(name);
				items.add(new int[] { s, expEnd });
			}
			s = e + 1;
		}

		// 分组
		List<String> gathers = new ArrayList<String>();
		// Each * item takes the next source field name in turn; translating the other items writes
		// aggregates as _a1, _a2... and records them in gathers.
		List<String> colExps = new ArrayList<String>();
		for (int k = 0, f = 0; k < items.size(); k++) {
			int[] it = items.get(k);
			colExps.add(it == null ? srcNames[f++] : translate(tokens, it[0], it[1], alias, gathers));
		}
		// HAVING shares gathers with the column list, so the same aggregate gets the same _a name
		// in both.
		String havingExp = havingPos > 0 ? translate(tokens, havingPos + 1, first(next, orderPos, limitPos, offsetPos),
				alias, gathers) : null;
		Table res;
		// Aggregates without GROUP BY make one group over all rows.
		if (groupPos > 0 || !gathers.isEmpty()) {
			List<String> groupExps = new ArrayList<String>();
			if (groupPos > 0) {
				// groupPos + 2 steps over GROUP and BY.
				int s = groupPos + 2, e = first(next, havingPos, orderPos, limitPos, offsetPos);
				while (s < e) {
					int comma = Tokenizer.scanComma(tokens, s, e);
					int ge = comma < 0 ? e : comma;
					groupExps.add(translate(tokens, s, ge, alias, null));
					s = ge + 1;
				}
			}
			// After grouping, the source's columns are _g1... and _a1..., so HAVING and the column
			// expressions go through rename to refer to them.
			src = group(src, groupExps, gathers);
			if (havingExp != null) {
				Table t = new Table(src.dataStruct());
				Object[][] vals = calc(src, new Expression[] { new Expression(rename(havingExp, groupExps)) });
				for (int i = 0; i < vals.length; i++) {
					if (Boolean.TRUE.equals(vals[i][0])) {
						t.add(src.getRecord(i + 1));
					}
				}
				src = t;
			}
			for (int k = 0; k < colExps.size(); k++) {
				colExps.set(k, rename(colExps.get(k), groupExps));
			}
		}
		Expression[] exps = new Expression[colExps.size()];
		for (int k = 0; k < exps.length; k++) {
			exps[k] = new Expression(colExps.get(k));
		}
		res = new Table(names.toArray(new String[names.size()]));
		Set<List<Object>> seen = new LinkedHashSet<List<Object>>();
		for (Object[] vals : calc(src, exps)) {
			// DISTINCT keeps the first row for each list of values.
			if (!distinct || seen.add(Arrays.asList(vals))) {
				res.newLast(vals);
			}
		}

		// ORDER BY，可用列名、列号或表达式，DESC降序
		if (orderPos > 0) {
			// orderPos + 2 steps over ORDER and BY. Keys are evaluated on the result table, so
			// they refer to output columns; a lone token of type '\2' becomes "#" plus its text.
			int s = orderPos + 2, e = first(next, limitPos, offsetPos);
			List<Expression> ordExps = new ArrayList<Expression>();
			final List<Boolean> desc = new ArrayList<Boolean>();
			while (s < e) {
				int comma = Tokenizer.scanComma(tokens, s, e);
				int oe = comma < 0 ? e : comma;
				boolean d = tokens[oe - 1].isKeyWord("DESC");
				int end = d || tokens[oe - 1].isKeyWord("ASC") ? oe - 1 : oe;
				String exp = end - s == 1 && tokens[s].getType() == '\2' ? "#" + tokens[s].getString()
						: translate(tokens, s, end, alias, null);
				ordExps.add(new Expression(exp));
				desc.add(d);
				s = oe + 1;
			}
			final Object[][] keys = calc(res, ordExps.toArray(new Expression[ordExps.size()]));
			Integer[] idx = new Integer[keys.length];
			for (int i = 0; i < idx.length; i++) {
				idx[i] = i;
			}
			// Sorting indexes lets one key evaluation serve every comparison; Arrays.sort on
			// objects is stable, so ties keep their order.
			Arrays.sort(idx, (x, y) -> {
				for (int c = 0; c < desc.size(); c++) {
					int cmp = compare(keys[x][c], keys[y][c]);
					if (cmp != 0) {
						return desc.get(c) ? -cmp : cmp;
					}
				}
				return 0;
			});
			Table t = new Table(res.dataStruct());
			for (Integer i : idx) {
				t.add(res.getRecord(i + 1));
			}
			res = t;
		}

		// LIMIT/OFFSET
		if (limitPos > 0 && !tokens[limitPos + 1].isKeyWord("ALL")) {
			// LIMIT ALL sets no limit and leaves any TOP value in place.
			limit = Integer.parseInt(tokens[limitPos + 1].getString());
		}
		if (offsetPos > 0) {
			offset = Integer.parseInt(tokens[offsetPos + 1].getString());
		}
		if (offset > 0 || limit >= 0) {
			Table t = new Table(res.dataStruct());
			// Rows offset+1 to offset+limit are kept: OFFSET 2 LIMIT 3 over 10 rows keeps rows 3
			// to 5; an offset past the end gives an empty table.
			for (int i = offset + 1; i <= res.length() && (limit < 0 || i <= offset + limit); i++) {
				t.add(res.getRecord(i));
			}
			res = t;
		}
		return res;
	}

	/**
	 * The subquery shares the same parameter list and WITH map, and its paramSeq is copied back so
	 * later bare placeholders keep counting after it.
	 */
	private Table subResult(Token[] tokens, int start, int next) {
		SimpleUnion sub = new SimpleUnion(ctx);
		sub.params = params;
		sub.withTableMap = withTableMap;
		sub.paramSeq = paramSeq;
		ICursor cs = sub.query(tokens, start, next);
		paramSeq = sub.paramSeq;
		return cs.fetch();
	}

	private static String unquote(String s) {
		// Removes only a matching pair of outer quotes: 'a' becomes a, while 'a" stays as it is.
		if (s.length() > 1 && (s.startsWith("\"") || s.startsWith("'")) && s.charAt(s.length() - 1) == s.charAt(0)) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	// WITH表或文本文件
	private Table source(String name) {
		// A cursor is fetched whole; a Sequence that is not a Table is copied into a new Table
		// with its structure.
		Object o = null;
		for (Map.Entry<String, Object> e : withTableMap.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				o = e.getValue();
			}
		}
		if (o instanceof ICursor) {
			return ((ICursor) o).fetch();
		}
		if (o instanceof Sequence) {
			Sequence seq = (Sequence) o;
			if (seq instanceof Table) {
				return (Table) seq;
			}
			Table t = new Table(seq.dataStruct());
			t.addAll(seq);
			return t;
		}
		FileObject fo = new FileObject(name, null, "s", ctx);
		if (!fo.isExists()) {
			throw new RQException("未知的表或文件:" + name);
		}
		// An empty file gives a table with no fields instead of null.
		Table t = new FileCursor(fo, 0, -1, null, name.toLowerCase().endsWith(".csv") ? "tc" : "t", ctx).fetch();
		return t == null ? new Table(new String[0]) : t;
	}

	// 按记录计算表达式
	private Object[][] calc(Table t, Expression[] exps) {
		Object[][] vals = new Object[t.length()][exps.length];
		ComputeStack stack = ctx.getComputeStack();
		Sequence.Current current = t.new Current();
		// The pushed Current lets field names in the expressions resolve against record i; finally
		// pops it even when an expression fails.
		stack.push(current);
		try {
			for (int i = 1; i <= t.length(); i++) {
				current.setCurrent(i);
				for (int c = 0; c < exps.length; c++) {
					// A null expression copies field c by position instead.
					vals[i - 1][c] = exps[c] == null ? t.getRecord(i).getFieldValue(c) : exps[c].calculate(ctx);
				}
			}
		} finally {
			stack.pop();
		}
		return vals;
	}

	// 分组表的列为分组表达式(名为_g1...)和聚合(名为_a1...)
	private Table group(Table src, List<String> groupExps, List<String> gathers) {
		// One calc computes each row's group key and aggregate arguments; groups keep first-seen
		// order. COUNT(*) or an empty argument becomes the constant 1 so every row counts, and a
		// null argument is neither counted nor folded in.
		int g = groupExps.size();
		Expression[] exps = new Expression[g + gathers.size()];
		String[] names = new String[exps.length];
		for (int i = 0; i < g; i++) {
			exps[i] = new Expression(groupExps.get(i));
			names[i] = "_g" + (i + 1);
		}
		for (int i = 0; i < gathers.size(); i++) {
			String ga = gathers.get(i);
			String arg = ga.substring(ga.indexOf('(') + 1, ga.length() - 1).trim();
			exps[g + i] = arg.equals("*") || arg.isEmpty() ? new Expression("1") : new Expression(arg);
			names[g + i] = "_a" + (i + 1);
		}
		Object[][] vals = calc(src, exps);
		Map<List<Object>, Object[]> groups = new LinkedHashMap<List<Object>, Object[]>();
		Map<List<Object>, long[]> counts = new LinkedHashMap<List<Object>, long[]>();
		for (Object[] row : vals) {
			List<Object> k = Arrays.asList(Arrays.copyOf(row, g));
			Object[] acc = groups.get(k);
			if (acc == null) {
				// The key values are copied in and the aggregate slots cleared before the first
				// row is folded in.
				acc = Arrays.copyOf(row, exps.length);
				Arrays.fill(acc, g, acc.length, null);
				groups.put(k, acc);
				counts.put(k, new long[gathers.size()]);
			}
			long[] cnt = counts.get(k);
			for (int i = 0; i < gathers.size(); i++) {
				Object v = exps[g + i] == null ? Integer.valueOf(1) : row[g + i];
				if (v == null) {
					continue;
				}
				cnt[i]++;
				String f = gathers.get(i).substring(0, gathers.get(i).indexOf('(')).trim().toUpperCase();
				Object a = acc[g + i];
				if (f.equals("SUM") || f.equals("AVG")) {
					acc[g + i] = a == null ? v : add(a, v);
				} else if (f.equals("MAX")) {
					acc[g + i] = a == null || compare(v, a) > 0 ? v : a;
				} else if (f.equals("MIN")) {
					acc[g + i] = a == null || compare(v, a) < 0 ? v : a;
				}
			}
		}
		// With no GROUP BY and no rows there is still one row: aggregates are null and COUNT is 0.
		if (g == 0 && groups.isEmpty()) {
			groups.put(new ArrayList<Object>(), new Object[exps.length]);
			counts.put(new ArrayList<Object>(), new long[gathers.size()]);
		}
		Table t = new Table(names);
		for (Map.Entry<List<Object>, Object[]> e : groups.entrySet()) {
			Object[] acc = e.getValue();
			long[] cnt = counts.get(e.getKey());
			for (int i = 0; i < gathers.size(); i++) {
				String f = gathers.get(i).substring(0, gathers.get(i).indexOf('(')).trim().toUpperCase();
				if (f.equals("COUNT")) {
					// COUNT takes the non-null count; AVG divides the sum by it as a double, so 2,
					// null and 4 give 6 / 2 = 3.0.
					acc[g + i] = cnt[i];
				} else if (f.equals("AVG")) {
					acc[g + i] = acc[g + i] == null ? null : ((Number) acc[g + i]).doubleValue() / cnt[i];
				}
			}
			t.newLast(acc);
		}
		return t;
	}

	/**
	 * Two integral values add as long, e.g. 2 and 3L give 5L; any other Number pair adds as
	 * double.
	 */
	private static Object add(Object a, Object b) {
		if ((a instanceof Integer || a instanceof Long) && (b instanceof Integer || b instanceof Long)) {
			return ((Number) a).longValue() + ((Number) b).longValue();
		}
		return ((Number) a).doubleValue() + ((Number) b).doubleValue();
	}

	/**
	 * null orders before everything; numbers compare by double value, so Integer 2 equals Long 2;
	 * other values must be Comparable to each other.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return ((Comparable) a).compareTo(b);
	}

	// 分组后的表达式：分组表达式换为_gi，聚合已换为_ai
	private static String rename(String exp, List<String> groupExps) {
		// A whole expression equal to a group expression, ignoring outer spaces, becomes its _g
		// name at once; otherwise the mapping goes to ExpressionTranslator.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < groupExps.size(); i++) {
			map.put(groupExps.get(i), "_g" + (i + 1));
		}
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (exp.trim().equals(e.getKey().trim())) {
				return e.getValue();
			}
		}
		return com.brirotec.dm.query.utils.ExpressionTranslator.translateExp(exp, map);
	}

	/**
	 * SQL表达式转为引擎表达式：=、<>、AND/OR/NOT、IS [NOT] NULL、IN、BETWEEN、LIKE、串常数、参数；
	 * 去掉表别名；gathers不为空时聚合函数换为_ai并记入gathers
	 */
	private String translate(Token[] tokens, int start, int next, String alias, List<String> gathers) {
		// Tokens are copied one by one, with SQL operators, literals and placeholders rewritten as
		// they are met.
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < next; i++) {
			Token t = tokens[i];
			char type = t.getType();
			String s = t.getOriginString();
			// The alias and its dot are dropped together, so x.price becomes price when x is the
			// alias.
			if (type == '\1' && i + 1 < next && tokens[i + 1].getType() == '.' && alias != null
					&& s.equalsIgnoreCase(alias)) {
				i++;
				continue;
			} else if (type == '\1' && i + 1 < next && tokens[i + 1].getType() == '(') {
				int close = Tokenizer.scanParen(tokens, i + 1, next);
				// The argument is translated with gathers null, so an aggregate inside an
				// aggregate is not collected; each distinct text such as SUM(price) is added once
				// and written as _a plus its 1-based place.
				boolean gather = gathers != null && Arrays.asList(GATHERS).contains(s.toUpperCase());
				String arg = translate(tokens, i + 2, close, alias, gather ? null : gathers);
				if (gather) {
					String ga = s.toUpperCase() + "(" + arg + ")";
					if (!gathers.contains(ga)) {
						gathers.add(ga);
					}
					sb.append("_a").append(gathers.indexOf(ga) + 1);
				} else {
					sb.append(Tokenizer.parseFunction(s)).append('(').append(arg).append(')');
				}
				i = close;
			} else if (type == '\3') {
				// Single-quoted SQL text becomes a double-quoted string: 'it''s' becomes "it's",
				// and inner double quotes are escaped.
				sb.append('"').append(s.substring(1, s.length() - 1).replace("''", "'").replace("\"", "\\\"")).append('"');
			} else if (type == '\1') {
				sb.append(unquote(s));
			} else if (type == '?') {
				// Parameters are numbered from 1, and each value is written into the expression as
				// a literal.
				int n = s.length() > 1 ? Integer.parseInt(s.substring(1)) : ++paramSeq;
				if (params == null || n > params.size()) {
					throw new RQException("参数占位符索引值超出参数列表大小");
				}
				sb.append(literal(params.get(n - 1)));
			} else if (t.isKeyWord("AND")) {
				sb.append("&&");
			} else if (t.isKeyWord("OR")) {
				sb.append("||");
			} else if (t.isKeyWord("NOT")) {
				sb.append("!");
			} else if (t.isKeyWord("NULL")) {
				sb.append("null");
			} else if (t.isKeyWord("IS")) {
				// x IS NULL becomes x == null and x IS NOT NULL becomes x != null.
				boolean not = i + 1 < next && tokens[i + 1].isKeyWord("NOT");
				sb.append(not ? "!=" : "==");
				if (not) {
					i++;
				}
			} else if (t.isKeyWord("IN") || t.isKeyWord("BETWEEN") || t.isKeyWord("LIKE")) {
				// 左边是上一个操作数
				boolean neg = i > start && tokens[i - 1].isKeyWord("NOT");
				// A NOT just before the keyword has already written "!", which is cut off here and
				// put back in front of the whole test.
				if (neg) {
					sb.setLength(sb.lastIndexOf("!"));
				}
				int l = operandStart(sb);
				String left = sb.substring(l);
				sb.setLength(l);
				if (neg) {
					sb.append('!');
				}
				if (t.isKeyWord("IN")) {
					// x IN (1, 2) becomes (false||x==1||x==2); the leading false makes an empty
					// list false.
					int close = Tokenizer.scanParen(tokens, i + 1, next);
					sb.append("(false");
					for (int s1 = i + 2; s1 < close;) {
						int c = Tokenizer.scanComma(tokens, s1, close);
						int e = c < 0 ? close : c;
						sb.append("||").append(left).append("==").append(translate(tokens, s1, e, alias, gathers));
						s1 = e + 1;
					}
					sb.append(')');
					i = close;
				} else if (t.isKeyWord("BETWEEN")) {
					int and = Tokenizer.scanKeyWord("AND", tokens, i + 1, next);
					int hi = and + 1;
					// The upper bound stops at the next top-level AND, OR, ')' or ','; x BETWEEN 1
					// AND 5 becomes (x>=1&&x<=5).
					while (hi < next && !tokens[hi].isKeyWord("AND") && !tokens[hi].isKeyWord("OR")
							&& tokens[hi].getType() != ')' && tokens[hi].getType() != ',') {
						hi = tokens[hi].getType() == '(' ? Tokenizer.scanParen(tokens, hi, next) + 1 : hi + 1;
					}
					sb.append('(').append(left).append(">=").append(translate(tokens, i + 1, and, alias, gathers))
							.append("&&").append(left).append("<=").append(translate(tokens, and + 1, hi, alias,
									gathers)).append(')');
					i = hi - 1;
				} else {
					// The pattern is one token, with % and _ turned into * and ?: x LIKE 'a%'
					// becomes like(x,"a*").
					sb.append("like(").append(left).append(',').append(translate(tokens, i + 1, i + 2, alias, gathers)
							.replace('%', '*').replace('_', '?')).append(')');
					i++;
				}
			} else if (s.equals("=")) {
				// When the previous token left no space, <, > or ! before it make <=, >= or !=;
				// otherwise = becomes ==.
				char last = sb.length() > 0 ? sb.charAt(sb.length() - 1) : 0;
				sb.append(last == '<' || last == '>' || last == '!' ? "=" : "==");
			} else if (s.equals(">") && sb.length() > 0 && sb.charAt(sb.length() - 1) == '<') {
				// <> is written as !=.
				sb.setCharAt(sb.length() - 1, '!');
				sb.append('=');
			} else {
				sb.append(s);
			}
			// One space stands for any whitespace that followed the token in the source.
			sb.append(t.getSpaces().isEmpty() ? "" : " ");
		}
		return sb.toString().trim();
	}

	// 表达式串末尾一个操作数的开始位置
	private static int operandStart(StringBuilder sb) {
		// Walks back over balanced parentheses to the first top-level space or operator: for
		// "a==1&&f(x, y)" it returns the index of f.
		int i = sb.length();
		while (i > 0 && sb.charAt(i - 1) == ' ') {
			i--;
		}
		int deep = 0;
		while (i > 0) {
			char c = sb.charAt(i - 1);
			if (c == ')') {
				deep++;
			} else if (c == '(') {
				deep--;
			} else if (deep == 0 && (c == ' ' || "=<>!&|+-*/,".indexOf(c) >= 0)) {
				break;
			}
			i--;
		}
		return i;
	}

	/**
	 * Strings are double-quoted with inner quotes escaped; java.sql.Date prints as yyyy-MM-dd and
	 * Timestamp is formatted with milliseconds, each wrapped in a parse call with its pattern;
	 * anything else uses toString.
	 */
	private static String literal(Object o) {
		if (o == null) {
			return "null";
		}
		if (o instanceof String) {
			return "\"" + o.toString().replace("\"", "\\\"") + "\"";
		}
		if (o instanceof java.sql.Date) {
			return "date(\"" + o + "\",\"yyyy-MM-dd\")";
		}
		if (o instanceof java.sql.Timestamp) {
			return "datetime(\"" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(o)
					+ "\",\"yyyy-MM-dd HH:mm:ss.SSS\")";
		}
		return o.toString();
	}
}
