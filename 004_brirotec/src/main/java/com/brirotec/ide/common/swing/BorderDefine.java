/*
 * Value object for one border, defaulting to style 1, opaque black and width 1. clone copies the
 * three fields into a new instance, and equals compares all three.
 */
package com.brirotec.ide.common.swing;

/**
 * One cell border: style (0 none, 1 solid, 2 dashed, 3 dotted, 4 double, 5 dash-dot), int RGB
 * colour and width.
 */
public class BorderDefine implements Cloneable {
	private byte style = 1;
	/**
	 * 0xFF000000 is opaque black: alpha FF with red, green and blue all 0.
	 */
	private int color = 0xFF000000;
	private float width = 1;

	public BorderDefine() {
	}

	public BorderDefine(byte style, int color, float width) {
		this.style = style;
		this.color = color;
		this.width = width;
	}

	public byte getStyle() {
		return style;
	}

	public Byte getObjectStyle() {
		return new Byte(style);
	}

	public void setStyle(byte style) {
		this.style = style;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public Object clone() {
		return new BorderDefine(style, color, width);
	}

	public boolean equals(Object o) {
		if (!(o instanceof BorderDefine)) {
			return false;
		}
		BorderDefine b = (BorderDefine) o;
		// width is compared with ==, so only floats that are exactly equal match.
		return b.style == style && b.color == color && b.width == width;
	}

	public int hashCode() {
		// width is left out, which still agrees with equals. The int arithmetic wraps, so style 1
		// with 0xFF000000 gives 31 + 0xFF000000 without error.
		return style * 31 + color;
	}
}
