/*
 * A table list view that, when a table is picked, finds its tree node by name through access$22.
 * It passes that node to access$23 and then to access$24.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.base.LogicTreeNode;
import com.brirotec.ide.dfx.query.base.TableListView;

class SheetMetaData$5 extends TableListView {

	private static final long serialVersionUID = 1L;
	final SheetMetaData owner;

	SheetMetaData$5(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
		super();
	}

	public void select(Table table) {
		LogicTreeNode node = SheetMetaData.access$22(owner, table.getName());
		SheetMetaData.access$23(owner, node);
		SheetMetaData.access$24(owner, node);
	}
}
