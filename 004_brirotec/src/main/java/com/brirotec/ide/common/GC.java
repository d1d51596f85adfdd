/*
 * Holds fixed values of the desktop tools: the UI language found from the default locale, a
 * sentinel text, a default font, and date and time patterns.
 */
package com.brirotec.ide.common;

import java.awt.Font;
import java.util.Locale;

/** Constants of the desktop tools. */
public class GC {
	/** 0 simplified Chinese, 1 traditional Chinese, 2 English, 3 Japanese, 4 other. */
	public static final byte LANGUAGE = language();
	/** Marks a value as "not set" (compared by identity). */
	public static final String NULL = new String("GC.NULL");
	public static final char SEPERATOR = ',';
	public static final Font font = new Font("Dialog", Font.PLAIN, 12);
	public static final String FT_MD = "MM-dd";
	public static final String DEFAULT_LOGO_OLD = "com/brirotec/ide/common/resources/logo_old";
	public static final String[] dateFormats = { "yyyy-MM-dd", "yyyy/MM/dd", "MM/dd/yyyy", "dd/MM/yyyy", "yyyy年MM月dd日" };
	public static final String[] timeFormats = { "HH:mm:ss", "HH:mm", "hh:mm:ss a" };
	public static final String[] dateTimeFormats = { "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "MM/dd/yyyy HH:mm:ss" };

	/**
	 * Runs once, when GC is loaded, so later locale changes do not affect LANGUAGE; for example
	 * zh_HK gives 1, zh_SG gives 0 and fr_FR gives 4.
	 */
	private static byte language() {
		Locale l = Locale.getDefault();
		if (l.getLanguage().equals("zh")) {
			return (byte) (l.getCountry().equals("TW") || l.getCountry().equals("HK") ? 1 : 0);
		}
		return (byte) (l.getLanguage().equals("en") ? 2 : l.getLanguage().equals("ja") ? 3 : 4);
	}
}
