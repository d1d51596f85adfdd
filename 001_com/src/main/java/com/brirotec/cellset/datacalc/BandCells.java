/*
 * Pairs a row range with several calculated cells held in an array.
 */
package com.brirotec.cellset.datacalc;

// 数据区及其中的多个格子
class BandCells extends Band {
	CalcNormalCell []cells;

	BandCells(int start, int end, CalcNormalCell []cells) {
		super(start, end);
		this.cells = cells;
	}
}
