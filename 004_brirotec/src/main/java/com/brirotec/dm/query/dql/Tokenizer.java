/*
 * Splits DQL text into Tokens in one left-to-right pass. Each run of whitespace is attached to the
 * token before it, so callers such as parseFunctionsInExp can rebuild the text. Identifiers found
 * in KEYWORDS become type '\0' tokens with upper-case text. The helpers scanParen, scanComma and
 * scanKeyWord search a token array from start up to, but not including, next, and skip over nested
 * parentheses. An unmatched quote or parenthesis throws RQException.
 */
package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DQL词法分析
 */
public class Tokenizer {
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("SELECT", "DISTINCT", "TOP",
			"ON", "AS", "WHERE", "FROM", "BY", "JOIN", "LEFT", "RIGHT", "FULL", "INNER", "OUTER", "HAVING", "ORDER",
			"GROUP", "LIMIT", "OFFSET", "ALL", "NULL", "IS", "NOT", "IN", "AND", "OR", "ASC", "DESC", "LIKE",
			"BETWEEN", "UNION", "INTERSECT", "EXCEPT", "MINUS", "CASE", "WHEN", "THEN", "ELSE", "END", "WITH",
			"EXISTS"));

	private static final Set<String> GATHERS = new HashSet<String>(Arrays.asList("SUM", "COUNT", "AVG", "MAX",
			"MIN"));

	// SQL函数名到引擎函数名
	private static final Map<String, String> FUNCTIONS = new HashMap<String, String>();
	static {
		// Pairs of SQL name, then engine name. Lookups upper-case the key, so the SQL names here
		// must stay upper case.
		String[] fs = { "SUBSTRING", "mid", "SUBSTR", "mid", "LENGTH", "len", "LEN", "len", "UCASE", "upper",
				"LCASE", "lower", "CONCAT", "concat", "NOW", "now", "CHARINDEX", "pos", "ABS", "abs", "ROUND", "round" };
		for (int i = 0; i < fs.length; i += 2) {
			FUNCTIONS.put(fs[i], fs[i + 1]);
		}
	}

	static boolean isKeyWord(String s) {
		return KEYWORDS.contains(s.toUpperCase());
	}

	public static boolean isIdentifierStart(char c) {
		return Character.isJavaIdentifierStart(c);
	}

	public static boolean isIdentifierPart(char c) {
		// Excludes the NUL char, which Character.isJavaIdentifierPart accepts as an ignorable
		// character.
		return Character.isJavaIdentifierPart(c) && c != 0;
	}

	public static boolean isGatherFunction(String name) {
		return name != null && GATHERS.contains(name.toUpperCase());
	}

	/** SQL函数名转为引擎函数名，不认识的转为小写 */
	public static String parseFunction(String name) {
		String f = FUNCTIONS.get(name.toUpperCase());
		// Example: "Substr" maps to "mid", while an unknown "Foo" becomes "foo".
		return f != null ? f : name.toLowerCase();
	}

	/** 转换表达式中所有函数调用的函数名 */
	public static String parseFunctionsInExp(String exp) {
		if (exp == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		Token[] tokens = parse(exp);
		for (int i = 0; i < tokens.length; i++) {
			Token t = tokens[i];
			// An identifier followed by a '(' token counts as a call, even when spaces come
			// between them.
			if (t.getType() == '\1' && i + 1 < tokens.length && tokens[i + 1].getType() == '(') {
				sb.append(parseFunction(t.getOriginString()));
			} else {
				sb.append(t.getOriginString());
			}
			// Trailing spaces keep the original layout between tokens.
			sb.append(t.getSpaces());
		}
		return sb.toString();
	}

	public static Token[] parse(String text) {
		List<Token> list = new ArrayList<Token>();
		int len = text.length();
		int i = 0;
		while (i < len) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				int s = i;
				while (i < len && Character.isWhitespace(text.charAt(i))) {
					i++;
				}
				// Whitespace before the first token has no owner and is dropped.
				if (!list.isEmpty()) {
					list.get(list.size() - 1).setSpaces(text.substring(s, i));
				}
				continue;
			}
			int s = i;
			char type;
			// Single quotes give a string token that includes its quotes. Double quotes give a
			// quoted identifier, which never becomes a keyword because the quotes are part of its
			// text.
			if (c == '\'') {
				i = scanQuote(text, i, '\'');
				type = '\3';
			} else if (c == '"') {
				i = scanQuote(text, i, '"');
				type = '\1';
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < len && Character.isDigit(text.charAt(i + 1))
					&& (list.isEmpty() || list.get(list.size() - 1).getType() != '\1'))) {
				// Reached for a digit, or for '.' followed by a digit when the previous token is
				// not an identifier. So in T.1 the '.' stays an operator and 1 is a number.
				i++;
				// Letters and dots stay in the number, and '+' or '-' only directly after E or e.
				// So 1.5E-3 is one token, while 1-3 is three.
				while (i < len && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.'
						|| ((text.charAt(i) == '+' || text.charAt(i) == '-')
								&& Character.toUpperCase(text.charAt(i - 1)) == 'E'))) {
					i++;
				}
				type = '\2';
			} else if (isIdentifierStart(c)) {
				while (i < len && isIdentifierPart(text.charAt(i))) {
					i++;
				}
				type = '\1';
			} else if (c == '?' || c == '#' || c == '@') {
				i++;
				while (i < len && (c == '?' ? Character.isDigit(text.charAt(i)) : isIdentifierPart(text.charAt(i)))) {
					i++;
				}
				type = c;
			} else {
				// Any other char is a one-char token whose type is that char, so <= becomes two
				// tokens.
				i++;
				type = c;
			}
			String orig = text.substring(s, i);
			// The keyword check ignores case, and the original spelling stays in origin.
			if (type == '\1' && isKeyWord(orig)) {
				list.add(new Token('\0', orig.toUpperCase(), s, orig));
			} else {
				list.add(new Token(type, orig, s, orig));
			}
		}
		return list.toArray(new Token[list.size()]);
	}

	private static int scanQuote(String text, int i, char q) {
		int len = text.length();
		// Starts after the opening quote and returns the index just past the closing one. A
		// doubled quote is an escaped quote, so 'it''s' ends after the last quote.
		for (i++; i < len; i++) {
			if (text.charAt(i) == q) {
				if (i + 1 < len && text.charAt(i + 1) == q) {
					i++; // 两个引号代表一个
				} else {
					return i + 1;
				}
			}
		}
		throw new RQException("引号不匹配:" + text);
	}

	/** start处为左括号，返回与之匹配的右括号的位置 */
	public static int scanParen(Token[] tokens, int start, int next) {
		// Returns the ')' that brings the depth back to zero. For ( a ( b ) ) starting at the
		// first '(', that is the last token.
		int deep = 0;
		for (int i = start; i < next; i++) {
			char t = tokens[i].getType();
			if (t == '(') {
				deep++;
			} else if (t == ')') {
				if (--deep == 0) {
					return i;
				}
			}
		}
		throw new RQException("括号不匹配");
	}

	/** 返回括号外的第一个逗号的位置，没有返回-1 */
	public static int scanComma(Token[] tokens, int start, int next) {
		for (int i = start; i < next; i++) {
			char t = tokens[i].getType();
			if (t == '(') {
				// Jumps to the matching ')', so the comma in f(a,b) is skipped; the loop's ++ then
				// moves past it.
				i = scanParen(tokens, i, next);
			} else if (t == ',') {
				return i;
			}
		}
		return -1;
	}

	/** 返回括号外的第一个指定关键字的位置，没有返回-1 */
	public static int scanKeyWord(String kw, Token[] tokens, int start, int next) {
		for (int i = start; i < next; i++) {
			if (tokens[i].getType() == '(') {
				// Keywords inside parentheses, such as a subquery's FROM, are skipped the same
				// way.
				i = scanParen(tokens, i, next);
			} else if (tokens[i].isKeyWord(kw)) {
				return i;
			}
		}
		return -1;
	}
}
