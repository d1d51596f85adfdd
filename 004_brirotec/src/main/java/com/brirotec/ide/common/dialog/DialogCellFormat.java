/*
 * Modal dialog wrapping a PanelCellFormat; setFormat and getFormat pass straight through, so a
 * blank entry reads back as null.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.control.PanelCellFormat;

import java.awt.BorderLayout;

/** Picks the display format of cells. */
public class DialogCellFormat extends DialogBase {
	private static final long serialVersionUID = 1L;
	private PanelCellFormat panel = new PanelCellFormat();

	public DialogCellFormat() {
		super(null, "dialogcellformat.title", 360, 380);
		getContentPane().add(panel, BorderLayout.CENTER);
	}

	public void setFormat(String f) {
		panel.setFormat(f);
	}

	public String getFormat() {
		return panel.getFormat();
	}
}
