/*
 * Fills the level-table tree from a table list. Each table becomes a table node under the root,
 * with one child node per level table; that child holds the level table's target table but shows
 * the level table's name. Rebuilding clears the root first and then tells the model that the whole
 * structure changed. The TableTree callbacks are empty, and no popup menu is offered.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.dm.query.metadata.LevelTable;
import com.brirotec.dm.query.metadata.Table;

import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeModel;

/** The level-table ("perfect") tree: each table (type 1) with its level tables (type 5) below. */
public abstract class PerfectTree extends TableTree {
	private static final long serialVersionUID = 1L;
	protected boolean showAccess;

	public void setTableList(List<Table> tl, boolean showAccess) {
		// showAccess is kept for subclasses to read.
		this.showAccess = showAccess;
		LogicTreeNode root = getRoot();
		// The old nodes are removed first, so calling this again replaces the tree rather than
		// appending to it.
		root.removeAllChildren();
		if (tl != null) {
			for (Table t : tl) {
				LogicTreeNode tn = new LogicTreeNode(t, LogicTreeNode.TYPE_TABLE);
				root.add(tn);
				List<LevelTable> lts = t.getLevelTableList();
				if (lts != null) {
					for (LevelTable lt : lts) {
						LogicTreeNode ln = new LogicTreeNode(lt.getTable(), LogicTreeNode.TYPE_LEVEL_TABLE);
						ln.setDispName(lt.getTableName());
						tn.add(ln);
					}
				}
			}
		}
		((DefaultTreeModel) getModel()).nodeStructureChanged(root);
	}

	public void dataChanged() {
	}

	public void selectView(String name, byte type) {
	}

	public void resetNode(LogicTreeNode node) {
	}

	public JPopupMenu getPopupMenu(LogicTreeNode node) {
		// null means no node shows a popup menu.
		return null;
	}
}
