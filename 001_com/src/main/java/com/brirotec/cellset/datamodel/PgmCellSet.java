/*
 * Runs a program grid cell by cell and keeps the results it produces. run clears values, loads
 * parameters into the context and hands the whole grid to runBlock. runBlock calculates plain
 * cells; for command cells it finds the block with blockEnd and recurses, and loop repeats a for
 * block. BREAK, NEXT and RETURN travel back up as return codes until a loop or run consumes them.
 * Results are read afterwards with hasNextResult and nextResult, and the grid round-trips through
 * a UTF-8 text form in serialize and fillRecord.
 */
package com.brirotec.cellset.datamodel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.brirotec.cellset.INormalCell;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DBObject;
import com.brirotec.dm.Param;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import com.brirotec.expression.IParam;
import com.brirotec.expression.ParamInfo2;
import com.brirotec.expression.ParamParser;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;

/**
 * 程序网格(.dfx)：从左到右、从上到下执行各格。
 * if/for命令格的代码块是本行其后的格子及其下方前面各列(含命令所在列)都为空的行；
 * if块后同列的else格是否则块。for x：x为序列时逐个取成员，为整数n时取1..n，省略时一直循环，
 * 条件表达式为假时结束；命令格的值为当前循环值。return a,b：记下结果并结束；result a,b：记下结果继续。
 * 没有记下结果时，最后一个算出非空值的格子的值为结果。
 */
public class PgmCellSet extends CellSet {
	private static final long serialVersionUID = 1L;
	/**
	 * Return codes of runBlock; 0 means the block ran to its end.
	 */
	private static final int BREAK = 1, NEXT = 2, RETURN = 3;
	private boolean isSigned; // 签名标志
	/**
	 * Filled by return and result commands, read in order from resultIndex, and cleared by reset.
	 */
	private transient ArrayList<Object[]> results = new ArrayList<Object[]>(); // {格名, 值}
	private transient int resultIndex;
	private transient INormalCell lastCell; // 最后算出非空值的格子

	public PgmCellSet() {
		this(1, 1);
	}

	public PgmCellSet(int rows, int cols) {
		setSize(rows, cols);
	}

	/**
	 * setSize calls this from the constructor, so every position gets a PgmNormalCell tied to this
	 * grid.
	 */
	protected INormalCell newCell(int row, int col) {
		return new PgmNormalCell(this, row, col);
	}

	public boolean isBriroTec() {
		return isSigned;
	}

	public void setBriroTecSign(boolean b) {
		isSigned = b;
	}

	/** 试用版保存的网格，本格式不记录，总为false */
	public boolean isTest() {
		return false;
	}

	/** 清除各格的值和结果 */
	public void reset() {
		for (int r = 1; r <= getRowCount(); ++r) {
			for (int c = 1; c <= getColCount(); ++c) {
				cells[r][c].setValue(null);
			}
		}
		results.clear();
		resultIndex = 0;
		current = lastCell = null;
	}

	/** 从头执行 */
	public void run() {
		reset();
		setParamToContext();
		runBlock(1, 1, getRowCount());
		// Example: a grid with no result or return whose last non-null cell is B3 yields one
		// result, B3 with its value.
		if (results.isEmpty() && lastCell != null) {
			results.add(new Object[] {lastCell.getCellId(), lastCell.getValue()});
		}
	}

	public void calculateResult() {
		run();
	}

	public boolean hasNextResult() {
		return resultIndex < results.size();
	}

	/** 下一个结果所在的格名 */
	public String nextResultLocation() {
		return hasNextResult() ? (String)results.get(resultIndex)[0] : null;
	}

	public Object nextResult() {
		// Advances the cursor, so each result is handed out once; read nextResultLocation before
		// this call to get the same result's cell name.
		return hasNextResult() ? results.get(resultIndex++)[1] : null;
	}

	/** 只执行一个格子，命令格执行其代码块 */
	public void runCell(int row, int col) {
		// setParamToContext creates the context, so a single cell can run without a prior run;
		// cell values from earlier runs are kept.
		if (ctx == null) {
			setParamToContext();
		}
		PgmNormalCell cell = (PgmNormalCell)cells[row][col];
		if (cell.getCommand() == null) {
			if (!cell.isBlank()) {
				current = cell;
				if (cell.calculate() != null) {
					lastCell = cell;
				}
			}
			return;
		}
		// endRow equals row, yet the command's whole block still runs, because the if and for
		// branches use the block end from blockEnd, not endRow.
		runBlock(row, col, row);
	}

	/** 命令(r,c)的代码块的最后一行 */
	private int blockEnd(int r, int c) {
		// Example: a command in B2 with A3:B3 and A4:B4 blank and A5 filled gives 4. A row only
		// needs the columns up to and including the command's column to be blank, so its cells
		// further right belong to the block.
		int end = r;
		outer:
		while (end < getRowCount()) {
			for (int i = 1; i <= c; ++i) {
				if (!((PgmNormalCell)cells[end + 1][i]).isBlank()) {
					break outer;
				}
			}
			end++;
		}
		return end;
	}

	/** 执行从(r,c)开始到endRow行末的格子，返回BREAK、NEXT、RETURN或0 */
	private int runBlock(int r, int c, int endRow) {
		// Only the first row starts at column c. Later rows start at column 1, where block rows
		// are blank up to the command's column and are skipped.
		for (; r <= endRow; ++r, c = 1) {
			for (; c <= getColCount(); ++c) {
				// A cancelled task (its thread interrupted) stops before its next cell.
				if (Thread.interrupted()) {
					throw new com.brirotec.dm.CanceledException(com.brirotec.dm.CanceledException.TYPE_OTHER);
				}
				PgmNormalCell cell = (PgmNormalCell)cells[r][c];
				if (cell.isBlank()) {
					continue;
				}
				current = cell;
				Command cmd = cell.getCommand();
				if (cmd == null) {
					if (cell.calculate() != null) {
						lastCell = cell;
					}
					continue;
				}
				int end = blockEnd(r, c);
				int sig = 0;
				switch (cmd.getType()) {
				case Command.IF:
					boolean b = Variant.isTrue(calc(cmd, cell));
					cell.setValue(b);
					// An else counts only when it sits directly below the if block, in the same
					// column.
					PgmNormalCell elseCell = end < getRowCount() ? (PgmNormalCell)cells[end + 1][c] : null;
					boolean hasElse = elseCell != null && elseCell.getCommand() != null &&
							elseCell.getCommand().getType() == Command.ELSE;
					if (b) {
						// Runs the cells right of the if on its own row and every row of its
						// block; a true branch then moves end past the else block so that block is
						// skipped.
						sig = runBlock(r, c + 1, end);
						if (hasElse) {
							end = blockEnd(end + 1, c);
						}
					} else if (hasElse) {
						int elseEnd = blockEnd(end + 1, c);
						// The else block starts right of the else cell and runs to its own block
						// end.
						sig = runBlock(end + 1, c + 1, elseEnd);
						end = elseEnd;
					}
					break;
				case Command.FOR:
					sig = loop(cmd, cell, r, c, end);
					break;
				case Command.RETURN:
				case Command.RESULT:
					if (cmd.getExpression() != null) {
						ArrayList<Expression> exps = new ArrayList<Expression>();
						// Each leaf of a comma list becomes one result tagged with this cell's
						// name, so return A1,A2 adds two entries.
						ParamParser.parse(cmd.getExpression(), this, ctx, true).getAllLeafExpression(exps);
						for (Expression exp : exps) {
							results.add(new Object[] {cell.getCellId(), exp == null ? null : exp.calculate(ctx)});
						}
					}
					if (cmd.getType() == Command.RETURN) {
						return RETURN;
					}
					// A result command keeps the scan going on the same row, since it has no block
					// to skip.
					continue;
				case Command.BREAK:
					// Ends the innermost for loop, or the whole run when no loop encloses it.
					return BREAK;
				case Command.NEXT:
					return NEXT;
				case Command.SQL:
					// An SQL cell always becomes lastCell, even when the query returns null.
					cell.setValue(runSql((SqlCommand)cmd));
					lastCell = cell;
					continue;
				default: // 单独的else：if块已执行过，跳过否则块
					break;
				}
				// A BREAK, NEXT or RETURN from inside an if block is passed on to whatever
				// contains it.
				if (sig != 0) {
					return sig;
				}
				// Jumps past the block: c is set to the last column so the inner loop ends and the
				// outer loop moves on to end+1.
				r = end;
				c = getColCount();
			}
		}
		return 0;
	}

	private int loop(Command cmd, PgmNormalCell cell, int r, int c, int end) {
		// x is calculated once, so for a sequence or a number the pass count is fixed at the
		// start.
		Object x = null;
		Expression exp = cmd.getExpression() == null ? null : new Expression(this, ctx, cmd.getExpression());
		if (exp != null) {
			x = exp.calculate(ctx);
		}
		for (int i = 1; ; ++i) {
			if (x instanceof Sequence) {
				if (i > ((Sequence)x).length()) {
					break;
				}
				// Members are 1-based; the i-th member becomes the command cell's value.
				cell.setValue(((Sequence)x).get(i));
			} else if (x instanceof Number) {
				// Example: for 3 sets the cell to 1, 2 and 3 and runs the block three times; 0 or
				// a negative number never runs it.
				if (i > ((Number)x).intValue()) {
					break;
				}
				cell.setValue(i);
			} else {
				// Any other value is a condition, recalculated before each pass after the first,
				// and the loop stops when it is false. With no expression the pass number becomes
				// the value and only break or return ends the loop.
				if (i > 1 && exp != null) {
					x = exp.calculate(ctx);
				}
				if (exp != null && !Variant.isTrue(x)) {
					break;
				}
				cell.setValue(exp == null ? (Object)i : x);
			}
			// NEXT needs no handling: the block has already stopped, and the loop moves to the
			// next value.
			int sig = runBlock(r, c + 1, end);
			if (sig == RETURN) {
				return sig;
			}
			if (sig == BREAK) {
				// A break ends only this loop; returning 0 lets the code after the block continue.
				break;
			}
		}
		return 0;
	}

	/** 执行SQL命令：在db表达式的数据库或缺省连接上查询或执行，参数为"值:方式"列表 */
	private Object runSql(SqlCommand cmd) {
		// Without a db expression the context's session is used if one exists. A result that is
		// not a DBObject raises engine.dbsfNotExist followed by the db text.
		Expression dbExp = cmd.getDbExpression(this, ctx);
		Object db = dbExp == null ? null : dbExp.calculate(ctx);
		if (dbExp == null && ctx.getDBSession() != null) {
			db = new DBObject(ctx.getDBSession());
		}
		if (!(db instanceof DBObject)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("engine.dbsfNotExist") + (cmd.getDb() == null ? "" : cmd.getDb()));
		}
		IParam param = cmd.getParam(this, ctx);
		Object[] values = param == null ? null : ParamInfo2.parse(param, "$", true, false).getValues1(ctx);
		String sql = cmd.getSql(), opt = cmd.getOption();
		DBObject dbo = (DBObject)db;
		// Non-queries go to execute. A query whose option contains '1' uses query1; other queries
		// use query with the context.
		if (!cmd.isQuery()) {
			return dbo.execute(sql, values, null, opt);
		}
		return opt != null && opt.indexOf('1') != -1 ? dbo.query1(sql, values, null, opt) :
				dbo.query(sql, values, null, opt, ctx);
	}

	private Object calc(Command cmd, PgmNormalCell cell) {
		// An if needs a condition; a bare if raises function.missingParam prefixed by the cell
		// name.
		if (cmd.getExpression() == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(cell.getCellId() + mm.getMessage("function.missingParam"));
		}
		return new Expression(this, ctx, cmd.getExpression()).calculate(ctx);
	}

	public Object deepClone() {
		// Copies through the text form, so cell texts, parameters and the signed flag are copied
		// but values and results are not.
		PgmCellSet cs = new PgmCellSet();
		cs.fillRecord(serialize());
		return cs;
	}

	/**
	 * 文本格式：首行"dfx 1"，然后"signed true|false"、每个参数一行"param 名<TAB>值常数"、
	 * "cells 行数 列数"，再每行网格一行，格子文本用TAB分开，其中的\、TAB、换行写成\\、\t、\n、\r
	 */
	public byte[] serialize() {
		StringBuilder sb = new StringBuilder("dfx 1\nsigned ").append(isSigned).append('\n');
		for (int i = 0; i < paramList.count(); ++i) {
			Param p = paramList.get(i);
			Object edit = p.getEditValue();
			sb.append("param ").append(p.getName()).append('\t');
			// Parameter text prefers the edit string kept from loading; otherwise literal turns
			// the value back into script text.
			sb.append(escape(edit instanceof String ? (String)edit : literal(p.getValue()))).append('\n');
		}
		sb.append("cells ").append(getRowCount()).append(' ').append(getColCount()).append('\n');
		for (int r = 1; r <= getRowCount(); ++r) {
			for (int c = 1; c <= getColCount(); ++c) {
				if (c > 1) {
					sb.append('\t');
				}
				// Null cell text is written as an empty field, which fillRecord reads back as
				// null.
				sb.append(escape(cells[r][c].getExpString()));
			}
			sb.append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	public void fillRecord(byte[] buf) {
		try {
			BufferedReader br = new BufferedReader(new StringReader(new String(buf, StandardCharsets.UTF_8)));
			String line = br.readLine();
			if (line == null || !line.startsWith("dfx ")) {
				throw new IOException("not a dfx file");
			}
			// Parameters are replaced, not merged, and unknown header lines before the cells line
			// are ignored.
			paramList.clear();
			while ((line = br.readLine()) != null && !line.startsWith("cells ")) {
				if (line.startsWith("signed ")) {
					isSigned = Boolean.parseBoolean(line.substring(7).trim());
				} else if (line.startsWith("param ")) {
					int tab = line.indexOf('\t');
					String name = (tab < 0 ? line.substring(6) : line.substring(6, tab)).trim();
					String text = tab < 0 ? null : unescape(line.substring(tab + 1));
					Param p = new Param(name, parseLiteral(text));
					p.setEditValue(text);
					paramList.add(p);
				}
			}
			if (line == null) {
				throw new IOException("no cells");
			}
			String[] size = line.substring(6).trim().split(" +");
			int rows = Integer.parseInt(size[0]), cols = Integer.parseInt(size[1]);
			// Resetting to an empty matrix first makes setSize create every cell anew instead of
			// keeping the old ones.
			cells = new INormalCell[1][1];
			setSize(rows, cols);
			for (int r = 1; r <= rows; ++r) {
				line = br.readLine();
				// Limit -1 keeps trailing empty fields. A missing or short line leaves the
				// remaining cells blank, and extra fields are ignored.
				String[] texts = line == null ? new String[0] : line.split("\t", -1);
				for (int c = 1; c <= cols && c <= texts.length; ++c) {
					cells[r][c].setExpString(texts[c - 1].length() == 0 ? null : unescape(texts[c - 1]));
				}
			}
		} catch (IOException | RuntimeException e) {
			// Parse and number errors are rethrown as RQException with a "dfx: " prefix.
			throw new RQException("dfx: " + e.getMessage(), e);
		}
	}

	/** 参数值的文本是脚本常数，如5、"abc"、[1,2]，不能算出时作为串 */
	public static Object parseLiteral(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			// Calculated without this grid and with a new Context, so the text cannot refer to
			// cells or other parameters.
			return new Expression(text).calculate(new Context());
		} catch (RuntimeException e) {
			return text;
		}
	}

	private static String literal(Object v) {
		if (v == null) {
			return "";
		}
		if (v instanceof String) {
			// Backslashes are doubled and quotes escaped before the text is wrapped in quotes, so
			// it reads back as the same string.
			return "\"" + ((String)v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		if (v instanceof Sequence) {
			StringBuilder sb = new StringBuilder("[");
			Sequence seq = (Sequence)v;
			for (int i = 1; i <= seq.length(); ++i) {
				// Nested sequences recurse, so a sequence holding 1 and a sequence of "x" comes
				// out as [1,["x"]].
				sb.append(i > 1 ? "," : "").append(literal(seq.get(i)));
			}
			return sb.append(']').toString();
		}
		return Variant.toString(v);
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		// Backslashes are doubled first; doing that later would double the backslashes added by
		// the other replacements.
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); ++i) {
			char ch = s.charAt(i);
			if (ch == '\\' && i + 1 < s.length()) {
				ch = s.charAt(++i);
				// Any other escaped character is kept as it is, which turns a doubled backslash
				// back into one; a trailing lone backslash is kept.
				ch = ch == 't' ? '\t' : ch == 'n' ? '\n' : ch == 'r' ? '\r' : ch;
			}
			sb.append(ch);
		}
		return sb.toString();
	}
}
