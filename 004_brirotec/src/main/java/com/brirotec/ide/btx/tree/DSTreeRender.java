/*
 * Draws data source tree cells. The default renderer sets the text and colours first, then a
 * DSTreeNode swaps in its own icon; any other value keeps the default.
 */
package com.brirotec.ide.btx.tree;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * 数据源树的绘制：节点名称配节点类型的图标
 */
public class DSTreeRender extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof DSTreeNode) {
			setIcon(((DSTreeNode) value).getDispIcon());
		}
		return this;
	}
}
