/*
 * A tree that passes each selected node to access$15, reports data changes through access$14 with
 * true, and builds a right-click menu per node. Every non-null node gets a save item handled by
 * SheetMetaData$3$1. Nodes of type 5 also get a remove item bound to Delete, handled by
 * SheetMetaData$3$2 for that node. View selection and node reset do nothing.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.ide.dfx.query.base.LogicTreeNode;
import com.brirotec.ide.dfx.query.base.PerfectTree;
import com.brirotec.ide.dfx.query.common.GM;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

class SheetMetaData$3 extends PerfectTree {

	private static final long serialVersionUID = 1L;
	final SheetMetaData owner;

	SheetMetaData$3(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
		super();
	}

	public void resetNode(LogicTreeNode node) {
	}

	public void selectView(String name, byte type) {
	}

	public void selectNode(LogicTreeNode node, TreePath path) {
		SheetMetaData.access$15(owner, node);
	}

	public void dataChanged() {
		SheetMetaData.access$14(owner, true);
	}

	public JPopupMenu getPopupMenu(LogicTreeNode node) {
		// With no node under the pointer no menu is built, so nothing pops up.
		if (node == null) {
			return null;
		}
		JPopupMenu pop = new JPopupMenu();
		JMenuItem mItem = new JMenuItem(SheetMetaData.access$8().getMessage("public.save"),
				java.awt.event.KeyEvent.VK_S); // 快速保存数据字典
		mItem.setIcon(GM.getMenuImageIcon("file.saveas"));
		mItem.addActionListener(new SheetMetaData$3$1(this));
		pop.add(mItem);
		if (node.getType() == 5) {
			mItem = new JMenuItem(SheetMetaData.access$8().getMessage("sheetmetadata.removeleveltable"),
					java.awt.event.KeyEvent.VK_DELETE);
			mItem.setIcon(GM.getMenuImageIcon("edit.removetable"));
			// The Delete accelerator takes no modifiers, so a bare Delete press triggers the
			// remove item.
			KeyStroke ks = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DELETE, 0);
			mItem.setAccelerator(ks);
			mItem.addActionListener(new SheetMetaData$3$2(this,node));
			pop.add(mItem);
		}
		return pop;
	}
}
