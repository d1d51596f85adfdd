/*
 * Splits expression text into identifiers at a fixed set of symbol characters plus white space;
 * every other character, including letters of any script, digits and underscore, continues an
 * identifier.
 */
package com.brirotec.dm;

/**
 * Character classes of expression text.
 */
public class KeyWord {
	private static final String SYMBOLS = "+-*/%=&|!<>(),;:.[]{}^?\\\"'";

	/** Whether c is an operator, separator, quote or white space, which ends an identifier. */
	public static boolean isSymbol(char c) {
		return Character.isWhitespace(c) || SYMBOLS.indexOf(c) != -1;
	}

	/** The index just past the identifier that goes on at start. */
	public static int scanId(String text, int start) {
		// For "abc+1" from 0 this gives 3; a symbol at start gives start itself.
		int len = text.length();
		while (start < len && !isSymbol(text.charAt(start))) {
			++start;
		}
		return start;
	}
}
