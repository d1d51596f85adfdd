/*
 * The action behind the popup's remove item for a type-5 node. It detaches the node from its
 * parent and drops, from the node's own table, the base-table entry named after the parent's
 * table.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.BaseTable;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.base.LogicTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

class SheetMetaData$3$2 implements ActionListener {

	final SheetMetaData$3 tree;
	private final LogicTreeNode node;

	SheetMetaData$3$2(SheetMetaData$3 tree,
			LogicTreeNode node) {
		this.tree = tree;
		this.node = node;
	}

	public void actionPerformed(ActionEvent e) {
		Table lt = (Table) node.getUserObject();

		LogicTreeNode pNode = (LogicTreeNode) node.getParent();
		Table bt = (Table) pNode.getUserObject();

		List<BaseTable> btl=lt.getBaseTableList();
		// When the parent has no valid name or the list is empty, this step is skipped, but the
		// node is still removed from the tree.
		if (bt != null && StringUtils.isValidString(bt.getName()) && btl != null
				&& btl.size()>0) {
			for (int i = 0; i < btl.size(); i++) {
				BaseTable b = btl.get(i);
				if (b != null && bt.getName().equals(b.getTableName())) {
					btl.remove(i);
					// Only the first matching entry goes; breaking right away also avoids skipping
					// the element shifted into slot i.
					break;
				}
			}
		}
		pNode.remove(node);
		DefaultTreeModel tm=((DefaultTreeModel)SheetMetaData.access$16(tree.owner).getModel());
		// The tree redraws only pNode's subtree, not the whole tree.
		tm.nodeStructureChanged(pNode);
		
		SheetMetaData.access$14(tree.owner, true);
	}
}
