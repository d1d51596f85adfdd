/*
 * An action listener that calls access$35 on the owning sheet with true, the counterpart of the
 * listener that passes false.
 */
package com.brirotec.ide.dfx.query;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SheetMetaData$15 implements ActionListener {

	final SheetMetaData owner;

	SheetMetaData$15(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
	}

	public void actionPerformed(ActionEvent e) {
		SheetMetaData.access$35(owner, true);
	}
}
