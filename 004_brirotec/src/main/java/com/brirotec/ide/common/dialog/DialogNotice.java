/*
 * Shows an HTML message with a show-again check box above it and only an OK button; the choice
 * moves in and out as a Boolean.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/** A notice with "show this again" ticked or not. */
public class DialogNotice extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JCheckBox notice = new JCheckBox(IdeCommonMessage.get().getMessage("dialognotice.again"), true);

	public DialogNotice(Frame owner, String message) {
		super(owner, "dialognotice.title", 420, 180);
		getContentPane().add(new JLabel("<html>" + message + "</html>"), BorderLayout.CENTER);
		getContentPane().add(notice, BorderLayout.NORTH);
		// With Cancel hidden, OK is the only button left.
		jBCancel.setVisible(false);
	}

	public void setNotice(Boolean b) {
		// null counts as ticked, so a choice that was never stored shows the box selected.
		notice.setSelected(b == null || b);
	}

	public Boolean isNotice() {
		return notice.isSelected();
	}
}
