/*
 * Holds one lexical unit of DQL: its type char, its text (upper-cased for reserved keywords), its
 * start offset in the source, the source text and the whitespace after it. Tokenizer.parse sets
 * the trailing whitespace so that callers can rebuild the text exactly.
 */
package com.brirotec.dm.query.dql;

/**
 * DQL词法单元。类型：'\1'标识符，'\0'关键字(串为大写)，'\2'数或表达式，'\3'字符串(含引号)，
 * '?'参数(?n)，'#'层函数(#name)，'@'表(@name)，其余为运算符或括号本身的字符
 */
public class Token {
	private char type;
	private String string;
	private int pos;
	private String origin;
	private String spaces = "";

	public Token(char type, String string, int pos, String origin) {
		this.type = type;
		this.string = string;
		this.pos = pos;
		this.origin = origin;
	}

	public char getType() {
		return type;
	}

	public String getString() {
		return string;
	}

	public String getOriginString() {
		return origin;
	}

	public int getPos() {
		return pos;
	}

	/** 紧跟在本单元后的空白 */
	public String getSpaces() {
		return spaces;
	}

	protected void setSpaces(String spaces) {
		this.spaces = spaces;
	}

	/** 是否保留关键字 */
	public boolean isKeyWord() {
		return type == '\0';
	}

	/** 是否为指定的(非保留也可)关键字，不分大小写 */
	public boolean isKeyWord(String kw) {
		// Type '\1' is accepted too, so a plain identifier can match a word that is not in the
		// reserved list.
		return (type == '\1' || type == '\0') && string.equalsIgnoreCase(kw);
	}

	public boolean equals(String s) {
		// Compares the stored text, which is upper case for reserved keywords, so "select" does
		// not equal a SELECT token.
		return string.equals(s);
	}

	/** '@'单元的表名 */
	public String getTableName() {
		// Drops the first char; a lone "@" token gives an empty string.
		return string.substring(1);
	}

	/** '#'单元的层函数名，"f#"时为空串 */
	public String getLevelName() {
		return string.substring(1);
	}

	public String toString() {
		return origin;
	}
}
