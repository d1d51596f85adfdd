/*
 * The no-argument form starts at rows 0 to 0 with no structure. added is false until setAdded is
 * called, and nothing in this class clears it.
 */
package com.brirotec.cellset.datacalc;

// 数据区实例：对应的结构、主格值、各子结构的实例
class BandInfo extends BandValue {
	BandStruct bs;
	BandInfo [][]subs;
	private boolean added; // 新增的数据区

	BandInfo() {
		super(0, 0, null);
	}

	BandInfo(int start, int end, BandStruct bs) {
		super(start, end, null);
		this.bs = bs;
	}

	void setAdded() {
		added = true;
	}

	boolean isAdded() {
		return added;
	}
}
