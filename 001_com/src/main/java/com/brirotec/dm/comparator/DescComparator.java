/*
 * Wraps any comparator and swaps its arguments, so ascending order becomes descending; the
 * unchecked cast lets comparators of any element type be wrapped.
 */
package com.brirotec.dm.comparator;

import java.util.Comparator;

/** Reverses the order of another comparator. */
public class DescComparator implements Comparator<Object> {
	private final Comparator<Object> comparator;

	@SuppressWarnings("unchecked")
	public DescComparator(Comparator<?> comparator) {
		this.comparator = (Comparator<Object>)comparator;
	}

	public int compare(Object o1, Object o2) {
		return comparator.compare(o2, o1);
	}
}
