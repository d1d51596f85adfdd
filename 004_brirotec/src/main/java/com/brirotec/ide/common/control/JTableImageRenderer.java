/*
 * Renders a Byte expand state as a centred "+" or "-" mark; mark is shared with JTableImageEditor
 * so editing and display look the same.
 */
package com.brirotec.ide.common.control;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/** Shows a group's Byte expand state: 0 or 3 collapsed "+", 1 or 4 expanded "-". */
public class JTableImageRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	static String mark(Object v) {
		// Values that are not Bytes, including null, show blank.
		if (!(v instanceof Byte)) {
			return "";
		}
		byte b = (Byte) v;
		// Other byte values, e.g. 2, also show blank.
		return b == 0 || b == 3 ? "+" : b == 1 || b == 4 ? "-" : "";
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// The mark text is passed in place of the value, so the label shows the mark.
		super.getTableCellRendererComponent(table, mark(value), isSelected, hasFocus, row, column);
		setHorizontalAlignment(SwingConstants.CENTER);
		return this;
	}
}
