/*
 * Pairs a band range from Band with its main cell's value.
 */
package com.brirotec.cellset.datacalc;

// 数据区及其主格值
class BandValue extends Band {
	Object val;

	BandValue(int start, int end, Object val) {
		super(start, end);
		this.val = val;
	}
}
