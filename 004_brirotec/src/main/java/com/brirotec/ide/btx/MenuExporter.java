/*
 * Builds the menu bar for the exporter variant. It has the same file, window and help menus as
 * MenuBase, plus an edit menu holding the parameter item and a tool menu that begins with preview
 * and execute. Because it runs the empty MenuBase constructor, no menu is built twice, and mm is
 * already set when this body runs. Its getMenuItems override makes setStatus toggle only preview
 * and execute.
 */
package com.brirotec.ide.btx;

import com.brirotec.ide.common.ConfigOptions;

import java.awt.event.InputEvent;

import javax.swing.JMenu;

public class MenuExporter extends MenuBase {
	private static final long serialVersionUID = 1L;

	public MenuExporter() {
		JMenu menu;

		// 文件菜单
		menu = getCommonMenuItem("file", 'F', true);
		menu.add(newCommonMenuItem((short) 5, "file.new", 'N', InputEvent.CTRL_MASK, true));
		menu.add(newCommonMenuItem((short) 10, "file.open", 'O', InputEvent.CTRL_MASK, true));
		menu.add(newCommonMenuItem((short) 2011, "file.save", 'S', InputEvent.CTRL_MASK, true));
		menu.add(newPrjxMenuItem((short) 2005, "file.close", 's', InputEvent.CTRL_MASK));
		menu.add(newPrjxMenuItem((short) 2007, "file.closeall", 'C', InputEvent.SHIFT_DOWN_MASK));
		menu.addSeparator();
		menu.add(getRecentFile());
		menu.add(newCommonMenuItem((short) 50, "file.quit", 'X', InputEvent.SHIFT_DOWN_MASK, true));
		add(menu);

		// 编辑
		// 参数设置
		String menuText = mm.getMessage("menu.edit");
		JMenu editMenu = new JMenu(menuText);
		editMenu.setMnemonic('E');
		editMenu.add(newMenuItem(iPARAM, PARAM, 'P', InputEvent.SHIFT_DOWN_MASK, true));
		add(editMenu);

		// 工具
		menu = getToolMenu();
		add(menu);

		// 窗口菜单
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);

		// 帮助菜单
		add(getHelpMenu());

		// 初始化菜单
		setStatus(false);
		enableSave(false);
		resetLiveMenu();
	}

	/**
	 * This is a separate copy because MenuBase.getToolMenu is private. It puts preview and execute
	 * ahead of the shared configuration items.
	 */
	private JMenu getToolMenu() {
		JMenu menu = getPrjxMenuItem("tool", 'T', true);
		menu.add(newMenuItem(iPREVIEW, PREVIEW, 'P', InputEvent.SHIFT_DOWN_MASK, false));
		menu.add(newMenuItem(iEXECUTE, EXECUTE, 'E', InputEvent.SHIFT_DOWN_MASK, true));
		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 105, "configure.datasource", 'S', InputEvent.SHIFT_DOWN_MASK, true));
		menu.add(newCommonMenuItem((short) 110, "configure.options", 'O', InputEvent.SHIFT_DOWN_MASK, true));
		if (ConfigOptions.bIdeConsole) {
			menu.addSeparator();
			menu.add(newCommonMenuItem((short) 115, "configure.console", 'C', InputEvent.SHIFT_DOWN_MASK, false));
		}
		return menu;
	}

	@Override
	public short[] getMenuItems() {
		// setStatus(false) in the constructor disables exactly these two items until a sheet
		// enables them.
		return new short[] { iPREVIEW, iEXECUTE };
	}
}
