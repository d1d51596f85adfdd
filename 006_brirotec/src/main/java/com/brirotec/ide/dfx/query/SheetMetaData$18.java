/*
 * A mouse listener bound to a SheetMetaData whose click handler is empty, so clicks have no
 * effect.
 */
package com.brirotec.ide.dfx.query;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SheetMetaData$18 extends MouseAdapter {

	final SheetMetaData owner;

	SheetMetaData$18(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
		super();
	}

	public void mouseClicked(MouseEvent e) {
	}
}
