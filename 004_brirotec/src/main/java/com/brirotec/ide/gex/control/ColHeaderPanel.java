/*
 * Paints the column header strip and records, for every column it draws, its left x and width in
 * the control's shared cellX/cellW arrays. lookupCol and the header mouse handling read those
 * arrays back to map a mouse x to a column. paintComponent resets the arrays and draws the
 * unfrozen columns from the first one that starts right of contentX. It then draws the frozen
 * columns over the left of the view. A column's highlight comes from whole-column selection or
 * from lying inside a selected area.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Column header of a gex cell set: one title per column (A, B, ...), laid out like the content
 * panel (frozen columns at the left of the view, then the body from the first column that starts
 * inside it). The x and width of each drawn column go to control.cellX/cellW, indexed by column.
 */
public class ColHeaderPanel extends JPanel {
	private GexControl control;
	private boolean editable = true;

	public ColHeaderPanel(GexControl control) {
		this(control, true);
	}

	public ColHeaderPanel(GexControl control, boolean editable) {
		this.control = control;
		this.editable = editable;
		// Sized cols+1 so a column number c (1..cols) is its own index; slot 0 is never written.
		control.cellX = new int[control.gex.getColCount() + 1];
		control.cellW = new int[control.gex.getColCount() + 1];
	}

	public static int getH(GexControl control) {
		// Header height follows the zoom, truncated: scale 1.5 gives 37, from 37.5.
		return (int) (25 * control.scale);
	}

	public Dimension getPreferredSize() {
		return new Dimension(control.getContentPanel() == null ? 0 : control.getContentPanel().getPreferredSize().width,
				getH(control) + 1);
	}

	public void paintComponent(Graphics g) {
		CellSetParser parser = new CellSetParser(control.gex);
		int cols = control.gex.getColCount();
		// The column count may have changed since the last paint. Zeroing stale entries gives
		// undrawn columns width 0, so lookupCol skips them.
		if (control.cellX == null || control.cellX.length != cols + 1) {
			control.cellX = new int[cols + 1];
			control.cellW = new int[cols + 1];
		} else {
			java.util.Arrays.fill(control.cellX, 0);
			java.util.Arrays.fill(control.cellW, 0);
		}
		Rectangle rect = control.getViewport().getViewRect();
		int h = getH(control);
		g.clearRect(rect.x, 0, rect.width + 1, h + 1);
		int fCol = control.gex.getFreezeHeaderCol();
		int contentX = rect.x + parser.getHeaderWidth(rect, control);
		// Stays cols+1 when no column starts right of contentX, so the body loop draws nothing.
		int start = cols + 1;
		// x is column c's left edge counted from 1. With all widths 80 and contentX 100: c=1 at
		// x=1, c=2 at x=81, c=3 at x=161 > 100, so start is 3.
		for (int c = 1, x = 1; c <= cols; x += parser.getColWidth(control, c), c++) {
			if (x > contentX) {
				start = c;
				break;
			}
		}
		// Keeps the 1 px left margin that the x of the loop above also starts from.
		if (contentX == 0) {
			contentX = 1;
		}
		// Frozen columns are skipped here without moving x. Drawing stops once x passes the right
		// edge of the view.
		for (int c = start, x = contentX; c <= cols && x < rect.x + rect.width; c++) {
			if (c > fCol) {
				x = drawCol(g, parser, c, x, h);
			}
		}
		// Frozen columns are drawn last, from the view's left edge, so they paint over any body
		// columns there.
		for (int c = 1, x = rect.x + 1; c <= fCol && c <= cols; c++) {
			x = drawCol(g, parser, c, x, h);
		}
	}

	private int drawCol(Graphics g, CellSetParser parser, int c, int x, int h) {
		int w = parser.getColWidth(control, c);
		control.cellX[c] = x;
		control.cellW[c] = w;
		// A hidden column still records its position, but with width 0 it is never matched and
		// nothing is drawn.
		if (w == 0) {
			return x;
		}
		// 0 not selected, 1 inside a selected area, 2 whole column selected
		int flag = control.m_selectedCols.contains(new Integer(c)) ? 2 : 0;
		Vector areas = control.getSelectedAreas();
		for (int i = 0; flag == 0 && areas != null && i < areas.size(); i++) {
			Area a = (Area) areas.get(i);
			if (c >= a.getBeginCol() && c <= a.getEndCol()) {
				flag = 1;
			}
		}
		ControlUtils.drawHeader(g, x, 0, w, h, CellLocation.toCol(c), control.scale, Color.lightGray, flag, editable);
		// The next column's left edge.
		return x + w;
	}

	/** The column drawn at x, or -1. */
	public int lookupCol(int x) {
		// Returns the first drawn column whose span holds x; zero-width entries never match.
		for (int c = 1; control.cellX != null && c < control.cellX.length; c++) {
			if (control.cellW[c] > 0 && x >= control.cellX[c] && x < control.cellX[c] + control.cellW[c]) {
				return c;
			}
		}
		return -1;
	}
}
