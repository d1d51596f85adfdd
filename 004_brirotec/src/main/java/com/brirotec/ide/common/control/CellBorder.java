/*
 * Draws the lines around grid cells from a static drawing context: setEnv stores the Graphics, the
 * BorderStyle and the editing flag, and every later drawBorder call paints with them until setEnv
 * is called again. The four-side drawBorder splits a cell box into top, bottom, left and right
 * lines. The line method picks that side's style, width and colour, draws the line and puts the
 * previous stroke back.
 */
package com.brirotec.ide.common.control;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Draws cell borders (style 0 none, 1 solid, 2 dashed, 3 dotted, 4 double, 5 dash-dot) in the
 * environment set by setEnv; a cell without borders gets the light grid line unless editing.
 */
public class CellBorder {
	/**
	 * Shared by all calls and null until setEnv is called; while it or bs is null, drawBorder
	 * draws nothing.
	 */
	private static Graphics g;
	private static BorderStyle bs;
	private static boolean editing;

	public static void setEnv(Graphics g, BorderStyle bs, int row, int col, int rowCount, int colCount, boolean isEditing) {
		CellBorder.g = g;
		CellBorder.bs = bs;
		CellBorder.editing = isEditing;
	}

	/** Draws the four borders of the cell at x, y sized w x h. */
	public static void drawBorder(int x, int y, int w, int h) {
		drawBorder(x, y, x + w, y, 1, 0);
		drawBorder(x, y + h, x + w, y + h, 2, 0);
		drawBorder(x, y, x, y + h, 3, 0);
		drawBorder(x + w, y, x + w, y + h, 4, 0);
	}

	/** One border line from x1,y1 to x2,y2; side 1 top, 2 bottom, 3 left, 4 right; shift moves it inwards. */
	public static void drawBorder(int x1, int y1, int x2, int y2, int side, int shift) {
		if (g == null || bs == null) {
			return;
		}
		// The BorderStyle arrays are indexed left 0, right 1, top 2, bottom 3, so side 1 (top)
		// reads index 2 and side 4 (right) reads index 1.
		int i = side == 1 ? 2 : side == 2 ? 3 : side == 3 ? 0 : 1;
		byte style = bs.style[i];
		boolean horiz = y1 == y2;
		// Top and left move by +shift and bottom and right by -shift, so every side moves towards
		// the cell's inside; e.g. shift 1 moves a bottom line at y 40 up to 39.
		int d = (side == 1 || side == 3) ? shift : -shift;
		if (horiz) {
			y1 += d;
			y2 += d;
		} else {
			x1 += d;
			x2 += d;
		}
		// Style 0 means no border: the grid line is drawn instead, except while editing, when
		// nothing is drawn.
		if (style == 0) {
			if (editing) {
				return;
			}
			g.setColor(new Color(0xE0E0E0));
			g.drawLine(x1, y1, x2, y2);
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		Stroke old = g2.getStroke();
		// A width of 0 still draws a one-pixel line.
		float w = Math.max(1, bs.width[i]);
		float[] dash = style == 2 ? new float[] { 6, 3 } : style == 3 ? new float[] { 1, 2 } : style == 5 ?
				new float[] { 8, 3, 2, 3 } : null;
		g2.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0));
		g.setColor(new Color(bs.color[i], true));
		if (style == 4) {
			// The two lines sit o pixels either side of the border position; e.g. width 1 gives o
			// 2, so a horizontal double line at y 40 becomes lines at 38 and 42.
			int o = (int) w + 1;
			if (horiz) {
				g.drawLine(x1, y1 - o, x2, y2 - o);
				g.drawLine(x1, y1 + o, x2, y2 + o);
			} else {
				g.drawLine(x1 - o, y1, x2 - o, y2);
				g.drawLine(x1 + o, y1, x2 + o, y2);
			}
		} else {
			g.drawLine(x1, y1, x2, y2);
		}
		// Restoring the stroke keeps it from carrying over into later painting with the same
		// Graphics.
		g2.setStroke(old);
	}
}
