/*
 * An instance of a BandPath node over a row range, with the instances of the next level held in
 * subs.
 */
package com.brirotec.cellset.datacalc;

// 数据区路径的实例：主格值及下一层的实例
class BandPathInfo extends BandValue {
	BandPath bp;
	BandPathInfo []subs;

	BandPathInfo(int start, int end, BandPath bp) {
		super(start, end, null);
		this.bp = bp;
	}
}
