/*
 * Declares a byte-keyed map whose entries keep their order and can be read or removed by index,
 * from 0 to size minus 1. put replaces the value of an existing key.
 */
package com.brirotec.common;

/** An ordered map from byte keys to values; entries are also reachable by index. */
public interface IByteMap extends ICloneable, java.io.Serializable {
	Object put(byte key, Object value);

	/** Appends an entry without looking for an existing key. */
	void add(byte key, Object value);

	void putAll(IByteMap map);

	void addAll(IByteMap map);

	Object get(byte key);

	boolean containsKey(byte key);

	Object remove(byte key);

	void removeEntry(int index);

	byte getKey(int index);

	Object getValue(int index);

	short size();

	boolean isEmpty();

	void clear();
}
