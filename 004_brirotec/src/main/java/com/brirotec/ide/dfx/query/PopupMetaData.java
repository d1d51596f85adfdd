/*
 * Builds the right-click menu of a metadata sheet's table tree. item turns a message key into an
 * entry with the localized text and the icon for that key. Clicking the entry runs
 * GMGtm.executeCmd with the entry's id. Subclasses reuse item for the popup menus of other sheets.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.ide.dfx.query.base.LogicTreeNode;
import com.brirotec.ide.dfx.query.common.AppMenu;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** Right-click menu of the table tree of a metadata sheet. */
public class PopupMetaData {
	protected JMenuItem item(final short cmdId, String key) {
		JMenuItem mi = new JMenuItem(IdeGtmMessage.get().getMessage("menu." + key), AppMenu.getImageIcon(key));
		// The lambda captures cmdId, so clicking the entry runs the same command dispatcher that
		// menus and tool bars use.
		mi.addActionListener(e -> GMGtm.executeCmd(cmdId));
		return mi;
	}

	/** On the root: add tables and import; on a table or field: delete, copy and move the table. */
	public JPopupMenu getPopupMenu(LogicTreeNode node) {
		JPopupMenu pop = new JPopupMenu();
		pop.add(item((short) 5113, "edit.addtable"));
		pop.add(item((short) 5111, "edit.addlabel"));
		// A null node counts as the root. The method returns here before the separator, so delete,
		// copy and move never appear on the root or a folder.
		if (node == null || node.getType() == LogicTreeNode.TYPE_FOLDER) {
			pop.add(item((short) 5401, "tool.import"));
			pop.add(item((short) 5117, "edit.sortasc"));
			pop.add(item((short) 5118, "edit.sortdesc"));
			return pop;
		}
		pop.addSeparator();
		pop.add(item((short) 5115, "edit.deletetable"));
		pop.add(item((short) 5116, "edit.copytable"));
		pop.add(item((short) 5119, "edit.nodeup"));
		pop.add(item((short) 5120, "edit.nodedown"));
		return pop;
	}
}
