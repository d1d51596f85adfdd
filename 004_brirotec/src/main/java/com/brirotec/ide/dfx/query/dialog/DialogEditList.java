/*
 * Shows a comma list as one item per line for editing, and joins the lines back into a comma list.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Edits a comma-separated list one item a line; getOption is YES_OPTION after OK. */
public class DialogEditList extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JTextArea text = new JTextArea();

	public DialogEditList() {
		super(IdeGtmMessage.get().getMessage("dialogeditlist.title"), 320, 300);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
	}

	public void setList(String list) {
		// Every comma becomes a line break, so "a,b,c" shows as three lines. Null shows an empty
		// area.
		text.setText(list == null ? "" : list.replace(',', '\n'));
	}

	/** The non-blank lines joined by commas. */
	public String getList() {
		StringBuffer sb = new StringBuffer();
		// Lines are trimmed and blank ones dropped: the lines " a ", "", "b" give "a,b".
		for (String s : text.getText().split("\n"))
			if (s.trim().length() > 0) {
				sb.append(sb.length() > 0 ? "," : "").append(s.trim());
			}
		return sb.toString();
	}

	public int getOption() {
		// OK maps to YES_OPTION; Cancel and close pass through unchanged.
		return m_option == JOptionPane.OK_OPTION ? JOptionPane.YES_OPTION : m_option;
	}
}
