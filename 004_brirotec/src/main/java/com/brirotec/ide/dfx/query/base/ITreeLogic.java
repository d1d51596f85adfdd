/*
 * Base class of the designer's trees. A sheet uses it to hear of edits, to learn which node and
 * path were selected, and to ask which popup menu a node shows; PerfectTree returns null there.
 */
package com.brirotec.ide.dfx.query.base;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/** A designer tree: it tells its sheet of changes, the selected node and the node's menu. */
public abstract class ITreeLogic extends JTree {
	private static final long serialVersionUID = 1L;

	public abstract void dataChanged();

	public abstract void selectNode(LogicTreeNode node, TreePath path);

	public abstract JPopupMenu getPopupMenu(LogicTreeNode node);
}
