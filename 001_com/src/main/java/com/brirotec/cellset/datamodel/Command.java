/*
 * Splits cell text into a command type and its trailing expression. parse tries the keywords in
 * order and accepts one only when the next character cannot continue an identifier, so "format" is
 * not a for. Text starting with $ is handed to SqlCommand.
 */
package com.brirotec.cellset.datamodel;

/**
 * 网格中的命令：关键字加表达式串，如"if A1>0"、"for [1,2,3]"、"return A1,A2"，"$(db)sql;参数"为SQL命令
 */
public class Command {
	public static final byte IF = 1;
	public static final byte ELSE = 2;
	public static final byte FOR = 4;
	public static final byte RETURN = 8;
	public static final byte RESULT = 9;
	public static final byte BREAK = 10;
	public static final byte NEXT = 11;
	public static final byte SQL = 12;
	private static final String[] KEYS = {"if", "else", "for", "return", "result", "break", "next"};
	private static final byte[] TYPES = {IF, ELSE, FOR, RETURN, RESULT, BREAK, NEXT};

	protected byte type;
	protected String exp; // 关键字后的表达式串，可为null

	protected Command(byte type, String exp) {
		this.type = type;
		// Blank or all-space expressions become null, so callers test for null rather than for
		// empty text.
		this.exp = exp == null || exp.trim().length() == 0 ? null : exp.trim();
	}

	/** 解析命令串，不是命令时返回null */
	public static Command parse(String str) {
		if (str.startsWith("$")) {
			return new SqlCommand(str);
		}
		for (int i = 0; i < KEYS.length; ++i) {
			String key = KEYS[i];
			if (str.startsWith(key) && (str.length() == key.length() ||
					!Character.isJavaIdentifierPart(str.charAt(key.length())))) {
				return new Command(TYPES[i], str.substring(key.length()));
			}
		}
		return null;
	}

	public byte getType() {
		return type;
	}

	public String getExpression() {
		return exp;
	}
}
