/*
 * Fills the table tree from data-dictionary table items. Each item becomes a table node whose
 * field nodes are its data items, and double clicks and node resets do nothing here.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.dm.query.metadata.TableItem;

import java.util.List;

/** The table items of a data dictionary (type 1 nodes) with their data items (type 2). */
public abstract class TableItemTree extends TableTree {
	private static final long serialVersionUID = 1L;

	public void setTableItemList(List<TableItem> items) {
		// A null item list leaves only the root; a null data-item list leaves that node childless.
		setItems(items, o -> ((TableItem) o).getDataItemList());
	}

	public void selectView(String name, byte type) {
	}

	public void resetNode(LogicTreeNode node) {
	}
}
