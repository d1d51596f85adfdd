/*
 * A table panel bound to the sheet. It reports changes through access$0, selects tab 0 through
 * access$25, and lists names via GMGtm from access$18. It also writes panel edits back into the
 * Table held by the current tree node.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.base.LogicTreeNode;
import com.brirotec.ide.dfx.query.base.PanelTable;

import java.util.List;
import java.util.Vector;

class SheetMetaData$6 extends PanelTable {

	private static final long serialVersionUID = 1L;
	final SheetMetaData owner;

	SheetMetaData$6(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
		super();
	}

	public void dataChanged() {
		SheetMetaData.access$0(owner, true);
	}

	public void selectTab() {
		SheetMetaData.access$25(owner, (byte) 0);
	}

	public Vector getDNames() {
		return GMGtm.getDimFieldNames(SheetMetaData.access$18(owner));
	}

	public boolean saveTable() {
		// Returns true only when access$2 with false succeeds, and runs access$26 in that case.
		if (SheetMetaData.access$2(owner, false)) {
			SheetMetaData.access$26(owner);
			return true;
		}
		return false;
	}

	public void nodeChanged(List<Field> itemlist, int selectedRow) {
		LogicTreeNode nodeTemp = SheetMetaData.access$1(owner);
		// For a type-2 node the work moves up to its parent, whose user object is the Table.
		if (nodeTemp.getType() == 2) {
			nodeTemp = (LogicTreeNode) nodeTemp.getParent();
		}
		Table table = (Table) nodeTemp.getUserObject();
		Table temp = getTable();
		table.setFieldList(itemlist);
		if (temp != null) {
			table.setName(temp.getName());
			// The name is copied whenever the panel has a table; the source is copied only for
			// tables of type 0.
			if (table.getType() == 0)
				table.setSource(temp.getSource());
		}
		SheetMetaData.access$4(owner, nodeTemp);
		SheetMetaData.access$27(owner, nodeTemp);
		// A row of 0 or more selects that child of the table node; for example, -1 selects the
		// table node itself.
		if (selectedRow >= 0) {
			SheetMetaData.access$28(owner, (LogicTreeNode) nodeTemp.getChildAt(selectedRow),
					false);
		} else {
			SheetMetaData.access$28(owner, nodeTemp, false);
		}
	}

	public Vector getTableNames() {
		return GMGtm.getTableNames(SheetMetaData.access$18(owner));
	}

	public Table getIncludeTable(String tableName) {
		return SheetMetaData.access$18(owner).getTableByName(tableName);
	}
}
