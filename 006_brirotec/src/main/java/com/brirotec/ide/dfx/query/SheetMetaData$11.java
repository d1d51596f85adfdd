/*
 * A table tree bound to a SheetMetaData that ignores view selection, node selection and node
 * reset, and never offers a popup menu. Its only active hook reports each data change by calling
 * access$0 on the owner with true, the same call the sheet's panels make.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.ide.dfx.query.base.LogicTreeNode;
import com.brirotec.ide.dfx.query.base.TableTree;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

class SheetMetaData$11 extends TableTree {

	private static final long serialVersionUID = 1L;
	final SheetMetaData owner;

	SheetMetaData$11(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
		super();
	}

	public void selectView(String name, byte type) {
	}

	public void selectNode(LogicTreeNode node, TreePath path) {
	}

	public void resetNode(LogicTreeNode node) {
	}

	public void dataChanged() {
		SheetMetaData.access$0(owner, true);
	}

	public JPopupMenu getPopupMenu(LogicTreeNode node) {
		return null;
	}
}
