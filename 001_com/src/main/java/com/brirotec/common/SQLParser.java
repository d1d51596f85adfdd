package com.brirotec.common;

/** Finds and replaces the clauses of a SELECT: 0 select list, 1 from, 2 where, 3 group by, 4 having, 5 order by. */
public class SQLParser {
	private static final String[] KEYS = { "SELECT", "FROM", "WHERE", "GROUP BY", "HAVING", "ORDER BY" };
	private static final int OPT = Sentence.IGNORE_CASE | Sentence.IGNORE_QUOTE | Sentence.IGNORE_PARS | Sentence.ONLY_PHRASE;

	/** Start of the keyword of clause i, or -1. */
	private static int keyPos(String sql, int i) {
		return Sentence.indexOf(sql, KEYS[i], 0, OPT);
	}

	/** End of clause i: the start of the next clause present, or the end of sql. */
	private static int endPos(String sql, int i) {
		for (int k = i + 1; k < KEYS.length; k++) {
			int p = keyPos(sql, k);
			if (p >= 0) {
				return p;
			}
		}
		return sql.length();
	}

	/** The text of clause i without its keyword, trimmed; null when sql has no such clause. */
	public static String getClause(String sql, int i) {
		int p = sql == null ? -1 : keyPos(sql, i);
		return p < 0 ? null : sql.substring(p + KEYS[i].length(), endPos(sql, i)).trim();
	}

	/** sql with clause i set to text; a blank text removes the clause (the select list becomes *). */
	public static String modify(String sql, int i, String text) {
		if (sql == null) {
			sql = "";
		}
		boolean blank = text == null || text.trim().length() == 0;
		if (blank && i == 0) {
			text = "*";
		}
		String part = blank && i > 0 ? "" : KEYS[i] + " " + text.trim() + " ";
		int p = keyPos(sql, i);
		if (p >= 0) {
			return (sql.substring(0, p) + part + sql.substring(endPos(sql, i))).trim();
		}
		int q = sql.length();
		for (int k = i + 1; k < KEYS.length && q == sql.length(); k++) {
			if (keyPos(sql, k) >= 0) {
				q = keyPos(sql, k);
			}
		}
		String before = sql.substring(0, q).trim();
		return ((before.length() > 0 ? before + " " : "") + part + sql.substring(q)).trim();
	}
}
