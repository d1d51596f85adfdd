/*
 * Builds a check list from a map of table names to arrays of missing field names, one row per
 * entry, and every row starts checked. After the dialog closes, getOption tells which button
 * closed it and getSelectedMap returns the entries still checked, with their original map values.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Lists tables (and fields, a null value meaning the whole table) that the metadata no longer
 * has. getOption: 0 remove the checked ones, 1 keep all, -1 cancel.
 */
public class DialogTableField extends DialogBase {
	private static final long serialVersionUID = 1L;
	private Map map;
	private JTableEx table;

	/** titles: the table column title and the field column title. */
	public DialogTableField(Map map, String[] titles) {
		super(IdeGtmMessage.get().getMessage("dialogtablefield.title"), 520, 360);
		this.map = map;
		// Column 0 holds the check boxes, column 1 the map key and column 2 the joined fields, and
		// only column 0 stays editable.
		table = new JTableEx(new String[] { IdeGtmMessage.get().getMessage("dialogtablefield.remove"), titles[0], titles[1] });
		table.setColumnCheckBox(0);
		table.setColumnEditable(1, false);
		table.setColumnEditable(2, false);
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Object k = it.next();
			String[] fs = (String[]) map.get(k);
			// A null field array means the whole table and shows as an empty cell; for example,
			// key T with {a, b} gives the row [true, T, "a,b"].
			table.addRow(new Object[] { Boolean.TRUE, k, fs == null ? "" : String.join(",", fs) });
		}
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		jBOK.setText(IdeGtmMessage.get().getMessage("dialogtablefield.remove"));
		JButton keep = new JButton(IdeGtmMessage.get().getMessage("dialogtablefield.keep"));
		keep.addActionListener(e -> {
			m_option = 1;
			dispose();
		});
		buttons.add(keep, 1);
	}

	/** The checked rows of the map. */
	public Map getSelectedMap() {
		table.acceptText();
		Map m = new LinkedHashMap();
		for (int r = 0; r < table.getRowCount(); r++)
			if (Boolean.TRUE.equals(table.data.getValueAt(r, 0))) {
				// The lookup uses the key object stored in column 1, so the original value comes
				// back, whether a field array or null, and the rows keep their order.
				m.put(table.data.getValueAt(r, 1), map.get(table.data.getValueAt(r, 1)));
			}
		return m;
	}

	public int getOption() {
		// JOptionPane.OK_OPTION is 0, so OK maps to 0, the keep button's 1 stays 1, and any other
		// value becomes -1.
		return m_option == JOptionPane.OK_OPTION ? 0 : m_option == 1 ? 1 : -1;
	}
}
