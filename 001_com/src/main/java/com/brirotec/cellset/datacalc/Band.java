/*
 * The public fields and the getters expose the same values, and nothing checks that start is not
 * after end.
 */
package com.brirotec.cellset.datacalc;

/**
 * 行区间，从start到end（含）
 */
public class Band {
	public int start;
	public int end;

	public Band(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStartRow() {
		return start;
	}

	public int getEndRow() {
		return end;
	}
}
