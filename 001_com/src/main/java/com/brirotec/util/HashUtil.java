/*
 * Maps values and rows of values to slot numbers in 0..capacity-1, hashing numbers by their double
 * value and dates by their time so that values Variant treats as equal share a slot. Each slot
 * keeps a list ordered by Variant.compare. The bsearch methods find a key in that list, or the
 * position at which to insert it, counting from 1.
 */
package com.brirotec.util;

import com.brirotec.dm.ListBase1;
import com.brirotec.dm.Record;

/** Hash codes into a fixed number of slots, and binary search in the sorted lists of a slot. */
public class HashUtil {
	private static final int DEFAULT_CAPACITY = 204047, INIT_GROUP_SIZE = 8;
	private final int capacity;

	public HashUtil() {
		this(DEFAULT_CAPACITY);
	}

	public HashUtil(int capacity) {
		// Capacity is at least 1, so the modulo in hashCode never divides by zero.
		this.capacity = Math.max(capacity, 1);
	}

	public int getCapacity() {
		return capacity;
	}

	/** Slot of a value; values equal by Variant.isEquals share a slot (numbers by their double value). */
	public int hashCode(Object v) {
		// Java's % keeps the sign of a negative dividend, so the sign bit is masked off first to
		// keep the slot non-negative.
		return (hash(v) & 0x7fffffff) % capacity;
	}

	public int hashCode(Object[] vs) {
		int h = 0;
		for (Object v : vs) {
			// Member hashes are combined as h*31+hash, so order matters and [1,2] and [2,1]
			// usually land in different slots.
			h = h * 31 + hash(v);
		}
		return (h & 0x7fffffff) % capacity;
	}

	private static int hash(Object v) {
		if (v == null) {
			return 0;
		}
		if (v instanceof Number) {
			// Integer 1, Long 1 and Double 1.0 all hash as 1.0, which matches Variant.isEquals
			// treating them as equal.
			return Double.hashCode(((Number) v).doubleValue());
		}
		if (v instanceof java.util.Date) {
			return Long.hashCode(((java.util.Date) v).getTime());
		}
		return v.hashCode();
	}

	/** Number of places a new slot list reserves. */
	public static int getInitGroupSize() {
		return INIT_GROUP_SIZE;
	}

	/** Position (from 1) of the node (Object[]) whose first member is v, or minus the place to insert it. */
	public static int bsearch_a(ListBase1 list, Object v) {
		int low = 1, high = list.size();
		while (low <= high) {
			int mid = (low + high) >>> 1, c = Variant.compare(((Object[]) list.get(mid))[0], v);
			if (c < 0) {
				low = mid + 1;
			} else if (c > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		// With first members 10, 20, 30 and v = 25, the loop ends with low = 3 and returns -3, so
		// v belongs at position 3; since low starts at 1, the result is never 0.
		return -low;
	}

	/** As above for nodes whose first keyCount members are compared with vs. */
	public static int bsearch_a(ListBase1 list, Object[] vs, int keyCount) {
		int low = 1, high = list.size();
		while (low <= high) {
			int mid = (low + high) >>> 1, c = compare((Object[]) list.get(mid), vs, keyCount);
			if (c < 0) {
				low = mid + 1;
			} else if (c > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		return -low;
	}

	/** As above for records whose first vs.length fields are compared with vs. */
	public static int bsearch_r(ListBase1 list, Object[] vs) {
		int low = 1, high = list.size();
		// One buffer holds the compared fields and is refilled on each probe.
		Object[] fs = new Object[vs.length];
		while (low <= high) {
			int mid = (low + high) >>> 1;
			Record r = (Record) list.get(mid);
			for (int i = 0; i < fs.length; i++) {
				fs[i] = r.getNormalFieldValue(i);
			}
			int c = compare(fs, vs, vs.length);
			if (c < 0) {
				low = mid + 1;
			} else if (c > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		return -low;
	}

	private static int compare(Object[] a, Object[] b, int n) {
		for (int i = 0; i < n; i++) {
			int c = Variant.compare(a[i], b[i]);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
