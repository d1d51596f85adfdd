/*
 * An action listener that calls savePerfect on the owning sheet each time its action fires and
 * ignores the event itself.
 */
package com.brirotec.ide.dfx.query;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SheetMetaData$13 implements ActionListener {

	final SheetMetaData owner;

	SheetMetaData$13(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
	}

	public void actionPerformed(ActionEvent e) {
		owner.savePerfect();
	}
}
