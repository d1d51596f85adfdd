/*
 * Builds the right-click menu of a dictionary's table-item tree. The add item is always shown. The
 * remove and move items are added only for a selected node that is not a folder.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.ide.dfx.query.base.LogicTreeNode;

import javax.swing.JPopupMenu;

/** Right-click menu of the table-item tree of a dictionary sheet. */
public class PopupDictionary extends PopupMetaData {
	public JPopupMenu getPopupMenu(LogicTreeNode node) {
		JPopupMenu pop = new JPopupMenu();
		pop.add(item((short) 5111, "edit.addtableitem"));
		// A null node (nothing selected) is treated like a folder and gets only the add item.
		if (node != null && node.getType() != LogicTreeNode.TYPE_FOLDER) {
			pop.add(item((short) 5115, "edit.removetableitem"));
			pop.add(item((short) 5119, "edit.nodeup"));
			pop.add(item((short) 5120, "edit.nodedown"));
		}
		return pop;
	}
}
