/*
 * Stores one program cell's text and its last value, and parses the text lazily: getCommand parses
 * and caches a Command, and calculate caches the parsed Expression for = and > cells. setExpString
 * is the only way to change the text, and it drops both caches so they are rebuilt from the new
 * text. PgmCellSet chooses between getCommand and calculate; calculate itself never runs commands.
 * The row and column are kept so getCellId can form the cell name.
 */
package com.brirotec.cellset.datamodel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.charset.StandardCharsets;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.expression.Expression;

/**
 * 程序网格的格子：文本为空、常数、"="或">"开头的表达式、或命令(if/else/for/return/result/break/next/$SQL)
 */
public class PgmNormalCell implements INormalCell {
	private static final long serialVersionUID = 1L;
	private int row, col;
	private ICellSet cs;
	private String expStr;
	private Object value;
	private transient Expression exp; // 解析过的表达式
	private transient Command command; // 解析过的命令

	public PgmNormalCell() {
	}

	public PgmNormalCell(ICellSet cs, int row, int col) {
		this.cs = cs;
		this.row = row;
		this.col = col;
	}

	/** 常数格的值：整数、长整数(L结尾)、浮点数、true/false，其它为串，"..."去掉引号 */
	public static Object parseConstValue(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		// Example: " 12 " trims to 12 and becomes Integer 12, while text that matches none of the
		// forms is returned untrimmed.
		if (t.equals("true") || t.equals("false")) {
			return Boolean.valueOf(t);
		}
		if (t.length() > 1 && t.startsWith("\"") && t.endsWith("\"")) {
			// Quoted text is calculated as a script string with no context, so escapes inside it
			// are resolved.
			return new Expression(t).calculate(null);
		}
		try {
			if (t.matches("[-+]?\\d+")) {
				long l = Long.parseLong(t);
				// The int check keeps 3000000000 as a Long and turns 12 into an Integer.
				return l == (int)l ? (Object)(int)l : (Object)l;
			}
			if (t.matches("[-+]?\\d+[lL]")) {
				return Long.valueOf(t.substring(0, t.length() - 1));
			}
			if (t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
				return Double.valueOf(t);
			}
		} catch (NumberFormatException e) {
		}
		// Reached for plain text and for digit strings too large for a long.
		return s;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int r) {
		row = r;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int c) {
		col = c;
	}

	public String getCellId() {
		String letters = "";
		// Bijective base 26: column 28 gives B, then A, so the id for row 5 is AB5.
		for (int c = col; c > 0; c = (c - 1) / 26) {
			letters = (char)('A' + (c - 1) % 26) + letters;
		}
		return letters + row;
	}

	public ICellSet getCellSet() {
		return cs;
	}

	public void setCellSet(ICellSet cs) {
		this.cs = cs;
	}

	public Object getValue() {
		return value;
	}

	public Object getValue(boolean doCalc) {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getExpString() {
		return expStr;
	}

	public void setExpString(String exp) {
		expStr = exp;
		this.exp = null;
		command = null;
	}

	public boolean isBlank() {
		return expStr == null || expStr.trim().length() == 0;
	}

	/** 命令格返回其命令，否则为null */
	public Command getCommand() {
		// Only a found command is cached; a non-command cell is parsed again on each call.
		if (command == null && !isBlank()) {
			command = Command.parse(expStr.trim());
		}
		return command;
	}

	/** 计算非命令格：表达式格算出值，常数格取常数 */
	public Object calculate() {
		if (isBlank()) {
			value = null;
		} else if (expStr.startsWith("=") || expStr.startsWith(">")) {
			if (exp == null) {
				exp = new Expression(cs, cs.getContext(), expStr.substring(1));
			}
			value = exp.calculate(cs.getContext());
			if (expStr.startsWith(">")) {
				value = null; // a ">" cell is run and keeps no value
			}
		} else {
			value = parseConstValue(expStr);
		}
		return value;
	}

	public Object deepClone() {
		// Copies the text only, so the clone starts with no value and no cached parse.
		PgmNormalCell cell = new PgmNormalCell(cs, row, col);
		cell.expStr = expStr;
		return cell;
	}

	/**
	 * The owning grid is not written, so after readExternal setCellSet must be called before
	 * calculate.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(row);
		out.writeInt(col);
		out.writeObject(expStr);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		row = in.readInt();
		col = in.readInt();
		expStr = (String)in.readObject();
	}

	public byte[] serialize() {
		return expStr == null ? new byte[0] : expStr.getBytes(StandardCharsets.UTF_8);
	}

	public void fillRecord(byte[] buf) {
		// An empty buffer reads back as a blank cell.
		setExpString(buf.length == 0 ? null : new String(buf, StandardCharsets.UTF_8));
	}
}
