/*
 * Turns text into the body of a quoted string constant and back. add puts a backslash before
 * special characters, remove undoes that, and the quote methods also add or strip the surrounding
 * quotes.
 */
package com.brirotec.common;

/** Backslash escapes of string constants in expressions. */
public class Escape {
	/** Escapes backslash, quotes and the control characters tab, CR and LF. */
	public static String add(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': case '"': case '\'': sb.append('\\').append(c); break;
			case '\t': sb.append("\\t"); break;
			case '\r': sb.append("\\r"); break;
			case '\n': sb.append("\\n"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Undoes add. */
	public static String remove(String s) {
		// Text with no backslash is returned as the same object.
		if (s == null || s.indexOf('\\') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				// Any other escaped character stands for itself, so a backslash and a quote give a
				// quote, two backslashes give one, and a backslash at the very end is kept.
				c = c == 't' ? '\t' : c == 'r' ? '\r' : c == 'n' ? '\n' : c;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** The string constant of s: escaped and in double quotes. */
	public static String addEscAndQuote(String s) {
		return s == null ? null : '"' + add(s) + '"';
	}

	/** s escaped and put in the quote character q. */
	public static String addEscAndQuote(String s, char q) {
		return s == null ? null : q + add(s) + q;
	}

	/** The text of a string constant; text that is not quoted comes back as it is. */
	public static String removeEscAndQuote(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		int n = s.length();
		// Both ends must be the same quote character and the text must be at least two characters
		// long, so 'x' gives x, while 'x" comes back trimmed but otherwise unchanged.
		if (n > 1 && (s.charAt(0) == '"' || s.charAt(0) == '\'') && s.charAt(n - 1) == s.charAt(0)) {
			return remove(s.substring(1, n - 1));
		}
		return s;
	}
}
