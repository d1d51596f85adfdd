package com.brirotec.ide.common.escontrol;

import com.brirotec.ide.common.swing.JTableEx;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicComboPopup;

/** The popup of an ESJComboBoxTableEditor: its table; clicking a row selects that row. */
public class TableExComboPopup extends BasicComboPopup {
	private static final long serialVersionUID = 1L;

	public TableExComboPopup(JComboBox combo) {
		super(combo);
		JTableEx table = ((ESJComboBoxTableEditor) combo).getTable();
		table.setEnabled(true);
		table.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				if (row < 0) return;
				comboBox.setSelectedItem(new Integer(row));
				comboBox.setPopupVisible(false);
			}
		});
		removeAll();
		setLayout(new BorderLayout());
		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new java.awt.Dimension(Math.max(200, combo.getWidth()), 150));
		add(sp, BorderLayout.CENTER);
	}
}
