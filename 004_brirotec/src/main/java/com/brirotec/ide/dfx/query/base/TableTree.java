/*
 * Shows table nodes under a root titled GCGtm.TITLE_TABLE, each with field nodes, and routes user
 * actions to abstract hooks. Selection goes to selectNode, a right press to the popup from
 * getPopupMenu, a double click to selectView, and in check mode a press on the box toggles the
 * node and calls dataChanged. setConfig or setItems rebuilds the tree from data. setViewConfig
 * finds table nodes by name, so it must run after the tree is built. Checked and expanded states
 * live in the LogicTreeNode objects, which the Renderer reads on every paint.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.dm.query.metadata.Dictionary;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dm.query.metadata.Visibility;
import com.brirotec.ide.dfx.query.GCGtm;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree of a metadata's tables (type 1 nodes) and their fields (type 2). As a check tree (the
 * structure view) each node carries a check box whose state is the node's selected state.
 */
public abstract class TableTree extends ITreeLogic {
	private static final long serialVersionUID = 1L;
	/**
	 * When true, the renderer draws a box before each node and a press near a node's left edge
	 * toggles it. setConfig copies it onto the nodes it builds, so set it before calling
	 * setConfig.
	 */
	private boolean checkNode = false;

	public TableTree() {
		setModel(new DefaultTreeModel(new LogicTreeNode(GCGtm.TITLE_TABLE)));
		setCellRenderer(new Renderer());
		addTreeSelectionListener(e -> {
			TreePath p = e.getNewLeadSelectionPath();
			if (p != null) {
				// This also fires for programmatic selection, such as selectViewNode, not only for
				// clicks.
				selectNode((LogicTreeNode) p.getLastPathComponent(), p);
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				TreePath p = getPathForLocation(e.getX(), e.getY());
				if (p == null) {
					// Presses on empty space are ignored.
					return;
				}
				LogicTreeNode node = (LogicTreeNode) p.getLastPathComponent();
				// Button 3 is tested as well because on some platforms isPopupTrigger is true only
				// on release, and only presses are handled here.
				if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
					// The node is selected first so the popup's actions apply to it.
					setSelectionPath(p);
					JPopupMenu pop = getPopupMenu(node);
					if (pop != null) {
						pop.show(TableTree.this, e.getX(), e.getY());
					}
				} else if (checkNode && e.getX() < getPathBounds(p).x + 18) {
					// Toggles between SELECTED and NOT_SELECTED; any other state becomes SELECTED.
					setNodeState(node, node.getSelectedState() == LogicTreeNode.SELECTED ? LogicTreeNode.NOT_SELECTED :
							LogicTreeNode.SELECTED);
					repaint();
					dataChanged();
				} else if (e.getClickCount() == 2) {
					selectView(node.getName(), node.getType());
				}
			}
		});
	}

	/** The structure definition changed. */
	public abstract void dataChanged();

	/** A node was double-clicked: show its box in the structure view. */
	public abstract void selectView(String name, byte type);

	/** The node changed: update the definition behind it. */
	public abstract void resetNode(LogicTreeNode node);

	public abstract void selectNode(LogicTreeNode node, TreePath path);

	public abstract JPopupMenu getPopupMenu(LogicTreeNode node);

	/** True draws the node greyed out (for example a field an import no longer has). */
	protected boolean isRedundant(LogicTreeNode node) {
		return false;
	}

	/** Rebuilds the tree from items (type 1 nodes) and their children (type 2). */
	protected void setItems(List items, java.util.function.Function<Object, List> children) {
		// Unlike setConfig, nodes built here get no setCheckNode call.
		LogicTreeNode root = getRoot();
		root.removeAllChildren();
		if (items != null) {
			for (Object o : items) {
				LogicTreeNode tn = new LogicTreeNode(o, LogicTreeNode.TYPE_TABLE);
				root.add(tn);
				// children maps each item to its child list; a null result leaves the node
				// childless.
				List cs = children.apply(o);
				if (cs != null) {
					for (Object c : cs) {
						tn.add(new LogicTreeNode(c, LogicTreeNode.TYPE_FIELD));
					}
				}
			}
		}
		((DefaultTreeModel) getModel()).nodeStructureChanged(root);
		// Row 0 is the root: its table nodes show, while each table stays collapsed.
		expandRow(0);
	}

	public LogicTreeNode getRoot() {
		return (LogicTreeNode) getModel().getRoot();
	}

	public void setCheckNode(boolean checkNode) {
		this.checkNode = checkNode;
	}

	/** Rebuilds the tree from the tables of lmd. */
	public void setConfig(LogicMetaData lmd) {
		LogicTreeNode root = getRoot();
		root.removeAllChildren();
		root.setCheckNode(checkNode);
		// A null lmd or a null table list leaves only the root.
		List<Table> tl = lmd == null ? null : lmd.getTableList();
		if (tl != null) {
			for (Table t : tl) {
				LogicTreeNode tn = new LogicTreeNode(t, LogicTreeNode.TYPE_TABLE);
				tn.setCheckNode(checkNode);
				root.add(tn);
				List<Field> fl = t.getFieldList();
				if (fl != null) {
					for (Field f : fl) {
						LogicTreeNode fn = new LogicTreeNode(f, LogicTreeNode.TYPE_FIELD);
						fn.setCheckNode(checkNode);
						tn.add(fn);
					}
				}
			}
		}
		((DefaultTreeModel) getModel()).nodeStructureChanged(root);
		expandRow(0);
	}

	/** The structure view's tree: the dictionary and visibility only add to what lmd shows. */
	public void setConfig(LogicMetaData lmd, Dictionary dict, Visibility vis) {
		// dict and vis are not read here; only lmd builds the tree.
		setConfig(lmd);
	}

	/** Takes the checked and expanded states of the views in vc. */
	public void setViewConfig(ViewConfig vc) {
		if (vc == null || vc.getTableViews() == null) {
			return;
		}
		// A view whose name matches no table node is skipped.
		for (View v : vc.getTableViews()) {
			LogicTreeNode tn = findNode(v.name);
			if (tn == null) {
				continue;
			}
			tn.setSelectedState(v.selectedState);
			tn.setExpand(v.isExpand);
			// Field checks are matched by name. A field missing from v.fields keeps its state, and
			// the two arrays are read only up to the shorter one.
			if (v.fields != null && v.fieldsVisible != null)
				for (int i = 0; i < tn.getChildCount(); i++) {
					LogicTreeNode fn = (LogicTreeNode) tn.getChildAt(i);
					for (int j = 0; j < v.fields.length && j < v.fieldsVisible.length; j++)
						if (v.fields[j].equals(fn.getName())) {
							fn.setSelectedState(v.fieldsVisible[j] ? LogicTreeNode.SELECTED : LogicTreeNode.NOT_SELECTED);
						}
				}
			// The expanded state is applied to the tree path as well as to the node.
			expandNode(v);
		}
		// Repaints so the renderer draws the new check states.
		repaint();
	}

	private LogicTreeNode findNode(String name) {
		LogicTreeNode root = getRoot();
		for (int i = 0; i < root.getChildCount(); i++)
			if (((LogicTreeNode) root.getChildAt(i)).getName().equals(name)) {
				return (LogicTreeNode) root.getChildAt(i);
			}
		return null;
	}

	/** Swaps the table nodes at i1 and i2. */
	public void exchangeNode(byte type, int i1, int i2) {
		LogicTreeNode root = getRoot();
		// Out-of-range or equal indexes leave the tree unchanged.
		if (i1 < 0 || i2 < 0 || i1 >= root.getChildCount() || i2 >= root.getChildCount() || i1 == i2) {
			return;
		}
		int lo = Math.min(i1, i2), hi = Math.max(i1, i2);
		LogicTreeNode a = (LogicTreeNode) root.getChildAt(lo), b = (LogicTreeNode) root.getChildAt(hi);
		// The higher index is removed first so the lower one stays valid. With i1 2 and i2 0:
		// remove 2, remove 0, insert the old 2 at 0 and the old 0 at 2.
		root.remove(hi);
		root.remove(lo);
		root.insert(b, lo);
		root.insert(a, hi);
		((DefaultTreeModel) getModel()).nodeStructureChanged(root);
	}

	public void expandNode(View view) {
		LogicTreeNode tn = findNode(view.name);
		if (tn == null) {
			return;
		}
		TreePath p = new TreePath(tn.getPath());
		// Only the table's own path is expanded or collapsed; its fields are leaves.
		if (view.isExpand) {
			expandPath(p);
		} else {
			collapsePath(p);
		}
	}

	public void selectViewNode(View view) {
		LogicTreeNode tn = findNode(view.name);
		if (tn == null) {
			return;
		}
		TreePath p = new TreePath(tn.getPath());
		// This selection fires the tree's selection listener, and so selectNode.
		setSelectionPath(p);
		scrollPathToVisible(p);
	}

	public void expandAllNode(boolean isExpand) {
		LogicTreeNode root = getRoot();
		// Only table nodes are walked; the root's own state is untouched.
		for (int i = 0; i < root.getChildCount(); i++) {
			TreePath p = new TreePath(((LogicTreeNode) root.getChildAt(i)).getPath());
			if (isExpand) {
				expandPath(p);
			} else {
				collapsePath(p);
			}
		}
	}

	/** Sets the state of node and its children, and marks the parent checked when a child is. */
	private void setNodeState(LogicTreeNode node, byte state) {
		// Only direct children are set, which covers the fields of a table. Checking a field also
		// checks its table, and checking a table also checks the root, while clearing a node never
		// clears its parent.
		node.setSelectedState(state);
		for (int i = 0; i < node.getChildCount(); i++) {
			((LogicTreeNode) node.getChildAt(i)).setSelectedState(state);
		}
		if (state == LogicTreeNode.SELECTED && node.getParent() != null) {
			((LogicTreeNode) node.getParent()).setSelectedState(state);
		}
	}

	class Renderer extends JPanel implements javax.swing.tree.TreeCellRenderer {
		private static final long serialVersionUID = 1L;
		JCheckBox check = new JCheckBox();
		DefaultTreeCellRenderer label = new DefaultTreeCellRenderer();

		Renderer() {
			super(new BorderLayout());
			setOpaque(false);
			check.setOpaque(false);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean focus) {
			LogicTreeNode node = (LogicTreeNode) value;
			// One panel serves every row, so it is emptied and refilled on each call.
			removeAll();
			DefaultTreeCellRenderer c = (DefaultTreeCellRenderer) label.getTreeCellRendererComponent(tree, value, sel,
					expanded, leaf, row, focus);
			c.setIcon(node.getDispIcon());
			// Grey for a redundant node takes precedence over the selection colours.
			c.setForeground(isRedundant(node) ? Color.GRAY : sel ? label.getTextSelectionColor() :
					label.getTextNonSelectionColor());
			if (checkNode) {
				check.setSelected(node.getSelectedState() == LogicTreeNode.SELECTED);
				add(check, BorderLayout.WEST);
			}
			add(c, BorderLayout.CENTER);
			return this;
		}
	}
}
