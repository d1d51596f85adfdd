/*
 * Builds the menu bar used when no sheet is open: File (new, open, recent files, quit), server,
 * web, system, window and help menus, in that order. Items come from MenuFactory helpers and carry
 * short ids.
 */
package com.brirotec.ide.dfx.query;

import javax.swing.JMenu;

public class MenuBase extends MenuFactory {
	
	private static final long serialVersionUID = 1L;

	public MenuBase() {
		JMenu menu = getMenu("file", 'F', true);
		menu.add(newMenuItem((short) 5001, "file.new", 'N',
				Boolean.TRUE, true));
		menu.add(newMenuItem((short) 5003, "file.open", 'O',
				Boolean.TRUE, true));
		menu.addSeparator();
		JMenu subMenu = getRecentFile();
		// Registering the recent-files submenu under id 5041 lets it be found through menuItems.
		menuItems.put((short) 5041, subMenu);
		menu.add(subMenu);
		menu.addSeparator();
		menu.add(newMenuItem((short) 5051, "file.quit", 'X', Boolean.FALSE,
				true));
		add(menu); // 文件菜单

		menu = getServerMenu(false);
		add(menu); // 服务器信息菜单
		addWebMenus();
		menu = getSystemMenu();
		add(menu); // 系统菜单
		
		// The window menu is stored in tmpLiveMenu and added before resetLiveMenu runs at the end
		// of the constructor.
		this.tmpLiveMenu = getWindowMenu();
		this.add(tmpLiveMenu);  // 窗口菜单

		menu = getHelperMenu();
		this.add(menu);  // 帮助菜单
		resetLiveMenu();
	}
}
