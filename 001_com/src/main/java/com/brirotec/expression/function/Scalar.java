/*
 * Computes single-value functions picked by the registered name. calculate gathers the leaf
 * expressions and handles if lazily, then evaluates up to two arguments. It dispatches in two
 * switches: date, text and string functions first, then numeric ones that require a Number. toDate
 * turns a date, or a string parsed with a format, into milliseconds. error builds messages
 * prefixed with the function name.
 */
package com.brirotec.expression.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Env;
import com.brirotec.expression.Expression;
import com.brirotec.expression.Function;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;

/**
 * 单值函数，按注册名计算：date/time/datetime(串[,格式])或(日期)，year/month/day(日期)，
 * floor(x)，int(x)，abs(x)，round(x[,n])，string(x)，len(串)，like(串,*?通配式)，if(条件,真值,假值)
 */
public class Scalar extends Function {
	public Object calculate(Context ctx) {
		ArrayList<Expression> exps = new ArrayList<Expression>();
		if (param != null) {
			param.getAllLeafExpression(exps);
		}
		if (exps.isEmpty() || exps.get(0) == null) {
			throw error("function.missingParam");
		}
		if (name.equals("if")) {
			if (exps.size() != 3) {
				throw error("function.invalidParam");
			}
			// Only the chosen branch is evaluated: a true condition picks index 1, otherwise index
			// 2. An omitted branch yields null.
			Expression exp = exps.get(Variant.isTrue(exps.get(0).calculate(ctx)) ? 1 : 2);
			return exp == null ? null : exp.calculate(ctx);
		}
		Object x = exps.get(0).calculate(ctx);
		Object arg2 = exps.size() > 1 && exps.get(1) != null ? exps.get(1).calculate(ctx) : null;
		// Every function returns null for a null first argument before any type check; arg2 has
		// already been evaluated at this point.
		if (x == null) {
			return null;
		}
		switch (name) {
		// date drops the time of day through dayOnly; time and datetime keep the full instant.
		case "date": return new java.sql.Date(toDate(x, arg2, Env.getDateFormat(), true));
		case "time": return new java.sql.Time(toDate(x, arg2, Env.getTimeFormat(), false));
		case "datetime": return new java.sql.Timestamp(toDate(x, arg2, Env.getDateTimeFormat(), false));
		case "year": case "month": case "day":
			if (!(x instanceof java.util.Date)) {
				throw error("function.paramTypeError");
			}
			Calendar c = Calendar.getInstance();
			c.setTime((java.util.Date)x);
			// Calendar months count from 0, hence the +1, so March gives 3.
			return name.equals("year") ? c.get(Calendar.YEAR) : name.equals("month") ? c.get(Calendar.MONTH) + 1 :
					c.get(Calendar.DAY_OF_MONTH);
		case "string": return Variant.toString(x);
		case "like": // *任意个字符，?一个字符
			if (!(arg2 instanceof String)) {
				throw error("function.paramTypeError");
			}
			// The pattern is quoted literally, and each * or ? closes the quote, inserts .* or .,
			// then reopens it; "a*b?" becomes \Qa\E.*\Qb\E.\Q\E.
			String regex = ("\\Q" + arg2 + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
			// (?s) lets . match line breaks, and matches requires the whole text to fit the
			// pattern.
			return Variant.toString(x).matches("(?s)" + regex);
		case "len":
			if (!(x instanceof String)) {
				throw error("function.paramTypeError");
			}
			return ((String)x).length();
		}
		if (!(x instanceof Number)) {
			throw error("function.paramTypeError");
		}
		Number n = (Number)x;
		// Only Integer and Long count as integers; every other Number takes the double path.
		boolean isInt = n instanceof Integer || n instanceof Long;
		switch (name) {
		case "abs": return isInt ? (Object)Math.abs(n.longValue()) : (Object)Math.abs(n.doubleValue());
		case "round":
			int scale = arg2 instanceof Number ? ((Number)arg2).intValue() : 0;
			// Rounds half up on the decimal string, so 2.345 with n=2 gives 2.35 and -2.5 with n=0
			// gives -3.0. The result is always a Double.
			return new BigDecimal(n.toString()).setScale(scale, RoundingMode.HALF_UP).doubleValue();
		case "floor": return isInt ? n : (Object)Math.floor(n.doubleValue());
		default: // int
			// Doubles are truncated toward zero, so -2.7 gives -2. Results that fit an int come
			// back as Integer, others as Long.
			long l = isInt ? n.longValue() : (long)n.doubleValue();
			return l == (int)l ? (Object)(int)l : (Object)l;
		}
	}

	/** 日期取其时刻，串按给定或缺省格式解析 */
	private long toDate(Object x, Object fmt, String defFmt, boolean dayOnly) {
		long t;
		if (x instanceof java.util.Date) {
			t = ((java.util.Date)x).getTime();
		} else if (x instanceof String) {
			try {
				// fmt is used when it is a string, otherwise the default format from Env.
				t = new SimpleDateFormat(fmt instanceof String ? (String)fmt : defFmt).parse((String)x).getTime();
			} catch (ParseException e) {
				throw new RQException(name + ": " + e.getMessage(), e);
			}
		} else {
			throw error("function.paramTypeError");
		}
		if (!dayOnly) {
			return t;
		}
		// The time fields are cleared in the default time zone of Calendar.getInstance.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private RQException error(String key) {
		MessageManager mm = EngineMessage.get();
		return new RQException(name + mm.getMessage(key));
	}
}
