/*
 * Lays out and draws the structure view from a ViewConfig of table boxes and dimension boxes.
 * setViewConfig places every box still at (0,0) on a four-column grid and sizes the canvas. The
 * mouse handler picks the box under the pointer, drags it by the grab offset, and resizes the
 * canvas on release. paintViews draws each visible box with a header and its visible fields. The
 * abstract methods let the sheet edit, select or look up the tables behind the boxes.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;

/**
 * The structure view: one box per visible table (its visible fields listed) and per dimension.
 * Boxes are dragged to place them; a double click on a box edits its table.
 */
public abstract class SPView extends JScrollPane {
	private static final long serialVersionUID = 1L;
	/**
	 * Height in pixels of a box's header and of each field line.
	 */
	private static final int ROW = 18;
	private ViewConfig vc = new ViewConfig();
	private LogicMetaData lmd;
	private View selected, dragged;
	/**
	 * Offset from a box's corner to the point where it was grabbed. It keeps the box from jumping
	 * to the pointer during a drag.
	 */
	private int dx, dy;
	private PanelView canvas = new PanelView(this);

	public SPView() {
		canvas.setBackground(Color.WHITE);
		getViewport().add(canvas);
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				dragged = viewAt(e.getX(), e.getY());
				// A press on empty space clears dragged but keeps the earlier selection
				// highlighted.
				if (dragged == null) {
					return;
				}
				selected = dragged;
				// For example, a box at (100,50) grabbed at (130,60) gives an offset of (30,10).
				dx = e.getX() - dragged.x;
				dy = e.getY() - dragged.y;
				selectViewNode(dragged);
				// The second press of a double click also selects the box and starts a drag before
				// edit runs.
				if (e.getClickCount() == 2) {
					edit(dragged.name, dragged.type);
				}
				canvas.repaint();
			}

			public void mouseDragged(MouseEvent e) {
				if (dragged == null) {
					return;
				}
				// Positions are clamped at 0, so a box cannot leave the top or left edge. For
				// example, the pointer at (20,5) with offset (30,10) places the box at (0,0).
				dragged.x = Math.max(0, e.getX() - dx);
				dragged.y = Math.max(0, e.getY() - dy);
				canvas.repaint();
			}

			public void mouseReleased(MouseEvent e) {
				dragged = null;
				// Resizing after the drop grows or shrinks the scrollable area to fit the new
				// positions.
				resize();
			}
		};
		canvas.addMouseListener(ma);
		canvas.addMouseMotionListener(ma);
	}

	public abstract void edit(String name, byte type);

	public abstract void exchangeNode(byte type, String from, String to);

	public abstract void expandNode(View view);

	/** Tells the sheet's view tree which box was picked. */
	public abstract void selectViewNode(View view);

	public abstract Table getTable(String name);

	public abstract void expandAll(boolean isExpand);

	/** Name of the dimension a primary-key field stands for: table.field. */
	public static String getDimName(Field dim) {
		// For example, field "id" of table "customer" gives "customer.id"; a field with no table
		// gives just "id".
		return dim.getTable() == null ? dim.getName() : dim.getTable().getName() + "." + dim.getName();
	}

	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	public ViewConfig getViewConfig() {
		return vc;
	}

	public void setViewConfig(ViewConfig vc) {
		// A null config is replaced by a new one, so the rest of the class never meets a null vc.
		this.vc = vc == null ? new ViewConfig() : vc;
		int i = 0;
		for (View[] vs : new View[][] { this.vc.getTableViews(), this.vc.getDimViews() })
			if (vs != null) {
				for (View v : vs) {
					// (0,0) is taken to mean never placed. i counts every box, tables first, so
					// placed boxes still use up a grid slot. For example, the sixth box (i=5)
					// lands at x = 30 + 1*190 = 220 and y = 30 + 1*200 = 230.
					if (v.x == 0 && v.y == 0) {
						v.x = PanelView.SEP_SIZE + (i % 4) * (PanelView.VIEW_WIDTH + PanelView.SEP_SIZE);
						v.y = PanelView.SEP_SIZE + (i / 4) * PanelView.CENTER_SEP;
					}
					i++;
				}
			}
		resize();
	}

	public void changeFileName(String fileName) {
		vc.setFileName(fileName);
	}

	private int height(View v) {
		int n = 0;
		// A collapsed box counts no fields, and a null visibility array shows every field. For
		// example, three shown fields give 18*(3+1)+4 = 76 pixels.
		if (v.isExpand && v.fields != null) {
			for (int j = 0; j < v.fields.length; j++) {
				if (v.fieldsVisible == null || v.fieldsVisible[j]) {
					n++;
				}
			}
		}
		return ROW * (n + 1) + 4;
	}

	private View viewAt(int x, int y) {
		// Dimension boxes are tested before table boxes, so a dimension drawn over a table wins
		// the click. Hidden boxes are never hit.
		for (View[] vs : new View[][] { vc.getDimViews(), vc.getTableViews() })
			if (vs != null) {
				for (View v : vs)
					if (v.isVisible && new Rectangle(v.x, v.y, PanelView.VIEW_WIDTH, height(v)).contains(x, y)) {
						return v;
					}
			}
		return null;
	}

	private void resize() {
		int w = 0, h = 0;
		for (View[] vs : new View[][] { vc.getTableViews(), vc.getDimViews() })
			if (vs != null) {
				for (View v : vs) {
					// The canvas reaches the farthest box plus one gap. Hidden boxes count too.
					w = Math.max(w, v.x + PanelView.VIEW_WIDTH + PanelView.SEP_SIZE);
					h = Math.max(h, v.y + height(v) + PanelView.SEP_SIZE);
				}
			}
		canvas.setPreferredSize(new Dimension(w, h));
		canvas.revalidate();
		canvas.repaint();
	}

	void paintViews(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		int W = PanelView.VIEW_WIDTH;
		for (View[] vs : new View[][] { vc.getTableViews(), vc.getDimViews() }) {
			if (vs == null) {
				continue;
			}
			for (View v : vs) {
				if (!v.isVisible) {
					continue;
				}
				int h = height(v);
				// Boxes of type 1 get one header fill and all other boxes another.
				g.setColor(v.type == 1 ? new Color(0xDDE8F8) : new Color(0xF8ECD0));
				g.fillRect(v.x, v.y, W, ROW);
				g.setColor(v == selected ? Color.BLUE : Color.DARK_GRAY);
				// The outline covers the header and the fields. The selected box is drawn blue.
				g.drawRect(v.x, v.y, W, h);
				g.drawLine(v.x, v.y + ROW, v.x + W, v.y + ROW);
				// The baseline sits above the header's bottom edge by the font descent plus 2
				// pixels.
				g.drawString(v.name, v.x + 4, v.y + ROW - fm.getDescent() - 2);
				int y = v.y + ROW;
				if (v.isExpand && v.fields != null)
					for (int j = 0; j < v.fields.length; j++)
						if (v.fieldsVisible == null || v.fieldsVisible[j]) {
							y += ROW;
							g.drawString(v.fields[j], v.x + 8, y - fm.getDescent() - 2);
						}
			}
		}
	}
}
