/*
 * Tool bar of a metadata sheet, in groups: file commands, table-tree commands, row commands, then
 * import and check. The table commands use the same ids as PopupMetaData for the same keys, so a
 * button and the popup item with one id run the same command.
 */
package com.brirotec.ide.dfx.query;

/** Tool bar of a metadata (.glmd) sheet. */
public class ToolBarMetaData extends ToolBarFactory {
	private static final long serialVersionUID = 1L;

	public ToolBarMetaData() {
		add(getButton((short) 5001, "file.new"));
		add(getButton((short) 5003, "file.open"));
		add(getButton((short) 5011, "file.save"));
		addSeparator();
		add(getButton((short) 5113, "edit.addtable"));
		add(getButton((short) 5115, "edit.deletetable"));
		add(getButton((short) 5119, "edit.nodeup"));
		add(getButton((short) 5120, "edit.nodedown"));
		addSeparator();
		add(getButton((short) 5121, "edit.addrow"));
		add(getButton((short) 5123, "edit.removerow"));
		add(getButton((short) 5125, "edit.rowup"));
		add(getButton((short) 5127, "edit.rowdown"));
		addSeparator();
		add(getButton((short) 5401, "tool.import"));
		add(getButton((short) 5423, "tool.check"));
	}

	/** The buttons keep their own states; the sheet sets them by id. */
	public void setBarEnabled(boolean enabled) {
	}
}
