/*
 * A panel with the same wiring as the level panel: data changes call access$0 with true, and tab
 * selection calls access$25 with 1.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.ide.dfx.query.base.PanelRvsFunction;

class SheetMetaData$8 extends PanelRvsFunction {

	private static final long serialVersionUID = 1L;
	final SheetMetaData owner;

	SheetMetaData$8(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
		super();
	}

	public void selectTab() {
		SheetMetaData.access$25(owner, (byte) 1);
	}

    public void dataChanged(){
    	SheetMetaData.access$0(owner, true);
    }
}
