/*
 * An action listener that rebuilds the access$16 tree from the access$18 table list, passing the
 * selected state of access$34. It then hands the new root to access$15.
 */
package com.brirotec.ide.dfx.query;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SheetMetaData$12 implements ActionListener {

	final SheetMetaData owner;

	SheetMetaData$12(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
	}

	public void actionPerformed(ActionEvent e) {
		SheetMetaData.access$16(owner).setTableList(SheetMetaData.access$18(owner).getTableList(), SheetMetaData.access$34(owner).isSelected());
		SheetMetaData.access$15(owner, SheetMetaData.access$16(owner).getRoot());
	}
}
