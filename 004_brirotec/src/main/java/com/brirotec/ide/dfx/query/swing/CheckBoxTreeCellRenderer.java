/*
 * One transparent panel renders every cell. The check box stays at the west, and the label that
 * DefaultTreeCellRenderer builds is swapped into the centre on each call.
 */
package com.brirotec.ide.dfx.query.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/** Draws a CheckBoxTreeNode as a check box before the usual label. */
public class CheckBoxTreeCellRenderer extends JPanel implements TreeCellRenderer {
	private static final long serialVersionUID = 1L;
	private JCheckBox check = new JCheckBox();
	private DefaultTreeCellRenderer label = new DefaultTreeCellRenderer();

	public CheckBoxTreeCellRenderer() {
		super(new BorderLayout());
		setOpaque(false);
		check.setOpaque(false);
		add(check, BorderLayout.WEST);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
		// Index 0 is always the check box, so index 1 is the label added by the previous call;
		// removing it keeps the panel to a single label.
		if (getComponentCount() > 1) {
			remove(1);
		}
		add(label.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus), BorderLayout.CENTER);
		if (value instanceof CheckBoxTreeNode) {
			check.setSelected(((CheckBoxTreeNode) value).isSelected());
			// A disabled node shows a greyed box, and the selection listener also ignores clicks
			// on such a node.
			check.setEnabled(((CheckBoxTreeNode) value).isEnabled());
		}
		return this;
	}
}
