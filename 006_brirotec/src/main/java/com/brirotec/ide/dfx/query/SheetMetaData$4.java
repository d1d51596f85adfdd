/*
 * A view over the sheet's tables that forwards edit requests to access$17. For type 1 only, it
 * passes node swaps, expansion and selection on to the trees behind access$19 and access$20, and
 * it ignores every other type. Table names are resolved against the list held by access$18.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.base.SPView;
import com.brirotec.ide.dfx.query.base.View;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.util.List;

class SheetMetaData$4 extends SPView {

	private static final long serialVersionUID = 1L;
	final SheetMetaData owner;

	SheetMetaData$4(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
		super();
	}

	public void edit(String name, byte type) {
		SheetMetaData.access$17(owner, name, type);
	}

	public void exchangeNode(byte type, String from, String to) {
		switch (type) {
		case 1:
			List<Table> tl=SheetMetaData.access$18(owner).getTableList();
			if (tl==null) {
				return;
			}
			// The positions come from the list, so both trees are assumed to share its order; an
			// unknown name yields -1 from indexOf, and that value goes to both trees.
			int fromIndex=tl.indexOf(getTable(from));
			int toIndex = tl.indexOf(getTable(to));
			SheetMetaData.access$19(owner).exchangeNode(type, fromIndex, toIndex);
			SheetMetaData.access$20(owner).exchangeNode(type, fromIndex, toIndex);
			// access$21 runs only after both trees have swapped.
			SheetMetaData.access$21(owner);
			return;
		default:
			return;
		}
	}

	public void expandNode(View view) {
		switch (view.type) {
		case 1:
			SheetMetaData.access$20(owner).expandNode(view);
			return;
		default:
			return;
		}
	}

	public void selectViewNode(View view) {
		switch (view.type) {
		case 1:
			SheetMetaData.access$20(owner).selectViewNode(view);
			return;
		default:
			return;
		}
	}

	public Table getTable(String tableName) {
		// A null table list makes every lookup return null.
		if (SheetMetaData.access$18(owner).getTableList() == null) {
			return null;
		} else {
			return (Table) ListUtils.getListItemByName(SheetMetaData.access$18(owner)
					.getTableList(), tableName);

		}
	}

	public void expandAll(boolean expand) {
		SheetMetaData.access$20(owner).expandAllNode(expand);
	}
}
