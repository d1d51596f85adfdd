/*
 * Canvas of the structure view. It paints its background and then lets its owning SPView draw
 * every box. The static sizes are read by SPView for layout, hit tests and drawing; they are
 * static and not final, so changing one affects every view.
 */
package com.brirotec.ide.dfx.query.base;

import java.awt.Graphics;

import javax.swing.JPanel;

/** The drawing surface of the structure view; its sizes are kept in config/viewconfig.xml. */
public class PanelView extends JPanel {
	private static final long serialVersionUID = 1L;
	/** Width of a box, gap between boxes, and the row step of the first layout. */
	public static int VIEW_WIDTH = 160, SEP_SIZE = 30, CENTER_SEP = 200;
	private SPView owner;

	PanelView(SPView owner) {
		this.owner = owner;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		owner.paintViews(g);
	}
}
