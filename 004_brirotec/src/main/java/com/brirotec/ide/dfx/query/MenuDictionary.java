/*
 * Assembles the data dictionary sheet's menu bar: the shared file menu, an edit menu for table
 * items, their order and rows, and a tool menu to load tables and merge, with addTailMenus last to
 * append the shared menus.
 */
package com.brirotec.ide.dfx.query;

import javax.swing.JMenu;

/** Menus of a data dictionary (.gdct) sheet. */
public class MenuDictionary extends MenuFactory {
	private static final long serialVersionUID = 1L;

	public MenuDictionary() {
		add(getFileMenu());
		JMenu menu = getMenu("edit", 'E', true);
		// The ids 5111, 5115, 5119 and 5120 also appear in MenuMetaData with other titles, and
		// only the id reaches GMGtm.executeCmd.
		menu.add(newMenuItem((short) 5111, "edit.addtableitem", 'T', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5115, "edit.removetableitem", 'D', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5119, "edit.nodeup", 'U', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5120, "edit.nodedown", 'O', Boolean.FALSE, true));
		menu.addSeparator();
		addRowItems(menu);
		add(menu);
		menu = getMenu("tool", 'T', true);
		menu.add(newMenuItem((short) 5415, "tool.loadtables", 'L', Boolean.FALSE, false));
		menu.add(newMenuItem((short) 5441, "tool.merge", 'G', Boolean.FALSE, false));
		add(menu);
		addTailMenus();
	}
}
