/*
 * Copies a style cell's per-side border settings into three arrays indexed by side, so drawing
 * code can loop over the sides instead of calling twelve getters.
 */
package com.brirotec.ide.common.control;

import com.brirotec.cellset.IStyleCell;

/** The four borders of one cell to draw: style, colour and width of left, right, top, bottom. */
public class BorderStyle {
	/** Index by side: 0 left, 1 right, 2 top, 3 bottom. */
	byte[] style = new byte[4];
	int[] color = new int[4];
	/**
	 * Widths default to 1; colours start at 0.
	 */
	float[] width = { 1, 1, 1, 1 };

	public void setStyleCell(IStyleCell c) {
		if (c == null) {
			// Only the styles are reset, so colours and widths keep their previous values.
			style = new byte[4];
			return;
		}
		setLBStyle(c.getLBStyle()); setLBColor(c.getLBColor()); setLBWidth(c.getLBWidth());
		setRBStyle(c.getRBStyle()); setRBColor(c.getRBColor()); setRBWidth(c.getRBWidth());
		setTBStyle(c.getTBStyle()); setTBColor(c.getTBColor()); setTBWidth(c.getTBWidth());
		setBBStyle(c.getBBStyle()); setBBColor(c.getBBColor()); setBBWidth(c.getBBWidth());
	}

	/**
	 * side must be 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public byte getStyle(int side) { return style[side]; }
	public int getColor(int side) { return color[side]; }
	public float getWidth(int side) { return width[side]; }
	public void setLBStyle(byte s) { style[0] = s; }
	public void setRBStyle(byte s) { style[1] = s; }
	public void setTBStyle(byte s) { style[2] = s; }
	public void setBBStyle(byte s) { style[3] = s; }
	public void setLBColor(int c) { color[0] = c; }
	public void setRBColor(int c) { color[1] = c; }
	public void setTBColor(int c) { color[2] = c; }
	public void setBBColor(int c) { color[3] = c; }
	public void setLBWidth(float w) { width[0] = w; }
	public void setRBWidth(float w) { width[1] = w; }
	public void setTBWidth(float w) { width[2] = w; }
	public void setBBWidth(float w) { width[3] = w; }
	public byte getLBStyle() { return style[0]; }
	public byte getRBStyle() { return style[1]; }
	public byte getTBStyle() { return style[2]; }
	public byte getBBStyle() { return style[3]; }
}
