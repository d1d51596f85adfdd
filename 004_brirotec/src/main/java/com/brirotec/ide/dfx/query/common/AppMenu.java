/*
 * Base Swing menu bar shared by the application windows. Items are found by short id in the static
 * menuItems map, which every instance shares. The live window menu holds four fixed items, then a
 * separator, then one item per open sheet. Those items are named with a prefix plus the sheet
 * title, and a click on one shows that sheet through GV.appFrame. Recent connections (5) and
 * recent files (20) move through fixed arrays of menu items, and every change is written to the
 * XML config file. Subclasses must fill menuItems, liveMenu and the arrays before these methods
 * run.
 */
package com.brirotec.ide.dfx.query.common;

import com.brirotec.common.ShortMap;
import com.brirotec.ide.common.XMLFile;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.dfx.query.GVGtm;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * 菜单栏基类
 */
public abstract class AppMenu extends JMenuBar {

	private static final long serialVersionUID = 1L;

	/**
	 * refreshRecentConn and storeRecentConnections call getText on all five connItem slots, and
	 * the file methods on all twenty fileItem slots, so every slot must hold an item first.
	 */
	public JMenuItem[] semanticItem = new JMenuItem[5];
	public JMenuItem[] connItem = new JMenuItem[5];
	public JMenuItem[] fileItem = new JMenuItem[20];
	public JMenuItem[] prjxItem = new JMenuItem[5];

	protected JMenu tmpLiveMenu;

	abstract public void resetLiveMenu();

	/**
	 * activate or inactive the menu of the inputted menuId.
	 * 
	 * @param menuIds
	 * @param enable
	 */
	public void setEnable(short[] menuIds, boolean enable) {
		// Ids with no registered item are skipped without error.
		for (int i = 0; i < menuIds.length; i++) {
			JMenuItem mi = (JMenuItem) menuItems.get(menuIds[i]);
			if (mi != null) {
				mi.setEnabled(enable);
			}
		}
	}

	/**
	 * 根据菜单ID取菜单项
	 */
	public JMenuItem getJMenuItem(short menuId) {
		return (JMenuItem) menuItems.get(menuId);
	}

	private final String PRE_LIVE_MENU = "live_";

	/**
	 * Build live menu.
	 */
	public void addLiveMenu(String sheetTitle) {
		Action action = new AbstractAction() {
			// Marks the clicked item as selected, then finds the sheet whose title equals the item
			// text, shows it and refreshes the tool window with it. Any error is shown through
			// GM.showException.
			public void actionPerformed(ActionEvent e) {
				try {
					Object o = e.getSource();
					if (o == null)
						return;

					JMenuItem rmi = (JMenuItem) o;
					rmi.setIcon(getSelectedIcon(true));

					JMenuItem tt = (JMenuItem) e.getSource();
					JInternalFrame sheet = GV.appFrame.getSheet(tt.getText());
					GV.appFrame.showSheet(sheet);
					GVGtm.toolWin.refreshSheet(sheet);
				} catch (Throwable e2) {
					GM.showException(e2);
				}
			}
		};
		if (liveMenu == null) {
			return;
		}
		// 查找是否已存在该窗口的菜单项
		JMenuItem mi = GM.getMenuByName(this, PRE_LIVE_MENU + sheetTitle);
		// All tracked items get the blank icon first, so only the added or existing item shows as
		// selected.
		resetLiveMenuItems();

		if (mi == null) {
			// Four items means only the fixed entries are present, so a separator is added at
			// index 4 before the first window item.
			if (liveMenu.getItemCount() == 4) {
				liveMenu.addSeparator();
			}

			JMenuItem rmi = new JMenuItem(sheetTitle);
			// 如果名字不同，就不会走到这一步。所以不会出现两个同名的
			rmi.setName(PRE_LIVE_MENU + sheetTitle);
			rmi.addActionListener(action);
			liveMenu.add(rmi);
			liveMenuItems.add(rmi);
			rmi.setIcon(getSelectedIcon(true));
		} else {
			JMenuItem rmi = mi;
			rmi.setIcon(getSelectedIcon(true));
		}

	}

	private Icon getSelectedIcon(boolean isSelected) {

		if (isSelected) {
			return GM.getMenuImageIcon("selected");
		} else {
			return GM.getMenuImageIcon("blank");
		}
	}

	/**
	 * Remove live menu.
	 */
	public void removeLiveMenu(String sheetTitle) {
		JMenuItem mi = GM.getMenuByName(this, PRE_LIVE_MENU + sheetTitle);
		if (mi != null) {
			liveMenu.remove(mi);
			liveMenuItems.remove(mi);
		}

		// 只剩分割线时移除分割线
		if (liveMenu != null) {
			// Five items means only the fixed entries and the separator remain, so the separator
			// at index 4 is removed.
			if (liveMenu.getItemCount() == 5) {
				liveMenu.remove(4);
			}
		}
	}

	/**
	 * 移除所有窗口表Live菜单。
	 */
	public void removeAllLiveMenu() {
		// The tracking set is cleared even when there is nothing to remove from the menu.
		liveMenuItems.clear();
		if (liveMenu == null || liveMenu.getItemCount() < 5) {
			// 如果只有几个、没有或者只有分割线，则没有窗口表元素~
			return;
		}
		// 移除分割线及之后的所有窗口表菜单项
		int ic = liveMenu.getItemCount();
		// Removal runs from the end so that unremoved indexes do not shift; with 7 items, indexes
		// 6, 5 and 4 go, which leaves the four fixed items.
		for (int i = ic - 1; i >= 4; i--) {
			liveMenu.remove(i);
		}
	}

	/**
	 * 如果有，则替换名字
	 * 
	 * @param srcName
	 * @param tarName
	 */
	public void renameLiveMenu(String srcName, String tarName) {
		JMenuItem mi = GM.getMenuByName(this, PRE_LIVE_MENU + srcName);
		if (mi != null) {
			// Both are updated because lookups use the name, while the click handler finds the
			// sheet by the text.
			mi.setName(PRE_LIVE_MENU + tarName);
			mi.setText(tarName);
		}
	}

	private void resetLiveMenuItems() {
		Iterator it = liveMenuItems.iterator();
		while (it.hasNext()) {
			JMenuItem rmi = (JMenuItem) it.next();
			rmi.setIcon(getSelectedIcon(false));
		}
	}

	/**
	 * refresh recent connection
	 * 
	 * @param dsName the name of connection to be latest
	 */
	public void refreshRecentConn(String dsName) {
		if (!StringUtils.isValidString(dsName))
			return;

		// If the name is not in the list, point stays 4, so the last slot is dropped. Example:
		// [a,b,c,"",""] with "c" gives [c,a,b,"",""], and with "d" gives [d,a,b,c,""]. Slots whose
		// text is empty are hidden.
		int point = 4;

		String tempConnName;

		for (int i = 0; i < 5; i++) {
			tempConnName = connItem[i].getText();
			if (dsName.equals(tempConnName)) {
				point = i;
				break;
			}
		}

		for (int i = point; i > 0; i--) {

			tempConnName = connItem[i - 1].getText();
			connItem[i].setText(tempConnName);
			connItem[i].setVisible(!tempConnName.equals(""));
		}

		connItem[0].setText(dsName);
		connItem[0].setVisible(true);
		// 存储
		storeRecentConnections();
	}

	/**
	 * 存储最近打开的连接名字
	 */
	public void storeRecentConnections() {
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			XMLFile configFile = cf.xmlFile();

			String path = "BRIROTEC/RECENTCONNECTIONS";
			// The RECENTCONNECTIONS element is created under BRIROTEC when it is missing; any
			// failure is printed, not thrown.
			if (!configFile.isPathExists(path)) {
				configFile.newElement("BRIROTEC", "RECENTCONNECTIONS");
			}

			// Written as attributes c0..c4 under BRIROTEC/RECENTCONNECTIONS.
			for (int i = 0; i < 5; i++) {
				String sTmp = "c" + i;
				configFile.setAttribute(path + "/" + sTmp, connItem[i].getText());
			}

			configFile.save();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	protected final String ROOT = "BRIROTEC/";
	protected final String ATTR_NAME = "rq";// 实际未用到
	protected final String NODE_RECENT_FILE = "RECENTFILES/";
	protected final String NODE_RECENT_CONN = "RECENTCONNECTIONS/";

	/**
	 * refresh recent opening file.
	 * 
	 * @param fileName
	 */
	public void refreshRecentFile(String fileName) {
		if (!StringUtils.isValidString(fileName)) {
			return;
		}
		// The text after the last dot is taken in lower case; a name with no dot gives the whole
		// name.
		String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
		int index = GV.fileExtNames.indexOf(fileExt);
		// An extension found after the front is removed before it is inserted at position 0, which
		// puts it first in GV.fileExtNames.
		if (index > 0) { // 已存在则先移除
			GV.fileExtNames.removeSection(fileExt);
		}
		GV.fileExtNames.insertSection(fileExt, 0); // 转到第一个

		// Same shift as the connection list over 20 slots: an unknown name drops the 20th entry
		// and a known one moves to the front.
		int point = 19;
		String tempFileName;

		for (int i = 0; i < fileItem.length; i++) {
			tempFileName = fileItem[i].getText();
			if (fileName.equals(tempFileName)) {
				point = i;
				break;
			}
		}

		for (int i = point; i > 0; i--) {
			tempFileName = fileItem[i - 1].getText(); // 将比标的前一个项搬到它下的位置
			fileItem[i].setText(tempFileName);
			fileItem[i].setVisible(!tempFileName.equals(""));
		}

		fileItem[0].setText(fileName);
		fileItem[0].setVisible(true);
		storeRecentFiles();
	}

	/**
	 * The element under BRIROTEC that holds this menu's recent files.
	 */
	private final String APP_NAME = "dm";

	public void storeRecentFiles() {
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			XMLFile configFile = cf.xmlFile();

			// Each parent element is created before its child. The files are stored as f0..f19
			// under BRIROTEC/dm/RECENTFILES.
			String path = ROOT + APP_NAME;
			if (!configFile.isPathExists(path)) {
				configFile.newElement("BRIROTEC", APP_NAME);
			}

			path = path + "/RECENTFILES";
			if (!configFile.isPathExists(path)) {
				configFile.newElement(ROOT + APP_NAME, "RECENTFILES");
			}

			for (int i = 0; i < 20; i++) {
				String sTmp = "f" + i;
				configFile.setAttribute(path + "/" + sTmp, fileItem[i].getText());
			}

			configFile.save();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * activate or inactivate a menu.
	 * 
	 * @param menuId
	 *            the id of menu.
	 * @param enable
	 *            true active menu; false inactive menu.
	 */
	public void setMenuIdEnabled(short menuId, boolean enable) {
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if (mi != null)
			mi.setEnabled(enable);
	}

	/**
	 * show or hide a menu.
	 * 
	 * @param menuId
	 *            the id of menu.
	 * @param vis
	 *            true visible; false invisible.
	 */
	public void setMenuIdVisible(short menuId, boolean vis) {
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if (mi != null)
			mi.setVisible(vis);
	}

	/**
	 * Static, so all AppMenu instances share one set of live items, one live menu and one id map.
	 */
	protected static HashSet liveMenuItems = new HashSet();

	protected static JMenu liveMenu;

	protected static ShortMap menuItems = new ShortMap();

	public static ImageIcon getImageIcon(String menuId) {
		// Only the text after the first dot is used when the dot is not at index 0. For example
		// "menu.Open" loads "/com/brirotec/ide/dfx/query/common/resources/m_open.gif"; an id
		// without a dot uses the whole id in lower case.
		String iconPath = "/com/brirotec/ide/dfx/query/common/resources/m_";
		int dot = menuId.indexOf(".");
		String iconText;
		if (dot > 0) {
			iconText = menuId.substring(dot + 1);
		} else {
			iconText = menuId;
		}
		iconPath += iconText.toLowerCase() + ".gif";
		return GM.getImageIcon(iconPath);
	}
}
