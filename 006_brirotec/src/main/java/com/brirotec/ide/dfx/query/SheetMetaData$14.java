/*
 * An action listener that calls access$35 on the owning sheet with false; SheetMetaData$15 makes
 * the same call with true.
 */
package com.brirotec.ide.dfx.query;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SheetMetaData$14 implements ActionListener {

	final SheetMetaData owner;

	SheetMetaData$14(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
	}

	public void actionPerformed(ActionEvent e) {
		SheetMetaData.access$35(owner, false);
	}
}
