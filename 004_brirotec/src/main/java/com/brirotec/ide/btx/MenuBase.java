/*
 * Builds the btx editor's menu bar and carries out its commands. The String constructor assembles
 * the file, tool, window and help menus from short command ids. It then disables the items that
 * need an open sheet. The no-argument constructor adds nothing, so a subclass can build its own
 * bar. Items made through newMenuItem share the menuAction listener and are registered by command
 * id. executeCmd handles the ids it knows and passes the rest to the application frame cast to
 * BTX.
 */
package com.brirotec.ide.btx;

import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.btx.dialog.DialogAbout;
import com.brirotec.ide.btx.dialog.DialogOptions;
import com.brirotec.ide.btx.meta.Consts;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.PrjxAppMenu;
import com.brirotec.ide.common.dialog.DialogConsole;
import com.brirotec.ide.common.dialog.DialogDataSource;
import com.brirotec.ide.common.dialog.DialogMemory;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * 菜单类,从PrjxAppMenu派生的菜单
 */
public class MenuBase extends PrjxAppMenu {
	private static final long serialVersionUID = -7465442995940102676L;

	// 图标资源路径
	public static final String IMAGES_PATH = "/com/brirotec/ide/btx/resources/";

	// 浏览工具栏
	public static final short iFIRST = 1010;
	public static final short iNEXT = 1011;
	public static final short iPREVIOUS = 1012;
	public static final short iLAST = 1013;
	public static final short iPREVIEW = 1020;
	public static final short iEXECUTE = 1025;
	public static final String FIRST = "tool.first";
	public static final String NEXT = "tool.next";
	public static final String PREVIOUS = "tool.previous";
	public static final String LAST = "tool.last";
	public static final String PREVIEW = "tool.preview";
	public static final String EXECUTE = "tool.execute";

	// 编辑菜单
	public static final short iAPPEND = 1101;
	public static final short iDELETE = 1102;
	public static final short iPARAM = 1103;
	public static final String APPEND = "edit.append";
	public static final String DELETE = "edit.delete";
	public static final String PARAM = "edit.param";

	/**
	 * Holds the menu texts. newMenuItem looks up "menu." plus the menu id, so PARAM reads the key
	 * "menu.edit.param".
	 */
	MessageManager mm = BtxMessage.get();

	public MenuBase() {

	}

	/**
	 * Any string selects this full menu bar; the argument's value is never used.
	 */
	public MenuBase(String arg) {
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

		// btx没有编辑菜单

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

	@Override
	public JMenu getWindowMenu() {
		// Built once and kept in windowMenu, so every later call returns the same menu instance.
		if (windowMenu != null) {
			return windowMenu;
		}

		JMenu menu = getCommonMenuItem("window", 'W', true);
		menu.add(newCommonMenuItem((short) 205, "window.cascade", 'C', InputEvent.SHIFT_DOWN_MASK, true));
		menu.add(newCommonMenuItem((short) 210, "window.tilehorizontal", 'H', InputEvent.SHIFT_DOWN_MASK));
		menu.add(newCommonMenuItem((short) 215, "window.tilevertical", 'V', InputEvent.SHIFT_DOWN_MASK));
		menu.add(newCommonMenuItem((short) 220, "window.layer", 'L', InputEvent.SHIFT_DOWN_MASK));
		windowMenu = menu;
		return menu;
	}

	// 帮助菜单
	@Override
	public JMenu getHelpMenu() {
		if (helpMenu != null) {
			return helpMenu;
		}

		JMenu menu = getCommonMenuItem("help", 'H', true);
		menu.add(newCommonMenuItem((short) 310, "help.memorytidy", 'G', InputEvent.SHIFT_DOWN_MASK));
		JMenuItem tips = newCommonMenuItem((short) 307, "help.tipsofday", 'T', InputEvent.SHIFT_DOWN_MASK, true);
		// isTestVersion returns false here, so the tips item stays hidden unless a subclass
		// overrides it.
		tips.setVisible(isTestVersion());
		menu.add(tips);
		menu.add(newCommonMenuItem((short) 305, "help.about", 'A', InputEvent.SHIFT_DOWN_MASK, true));
		helpMenu = menu;
		return menu;
	}

	/**
	 * Drops the text up to the first dot. For example, "file.open" gives
	 * "/com/brirotec/ide/btx/resources/m_open.gif" and "blank" gives "m_blank.gif". An id that
	 * starts with a dot keeps its whole text.
	 */
	public static ImageIcon getMenuImageIcon(String menuId) {
		int dot = menuId.indexOf(".");
		String iconText;
		if (dot > 0) {
			iconText = menuId.substring(dot + 1);
		} else {
			iconText = menuId;
		}
		String iconPath = new StringBuilder(IMAGES_PATH).append("m_").append(iconText.toLowerCase())
				.append(".gif").toString();
		return GM.getImageIcon(iconPath);
	}

	private JMenuItem getMenuItem(short cmdId, String menuId, char mneKey, int mask, boolean hasIcon, String menuText) {
		JMenuItem mItem = null;
		mItem = new JMenuItem(menuText, mneKey);
		// The command id is stored as the component name, for example "2011" for save.
		mItem.setName(Short.toString(cmdId));

		if (hasIcon) {
			mItem.setIcon(getMenuImageIcon(menuId));
		} else {
			mItem.setIcon(getMenuImageIcon("blank"));
		}

		// SHIFT_DOWN_MASK表示不设快捷键
		if (mask != InputEvent.SHIFT_DOWN_MASK) {
			// On macOS, Ctrl is swapped for Meta, so CTRL_MASK with 'S' becomes Command+S. The
			// Delete key is also mapped to Backspace.
			if (GM.isMacOS()) {
				if ((mask & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
					mask = mask - InputEvent.CTRL_MASK + InputEvent.META_MASK;
				}
				if (mneKey == KeyEvent.VK_DELETE)
					mneKey = KeyEvent.VK_BACK_SPACE;
			}

			// The char widens to an int key code, so an uppercase letter such as 'P' matches VK_P.
			KeyStroke ks = KeyStroke.getKeyStroke(mneKey, mask);
			mItem.setAccelerator(ks);
		}
		return mItem;
	}

	// 新建带快捷键的菜单项
	JMenuItem newMenuItem(short cmdId, String menuId, char mneKey, int mask, boolean hasIcon) {
		String menuText = mm.getMessage("menu." + menuId);

		JMenuItem mItem = getMenuItem(cmdId, menuId, mneKey, mask, hasIcon, menuText);

		// Registering under cmdId is what lets the enable calls find this item by its id later.
		mItem.addActionListener(menuAction);
		menuItems.put(cmdId, mItem);
		return mItem;
	}

	private JMenu getToolMenu() {
		JMenu menu = getPrjxMenuItem("tool", 'T', true);
		menu.add(newCommonMenuItem((short) 105, "configure.datasource", 'S', InputEvent.SHIFT_DOWN_MASK, true));
		menu.add(newCommonMenuItem((short) 110, "configure.options", 'O', InputEvent.SHIFT_DOWN_MASK, true));
		// The console item appears only if bIdeConsole is set when the menu is built.
		if (ConfigOptions.bIdeConsole) {
			menu.addSeparator();
			menu.add(newCommonMenuItem((short) 115, "configure.console", 'C', InputEvent.SHIFT_DOWN_MASK, false));
		}
		return menu;
	}

	public void setStatus(boolean en) {
		setEnable(getMenuItems(), en);
	}

	@Override
	public short[] getMenuItems() {
		return getMenuItems(false);
	}

	/**
	 * 当编辑保存完成后，设置为不可编辑，其它情况可编辑
	 */
	public void disableEdit() {
		setEnable(getMenuItems(true), false);
	}

	private short[] getMenuItems(boolean edit) {
		short[] menus;
		if (edit) {
			// 保存后不可删除
			menus = new short[] { iDELETE, 2011 };
		} else {
			// These are the items setStatus toggles: close, close all, delete and the four
			// navigation ids.
			menus = new short[] { 2005, 2007, iDELETE, iFIRST, iNEXT, iPREVIOUS, iLAST };
		}
		return menus;
	}

	// 执行菜单命令
	@Override
	public void executeCmd(short cmdId) {
		switch (cmdId) {
		// 文件菜单
		case 5:
			try {
				GV.appFrame.openSheetFile(null);
			} catch (Exception e) {
				GM.showException(e);
			}
			return;

		case 10:
			// The chooser is limited to the three sheet types. A null result means the user
			// cancelled, and nothing is opened.
			File file = GM.dialogSelectFile(Consts.TYPE_BTX + "," + Consts.TYPE_CTX + "," + Consts.TYPE_EPT);
			if (file != null) {
				try {
					GV.appFrame.openSheetFile(file.getAbsolutePath());
				} catch (Exception e) {
					GM.showException(e);
				}
			}
			return;

		case 50:
			GV.appFrame.quit();
			return;

		// 工具
		case 105:
			DialogDataSource dds = new DialogDataSource(GV.dsModel);
			dds.setVisible(true);
			((BTX) GV.appFrame).registerDataSources();
			try {
				ConfigUtilIde.writeConfig();
			} catch (Exception ex) {
				Logger.debug(ex);
			}
			return;

		case 110:
			DialogOptions dialogOp = new DialogOptions();
			dialogOp.setVisible(true);
			return;

		case 115:
			new DialogConsole(GV.appFrame, GV.consoleTextArea).setVisible(true);
			return;

		// 窗口菜单
		case 205:
		case 210:
		case 215:
		case 220:
			try {
				GV.appFrame.arrangeSheet(cmdId);
			} catch (Exception e) {
				GM.showException(e);
			}
			return;

		// 帮助
		case 305:
			new DialogAbout().setVisible(true);
			return;

		case 310:
			// The memory dialog is created on first use and reused after that, so its state lasts
			// between openings.
			if (GV.dialogMemory == null) {
				GV.dialogMemory = new DialogMemory();
			}
			GV.dialogMemory.setVisible(true);
			return;

		case 2005:
		case 2006:
			((BTX) GV.appFrame).closeSheet();
			return;

		case 2007:
			GV.appFrame.closeAll();
			return;

		default:
			((BTX) GV.appFrame).executeCmd(cmdId);
			return;
		}
	}

	// 测试版本
	@Override
	public boolean isTestVersion() {
		return false;
	}

	@Override
	public void dataSourceConnected() {
	}
}
