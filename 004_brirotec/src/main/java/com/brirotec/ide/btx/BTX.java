/*
 * Main frame of the export tool. On construction it registers every data source in the shared list
 * model with the engine, creates a desktop pane and installs the base menu. openSheetFile puts
 * either an export-config sheet or a browser on that desktop. Each sheet's internal-frame listener
 * reports activation and closing back through sheetActivated and closeSheet, which swap the menu
 * bar between the exporter and base menus. Menu commands arrive at executeCmd, which dispatches on
 * the active sheet's class. main loads the config, builds the frame on the event thread, checks
 * the licence, then opens any file paths given as arguments.
 */
package com.brirotec.ide.btx;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.Env;
import com.brirotec.ide.btx.meta.Consts;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.AppFrame;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.common.DataSource;
import com.brirotec.ide.common.DataSourceListModel;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

/**
 * 数据导出工具的主窗口：浏览btx/ctx文件（SheetBrowser），编辑并执行导出配置ept（SheetExportConfig）
 */
public class BTX extends AppFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Static so that main can also read the licence-expiry message from it.
	 */
	static MessageManager mm = BtxMessage.get();
	/**
	 * Counts new export configs over the whole run, giving titles Export1, Export2 and so on. It
	 * is never decremented, so closing Export2 and creating another one yields Export3.
	 */
	static int newCount = 0;

	public BTX() {
		setTitle(mm.getMessage("btx.title"));
		setIconImage(GM.getLogoImage((byte) 1, true, false).getImage());
		// Published before the rest of construction. The dialogs use it as their parent, and the
		// sheet listeners cast it back to BTX.
		GV.appFrame = this;
		// The model may already exist and is created only when absent, so registerDataSources
		// always has a model to iterate.
		if (GV.dsModel == null) {
			GV.dsModel = new DataSourceListModel();
		}
		registerDataSources();
		if (ConfigOptions.bIdeConsole) { // System.out and err go to the console dialog (Tool menu)
			GV.consoleTextArea = new javax.swing.JTextArea();
			new com.brirotec.ide.dfx.query.common.Console(GV.consoleTextArea);
		}
		// Every sheet becomes an internal frame of this desktop, and closeAll and refresh walk its
		// frames.
		desk = new JDesktopPane();
		getContentPane().add(desk, BorderLayout.CENTER);
		// Starts with the base menu; only an active export config causes sheetActivated to swap in
		// the exporter menu.
		switchMenu(new MenuBase(""));
		// Closing is routed through quit, so any sheet that refuses to close keeps the window
		// open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});
	}

	/** The tool's data sources become the engine's session factories, so connect(name) reaches them. */
	public void registerDataSources() {
		for (int i = 0; i < GV.dsModel.size(); i++) {
			DataSource ds = (DataSource) GV.dsModel.get(i);
			// The method reference is bound to this ds, so each registered name creates sessions
			// from its own data source.
			Env.setDBSessionFactory(ds.getName(), ds::getDBSession);
		}
	}

	private void switchMenu(MenuBase menu) {
		// Recorded in GV.appMenu because sheetActivated tests that field with instanceof and every
		// menu call goes through it. validate then lays the frame out again for the new bar.
		GV.appMenu = menu;
		setJMenuBar(menu);
		validate();
	}

	/**
	 * null opens a new export config; .ept an export config; .btx and .ctx a browser, after the
	 * file is checked (and a ctx password asked).
	 */
	public JInternalFrame openSheetFile(String path) throws Exception {
		// An open sheet for the same path is brought to the front instead of being opened a second
		// time. A null path always creates a new sheet.
		JInternalFrame sheet = path == null ? null : getSheet(path);
		if (sheet != null) {
			showSheet(sheet);
			return sheet;
		}
		if (path == null) {
			sheet = new SheetExportConfig("Export" + (++newCount)); // no extension: the first save asks for a file
		} else if (path.toLowerCase().endsWith(Consts.TYPE_EPT)) {
			sheet = new SheetExportConfig(path);
		} else {
			// Any path not ending in the ept type is treated as a browsable file. verifyFile
			// returns a Boolean flag and a password string, and a false flag returns null with no
			// sheet created.
			Object[] res = SheetBrowser.verifyFile(path);
			if (!((Boolean) res[0])) {
				return null;
			}
			// An empty password from verifyFile means no password and is passed on as null.
			sheet = new SheetBrowser(path, "".equals(res[1]) ? null : (String) res[1]);
		}
		desk.add(sheet);
		sheet.setVisible(true);
		// setMaximum and setSelected can throw PropertyVetoException, which reaches the caller
		// through throws Exception after the sheet is already on the desktop.
		sheet.setMaximum(true);
		sheet.setSelected(true);
		// New configs have no path, so they stay out of the recent-file list.
		if (path != null) {
			GV.appMenu.refreshRecentFile(path);
		}
		// The live menu gets one entry per open sheet, keyed by title; closeSheet removes the
		// entry by the same title.
		GV.appMenu.addLiveMenu(sheet.getTitle());
		return sheet;
	}

	/** Export configs get the exporter menu; browsers the base menu with paging. */
	void sheetActivated(JInternalFrame sheet) {
		boolean exporter = sheet instanceof SheetExportConfig;
		// The menu is rebuilt only when the sheet kind differs from the current menu kind. For
		// example, moving between two browsers keeps the existing MenuBase.
		if (exporter != GV.appMenu instanceof MenuExporter) {
			switchMenu(exporter ? new MenuExporter() : new MenuBase(""));
		}
		// Browsers always pass true; export configs pass their own view-out status.
		setStatus(!exporter || ((IEditSheet) sheet).isViewOutStatus());
		enableSave(((IEditSheet) sheet).isDataChanged());
	}

	public boolean closeSheet() {
		// Every desktop frame is cast to IEditSheet. If there is no active sheet, the null reaches
		// the overload, which returns false.
		return closeSheet((IEditSheet) getActiveSheet());
	}

	public boolean closeSheet(IEditSheet sheet) {
		// When close returns false, the sheet, its live menu entry and the menu bar are all left
		// as they were.
		if (sheet == null || !sheet.close()) {
			return false;
		}
		GV.appMenu.removeLiveMenu(sheet.getSheetTitle());
		// Once no frame remains, no sheet is left to trigger sheetActivated, so the base menu is
		// restored here.
		if (desk.getAllFrames().length == 0) {
			switchMenu(new MenuBase(""));
		}
		return true;
	}

	public boolean closeAll() {
		// getAllFrames returns a fresh array, so closing frames inside the loop does not disturb
		// it. The first refusal stops the loop and leaves the later sheets open.
		for (JInternalFrame f : desk.getAllFrames()) {
			if (!closeSheet((IEditSheet) f)) {
				return false;
			}
		}
		return true;
	}

	public boolean quit() {
		if (!closeAll()) {
			return false;
		}
		// A failure to save the options is shown but does not prevent the exit.
		try {
			ConfigOptions.save();
		} catch (Throwable t) {
			GM.showException(t);
		}
		System.exit(0);
		return true;
	}

	public void executeCmd(short cmd) {
		// Commands are routed by the active sheet's class. A command that the sheet kind does not
		// handle, or having no active sheet, does nothing. The literal 2011 reaches save on either
		// kind.
		JInternalFrame sheet = getActiveSheet();
		if (sheet instanceof SheetBrowser) {
			SheetBrowser sb = (SheetBrowser) sheet;
			switch (cmd) {
			case MenuBase.iFIRST: sb.firstPage(); break;
			case MenuBase.iNEXT: sb.nextPage(); break;
			case MenuBase.iPREVIOUS: sb.previousPage(); break;
			case MenuBase.iLAST: sb.lastPage(); break;
			case MenuBase.iAPPEND: sb.append(); break;
			case MenuBase.iDELETE: sb.delete(); break;
			case 2011: sb.save(); break;
			}
		} else if (sheet instanceof SheetExportConfig) {
			SheetExportConfig sec = (SheetExportConfig) sheet;
			switch (cmd) {
			case MenuBase.iPREVIEW: sec.previewViewOut(); break;
			case MenuBase.iEXECUTE: sec.execute(); break;
			case MenuBase.iPARAM: sec.params(); break;
			case 2011: sec.save(); break;
			}
		}
	}

	/** Options changed: browsers page with the new rows per page. */
	public void refresh() {
		// Only browsers redisplay; export config sheets are left untouched.
		for (JInternalFrame f : desk.getAllFrames()) {
			if (f instanceof SheetBrowser) {
				((SheetBrowser) f).displayData();
			}
		}
	}

	public void enableSave(boolean b) {
		GV.appMenu.enableSave(b);
	}

	public void setStatus(boolean b) {
		((MenuBase) GV.appMenu).setStatus(b);
	}

	public String[] listDBTables(String db) {
		Vector v = GM.listSchemaTables(GV.dsModel.getDataSource(db), null, false);
		// A null table list from the schema lookup becomes an empty array, so callers never have
		// to test for null.
		return v == null ? new String[0] : (String[]) v.toArray(new String[v.size()]);
	}

	public String[] listTableFields(String db, String table) {
		return GM.listColumnNames(GV.dsModel.getDataSource(db), null, table);
	}

	/**
	 * Loads the config, opens the frame and then the licence named in the config (product 1, the
	 * engine); the tool is used only with a licence in force, otherwise the user gets the refusal
	 * and the program ends.
	 */
	public static void main(String[] args) throws Throwable {
		// The order matters: directories are reset first, then the config that names the licence
		// is loaded, then the options, and only after that is the frame built.
		resetInstallDirectories();
		GV.config = ConfigUtilIde.loadConfig((byte) 1, true);
		ConfigOptions.load();
		// invokeAndWait builds the frame on the event dispatch thread and blocks main until the
		// licence check and the argument files are done.
		SwingUtilities.invokeAndWait(() -> {
			BTX frame = new BTX();
			frame.setSize(1000, 700);
			frame.setVisible(true);
			try {
				// The frame is already visible at this point, so any licence error is shown over
				// it before System.exit ends the program.
				loadLicenseFile(GV.config.getRalbetixLicense(), (byte) 1);
				if (!checkLicense((byte) 1)) {
					throw new Exception(mm.getMessage("btx.licenseexpired"));
				}
			} catch (Throwable t) {
				GM.showException(t);
				System.exit(0);
			}
			try {
				// Files open in argument order, and the catch wraps the whole loop, so the first
				// exception skips the remaining files. A file that fails verifyFile returns null
				// without an exception, so the loop carries on past it.
				for (String f : args) {
					frame.openSheetFile(f);
				}
			} catch (Exception x) {
				GM.showException(x);
			}
		});
	}
}
