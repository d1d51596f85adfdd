/*
 * Radio-button dialog for a paste direction byte (0 up, 1 down, 2 both). setForward preselects a
 * button and getForward reads the chosen one back.
 */
package com.brirotec.ide.gex.dialog;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * Direction to paste to independent cells: 0 upwards (rows up to the current row), 1 downwards
 * (rows from it on), 2 both.
 */
public class DialogForward extends DialogGex {
	private JRadioButton[] jRB = new JRadioButton[3];

	public DialogForward() {
		super("dialogforward.title", 260, 180);
		ButtonGroup bg = new ButtonGroup();
		for (int i = 0; i < jRB.length; i++) {
			// Labels come from the keys dialogforward.forward0 to forward2.
			jRB[i] = new JRadioButton(mm.getMessage("dialogforward.forward" + i));
			bg.add(jRB[i]);
			addRow(i, null, jRB[i]);
		}
		jRB[2].setSelected(true);
	}

	public void setForward(byte forward) {
		// Values outside 0..2 keep the current choice.
		if (forward >= 0 && forward < jRB.length) {
			jRB[forward].setSelected(true);
		}
	}

	public byte getForward() {
		for (byte i = 0; i < jRB.length; i++) {
			if (jRB[i].isSelected()) {
				return i;
			}
		}
		// Reached only when no button is selected; 2 matches the default.
		return 2;
	}
}
