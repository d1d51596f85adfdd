/*
 * Extends the IDE table with column checks and column helpers. getVerifyColumnMessage returns a
 * ready-made message or null, showErrorMessage displays such text, and the by-name methods get the
 * index from getColumnIndex before delegating.
 */
package com.brirotec.ide.dfx.query.swing;

import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/** The IDE's JTableEx with the checks and column helpers the designer's panels use. */
public class JTableEx extends com.brirotec.ide.common.swing.JTableEx {
	private static final long serialVersionUID = 1L;

	public JTableEx() {
		super();
	}

	public JTableEx(String titles) {
		super(titles);
	}

	public JTableEx(String[] titles) {
		super(titles);
	}

	/** null when every cell of col is filled (and distinct, when checkRepeat); else the message for the first bad row. */
	public String getVerifyColumnMessage(int col, String title, boolean checkRepeat) {
		acceptText();
		HashSet<String> seen = new HashSet<String>();
		// Rows are read from the model in model order, and the first bad row ends the scan.
		for (int r = 0; r < data.getRowCount(); r++) {
			Object v = data.getValueAt(r, col);
			String key = null;
			if (v == null || v.toString().trim().length() == 0) {
				key = "jtableex.null";
			} else if (checkRepeat && !seen.add(v.toString())) {
				key = "jtableex.repeat";
			}
			if (key != null) {
				// Row numbers are 1-based. For the values x, "", x the empty second row gives the
				// null message with "2"; for x, x the result is the repeat text, then the title, a
				// full-width colon and x.
				return key.equals("jtableex.null") ? IdeCommonMessage.get().getMessage(key, String.valueOf(r + 1), title)
						: IdeCommonMessage.get().getMessage(key) + title + "：" + v;
			}
		}
		return null;
	}

	public String getVerifyColumnMessage(int col, String title) {
		return getVerifyColumnMessage(col, title, true);
	}

	/** Plain text editing for col (drops a drop-down or check box editor set before). */
	public void setColumnDefaultEditor(int col) {
		getColumn(col).setCellEditor(new DefaultCellEditor(new JTextField()));
	}

	/** Replaces the columns by names; the rows are kept. */
	public void resetColumns(ArrayList names) {
		data.setColumnIdentifiers(names.toArray());
	}

	public void setColumnEditable(String name, boolean editable) {
		setColumnEditable(getColumnIndex(name), editable);
	}

	public void setColumnDropDown(String name, Vector codes, Vector disps) {
		setColumnDropDown(getColumnIndex(name), codes, disps);
	}

	/** A drop-down column; an editable one also takes typed values. */
	public void setColumnDropDown(int col, Vector codes, Vector disps, boolean editable) {
		setColumnDropDown(col, codes, disps);
		if (editable) {
			// The editable combo holds the display texts and replaces any editor that the
			// three-argument call set.
			JComboBox cb = new JComboBox(disps);
			cb.setEditable(true);
			getColumn(col).setCellEditor(new DefaultCellEditor(cb));
		}
	}

	public void showErrorMessage(String message) {
		JOptionPane.showMessageDialog(getParent(), message);
	}

	public boolean deleteSelectedRow() {
		return deleteSelectedRows();
	}
}
