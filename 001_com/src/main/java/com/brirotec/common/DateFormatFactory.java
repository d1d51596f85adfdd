/*
 * Builds a new SimpleDateFormat on each call from the date, time or date-time pattern in Env, and
 * falls back to a fixed pattern when Env gives null.
 */
package com.brirotec.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import com.brirotec.dm.Env;

/** New date formats in the patterns set in Env (a DateFormat is not shared between threads). */
public class DateFormatFactory {
	private static final DateFormatFactory instance = new DateFormatFactory();

	public static DateFormatFactory get() {
		return instance;
	}

	private static DateFormat of(String pattern, String def) {
		// Only null falls back. Any other pattern goes to SimpleDateFormat, which throws
		// IllegalArgumentException if the pattern is invalid.
		return new SimpleDateFormat(pattern == null ? def : pattern);
	}

	public DateFormat getDateFormat() {
		return of(Env.getDateFormat(), "yyyy-MM-dd");
	}

	public DateFormat getTimeFormat() {
		return of(Env.getTimeFormat(), "HH:mm:ss");
	}

	public DateFormat getDateTimeFormat() {
		return of(Env.getDateTimeFormat(), "yyyy-MM-dd HH:mm:ss");
	}
}
