/*
 * Shows the text of key tip.N from the common message bundle as HTML, and the Next button advances
 * N, wrapping back to tip.0 after the last tip that exists.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;

/** Shows the tips tip.0, tip.1... of the message bundle one at a time. */
public class DialogTipsOfDay extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JLabel tip = new JLabel();
	private int index = 0;

	public DialogTipsOfDay() {
		super(null, "dialogtipsofday.title", 420, 200);
		getContentPane().add(tip, BorderLayout.CENTER);
		JButton next = new JButton(IdeCommonMessage.get().getMessage("dialogtipsofday.next"));
		next.addActionListener(e -> show(index + 1));
		// Index 0 puts Next before the buttons already in the row.
		buttons.add(next, 0);
		jBCancel.setVisible(false);
		show(0);
	}

	private void show(int i) {
		String key = "tip." + i;
		String t = IdeCommonMessage.get().getMessage(key);
		// A result equal to its key is taken as a missing tip: with tips 0 to 4, Next from 4 asks
		// for tip.5, gets "tip.5" back and shows tip.0. The i > 0 test stops the recursion when
		// even tip.0 is missing.
		if (t.equals(key) && i > 0) {
			show(0);
			return;
		}
		index = i;
		tip.setText("<html>" + t + "</html>");
	}
}
