/*
 * Non-modal window around a console text area supplied by the caller, made read-only here, with
 * buttons to erase it and to copy its whole text through GM.clipBoard.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Shows the console text (System.out and err caught by the tool); clean and copy it. */
public class DialogConsole extends DialogBase {
	private static final long serialVersionUID = 1L;

	public DialogConsole(Frame owner, JTextArea console) {
		super(owner, "dialogconsole.title", 600, 400);
		// The given area itself is shown, so new output appears while the window is open and clean
		// empties the caller's area as well.
		JTextArea text = console == null ? new JTextArea() : console;
		text.setEditable(false);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		JButton clean = new JButton(IdeCommonMessage.get().getMessage("dialogconsole.clean"));
		JButton copy = new JButton(IdeCommonMessage.get().getMessage("dialogconsole.copy"));
		clean.addActionListener(e -> text.setText(""));
		copy.addActionListener(e -> GM.clipBoard(text.getText()));
		buttons.add(clean, 0);
		buttons.add(copy, 1);
		// Hiding Cancel leaves only OK to close it.
		jBCancel.setVisible(false);
		setModal(false);
	}
}
