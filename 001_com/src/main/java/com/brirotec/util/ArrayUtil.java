/*
 * Thin static wrappers that sort object arrays with an untyped comparator.
 */
package com.brirotec.util;

import java.util.Arrays;
import java.util.Comparator;

public class ArrayUtil {
	/** Stable sort of a by c. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void sort(Object[] a, Comparator c) {
		Arrays.sort(a, c);
	}

	/** Stable sort of a[from..to) by c. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void sort(Object[] a, int from, int to, Comparator c) {
		// from is inclusive and to is exclusive, and Arrays.sort rejects a from greater than to or
		// indexes outside the array.
		Arrays.sort(a, from, to, c);
	}
}
