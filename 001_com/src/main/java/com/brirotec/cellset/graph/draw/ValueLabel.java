/*
 * Pending value label whose package-private fields are read directly by DrawBase.outLabels.
 */
package com.brirotec.cellset.graph.draw;

import java.awt.Color;
import java.awt.Point;

/**
 * 图上标注的数值，画完图形后统一输出，position为1在点的上方，2在下方
 */
public class ValueLabel {
	String text;
	Point p;
	Color c;
	byte position;

	public ValueLabel(String text, Point p, Color c) {
		// Defaults to position 1, which places the label above the point.
		this(text, p, c, (byte)1);
	}

	public ValueLabel(String text, Point p, Color c, byte position) {
		this.text = text;
		this.p = p;
		this.c = c;
		this.position = position;
	}
}
