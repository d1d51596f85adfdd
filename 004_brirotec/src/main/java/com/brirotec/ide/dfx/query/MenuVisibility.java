/*
 * Builds the menu bar of a visibility sheet in display order: the file menu, an edit menu for
 * visibility tables, tree nodes and rows, a tool menu, then the shared tail menus. The edit items
 * use the same command ids as PopupVisibility and ToolBarVisibility, so a menu entry, a popup item
 * and a button with one id all run the same command.
 */
package com.brirotec.ide.dfx.query;

import javax.swing.JMenu;

/** Menus of a visibility (.gvsb) sheet. */
public class MenuVisibility extends MenuFactory {
	private static final long serialVersionUID = 1L;

	public MenuVisibility() {
		add(getFileMenu());
		JMenu menu = getMenu("edit", 'E', true);
		menu.add(newMenuItem((short) 5111, "edit.addvisibletable", 'T', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5115, "edit.removevisibletable", 'D', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5119, "edit.nodeup", 'U', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5120, "edit.nodedown", 'O', Boolean.FALSE, true));
		menu.addSeparator();
		addRowItems(menu);
		add(menu);
		menu = getMenu("tool", 'T', true);
		menu.add(newMenuItem((short) 5415, "tool.loadvisibility", 'L', Boolean.FALSE, false));
		menu.add(newMenuItem((short) 5443, "tool.merge", 'G', Boolean.FALSE, false));
		add(menu);
		addTailMenus();
	}
}
