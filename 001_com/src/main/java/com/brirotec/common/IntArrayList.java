/*
 * An ArrayList of boxed Integers, with methods that take and return plain ints.
 */
package com.brirotec.common;

import java.util.ArrayList;

/** A list of ints with int-typed access. */
public class IntArrayList extends ArrayList<Integer> {
	private static final long serialVersionUID = 1L;

	public IntArrayList() {
	}

	public IntArrayList(int capacity) {
		super(capacity);
	}

	public void addInt(int v) {
		add(v);
	}

	public void addInt(int index, int v) {
		add(index, v);
	}

	public int getInt(int index) {
		return get(index);
	}

	public int removeIntAt(int index) {
		// The int argument picks the remove(int index) overload, so this removes by position, not
		// by value.
		return remove(index);
	}

	public int indexOfInt(int v) {
		return indexOf(v);
	}

	public boolean containsInt(int v) {
		return contains(v);
	}

	public int[] toIntArray() {
		int[] a = new int[size()];
		for (int i = 0; i < a.length; i++) {
			// Each element is unboxed into the new array, in list order.
			a[i] = get(i);
		}
		return a;
	}
}
