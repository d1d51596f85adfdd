/*
 * Assembles the metadata sheet's menu bar. It adds the shared file menu, then an edit menu for
 * tables, labels, sorting, node order and rows. A tool menu follows for import, analyses, derived
 * dictionary and visibility files, merge and check. The order of the add calls is the order of the
 * menus in the bar, and addTailMenus must stay last.
 */
package com.brirotec.ide.dfx.query;

import javax.swing.JMenu;

/** Menus of a metadata (.glmd) sheet. */
public class MenuMetaData extends MenuFactory {
	private static final long serialVersionUID = 1L;

	public MenuMetaData() {
		add(getFileMenu());
		JMenu menu = getMenu("edit", 'E', true);
		menu.add(newMenuItem((short) 5113, "edit.addtable", 'T', Boolean.FALSE, true));
		// 5111 adds a label here but a table item in MenuDictionary, and GMGtm receives only the
		// id.
		menu.add(newMenuItem((short) 5111, "edit.addlabel", 'L', Boolean.FALSE, false));
		menu.add(newMenuItem((short) 5115, "edit.deletetable", 'D', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5116, "edit.copytable", 'C', Boolean.FALSE, false));
		menu.addSeparator();
		menu.add(newMenuItem((short) 5117, "edit.sortasc", 'S', Boolean.FALSE, false));
		menu.add(newMenuItem((short) 5118, "edit.sortdesc", 'E', Boolean.FALSE, false));
		menu.add(newMenuItem((short) 5119, "edit.nodeup", 'U', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5120, "edit.nodedown", 'O', Boolean.FALSE, true));
		menu.addSeparator();
		addRowItems(menu);
		add(menu);
		menu = getMenu("tool", 'T', true);
		menu.add(newMenuItem((short) 5401, "tool.import", 'I', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5405, "tool.datemap", 'M', Boolean.FALSE, false));
		menu.add(newMenuItem((short) 5406, "tool.leveltable", 'L', Boolean.FALSE, false));
		menu.add(newMenuItem((short) 5407, "tool.fkanalyze", 'F', Boolean.FALSE, false));
		menu.add(newMenuItem((short) 5408, "tool.levelvalue", 'V', Boolean.FALSE, false));
		menu.addSeparator();
		menu.add(newMenuItem((short) 5411, "tool.dictionary", 'D', Boolean.FALSE, false));
		menu.add(newMenuItem((short) 5412, "tool.visibility", 'V', Boolean.FALSE, false));
		menu.addSeparator();
		menu.add(newMenuItem((short) 5421, "tool.merge", 'G', Boolean.FALSE, false));
		menu.add(newMenuItem((short) 5423, "tool.check", 'C', Boolean.FALSE, true));
		add(menu);
		addTailMenus();
	}
}
