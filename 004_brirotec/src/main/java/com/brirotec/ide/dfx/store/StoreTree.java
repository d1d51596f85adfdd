/*
 * Base tree of the store explorer: it renders each node with its own icon, loads a file node's
 * children just before it expands, and opens a node-specific popup on right-button release.
 * Subclasses supply loading and menus. It also has helpers to select, reveal and find nodes by
 * title.
 */
package com.brirotec.ide.dfx.store;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** Tree of the store explorer: nodes load their children when expanded, the right button opens the node's menu. */
public abstract class StoreTree extends JTree {
	private static final long serialVersionUID = 1L;
	protected StoreTreeNode root;

	public StoreTree(StoreTreeNode root) {
		super(root);
		this.root = root;
		setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTreeCellRendererComponent(JTree t, Object v, boolean sel, boolean exp, boolean leaf,
					int row, boolean focus) {
				super.getTreeCellRendererComponent(t, v, sel, exp, leaf, row, focus);
				// The node's own display icon replaces the default folder or leaf icon.
				setIcon(((StoreTreeNode) v).getDispIcon());
				return this;
			}
		});
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
				StoreTreeNode node = (StoreTreeNode) e.getPath().getLastPathComponent();
				// Only file nodes load on expansion; other node types fill their children
				// elsewhere.
				if (node.getType() == StoreTreeNode.TYPE_FILE) {
					loadSubNode(node);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				TreePath path = getPathForLocation(e.getX(), e.getY());
				// Only a right-button release over a node counts. The node is selected first, so
				// getActiveNode matches the menu's target; a null menu shows nothing.
				if (e.getButton() != MouseEvent.BUTTON3 || path == null) {
					return;
				}
				setSelectionPath(path);
				JPopupMenu pm = getPopupMenu((StoreTreeNode) path.getLastPathComponent());
				if (pm != null) {
					pm.show(StoreTree.this, e.getX(), e.getY());
				}
			}
		});
	}

	public abstract void loadSubNode(StoreTreeNode node);

	public abstract JPopupMenu getPopupMenu(StoreTreeNode node);

	public StoreTreeNode getRoot() {
		return root;
	}

	public StoreTreeNode getActiveNode() {
		TreePath p = getSelectionPath();
		// Null when nothing is selected.
		return p == null ? null : (StoreTreeNode) p.getLastPathComponent();
	}

	public void nodeStructureChanged(StoreTreeNode node) {
		((DefaultTreeModel) getModel()).nodeStructureChanged(node);
	}

	public void selectNode(StoreTreeNode node) {
		setSelectionPath(new TreePath(node.getPath()));
	}

	public void showNode(StoreTreeNode node) {
		scrollPathToVisible(new TreePath(node.getPath()));
	}

	/** Adds a file node (FileInfo or FileNode) under pNode. */
	public StoreTreeNode addFileNode(StoreTreeNode pNode, Object file) {
		// The node is added to the tree structure only; callers must notify the model, for example
		// through nodeStructureChanged.
		StoreTreeNode node = new StoreTreeNode(file, StoreTreeNode.TYPE_FILE);
		pNode.add(node);
		return node;
	}

	public StoreTreeNode getChildByName(StoreTreeNode pNode, String name) {
		// Returns the first direct child with that title; a null parent or no match gives null.
		for (int i = 0; pNode != null && i < pNode.getChildCount(); i++) {
			StoreTreeNode node = (StoreTreeNode) pNode.getChildAt(i);
			if (node.getTitle().equals(name)) {
				return node;
			}
		}
		return null;
	}

	/** The node below pNode whose title is path (a file's path inside its partition), or null. */
	public StoreTreeNode locateFileNode(StoreTreeNode pNode, String path) {
		// depthFirstEnumeration visits in postorder, so the deepest matching descendant found
		// first wins. pNode itself is excluded, and a null pNode returns null.
		for (Enumeration<?> e = pNode == null ? null : pNode.depthFirstEnumeration(); e != null && e.hasMoreElements();) {
			StoreTreeNode node = (StoreTreeNode) e.nextElement();
			if (node != pNode && path.equals(node.getTitle())) {
				return node;
			}
		}
		return null;
	}

	/** Follows the titles, listed from the nearest parent upward (StoreClipBoard.getPaths), down from pNode. */
	public StoreTreeNode locateFileNode(StoreTreeNode pNode, List<String> paths) {
		// The list is walked from its end; for example, ["c", "b", "a"] descends through a, then
		// b, then c. Any missing step gives null.
		for (int i = paths.size() - 1; i >= 0 && pNode != null; i--) {
			pNode = getChildByName(pNode, paths.get(i));
		}
		return pNode;
	}
}
