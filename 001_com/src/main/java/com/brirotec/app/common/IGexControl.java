/*
 * Implementations report a zoom factor and answer visibility one row at a time.
 */
package com.brirotec.app.common;

/** What cell-set parsing asks of a grid control: its zoom and which rows show. */
public interface IGexControl {
	float getDisplayScale();

	boolean isRowVisible(int row);
}
