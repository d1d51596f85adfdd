/*
 * One shared button serves as the editor of every cell. When the table asks for it, the row is
 * kept in editingRow, and a subclass overrides clicked to act on that row.
 */
package com.brirotec.ide.dfx.query.swing;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/** A table cell that acts as an icon button: a click runs clicked() for editingRow. */
public class ImageIconEditor extends AbstractCellEditor implements TableCellEditor {
	private static final long serialVersionUID = 1L;
	private JButton button;
	/** The row whose cell was clicked. */
	protected int editingRow = -1;

	public ImageIconEditor(ImageIcon icon) {
		button = new JButton(icon);
		button.addActionListener(e -> {
			fireEditingStopped();
			// Editing is stopped first and clicked runs later on the event thread, so the table
			// has left edit mode before the subclass changes anything.
			SwingUtilities.invokeLater(() -> clicked());
		});
	}

	/** Runs when the cell is clicked. */
	protected void clicked() {
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		editingRow = row;
		return button;
	}

	public Object getCellEditorValue() {
		return null;
	}
}
