/*
 * Pairs a row range with one calculated cell; the class is package-private.
 */
package com.brirotec.cellset.datacalc;

// 数据区及其中的一个格子
class BandCell extends Band {
	CalcNormalCell cell;

	BandCell(int start, int end, CalcNormalCell cell) {
		super(start, end);
		this.cell = cell;
	}
}
