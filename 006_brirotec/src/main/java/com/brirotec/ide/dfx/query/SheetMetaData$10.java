/*
 * A list view that shows each Table by its name and hands whatever item is selected to
 * SheetMetaData.access$32.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.base.ListView;

class SheetMetaData$10 extends ListView {

	private static final long serialVersionUID = 1L;
	final SheetMetaData owner;

	SheetMetaData$10(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
		super();
	}

	public void select(Object obj) {
		SheetMetaData.access$32(owner, obj);
	}

	// 列表中显示名称
	protected String getObjectName(Object obj) {
		if (obj instanceof Table) {
			return ((Table) obj).getName();
		}
		// Any item that is not a Table gets a null display name.
		return null;
	}

}
