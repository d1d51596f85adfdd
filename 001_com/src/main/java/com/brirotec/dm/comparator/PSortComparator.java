/*
 * Sorting Items with this comparator orders them by value while each keeps its original index, so
 * the indexes read after the sort give the source positions in sorted order.
 */
package com.brirotec.dm.comparator;

import java.util.Comparator;

/** Compares Items by their values, so that a sort gives the original positions in order. */
public class PSortComparator implements Comparator<Object> {
	private final Comparator<Object> comparator;

	@SuppressWarnings("unchecked")
	public PSortComparator(Comparator<?> comparator) {
		this.comparator = (Comparator<Object>)comparator;
	}

	public int compare(Object o1, Object o2) {
		// Both arguments must be Items; anything else throws ClassCastException.
		return comparator.compare(((Item)o1).value, ((Item)o2).value);
	}

	/** A value and its original index. */
	public static class Item {
		public int index;
		public Object value;

		public Item(int index, Object value) {
			this.index = index;
			this.value = value;
		}
	}
}
