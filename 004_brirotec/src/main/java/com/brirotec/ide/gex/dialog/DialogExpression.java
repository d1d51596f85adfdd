/*
 * Dialog that edits one expression as multi-line text; setExp fills the area and getExp reads it
 * back.
 */
package com.brirotec.ide.gex.dialog;

import com.brirotec.cellset.datacalc.CalcCellSet;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits one expression as multi-line text.
 */
public class DialogExpression extends DialogGex {
	private JTextArea jTAExp = new JTextArea();
	private CalcCellSet cellSet;

	public DialogExpression() {
		super("dialogexpression.title", 420, 260);
		JScrollPane sp = new JScrollPane(jTAExp);
		sp.setPreferredSize(new Dimension(380, 160));
		// No label key, so the scroll pane spans both grid columns of row 0.
		addRow(0, null, sp);
	}

	public void setExp(String exp) {
		jTAExp.setText(exp);
	}

	public String getExp() {
		return jTAExp.getText();
	}

	/** The cell set the expression belongs to. */
	public void setCellSet(CalcCellSet cellSet) {
		this.cellSet = cellSet;
	}
}
