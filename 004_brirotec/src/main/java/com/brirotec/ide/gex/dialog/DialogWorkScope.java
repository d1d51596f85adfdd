/*
 * Radio buttons for the work scope type, where the button index is the type code itself. setType
 * preselects a code, ignoring values outside 0 to 2, and getWSType returns the selected index,
 * falling back to 0.
 */
package com.brirotec.ide.gex.dialog;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * Work scope type: WorkScopeStruct.TYPE_WHOLE_GRID (0), TYPE_PARENT (1) or TYPE_FIXED (2, the
 * selected records).
 */
public class DialogWorkScope extends DialogGex {
	private JRadioButton[] jRB = new JRadioButton[3];

	public DialogWorkScope() {
		super("dialogworkscope.title", 280, 180);
		ButtonGroup bg = new ButtonGroup();
		for (int i = 0; i < jRB.length; i++) {
			jRB[i] = new JRadioButton(mm.getMessage("dialogworkscope.type" + i));
			bg.add(jRB[i]);
			addRow(i, null, jRB[i]);
		}
		// Whole grid is selected by default, so a type is chosen even if setType is never called.
		jRB[0].setSelected(true);
	}

	public void setType(byte type) {
		if (type >= 0 && type < jRB.length) {
			jRB[type].setSelected(true);
		}
	}

	public byte getWSType() {
		for (byte i = 0; i < jRB.length; i++) {
			if (jRB[i].isSelected()) {
				return i;
			}
		}
		return 0;
	}
}
