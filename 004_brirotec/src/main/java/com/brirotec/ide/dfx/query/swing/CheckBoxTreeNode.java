/*
 * Tree nodes that carry check, enabled and has-sub-node flags, plus an optional display title that
 * toString prefers over the user object.
 */
package com.brirotec.ide.dfx.query.swing;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with a check box. Checking a node checks its children and its ancestors;
 * clearing it clears its children.
 */
public class CheckBoxTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;
	private boolean selected, enabled, hasSubNode;
	private String title;

	public CheckBoxTreeNode(Object userObject, boolean allowsChildren, boolean enabled, boolean selected) {
		super(userObject, allowsChildren);
		this.enabled = enabled;
		this.selected = selected;
	}

	public boolean isSelected() { return selected; }

	public void setSelected(boolean b) {
		selected = b;
		// Every child is cast to CheckBoxTreeNode, so all children must be of this type; the
		// recursion reaches the whole subtree.
		if (children != null) {
			for (Object c : children) {
				((CheckBoxTreeNode) c).setSelected(b);
			}
		}
		// Only checking walks upward, and it sets each ancestor's field directly so their other
		// children are left alone: checking a grandchild checks its parent and the root but not
		// its siblings.
		for (Object p = parent; b && p instanceof CheckBoxTreeNode; p = ((CheckBoxTreeNode) p).parent) {
			((CheckBoxTreeNode) p).selected = true;
		}
	}

	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean b) { enabled = b; }
	public boolean hasSubNode() { return hasSubNode; }
	public void setHasSubNode(boolean b) { hasSubNode = b; }
	public String getTitle() { return title; }
	public void setTitle(String s) { title = s; }

	public Vector getChildren() {
		// A copy is returned, so changing it does not change the tree.
		return children == null ? new Vector() : new Vector(children);
	}

	public String toString() {
		return title != null ? title : String.valueOf(userObject);
	}
}
