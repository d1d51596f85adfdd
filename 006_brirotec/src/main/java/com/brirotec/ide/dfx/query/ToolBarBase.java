/*
 * A toolbar with new, open and data-source buttons, followed by the remote button added by
 * ToolBarFactory. setBarEnabled ignores its argument, so calling it never changes this bar.
 */
package com.brirotec.ide.dfx.query;

public class ToolBarBase extends ToolBarFactory {

	private static final long serialVersionUID = 1L;

	public ToolBarBase() {
		this.add(getButton((short) 5001, "file.new"));
		this.add(getButton((short) 5003, "file.open"));
		this.addSeparator();
		this.add(getButton((short) 5431, "system.datasource"));
		this.addSeparator();
		this.addRemoteButton();
	}

	public void setBarEnabled(boolean enabled) {
		// do nothing
	}

}
