/*
 * Static helpers for grid controls: area normalising, position clamping, listing the cells or rows
 * of selections, measuring and drawing wrapped text, and painting header cells. Measuring and
 * drawing share wrap, so the height that getStringHeight reports matches the lines drawText draws
 * for the same font and width. Measuring without a Graphics uses the font metrics of a shared
 * hidden JLabel.
 */
package com.brirotec.ide.common.control;

import com.brirotec.cellset.ICellSet;
import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JLabel;

/** Geometry and drawing helpers shared by grid controls. */
public class ControlUtilsBase {
	public static final Color ACTIVE_BACK_COLOR = new Color(0xCC, 0xE0, 0xFF);
	public static final Color SELECTED_BACK_COLOR = new Color(0xB5, 0xD5, 0xFF);
	/**
	 * Never shown; it only supplies FontMetrics.
	 */
	private static final JLabel LABEL = new JLabel();

	private static FontMetrics fm(Font f) {
		return LABEL.getFontMetrics(f);
	}

	/** The area with begin before end in both directions. */
	public static Area adjustArea(Area a) {
		// e.g. rows 5 to 2 and columns 7 to 3 become rows 2 to 5 and columns 3 to 7.
		return new Area(Math.min(a.getBeginRow(), a.getEndRow()), Math.min(a.getBeginCol(), a.getEndCol()),
				Math.max(a.getBeginRow(), a.getEndRow()), Math.max(a.getBeginCol(), a.getEndCol()));
	}

	/** pos moved inside the cell set (rows and columns from 1). */
	public static CellLocation checkPosition(CellLocation pos, ICellSet cs) {
		if (pos == null) {
			return null;
		}
		// Clamps to 1..count: row 0 becomes 1, row 500 in a 100-row set becomes 100, and a set
		// with no rows still yields 1.
		int r = Math.max(1, Math.min(pos.getRow(), cs.getRowCount()));
		int c = Math.max(1, Math.min(pos.getCol(), cs.getColCount()));
		return new CellLocation(r, c);
	}

	/** Every cell of the CellRects or Areas in rects, as CellLocations. */
	public static Vector listSelectedCells(Vector rects) {
		// Overlapping blocks list their shared cells more than once. rects must not be null, and
		// an element other than a CellRect or an Area throws ClassCastException.
		Vector v = new Vector();
		for (Object o : rects) {
			Area a = o instanceof CellRect ? ((CellRect) o).getArea() : (Area) o;
			for (int r = a.getBeginRow(); r <= a.getEndRow(); r++)
				for (int c = a.getBeginCol(); c <= a.getEndCol(); c++) {
					v.add(new CellLocation(r, c));
				}
		}
		return v;
	}

	/** The row numbers (Integer) covered by the CellRects or Areas in areas. */
	public static HashSet listSelectedRows(Vector areas) {
		// A set, so a row covered by several blocks appears once.
		HashSet set = new HashSet();
		if (areas == null) {
			return set;
		}
		for (Object o : areas) {
			Area a = o instanceof CellRect ? ((CellRect) o).getArea() : (Area) o;
			for (int r = a.getBeginRow(); r <= a.getEndRow(); r++) {
				set.add(new Integer(r));
			}
		}
		return set;
	}

	/** Lines of text wrapped to width (explicit newlines kept). */
	static ArrayList<String> wrap(FontMetrics fm, String text, float width, boolean wrap) {
		ArrayList<String> lines = new ArrayList<String>();
		if (text == null) {
			return lines;
		}
		// Limit -1 keeps trailing empty paragraphs, so "a\n" gives two lines.
		for (String para : text.split("\n", -1)) {
			if (!wrap || width <= 0) {
				lines.add(para);
				continue;
			}
			int start = 0;
			do {
				// Each line takes at least one character even if that character is wider than
				// width, so the loop always advances.
				int end = start + 1;
				// Grows the line one character at a time while the next character still fits; e.g.
				// width 20 with 7-pixel characters takes "ab" and stops before "abc" (21).
				while (end < para.length() && fm.stringWidth(para.substring(start, end + 1)) <= width) {
					end++;
				}
				// An empty paragraph gives end 1 but substring(0, 0), so it still adds one empty
				// line, and start 1 ends the loop.
				lines.add(para.substring(start, Math.min(end, para.length())));
				start = end;
			} while (start < para.length());
		}
		return lines;
	}

	public static float getStringHeight(FontMetrics fm, String text, int width) {
		// The line count times the line height; a null text gives 0.
		return wrap(fm, text, width, true).size() * fm.getHeight();
	}

	public static float getStringHeight(String text, float width, Font font) {
		// The width is cut to whole pixels before wrapping.
		return getStringHeight(fm(font), text, (int) width);
	}

	/** Wrapped height of text, at least h. */
	public static float getStringHeight(String text, float width, Font font, float h) {
		return Math.max(h, getStringHeight(text, width, font));
	}

	/** Width of the longest line of text. */
	public static int getStringMaxWidth(FontMetrics fm, String text) {
		int w = 0;
		if (text != null) {
			// Split without a limit, so trailing empty lines are dropped; they would only add
			// width 0.
			for (String s : text.split("\n")) {
				w = Math.max(w, fm.stringWidth(s));
			}
		}
		return w;
	}

	public static float getStringMaxWidth(String text, Font font, int indent) {
		return getStringMaxWidth(fm(font), text) + indent;
	}

	/**
	 * Draws text in the box x, y, w, h: halign 0 left, 2 centre, 4 right; valign 8 top, 16 middle,
	 * 32 bottom. Returns the width of the widest line drawn.
	 */
	public static int drawText(Graphics g, String text, int x, int y, int w, int h, boolean underLine, byte halign, byte valign,
			Font font, Color c, int indent, boolean wrap) {
		if (text == null || text.length() == 0) {
			return 0;
		}
		g.setFont(font);
		g.setColor(c == null ? Color.black : c);
		FontMetrics fm = g.getFontMetrics(font);
		// Two pixels plus the indent are kept free, matching the margins applied at the left and
		// right alignment below.
		ArrayList<String> lines = wrap(fm, text, w - indent - 2, wrap);
		int th = lines.size() * fm.getHeight();
		// Any valign other than 8 or 32 centres; e.g. h 20 with two 15-pixel lines gives th 30 and
		// ty = y - 5, and the clip below cuts off the overflow.
		int ty = valign == 8 ? y : valign == 32 ? y + h - th : y + (h - th) / 2;
		java.awt.Shape clip = g.getClip();
		// Narrowed to the box and restored afterwards, so drawing outside the cell is cut off
		// without affecting later painting.
		g.clipRect(x, y, w, h);
		int max = 0;
		for (String s : lines) {
			int sw = fm.stringWidth(s);
			max = Math.max(max, sw);
			// Any halign other than 4 or 2 means left; centring ignores the indent.
			int tx = halign == 4 ? x + w - sw - 2 - indent : halign == 2 ? x + (w - sw) / 2 : x + 2 + indent;
			int base = ty + fm.getAscent();
			g.drawString(s, tx, base);
			if (underLine) {
				g.drawLine(tx, base + 1, tx + sw, base + 1);
			}
			ty += fm.getHeight();
		}
		g.setClip(clip);
		return max;
	}

	public static void gradientPaint(Graphics g, int x, int y, int w, int h, Color c) {
		Graphics2D g2 = (Graphics2D) g;
		// Vertical gradient from white at the top to c at the bottom.
		g2.setPaint(new GradientPaint(x, y, Color.white, x, y + h, c));
		g2.fillRect(x, y, w, h);
	}

	/** A row or column header cell: background, label and (when editable) a border. */
	public static void drawHeader(Graphics g, int x, int y, int w, int h, String label, float scale, Color bkColor, int flag,
			boolean editable) {
		gradientPaint(g, x, y, w, h, bkColor == null ? Color.lightGray : bkColor);
		g.setColor(Color.gray);
		g.drawRect(x, y, w - 1, h - 1);
		// The font size follows the zoom with a floor of 1, e.g. scale 0.5 gives size 6; flag 1
		// makes it bold.
		Font f = new Font("Dialog", flag == 1 ? Font.BOLD : Font.PLAIN, Math.max(1, (int) (12 * scale)));
		// The background and border are drawn either way; editable only chooses black or gray
		// text.
		drawText(g, label, x, y, w, h, false, (byte) 2, (byte) 16, f, editable ? Color.black : Color.gray, 0, false);
	}
}
