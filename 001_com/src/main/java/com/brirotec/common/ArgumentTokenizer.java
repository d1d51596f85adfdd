/*
 * Cuts a string into parts at a separator character, skipping separators inside quoted text or
 * brackets, and hands the parts out one at a time from a moving position.
 */
package com.brirotec.common;

/** Splits text at a separator that is not inside quotes or brackets; empty parts are kept. */
public class ArgumentTokenizer {
	private final String s;
	private final char sep;
	private int pos;

	public ArgumentTokenizer(String s) {
		this(s, ',');
	}

	public ArgumentTokenizer(String s, char sep) {
		this.s = s == null ? "" : s;
		this.sep = sep;
		// An empty string starts past its end, so it yields no token. Any other string yields one
		// more token than it has top-level separators, so "a," gives "a" and "".
		pos = this.s.length() == 0 ? 1 : 0;
	}

	public boolean hasMoreTokens() {
		return pos <= s.length();
	}

	public boolean hasNext() {
		return hasMoreTokens();
	}

	public String nextToken() {
		int i = pos;
		for (; i < s.length(); i++) {
			char c = s.charAt(i);
			int e = -2;
			if (c == sep) {
				break;
			}
			if (c == '"' || c == '\'') {
				e = Sentence.scanQuotation(s, i);
			} else if (c == '(' || c == '[' || c == '{') {
				e = Sentence.scanBracket(s, i);
			}
			// An unclosed quote or bracket makes the token run to the end of the string; otherwise
			// the scan goes on after the index the helper returned.
			if (e == -1) {
				i = s.length() - 1;
			} else if (e >= 0) {
				i = e;
			}
		}
		String t = s.substring(pos, i);
		pos = i + 1;
		return t;
	}

	public String next() {
		return nextToken();
	}

	/**
	 * Counts by reading the remaining tokens, then puts the position back.
	 */
	public int countTokens() {
		int p = pos, n = 0;
		for (; hasMoreTokens(); n++) {
			nextToken();
		}
		pos = p;
		return n;
	}
}
