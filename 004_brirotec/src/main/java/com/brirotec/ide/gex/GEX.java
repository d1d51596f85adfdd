/*
 * Starts the grid editor and manages its sheets. main loads configuration, licence, stamp and
 * updates, then builds the frame on the Swing thread and opens the argument files or a new sheet.
 * The constructor creates the shared GVGex components before the menu and toolbar are attached,
 * since those read them. Sheets are read by Java deserialization as CalcCellSet. When the last one
 * closes, the base menu and a disabled toolbar return. Quitting closes every sheet, saves the
 * options and exits unless gex.exit is "false".
 */
package com.brirotec.ide.gex;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.ide.common.AppFrame;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.PrjxAppMenu;
import com.brirotec.ide.common.ToolBarWindow;
import com.brirotec.ide.gex.base.PanelGexStat;
import com.brirotec.ide.gex.base.TableProperty;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import com.brirotec.ide.manager.update.UpdateManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The grid editor: a desktop of SheetGex frames under the menu, the toolbar and the cell text
 * bar, with the property table and the statistics panel at the right and the window list below.
 * Start: GEX [file.gex ...] (-Dstart.home= the folder holding config/).
 */
public class GEX extends AppFrame {
	private static final long serialVersionUID = 1L;
	private JSplitPane split;
	private boolean toolBarExpanded = false;

	public GEX() {
		// Set before anything else so that dialogs and components built below can use GV.appFrame
		// as their owner.
		GV.appFrame = this;
		desk = new JDesktopPane();
		GV.toolBarProperty = GVGex.toolBarProperty = new ToolBarProperty();
		GVGex.panelGexStat = new PanelGexStat();
		GVGex.tableProperty = new TableProperty();
		GV.toolWin = new ToolBarWindow();
		if (GV.dsModel == null) {
			GV.dsModel = new com.brirotec.ide.common.DataSourceListModel();
		}
		// Code tables are loaded before any sheet opens.
		CodeTableUtil.readCodeTable();
		JSplitPane east = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(GVGex.tableProperty), GVGex.panelGexStat);
		east.setResizeWeight(0.7);
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, desk, east);
		// Weight 1 gives all extra width to the desktop, so the property side keeps its size when
		// the window grows.
		split.setResizeWeight(1);
		JPanel center = new JPanel(new BorderLayout());
		center.add(GVGex.toolBarProperty, BorderLayout.NORTH);
		center.add(split, BorderLayout.CENTER);
		center.add(GV.toolWin, BorderLayout.SOUTH);
		getContentPane().add(center, BorderLayout.CENTER);
		changeMenuAndToolBar(new MenuBase(), GVGex.getGexTool());
		// Closing goes only through quit(), which can refuse when a sheet declines to close.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});
		setSize(new Dimension(1100, 760));
		split.setDividerLocation(820);
		resetTitle();
	}

	public static void main(String[] args) {
		resetInstallDirectories();
		try {
			// A configuration failure is only logged; GV.config may then stay null, which the
			// licence call below allows for.
			GV.config = ConfigUtilIde.loadConfig((byte) 2, false);
			ConfigOptions.load();
		} catch (Throwable t) {
			GM.writeLog(t);
		}
		// The licence of product 2 is read if one is configured; without one every function
		// point stays off (save, export, Excel, appearance...).
		try {
			loadLicenseFile(GV.config == null ? null : GV.config.getRalbetixLicense(), (byte) 2);
		} catch (Throwable t) {
			GM.writeLog(t);
		}
		GM.loadStamp((byte) 2);
		// A downloaded update (update/notUpdated.txt) is installed now; then the update server is asked.
		UpdateManager.autoUpdate((byte) 2);
		UpdateManager.autoCheckUpdate((byte) 2);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GEX frame = new GEX();
				frame.setVisible(true);
				try {
					// Without arguments one new sheet opens; otherwise each path is opened in
					// order, and the first failure skips the remaining paths.
					if (args.length == 0) {
						frame.openSheetFile(null);
					}
					for (String f : args) {
						frame.openSheetFile(f);
					}
				} catch (Exception e) {
					GM.showException(e);
				}
			}
		});
	}

	public String getProductName() {
		return IdeGexMessage.get().getMessage("gex.title");
	}

	/** A new sheet (path null) or the .gex file at path, shown at once if already open. */
	public JInternalFrame openSheetFile(String path) throws Exception {
		// A null path means a new unsaved sheet with a generated name, not added to the recent
		// files.
		if (path == null) {
			return openSheet(GMGex.getNewName(), null, false);
		}
		JInternalFrame open = getSheet(path);
		if (open != null) {
			showSheet(open);
			return open;
		}
		CalcCellSet cs;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			cs = (CalcCellSet) in.readObject();
		}
		// The frame title is the absolute path, and the file is added to the recent files.
		return openSheet(new File(path).getAbsolutePath(), cs, true);
	}

	/** Opens a sheet titled title on cs (a new grid when null); recent adds it to the recent files. */
	public JInternalFrame openSheet(String title, CalcCellSet cs, boolean recent) {
		try {
			SheetGex sheet = new SheetGex(title, cs);
			GVGex.getGexTool().setSheetButtonsEnabled(true);
			desk.add(sheet);
			// The frame count includes this sheet, so the first sheet sits at 0,0, the second at
			// 20,20 and so on, before it is maximised.
			sheet.setBounds(desk.getAllFrames().length * 20 - 20, desk.getAllFrames().length * 20 - 20, 700, 450);
			sheet.setVisible(true);
			if (recent && GV.appMenu != null) {
				GV.appMenu.refreshRecentFile(title);
			}
			showSheet(sheet);
			sheet.setMaximum(true);
			return sheet;
		} catch (Exception e) {
			// Any failure is shown and null returned, so callers must allow for null.
			GM.showException(e);
			return null;
		}
	}

	public JInternalFrame openSheet(String title, CalcCellSet cs) {
		return openSheet(title, cs, false);
	}

	/** After the last sheet closes the base menu comes back. */
	public boolean closeSheet(Object sheet) {
		if (!super.closeSheet(sheet)) {
			return false;
		}
		// With no sheets left the shared sheet state is cleared, so nothing acts on a closed
		// sheet.
		if (desk.getAllFrames().length == 0) {
			GVGex.appSheet = null;
			GVGex.gexEditor = null;
			GVGex.getGexTool().setBarEnabled(false);
			GVGex.getGexTool().setSheetButtonsEnabled(false);
			changeMenuAndToolBar(new MenuBase(), GVGex.getGexTool());
		} else {
			showNextSheet(false);
		}
		return true;
	}

	public boolean closeAll() {
		// Stops at the first sheet that refuses to close; sheets closed before it stay closed.
		for (JInternalFrame f : desk.getAllFrames()) {
			if (!closeSheet(f)) {
				return false;
			}
		}
		return true;
	}

	/** Saves every changed sheet; false when one fails. */
	public boolean saveAll() {
		for (JInternalFrame f : desk.getAllFrames()) {
			// Only sheets whose data changed are saved; save returning false stops the loop.
			if (f instanceof SheetGex && ((SheetGex) f).gexEditor.isDataChanged() && !((SheetGex) f).save()) {
				return false;
			}
		}
		return true;
	}

	/** Closes every sheet (asking to save), keeps the options and leaves. */
	public boolean quit() {
		if (!closeAll()) {
			return false;
		}
		try {
			ConfigOptions.save();
		} catch (Throwable t) {
			GM.writeLog(t);
		}
		dispose();
		// Setting the system property gex.exit to "false" keeps the JVM alive after the frame is
		// disposed.
		if (!"false".equals(System.getProperty("gex.exit"))) {
			System.exit(0);
		}
		return true;
	}

	public void changeMenuAndToolBar(JMenuBar menu, JToolBar tool) {
		super.changeMenuAndToolBar(menu, tool);
		// Keeps GVGex.appTool pointing at the grid toolbar whenever one is installed.
		if (tool instanceof ToolBarGex) {
			GVGex.appTool = (ToolBarGex) tool;
		}
		if (menu instanceof PrjxAppMenu) {
			((PrjxAppMenu) menu).resetLiveMenu();
		}
	}

	/** Shows or hides the window list bar. */
	public void switchWinList() {
		GV.toolWin.setVisible(!GV.toolWin.isVisible());
		validate();
	}

	/** Ctrl+Tab: the next sheet (the last one with Ctrl held), wrapping round. */
	public void showNextSheet(boolean isCtrlDown) {
		JInternalFrame[] fs = desk.getAllFrames();
		if (fs.length == 0) {
			return;
		}
		int i = java.util.Arrays.asList(fs).indexOf(getActiveSheet());
		// The sheet after the active one, or the first when the active one is last or unknown;
		// with Ctrl, the last sheet. For example, with three sheets and the first active, the
		// result is index 1, or index 2 with Ctrl.
		showSheet(fs[i < 0 || i == fs.length - 1 ? 0 : isCtrlDown ? fs.length - 1 : i + 1]);
	}

	/** Widens the cell text editor of the property bar, or back. */
	public void setToolBarExpand() {
		toolBarExpanded = !toolBarExpanded;
		// 8 rows when expanded, 1 otherwise.
		GVGex.toolBarProperty.textEditor.setRows(toolBarExpanded ? 8 : 1);
		GVGex.toolBarProperty.revalidate();
	}
}
