/*
 * Base for the main windows. Subclasses supply opening, closing and quitting, and must set desk
 * before the sheet methods run, since those methods read it directly. The frame publishes its
 * current menu, tool bar and active sheet through the shared GV fields, which closeSheet and
 * changeMenuAndToolBar keep in step. Licence handling goes through Sequence, and the chosen file
 * is recorded in GV.config.
 */
package com.brirotec.ide.common;

import com.brirotec.common.StringUtils;
import com.brirotec.dm.Sequence;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

/**
 * The main frame base of the desktop tools: a desktop of sheets (internal frames), the menu and
 * tool bar in GV, window arrangement and the licence load and check. Nothing is licensed here:
 * loading a licence file fails and the check reports it invalid.
 */
public abstract class AppFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	protected JDesktopPane desk;

	public AppFrame() {
		super("");
		// Set before any window appears, so that input methods compose text in place.
		System.setProperty("java.awt.im.style", "on-the-spot");
	}

	public abstract JInternalFrame openSheetFile(String path) throws Exception;

	public abstract boolean closeAll();

	public abstract boolean quit();

	/** Sets start.home (the working directory when unset) and makes its config and log folders. */
	public static void resetInstallDirectories() {
		if (!StringUtils.isValidString(System.getProperty("start.home"))) {
			System.setProperty("start.home", GM.getStartHome());
		}
		for (String p : new String[] { "config", "log" }) {
			// mkdirs does nothing when a folder already exists, so this can run at every start.
			new File(GM.getAbsolutePath(p)).mkdirs();
		}
	}

	/** Whether this runs as the enterprise-edition IDE: not here. */
	public static boolean isEEIDE() {
		return false;
	}

	/** Reads licence file file (relative to the start home) for product and records it in the config. */
	public static void loadLicenseFile(String file, byte product) throws Exception {
		// An empty name is passed on unchanged.
		if (StringUtils.isValidString(file) && !new File(file).isAbsolute()) {
			file = GM.getAbsolutePath(file);
		}
		Sequence.readLicense(product, file);
		if (GV.config != null) {
			GV.config.setRalbetixLicense(file);
		}
	}

	/** Whether the loaded licence of product is in force (not expired). */
	public static boolean checkLicense(byte product) {
		try {
			// Any Throwable from the check counts as not in force.
			return Sequence.checkExpiration();
		} catch (Throwable t) {
			return false;
		}
	}

	public String getProductName() {
		return getTitle();
	}

	/** The product name, with the licensed user and the device stamp when known. */
	public void resetTitle() {
		String title = getProductName();
		try {
			// A failure while reading the user is ignored, so the title is always set.
			String user = Sequence.getUser((byte) 2);
			if (StringUtils.isValidString(user)) {
				title += " - [" + user + "]";
			}
		} catch (Throwable t) {
		}
		if (StringUtils.isValidString(GV.STAMP)) {
			title += " (" + GV.STAMP + ")";
		}
		setTitle(title);
	}

	/** Puts in the menu bar and tool bar of the active kind of sheet. */
	public void changeMenuAndToolBar(JMenuBar menu, JToolBar tool) {
		// Only a PrjxAppMenu is recorded in GV.appMenu, which closeSheet later asks to drop a
		// closed sheet's entry.
		if (menu instanceof PrjxAppMenu) {
			GV.appMenu = (PrjxAppMenu) menu;
		}
		setJMenuBar(menu);
		// The tool bar is swapped only when it changes. The old bar is first removed from the
		// north of the content pane so that two bars never stack.
		if (tool != GV.appTool) {
			if (GV.appTool != null) {
				getContentPane().remove(GV.appTool);
			}
			GV.appTool = tool;
			if (tool != null) {
				getContentPane().add(tool, BorderLayout.NORTH);
			}
		}
		validate();
		repaint();
	}

	/** Closes sheet (an IPrjxSheet is asked to close first); false if it stays open. */
	public boolean closeSheet(Object sheet) {
		if (!(sheet instanceof JInternalFrame)) {
			return false;
		}
		JInternalFrame f = (JInternalFrame) sheet;
		// A sheet whose close returns false stays open, and nothing else is touched.
		if (f instanceof IPrjxSheet && !((IPrjxSheet) f).close()) {
			return false;
		}
		// The menu entry and the tool window are cleaned up before the frame is removed and
		// disposed.
		if (GV.appMenu != null) {
			GV.appMenu.removeLiveMenu(f.getTitle());
		}
		if (GV.toolWin != null) {
			GV.toolWin.removeSheet(f);
		}
		desk.remove(f);
		f.dispose();
		// Cleared only when the closed sheet was the active one.
		if (GV.appSheet == f) {
			GV.appSheet = null;
		}
		desk.repaint();
		return true;
	}

	public JInternalFrame getSheet(String title) {
		for (JInternalFrame f : desk.getAllFrames()) {
			// Titles match ignoring case; the first such sheet wins.
			if (f.getTitle().equalsIgnoreCase(title)) {
				return f;
			}
		}
		return null;
	}

	public void showSheet(JInternalFrame s) {
		if (s == null) {
			return;
		}
		try {
			// The sheet is restored from an icon and brought forward before it is selected. A
			// vetoed setIcon or setSelected is reported through GM.showException.
			s.setIcon(false);
			s.toFront();
			s.setVisible(true);
			s.setSelected(true);
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	public JInternalFrame getActiveSheet() {
		return desk.getSelectedFrame();
	}

	public JInternalFrame[] getAllSheets() {
		// desk may still be null before the subclass builds it, and an empty array is returned
		// then.
		return desk == null ? new JInternalFrame[0] : desk.getAllFrames();
	}

	public Vector<String> getSheetTitles() {
		Vector<String> v = new Vector<String>();
		for (JInternalFrame f : desk.getAllFrames()) {
			v.add(f.getTitle());
		}
		return v;
	}

	/** 205 cascade, 210 tile side by side, 215 tile one under another, 220 maximize the active sheet. */
	public void arrangeSheet(short cmd) throws Exception {
		JInternalFrame[] fs = desk.getAllFrames();
		int n = 0;
		// Iconified sheets are not counted, so the tiles share the desktop among the open ones
		// only.
		for (JInternalFrame f : fs) {
			if (!f.isIcon()) {
				n++;
			}
		}
		if (n == 0) {
			return;
		}
		int i = 0, w = desk.getWidth(), h = desk.getHeight();
		for (JInternalFrame f : fs) {
			if (f.isIcon()) {
				continue;
			}
			if (cmd == 220) {
				if (f == desk.getSelectedFrame()) {
					// 220 changes only the selected sheet; the others keep their bounds.
					f.setMaximum(true);
				}
				continue;
			}
			f.setMaximum(false);
			if (cmd == 205) {
				// For example, on a 900x600 desktop the third sheet (i=2) goes to 40,40 at
				// 600x400.
				f.setBounds(i * 20, i * 20, w * 2 / 3, h * 2 / 3);
			} else if (cmd == 210) {
				// For example, 3 sheets on a 900-wide desktop get 300 pixels each, at x 0, 300 and
				// 600; any remainder of w/n is left empty.
				f.setBounds(i * (w / n), 0, w / n, h);
			} else if (cmd == 215) {
				f.setBounds(0, i * (h / n), w, h / n);
			}
			i++;
		}
		desk.revalidate();
		desk.repaint();
	}
}
