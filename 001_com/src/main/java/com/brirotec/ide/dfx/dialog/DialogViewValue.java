/*
 * Shows a modal, read-only, scrollable text of GM's rendering of a value, centred on the
 * application frame; setValue must be called before the dialog is made visible, since showing it
 * blocks.
 */
package com.brirotec.ide.dfx.dialog;

import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Shows a value as text. */
public class DialogViewValue extends JDialog {
	private static final long serialVersionUID = 1L;
	private JTextArea text = new JTextArea();

	public DialogViewValue() {
		super(GV.appFrame, "", true);
		text.setEditable(false);
		getContentPane().add(new JScrollPane(text));
		setSize(400, 300);
		setLocationRelativeTo(GV.appFrame);
	}

	public void setValue(Object value) {
		text.setText(GM.renderValueText(value));
	}
}
