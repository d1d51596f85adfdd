/*
 * Static helpers for the designer on top of the IDE's GM: a logo lookup, a recursive menu search
 * by component name, charset recoding of database strings in both directions, a directory chooser
 * and window sizing. Everything here works on its arguments and keeps no state.
 */
package com.brirotec.ide.dfx.query.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/** The designer's helpers: those of the IDE's GM plus the few the designer adds. */
public class GM extends com.brirotec.ide.common.GM {

	/** Designer logo (product 3). */
	public static ImageIcon getLogoImage(boolean small, boolean old) {
		return getLogoImage((byte) 3, small, old);
	}

	/** The menu item (or menu) whose component name is name, searched through all menus of c; null if none. */
	public static JMenuItem getMenuByName(Container c, String name) {
		// A JMenu's items sit in its popup, so getMenuComponents is used instead of getComponents.
		Component[] cs = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component m : cs) {
			// A JMenu is itself a JMenuItem, so a menu can match by name before its own items are
			// searched depth first.
			if (m instanceof JMenuItem && name.equals(m.getName())) {
				return (JMenuItem) m;
			}
			if (m instanceof JMenu) {
				JMenuItem mi = getMenuByName((JMenu) m, name);
				if (mi != null) {
					return mi;
				}
			}
		}
		return null;
	}

	/** A name read from the database of ds, recoded from its database charset to its client charset. */
	public static String convertDBString(DataSource ds, String s) {
		return recode(s, ds.getDBInfo().getDBCharset(), ds.getDBInfo().getClientCharset());
	}

	/** A search pattern for the database of ds, recoded from the client charset to the database one. */
	public static String convertSearchString(DataSource ds, String s) {
		return recode(s, ds.getDBInfo().getClientCharset(), ds.getDBInfo().getDBCharset());
	}

	private static String recode(String s, String from, String to) {
		// A null string or charset, or two equal charsets, return s unchanged.
		if (s == null || from == null || to == null || from.equals(to)) {
			return s;
		}
		try {
			// Encodes with from and decodes the same bytes as to, so the text is reinterpreted
			// byte for byte rather than translated character by character.
			return new String(s.getBytes(from), to);
		} catch (java.io.UnsupportedEncodingException e) {
			// An unknown charset name also leaves s unchanged.
			return s;
		}
	}

	/** A directory chosen from dir; null when cancelled. */
	public static String dialogSelectDirectory(String dir, String title, String buttonText, Component parent) {
		javax.swing.JFileChooser fc = new javax.swing.JFileChooser(dir);
		fc.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle(title);
		// Cancel and error both give null.
		return fc.showDialog(parent, buttonText) == javax.swing.JFileChooser.APPROVE_OPTION ?
				fc.getSelectedFile().getAbsolutePath() : null;
	}

	/** Maximizes the sheet unless the window-size option keeps sizes; true if it was maximized. */
	public static boolean loadWindowSize(JInternalFrame sheet) {
		// When the option is on, the sheet keeps its size and false is returned.
		if (ConfigOptions.bWindowSize.booleanValue()) {
			return false;
		}
		try {
			// A vetoed maximize is swallowed, and true is still returned.
			sheet.setMaximum(true);
		} catch (Exception e) {
		}
		return true;
	}

	/** Sizes a tool window to most of the screen and centers it. */
	public static void setWindowToolSize(Component w) {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// A 1920×1080 screen gives 1440×810 at (240, 135), which leaves equal margins on every
		// side.
		w.setSize(d.width * 3 / 4, d.height * 3 / 4);
		w.setLocation(d.width / 8, d.height / 8);
	}
}
