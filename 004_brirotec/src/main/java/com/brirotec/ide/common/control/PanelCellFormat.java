/*
 * Format picker: a list of number formats followed by the date, time and date-time formats from
 * GC, with a text field above it. Choosing a list entry copies it into the field and calls the
 * formatSelected hook. getFormat always reads the field, so a typed format that is not in the list
 * is returned too.
 */
package com.brirotec.ide.common.control;

import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/** Picks or types a display format (number, date, time); formatSelected is told of each pick. */
public class PanelCellFormat extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTextField text = new JTextField();
	private JList list;

	public PanelCellFormat() {
		super(new BorderLayout());
		Vector v = new Vector();
		for (String f : new String[] { "#0", "#0.00", "#,##0", "#,##0.00", "0.00%", "$#,##0.00" }) {
			v.add(f);
		}
		for (String[] fs : new String[][] { GC.dateFormats, GC.timeFormats, GC.dateTimeFormats }) {
			for (String f : fs) {
				v.add(f);
			}
		}
		list = new JList(v);
		list.addListSelectionListener(e -> {
			// Skips the intermediate events sent while a selection is still changing.
			if (!e.getValueIsAdjusting() && list.getSelectedValue() != null) {
				text.setText((String) list.getSelectedValue());
				formatSelected();
			}
		});
		JPanel top = new JPanel(new BorderLayout());
		top.add(new JLabel(IdeCommonMessage.get().getMessage("panelcellformat.format")), BorderLayout.WEST);
		top.add(text, BorderLayout.CENTER);
		add(top, BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	/**
	 * Empty hook; subclasses override it to react to a pick from the list.
	 */
	public void formatSelected() {
	}

	public String getFormat() {
		String s = text.getText().trim();
		// Blank or whitespace-only text gives null.
		return s.length() == 0 ? null : s;
	}

	public void setFormat(String format) {
		text.setText(format == null ? "" : format);
		// When the format matches a list entry, the selection event writes the same text back and
		// calls formatSelected.
		list.setSelectedValue(format, true);
	}
}
