/*
 * A mouse listener for a JTree whose model must be a DefaultTreeModel; clicks outside any row, or
 * on other node types, are ignored.
 */
package com.brirotec.ide.dfx.query.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** A click on an enabled CheckBoxTreeNode toggles its check box. */
public class CheckBoxTreeNodeSelectionListener extends MouseAdapter {
	public void mouseClicked(MouseEvent e) {
		JTree tree = (JTree) e.getSource();
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null || !(path.getLastPathComponent() instanceof CheckBoxTreeNode)) {
			return;
		}
		CheckBoxTreeNode node = (CheckBoxTreeNode) path.getLastPathComponent();
		if (!node.isEnabled()) {
			return;
		}
		node.setSelected(!node.isSelected());
		((DefaultTreeModel) tree.getModel()).nodeChanged(node);
		tree.repaint();
	}
}
