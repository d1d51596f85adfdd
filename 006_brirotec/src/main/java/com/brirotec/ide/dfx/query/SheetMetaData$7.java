/*
 * A level panel, built with the given option flag, that calls access$0 with true on a data change
 * and access$25 with 1 when its tab is selected.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.ide.dfx.query.base.PanelLevel;

class SheetMetaData$7 extends PanelLevel {

	private static final long serialVersionUID = 1L;
	final SheetMetaData owner;

	SheetMetaData$7(SheetMetaData sheetMetaData, boolean option) {
		owner = sheetMetaData;
		super(option);
	}

	public void dataChanged() {
		SheetMetaData.access$0(owner, true);
	}

	public void selectTab() {
		SheetMetaData.access$25(owner, (byte) 1);
	}
}
