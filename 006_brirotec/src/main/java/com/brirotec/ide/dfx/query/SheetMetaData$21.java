/*
 * A runnable that calls access$0 with true and then access$35 with false on the sheet it was
 * given, not on owner.
 */
package com.brirotec.ide.dfx.query;

class SheetMetaData$21 implements Runnable {

	final SheetMetaData owner;
	private final SheetMetaData sheet;

	SheetMetaData$21(SheetMetaData sheetMetaData,SheetMetaData sheet) {
		owner = sheetMetaData;
		this.sheet=sheet;
	}

	public void run() {
		SheetMetaData.access$0(sheet, true);
		SheetMetaData.access$35(sheet, false);
	}
}
