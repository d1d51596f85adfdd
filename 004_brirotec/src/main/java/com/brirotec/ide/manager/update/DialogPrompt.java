/*
 * Modal question dialog for an available update. A JOptionPane holds the version text, the
 * read-only change notes and the remind check box. When the pane's value changes the choice is
 * stored and the dialog is closed. Callers show it and then read getOption and getPrompt.
 */
package com.brirotec.ide.manager.update;

import com.brirotec.resources.ManageMsg;

import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Asks whether to download the new version, showing what is new; "remind me" decides later automatic checks. */
public class DialogPrompt extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays CLOSED_OPTION when the window is closed by its frame button, because the pane's value
	 * never changes then.
	 */
	private int option = JOptionPane.CLOSED_OPTION;
	private JCheckBox prompt = new JCheckBox(ManageMsg.get().getMessage("update.prompt"), true);

	public DialogPrompt(Frame owner, String newVersion, String oldVersion, String newProps, boolean isAuto, byte product) {
		// Product 2 selects the escalc title; any other byte selects the ralbetix one.
		super(owner, ManageMsg.get().getMessage(product == 2 ? "product.escalc" : "product.ralbetix"), true);
		JTextArea props = new JTextArea(newProps, 10, 40);
		props.setEditable(false);
		final JOptionPane pane = new JOptionPane(new Object[] { ManageMsg.get().getMessage("update.new", newVersion, oldVersion),
				new JScrollPane(props), prompt }, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
			// Only Integer values are stored (YES_OPTION or NO_OPTION), but the dialog is disposed
			// on every value change.
			if (pane.getValue() instanceof Integer) {
				option = (Integer) pane.getValue();
			}
			dispose();
		});
		setContentPane(pane);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	public int getOption() {
		return option;
	}

	/** Whether to check and ask again at the next start. */
	public boolean getPrompt() {
		return prompt.isSelected();
	}
}
