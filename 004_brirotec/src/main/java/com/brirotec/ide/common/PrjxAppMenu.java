/*
 * Builds the menus once and caches them, and registers each item by its command id so that ids can
 * enable, hide or clone items. Every click goes through menuAction to executeCmd. The recent files
 * live in a fixed array of items whose text is kept in step with config attributes f0 to f9. The
 * window menu, once a subclass sets tmpLiveMenu, ends with a separator and one "live_"-named item
 * per open sheet.
 */
package com.brirotec.ide.common;

import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.common.resources.IdePrjxMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.HashMap;

import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The menu bar base of the desktop tools. Items carry their command id in their name; menuAction
 * runs it through executeCmd. Common items take their text from IdeCommonMessage, tool items from
 * IdePrjxMessage, both under "menu." + id. Keeps the recent files (in the config file) and the
 * live window list.
 */
public abstract class PrjxAppMenu extends JMenuBar {
	private static final long serialVersionUID = 1L;
	/**
	 * Sets both the number of recent-file items and the config attributes f0 to f9.
	 */
	public static final int RECENT_COUNT = 10;
	/**
	 * LIVE prefixes the names of sheet items, so they can be told apart from the fixed items in
	 * the same menu.
	 */
	private static final String RECENT_NODE = "RECENTFILES", LIVE = "live_";
	/**
	 * These are the ids of the window menu's list, cascade, tile and layer items. They are enabled
	 * only while at least one sheet is listed.
	 */
	private static final short[] WINDOW_ITEMS = { 151, 205, 210, 215, 220 };

	/**
	 * Filled only by newItem. An id registered twice keeps the later item, and methods given an
	 * unregistered id do nothing.
	 */
	protected HashMap<Short, JMenuItem> menuItems = new HashMap<Short, JMenuItem>();
	/** The window menu that lists the open sheets. */
	protected JMenu tmpLiveMenu, windowMenu, helpMenu;
	private JMenu recentFile, recentConn;
	/**
	 * Slot 0 is the most recent file. Empty text marks an unused slot, which is hidden.
	 */
	protected JMenuItem[] fileItem = new JMenuItem[RECENT_COUNT];

	protected ActionListener menuAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				// The item's name must parse as a short. A bad name's NumberFormatException, like
				// any exception from executeCmd, is shown to the user rather than thrown on.
				executeCmd(Short.parseShort(((JMenuItem) e.getSource()).getName()));
			} catch (Exception ex) {
				GM.showException(ex);
			}
		}
	};

	public abstract void executeCmd(short cmdId);

	public abstract void dataSourceConnected();

	public abstract boolean isTestVersion();

	/** The items that sheets enable and disable together. */
	public abstract short[] getMenuItems();

	public JMenu getCommonMenuItem(String menuId, char mneKey, boolean isMain) {
		// The message key is "menu." + menuId, for example "menu.window".
		return GM.getMenuItem(IdeCommonMessage.get().getMessage("menu." + menuId), mneKey, isMain);
	}

	public JMenu getPrjxMenuItem(String menuId, char mneKey, boolean isMain) {
		return GM.getMenuItem(IdePrjxMessage.get().getMessage("menu." + menuId), mneKey, isMain);
	}

	public JMenuItem newCommonMenuItem(short cmdId, String menuId, char mneKey, int mask) {
		return newCommonMenuItem(cmdId, menuId, mneKey, mask, false);
	}

	public JMenuItem newCommonMenuItem(short cmdId, String menuId, char mneKey, int mask, boolean hasIcon) {
		return newItem(cmdId, menuId, mneKey, mask, hasIcon, IdeCommonMessage.get().getMessage("menu." + menuId));
	}

	public JMenuItem newPrjxMenuItem(short cmdId, String menuId, char mneKey, int mask) {
		return newPrjxMenuItem(cmdId, menuId, mneKey, mask, false);
	}

	public JMenuItem newPrjxMenuItem(short cmdId, String menuId, char mneKey, int mask, boolean hasIcon) {
		return newItem(cmdId, menuId, mneKey, mask, hasIcon, IdePrjxMessage.get().getMessage("menu." + menuId));
	}

	/**
	 * Every item is created here, so each gets the shared listener and its registry entry.
	 */
	private JMenuItem newItem(short cmdId, String menuId, char mneKey, int mask, boolean hasIcon, String text) {
		JMenuItem mi = GM.getMenuItem(cmdId, menuId, mneKey, mask, hasIcon, text);
		mi.addActionListener(menuAction);
		menuItems.put(cmdId, mi);
		return mi;
	}

	/** A copy of item cmdId (for popups) that runs the same command. */
	public JMenuItem cloneMenuItem(short cmdId) {
		JMenuItem src = menuItems.get(cmdId);
		// Without a registered item, the text falls back to the id, for example "2011", and there
		// is no icon.
		JMenuItem mi = new JMenuItem(src == null ? String.valueOf(cmdId) : src.getText(), src == null ? null : src.getIcon());
		// The id goes in the name so that menuAction can parse it. Enabled and visible are copied
		// once here and do not follow later changes.
		mi.setName(Short.toString(cmdId));
		if (src != null) {
			mi.setEnabled(src.isEnabled());
			mi.setVisible(src.isVisible());
		}
		mi.addActionListener(menuAction);
		return mi;
	}

	public void setEnable(short[] cmdIds, boolean enable) {
		for (short id : cmdIds) {
			setMenuEnabled(id, enable);
		}
	}

	public void setMenuEnabled(short cmdId, boolean enable) {
		JMenuItem mi = menuItems.get(cmdId);
		if (mi != null) {
			mi.setEnabled(enable);
		}
	}

	public void setMenuIdEnabled(short cmdId, boolean enable) {
		setMenuEnabled(cmdId, enable);
	}

	public void setMenuVisible(short cmdId, boolean visible) {
		JMenuItem mi = menuItems.get(cmdId);
		if (mi != null) {
			mi.setVisible(visible);
		}
	}

	/** Save (2011) follows whether the active sheet has changes. */
	public void enableSave(boolean enable) {
		setMenuEnabled((short) 2011, enable);
	}

	/** Items that need rights: none are restricted here. */
	public void resetPrivilegeMenu() {
	}

	public JMenu getWindowMenu() {
		return getWindowMenu(true);
	}

	/** Cascade, tile, layer and the window list (also with the list switch when withList). */
	public JMenu getWindowMenu(boolean withList) {
		// Once built, the menu is returned as is, so a later call's withList has no effect. For
		// example, getWindowMenu(false) and then getWindowMenu(true) gives a menu without the list
		// item.
		if (windowMenu != null) {
			return windowMenu;
		}
		JMenu menu = getCommonMenuItem("window", 'W', true);
		if (withList) {
			menu.add(newCommonMenuItem((short) 151, "window.list", 'S', InputEvent.SHIFT_DOWN_MASK));
		}
		menu.add(newCommonMenuItem((short) 205, "window.cascade", 'C', InputEvent.SHIFT_DOWN_MASK, true));
		menu.add(newCommonMenuItem((short) 210, "window.tilehorizontal", 'H', InputEvent.SHIFT_DOWN_MASK));
		menu.add(newCommonMenuItem((short) 215, "window.tilevertical", 'V', InputEvent.SHIFT_DOWN_MASK));
		menu.add(newCommonMenuItem((short) 220, "window.layer", 'L', InputEvent.SHIFT_DOWN_MASK));
		windowMenu = menu;
		return menu;
	}

	public JMenu getHelpMenu() {
		// Built once and then reused.
		if (helpMenu != null) {
			return helpMenu;
		}
		JMenu menu = getCommonMenuItem("help", 'H', true);
		menu.add(newCommonMenuItem((short) 307, "help.tipsofday", 'T', InputEvent.SHIFT_DOWN_MASK));
		menu.add(newCommonMenuItem((short) 309, "help.demofiles", 'D', InputEvent.SHIFT_DOWN_MASK));
		menu.add(newCommonMenuItem((short) 310, "help.memorytidy", 'G', InputEvent.SHIFT_DOWN_MASK));
		menu.add(newCommonMenuItem((short) 312, "help.update", 'U', InputEvent.SHIFT_DOWN_MASK));
		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 305, "help.about", 'A', InputEvent.SHIFT_DOWN_MASK, true));
		helpMenu = menu;
		return menu;
	}

	/** The recent files menu; its items open the file they show. */
	public JMenu getRecentFile() {
		if (recentFile != null) {
			return recentFile;
		}
		recentFile = getCommonMenuItem("file.recent", 'R', false);
		ConfigFile cf = ConfigFile.getConfigFile();
		for (int i = 0; i < RECENT_COUNT; i++) {
			// With no config file, every slot starts empty and hidden.
			String f = cf == null ? null : cf.getAttrValue(RECENT_NODE, "f" + i);
			fileItem[i] = new JMenuItem(f == null ? "" : f);
			fileItem[i].setVisible(StringUtils.isValidString(f));
			fileItem[i].addActionListener(e -> {
				try {
					// The listener opens whatever text the item holds when clicked. This lets
					// refreshRecentFile move names between slots without adding listeners.
					GV.appFrame.openSheetFile(((JMenuItem) e.getSource()).getText());
				} catch (Exception ex) {
					GM.showException(ex);
				}
			});
			recentFile.add(fileItem[i]);
		}
		return recentFile;
	}

	/** The recent connections menu (filled by the data source dialogs). */
	public JMenu getRecentConn() {
		if (recentConn == null) {
			recentConn = getCommonMenuItem("file.recentconn", 'C', false);
		}
		return recentConn;
	}

	/** Puts fileName first in the recent files and saves the list. */
	public void refreshRecentFile(String fileName) {
		if (!StringUtils.isValidString(fileName)) {
			return;
		}
		// Makes sure fileItem is filled before it is read.
		getRecentFile();
		// The default of the last slot means a new name pushes out the oldest one. A name already
		// listed is moved instead; if it appears more than once, its last index is used.
		int at = RECENT_COUNT - 1;
		for (int i = 0; i < RECENT_COUNT; i++) {
			if (fileName.equals(fileItem[i].getText())) {
				at = i;
			}
		}
		// Shifts the slots above at down by one, overwriting at. For example, with [a,b,c,…] and
		// "c" at 2: slot 2 gets b, slot 1 gets a, slot 0 gets c, giving [c,a,b,…].
		for (int i = at; i > 0; i--) {
			fileItem[i].setText(fileItem[i - 1].getText());
		}
		fileItem[0].setText(fileName);
		ConfigFile cf = ConfigFile.getConfigFile();
		// All ten slots are written, empty ones too, so a name pushed out is also cleared in the
		// config.
		for (int i = 0; i < RECENT_COUNT; i++) {
			String t = fileItem[i].getText();
			fileItem[i].setVisible(t.length() > 0);
			if (cf != null) {
				cf.setAttrValue(RECENT_NODE, "f" + i, t);
			}
		}
		try {
			if (cf != null) {
				cf.save();
			}
		} catch (Exception e) {
			// A failed save is only logged; the menu keeps the new order.
			GM.writeLog(e);
		}
	}

	/** Adds an item for the sheet titled title to the window menu; choosing it shows the sheet. */
	public void addLiveMenu(String title) {
		// Does nothing until tmpLiveMenu is set, and adds nothing for a title already listed, so
		// two sheets with one title share one item.
		if (tmpLiveMenu == null || findLive(title) != null) {
			return;
		}
		// The separator goes in only before the first sheet item, dividing the sheets from the
		// fixed items.
		if (countLive() == 0) {
			tmpLiveMenu.addSeparator();
		}
		JMenuItem mi = new JMenuItem(title);
		mi.setName(LIVE + title);
		mi.addActionListener(e -> {
			// The sheet is looked up by title at click time. If none has that title any longer,
			// nothing happens.
			JInternalFrame f = GV.appFrame.getSheet(title);
			if (f != null) {
				GV.appFrame.showSheet(f);
			}
		});
		tmpLiveMenu.add(mi);
		setEnable(WINDOW_ITEMS, true);
	}

	public void removeLiveMenu(String title) {
		JMenuItem mi = findLive(title);
		if (mi == null) {
			return;
		}
		tmpLiveMenu.remove(mi);
		// Removing the last sheet item also clears its separator and disables the window items.
		if (countLive() == 0) {
			removeAllLiveMenu();
		}
	}

	/** Drops the sheet items (and their separator) and disables the window items. */
	public void removeAllLiveMenu() {
		if (tmpLiveMenu == null) {
			return;
		}
		// Runs from the end so that removing an item does not shift indices still to be visited.
		// getItem gives null for a separator, and a separator is removed only when it is last at
		// that moment, which is the one just above the removed sheet items.
		for (int i = tmpLiveMenu.getItemCount() - 1; i >= 0; i--) {
			JMenuItem mi = tmpLiveMenu.getItem(i);
			if (mi == null && i == tmpLiveMenu.getItemCount() - 1 || mi != null && mi.getName() != null &&
					mi.getName().startsWith(LIVE)) {
				tmpLiveMenu.remove(i);
			}
		}
		setEnable(WINDOW_ITEMS, false);
	}

	/** Lists the frame's open sheets in the window menu (a new menu bar starts with them). */
	public void resetLiveMenu() {
		// Clears first, so sheets already listed are not skipped as duplicates of stale items.
		removeAllLiveMenu();
		if (GV.appFrame != null) {
			for (JInternalFrame f : GV.appFrame.getAllSheets()) {
				addLiveMenu(f.getTitle());
			}
		}
	}

	private JMenuItem findLive(String title) {
		if (tmpLiveMenu == null) {
			return null;
		}
		for (int i = 0; i < tmpLiveMenu.getItemCount(); i++) {
			JMenuItem mi = tmpLiveMenu.getItem(i);
			// The name must match exactly, prefix included.
			if (mi != null && (LIVE + title).equals(mi.getName())) {
				return mi;
			}
		}
		return null;
	}

	private int countLive() {
		int n = 0;
		// Counts 0 when tmpLiveMenu is null.
		for (int i = 0; tmpLiveMenu != null && i < tmpLiveMenu.getItemCount(); i++) {
			JMenuItem mi = tmpLiveMenu.getItem(i);
			if (mi != null && mi.getName() != null && mi.getName().startsWith(LIVE)) {
				n++;
			}
		}
		return n;
	}
}
