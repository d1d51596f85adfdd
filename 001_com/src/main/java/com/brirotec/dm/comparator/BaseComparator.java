/*
 * Adapts Variant.compare to java.util.Comparator so engine values can go through standard library
 * sorts.
 */
package com.brirotec.dm.comparator;

import java.util.Comparator;

import com.brirotec.util.Variant;

/** Compares two values in the engine's order (Variant.compare). */
public class BaseComparator implements Comparator<Object> {
	public int compare(Object o1, Object o2) {
		return Variant.compare(o1, o2);
	}
}
