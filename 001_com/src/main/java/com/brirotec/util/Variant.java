/*
 * Defines how engine values behave: truth, equality and ordering across Java number, date, string
 * and sequence classes. Arithmetic widens Integer to Long, Double or BigDecimal as needed. Text
 * forms follow the Env date formats. Parsing handles both constants and values typed into cells,
 * trying quoted strings, sequences, keywords, numbers and then dates in that order, and returns
 * the input text when nothing fits.
 */
package com.brirotec.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.common.Escape;
import com.brirotec.common.RQException;
import com.brirotec.common.Types;
import com.brirotec.dm.Env;
import com.brirotec.dm.Sequence;
import com.brirotec.resources.EngineMessage;

/** Rules for engine values: text form, parsing of constants, comparing and arithmetic. */
public class Variant {
	/**
	 * These are the fallback patterns when Env gives no format, and also the patterns parse
	 * recognises as dates.
	 */
	private static final String D = "yyyy-MM-dd", T = "HH:mm:ss", DT = "yyyy-MM-dd HH:mm:ss";

	public static boolean isTrue(Object o) {
		// Everything except null and Boolean.FALSE counts as true, including 0 and the empty
		// string.
		return o != null && !Boolean.FALSE.equals(o);
	}

	public static boolean isFalse(Object o) {
		return !isTrue(o);
	}

	/** Equal values; numbers of any class by value. */
	public static boolean isEquals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof Number && b instanceof Number) {
			// Integer 1 equals Long 1 and Double 1.0, and BigDecimal 1.0 equals 1 too, because
			// compareNumber uses compareTo rather than equals.
			return compareNumber((Number) a, (Number) b) == 0;
		}
		if (a instanceof Date && b instanceof Date) {
			// A java.sql.Date and a Timestamp with the same millisecond count are equal here.
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		return a.equals(b);
	}

	public static int compare(Object a, Object b) {
		return compare(a, b, true);
	}

	/**
	 * Order of two values: numbers by value, dates by time, strings, booleans and sequences by their own order.
	 * null is the smallest when nullMin, else the largest. Values of different kinds go boolean, number, date,
	 * string, then others (by their text).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b, boolean nullMin) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return nullMin ? -1 : 1;
		}
		if (b == null) {
			return nullMin ? 1 : -1;
		}
		if (a instanceof Number && b instanceof Number) {
			return compareNumber((Number) a, (Number) b);
		}
		if (a instanceof Date && b instanceof Date) {
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		}
		// Same-class Comparable values use their own order, scaled to -1, 0 or 1.
		if (a.getClass() == b.getClass() && a instanceof Comparable) {
			return Integer.signum(((Comparable) a).compareTo(b));
		}
		// Mixed kinds rank boolean 1, number 2, date 3, string 4 and other 5, so true < 5 < "a";
		// two unlike values of rank 5 fall back to comparing their text.
		int c = Integer.compare(rank(a), rank(b));
		return c != 0 ? c : Integer.signum(toString(a).compareTo(toString(b)));
	}

	private static int rank(Object o) {
		return o instanceof Boolean ? 1 : o instanceof Number ? 2 : o instanceof Date ? 3 : o instanceof String ? 4 : 5;
	}

	/** Compares two rows of values member by member; a shorter row that matches comes first. */
	public static int compareArrays(Object[] a, Object[] b) {
		for (int i = 0, n = Math.min(a.length, b.length); i < n; i++) {
			int c = compare(a[i], b[i]);
			if (c != 0) {
				return c;
			}
		}
		// Equal prefixes are ordered by length, so [1,2] comes before [1,2,3], and the result is
		// the length difference rather than just -1 or 1.
		return a.length - b.length;
	}

	/** True when len bytes of a from aoff equal those of b from boff. */
	public static boolean compare(byte[] a, int aoff, byte[] b, int boff, int len) {
		// A null array, or a range running past either array, counts as unequal instead of
		// throwing.
		if (a == null || b == null || a.length < aoff + len || b.length < boff + len) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (a[aoff + i] != b[boff + i]) {
				return false;
			}
		}
		return true;
	}

	private static int compareNumber(Number a, Number b) {
		if (isIntegral(a) && isIntegral(b)) {
			// Integral types compare exactly as long, and any BigDecimal or BigInteger makes the
			// comparison decimal; anything else, such as Integer with Double, compares as double.
			return Long.compare(a.longValue(), b.longValue());
		}
		if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof BigInteger || b instanceof BigInteger) {
			return toDecimal(a).compareTo(toDecimal(b));
		}
		return Double.compare(a.doubleValue(), b.doubleValue());
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	private static BigDecimal toDecimal(Number n) {
		// BigDecimal.valueOf on a double goes through its shortest decimal text, so 0.1 becomes
		// exactly 0.1 rather than its binary expansion.
		return n instanceof BigDecimal ? (BigDecimal) n : n instanceof BigInteger ? new BigDecimal((BigInteger) n)
				: isIntegral(n) ? BigDecimal.valueOf(n.longValue()) : BigDecimal.valueOf(n.doubleValue());
	}

	/** Sum of numbers (Integer while it fits, then Long; Double or BigDecimal when one is), a date plus days, or
	 * joined sequences. */
	public static Object add(Object a, Object b) {
		if (a == null) {
			// A null operand yields the other one, so null + 5 is 5.
			return b;
		}
		if (b == null) {
			return a;
		}
		if (a instanceof Number && b instanceof Number) {
			Number x = (Number) a, y = (Number) b;
			if (isIntegral(x) && isIntegral(y)) {
				long r = x.longValue() + y.longValue();
				// Integer 2147483647 + Integer 1 gives 2147483648, which no longer fits an int and
				// comes back as a Long, and any Long operand always gives a Long.
				return r == (int) r && !(x instanceof Long || y instanceof Long) ? Integer.valueOf((int) r) : Long.valueOf(r);
			}
			if (x instanceof BigDecimal || y instanceof BigDecimal || x instanceof BigInteger || y instanceof BigInteger) {
				return toDecimal(x).add(toDecimal(y));
			}
			return x.doubleValue() + y.doubleValue();
		}
		if (a instanceof Date && b instanceof Number) {
			// The day count is truncated by intValue, so adding 1.9 adds one day.
			return addDays((Date) a, ((Number) b).intValue());
		}
		if (b instanceof Date && a instanceof Number) {
			return addDays((Date) b, ((Number) a).intValue());
		}
		// Strings join only after the number and date cases, so "a" + 1 gives "a1" while a date
		// plus a number still moves the date.
		if (a instanceof String || b instanceof String) {
			return toString(a) + toString(b);
		}
		if (a instanceof Sequence && b instanceof Sequence) {
			// The members of a come first, followed by those of b.
			Sequence s = new Sequence((Sequence) a);
			s.addAll((Sequence) b);
			return s;
		}
		throw new RQException(EngineMessage.get().getMessage("Variant2.illArithmetic") + toString(a) + "+" + toString(b));
	}

	private static Date addDays(Date d, int n) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DATE, n);
		// Cloning keeps the class of d, so a java.sql.Date stays a java.sql.Date.
		Date r = (Date) d.clone();
		r.setTime(c.getTimeInMillis());
		return r;
	}

	/** a / b as a double (BigDecimal when one is); null when one is null. */
	public static Object divide(Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (!(a instanceof Number && b instanceof Number)) {
			throw new RQException(EngineMessage.get().getMessage("Variant2.illArithmetic") + toString(a) + "/" + toString(b));
		}
		Number x = (Number) a, y = (Number) b;
		if (x instanceof BigDecimal || y instanceof BigDecimal) {
			// Only a BigDecimal operand switches to decimal division, rounded to 34 digits by
			// DECIMAL128; a zero divisor there throws ArithmeticException, while the double path
			// gives Infinity or NaN.
			return toDecimal(x).divide(toDecimal(y), java.math.MathContext.DECIMAL128);
		}
		return x.doubleValue() / y.doubleValue();
	}

	public static Object square(Object a) {
		if (a == null) {
			return null;
		}
		if (!(a instanceof Number)) {
			throw new RQException(EngineMessage.get().getMessage("Variant2.illArithmetic") + toString(a));
		}
		Number x = (Number) a;
		if (isIntegral(x)) {
			long v = x.longValue();
			// 46340 squared is 2147395600, which still fits an int, while 46341 squared is
			// 2147488281, past Integer.MAX_VALUE, so the bound keeps Integer results in range.
			return Math.abs(v) < 46341 && !(x instanceof Long) ? (Object) Integer.valueOf((int) (v * v)) :
					(Object) Long.valueOf(v * v);
		}
		if (x instanceof BigDecimal || x instanceof BigInteger) {
			return toDecimal(x).multiply(toDecimal(x));
		}
		return x.doubleValue() * x.doubleValue();
	}

	/** Display text: "" for null, dates in the Env formats, sequences as [a,b]. */
	public static String toString(Object o) {
		if (o == null) {
			return "";
		}
		if (o instanceof String) {
			return (String) o;
		}
		if (o instanceof BigDecimal) {
			// toPlainString avoids exponent notation, so 1E+3 is shown as 1000.
			return ((BigDecimal) o).toPlainString();
		}
		if (o instanceof Date) {
			// SimpleDateFormat keeps mutable state, so a new one is built on every call instead of
			// sharing one.
			return new SimpleDateFormat(dateFormat(o)).format((Date) o);
		}
		if (o instanceof byte[]) {
			return "byte[" + ((byte[]) o).length + "]";
		}
		return o.toString();
	}

	/** Text for files: as toString, a sequence one member a line. */
	public static String toExportString(Object o) {
		return o instanceof Sequence ? ((Sequence) o).toExportString() : toString(o);
	}

	public static boolean canConvertToString(Object o) {
		return o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Date;
	}

	private static String dateFormat(Object d) {
		// java.sql.Time and java.sql.Date get the Env time and date formats, and any other Date,
		// including Timestamp, gets the date-time format.
		String f = d instanceof java.sql.Time ? Env.getTimeFormat() : d instanceof java.sql.Date ? Env.getDateFormat() :
				Env.getDateTimeFormat();
		return f != null ? f : d instanceof java.sql.Time ? T : d instanceof java.sql.Date ? D : DT;
	}

	/** o shown in the number or date format fmt; toString when fmt is blank or does not fit o. */
	public static String format(Object o, String fmt) {
		if (fmt == null || fmt.trim().length() == 0 || o == null) {
			return toString(o);
		}
		try {
			if (o instanceof Date) {
				return new SimpleDateFormat(fmt).format((Date) o);
			}
			if (o instanceof Number) {
				return new DecimalFormat(fmt).format(o);
			}
		} catch (IllegalArgumentException e) {
		}
		// A pattern that DecimalFormat or SimpleDateFormat rejects lands here through the caught
		// IllegalArgumentException, as does a value that is neither a number nor a date.
		return toString(o);
	}

	public static Object parse(String s) {
		return parse(s, true);
	}

	/**
	 * The constant written in s: null, true/false, an integer (Integer, Long or BigDecimal), a decimal (Double),
	 * a date/time (yyyy-MM-dd, HH:mm:ss, yyyy-MM-dd HH:mm:ss), a sequence [a,b] of constants, or a string in
	 * quotes (its text when removeQuote). Anything else is returned as it is.
	 */
	public static Object parse(String s, boolean removeQuote) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		int n = t.length();
		if (n == 0) {
			return s;
		}
		char c = t.charAt(0);
		if ((c == '"' || c == '\'') && n > 1 && t.charAt(n - 1) == c) {
			return removeQuote ? Escape.removeEscAndQuote(t) : s;
		}
		if (c == '[' && t.charAt(n - 1) == ']') {
			Sequence seq = new Sequence();
			// "[]" and "[ ]" give an empty sequence, and each member is parsed again with its
			// quotes removed.
			if (t.substring(1, n - 1).trim().length() > 0) {
				ArgumentTokenizer at = new ArgumentTokenizer(t.substring(1, n - 1));
				while (at.hasMoreTokens()) {
					seq.add(parse(at.nextToken(), true));
				}
			}
			return seq;
		}
		if (t.equals("null")) {
			return null;
		}
		if (t.equals("true")) {
			return Boolean.TRUE;
		}
		if (t.equals("false")) {
			return Boolean.FALSE;
		}
		Object v = parseNumber(t);
		if (v == null) {
			v = parseDate(t);
		}
		// Unrecognised text returns the original s, untrimmed.
		return v == null ? s : v;
	}

	private static Object parseNumber(String t) {
		try {
			if (t.matches("[-+]?\\d+")) {
				BigInteger b = new BigInteger(t.startsWith("+") ? t.substring(1) : t);
				// bitLength excludes the sign, so 2147483647 and -2147483648 have 31 bits and
				// become Integer, 2147483648 has 32 and becomes Long, and 64 bits or more becomes
				// BigDecimal.
				if (b.bitLength() < 32) {
					return b.intValue();
				}
				return b.bitLength() < 64 ? (Object) b.longValue() : (Object) new BigDecimal(b);
			}
			// This is reached only when the integer pattern failed, so "1.", ".5" and "1e3" all
			// become Double.
			if (t.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?")) {
				return Double.valueOf(t);
			}
		} catch (NumberFormatException e) {
		}
		return null;
	}

	private static Date parseDate(String t) {
		String[][] fs = { { DT, "\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}" }, { D, "\\d{4}-\\d{1,2}-\\d{1,2}" },
				{ T, "\\d{1,2}:\\d{1,2}:\\d{1,2}" } };
		for (String[] f : fs) {
			if (!t.matches(f[1])) {
				continue;
			}
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(f[0]);
				// Strict parsing rejects a month 13 or a February 30 instead of rolling it over,
				// and the text is then kept as it is.
				sdf.setLenient(false);
				long ms = sdf.parse(t).getTime();
				// f[0] holds the constant itself, so the identity test picks java.sql.Date for a
				// date, Time for a time, and Timestamp otherwise.
				return f[0] == D ? new java.sql.Date(ms) : f[0] == T ? new java.sql.Time(ms) : new java.sql.Timestamp(ms);
			} catch (java.text.ParseException e) {
			}
		}
		return null;
	}

	/**
	 * A value typed into a cell: as parse (quotes kept), and also month-day (M-d, M/d) of this year, yyyy/M/d
	 * and H:mm. A text starting with a single quote stays text without it.
	 */
	public static Object parseCellValue(String s) {
		if (s == null) {
			return null;
		}
		// The quote test runs before trimming, so only a quote in the very first character forces
		// text, and " 'x" does not.
		if (s.startsWith("'")) {
			return s.substring(1);
		}
		String t = s.trim();
		int ft = getFormatType(t);
		try {
			if (ft == 1) {
				String[] p = t.split("[-/]");
				Calendar c = Calendar.getInstance();
				// clear() zeroes the time fields, so "3-15" becomes midnight of March 15 in the
				// current year.
				c.clear();
				c.set(Calendar.getInstance().get(Calendar.YEAR), Integer.parseInt(p[0]) - 1, Integer.parseInt(p[1]));
				return new java.sql.Date(c.getTimeInMillis());
			}
			if (ft == 2) {
				// "9:05" becomes a java.sql.Time for 09:05.
				return new java.sql.Time(new SimpleDateFormat("H:mm").parse(t).getTime());
			}
			if (t.matches("\\d{4}/\\d{1,2}/\\d{1,2}")) {
				return new java.sql.Date(new SimpleDateFormat("yyyy/M/d").parse(t).getTime());
			}
		} catch (Exception e) {
		}
		// Quotes stay on quoted text, and a parsed sequence is turned back into the typed text, so
		// "[1,2]" in a cell stays a string.
		Object v = parse(s, false);
		return v instanceof Sequence ? s : v;
	}

	/** A cell value of the data type (Types.DT_*); text that does not fit the type stays text. */
	public static Object parseCellValue(String s, byte dataType) {
		if (dataType == Types.DT_STRING) {
			return s;
		}
		Object v = parseCellValue(s);
		// Text that does not parse as a number is returned as it parsed, so "abc" under DT_INT
		// stays "abc".
		if (v == null || dataType == Types.DT_DEFAULT || !(v instanceof Number)) {
			return v;
		}
		Number n = (Number) v;
		switch (dataType) {
		// The Number conversions truncate, so "3.7" under DT_INT gives 3.
		case Types.DT_INT: return n.intValue();
		case Types.DT_LONG: return n.longValue();
		case Types.DT_SHORT: return n.shortValue();
		// Going through BigDecimal lets a Double such as 1.5E20 keep its integer part beyond the
		// long range.
		case Types.DT_BIGINT: return toDecimal(n).toBigInteger();
		case Types.DT_FLOAT: return n.floatValue();
		case Types.DT_DOUBLE: return n.doubleValue();
		case Types.DT_DECIMAL: return toDecimal(n);
		default: return v;
		}
	}

	public static Object parse(String s, byte dataType) {
		return parseCellValue(s, dataType);
	}

	/** 1 for a month-day date (M-d, M/d), 2 for a short time (H:mm), 0 otherwise. */
	public static int getFormatType(String s) {
		if (s == null) {
			return 0;
		}
		s = s.trim();
		// Months 1 to 12 and days 1 to 31, each with an optional leading zero, joined by - or /;
		// "13-1" is not a month-day and falls to the general rules.
		if (s.matches("(1[0-2]|0?[1-9])[-/](3[01]|[12]\\d|0?[1-9])")) {
			return 1;
		}
		// Hours run 0 to 23 with two-digit minutes, so "9:05" and "23:59" match while "24:00" and
		// "9:5" do not.
		if (s.matches("([01]?\\d|2[0-3]):[0-5]\\d")) {
			return 2;
		}
		return 0;
	}
}
