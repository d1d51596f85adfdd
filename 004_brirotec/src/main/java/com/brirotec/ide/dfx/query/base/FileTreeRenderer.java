/*
 * Renders file-tree cells. The default renderer first sets the text and the selection colors. Then
 * a node flagged as a search match is painted red, and the node's own icon replaces the default
 * icon.
 */
package com.brirotec.ide.dfx.query.base;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/** Draws a FileTreeNode with its icon; a node that matches the search is red. */
public class FileTreeRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean focus) {
		// The default renderer is called first so the overrides below win. It sets the foreground
		// on every call, so a node stops being red once its match flag is cleared.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);
		if (value instanceof FileTreeNode) {
			FileTreeNode node = (FileTreeNode) value;
			if (node.isMatched()) {
				setForeground(Color.RED);
			}
			setIcon(node.getDispIcon());
		}
		return this;
	}
}
