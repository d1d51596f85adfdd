package com.brirotec.common;

import java.util.Arrays;

/** A growing list of ints. */
public class IntArrayList implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private int[] data;
	private int size;

	public IntArrayList() {
		this(10);
	}

	public IntArrayList(int capacity) {
		data = new int[Math.max(capacity, 1)];
	}

	public void addInt(int v) {
		if (size == data.length) data = Arrays.copyOf(data, size * 2);
		data[size++] = v;
	}

	public void addInt(int index, int v) {
		addInt(v);
		System.arraycopy(data, index, data, index + 1, size - index - 1);
		data[index] = v;
	}

	public int getInt(int index) {
		if (index >= size) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		return data[index];
	}

	public void setInt(int index, int v) {
		data[index] = v;
	}

	public int removeInt(int index) {
		int v = getInt(index);
		System.arraycopy(data, index + 1, data, index, --size - index);
		return v;
	}

	public boolean containsInt(int v) {
		for (int i = 0; i < size; i++) if (data[i] == v) return true;
		return false;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		size = 0;
	}

	public int[] toIntArray() {
		return Arrays.copyOf(data, size);
	}
}
