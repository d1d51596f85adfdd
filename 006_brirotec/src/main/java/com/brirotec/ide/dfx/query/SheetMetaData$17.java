/*
 * A change listener that does nothing while access$36 is true. Otherwise it calls access$2 with
 * false and, only if that returns true, runs access$26 and then access$37.
 */
package com.brirotec.ide.dfx.query;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SheetMetaData$17 implements ChangeListener {

	final SheetMetaData owner;

	SheetMetaData$17(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
	}

	public void stateChanged(ChangeEvent e) {
		if (SheetMetaData.access$36(owner))
			return;
		if (!SheetMetaData.access$2(owner, false))
			return;
		else {
			SheetMetaData.access$26(owner);
			SheetMetaData.access$37(owner);
			return;
		}
	}
}
