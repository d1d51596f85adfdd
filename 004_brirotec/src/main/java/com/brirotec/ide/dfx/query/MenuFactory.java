/*
 * Builds the designer's menu bars from message keys and short command ids. newMenuItem titles each
 * item by menu.<key>, stores the id as its action command, registers it in the inherited menuItems
 * map and wires the shared listener that passes the id to GMGtm.executeCmd. Subclasses add the
 * file menu first, then their own edit and tool menus, and call addTailMenus last. addTailMenus
 * appends the server, Web, system, window and help menus and fills the window menu with the open
 * sheets. State comes from GVGtm: the file tree decides which server items are enabled, the
 * previous menu bar supplies the Web menus, and the app frame supplies the sheets and opens recent
 * files.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.dfx.query.common.AppMenu;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.webutil.menu.HMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/** Builds the designer's menus; each item runs GMGtm.executeCmd with its command id. */
public abstract class MenuFactory extends AppMenu {
	private static final long serialVersionUID = 1L;
	protected static MessageManager mm = IdeGtmMessage.get();

	/**
	 * One listener serves every item. The id travels as the action command text, so item 5011
	 * carries "5011", which parses back to 5011 before dispatch.
	 */
	private ActionListener action = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			GMGtm.executeCmd(Short.parseShort(e.getActionCommand()));
		}
	};

	/** A menu titled by menu.key. */
	public JMenu getMenu(String key, char mneKey, boolean isMain) {
		// The key is always prefixed, so "file" reads menu.file. The mnemonic is set only on
		// top-level menus.
		JMenu m = new JMenu(mm.getMessage("menu." + key));
		if (isMain) {
			m.setMnemonic(mneKey);
		}
		return m;
	}

	/** An item titled by menu.key; withCtrl TRUE gives it the accelerator Ctrl+mneKey. */
	public JMenuItem newMenuItem(short cmdId, String key, char mneKey, Boolean withCtrl, boolean hasIcon) {
		JMenuItem mi = new JMenuItem(mm.getMessage("menu." + key));
		mi.setMnemonic(mneKey);
		// withCtrl is a Boolean, so null acts like FALSE. The char widens to an int key code, so
		// an upper-case letter such as 'S' binds Ctrl with that letter's key.
		if (Boolean.TRUE.equals(withCtrl)) {
			mi.setAccelerator(KeyStroke.getKeyStroke(mneKey, KeyEvent.CTRL_DOWN_MASK));
		}
		if (hasIcon) {
			mi.setIcon(getImageIcon(key));
		}
		mi.setActionCommand(Short.toString(cmdId));
		mi.addActionListener(action);
		// Registering by id lets inherited code such as setMenuIdEnabled reach the item later.
		menuItems.put(cmdId, mi);
		return mi;
	}

	/** The recent files, read from the user config (f0..f19); a click opens the file. */
	public JMenu getRecentFile() {
		JMenu m = getMenu("file.recent", 'F', false);
		ConfigFile cf = ConfigFile.getConfigFile();
		// Every slot of the inherited fileItem array gets an item, even an empty one, so the array
		// holds no null after this loop.
		for (int i = 0; i < fileItem.length; i++) {
			String f = null;
			// Any failure reading the user config leaves f null, and that entry becomes a hidden
			// item.
			try {
				f = cf.xmlFile().getAttribute(ROOT + "dm/RECENTFILES/f" + i);
			} catch (Throwable t) {
			}
			fileItem[i] = new JMenuItem(f == null ? "" : f);
			fileItem[i].setVisible(f != null && f.length() > 0);
			fileItem[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The path is read from the clicked item's own text at click time, not from
					// the config.
					GVGtm.appFrame.openSheetFile(((JMenuItem) e.getSource()).getText());
				}
			});
			m.add(fileItem[i]);
		}
		return m;
	}

	/** The file menu of an open sheet: new, open, recent, save, save as, close, close all, quit. */
	public JMenu getFileMenu() {
		JMenu menu = getMenu("file", 'F', true);
		menu.add(newMenuItem((short) 5001, "file.new", 'N', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 5003, "file.open", 'O', Boolean.TRUE, true));
		JMenu recent = getRecentFile();
		// The recent submenu is built outside newMenuItem, so it is registered by hand under its
		// own id.
		menuItems.put((short) 5041, recent);
		menu.add(recent);
		menu.addSeparator();
		menu.add(newMenuItem((short) 5011, "file.save", 'S', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 5013, "file.saveas", 'A', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5021, "file.close", 'C', Boolean.FALSE, false));
		menu.add(newMenuItem((short) 5023, "file.closeall", 'L', Boolean.FALSE, false));
		menu.addSeparator();
		menu.add(newMenuItem((short) 5051, "file.quit", 'X', Boolean.FALSE, true));
		return menu;
	}

	/** Row commands of the active editing panel: add, remove, up, down. */
	public void addRowItems(JMenu menu) {
		menu.add(newMenuItem((short) 5121, "edit.addrow", 'A', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5123, "edit.removerow", 'R', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5125, "edit.rowup", 'U', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5127, "edit.rowdown", 'D', Boolean.FALSE, true));
	}

	/** The menus every sheet shares after its own: server, the Web menus, system, window, help. */
	public void addTailMenus() {
		add(getServerMenu(false));
		addWebMenus();
		add(getSystemMenu());
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelperMenu());
		// Runs after tmpLiveMenu is set, because it points liveMenu at this bar's window menu
		// before refilling it.
		resetLiveMenu();
	}

	/** Remote file centre: login, logout, data sources, upload (the last three need a server). */
	public JMenu getServerMenu(boolean isMain) {
		JMenu m = getMenu("server", 'R', true);
		m.add(newMenuItem((short) 5801, "server.login", 'L', Boolean.FALSE, false));
		m.add(newMenuItem((short) 5802, "server.logout", 'O', Boolean.FALSE, false));
		m.add(newMenuItem((short) 5811, "server.datasource", 'D', Boolean.FALSE, false));
		m.add(newMenuItem((short) 5812, "server.upload", 'U', Boolean.FALSE, false));
		// Servers count as present only when the file tree lists at least one; a null tree or null
		// list counts as none.
		boolean has = GVGtm.fileTree != null && GVGtm.fileTree.getServerList() != null &&
				!GVGtm.fileTree.getServerList().isEmpty();
		// Every id from 5802 to 5812 follows that flag, which covers logout, the data source item
		// and upload. Login, 5801, is outside the range and keeps its default state.
		for (short id = 5802; id <= 5812; id++) {
			setMenuIdEnabled(id, has);
		}
		return m;
	}

	/** The Web menus of config/menuconfig.xml that InitDesigner put in the bar, taken from the bar this one replaces. */
	public void addWebMenus() {
		// With no earlier bar there are no Web menus to carry over.
		if (GVGtm.appMenu == null) {
			return;
		}
		// getComponents returns an array, and a Swing component has one parent. Adding each HMenu
		// here moves it out of GVGtm.appMenu without disturbing the loop.
		for (java.awt.Component c : GVGtm.appMenu.getComponents()) {
			if (c instanceof HMenu) {
				add((HMenu) c);
			}
		}
	}

	public JMenu getSystemMenu() {
		JMenu m = getMenu("system", 'S', true);
		m.add(newMenuItem((short) 5431, "system.datasource", 'D', Boolean.FALSE, true));
		m.add(newMenuItem((short) 5433, "system.options", 'O', Boolean.FALSE, true));
		m.add(newMenuItem((short) 435, "system.console", 'C', Boolean.FALSE, false));
		m.add(newMenuItem((short) 5503, "window.list", 'W', Boolean.FALSE, false));
		return m;
	}

	public JMenu getWindowMenu() {
		JMenu m = getMenu("window", 'W', true);
		m.add(newMenuItem((short) 205, "window.cascade", 'C', Boolean.FALSE, false));
		m.add(newMenuItem((short) 210, "window.tileh", 'H', Boolean.FALSE, false));
		m.add(newMenuItem((short) 215, "window.tilev", 'V', Boolean.FALSE, false));
		m.add(newMenuItem((short) 220, "window.layer", 'L', Boolean.FALSE, false));
		return m;
	}

	public JMenu getHelperMenu() {
		JMenu m = getMenu("help", 'H', true);
		m.add(newMenuItem((short) 1005, "help.about", 'A', Boolean.FALSE, false));
		m.add(newMenuItem((short) 1010, "help.memory", 'M', Boolean.FALSE, false));
		return m;
	}

	/** Refills the window menu's tail with one item per open sheet. */
	public void resetLiveMenu() {
		// The inherited live-menu helpers work on liveMenu, so it must point at this bar's window
		// menu before the old entries are removed.
		liveMenu = tmpLiveMenu;
		removeAllLiveMenu();
		// While the frame is still being built (not yet displayable) it has no sheets.
		javax.swing.JInternalFrame[] fs = GVGtm.appFrame == null || !GVGtm.appFrame.isDisplayable() ? null :
				GVGtm.appFrame.getAllSheets();
		if (fs != null) {
			for (javax.swing.JInternalFrame f : fs) {
				// Every open sheet must be an ILogicSheet, and the title it reports becomes its
				// window-menu entry.
				addLiveMenu(((ILogicSheet) f).getSheetTitle());
			}
		}
	}
}
