/*
 * A toolbar split by separators into three groups: new, open and save; adding, removing and moving
 * table items; and adding, removing and moving rows. Each button pairs a short command id with an
 * icon key. setBarEnabled ignores its argument, so calling it never changes the state of any
 * button.
 */
package com.brirotec.ide.dfx.query;

public class ToolBarDictionary extends ToolBarFactory {

	private static final long serialVersionUID = 1L;
	
	public ToolBarDictionary() {
		this.add(getButton((short) 5001, "file.new"));
		this.add(getButton((short) 5003, "file.open"));
		this.add(getButton((short) 5011, "file.save"));
		this.addSeparator();
		this.add(getButton((short) 5111, "edit.addtableitem"));
		this.add(getButton((short) 5115,
				"edit.removetableitem"));
		this.add(getButton((short) 5119, "edit.nodeup"));
		this.add(getButton((short) 5120, "edit.nodedown"));
		this.addSeparator();
		this.add(getButton((short) 5121, "edit.addrow"));
		this.add(getButton((short) 5123, "edit.removerow"));
		this.add(getButton((short) 5125, "edit.rowup"));
		this.add(getButton((short) 5127, "edit.rowdown"));
	}

	public void setBarEnabled(boolean enabled) {
		// DO NOTHING
	}

}
