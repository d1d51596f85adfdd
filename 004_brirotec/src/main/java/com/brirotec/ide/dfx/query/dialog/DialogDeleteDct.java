/*
 * Builds a read-only text listing everything about to be deleted and lets the user confirm it with
 * OK. It writes one line per table item, then per dimension, then per class table. getOption turns
 * the base result into 0 for OK and -1 for anything else.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the table items (with fields), dimensions and class tables of a dictionary that the
 * metadata no longer has and will be deleted. getOption: 0 go on, -1 cancel.
 */
public class DialogDeleteDct extends DialogBase {
	private static final long serialVersionUID = 1L;

	public DialogDeleteDct(Map tableMap, Vector dimNames, Vector classTables) {
		super(IdeGtmMessage.get().getMessage("dialogdeletedct.title"), 480, 360);
		StringBuffer sb = new StringBuffer();
		for (Object k : tableMap.keySet()) {
			Object v = tableMap.get(k);
			sb.append(GCGtm.TITLE_TABLE_ITEM).append(": ").append(k);
			// A String[] value is listed in brackets after the key, e.g. "T (a,b)". Any other
			// value shows the key alone.
			if (v instanceof String[]) {
				sb.append(" (").append(String.join(",", (String[]) v)).append(')');
			}
			sb.append('\n');
		}
		for (Object d : dimNames) {
			sb.append(GCGtm.TITLE_DIM_ITEM).append(": ").append(d).append('\n');
		}
		for (Object c : classTables) {
			sb.append(GCGtm.TITLE_CLASS_ITEM).append(": ").append(c).append('\n');
		}
		JTextArea text = new JTextArea(sb.toString());
		text.setEditable(false);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
	}

	public int getOption() {
		// Cancel and the close box both give -1.
		return m_option == JOptionPane.OK_OPTION ? 0 : -1;
	}
}
