/*
 * Keeps members in elementData at indexes 1 through size, with slot 0 unused and the array always
 * at least size + 1 long, so a public index is the array index with no offset. Callers must keep
 * indexes of get, set and remove between 1 and size.
 */
package com.brirotec.dm;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * An array list whose first member is at index 1 (slot 0 stays empty).
 */
public class ListBase1 implements Serializable {
	private static final long serialVersionUID = 1L;
	protected Object[] elementData;
	protected int size;

	public ListBase1() {
		this(8);
	}

	public ListBase1(int capacity) {
		elementData = new Object[capacity + 1];
	}

	public ListBase1(Object[] values) {
		this(values.length);
		addAll(values);
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public Object get(int index) {
		return elementData[index];
	}

	public Object set(int index, Object o) {
		Object old = elementData[index];
		elementData[index] = o;
		return old;
	}

	public void ensureCapacity(int capacity) {
		if (capacity >= elementData.length) {
			// Grows by half plus one, or to the needed size if that is more: with length 9 and
			// capacity 9 the new length is max(10, 14) = 14.
			elementData = Arrays.copyOf(elementData, Math.max(capacity + 1, elementData.length * 3 / 2 + 1));
		}
	}

	public void add(Object o) {
		ensureCapacity(size + 1);
		elementData[++size] = o;
	}

	/** Inserts o so that it becomes member index; later members move back one place. */
	public void add(int index, Object o) {
		ensureCapacity(size + 1);
		// Moves members index through size up by one; index may be size + 1 to append.
		System.arraycopy(elementData, index, elementData, index + 1, size - index + 1);
		elementData[index] = o;
		size++;
	}

	public void addAll(Object[] values) {
		ensureCapacity(size + values.length);
		System.arraycopy(values, 0, elementData, size + 1, values.length);
		size += values.length;
	}

	public void addAll(ListBase1 list) {
		ensureCapacity(size + list.size);
		System.arraycopy(list.elementData, 1, elementData, size + 1, list.size);
		size += list.size;
	}

	public Object remove(int index) {
		Object old = elementData[index];
		System.arraycopy(elementData, index + 1, elementData, index, size - index);
		// Clears the freed last slot so the list keeps no reference to the removed member.
		elementData[size--] = null;
		return old;
	}

	public void clear() {
		// The capacity is kept; only the references are cleared.
		Arrays.fill(elementData, null);
		size = 0;
	}

	public void trimToSize() {
		if (elementData.length > size + 1) {
			elementData = Arrays.copyOf(elementData, size + 1);
		}
	}

	public Object[] toArray() {
		return Arrays.copyOfRange(elementData, 1, size + 1);
	}

	public Object[] toArray(Object[] a) {
		if (a.length < size) {
			// A larger array gets the members at its start and keeps its later entries unchanged.
			a = (Object[])java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size);
		}
		System.arraycopy(elementData, 1, a, 0, size);
		return a;
	}

	@SuppressWarnings("unchecked")
	public void sort(Comparator<Object> c) {
		Arrays.sort(elementData, 1, size + 1, c);
	}

	/** Binary search in the sorted list: the index if found, else -(insertion index). */
	@SuppressWarnings("unchecked")
	public int binarySearch(Object key, Comparator<Object> c) {
		int low = 1, high = size;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int cmp = c.compare(elementData[mid], key);
			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		// Member indexes start at 1, so a miss never returns 0. For [10, 20, 30] and key 25, low
		// ends at 3 and the result is -3.
		return -low;
	}

	public int binarySearch(Object key) {
		return binarySearch(key, new com.brirotec.dm.comparator.BaseComparator());
	}
}
