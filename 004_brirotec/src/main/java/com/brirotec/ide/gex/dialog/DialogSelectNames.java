/*
 * Multi-select list of names whose choices survive filtering: the selected vector holds every
 * choice, while the JList only shows the names passing the filter. Each filter pass first saves
 * the choices made in the shown rows, then rebuilds the list and reselects what the vector holds.
 * getNames does the same save before reading, so it sees the latest clicks.
 */
package com.brirotec.ide.gex.dialog;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Picks some of names (existNames preselected); the filter field, when shown, narrows the list
 * to the names containing its text.
 */
public class DialogSelectNames extends DialogGex {
	private Vector names;
	private JList list = new JList();
	private JTextField jTFFilter = new JTextField();
	private Vector selected = new Vector();

	public DialogSelectNames(Vector names, Vector existNames, String title, boolean showFilter, String filterName) {
		super("dialogselectnames.title", 360, 360);
		setTitle(title);
		// A null names list gives an empty dialog rather than failing later in filter.
		this.names = names == null ? new Vector() : names;
		if (existNames != null) {
			selected.addAll(existNames);
		}
		// Without the filter the field is not added, so its text stays empty and every name is
		// listed.
		if (showFilter) {
			addRow(0, null, jTFFilter);
		}
		jTFFilter.setToolTipText(filterName);
		addRow(1, null, new JScrollPane(list));
		jTFFilter.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				filter();
			}

			public void removeUpdate(DocumentEvent e) {
				filter();
			}

			public void changedUpdate(DocumentEvent e) {
				filter();
			}
		});
		// First fill: keep() finds an empty list, then all names appear with existNames
		// preselected.
		filter();
	}

	private void filter() {
		// Must run before setListData replaces the model, or clicks in the shown rows would be
		// lost.
		keep();
		Vector shown = new Vector();
		for (Object n : names) {
			// Case-insensitive substring test; an empty filter keeps every name.
			if (String.valueOf(n).toLowerCase().contains(jTFFilter.getText().toLowerCase())) {
				shown.add(n);
			}
		}
		list.setListData(shown);
		for (int i = 0; i < shown.size(); i++) {
			if (selected.contains(shown.get(i))) {
				list.addSelectionInterval(i, i);
			}
		}
	}

	/** Keeps the choices made in the shown part of the list. */
	private void keep() {
		for (int i = 0; i < list.getModel().getSize(); i++) {
			Object n = list.getModel().getElementAt(i);
			// Remove then re-add so a deselected name drops out and a selected one is held once;
			// names not currently shown are left untouched.
			selected.remove(n);
			if (list.isSelectedIndex(i)) {
				selected.add(n);
			}
		}
	}

	/** The chosen names in list order, null when none. */
	public String[] getNames() {
		keep();
		Vector v = new Vector();
		for (Object n : names) {
			if (selected.contains(n)) {
				v.add(String.valueOf(n));
			}
		}
		return v.isEmpty() ? null : (String[]) v.toArray(new String[0]);
	}
}
