/*
 * Lists, for a partition-tree node, one row per pair of a child file and a unit that holds it,
 * with both columns read-only.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.ide.common.swing.JTableEx;

/** For the selected partition-tree node: each file below it with each unit holding it. */
public class FileNodeTable extends JTableEx {
	private static final long serialVersionUID = 1L;

	public FileNodeTable() {
		super(new String[] { StoreConst.TITLE_NODE, StoreConst.TITLE_FILE });
		setColumnEditable(0, false);
		setColumnEditable(1, false);
	}

	/**
	 * Children that do not wrap a FileNode are skipped. A null node only clears the table, and a
	 * file held by two units gives two rows.
	 */
	public void refresh(StoreTreeNode node) {
		removeAllRows();
		for (int i = 0; node != null && i < node.getChildCount(); i++) {
			StoreTreeNode child = (StoreTreeNode) node.getChildAt(i);
			if (!(child.getUserObject() instanceof FileNode)) {
				continue;
			}
			for (NodeInfo ni : ((FileNode) child.getUserObject()).getNodeInfos()) {
				addRow(new Object[] { ni.toString(), child.getTitle() });
			}
		}
	}
}
