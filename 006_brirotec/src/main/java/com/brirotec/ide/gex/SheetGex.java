/*
 * Hosts one editable calculated cell set inside an internal frame of the desktop IDE and routes
 * menu, toolbar and popup commands to it. The constructor builds a GexEditor and its GexControl,
 * registers the sheet as the editor's listener, and prepares a calculation Context through
 * resetEnv. Editor events come back through selectStateChanged, rightClicked and commandExcuted,
 * and each ends in refreshMenus, which recomputes menu and toolbar state from the selection,
 * privilege level and feature switches. executeCmd maps numeric command ids to editor operations,
 * file export, printing and dialogs. Frame activation publishes this sheet and its editor in the
 * shared GVGex and GV globals, which refreshMenus and the tool panels read.
 */
package com.brirotec.ide.gex;

import com.brirotec.app.common.AppUtil;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.cellset.datamodel.TableCellSet;
import com.brirotec.common.ByteMap;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IByteMap;
import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.Env;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.print.PrintSetup;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.IPrjxSheet;
import com.brirotec.ide.common.PrjxAppMenu;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.control.IEditorListener;
import com.brirotec.ide.common.dialog.DialogCellSetProperties;
import com.brirotec.ide.common.dialog.DialogEditConst;
import com.brirotec.ide.common.dialog.DialogInputPassword;
import com.brirotec.ide.common.resources.IdePrjxMessage;
import com.brirotec.ide.common.swing.AnimPicturePanel;
import com.brirotec.ide.common.swing.BorderDefine;
import com.brirotec.ide.gex.base.WorkScopeStruct;
import com.brirotec.ide.gex.control.CellSetParser;
import com.brirotec.ide.gex.control.ControlUtils;
import com.brirotec.ide.gex.control.EditControl;
import com.brirotec.ide.gex.control.GexControl;
import com.brirotec.ide.gex.control.GexEditor;
import com.brirotec.ide.gex.dialog.DialogCodeTable;
import com.brirotec.ide.gex.dialog.DialogOptions;
import com.brirotec.ide.gex.dialog.DialogPassword;
import com.brirotec.ide.gex.dialog.DialogPrintSetup;
import com.brirotec.ide.gex.dialog.DialogZoom;
import com.brirotec.ide.gex.print.PageBuilder;
import com.brirotec.ide.gex.print.PrintFrame;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import com.brirotec.util.CellSetUtil;
import com.brirotec.web.view.escalc.ExportHtml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SheetGex extends IPrjxSheet implements IEditorListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Grid component that holds the cell set in its gex field; most methods here read rows,
	 * columns and visibility through it.
	 */
	public GexControl control = null;
	/**
	 * Editor wrapped around control; the constructor takes control from it, so both always refer
	 * to the same grid.
	 */
	public GexEditor gexEditor = null;
	/**
	 * Supplies the context menu shown by rightClicked, chosen by the editor's current select
	 * state.
	 */
	private PopupGex popupGex = null;
	/**
	 * Path shown as the frame title and used as the save target; saveFile decides between plain
	 * save and save-as from it.
	 */
	private String currentFile = null;
	/**
	 * Replaced with a fresh Context on every resetEnv call, so callers must re-read it through
	 * getContext after recalculation or parameter edits.
	 */
	private Context context;
	/**
	 * Passed to the Excel exporter as a file password when it is a valid string; set only through
	 * setPassword.
	 */
	private transient String password;
	/**
	 * One-shot flag so initActiveCell schedules the editor's active-cell setup only on the first
	 * activation of the frame.
	 */
	private boolean needsActiveCellInit = true;
	/**
	 * Ensures the automatic backup in saveFile happens at most once per sheet, so later saves do
	 * not overwrite the first backup.
	 */
	private boolean backupDone = false;

	/**
	 * 初始化
	 */
	public SheetGex(String filePath, CalcCellSet cs) throws Exception {
		// Icon loading below is wrapped in a catch-all, so a missing logo never stops the sheet
		// from opening.
		super(filePath);
		try {
			ImageIcon image = GM.getLogoImage((byte) 2, true, false);
			int size = 20;
			// Scales the logo to 20 by 20 pixels before using it as the frame icon.
			image.setImage(image.getImage().getScaledInstance(size, size, Image.SCALE_DEFAULT));
			setFrameIcon(image);
		} catch (Throwable t) {
		}
		this.currentFile = filePath;
		// The context field has not been assigned yet, so the editor starts with null; resetEnv
		// later installs a real context through setContext.
		this.gexEditor = new GexEditor(this.context);
		this.control = gexEditor.getComponent();
		this.control.setGexScrollBarListener();
		this.gexEditor.addGexListener(this);
		// A null cell set means a new sheet: the control's own cell set gets its initial
		// expressions; otherwise the given cell set is loaded into the editor.
		if (cs == null) {
			GMGex.initCellSetExpressions(control.gex);
		} else {
			gexEditor.setCellSet(cs);
		}

		this.setTitle(filePath);
		popupGex = new PopupGex();
		this.getContentPane().setLayout(new BorderLayout());

		// With the advertisement hidden the editor fills the frame; otherwise it shares a vertical
		// split with an animated panel below it.
		boolean noAdvertisement = GMGex.isHideAdvertiseEnabled();
		if (noAdvertisement) {
			this.getContentPane().add(gexEditor.getComponent(), BorderLayout.CENTER);
		} else {
			JSplitPane sPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			sPane.add(gexEditor.getComponent(), JSplitPane.TOP);
			JPanel animPanel = new AnimPicturePanel();
			sPane.add(animPanel, JSplitPane.BOTTOM);
			// Divider position is screen height minus the panel's preferred height minus 200; for
			// a 1080-pixel screen and a 120-pixel panel it lands at 760.
			sPane.setDividerLocation(screenSize.height - animPanel.getPreferredSize().height - 200);
			this.getContentPane().add(sPane, BorderLayout.CENTER);
		}
		this.addInternalFrameListener(new Listener_2(this));
		// The frame never closes itself; closing is routed through the listener to the application
		// frame, which can ask about unsaved changes.
		this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		// Errors while preparing the context are shown to the user but do not abort construction.
		try {
			resetEnv();
		} catch (Exception ex) {
			GM.showException(ex);
		}
		// Only loaded cell sets are checked; the check is queued so it runs after the frame has
		// been set up and shown.
		if (cs != null) {
			final SheetGex sheet = this;
			// The Thread object is used only as a Runnable here; invokeLater runs it on the event
			// dispatch thread and never starts a separate thread.
			SwingUtilities.invokeLater(new Thread() {
				public void run() {
					// When the loaded cell set fails validation the changed flag is cleared first,
					// so closing the sheet does not prompt to save it.
					if (!checkValid(SheetGex.this)) {
						SheetGex.this.gexEditor.setDataChanged(false);
						GV.appFrame.closeSheet(sheet);
					}
				}
			});
		}
	}

	/**
	 * Called on every activation, but the flag limits the work to the first call; the editor setup
	 * and menu refresh are deferred to the event queue.
	 */
	public void initActiveCell() {
		if (needsActiveCellInit) {
			needsActiveCellInit = false;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					gexEditor.initActiveCell();
					refresh();
				}
			});
		}
	}

	/**
	 * Keeps the shared globals in step with which sheet is active and forwards frame closing to
	 * the application frame.
	 */
	class Listener_2 extends InternalFrameAdapter {
		SheetGex sheet;

		public Listener_2(SheetGex sheet) {
			this.sheet = sheet;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			// Deferred so the global state and menus are updated after Swing finishes the
			// activation event.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Publishes this sheet and its editor as the current ones; refreshMenus and
					// the tool panels read them from these globals.
					GVGex.appSheet = sheet;
					GVGex.gexEditor = sheet.gexEditor;
					sheet.control.repaint();
					if (GVGex.toolBarProperty != null)
						GVGex.toolBarProperty.setEnabled(false);
					// Swaps in the sheet-specific menu and toolbar before refreshing, because
					// refreshMenus does nothing unless the menu is a MenuGex.
					GV.appFrame.changeMenuAndToolBar(GVGex.getGexMenu(), GVGex.getGexTool());
					GV.appMenu.addLiveMenu(sheet.getSheetTitle());
					GV.appMenu.resetPrivilegeMenu();
					GM.setCurrentPath(sheet.getFileName());
					if (sheet.control == null)
						return;
					sheet.refresh();
					((GEX) GV.appFrame).resetTitle();
					GV.toolWin.refreshSheet(sheet);
					sheet.initActiveCell();
				}
			});
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// The application frame performs the actual close, which in turn calls close() with
			// its save prompt.
			GV.appFrame.closeSheet(sheet);
			// 如果关闭窗口之后取消选中格子
			GV.toolBarProperty.setEnabled(false);
		}

		@Override
		public void internalFrameDeactivated(InternalFrameEvent e) {
			// Clearing the global editor stops other components from sending commands to a sheet
			// that is no longer active.
			GVGex.gexEditor = null;
			sheet.control.repaint();
			// 如果关闭窗口之后取消选中格子
			GV.toolBarProperty.setEnabled(false);
		}
	}

	/**
	 * Validity hook used by checkValid after loading and after each command; at present it accepts
	 * every cell set.
	 */
	private boolean isCellSetValid() {
		return true;
	}

	/**
	 * 保存
	 */
	public boolean save() {
		// A plain save is a non-save-as call, so it is the only path that may create the automatic
		// backup.
		return saveFile(false);
	}

	/**
	 * Returns false without writing when output is disabled, when the in-cell editor rejects its
	 * pending text, or when the target is read-only or writing fails.
	 */
	private boolean saveFile(boolean isSaveAs) {
		if (!GMGex.isOutputEnabled())
			return false;
		EditControl c = (EditControl) gexEditor.getComponent();
		// Commits any text still being typed into a cell so it is included in the saved file.
		if (!c.acceptText())
			return false;

		// New, unnamed sheets and files without a gex extension go through saveAs, which picks a
		// gex path, renames the sheet and calls back here with isSaveAs true.
		if (GMGex.isNewGrid(this.currentFile, "sheet") || !this.currentFile.toLowerCase().endsWith("gex")) {
			return saveAs();
		} else {
			File f = new File(this.currentFile);
			// A missing file is allowed and will be created; only an existing file that cannot be
			// written is refused.
			if (f.exists() && !f.canWrite()) {
				JOptionPane.showMessageDialog(GV.appFrame, IdePrjxMessage.get().getMessage("public.readonly", this.currentFile));
				return false;
			}
			try {
				// Backup runs on the first plain save only: an existing file a.gex is moved to
				// a.gex.bak after any older a.gex.bak is deleted, and the new content is then
				// written to a.gex.
				if (!isSaveAs && ConfigOptions.bAutoBackup && !backupDone) {
					backupDone = true;
					String saveFile = currentFile + ".bak";
					File fb = new File(saveFile);
					fb.delete(); // 删除备份文件
					f.renameTo(fb); // 重命名
				}
				CellLocation cl = control.getActiveCell();
				// The custom property map is created on demand so the active cell can always be
				// stored in it under key 12 before writing.
				ByteMap bm = (ByteMap) control.gex.getCustomPropMap();
				if (bm == null) {
					bm = new ByteMap();
					control.gex.setCustomPropMap(bm);
				}
				bm.put((byte) 12, cl); // 保存当前活动格子
				// The active cell goes into the map first so the written file carries it.
				CellSetUtil.writeCalcCellSet(this.currentFile, control.gex);
				((PrjxAppMenu) GV.appMenu).refreshRecentFile(this.currentFile);
			} catch (Throwable e) {
				GM.showException(e);
				return false;
			}
			// The changed flag is cleared only after a successful write; on failure the sheet
			// stays dirty and the method returns false.
			gexEditor.setDataChanged(false);
			refresh();
			control.repaint();
			return true;
		}
	}

	/**
	 * 另存为
	 */

	public boolean saveAs() {
		// Cancelling the file dialog or choosing a path that GM.canSaveAsFile rejects leaves the
		// sheet name unchanged.
		if (!GMGex.isOutputEnabled())
			return false;
		String sfile = selectSaveFile("gex");
		if (sfile == null)
			return false;

		// The sheet is renamed before writing, so a failed write still leaves the new name in the
		// title and live menu.
		changeFileName(sfile);
		return saveFile(true);
	}

	/**
	 * Removes the extension plus the one character before it; for a.gex and gex the length
	 * arithmetic 5 - 3 - 1 keeps just a.
	 */
	private String trimExtension(String newPath, String ext) {
		if (newPath.toLowerCase().endsWith(ext)) {
			newPath = newPath.substring(0, newPath.length() - ext.length() - 1);
		}
		return newPath;
	}

	/**
	 * Strips known extensions one after another so the save dialog proposes a bare name; a.xlsx is
	 * not matched by xls because it ends in lsx, and the xlsx step then yields a.
	 */
	private String trimExtensions(String newPath) {
		newPath = trimExtension(newPath, "gex");
		newPath = trimExtension(newPath, "tsx");
		newPath = trimExtension(newPath, "txt");
		newPath = trimExtension(newPath, "xls");
		newPath = trimExtension(newPath, "xlsx");
		return newPath;
	}

	private String selectSaveFile(String fileExt) {
		String newPath = this.currentFile;
		newPath = trimExtensions(newPath);
		// The current file name without extension is offered as the default, starting in the last
		// directory used.
		File saveFile = GM.dialogSelectFile(fileExt, GV.lastDirectory, IdePrjxMessage.get().getMessage("public.saveas"), newPath, GV.appFrame);

		if (saveFile == null)
			return null;
		String sfile = saveFile.getAbsolutePath();
		// Remembers the chosen folder for the next file dialog even when canSaveAsFile then
		// rejects the path.
		GV.lastDirectory = saveFile.getParent();
		if (!GM.canSaveAsFile(sfile))
			return null;

		return sfile;
	}

	/**
	 * 导出TXT文件 报表 生成TXT
	 */
	private boolean exportTxt() {
		if (!GMGex.isOutputEnabled())
			return false;
		String sfile = selectSaveFile("txt");
		if (sfile == null)
			return false;
		File f = new File(sfile);
		if (f.exists() && !f.canWrite()) {
			JOptionPane.showMessageDialog(GV.appFrame, IdePrjxMessage.get().getMessage("public.readonly", sfile));
			return false;
		}
		try {
			// toTable drops hidden rows, so the text file contains only what the grid shows.
			Table t = toTable();
			if (t == null)
				return false;

			FileObject fo = new FileObject(sfile, Env.getDefaultCharsetName());
			fo.exportSeries(t, null, null);
			JOptionPane.showMessageDialog(GV.appFrame, IdeGexMessage.get().getMessage("sheetgex.exportsucc", f.getAbsolutePath()));
		} catch (Throwable e) {
			GM.showException(e);
			return false;
		}
		return true;
	}

	/**
	 * Exports the grid as HTML, passing the shared code table map so coded values can be rendered
	 * by the exporter.
	 */
	private boolean exportHtml() {
		if (!GMGex.isOutputEnabled()) {
			return false;
		}
		String sfile = selectSaveFile("html");
		if (sfile == null)
			return false;

		File f = new File(sfile);
		if (f.exists() && !f.canWrite()) {
			JOptionPane.showMessageDialog(GV.appFrame, IdePrjxMessage.get().getMessage("public.readonly", sfile));
			return false;
		}

		try {
			new ExportHtml(control.gex, GVGex.codeTableMap).save(sfile);
			JOptionPane.showMessageDialog(GV.appFrame, IdeGexMessage.get().getMessage("sheetgex.exportsucc", f.getAbsolutePath()));
		} catch (Exception ex) {
			GM.showException(ex);
			return false;
		}
		return true;
	}

	private boolean exportExcel() {
		// Guarded by the Excel switch instead of the general output switch used by the other
		// exports.
		if (!GMGex.isExcelEnabled())
			return false;
		// Both xls and xlsx are offered; writeExcel later picks the exporter from the chosen
		// extension.
		String sfile = selectSaveFile("xls,xlsx");
		if (sfile == null)
			return false;

		File f = new File(sfile);
		if (f.exists() && !f.canWrite()) {
			JOptionPane.showMessageDialog(GV.appFrame, IdePrjxMessage.get().getMessage("public.readonly", sfile));
			return false;
		}
		// For an existing file, opening it in read-write mode surfaces an open failure as an error
		// before any export work starts; the handle is closed right away.
		if (f.exists()) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(f, "rw");
			} catch (Exception e) {
				GM.showException(e);
				return false;
			} finally {
				try {
					if (raf != null)
						raf.close();
				} catch (IOException e) {
				}
			}
		}

		try {
			// Uses the sheet's password field, so an Excel file is protected only after
			// setPassword has been given a valid string.
			writeExcel(password, sfile);
			JOptionPane.showMessageDialog(GV.appFrame, IdeGexMessage.get().getMessage("sheetgex.exportsucc", f.getAbsolutePath()));
		} catch (Throwable e) {
			GM.showException(e);
			return false;
		}
		return true;
	}

	/**
	 * Loads the exporter class by name and drives it only through reflective calls, so this class
	 * has no compile-time dependency on it.
	 */
	private void writeExcel(String password, String filePath) throws Exception {
		// 通过反射加载导出类
		Object exporter = null;
		// The extension decides the exporter: xls and xlsx each map to their own class; any other
		// extension returns without writing.
		if (filePath.toLowerCase().endsWith("xls")) {
			exporter = Class.forName("com.brirotec.ide.gex.excel.ExcelExport").newInstance();
		} else if (filePath.toLowerCase().endsWith("xlsx")) {
			exporter = Class.forName("com.brirotec.ide.gex.excel.ExcelXExport").newInstance();
		}
		if (exporter == null) {
			return;
		}

		// The password is applied before export so the saved workbook is protected; blank or
		// missing passwords are skipped.
		if (StringUtils.isValidString(password)) {
			AppUtil.invokeMethod(exporter, "setFilePassword", new Object[] { password });
		}
		// Call order matters for the exporter: locale and control are set before export reads the
		// cell set, and saveTo writes the result last.
		AppUtil.invokeMethod(exporter, "setLocale", new Object[] { Locale.getDefault() });
		AppUtil.invokeMethod(exporter, "setControl", new Object[] { control });
		AppUtil.invokeMethod(exporter, "export", new Object[] { control.gex });
		AppUtil.invokeMethod(exporter, "saveTo", new Object[] { filePath });
	}

	/**
	 * 导出TSX文件
	 */
	private boolean exportTsx() {
		// Converts the visible grid to a table, wraps it in a TableCellSet and writes it with the
		// b option to a tsx file.
		if (!GMGex.isOutputEnabled())
			return false;
		String sfile = selectSaveFile("tsx");
		if (sfile == null)
			return false;

		// Conversion happens before the read-only check, so a failed conversion returns false
		// without showing the read-only message.
		Table t = toTable();
		if (t == null)
			return false;
		TableCellSet tcs = new TableCellSet(t);
		File f = new File(sfile);
		if (f.exists() && !f.canWrite()) {
			JOptionPane.showMessageDialog(GV.appFrame, IdePrjxMessage.get().getMessage("public.readonly", sfile));
			return false;
		}
		try {
			FileObject fo = new FileObject(sfile, Env.getDefaultCharsetName());
			fo.exportSeries(tcs.getTable(), "b", null);
			JOptionPane.showMessageDialog(GV.appFrame, IdeGexMessage.get().getMessage("sheetgex.exportsucc", f.getAbsolutePath()));
			((PrjxAppMenu) GV.appMenu).refreshRecentFile(sfile);
		} catch (Throwable e) {
			GM.showException(e);
			return false;
		}
		return true;
	}

	/**
	 * Builds a table with one column per grid column and one record per visible row; column names
	 * are left as nulls.
	 */
	private Table toTable() {
		CalcCellSet cellSet = control.gex;
		int rowCount = cellSet.getRowCount();
		int colCount = cellSet.getColCount();
		String[] names = new String[colCount];
		Table table = new Table(names, rowCount - 1);
		// Grid rows and columns are 1-based while record fields are 0-based, so column c lands in
		// field c - 1.
		for (int r = 1; r <= rowCount; r++) {
			// Rows hidden in the control are skipped, so a grid of 5 rows with row 3 hidden yields
			// 4 records.
			if (!control.isRowVisible(r)) {
				continue;
			}
			Record record = table.newLast();
			for (int c = 1; c <= colCount; c++) {
				INormalCell cell = cellSet.getCell(r, c);
				record.set(c - 1, cell.getValue(false));
			}
		}
		return table;
	}

	/**
	 * 修改文件名
	 * 
	 * @param newName
	 */
	public void changeFileName(String newName) {
		// The live window menu entry is swapped from the old path to the new one before the field
		// changes, since removal uses the old name.
		GV.appMenu.removeLiveMenu(currentFile);
		GV.appMenu.addLiveMenu(newName);
		this.currentFile = newName;
		this.setTitle(this.currentFile);
		GV.toolWin.changeFileName(this, newName);
		((GEX) GV.appFrame).resetTitle();
	}

	/**
	 * 刷新菜单
	 */

	public void refresh() {
		// Public entry point used after saves, commands and activation; key-event handling is not
		// distinguished here.
		refreshMenus(false);
	}

	/**
	 * Recomputes every menu item and toolbar button for the active cell and selection; it first
	 * enables everything, then narrows step by step, and the privilege and IDE checks at the end
	 * override earlier results.
	 */
	private void refreshMenus(boolean keyEvent) {
		// Skips work while the editor is missing, after the frame is closed, or while another menu
		// than MenuGex is installed.
		if (gexEditor == null)
			return;
		if (isClosed())
			return;
		if (!(GV.appMenu instanceof MenuGex))
			return;
		// With no rows, or with every row or every column hidden, the selection is cleared so no
		// command acts on an invisible cell.
		if (control.gex.getRowCount() == 0) {
			gexEditor.clearSelection();
		} else {
			CellSetParser parser = new CellSetParser(control.gex);
			if (parser.allRowsHide(control) || parser.allColsHide()) {
				gexEditor.clearSelection();
			}
		}
		// Cell shown as active, or null when nothing is selected; most flags below depend on it
		// being non-null.
		CalcNormalCell cell = gexEditor.getDisplayCell();
		CellSetParser parser = new CellSetParser(control.gex);
		MenuGex md = (MenuGex) GV.appMenu;
		// 先启用全部菜单
		md.setEnable(md.getMenuItems(), true);
		boolean isDataChanged = gexEditor.isDataChanged();
		md.resetClearMenuText(gexEditor.getComponent().isGraphSelected());
		boolean isOutput = GMGex.isOutputEnabled();
		boolean isExcel = GMGex.isExcelEnabled();
		boolean isUI = GMGex.isAppearanceEnabled();
		boolean isPwd = GMGex.isPasswordEnabled();
		// 文件菜单
		md.setMenuEnabled((short) 2011, isDataChanged && isOutput); // 保存
		md.setMenuEnabled((short) 2013, isOutput);
		md.setMenuEnabled((short) 2015, isOutput);

		md.setMenuVisible((short) 2041, isPwd);

		// 编辑
		boolean useUndo = ConfigOptions.bUseUndo;
		// Undo and redo follow the editor's history only when the undo option is turned on.
		md.setMenuEnabled((short) 6103, useUndo && gexEditor.canRedo());
		md.setMenuEnabled((short) 6101, useUndo && gexEditor.canUndo());
		boolean isCellSelected = cell != null;
		// Row-cell commands need select state 1 or 3 and column-cell commands need state 1 or 4,
		// each with an active cell.
		boolean isRowCellSelected = (gexEditor.getSelectState() == 1 || gexEditor.getSelectState() == 3) && cell != null;
		boolean isColCellSelected = (gexEditor.getSelectState() == 1 || gexEditor.getSelectState() == 4) && cell != null;
		boolean isRootSelected = false;
		// The selection counts as root when the first selected row has row level 0; several
		// editing commands are then refused.
		if (gexEditor.getSelectState() != 0) {
			int row = gexEditor.getSelectedRect().getBeginRow();
			if (row <= control.gex.getRowCount() && row > 0) {
				isRootSelected = (control.gex.getRowLevel(row) == 0);
			}
		}
		boolean bandEnabled = false;
		boolean bandShowEnabled = false;
		// Band commands need a selected record band whose start row has a level above 0; showing a
		// band only needs a band.
		Band band = gexEditor.getSelectedRecordBand();
		if (band != null) {
			bandShowEnabled = true;
			int row = band.getStartRow();
			if (row > 0) {
				if (control.gex.getRowLevel(row) > 0) {
					bandEnabled = true;
				}
			}
		}

		// Adding a sub band requires that the source row of the active row already ends its own
		// sub range beyond itself; when getSubEndRow returns the source row itself it is disabled.
		boolean subBandEnabled = band != null;
		if (subBandEnabled) {
			int row = cell.getRow();
			if (row <= control.gex.getRowCount() && row > 0) {
				CalcRowCell rc = control.gex.getCalcRowCell(row);
				int sr = rc.getSourceRow();
				int subEnd = control.gex.getDataCalc().getSubEndRow(sr);
				if (subEnd == sr) {
					subBandEnabled = false;
				}
			}
		}
		// Appending a sub row is blocked when the source row has sub rows and the active row is
		// already its own sub end row.
		boolean subSlaveEnabled = isRowCellSelected;
		if (subSlaveEnabled) {
			int row = cell.getRow();
			if (row <= control.gex.getRowCount() && row > 0) {
				CalcRowCell rc = control.gex.getCalcRowCell(row);
				int sr = rc.getSourceRow();
				int subEnd = control.gex.getDataCalc().getSubEndRow(sr);
				if (subEnd != sr && control.gex.getSubEndRow(row) == row) {
					subSlaveEnabled = false;
				}
			}
		}
		// 数据表
		md.setMenuEnabled((short) 6111, isRowCellSelected);
		md.setMenuEnabled((short) 6113, isRowCellSelected);
		md.setMenuEnabled((short) 6115, isRowCellSelected);
		md.setMenuEnabled((short) 6201, subSlaveEnabled);
		// Splitting needs a non-root row cell at the start of its band, and no other row in the
		// source band at the same level as the source row.
		boolean canSplit = false;
		if (isRowCellSelected && (!isRootSelected)) {
			int row = cell.getRow();
			if (row == control.gex.getBand(row).getStartRow()) {
				if (row > 0) {
					DataCalc dc = control.gex.getDataCalc();
					int sr = cell.getSourceRow();
					Band srcBand = dc.getBand(sr);
					canSplit = true;
					// Example: source band rows 4 to 7 with the source row 5 at level 1; if row 6
					// is also at level 1 the loop stops and splitting is refused.
					for (int i = srcBand.getStartRow(); i <= srcBand.getEndRow(); i++) {
						if (i == sr)
							continue;
						if (dc.getRowLevel(i) == dc.getRowLevel(sr)) {
							canSplit = false;
							break;
						}
					}
					// 不能拆分两个缩进一致的主表达式

				}
			}
		}
		md.setMenuEnabled((short) 6203, canSplit);
		md.setMenuEnabled((short) 6211, isRowCellSelected);
		md.setMenuEnabled((short) 6213, isRowCellSelected);
		md.setMenuEnabled((short) 6217, isRowCellSelected);
		md.setMenuEnabled((short) 6221, isRowCellSelected);
		md.setMenuEnabled((short) 6223, isRowCellSelected);
		md.setMenuEnabled((short) 6225, isRowCellSelected);
		md.setMenuEnabled((short) 6231, isCellSelected && !isRootSelected);// 表达式 不能设置为主格子
		md.setMenuEnabled((short) 6233, isCellSelected && !isRootSelected);// 表达式不能设置为独立格子
		md.setMenuEnabled((short) 6324, cell != null && cell.isIndependentCell()); // 独立格子的粘贴
		// 网格
		md.setMenuEnabled((short) 6241, isColCellSelected);
		md.setMenuEnabled((short) 6245, isColCellSelected);
		// Moving a column left is refused on column 1 and moving right on the last column, since
		// there is no neighbour to swap with.
		md.setMenuEnabled((short) 6247, isColCellSelected && cell.getCol() != 1); // 第一列不能左移
		md.setMenuEnabled((short) 6249, isColCellSelected && cell.getCol() != control.gex.getColCount()); // 最后一列不能右移
		md.setMenuEnabled((short) 6251, isColCellSelected);
		md.setMenuEnabled((short) 6253, isColCellSelected);
		md.setMenuEnabled((short) 6255, isColCellSelected);
		md.setMenuEnabled((short) 6256, isColCellSelected);
		md.setMenuEnabled((short) 6257, isCellSelected);
		md.setMenuEnabled((short) 6258, isCellSelected);
		// Moving a cell up or down depends on hasVisibleRow, so hidden rows are stepped over and a
		// move with only hidden rows beyond it is disabled.
		md.setMenuEnabled((short) 6259, isCellSelected && hasVisibleRow(cell, true));
		md.setMenuEnabled((short) 6260, isCellSelected && hasVisibleRow(cell, false));
		// 编辑
		md.setMenuEnabled((short) 6150, isCellSelected && isOutput);
		md.setMenuEnabled((short) 6151, isCellSelected && isOutput);
		md.setMenuEnabled((short) 6335, isUI);
		md.setMenuEnabled((short) 6336, control.isGraphSelected() && isUI);
		md.setMenuEnabled((short) 6337, control.isGraphSelected() && isUI);
		md.setMenuEnabled((short) 6338, control.isGraphSelected() && isUI);
		md.setMenuEnabled((short) 6152, isCellSelected && (!isRootSelected) && isOutput);
		md.setMenuEnabled((short) 6153, GMGex.canPaste() && isCellSelected);
		// Homogeneous paste needs clipboard content, an active cell and a non-root selection; the
		// cross pastes also need a stored cell selection.
		boolean canHomoPaste = (GMGex.canPaste() && isCellSelected && !isRootSelected);
		md.setMenuEnabled((short) 6154, canHomoPaste);
		md.setMenuEnabled((short) 6156, GMGex.canPaste() && isCellSelected && GV.cellSelection != null);
		md.setMenuEnabled((short) 6157, canHomoPaste && GV.cellSelection != null && GV.cellSelection.isReverseCrossCopy());
		md.setMenuEnabled((short) 6155, canHomoPaste);

		md.setMenuEnabled((short) 6187, isCellSelected);
		md.setMenuEnabled((short) 6159, isCellSelected || control.isGraphSelected());
		md.setMenuEnabled((short) 6189, isCellSelected);
		md.setMenuEnabled((short) 6183, isCellSelected && isUI);
		md.setMenuEnabled((short) 2101, isCellSelected);
		md.setMenuEnabled((short) 6181, isCellSelected);
		// Fixing a header is allowed only when the band of every row above the active row reaches
		// down to it; for active row 3, if row 2's band ends at row 2 the option is disabled.
		boolean headerEnabled = false;
		if (cell != null) {
			int row = cell.getRow();
			headerEnabled = true;
			for (int r = 1; r <= row - 1; r++) {
				Band headerBand = control.gex.getBand(r);
				if (row > headerBand.getEndRow()) {
					headerEnabled = false;
					break;
				}
			}
		}
		md.setMenuEnabled((short) 6261, headerEnabled);
		md.setMenuEnabled((short) 6301, subBandEnabled);
		md.setMenuEnabled((short) 6303, bandEnabled);
		md.setMenuEnabled((short) 6305, bandEnabled);
		md.setMenuEnabled((short) 6307, bandEnabled);
		md.setMenuEnabled((short) 6308, bandEnabled);
		md.setMenuEnabled((short) 6309, bandEnabled);
		md.setMenuEnabled((short) 6341, bandEnabled);
		// Band exchange up and down is checked separately through canExchangeBand, on top of the
		// general band flag.
		md.setMenuEnabled((short) 6311, bandEnabled && canExchangeBand(cell, true));
		md.setMenuEnabled((short) 6313, bandEnabled && canExchangeBand(cell, false));
		md.setMenuEnabled((short) 6315, bandEnabled);
		md.setMenuEnabled((short) 6316, bandShowEnabled);
		md.setMenuEnabled((short) 6318, band != null && (!isRootSelected));
		md.setMenuEnabled((short) 6319, band != null && (!isRootSelected));
		// 记录组菜单
		md.setMenuEnabled((short) 6321, bandEnabled);
		md.setMenuEnabled((short) 6322, bandEnabled);
		md.setMenuEnabled((short) 6326, bandEnabled);
		md.setMenuEnabled((short) 6327, bandEnabled);
		// 数据
		md.setMenuEnabled((short) 6401, isRowCellSelected);
		// Data operations such as expand, filter, sort and group need an active cell outside a
		// root selection.
		boolean isOptEnabled = isCellSelected && !isRootSelected;
		md.setMenuEnabled((short) 6405, isOptEnabled);
		md.setMenuEnabled((short) 6461, isOptEnabled);
		md.setMenuEnabled((short) 6462, isOptEnabled);
		md.setMenuEnabled((short) 6463, isOptEnabled);
		md.setMenuEnabled((short) 6421, isOptEnabled);
		md.setMenuEnabled((short) 6407, isOptEnabled);
		md.setMenuEnabled((short) 6411, isOptEnabled);
		md.setMenuEnabled((short) 6413, isOptEnabled);
		md.setMenuEnabled((short) 6409, isOptEnabled);
		md.setMenuEnabled((short) 6451, isOptEnabled);
		md.setMenuEnabled((short) 6453, isOptEnabled);

		md.setMenuEnabled((short) 6465, isCellSelected);
		md.setMenuEnabled((short) 6333, isCellSelected);

		// 属性
		IByteMap propExps = null;
		// For a non-empty selection the property table gets both the value and expression views of
		// the selected cells' properties.
		if (gexEditor != null && gexEditor.getSelectState() != 0) {
			if (cell != null) {
				IByteMap exps = gexEditor.getProperty(true);
				// The expression map is deep-cloned before key 123 is added, so the editor's own
				// map is not changed by the editing text put here.
				propExps = (IByteMap) exps.deepClone();

				propExps.put((byte) 123, parser.getEditingText2(cell.getRow(), cell.getCol()));

				IByteMap values = gexEditor.getProperty(false);
				((EditControl) gexEditor.getComponent()).reloadEditorText();
				GVGex.tableProperty.refresh(values, exps);
			}
			((ToolBarGex) GVGex.appTool).refresh(control, cell);
		}
		// The sheet toolbar is usable only with an active cell; save, undo and redo buttons follow
		// the same rules as the menu items.
		boolean isGexBar = isCellSelected;
		((ToolBarGex) GVGex.appTool).setBarEnabled(isGexBar);
		((ToolBarGex) GVGex.appTool).setButtonEnabled((short) 2011, isDataChanged && isOutput);
		((ToolBarGex) GVGex.appTool).setButtonEnabled((short) 6101, gexEditor.canUndo());
		((ToolBarGex) GVGex.appTool).setButtonEnabled((short) 6103, gexEditor.canRedo());
		boolean toolBarProp = isCellSelected;

		// 统计结果
		if (gexEditor.getSelectState() != 0 && gexEditor != null) {
			Vector cells = ControlUtils.listSelectedCells(gexEditor.getSelectedRects());
			Sequence seq = new Sequence();
			for (int i = 0; i < cells.size(); i++) {
				CellLocation cp = (CellLocation) cells.get(i);
				if (cp.getRow() > 0 && cp.getRow() <= control.gex.getRowCount() && control.isRowVisible(cp.getRow()) && parser.isColVisible(cp.getCol())) {
					CalcNormalCell nc = control.gex.getCalcCell(cp.getRow(), cp.getCol());
					Object val = nc.getValue(false);
					seq.add(val);
				}
			}
			GVGex.panelGexStat.refresh(seq, control.gex, context);
		} else {
			GVGex.panelGexStat.refresh();
		}

		// 工具条属性按钮状态。
		boolean rowColProp = false, rowProp, colProp = gexEditor.getSelectState() == 4;
		boolean allHide = true;
		if (parser.allRowsHide(control)) {
			rowColProp = true;
			rowProp = true;
			colProp = false;
		} else if (parser.allColsHide()) {
			rowColProp = true;
			rowProp = false;
			colProp = true;
		} else {
			allHide = false;
			rowColProp = gexEditor.getSelectState() == 3 || gexEditor.getSelectState() == 4;
			rowProp = gexEditor.getSelectState() == 3;
			colProp = gexEditor.getSelectState() == 4;
		}
		md.setMenuRowColEnabled(rowColProp);
		md.setMenuVisible((short) 6161, rowProp);
		md.setMenuVisible((short) 6163, rowProp);
		md.setMenuVisible((short) 6165, rowProp);
		md.setMenuVisible((short) 6167, rowProp);
		md.setMenuVisible((short) 6171, colProp);
		md.setMenuVisible((short) 6173, colProp);
		md.setMenuVisible((short) 6175, colProp);
		md.setMenuVisible((short) 6177, colProp);
		// While everything is hidden the row and column items stay visible but disabled, so the
		// user can see them but not run them.
		md.setMenuEnabled((short) 6161, allHide ? false : rowProp);
		md.setMenuEnabled((short) 6163, allHide ? false : rowProp);
		md.setMenuEnabled((short) 6165, allHide ? false : rowProp);
		md.setMenuEnabled((short) 6171, allHide ? false : colProp);
		md.setMenuEnabled((short) 6173, allHide ? false : colProp);
		md.setMenuEnabled((short) 6175, allHide ? false : colProp);
		// With all rows or columns hidden, printing, text export and Excel export are disabled, as
		// these ids map to dialogPrint, exportTxt and exportExcel in executeCmd.
		if (allHide) {
			md.setMenuEnabled((short) 6023, false);
			md.setMenuEnabled((short) 6011, false);
			md.setMenuEnabled((short) 6013, false);
		}
		// Whenever a cell is active the property toolbar gets a fresh map holding only the editing
		// text under key 123; otherwise it gets null or the map set above for a selection without
		// a cell.
		if (cell != null) {
			propExps = new ByteMap();
			propExps.put((byte) 123, parser.getEditingText2(cell.getRow(), cell.getCol()));
		}
		GVGex.toolBarProperty.refresh(gexEditor.getSelectState(), propExps);
		GVGex.toolBarProperty.setEnabled(toolBarProp);

		// 设置密码菜单
		md.resetPasswordMenu(control.gex.getCurrentPrivilege() == 0);

		if (control != null) {
			int allow = control.gex.getCurrentPrivilege();
			// Privilege 3 disables everything and then re-enables only properties, export, print
			// setup, print, homogeneous cell selection and the two copy commands; Excel export
			// also depends on the Excel switch.
			if (allow == 3) {
				// 只读
				md.setEnable(md.getMenuItems(), false);
				GVGex.appTool.setBarEnabled(false);
				GVGex.tableProperty.refresh(null, null);
				GVGex.panelGexStat.setStatEnabled(false);
				// 依然可以导出和打印
				md.setEnable(new short[] { 6013 }, isExcel);
				md.setEnable(new short[] { 130, 6011, 6017, 6021, 6023 }, true);
				md.setEnable(new short[] { 6111, 6113, 6115, 6151, 6152 }, true);
			} else if (allow == 2) {
				// 只读数据
				md.setEnable(new short[] { 6155, 6181 }, false);
				md.setEnable(md.getDataMenuItems(), false); // 数据
				md.setEnable(md.getSturctMenuItems(), false); // 组和格子菜单
				md.setEnable(md.getOptMenuItems(), false); // 计算
			} else if (allow == 1) {
				// 运算
				md.setEnable(new short[] { 6181 }, false);
				// 禁用所有“组和格子”子菜单
				md.setEnable(md.getSturctMenuItems(), false);
				md.setEnable(md.getOptMenuItems(), false);
			}
		}

		// When the IDE feature is off the sheet is forced clean and every menu, toolbar, property
		// table and statistics panel is disabled, overriding all rules above.
		if (!GMGex.isIdeEnabled()) {
			gexEditor.setDataChanged(false);
			if (md != null) {
				md.setMenuEnabled(md.getMenuItems(), false);
				md.setMenuEnabled(new short[] { 25, 6013, 6019, 6017, 6011, 2015, 130, 2041, 6501, 6503, 6521 }, false);
			}
			GVGex.toolBarProperty.setEnabled(false);
			GVGex.appTool.setBarEnabled(false);
			GVGex.tableProperty.refresh(null, null);
			GVGex.panelGexStat.setStatEnabled(false);
		}
	}

	/**
	 * Searches from the active row in the given direction for any visible row, skipping hidden
	 * ones; row 5 with rows 3 and 4 hidden and row 2 visible gives true, while rows 1 to 4 all
	 * hidden gives false.
	 */
	private boolean hasVisibleRow(CalcNormalCell cell, boolean isUp) {
		if (isUp) {
			int beginRow = cell.getRow();
			if (beginRow <= 1)
				return false;
			int preRow = beginRow - 1;
			while (!control.isRowVisible(preRow)) {
				if (--preRow < 1) {
					return false;
				}
			}
		} else {
			int endRow = cell.getRow();
			// The last row has nothing below it, so a downward move is refused immediately.
			if (endRow == control.gex.getRowCount())
				return false;
			int nextRow = endRow + 1;
			while (!control.isRowVisible(nextRow)) {
				if (++nextRow > control.gex.getRowCount()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Decides whether the band at the active row can swap with a neighbour by walking rows in one
	 * direction, stopping at a visible row with the same source row or, after a level step, at a
	 * row on the parent row's level.
	 */
	private boolean canExchangeBand(CalcNormalCell cell, boolean isUp) {
		CellSetParser parser = new CellSetParser(control.gex);
		if (isUp) {
			int beginRow = cell.getRow();
			if (beginRow <= 1)
				return false;
			int preRow = beginRow - 1;
			boolean isMove = true;
			int parentRow = parser.getParentRow(beginRow);
			// If the row above is hidden or sits at least one level higher, the walk starts one
			// more row up and switches to matching the parent row's level instead of requiring a
			// plain neighbour.
			if (!control.isRowVisible(preRow) || control.gex.getCalcRowCell(beginRow).getLevel() >= control.gex.getCalcRowCell(preRow).getLevel() + 1) {// 当前组不可见，沿之前组上移即可
				if (preRow <= 1)
					return false;
				isMove = false;
				preRow--;
			}
			// Walks upward until a visible row shares the active row's source row, or, when the
			// level step was taken, until a row sits at the parent row's level; passing row 1
			// means no exchange target.
			while (!((control.isRowVisible(preRow) && control.gex.getCalcRowCell(beginRow).getSourceRow() == control.gex.getCalcRowCell(preRow).getSourceRow()) || (!isMove && preRow >= 1 && control.gex.getCalcRowCell(preRow) != null && control.gex.getCalcRowCell(preRow).getLevel() == control.gex.getCalcRowCell(parentRow).getLevel()))) {// 当前格子可见或者无需移动所到之处无限制
				if (--preRow < 1)
					return false;
			}
			if (preRow < 1)
				return false;
			return true;
		} else {
			int endRow = cell.getRow();
			if (endRow == control.gex.getRowCount())
				return false;
			int nextRow = endRow + 1;
			boolean isMove = true;
			int parentRow = parser.getParentRow(endRow);
			// Downward mirror of the check above: a hidden or shallower next row at the parent's
			// level allows the move immediately; otherwise the walk skips one row and looks for
			// the parent level.
			if (!control.isRowVisible(nextRow) || control.gex.getCalcRowCell(endRow).getLevel() > control.gex.getCalcRowCell(nextRow).getLevel()) {// 当前所到之处不可见，沿之前组下移即可
				if (control.gex.getCalcRowCell(parentRow).getLevel() == control.gex.getCalcRowCell(nextRow).getLevel())
					return true;
				isMove = false;
				nextRow++;
			}
			// Passing the last row during the walk means no target exists below, so the exchange
			// is refused.
			while (!((control.isRowVisible(nextRow) && control.gex.getCalcRowCell(endRow).getSourceRow() == control.gex.getCalcRowCell(nextRow).getSourceRow()) || (!isMove && nextRow <= control.gex.getRowCount() && control.gex.getCalcRowCell(nextRow) != null && control.gex.getCalcRowCell(nextRow).getLevel() == control.gex.getCalcRowCell(parentRow).getLevel()))) {// 当前格子可见或者无需移动所到之处无限制
				if (++nextRow > control.gex.getRowCount())
					return false;
			}
			if (nextRow > control.gex.getRowCount())
				return false;
			return true;
		}
	}

	/**
	 * Returns the context built by the latest resetEnv call.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * 关闭表达式，内部消息
	 */
	public boolean close() {
		// 如果正在编辑，不能退出
		EditControl c = (EditControl) gexEditor.getComponent();
		// An in-cell edit that cannot be committed keeps the sheet open.
		if (!c.acceptText())
			return false;
		// 数据改变了，应该提示保存
		boolean isChanged = gexEditor.isDataChanged();
		// The save prompt appears only for changed data when output is allowed; otherwise unsaved
		// changes are discarded without asking.
		if (isChanged && GMGex.isOutputEnabled()) {
			String t1 = IdePrjxMessage.get().getMessage("public.querysave", IdePrjxMessage.get().getMessage("public.file"), this.currentFile);
			String t2 = IdePrjxMessage.get().getMessage("public.save");
			int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2, JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				// A failed save keeps the sheet open; a successful save falls through to the no
				// branch and closes.
				if (!save())
					return false;
			case JOptionPane.NO_OPTION:
				break;
			case JOptionPane.CANCEL_OPTION:
				return false;
			// Closing the dialog without a choice is treated like cancel.
			default:
				return false;
			}
		}
		// Drops the work scope kept for this cell set and stores the frame size before disposing.
		WorkScopeStruct.removeWorkScope(control.gex);
		GM.setWindowDimension(this);
		dispose();
		return true;
	}

	@Override
	public String getSheetTitle() {
		return getFileName();
	}

	@Override
	public void setSheetTitle(String filePath) {
		// Renames the sheet without updating the live menu or tool window, unlike changeFileName.
		this.currentFile = filePath;
		this.setTitle(filePath);
		repaint();
	}

	public String getFileName() {
		return currentFile;
	}

	/**
	 * 
	 * 选中状态变化
	 */
	public void selectStateChanged(byte newState, boolean keyEvent) {
		// Clears the pending command sender before recomputing menus for the new selection.
		GVGex.cmdSender = null;
		refreshMenus(keyEvent);
	}

	/**
	 * 右击
	 */
	public void rightClicked(Component invoker, int x, int y) {
		try {
			// The popup depends on the current select state; a null popup means nothing is shown,
			// and errors are only logged.
			JPopupMenu pm = popupGex.getGexPop(gexEditor.getSelectState());
			if (pm != null)
				pm.show(invoker, x, y);
		} catch (Exception ex) {
			Logger.debug(ex);
		}
	}

	/**
	 * Called after each editor command; the refresh is deferred so it runs after the command has
	 * finished changing the grid.
	 */
	public void commandExcuted() {
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Re-applies the selection, refreshes menus and revalidates the content and
					// both header panels, since commands can change row and column counts.
					gexEditor.selectAreas();
					refresh();
					control.getContentPanel().revalidate();
					control.getRowHeaderPanel().revalidate();
					control.getColHeaderPanel().revalidate();
					control.repaint();
					// 表格不合法时撤销
					if (!checkValid(SheetGex.this) ) {
						gexEditor.undo();
					}
				}
			});
		} catch (Exception e) {
			Logger.debug(e);
		}
	}

	/**
	 * Maps command ids from menus, toolbar and popups to actions; ids without a case are ignored.
	 */
	public void executeCmd(short cmd) {
		switch (cmd) {
		case 110:
			(new DialogOptions()).setVisible(true);
			break;
		case 130: {
			CalcCellSet pcs = gexEditor.getComponent().getCellSet();
			DialogCellSetProperties dcsp = new DialogCellSetProperties(control.gex.getCurrentPrivilege() == 0);
			dcsp.setPropertyMap(pcs.getCustomPropMap());
			dcsp.setVisible(true);
			if (dcsp.getOption() == JOptionPane.OK_OPTION) {
				pcs.setCustomPropMap(dcsp.getPropertyMap());
				gexEditor.setDataChanged(true);
			}
			break;
		}
		case 2041:
			// With privilege 0 a new password is set through the password dialog; at any other
			// level the user enters a password to change the current privilege.
			if (control.gex.getCurrentPrivilege() == 0) {
				dialogPassword();
			} else {
				changePassword();
			}
			break;
		case 2101:
			gexEditor.setTip();
			break;
		case 6005:
			duplicateSheet();
			break;
		case 6023:
			dialogPrint();
			break;
		case 6011:
			exportTxt();
			break;
		case 6017:
			exportTsx();
			break;
		case 6019:
			exportHtml();
			break;
		case 6013:
			exportExcel();
			break;
		case 6021:
			dialogPrintSetup();
			break;
		case 6031:
			GMGex.importTxt2Gex(true);
			break;
		case 6032:
			GMGex.importTxt2Gex(false);
			break;
		case 6033:
			GMGex.importXls2Gex(true);
			break;
		case 6034:
			GMGex.importXls2Gex(false);
			break;
		case 6035:
			GMGex.importDBTable2Gex();
			break;
		case 6036:
			GMGex.importDataLogic2Gex();
			break;
		case 6037:
			GMGex.importTsx2Gex();
			break;
		case 6039:
			GMGex.importCsv2Gex(true);
			break;
		case 6040:
			GMGex.importCsv2Gex(false);
			break;
		case 6041:
			GMGex.importBigTxt();
			break;
		case 6101:
			gexEditor.undo();
			break;
		case 6103:
			gexEditor.redo();
			break;
		// The three homogeneous selection commands pass modes 2, 0 and 1 to the editor.
		case 6111:
			gexEditor.selectHomocell((short) 2);
			break;
		case 6113:
			gexEditor.selectHomocell((short) 0);
			break;
		case 6115:
			gexEditor.selectHomocell((short) 1);
			break;
		case 6150:
			gexEditor.cut();
			break;
		case 6151:
			gexEditor.copy();
			break;
		case 6152:
			gexEditor.copyHomocell();
			break;

		case 6153:
			gexEditor.paste();
			break;
		case 6154:
			gexEditor.homocellPaste();
			break;
		case 6155:
			gexEditor.pasteBand();
			break;
		case 6156:
			gexEditor.crossPaste();
			break;
		case 6157:
			gexEditor.reverseCrossPaste();
			break;
		case 6159:
			gexEditor.clear((byte) 2);
			break;
		case 6161:
			gexEditor.rowProperty();
			break;
		case 6163:
			gexEditor.autosizeRow();
			break;
		case 6165:
			gexEditor.setRowVisible(false);
			break;
		case 6167:
			gexEditor.setRowVisible(true);
			break;
		case 6171:
			gexEditor.colProperty();
			break;
		case 6173:
			gexEditor.autosizeCol();
			break;
		case 6175:
			gexEditor.setColumnVisible(false);
			break;
		case 6177:
			gexEditor.setColumnVisible(true);
			break;
		case 6181:
			merge();
			break;
		case 6183:
			gexEditor.cellProperty();
			break;
		case 6187:
			gexEditor.clear((byte) 1);
			break;
		case 6189:
			gexEditor.clearHomocellValue();
			break;
		case 6191:
			gexEditor.dialogSearch(false);
			break;
		case 6193:
			gexEditor.dialogSearch(true);
			break;
		case 6201:
			gexEditor.appendSub();
			break;
		case 6203:
			gexEditor.dismantleMaster();
			break;
		case 6211:
			gexEditor.insertSlave();
			break;
		case 6213:
			gexEditor.addSlave();
			break;
		case 6217:
			gexEditor.removeSlave();
			break;
		case 6221:
			gexEditor.dupSlave();
			break;
		case 6223:
			gexEditor.slaveExchange(true);
			break;
		case 6225:
			gexEditor.slaveExchange(false);
			break;
		case 6231:
			gexEditor.setMasterCell();
			break;
		case 6233:
			gexEditor.setIndependentCell();
			break;

		case 6241:
			gexEditor.insertCol();
			break;
		case 6243:
			gexEditor.appendCol();
			break;
		case 6245:
			gexEditor.removeCol();
			break;
		case 6247:
			gexEditor.moveCol(true);
			break;
		case 6249:
			gexEditor.moveCol(false);
			break;
		case 6251:
			gexEditor.insertCell();
			break;
		case 6253:
			gexEditor.insertRightCell();
			break;
		case 6255:
			gexEditor.removeCell();
			break;
		case 6256:
			gexEditor.removeLeftCell();
			break;
		case 6257:
			gexEditor.moveCell((byte) 0);
			break;
		case 6258:
			gexEditor.moveCell((byte) 1);
			break;
		case 6259:
			gexEditor.moveCell((byte) 2);
			break;
		case 6260:
			gexEditor.moveCell((byte) 3);
			break;
		case 6261:
			gexEditor.fixHeader();
			break;
		case 6301:
			gexEditor.addSubBand();
			break;
		case 6303:
			gexEditor.insertBand();
			break;
		case 6305:
			gexEditor.appendBand();
			break;
		case 6308:
			gexEditor.removeBand();
			break;
		case 6307:
			gexEditor.dupBand();
			break;
		case 6309:
			gexEditor.mergeBand();
			break;
		case 6311:
			gexEditor.exchangeBand(true);
			break;
		case 6313:
			gexEditor.exchangeBand(false);
			break;
		case 6315:
			gexEditor.bandVisible(false);
			break;
		case 6316:
			gexEditor.bandVisible(true);
			break;
		case 6318:
			gexEditor.homocellMove(true);
			break;
		case 6319:
			gexEditor.homocellMove(false);
			break;
		case 6321:
			gexEditor.copyToHomocell(true);
			break;
		case 6322:
			gexEditor.copyToHomocell(false);
			break;
		case 6324:
			gexEditor.pasteToIndependent();
			break;
		case 6326:
			gexEditor.copyHomocellUp();
			break;
		case 6327:
			gexEditor.copyHomocellDown();
			break;

		case 6331:
			calculate();
			break;
		case 6333:
			gexEditor.annexCellSet();
			break;
		case 6335:
			gexEditor.insertGraph();
			break;
		case 6336:
		case 6337:
			// Both graph commands wrap the active graph in one atomic command, differing only in
			// the type byte, so they go through the editor's command handling.
			AtomicGex ar = new AtomicGex(control);
			if (cmd == 6336) {
				ar.setType((byte) -128);
			} else {
				ar.setType((byte) -127);
			}
			ar.setValue(control.getActiveGraph());
			gexEditor.executeCmd(ar);
			break;
		case 6338:
			gexEditor.dialogEditGraph();
			break;
		case 6341:
			gexEditor.deleteEmptyBand();
			break;
		case 6401:
			gexEditor.setWorkScope();
			break;
		case 6405:
			gexEditor.expand();
			break;
		case 6407:
			gexEditor.filter();
			break;
		case 6409:
			gexEditor.distinct();
			break;
		case 6411:
			gexEditor.sort();
			break;
		case 6413:
			gexEditor.align();
			break;
		case 6421:
			gexEditor.group();
			break;
		case 6451:
			gexEditor.join();
			break;
		case 6453:
			gexEditor.union();
			break;
		case 6461:
			gexEditor.locate();
			break;
		case 6462:
			gexEditor.quickLocate();
			break;
		case 6463:
			gexEditor.select();
			break;
		case 6465:
			gexEditor.mergeCellSet();
			break;
		case 6501: {
			// Names of global parameters are collected so the dialog can check the cell set's
			// parameter names against them.
			DialogEditConst dce = new DialogEditConst(false, (byte) 2);
			ParamList pl = Env.getParamList();
			Vector usedNames = new Vector();
			if (pl != null) {
				for (int j = 0; j < pl.count(); j++) {
					usedNames.add(pl.get(j).getName());
				}
			}
			dce.setUsedNames(usedNames);
			dce.setParamList(control.gex.getParamList());
			dce.show();
			if (dce.getOption() == JOptionPane.OK_OPTION) {
				// The new parameter list is applied as atomic command type 116 through the
				// editor's command handling.
				AtomicGex ar1 = new AtomicGex(control);
				ar1.setType((byte) 116);
				ar1.setValue(dce.getParamList());
				gexEditor.executeCmd(ar1);
				// 重设参数
				resetEnv();
				// 重算
				calculate();
			}
			break;
		}
		case 6503:
			editCodeTable();
			break;
		case 6511:
			zoomDialog();
			break;
		}
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return this.password;
	}

	/**
	 * 设置密码
	 */
	public void dialogPassword() {
		// The dialog works directly on the cell set; on OK the menus are refreshed and the sheet
		// is marked changed.
		DialogPassword dp = new DialogPassword();
		dp.setCellSet(control.gex);
		dp.setVisible(true);
		if (dp.getOption() != JOptionPane.OK_OPTION)
			return;
		refresh();
		setChanged(true);
	}

	/**
	 * 复制表格到新窗口
	 */
	private boolean duplicateSheet() {
		// Opens a copy of the cell set in a new sheet under a freshly generated name.
		String newName = GMGex.getNewName();
		CalcCellSet cellSet = control.getCellSet();
		CalcCellSet dupCs;
		// With select state 2 the whole cell set is deep-cloned and its work scope copied;
		// otherwise the editor builds the duplicate itself.
		if (gexEditor.getSelectState() == 2) {
			dupCs = (CalcCellSet) cellSet.deepClone();
			WorkScopeStruct.cloneWorkScope(cellSet, dupCs);
		} else {
			dupCs = gexEditor.duplicateCellSet();
		}
		SheetGex sheet = (SheetGex) ((GEX) GV.appFrame).openSheet(newName, dupCs, false);
		// 复用之后表格置脏
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				sheet.setChanged(true);
			}
		});
		return true;
	}

	public void dialogPrint() {
		try {
			// With automatic calculation on, the sheet is recalculated synchronously before pages
			// are built.
			if (ConfigOptions.bAutoCalc)
				recalculate();
			PrintSetup printSetup = control.gex.getPrintSetup();
			// The preview frame gets its own PageBuilder; a second one is then installed as the
			// cell set's pager, a recalculation is queued, and page break lines are shown in the
			// grid.
			PageBuilder pbc = new PageBuilder(control, printSetup, null);
			PrintFrame frame = new PrintFrame(pbc);
			frame.show();
			control.gex.setPager(new PageBuilder(control, printSetup, null));
			calculate();
			control.contentView.showPagerLine();
		} catch (Throwable ex) {
			GM.showException(ex);
		}

	}

	/**
	 * Derives current head and foot rows and columns from row and column types, lets the user edit
	 * them with the print settings, and writes the result back as one batch of commands.
	 */
	public void dialogPrintSetup() {
		CalcCellSet ccs = control.gex;
		int rowCount = ccs.getRowCount();
		int colCount = ccs.getColCount();

		int headRow = 0, maxHeadRow = 0;
		// Scans leading level-0 rows: maxHeadRow counts them and headRow records the last of them
		// with type 1.
		for (int r = 1; r <= rowCount; r++) {
			CalcRowCell rc = (CalcRowCell) ccs.getCalcRowCell(r);
			if (rc.getLevel() != 0)
				break;
			maxHeadRow++;
			if (rc.getType() == 1)
				headRow = r;
		}

		int footRow = 0, maxFootRow = 0;
		// Scans trailing level-0 rows from the bottom: maxFootRow counts them and footRow counts
		// those with type 2.
		for (int r = rowCount; r >= 1; r--) {
			CalcRowCell rc = (CalcRowCell) ccs.getCalcRowCell(r);
			if (rc.getLevel() != 0)
				break;
			maxFootRow++;
			if (rc.getType() == 2)
				footRow++;
		}

		// headCol counts the leading columns of type 5 and footCol the trailing columns of type 6;
		// any column can be a head or foot column, so both maxima are colCount.
		int headCol = 0, maxHeadCol = colCount;
		for (int c = 1; c <= colCount; c++) {
			CalcColCell cc = (CalcColCell) ccs.getColCell(c);
			if (cc.getType() != 5)
				break;
			headCol++;
		}

		int footCol = 0, maxFootCol = colCount;
		for (int c = colCount; c >= 1; c--) {
			CalcColCell cc = (CalcColCell) ccs.getColCell(c);
			if (cc.getType() != 6)
				break;
			footCol++;
		}

		PrintSetup printSetup = ccs.getPrintSetup();
		DialogPrintSetup dps = new DialogPrintSetup();
		dps.setPrintSetup(printSetup);
		dps.setProperty(headRow, footRow, headCol, footCol, maxHeadRow, maxFootRow, maxHeadCol, maxFootCol);
		dps.setVisible(true);

		if (dps.getOption() == JOptionPane.OK_OPTION) {
			ccs.setPrintSetup(dps.getPrintSetup());
			// A new pager is built from the accepted settings before the row and column types are
			// rewritten.
			ccs.setPager(new PageBuilder(control, ccs.getPrintSetup(), null));
			headRow = dps.getHeadRow();
			footRow = dps.getFootRow();
			headCol = dps.getHeadCol();
			footCol = dps.getFootCol();

			Vector cmds = new Vector();
			// Each row gets a type-3 property command: rows up to headRow become 1, the last
			// footRow rows become 2, the rest 0; with 10 rows and footRow 2, rows 9 and 10 become
			// 2.
			for (int r = 1; r <= rowCount; r++) {
				CalcRowCell rc = (CalcRowCell) ccs.getCalcRowCell(r);
				AtomicCell cmd = new AtomicCell(control, rc);
				cmd.setProperty((byte) 3);
				if (r <= headRow)
					cmd.setValue(new Byte((byte) 1));
				else if (r >= (rowCount - footRow + 1))
					cmd.setValue(new Byte((byte) 2));
				else
					cmd.setValue(new Byte((byte) 0));
				cmds.add(cmd);
			}

			// Each column gets a type-12 property command: with 8 columns, headCol 2 and footCol
			// 1, columns 1 and 2 become 5, column 8 becomes 6 and the rest 0.
			for (int c = 1; c <= colCount; c++) {
				CalcColCell cc = (CalcColCell) ccs.getColCell(c);
				AtomicCell cmd = new AtomicCell(control, cc);
				cmd.setProperty((byte) 12);
				if (c <= headCol)
					cmd.setValue(new Byte((byte) 5));
				else if (c >= (colCount - footCol + 1))
					cmd.setValue(new Byte((byte) 6));
				else
					cmd.setValue(new Byte((byte) 0));
				cmds.add(cmd);
			}

			// All row and column commands are sent to the editor together as one batch.
			gexEditor.executeCmd(cmds);
			setChanged(true);
		}
	}

	private void changePassword() {
		DialogInputPassword dip = new DialogInputPassword(true);
		dip.setPassword(null);
		dip.setVisible(true);
		if (dip.getOption() == JOptionPane.OK_OPTION) {
			String psw = dip.getPassword();
			// Setting the entered password recalculates the current privilege, which the menu and
			// editing state below are derived from.
			control.gex.setCurrentPassword(psw);
			// 设置密码菜单
			((MenuGex) GV.appMenu).resetPasswordMenu(control.gex.getCurrentPrivilege() == 0);
			boolean lastEditable = control.contentView.isEditable();
			boolean canEdit = control.gex.getCurrentPrivilege() != 3;
			// Editability is switched only when privilege 3 starts or stops applying; on becoming
			// read-only the content view's editor is reinitialised with mode 1.
			if (lastEditable != canEdit) {
				control.contentView.setEditable(canEdit);
				if (!canEdit) {
					control.contentView.initEditor((byte) 1);
				}
			}

			refresh();
		}
	}

	private void editCodeTable() {
		DialogCodeTable dct = new DialogCodeTable(false);
		dct.setCodeTable(control.gex.getCodeTableMap());

		// Names already used in the shared code table map are passed to the dialog, or null when
		// that map is missing or empty.
		Map map = GVGex.codeTableMap;
		Vector usedNames = null;
		if (map != null && !map.isEmpty()) {
			usedNames = new Vector();
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				usedNames.add(it.next());
			}
		}
		dct.setUsedNames(usedNames);
		dct.show();

		if (dct.getOption() == JOptionPane.OK_OPTION) {
			control.gex.setCodeTableMap(dct.getCodeTable());
			this.setChanged(true);
		}
	}

	// 显示比例对话框
	private void zoomDialog() {
		ToolBarGex tb = (ToolBarGex) GVGex.appTool;
		DialogZoom dz = new DialogZoom();
		dz.setRatio(tb.getRatio());
		dz.show();
		if (dz.getOption() != JOptionPane.OK_OPTION)
			return;
		float ratio = dz.getRatio();
		// The dialog returns a fraction such as 0.75, and the control expects a percentage, here
		// 75.
		zoom(ratio * 100);// ratio是相对百分比，这里是绝对百分比
		// The toolbar shows the whole-page label or the chosen ratio so it matches the applied
		// zoom.
		if (dz.isWholePage())
			tb.setRatio(ToolBarGex.STR_WHOLE);
		else
			tb.setRatio(new Float(ratio));
	}

	public void setBackColor(Integer backColor) {
		// Formatting setters below mark the sheet changed only when the editor reports that the
		// property value was actually applied.
		if (gexEditor.setProperty((byte) 1, (byte) 31, backColor))
			setChanged(true);
	}

	public void setBold(boolean isBold) {
		if (gexEditor.setProperty((byte) 1, (byte) 42, new Boolean(isBold)))
			setChanged(true);
	}

	public void setCellBorder(BorderDefine border, byte setting) {
		// Border commands are built per selected rectangle and sent as one batch; with no
		// selection nothing happens.
		Vector rects = gexEditor.getSelectedRects();
		if (rects == null) {
			return;
		}
		Vector cmds = new Vector();
		for (int i = 0; i < rects.size(); i++) {
			CellRect rect = (CellRect) rects.get(i);
			// The requested border is first adjusted to each rectangle and then turned into
			// commands; rectangles that yield none are skipped.
			BorderDefine realSetBorder = gexEditor.getRectSetBorder(border, rect, setting);
			Vector temp = gexEditor.getSetBorder(realSetBorder, setting, rect);
			if (temp != null)
				cmds.addAll(temp);
		}
		gexEditor.executeCmd(cmds);
		setChanged(true);
	}

	/**
	 * 
	 * 显示比例缩放到某个大小
	 */
	public void zoom(float ratio) {
		control.setDisplayScale(ratio);
	}

	public void setFontName(String fontName) {
		if (gexEditor.setProperty((byte) 1, (byte) 40, fontName))
			setChanged(true);
	}

	public void setFontSize(short fontSize) {
		if (gexEditor.setProperty((byte) 1, (byte) 41, new Short(fontSize)))
			setChanged(true);
	}

	public void setForeColor(Color foreColor) {
		// The colour is stored as its packed RGB integer.
		if (gexEditor.setProperty((byte) 1, (byte) 32, new Integer(foreColor.getRGB())))
			setChanged(true);
	}

	public void setHalign(byte halign) {
		if (gexEditor.setProperty((byte) 1, (byte) 36, new Byte(halign)))
			setChanged(true);
	}

	public void setItalic(boolean isItalic) {
		if (gexEditor.setProperty((byte) 1, (byte) 43, new Boolean(isItalic)))
			setChanged(true);
	}

	public void setUnderline(boolean isUnderLine) {
		if (gexEditor.setProperty((byte) 1, (byte) 44, new Boolean(isUnderLine)))
			setChanged(true);
	}

	public void merge() {
		if (gexEditor.merge())
			setChanged(true);
	}

	public void setValign(byte valign) {
		if (gexEditor.setProperty((byte) 1, (byte) 37, new Byte(valign)))
			setChanged(true);
	}

	/**
	 * Queues the recalculation on the event queue so callers such as dialog handlers return before
	 * the grid is recomputed.
	 */
	public void calculate() {
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					doRecalculate(SheetGex.this);
				}
			});
		} catch (Exception e) {
			Logger.debug(e);
		}
	}

	private void recalculate() {
		try {
			// Recalculation is skipped when the IDE feature is off or when the content view's
			// editor submission returns -2.
			if (!GMGex.isIdeEnabled()) {
				return;
			}
			if (control.contentView.submitEditor() == -2) {
				return;
			}
			setWaitCursor(true);
			// The context is rebuilt before calculating so current parameter values are used, and
			// the sheet is then marked changed.
			resetEnv();
			control.gex.calculate();
			setChanged(true);
			refresh();
		} catch (Exception x) {
			GM.showException(x);
		} finally {
			// The wait cursor is restored in finally, so errors shown by showException do not
			// leave it stuck.
			setWaitCursor(false);
		}
	}

	private void setWaitCursor(boolean wait) {
		// Without a top-level window, for example before the frame is shown, the cursor is left
		// alone.
		if (control.getTopLevelAncestor() == null)
			return;
		if (wait) {
			control.getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
			setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		} else {
			// Setting a null cursor restores the default on both the window and this frame.
			control.getTopLevelAncestor().setCursor(null);
			setCursor(null);
		}
	}

	public void setCellSet(Object cellSet) {
		try {
			// Load failures are swallowed and the sheet is repainted either way.
			gexEditor.setCellSet((CalcCellSet) cellSet);
		} catch (Exception ex) {
		}
		repaint();
	}

	/**
	 * Builds a fresh context, hands it to the editor, links it to the parent context and attaches
	 * it to the cell set, then loads parameters into it and prepares the calculation; the order
	 * keeps the parameters in the new context.
	 */
	public void resetEnv() {
		context = new Context();
		gexEditor.setContext(context);
		setParentContext();
		control.gex.setContext(context);
		control.gex.getDataCalc().setParamToContext();
		control.gex.getDataCalc().prepareCalculate();
		// Repainting is skipped while the frame is not on screen, as during construction.
		if (isShowing()) {
			repaint();
		}
	}

	private void setParentContext() {
		// The parent context comes from GMGex.prepareParentContext, so values defined there are
		// visible to this sheet's calculations.
		Context pCtx = GMGex.prepareParentContext();
		context.setParent(pCtx);
	}

	public void setChanged(boolean isChanged) {
		gexEditor.setDataChanged(isChanged);
	}

	/**
	 * 设连编表达式
	 */
	public void setCellSetExps(String[] exp) {
		// Stores the expression array under key 11 of the custom property map, creating the map
		// when missing, and marks the sheet changed.
		ByteMap bm = (ByteMap) control.gex.getCustomPropMap();
		if (bm == null) {
			bm = new ByteMap();
		}
		bm.put((byte) 11, exp);
		control.gex.setCustomPropMap(bm);
		setChanged(true);
	}

	public ICellSet getCellSet() {
		return control.getCellSet();
	}

	public boolean submitEditor() {
		try {
			// A result of -2 from the content view means the pending edit was not accepted;
			// exceptions are shown and also count as failure.
			if (control.contentView.submitEditor() == -2)
				return false;
		} catch (Exception ex) {
			GM.showException(ex);
			return false;
		}
		return true;
	}

	/**
	 * Static helpers used from the anonymous runnables in this class.
	 */
	static boolean checkValid(SheetGex sheet) {
		return sheet.isCellSetValid();
	}

	static void doRecalculate(SheetGex sheet) {
		sheet.recalculate();
	}

	/**
	 * Handles activation, closing and deactivation in the same way as Listener_2.
	 */
	class Listener extends InternalFrameAdapter {
		SheetGex sheet;

		public Listener(SheetGex sheet) {
			this.sheet = sheet;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Publishes this sheet and its editor as the current ones and refreshes menus,
					// title and tool window on the event queue.
					GVGex.appSheet = sheet;
					GVGex.gexEditor = sheet.gexEditor;
					sheet.control.repaint();
					if (GVGex.toolBarProperty != null)
						GVGex.toolBarProperty.setEnabled(false);
					GV.appFrame.changeMenuAndToolBar(GVGex.getGexMenu(), GVGex.getGexTool());
					GV.appMenu.addLiveMenu(sheet.getSheetTitle());
					GV.appMenu.resetPrivilegeMenu();
					GM.setCurrentPath(sheet.getFileName());
					if (sheet.control == null)
						return;
					sheet.refresh();
					((GEX) GV.appFrame).resetTitle();
					GV.toolWin.refreshSheet(sheet);
					sheet.initActiveCell();
				}
			});
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// Delegates closing to the application frame so the save prompt in close() runs.
			GV.appFrame.closeSheet(sheet);
			// 如果关闭窗口之后取消选中格子
			GV.toolBarProperty.setEnabled(false);
		}

		@Override
		public void internalFrameDeactivated(InternalFrameEvent e) {
			// Clears the global editor so commands no longer reach this inactive sheet.
			GVGex.gexEditor = null;
			sheet.control.repaint();
			// 如果关闭窗口之后取消选中格子
			GV.toolBarProperty.setEnabled(false);
		}
	}

}
