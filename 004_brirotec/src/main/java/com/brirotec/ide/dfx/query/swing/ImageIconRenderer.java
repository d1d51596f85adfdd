/*
 * Renders every cell of a column with the same shared label, which the constructor centres; the
 * cell value, selection and focus are ignored.
 */
package com.brirotec.ide.dfx.query.swing;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Shows the given label (an icon) in every cell of a column. */
public class ImageIconRenderer implements TableCellRenderer {
	private JLabel label;

	public ImageIconRenderer(JLabel label) {
		this.label = label;
		label.setHorizontalAlignment(JLabel.CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return label;
	}
}
