/*
 * Holder of four public ints that FreeLayout reads on every layout pass, so changing them takes
 * effect at the next layout.
 */
package com.brirotec.ide.common.swing;

/** Absolute bounds for FreeLayout; a negative width or height means the preferred size. */
public class FreeConstraints {
	public int x, y, width, height;

	public FreeConstraints(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
