/*
 * Wraps a line-wrapping text area in a dialog; the two shorter constructors supply a null owner or
 * editable true and all end in the three-argument one.
 */
package com.brirotec.ide.common.dialog;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Edits (or, when not editable, shows) a text. */
public class DialogInputText extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JTextArea text = new JTextArea();

	public DialogInputText(boolean editable) {
		this(null, editable);
	}

	public DialogInputText(Frame owner) {
		this(owner, true);
	}

	public DialogInputText(Frame owner, boolean editable) {
		super(owner, "dialoginputtext.title", 500, 350);
		// A non-editable area still lets the user select and copy the shown text.
		text.setEditable(editable);
		text.setLineWrap(true);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
	}

	public void setText(String s) {
		text.setText(s);
		// Moving the caret to 0 makes long text open scrolled to its top instead of its end.
		text.setCaretPosition(0);
	}

	public String getText() {
		return text.getText();
	}
}
