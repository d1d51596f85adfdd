/*
 * Table renderer that draws an Icon cell value as an icon with no text.
 */
package com.brirotec.ide.dfx.store;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;

/** Shows a cell's icon value without text. */
public class ImageCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	/**
	 * A value that is not an Icon leaves the cell blank, and text is always cleared.
	 */
	protected void setValue(Object value) {
		setIcon(value instanceof Icon ? (Icon) value : null);
		setText(null);
	}
}
