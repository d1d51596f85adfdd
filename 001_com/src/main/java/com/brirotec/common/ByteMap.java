/*
 * Keeps byte-keyed entries in two parallel arrays in insertion order, finds keys by a linear
 * search, and doubles the arrays when they are full. put replaces the first entry with the key,
 * but add appends even when the key is already there, so duplicates can exist and get returns the
 * first. The map writes itself as a count followed by key and typed value pairs, and fillRecord
 * rebuilds it from those bytes.
 */
package com.brirotec.common;

import java.util.Arrays;

public class ByteMap implements IByteMap, IRecord {
	private static final long serialVersionUID = 1L;
	private byte[] keys;
	private Object[] values;
	private int size;

	public ByteMap() {
		this((short) 8);
	}

	public ByteMap(short capacity) {
		// There is always at least one slot, so the doubling in add always grows the arrays.
		keys = new byte[Math.max(capacity, 1)];
		values = new Object[keys.length];
	}

	private int indexOf(byte key) {
		for (int i = 0; i < size; i++) {
			if (keys[i] == key) {
				return i;
			}
		}
		return -1;
	}

	public Object put(byte key, Object value) {
		int i = indexOf(key);
		if (i < 0) {
			add(key, value);
			return null;
		}
		Object old = values[i];
		values[i] = value;
		return old;
	}

	public void add(byte key, Object value) {
		if (size == keys.length) {
			// With the default capacity of 8, the ninth entry grows both arrays to 16.
			keys = Arrays.copyOf(keys, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		keys[size] = key;
		values[size++] = value;
	}

	public void putAll(IByteMap map) {
		for (int i = 0; map != null && i < map.size(); i++) {
			put(map.getKey(i), map.getValue(i));
		}
	}

	public void addAll(IByteMap map) {
		for (int i = 0; map != null && i < map.size(); i++) {
			add(map.getKey(i), map.getValue(i));
		}
	}

	public Object get(byte key) {
		int i = indexOf(key);
		return i < 0 ? null : values[i];
	}

	public boolean containsKey(byte key) {
		return indexOf(key) >= 0;
	}

	public Object remove(byte key) {
		int i = indexOf(key);
		if (i < 0) {
			return null;
		}
		Object old = values[i];
		removeEntry(i);
		return old;
	}

	public void removeEntry(int index) {
		System.arraycopy(keys, index + 1, keys, index, size - index - 1);
		System.arraycopy(values, index + 1, values, index, size - index - 1);
		// The freed last slot is cleared so the map no longer holds that value.
		values[--size] = null;
	}

	public byte getKey(int index) {
		return keys[index];
	}

	public Object getValue(int index) {
		return values[index];
	}

	public short size() {
		return (short) size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		// Old values are released, while the arrays keep their length.
		Arrays.fill(values, null);
		size = 0;
	}

	public byte[] serialize() throws java.io.IOException {
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			out.writeByte(keys[i]);
			// Values are written with any set to true, so values of other types go through Java
			// serialization.
			out.writeObject(values[i], true);
		}
		return out.toByteArray();
	}

	public void fillRecord(byte[] buf) throws java.io.IOException, ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
		// Entries already in the map are dropped first; the stored entries are then added in their
		// stored order without key checks.
		clear();
		for (int i = in.readInt(); i > 0; i--) {
			add(in.readByte(), in.readObject(true));
		}
	}

	/** Copies the entries; values that are ICloneable are deep-cloned. */
	public Object deepClone() {
		ByteMap m = new ByteMap((short) Math.max(size, 1));
		for (int i = 0; i < size; i++) {
			Object v = values[i];
			m.add(keys[i], v instanceof ICloneable ? ((ICloneable) v).deepClone() : v);
		}
		return m;
	}
}
