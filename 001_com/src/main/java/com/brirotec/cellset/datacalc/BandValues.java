/*
 * Pairs a band range with several cell values. Bands compare member by member through
 * Variant.compare, and the first unequal pair decides; equal value lists make bands equal.
 */
package com.brirotec.cellset.datacalc;

import com.brirotec.util.Variant;

// 数据区及其多个格子的值，按值比较
class BandValues extends Band implements Comparable {
	Object []vals;

	BandValues(int start, int end, Object []vals) {
		super(start, end);
		this.vals = vals;
	}

	public int compareTo(Object o) {
		Object []vals2 = ((BandValues)o).vals;
		// The other band's array must be at least as long as this one.
		for (int i = 0; i < vals.length; ++i) {
			int cmp = Variant.compare(vals[i], vals2[i]);
			if (cmp != 0) {
				return cmp;
			}
		}

		return 0;
	}

	public boolean equals(Object o) {
		return o instanceof BandValues && compareTo(o) == 0;
	}
}
