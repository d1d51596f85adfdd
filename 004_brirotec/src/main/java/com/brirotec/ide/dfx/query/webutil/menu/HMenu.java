/*
 * A JMenu created with its text; it adds nothing else.
 */
package com.brirotec.ide.dfx.query.webutil.menu;

import javax.swing.JMenu;

/** A menu read from the menu config file. */
public class HMenu extends JMenu {
	public HMenu(String text) {
		super(text);
	}
}
