/*
 * Orders two strings by locale collation, and any other pair, including a string against a number,
 * by Variant.compare.
 */
package com.brirotec.dm.comparator;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import com.brirotec.util.Variant;

/** Compares strings by the collation of a locale, other values by Variant.compare. */
public class LocaleComparator implements Comparator<Object> {
	private final Collator collator;

	public LocaleComparator(String loc) {
		// A null locale uses the default collator; underscores become hyphens, so zh_CN is read as
		// the language tag zh-CN.
		collator = loc == null ? Collator.getInstance() : Collator.getInstance(Locale.forLanguageTag(loc.replace('_', '-')));
	}

	public int compare(Object o1, Object o2) {
		if (o1 instanceof String && o2 instanceof String) {
			return collator.compare(o1, o2);
		}
		return Variant.compare(o1, o2);
	}
}
