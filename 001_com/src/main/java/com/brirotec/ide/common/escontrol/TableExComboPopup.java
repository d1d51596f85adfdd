/*
 * Replaces the basic popup list with the editor's JTableEx in a scroll pane, built on the first
 * show and reused after that; a released click on a row sets that row index, as an Integer, as the
 * combo's selected item and closes the popup.
 */
package com.brirotec.ide.common.escontrol;

import com.brirotec.ide.common.swing.JTableEx;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * The popup of an ESJComboBoxTableEditor: its table (taken when first shown, since the UI is made
 * before the table is set); clicking a row selects that row.
 */
public class TableExComboPopup extends BasicComboPopup {
	private static final long serialVersionUID = 1L;
	private JTableEx table;

	public TableExComboPopup(JComboBox combo) {
		super(combo);
	}

	public void show() {
		// table doubles as the built-once flag, so later shows add no second mouse listener.
		if (table == null) {
			table = ((ESJComboBoxTableEditor) comboBox).getTable();
			table.setEnabled(true);
			table.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					int row = table.rowAtPoint(e.getPoint());
					if (row < 0) {
						return;
					}
					comboBox.setSelectedItem(new Integer(row));
					comboBox.setPopupVisible(false);
				}
			});
			removeAll();
			setLayout(new BorderLayout());
			add(new JScrollPane(table), BorderLayout.CENTER);
		}
		// At least 200 wide and always 150 high; e.g. a 120-wide combo gets 200, a 300-wide one
		// gets 300.
		setPreferredSize(new Dimension(Math.max(200, comboBox.getWidth()), 150));
		show(comboBox, 0, comboBox.getHeight());
	}
}
