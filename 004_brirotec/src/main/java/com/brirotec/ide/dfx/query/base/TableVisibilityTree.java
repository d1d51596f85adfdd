/*
 * Fills the table tree from table visibilities, each a table node whose children are its invisible
 * fields. Double clicks and node resets do nothing here.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.dm.query.metadata.TableVisibility;

import java.util.List;

/** The tables of a visibility (type 1 nodes) with their invisible fields (type 2). */
public abstract class TableVisibilityTree extends TableTree {
	private static final long serialVersionUID = 1L;

	public void setTableVisibilityList(List<TableVisibility> list) {
		setItems(list, o -> ((TableVisibility) o).getInvisibleFieldList());
	}

	public void selectView(String name, byte type) {
	}

	public void resetNode(LogicTreeNode node) {
	}
}
