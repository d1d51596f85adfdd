/*
 * Abstract scroll pane for a grid control; subclasses supply its cell set, zoom factor and row
 * visibility.
 */
package com.brirotec.ide.common.control;

import com.brirotec.cellset.ICellSet;

import javax.swing.JScrollPane;

/** The scrolling grid control a sheet edits. */
public abstract class ControlBase extends JScrollPane {
	private static final long serialVersionUID = 1L;

	public abstract ICellSet getICellSet();

	/** Zoom factor, 1 for 100%. */
	public abstract float getDisplayScale();

	public abstract boolean isRowVisible(int row);
}
