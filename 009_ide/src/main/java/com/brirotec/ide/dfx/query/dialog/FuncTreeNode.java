/*
 * Tree node and event adapters for the function editor dialog. Nodes carry either a title or a
 * FunInfo and show a name that can be changed on its own. Each listener only forwards its event to
 * the matching DialogFuncEditor method.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.dm.sql.FunInfo;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/** A node of the function editor's tree: the root (a title) or a function (its FunInfo), shown by name. */
public class FuncTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;
	private String name;

	public FuncTreeNode(String title) {
		// Title nodes have no user object; only function nodes carry a FunInfo.
		name = title;
	}

	public FuncTreeNode(FunInfo fi) {
		super(fi);
		// The name is copied once, so setName later changes only the display, not the FunInfo.
		name = fi.getName();
	}

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	/**
	 * The tree displays nodes through toString, so this decides the shown text.
	 */
	public String toString() { return name; }
}

/** Shows each node by its name (FuncTreeNode.toString). */
class FuncTreeCellRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;
}

class FuncListMouseListener extends MouseAdapter {
	private DialogFuncEditor dlg;

	FuncListMouseListener(DialogFuncEditor dlg) { this.dlg = dlg; }

	public void mouseClicked(MouseEvent e) { dlg.onFuncListClicked(e); }
}

/** A click selects the nearest node; a right click then offers the popup on it. */
class FuncTreeMouseListener extends MouseAdapter {
	private DialogFuncEditor dlg;

	FuncTreeMouseListener(DialogFuncEditor dlg) { this.dlg = dlg; }

	public void mouseClicked(MouseEvent e) {
		// Selection runs first, so the right-click handler sees the node under the mouse; both
		// calls run on every click.
		dlg.onTreeClicked(e);
		dlg.onTreeRightClicked(e);
	}
}

class FuncNameKeyListener extends KeyAdapter {
	private DialogFuncEditor dlg;

	FuncNameKeyListener(DialogFuncEditor dlg) { this.dlg = dlg; }

	public void keyReleased(KeyEvent e) { dlg.onNameKeyReleased(e); }
}

class FuncWindowListener extends WindowAdapter {
	private DialogFuncEditor dlg;

	FuncWindowListener(DialogFuncEditor dlg) { this.dlg = dlg; }

	public void windowClosing(WindowEvent e) { dlg.onWindowClosing(e); }
}
