/*
 * Holds a value tagged with two group numbers. DMBGNode compares these objects against mid and
 * saves them to a column as three objects: index, index2, then the value.
 */
package com.brirotec.dm.table;

import java.io.IOException;

import com.brirotec.util.Variant;

/** A value of a DMBGColumn with the group (index, index2) it belongs to; ordered by group, then value. */
public class DMBGObject implements Comparable<DMBGObject> {
	public int index, index2;
	public Object objData;

	public DMBGObject() {
	}

	public DMBGObject(int index, int index2, Object objData) {
		this.index = index;
		this.index2 = index2;
		this.objData = objData;
	}

	public int compare(DMBGObject o) {
		int c = compareIndex(o);
		// The value is compared only when both group numbers are equal.
		return c != 0 ? c : Variant.compare(objData, o.objData);
	}

	/** Order of the groups alone. */
	public int compareIndex(DMBGObject o) {
		// Orders by index, then index2; for example (1,5) sorts before (2,0).
		return index != o.index ? (index < o.index ? -1 : 1) : Integer.compare(index2, o.index2);
	}

	public int compareTo(DMBGObject o) {
		return compare(o);
	}

	public boolean equals(Object o) {
		return o instanceof DMBGObject && compare((DMBGObject)o) == 0;
	}

	public int hashCode() {
		// Uses only the group numbers, so equal objects always share a hash whatever their values.
		return index * 31 + index2;
	}

	public void load(DMDataColReader reader) throws IOException, ClassNotFoundException {
		// Reads in the same order that save writes.
		index = (Integer)reader.next();
		index2 = (Integer)reader.next();
		objData = reader.next();
	}

	public void save(DMDataColWriter writer) throws IOException {
		writer.addObject(index);
		writer.addObject(index2);
		writer.addObject(objData);
	}
}
