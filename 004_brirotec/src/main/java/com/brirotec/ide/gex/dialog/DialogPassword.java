/*
 * Lets the user set or clear the cell set's passwords, with one checkbox and password field per
 * level. setCellSet must run before ok, since it stores the cell set that ok writes to. It also
 * clears the checkboxes and locks the rows whose index is below the current level.
 */
package com.brirotec.ide.gex.dialog;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.ide.common.GM;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Sets the cell set's passwords, one per privilege level (0 full ... 3 read only). Only checked
 * levels change; an empty password clears that level. Levels above the current privilege are
 * locked.
 */
public class DialogPassword extends DialogGex {
	private JCheckBox[] jCB = new JCheckBox[4];
	private JPasswordField[] jPF = new JPasswordField[4];
	private CalcCellSet cellSet;

	public DialogPassword() {
		super("dialogpassword.title", 360, 230);
		for (int i = 0; i < jCB.length; i++) {
			jCB[i] = new JCheckBox(mm.getMessage("dialogpassword.level" + i));
			jPF[i] = new JPasswordField();
			JPanel p = new JPanel(new GridLayout(1, 2, 6, 0));
			p.add(jCB[i]);
			p.add(jPF[i]);
			addRow(i, null, p);
		}
	}

	public void setCellSet(CalcCellSet cellSet) {
		this.cellSet = cellSet;
		for (int i = 0; i < jCB.length; i++) {
			// With current level 1, rows 1 to 3 stay editable and row 0 (full) is locked.
			boolean can = i >= cellSet.getCurrentPasswordLevel();
			jCB[i].setEnabled(can);
			jPF[i].setEnabled(can);
			jCB[i].setSelected(false);
			// The tooltip only tells whether a password exists for the level; the password itself
			// is not shown.
			jPF[i].setToolTipText(cellSet.isPasswordSet(i) ? mm.getMessage("dialogpassword.isset") : null);
		}
	}

	protected boolean ok() {
		try {
			for (int i = 0; i < jCB.length; i++) {
				if (jCB[i].isSelected()) {
					// Checked rows are written in level order; if one fails, the levels before it
					// keep their new password and ok returns false after showing the exception.
					cellSet.setPassword(i, new String(jPF[i].getPassword()));
				}
			}
			return true;
		} catch (Exception e) {
			GM.showException(e);
			return false;
		}
	}
}
