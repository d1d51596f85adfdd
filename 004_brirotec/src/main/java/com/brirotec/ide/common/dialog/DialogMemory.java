/*
 * Shows used, free and maximum heap in megabytes from Runtime, refreshed each time the dialog
 * becomes visible and again after OK runs a garbage collection.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/** Shows the memory in use, free and the most the program may take; OK frees unused memory. */
public class DialogMemory extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JLabel info = new JLabel();

	public DialogMemory() {
		super(null, "dialogmemory.title", 360, 150);
		getContentPane().add(info, BorderLayout.CENTER);
		jBOK.setText(IdeCommonMessage.get().getMessage("dialogmemory.gc"));
	}

	protected boolean ok() {
		System.gc();
		refresh();
		// The figures are refreshed and false is returned, so OK is not treated as accepting the
		// dialog.
		return false;
	}

	private void refresh() {
		Runtime r = Runtime.getRuntime();
		// Integer division truncates: 1.9 MB shows as 1. Used memory is total minus free, so 256
		// MB total with 100 MB free shows 156.
		long mb = 1024 * 1024;
		info.setText(IdeCommonMessage.get().getMessage("dialogmemory.info", (r.totalMemory() - r.freeMemory()) / mb,
				r.freeMemory() / mb, r.maxMemory() / mb));
	}

	public void setVisible(boolean b) {
		if (b) {
			// Refreshing before super.setVisible gives the label current figures when it first
			// appears.
			refresh();
		}
		super.setVisible(b);
	}
}
