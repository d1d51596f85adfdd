/*
 * Tool bar of a visibility sheet with file, table-tree and row groups. The table commands use the
 * same ids as MenuVisibility and PopupVisibility for the same keys.
 */
package com.brirotec.ide.dfx.query;

/** Tool bar of a visibility (.gvsb) sheet. */
public class ToolBarVisibility extends ToolBarFactory {
	private static final long serialVersionUID = 1L;

	public ToolBarVisibility() {
		add(getButton((short) 5001, "file.new"));
		add(getButton((short) 5003, "file.open"));
		add(getButton((short) 5011, "file.save"));
		addSeparator();
		add(getButton((short) 5111, "edit.addvisibletable"));
		add(getButton((short) 5115, "edit.removevisibletable"));
		add(getButton((short) 5119, "edit.nodeup"));
		add(getButton((short) 5120, "edit.nodedown"));
		addSeparator();
		add(getButton((short) 5121, "edit.addrow"));
		add(getButton((short) 5123, "edit.removerow"));
		add(getButton((short) 5125, "edit.rowup"));
		add(getButton((short) 5127, "edit.rowdown"));
	}

	/**
	 * Empty, so whole-bar enable requests change nothing. Individual buttons are still switched
	 * through setButtonEnabled.
	 */
	public void setBarEnabled(boolean enabled) {
	}
}
