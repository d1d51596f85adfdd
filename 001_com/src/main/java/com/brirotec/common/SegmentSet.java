package com.brirotec.common;

import java.util.LinkedHashMap;

/** The name=value pairs of a text such as "3=1;7=0", in order. */
public class SegmentSet extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public SegmentSet(String s) {
		if (s == null) {
			return;
		}
		ArgumentTokenizer at = new ArgumentTokenizer(s, ';');
		while (at.hasMoreTokens()) {
			String t = at.nextToken();
			int i = t.indexOf('=');
			if (t.trim().length() > 0) {
				put((i < 0 ? t : t.substring(0, i)).trim(), i < 0 ? null : t.substring(i + 1).trim());
			}
		}
	}
}
