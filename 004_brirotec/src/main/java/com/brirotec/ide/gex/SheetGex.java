/*
 * Hosts one grid document in an internal IDE window. It wraps a GexEditor and its GexControl,
 * saves and exports the document's CalcCellSet, and keeps the shared menus, toolbars and property
 * panels in step with the selection. The editor reports back through the IEditorListener callbacks
 * (selection change, right click, command executed), and these lead into refresh(), which enables,
 * disables and hides menu items from the selection, the band structure and the current privilege.
 * executeCmd routes menu command codes to the editor, dialogs or export routines. Every
 * recalculation first runs resetEnv, which builds a fresh Context chained to a parent context; the
 * inner Listener publishes the sheet to the GVGex globals when the frame is activated.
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
import com.brirotec.ide.gex.control.ContentPanel;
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
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Owns a single GexEditor for its whole life. Other IDE code reaches the grid through the public
 * control and gexEditor fields, and through GVGex.appSheet once the frame has been activated.
 */
public class SheetGex extends IPrjxSheet implements IEditorListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Taken from gexEditor in the constructor. control.gex is the CalcCellSet that saving,
	 * exporting, printing, statistics and refresh all read.
	 */
	public GexControl control = null;

	public GexEditor gexEditor = null;

	/**
	 * Built once; asked for a fresh popup menu on each right click, keyed by the editor's select
	 * state.
	 */
	private PopupGex popup = null;

	/**
	 * Path of the document, also used as the window title; save() inspects its extension to decide
	 * between writing in place and asking for a new name.
	 */
	private String filePath = null;

	/**
	 * Replaced by a new Context on every resetEnv call. It has no initializer, so the GexEditor is
	 * constructed with a null context and only receives a real one when resetEnv runs at the end
	 * of the constructor.
	 */
	private Context gexCtx;

	/**
	 * A null cs creates a blank grid filled with the default expressions from GMGex; otherwise the
	 * given cell set is loaded into the editor. The sheet registers itself as the editor's
	 * listener before the cell set is loaded.
	 */
	public SheetGex(String filePath, CalcCellSet cs) throws Exception {
		super(filePath);
		try {
			// Failures while loading or scaling the logo are swallowed, so the sheet still opens,
			// just without a frame icon. Hint 1 is Image.SCALE_DEFAULT, giving a 20x20 icon.
			ImageIcon image = GM.getLogoImage((byte) 2, true, false);
			int size = 20;
			image.setImage(image.getImage().getScaledInstance(size, size, 1));
			setFrameIcon(image);
		} catch (Throwable e) {
		}
		this.filePath = filePath;
		gexEditor = new GexEditor(gexCtx);
		control = gexEditor.getComponent();
		control.setGexScrollBarListener();
		gexEditor.addGexListener(this);
		if (cs == null) GMGex.initCellSetExpressions(control.gex);
		else gexEditor.setCellSet(cs);
		this.setTitle(filePath);
		popup = new PopupGex();
		getContentPane().setLayout(new BorderLayout());
		// With advertising hidden the editor fills the frame. Otherwise a vertical split puts the
		// editor above an animated picture panel.
		boolean noAdvertisement = GMGex.isHideAdvertiseEnabled();
		if (noAdvertisement) {
			getContentPane().add(gexEditor.getComponent(), BorderLayout.CENTER);
		} else {
			JSplitPane sPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			sPane.add(gexEditor.getComponent(), "top");
			JPanel animPanel = new AnimPicturePanel();
			sPane.add(animPanel, "bottom");
			// Divider = screen height minus the panel's preferred height minus 200; e.g. a
			// 1080-pixel screen and a 100-pixel panel puts the divider at 780.
			sPane.setDividerLocation(screenSize.height - animPanel.getPreferredSize().height - 200);
			getContentPane().add(sPane, BorderLayout.CENTER);
		}
		this.addInternalFrameListener(new Listener(this));
		// 0 is WindowConstants.DO_NOTHING_ON_CLOSE, so the close box does nothing by itself;
		// closing goes through Listener.internalFrameClosing, which hands the sheet to the
		// application frame.
		this.setDefaultCloseOperation(0);
		try {
			// An environment failure is shown to the user but does not abort construction, so the
			// sheet still opens.
			resetEnv();
		} catch (Exception ex) {
			GM.showException(ex);
		}
		// Only loaded cell sets are checked. The check is queued on the event thread, so it runs
		// after the constructor returns. Clearing the data-changed flag before closing keeps the
		// close from asking to save a document that was never edited.
		if (cs != null) {
			final SheetGex sheet = this;
			SwingUtilities.invokeLater(new Thread() { // 太大就关闭
						public void run() {
							if (!checkMaxSize()) {
								gexEditor.setDataChanged(false);
								GV.appFrame.closeSheet(sheet);
							}
						}
					});
		}
	}

	/**
	 * One-shot flag so that the active cell is only initialised the first time the frame is
	 * activated.
	 */
	private boolean isInit = true;

	/**
	 * Called by the Listener on every activation; only the first call schedules the editor's
	 * initActiveCell followed by a menu refresh.
	 */
	public void initActiveCell() {
		if (isInit) {
			isInit = false;
			SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							gexEditor.initActiveCell();
							refresh();
						}
					});
		}
	}

	/**
	 * Set after the first backup, so a sheet makes at most one .bak file per session; later saves
	 * overwrite only the document itself.
	 */
	private boolean isBak = false;

	public boolean save() {
		return save(false);
	}

	/**
	 * acceptText commits any text still in the cell editor; if it refuses, nothing is saved. A new
	 * grid or a path not ending in "gex" (e.g. "data.xls") is routed to saveAs, which calls back
	 * here with isSaveAs true after renaming the sheet.
	 */
	private boolean save(boolean isSaveAs) {
		if (!GMGex.isOutputEnabled()) return false;
		if (!((EditControl) gexEditor.getComponent()).acceptText()) return false;
		if (GMGex.isNewGrid(filePath, "sheet")
				|| !filePath.toLowerCase().endsWith("gex")) {
			return saveAs();
		}
		File f = new File(filePath);
		if (f.exists() && !f.canWrite()) {
			JOptionPane.showMessageDialog(GV.appFrame, IdePrjxMessage.get().getMessage("public.readonly", filePath));
			return false;
		}
		try {

			// The existing file is renamed to "<path>.bak", after deleting any older backup. This
			// happens only on a plain save with auto backup on, and never on save-as, so a file
			// under a new name is not backed up.
			if (!isSaveAs && ConfigOptions.bAutoBackup && !isBak) { //自动备份
				isBak = true;
				String saveFile = filePath + ".bak";
				File fb = new File(saveFile);
				fb.delete();
				f.renameTo(fb);
			}
			// The active cell is written into the custom property map under key 12, so it is
			// stored with the file. A missing map is created and attached to the cell set first.
			CellLocation cl = control.getActiveCell();
			ByteMap bm = control.gex.getCustomPropMap();
			if (bm == null) {
				bm = new ByteMap();
				control.gex.setCustomPropMap(bm);
			}
			bm.put((byte) 12, cl);

			CellSetUtil.writeCalcCellSet(filePath, control.gex);
			GV.appMenu.refreshRecentFile(filePath);
		} catch (Throwable e) {
			GM.showException(e);
			return false;
		}
		// The flag must be cleared before refresh(), because the enabled state of the save item
		// depends on isDataChanged.
		gexEditor.setDataChanged(false);
		refresh();
		control.repaint();
		return true;
	}

	/**
	 * The sheet is renamed first, so the following save(true) writes to the chosen path and skips
	 * the backup step.
	 */
	public boolean saveAs() {
		if (!GMGex.isOutputEnabled()) return false;
		String sfile = getSaveAsFile("gex");
		if (sfile == null) return false;
		changeFileName(sfile);
		return save(true);
	}

	/**
	 * Strips a case-insensitive "." + ext from the end; the extra -1 also removes the dot, e.g.
	 * "d/report.GEX" with "gex" gives "d/report".
	 */
	private String getRealName(String newPath, String ext) {
		if (newPath.toLowerCase().endsWith(ext)) {
			newPath = newPath.substring(0, newPath.length() - ext.length() - 1);
		}
		return newPath;
	}

	/**
	 * Each known extension is stripped once, in this order, so "x.xls.gex" loses "gex" and then
	 * "xls", giving "x"; "x.xlsx" is untouched by the "xls" step and loses "xlsx".
	 */
	private String getRealName(String newPath) {
		newPath = getRealName(newPath, "gex");
		newPath = getRealName(newPath, "tsx");
		newPath = getRealName(newPath, "txt");
		newPath = getRealName(newPath, "xls");
		newPath = getRealName(newPath, "xlsx");
		return newPath;
	}

	/**
	 * Offers the current name without its extension as the default and remembers the chosen
	 * directory in GV.lastDirectory. Returns null when the dialog is cancelled or GM.canSaveAsFile
	 * rejects the path, and every caller treats null as "do nothing".
	 */
	private String getSaveAsFile(String fileExt) {
		String newPath = filePath;
		newPath = getRealName(newPath);
		File saveFile = GM.dialogSelectFile(fileExt, GV.lastDirectory,
				IdePrjxMessage.get().getMessage("public.saveas"), newPath, GV.appFrame);
		if (saveFile == null) return null;
		String sfile = saveFile.getAbsolutePath();
		GV.lastDirectory = saveFile.getParent();
		if (!GM.canSaveAsFile(sfile)) return null;
		return sfile;
	}

	/**
	 * Exports the grid as text: toTable flattens the visible rows, and FileObject writes them in
	 * the default charset with no export options.
	 */
	private boolean saveAsTxt() {
		if (!GMGex.isOutputEnabled()) return false;
		String sfile = getSaveAsFile("txt");
		if (sfile == null) return false;
		File f = new File(sfile);
		if (f.exists() && !f.canWrite()) {
			JOptionPane.showMessageDialog(GV.appFrame, IdePrjxMessage.get().getMessage("public.readonly", sfile));
			return false;
		}
		try {
			Table t = toTable();
			if (t == null) {
				return false;
			}
			FileObject fo = new FileObject(sfile, Env.getDefaultCharsetName());
			fo.exportSeries(t, null, null);
			JOptionPane.showMessageDialog(
					GV.appFrame,
					IdeGexMessage.get().getMessage("sheetgex.exportsucc", f.getAbsolutePath()));
			return true;
		} catch (Throwable e) {
			GM.showException(e);
		}
		return false;
	}

	/**
	 * The global code table map is passed to ExportHtml together with the cell set.
	 */
	private boolean saveAsHtml() {
		if (!GMGex.isOutputEnabled()) return false;
		String sfile = getSaveAsFile("html");
		if (sfile == null) return false;
		File f = new File(sfile);
		if (f.exists() && !f.canWrite()) {
			JOptionPane.showMessageDialog(GV.appFrame, IdePrjxMessage.get().getMessage("public.readonly", sfile));
			return false;
		}
		try {
			new ExportHtml(control.gex, GVGex.codeTableMap).save(sfile);
			JOptionPane.showMessageDialog(
					GV.appFrame,
					IdeGexMessage.get().getMessage("sheetgex.exportsucc", f.getAbsolutePath()));
			return true;
		} catch (Exception ex) {
			GM.showException(ex);
		}
		return false;
	}

	/**
	 * Transient, so it is left out of Java serialization. It is set only through setPassword and
	 * read only when exporting to Excel, where a non-empty value is handed to the exporter.
	 */
	private transient String password;

	/**
	 * Guarded by the Excel permission rather than the general output permission that the other
	 * exports check.
	 */
	private boolean saveAsExcel() {
		if (!GMGex.isExcelEnabled()) return false;
		String sfile = getSaveAsFile("xls,xlsx");
		if (sfile == null) return false;
		File f = new File(sfile);
		if (f.exists() && !f.canWrite()) {
			JOptionPane.showMessageDialog(GV.appFrame, IdePrjxMessage.get().getMessage("public.readonly", sfile));
			return false;
		}
		// An existing target is opened in read-write mode and closed at once, so a failure to open
		// it is shown here and the export stops before the exporter runs.
		if (f.exists()) {
			RandomAccessFile raf = null;
			try {
				try {
					raf = new RandomAccessFile(f, "rw");
				} catch (Exception e) {
					GM.showException(e);
					return false;
				}
			} finally {
				try {
					if (raf != null) raf.close();
				} catch (IOException ioe) {
				}
			}
		}
		try {
			saveAsExcel(password, sfile);
			JOptionPane.showMessageDialog(
					GV.appFrame,
					IdeGexMessage.get().getMessage("sheetgex.exportsucc", f.getAbsolutePath()));
			return true;
		} catch (Throwable e) {
			GM.showException(e);
		}
		return false;
	}

	/**
	 * The exporter class is loaded by reflection, chosen by a case-insensitive extension match;
	 * any other extension leaves exporter null and the method returns without writing. The
	 * reflective calls run in a fixed order: optional password, locale, control, export of the
	 * cell set, then saveTo.
	 */
	private void saveAsExcel(String password, String filePath) throws Exception {
		Object exporter = null;
		if (filePath.toLowerCase().endsWith("xls"))
			exporter =
					Class.forName("com.brirotec.ide.gex.excel.ExcelExport").newInstance();
		else if (filePath.toLowerCase().endsWith("xlsx"))
			exporter =
					Class.forName("com.brirotec.ide.gex.excel.ExcelXExport").newInstance();

		if (exporter == null)
			return;

		// A password is set only when StringUtils accepts it as a valid string; otherwise the
		// workbook is written without one.
		if (StringUtils.isValidString(password)) {
			AppUtil.invokeMethod(exporter, "setFilePassword", new Object[] { password });
		}
		AppUtil.invokeMethod(exporter, "setLocale", new Object[] { Locale.getDefault() });
		AppUtil.invokeMethod(exporter, "setControl", new Object[] { control });
		AppUtil.invokeMethod(exporter, "export", new Object[] { control.gex });
		AppUtil.invokeMethod(exporter, "saveTo", new Object[] { filePath });
	}

	/**
	 * The flattened table is wrapped in a TableCellSet and exported with option "b". Unlike the
	 * txt and html exports, this one also adds the file to the recent-file menu.
	 */
	private boolean saveAsTsx() {
		if (!GMGex.isOutputEnabled()) return false;
		String sfile = getSaveAsFile("tsx");
		if (sfile == null) return false;
		Table t = toTable();
		if (t == null) {
			return false;
		}
		TableCellSet tcs = new TableCellSet(t);
		File f = new File(sfile);
		if (f.exists() && !f.canWrite()) {
			JOptionPane.showMessageDialog(GV.appFrame, IdePrjxMessage.get().getMessage("public.readonly", sfile));
			return false;
		}
		try {
			FileObject fo = new FileObject(sfile, Env.getDefaultCharsetName());
			fo.exportSeries(tcs.getTable(), "b", null);
			JOptionPane.showMessageDialog(
					GV.appFrame,
					IdeGexMessage.get().getMessage("sheetgex.exportsucc", f.getAbsolutePath()));
			GV.appMenu.refreshRecentFile(sfile);
			return true;
		} catch (Throwable e) {
			GM.showException(e);
		}
		return false;
	}

	/**
	 * Builds one record per visible row, in row order, with column c stored at field c-1 using
	 * getValue(false). Hidden rows are skipped, so 5 rows with row 3 hidden give 4 records. The
	 * column names array is left with null entries.
	 */
	Table toTable() {
		CalcCellSet cellSet = control.gex;
		int rowCount = cellSet.getRowCount();
		int colCount = cellSet.getColCount();
		String[] names = new String[colCount];
		Table table = new Table(names, rowCount - 1);
		for (int r = 1; r <= rowCount; r++) {
			if (!control.isRowVisible(r)) { // 隐藏不参与导出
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
	 * Keeps every place that shows the path in step: the live window menu entry is swapped, the
	 * title and tool window are updated, and the main frame title is reset.
	 */
	public void changeFileName(String newName) {
		GV.appMenu.removeLiveMenu(filePath);
		GV.appMenu.addLiveMenu(newName);
		filePath = newName;
		this.setTitle(filePath);
		GV.toolWin.changeFileName(this, newName);
		((GEX) GV.appFrame).resetTitle();
	}

	public void refresh() {
		refresh(false);
	}

	/**
	 * Returns early when there is no editor, the frame is closed, or the current menu is not a
	 * MenuGex. It then first clears the selection if the grid has no rows or every row or every
	 * column is hidden, and only afterwards reads the display cell.
	 */
	private void refresh(boolean keyEvent) {
		if (gexEditor == null) return;
		if (isClosed()) return;
		if (!(GV.appMenu instanceof MenuGex)) return;
		if (control.gex.getRowCount() == 0) {
			gexEditor.clearSelection();
		} else {
			CellSetParser parser = new CellSetParser(control.gex);
			if (parser.allRowsHide(control) || parser.allColsHide()) {
				gexEditor.clearSelection();
			}
		}
		CalcNormalCell cell = gexEditor.getDisplayCell();
		CellSetParser parser = new CellSetParser(control.gex);
		MenuGex md = (MenuGex) GV.appMenu;
		// Every item is enabled first, so any item that the rules below do not touch ends up
		// enabled rather than keeping the state left by a previous refresh.
		md.setEnable(md.getMenuItems(), true); //先全部可用
		boolean isDataChanged = gexEditor.isDataChanged();
		// 菜单
		md.resetClearMenuText(gexEditor.getComponent().isGraphSelected());
		boolean isOutput = GMGex.isOutputEnabled();
		boolean isExcel = GMGex.isExcelEnabled();
		boolean isUI = GMGex.isAppearanceEnabled();
		boolean isPwd = GMGex.isPasswordEnabled();
		// Command 2011 needs both unsaved changes and output permission; the toolbar button with
		// the same code follows the same rule further down.
		md.setMenuEnabled((short) 2011, isDataChanged && isOutput);
		md.setMenuEnabled((short) 2013, isOutput);
		md.setMenuEnabled((short) 2015, isOutput);
		md.setMenuVisible((short) 2041, isPwd);
		boolean useUndo = ConfigOptions.bUseUndo;
		md.setMenuEnabled(GCGex.iREDO, useUndo && gexEditor.canRedo());
		md.setMenuEnabled(GCGex.iUNDO, useUndo && gexEditor.canUndo());
		boolean isCellSelected = (cell != null);
		// Row-scoped commands need select state 1 or 3 and column-scoped ones need 1 or 4, plus a
		// display cell. States 3 and 4 also drive the row and column property items further down.
		boolean isRowCellSelected = ((gexEditor.getSelectState() == 1 ||
				gexEditor.getSelectState() == 3) && cell != null);
		boolean isColCellSelected = ((gexEditor.getSelectState() == 1 ||
				gexEditor.getSelectState() == 4) && cell != null);
		// The selection counts as root when the first row of the first selected rectangle is
		// inside the grid and has row level 0.
		boolean isRootSelected = false;
		if (gexEditor.getSelectState() != 0) {
			int row = gexEditor.getSelectedRect().getBeginRow();
			if (row <= control.gex.getRowCount() && row > 0) {
				isRootSelected = control.gex.getRowLevel(row) == 0;
			}
		}
		// Showing bands only needs a selected record band. The other band commands also need the
		// band's start row to be above row 0 and to have a level greater than 0.
		boolean bandEnabled = false;
		boolean bandShowEnabled = false;
		Band band = gexEditor.getSelectedRecordBand();
		if (band != null) {
			bandShowEnabled = true;
			int row = band.getStartRow();
			if (row > 0 && control.gex.getRowLevel(row) > 0) {
				bandEnabled = true;
			}
		}
		// Sub-band insertion is turned off when DataCalc reports the source row as its own sub-end
		// row, e.g. source row 4 with getSubEndRow(4) == 4.
		boolean subBandEnabled = (band != null);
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
		// Adding a child is turned off when the source row has a sub-end row different from itself
		// but the current grid row is its own sub-end row in the cell set.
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
		md.setMenuEnabled(GCGex.iSELECT_HOMOCELL_ALL, isRowCellSelected);
		md.setMenuEnabled(GCGex.iSELECT_HOMOCELL_ABOVE, isRowCellSelected);
		md.setMenuEnabled(GCGex.iSELECT_HOMOCELL_BELOW, isRowCellSelected);

		md.setMenuEnabled(GCGex.iADD_CHILD, subSlaveEnabled);
		// Splitting needs a non-root row that starts its band. Within the source band, no other
		// row may share the source row's level: for a source band of rows 3-6 with source row 3 at
		// level 1, another level-1 row at 5 blocks the split.
		boolean canSplit = false;
		if (isRowCellSelected && !isRootSelected) {
			int row = cell.getRow();
			if (row == control.gex.getBand(row).getStartRow() && row > 0) {
				DataCalc dc = control.gex.getDataCalc();
				int sr = cell.getSourceRow();
				Band srcBand = dc.getBand(sr);
				canSplit = true;
				for (int i = srcBand.getStartRow(); i <= srcBand.getEndRow(); i++) {
					if (i != sr && dc.getRowLevel(i) == dc.getRowLevel(sr)) {
						canSplit = false;
						break;
					}
				}
			}
		}
		md.setMenuEnabled(GCGex.iSPLIT_MASTER, canSplit);
		md.setMenuEnabled(GCGex.iINSERT_SLAVE, isRowCellSelected);
		md.setMenuEnabled(GCGex.iADD_SLAVE, isRowCellSelected);

		md.setMenuEnabled(GCGex.iREMOVE_SLAVE, isRowCellSelected);
		md.setMenuEnabled(GCGex.iCLONE_SLAVE, isRowCellSelected);
		md.setMenuEnabled(GCGex.iSLAVE_UP, isRowCellSelected);
		md.setMenuEnabled(GCGex.iSLAVE_DOWN, isRowCellSelected);
		md.setMenuEnabled(GCGex.iMAIN_CELL, isCellSelected && !isRootSelected);
		md.setMenuEnabled(GCGex.iINDEPENDENT_CELL, isCellSelected && !isRootSelected);
		md.setMenuEnabled(GCGex.iPASTE_TO_INDEPENDENT, (cell != null && cell.isIndependentCell()));
		md.setMenuEnabled(GCGex.iINSERT_COL, isColCellSelected);
		md.setMenuEnabled(GCGex.iREMOVE_COL, isColCellSelected);
		md.setMenuEnabled(GCGex.iMOVE_COL_LEFT, (isColCellSelected && (cell.getCol() != 1)));
		md.setMenuEnabled(GCGex.iMOVE_COL_RIGHT,
				(isColCellSelected && (cell.getCol() != control.gex.getColCount())));
		md.setMenuEnabled(GCGex.iINSERT_CELL, isColCellSelected);
		md.setMenuEnabled(GCGex.iINSERT_RIGHT_CELL, isColCellSelected);
		md.setMenuEnabled(GCGex.iREMOVE_CELL, isColCellSelected);
		md.setMenuEnabled(GCGex.iREMOVE_LEFT_CELL, isColCellSelected);
		md.setMenuEnabled(GCGex.iMOVE_CELL_LEFT, isCellSelected);
		md.setMenuEnabled(GCGex.iMOVE_CELL_RIGHT, isCellSelected);

		// Moving a cell up or down needs a visible row somewhere in that direction; see
		// isMoveCellEnabled.
		md.setMenuEnabled(GCGex.iMOVE_CELL_UP, isCellSelected && isMoveCellEnabled(cell, true));
		md.setMenuEnabled(GCGex.iMOVE_CELL_DOWN, isCellSelected && isMoveCellEnabled(cell, false));

		md.setMenuEnabled(GCGex.iCUT, isCellSelected && isOutput);
		md.setMenuEnabled(GCGex.iCOPY, isCellSelected && isOutput);
		md.setMenuEnabled(GCGex.iINSERT_GRAPH, isUI);
		md.setMenuEnabled(GCGex.iGRAPH_TOTOP, control.isGraphSelected() && isUI);
		md.setMenuEnabled(GCGex.iGRAPH_TOBOTTOM, control.isGraphSelected() && isUI);
		md.setMenuEnabled(GCGex.iGRAPH_PROPERTY, control.isGraphSelected() && isUI);
		md.setMenuEnabled(GCGex.iCOPY_PEER, isCellSelected && !isRootSelected && isOutput);
		md.setMenuEnabled(GCGex.iPASTE, GMGex.canPaste() && isCellSelected);
		boolean canHomoPaste = GMGex.canPaste() && isCellSelected && !isRootSelected;
		md.setMenuEnabled(GCGex.iPASTE_PEER, canHomoPaste);
		md.setMenuEnabled(GCGex.iPASTE_CROSS, GMGex.canPaste() && isCellSelected && GV.cellSelection != null);
		md.setMenuEnabled(GCGex.iPASTE_CROSS_REVERSE, canHomoPaste && GV.cellSelection != null && GV.cellSelection.isReverseCrossCopy());
		md.setMenuEnabled(GCGex.iPASTE_BAND, canHomoPaste);
		md.setMenuEnabled(GCGex.iCLEAR_EXP, isCellSelected);
		md.setMenuEnabled(GCGex.iCLEAR_VALUE, isCellSelected || control.isGraphSelected());
		md.setMenuEnabled(GCGex.iCLEAR_HOMO_VALUE, isCellSelected);
		md.setMenuEnabled(GCGex.iCELL_PROPERTY, isCellSelected && isUI);
		md.setMenuEnabled((short) 2101, isCellSelected);
		md.setMenuEnabled(GCGex.iMERGE, isCellSelected);
		// The band header command stays enabled only if the band of every earlier row reaches down
		// to the cell's row. For a cell in row 3, a row-2 band ending at row 2 disables it; a cell
		// in row 1 has no earlier rows and keeps it enabled.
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
		md.setMenuEnabled(GCGex.iBAND_HEADER, headerEnabled);
		md.setMenuEnabled(GCGex.iINSERT_SUB_BAND, subBandEnabled);
		md.setMenuEnabled(GCGex.iINSERT_BAND, bandEnabled);
		md.setMenuEnabled(GCGex.iADD_BAND, bandEnabled);
		md.setMenuEnabled(GCGex.iCLONE_BAND, bandEnabled);
		md.setMenuEnabled(GCGex.iREMOVE_BAND, bandEnabled);
		md.setMenuEnabled(GCGex.iMERGE_BAND, bandEnabled);
		md.setMenuEnabled(GCGex.iDELETE_EMPTY_BAND, bandEnabled);
		md.setMenuEnabled(GCGex.iBAND_UP, bandEnabled && isAltMoveEnabled(cell, true));
		md.setMenuEnabled(GCGex.iBAND_DOWN, bandEnabled && isAltMoveEnabled(cell, false));
		md.setMenuEnabled(GCGex.iBAND_HIDE, bandEnabled);
		md.setMenuEnabled(GCGex.iBAND_VISIBLE, bandShowEnabled);
		md.setMenuEnabled(GCGex.iHOMOCELL_INSERT, (band != null && !isRootSelected));
		md.setMenuEnabled(GCGex.iHOMOCELL_DELETE, (band != null && !isRootSelected));
		md.setMenuEnabled(GCGex.iPASTE_HOMOCELL_PAGEUP, bandEnabled);
		md.setMenuEnabled(GCGex.iPASTE_HOMOCELL_PAGEDOWN, bandEnabled);
		md.setMenuEnabled(GCGex.iPASTE_HOMOCELL_UP, bandEnabled);
		md.setMenuEnabled(GCGex.iPASTE_HOMOCELL_DOWN, bandEnabled);
		md.setMenuEnabled(GCGex.iSET_PARENT, isRowCellSelected);
		boolean isOptEnabled = isCellSelected && !isRootSelected;
		md.setMenuEnabled(GCGex.iEXPAND, isOptEnabled);
		md.setMenuEnabled(GCGex.iLOCATE, isOptEnabled);
		md.setMenuEnabled(GCGex.iLOCATE_QUICK, isOptEnabled);
		md.setMenuEnabled(GCGex.iSELECT, isOptEnabled);
		md.setMenuEnabled(GCGex.iGROUP, isOptEnabled);
		md.setMenuEnabled(GCGex.iFILTER, isOptEnabled);
		md.setMenuEnabled(GCGex.iSORT, isOptEnabled);
		md.setMenuEnabled(GCGex.iSORT_ALIGN, isOptEnabled);
		md.setMenuEnabled(GCGex.iDISTINCT, isOptEnabled);
		md.setMenuEnabled(GCGex.iJOIN, isOptEnabled);
		md.setMenuEnabled(GCGex.iUNION, isOptEnabled);
		md.setMenuEnabled(GCGex.iMERGE_CELLSET, isCellSelected);
		md.setMenuEnabled(GCGex.iPASTE_ROOT, isCellSelected);
		// When there is a selection and a display cell, the table property panel receives the
		// current values and expressions. propExps is a deep clone of the expressions with key 123
		// set to the cell's editing text.
		IByteMap propExps = null;
		if (gexEditor != null && gexEditor.getSelectState() != 0) {
			if (cell != null) {
				IByteMap exps = gexEditor.getProperty(true);
				propExps = (IByteMap) exps.deepClone();
				propExps.put((byte) 123, parser.getEditingText2(
						cell.getRow(), cell.getCol()));
				IByteMap values = gexEditor.getProperty(false);
				((EditControl) gexEditor.getComponent()).reloadEditorText();
				GVGex.tableProperty.refresh(values, exps);
			}
			GVGex.appTool.refresh(control, cell);
		}
		GVGex.appTool.setBarEnabled(isCellSelected);
		GVGex.appTool.setButtonEnabled((short) 2011, isDataChanged && isOutput);
		GVGex.appTool.setButtonEnabled(GCGex.iUNDO, gexEditor.canUndo());
		GVGex.appTool.setButtonEnabled(GCGex.iREDO, gexEditor.canRedo());

		// 选中区域统计
		boolean toolBarProp = isCellSelected;
		// Collects the values of selected cells that lie inside the grid and in a visible row and
		// column, and hands them to the statistics panel together with this sheet's context. With
		// no selection the panel is reset instead.
		if (gexEditor.getSelectState() != 0 && gexEditor != null) {
			Vector cells = ControlUtils.listSelectedCells(gexEditor.getSelectedRects());
			Sequence seq = new Sequence();
			for (int i = 0; i < cells.size(); i++) {
				CellLocation cp = (CellLocation) cells.get(i);
				if (cp.getRow() <= 0 || cp.getRow() > control.gex.getRowCount()) {
					continue;
				}
				if (!control.isRowVisible(cp.getRow())) {
					continue;
				}
				if (!parser.isColVisible(cp.getCol())) {
					continue;
				}
				CalcNormalCell nc = control.gex.getCalcCell(cp.getRow(), cp.getCol());
				Object val = nc.getValue(false);
				seq.add(val);
			}
			GVGex.panelGexStat.refresh(seq, control.gex, gexCtx);
		} else {
			GVGex.panelGexStat.refresh();
		}

		// 整行或整列
		boolean colProp = gexEditor.getSelectState() == 4; // 默认
		boolean allHide = true;
		boolean rowColProp, rowProp;
		// If all rows are hidden, the row items are shown and the column items hidden; if all
		// columns are hidden, the column items are shown. In both cases allHide stays true, so the
		// shown items are still disabled below. Otherwise select state 3 shows the row items and 4
		// the column items.
		if (parser.allRowsHide(control)) {
			rowProp = rowColProp = true;
			colProp = false;
		} else if (parser.allColsHide()) {
			rowProp = false;
			rowColProp = true;
			colProp = true;
		} else {
			allHide = false;
			rowColProp = gexEditor.getSelectState() == 3
					|| gexEditor.getSelectState() == 4;
			rowProp = gexEditor.getSelectState() == 3 ? true
					: false;
			colProp = gexEditor.getSelectState() == 4 ?
					true : false;
		}
		md.setMenuRowColEnabled(rowColProp);
		md.setMenuVisible(GCGex.iROW_PROPERTY, rowProp);
		md.setMenuVisible(GCGex.iROW_ADJUST, rowProp);
		md.setMenuVisible(GCGex.iROW_HIDE, rowProp);
		md.setMenuVisible(GCGex.iROW_VISIBLE, rowProp);
		md.setMenuVisible(GCGex.iCOL_PROPERTY, colProp);
		md.setMenuVisible(GCGex.iCOL_ADJUST, colProp);
		md.setMenuVisible(GCGex.iCOL_HIDE, colProp);
		md.setMenuVisible(GCGex.iCOL_VISIBLE, colProp);

		md.setMenuEnabled(GCGex.iROW_PROPERTY, allHide ? false : rowProp);
		md.setMenuEnabled(GCGex.iROW_ADJUST, allHide ? false : rowProp);
		md.setMenuEnabled(GCGex.iROW_HIDE, allHide ? false : rowProp);
		md.setMenuEnabled(GCGex.iCOL_PROPERTY, allHide ? false : colProp);
		md.setMenuEnabled(GCGex.iCOL_ADJUST, allHide ? false : colProp);
		md.setMenuEnabled(GCGex.iCOL_HIDE, allHide ? false : colProp);

		if (allHide) { // 全部隐藏时禁止打印和导出
			md.setMenuEnabled(GCGex.iFILE_PRINT, false);
			md.setMenuEnabled(GCGex.iEXPORT_TXT, false);
			md.setMenuEnabled(GCGex.iEXPORT_EXCEL, false);
		}

		// The property toolbar receives a new map holding only the display cell's editing text
		// under key 123, or null when there is no display cell.
		if (cell != null) {
			propExps = new ByteMap();
			propExps.put((byte) 123, parser.getEditingText2(
					cell.getRow(), cell.getCol()));
		}

		GVGex.toolBarProperty.refresh(gexEditor.getSelectState(), propExps);
		GVGex.toolBarProperty.setEnabled(toolBarProp);
		// Privilege 3 switches off every item and then re-enables copying, homocell selection,
		// export, print and command 130, with Excel export following its own permission.
		// Privileges 2 and 1 each disable a smaller set of groups.
		md.resetPasswordMenu(control.gex.getCurrentPrivilege() == 0);
		if (control != null) {
			int allow = control.gex.getCurrentPrivilege();
			if (allow == 3) { // 只读权限
				md.setEnable(md.getMenuItems(), false);
				GVGex.appTool.setBarEnabled(false);
				GVGex.tableProperty.refresh(null, null);
				GVGex.panelGexStat.setStatEnabled(false);
				md.setEnable(new short[] { GCGex.iEXPORT_EXCEL },
						isExcel);
				md.setEnable(new short[] { 130,
						GCGex.iEXPORT_TXT, GCGex.iEXPORT_TSX,
						GCGex.iFILE_PRINTSETUP, GCGex.iFILE_PRINT }, true);
				md.setEnable(new short[] { GCGex.iSELECT_HOMOCELL_ALL, GCGex.iSELECT_HOMOCELL_ABOVE,
						GCGex.iSELECT_HOMOCELL_BELOW, GCGex.iCOPY, GCGex.iCOPY_PEER }, true);
			} else if (allow == 2) {
				md.setEnable(new short[] { GCGex.iPASTE_BAND, GCGex.iMERGE },
						false);
				md.setEnable(md.getDataMenuItems(), false);
				md.setEnable(md.getSturctMenuItems(), false);
				md.setEnable(md.getOptMenuItems(), false);
			} else if (allow == 1) {
				md.setEnable(new short[] { GCGex.iMERGE }, false);
				md.setEnable(md.getSturctMenuItems(), false);
				md.setEnable(md.getOptMenuItems(), false);
			}
		}
		// 不允许使用IDE时禁用相关功能
		if (!GMGex.isIdeEnabled()) {
			gexEditor.setDataChanged(false);
			if (md != null) {
				md.setMenuEnabled(md.getMenuItems(), false);
				md.setMenuEnabled(new short[] { 25,
						GCGex.iEXPORT_EXCEL,
						GCGex.iEXPORT_HTML, GCGex.iEXPORT_TSX,
						GCGex.iEXPORT_TXT, 2015,
						130, 2041,
						GCGex.iLOCAL_CONST, GCGex.iLOCAL_LIST,
						GCGex.iGLOBAL_LIST }, false);
			}
			GVGex.toolBarProperty.setEnabled(false);
			GVGex.appTool.setBarEnabled(false);
			GVGex.tableProperty.refresh(null, null);
			GVGex.panelGexStat.setStatEnabled(false);
		}
	}

	/**
	 * Scans from the neighbouring row toward the edge for any visible row. A cell in row 5 with
	 * rows 4 and 3 hidden and row 2 visible can move up; a cell in row 1, or in the last row when
	 * moving down, cannot.
	 */
	private boolean isMoveCellEnabled(CalcNormalCell cell, boolean isUp) {
		if (isUp) {
			int beginRow = cell.getRow();
			if (beginRow <= 1) {
				return false;
			}
			int preRow = beginRow - 1;
			while (true) {
				if (control.isRowVisible(preRow)) {
					return true;
				} else {
					preRow--;
					if (preRow < 1) {
						return false;
					}
				}
			}
		} else {
			int endRow = cell.getRow();
			if (endRow == control.gex.getRowCount()) {
				return false;
			}
			int nextRow = endRow + 1;
			while (true) {
				if (control.isRowVisible(nextRow)) {
					return true;
				} else {
					nextRow++;
					if (nextRow > control.gex.getRowCount()) {
						return false;
					}
				}
			}
		}
	}

	/**
	 * Decides whether the band command can move up or down. If the adjacent row is hidden, or on
	 * the upward side sits at least one level shallower than the cell's row, the scan skips that
	 * row and switches to a mode where a row at the parent row's level also counts as a stop.
	 * Otherwise only a visible row with the same source row counts. Moving down returns true at
	 * once when the parent row's level equals the next row's level. Running off the grid returns
	 * false.
	 */
	private boolean isAltMoveEnabled(CalcNormalCell cell, boolean isUp) {
		CellSetParser parser = new CellSetParser(control.gex);
		if (isUp) {
			int beginRow = cell.getRow();
			if (beginRow <= 1) {
				return false;
			}
			int preRow = beginRow - 1;
			boolean isMove = true;
			int parentRow = parser.getParentRow(beginRow);
			if (!control.isRowVisible(preRow) || (control.gex.getCalcRowCell(beginRow).getLevel() >= control.gex.getCalcRowCell(preRow)
					.getLevel() + 1)) {
				if (preRow > 1) {
					isMove = false;
					preRow--;
				} else {
					return false;
				}
			}
			while (true) {
				if ((control.isRowVisible(preRow) && (control.gex.getCalcRowCell(beginRow).getSourceRow() == control.gex.getCalcRowCell(preRow)
						.getSourceRow()))
						|| ((!isMove) && preRow >= 1 && control.gex.getCalcRowCell(preRow) != null && control.gex.getCalcRowCell(
								preRow).getLevel() == control.gex.getCalcRowCell(
								parentRow).getLevel())) {
					if (preRow >= 1) {
						return true;
					} else {
						return false;
					}
				} else {
					preRow--;
					if (preRow < 1) {
						return false;
					}
				}
			}
		} else {
			int endRow = cell.getRow();
			if (endRow == control.gex.getRowCount()) {
				return false;
			}
			int nextRow = endRow + 1;
			boolean isMove = true;
			int parentRow = parser.getParentRow(endRow);
			if (!control.isRowVisible(nextRow) || (control.gex.getCalcRowCell(endRow).getLevel() > control.gex.getCalcRowCell(nextRow)
					.getLevel())) {
				if (control.gex.getCalcRowCell(parentRow).getLevel() == control.gex.getCalcRowCell(nextRow)
						.getLevel()) {
					return true;
				} else {
					isMove = false;
					nextRow++;
				}
			}
			while (true) {
				if ((control.isRowVisible(nextRow) && (control.gex.getCalcRowCell(endRow).getSourceRow() == control.gex.getCalcRowCell(
						nextRow).getSourceRow()))
						|| ((!isMove) && nextRow <= control.gex.getRowCount() && control.gex.getCalcRowCell(nextRow) != null && control.gex.getCalcRowCell(
								nextRow).getLevel() == control.gex.getCalcRowCell(
								parentRow).getLevel())) {
					if (nextRow > control.gex.getRowCount()) {
						return false;
					} else {
						return true;
					}
				} else {
					nextRow++;
					if (nextRow > control.gex.getRowCount()) {
						return false;
					}
				}
			}
		}
	}

	/**
	 * The returned Context is replaced on every resetEnv or recalculation, so callers should fetch
	 * it again instead of keeping it.
	 */
	public Context getContext() {
		return gexCtx;
	}

	public String getSheetTitle() {
		return getFileName();
	}

	/**
	 * Changes only the stored path and the title. Unlike changeFileName, it leaves the live menu,
	 * the tool window and the frame title alone.
	 */
	public void setSheetTitle(String filePath) {
		this.filePath = filePath;
		this.setTitle(filePath);
		repaint();
	}

	public String getFileName() {
		return filePath;
	}

	private void resetParentContext() {
		Context pCtx = GMGex.prepareParentContext();
		gexCtx.setParent(pCtx);
	}

	/**
	 * Order matters: the new context goes to the editor, then gets its parent, then is attached to
	 * the cell set. Only then are the cell set's parameters copied into it and the calculation
	 * prepared, which needs the context already set.
	 */
	public void resetEnv() {
		gexCtx = new Context();
		gexEditor.setContext(gexCtx); // 设置上下文
		resetParentContext(); // 设置父上下文
		control.gex.setContext(gexCtx);
		control.gex.getDataCalc().setParamToContext();
		control.gex.getDataCalc().prepareCalculate();
		if (isShowing()) {
			repaint();
		}
	}

	/**
	 * Queues the recalculation on the event thread. The catch covers only the scheduling, not
	 * errors raised by calc itself, which calc reports on its own.
	 */
	public void calculate() {
		try {
			SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							calc();
						}
					});
		} catch (Exception e) { // 吃掉异常
			Logger.debug(e);
		}
	}

	/**
	 * Does nothing when the IDE is disabled or the cell editor refuses to submit (-2). The
	 * environment is rebuilt before each calculation and the sheet is marked changed afterwards.
	 * The wait cursor is reset in finally, so it is cleared even when calculation throws.
	 */
	private void calc() {
		try {
			if (!GMGex.isIdeEnabled()) return;
			if (control.contentView.submitEditor() == -2) return;
			setWaitCursor(true);
			resetEnv();
			control.gex.calculate();
			setChanged(true);
			refresh();
		} catch (Exception x) {
			GM.showException(x);
		} finally {
			setWaitCursor(false);
		}
	}

	/**
	 * Does nothing until the control is inside a top-level window. The wait cursor is set on both
	 * that window and this frame, and both are reset to null afterwards.
	 */
	private void setWaitCursor(boolean wait) {
		if (control.getTopLevelAncestor() == null) return;
		if (wait) {
			control.getTopLevelAncestor().setCursor(
					Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		} else {
			control.getTopLevelAncestor().setCursor(null);
			setCursor(null);
		}
	}

	/**
	 * Asks to save only when there are changes and output is allowed; otherwise changes are
	 * dropped silently. Cancel, closing the dialog (default branch) or a failed save keep the
	 * sheet open by returning false. On success the work scope is released and the window size is
	 * recorded before dispose.
	 */
	public boolean close() {
		if (!((EditControl) gexEditor.getComponent()).acceptText()) return false;
		boolean isChanged = gexEditor.isDataChanged();
		if (isChanged && GMGex.isOutputEnabled()) {
			String t1 = IdePrjxMessage.get().getMessage("public.querysave",
					IdePrjxMessage.get().getMessage("public.file"), this.filePath);
			String t2 = IdePrjxMessage.get().getMessage("public.save");
			int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2,
					JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.CANCEL_OPTION:
				return false;
			case JOptionPane.NO_OPTION:
				break;
			case JOptionPane.YES_OPTION:
				if (!save()) {
					return false;
				}
				break;
			default:
				return false;
			}
		}
		WorkScopeStruct.removeWorkScope(control.gex);
		GM.setWindowDimension(this);
		this.dispose();
		return true;
	}

	/**
	 * The pending command sender is cleared on every selection change before the menus are
	 * refreshed.
	 */
	public void selectStateChanged(byte newState, boolean keyEvent) {
		GVGex.cmdSender = null; // 清空命令发送对象
		refresh(keyEvent);
	}

	/**
	 * The popup depends on the current select state; a null menu shows nothing, and errors are
	 * only logged.
	 */
	public void rightClicked(Component invoker, int x, int y) {
		try {
			JPopupMenu pm = popup.getGexPop(gexEditor.getSelectState());
			if (pm != null) {
				pm.show(invoker, x, y);
			}
		} catch (Exception ex) {
			Logger.debug(ex);
		}
	}

	/**
	 * Runs after the editor executes a command: it reselects areas, refreshes the menus and
	 * revalidates the content and header panels. If the size check fails, the command just
	 * executed is undone.
	 */
	public void commandExcuted() {
		try {
			SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							gexEditor.selectAreas();
							refresh();
							control.getContentPanel().revalidate();
							control.getRowHeaderPanel().revalidate();
							control.getColHeaderPanel().revalidate();
							control.repaint();
							if (!checkMaxSize()) { // 太大就撤销
								gexEditor.undo();
							}
						}
					});
		} catch (Exception e) { // 吃掉异常
			Logger.debug(e);
		}
	}

	/**
	 * Gate used after opening a loaded sheet and after each command; false would close the new
	 * sheet or undo the last command.
	 */
	private boolean checkMaxSize() {
		return true;
	}

	/**
	 * Routes menu and toolbar command codes to the editor, dialogs or export methods; codes not
	 * listed fall to default and are ignored.
	 */
	public void executeCmd(short cmd) {
		switch (cmd) {
		case 110:
			new DialogOptions().setVisible(true);
			break;
		// The property dialog is editable only with privilege 0. Accepting replaces the custom
		// property map and marks the sheet changed.
		case 130: {
			CalcCellSet pcs = gexEditor.getComponent().getCellSet();
			DialogCellSetProperties dcsp = new DialogCellSetProperties(
					control.gex.getCurrentPrivilege() == 0);
			dcsp.setPropertyMap(pcs.getCustomPropMap());
			dcsp.setVisible(true);
			if (dcsp.getOption() == JOptionPane.OK_OPTION) {
				pcs.setCustomPropMap(dcsp.getPropertyMap());
				gexEditor.setDataChanged(true);
			}
			break;
		}
		// With privilege 0 the password dialog sets new passwords; any other privilege prompts for
		// a password to unlock access instead.
		case 2041:
			if (control.gex.getCurrentPrivilege() == 0) { // 重置密码
				dialogPassword();
			} else {
				dialogInputPassword();
			}
			break;
		case 2101:
			gexEditor.setTip();
			break;
		case GCGex.iDUPLICATE:
			duplicate();
			break;
		case GCGex.iEXPORT_TXT:
			saveAsTxt();
			break;
		case GCGex.iEXPORT_EXCEL:
			saveAsExcel();
			break;
		case GCGex.iEXPORT_TSX:
			saveAsTsx();
			break;
		case GCGex.iEXPORT_HTML:
			saveAsHtml();
			break;
		case GCGex.iFILE_PRINTSETUP:
			dialogPrintSetup();
			break;
		case GCGex.iFILE_PRINT:
			dialogPrint();
			break;
		case GCGex.iGEX_IMPORT_TXT_TITLE:
			GMGex.importTxt2Gex(true);
			break;
		case GCGex.iGEX_IMPORT_TXT:
			GMGex.importTxt2Gex(false);
			break;
		case GCGex.iGEX_IMPORT_EXCEL_TITLE:
			GMGex.importXls2Gex(true);
			break;
		case GCGex.iGEX_IMPORT_EXCEL:
			GMGex.importXls2Gex(false);
			break;
		case GCGex.iGEX_IMPORT_DBTABLE:
			GMGex.importDBTable2Gex();
			break;
		case GCGex.iGEX_IMPORT_DATALOGIC:
			GMGex.importDataLogic2Gex();
			break;
		case GCGex.iGEX_IMPORT_TSX:
			GMGex.importTsx2Gex();
			break;
		case GCGex.iGEX_IMPORT_CSV_TITLE:
			GMGex.importCsv2Gex(true);
			break;
		case GCGex.iGEX_IMPORT_CSV:
			GMGex.importCsv2Gex(false);
			break;
		case GCGex.iGEX_IMPORT_BIG_TXT:
			GMGex.importBigTxt();
			break;
		case GCGex.iUNDO:
			gexEditor.undo();
			break;
		case GCGex.iREDO:
			gexEditor.redo();
			break;
		case GCGex.iSELECT_HOMOCELL_ALL:
			gexEditor.selectHomocell((short) 2);
			break;
		case GCGex.iSELECT_HOMOCELL_ABOVE:
			gexEditor.selectHomocell((short) 0);
			break;
		case GCGex.iSELECT_HOMOCELL_BELOW:
			gexEditor.selectHomocell((short) 1);
			break;
		case GCGex.iCUT:
			gexEditor.cut();
			break;
		case GCGex.iCOPY:
			gexEditor.copy();
			break;
		case GCGex.iCOPY_PEER:
			gexEditor.copyHomocell();
			break;
		case GCGex.iPASTE:
			gexEditor.paste();
			break;
		case GCGex.iPASTE_PEER:
			gexEditor.homocellPaste();
			break;
		case GCGex.iPASTE_BAND:
			gexEditor.pasteBand();
			break;
		case GCGex.iPASTE_CROSS:
			gexEditor.crossPaste();
			break;
		case GCGex.iPASTE_CROSS_REVERSE:
			gexEditor.reverseCrossPaste();
			break;
		case GCGex.iCLEAR_VALUE:
			gexEditor.clear(GexEditor.CLEAR_VAL);
			break;
		case GCGex.iROW_PROPERTY:
			gexEditor.rowProperty();
			break;
		case GCGex.iROW_ADJUST:
			gexEditor.autosizeRow();
			break;
		case GCGex.iROW_HIDE:
			gexEditor.setRowVisible(false);
			break;
		case GCGex.iROW_VISIBLE:
			gexEditor.setRowVisible(true);
			break;
		case GCGex.iCOL_PROPERTY:
			gexEditor.colProperty();
			break;
		case GCGex.iCOL_ADJUST:
			gexEditor.autosizeCol();
			break;
		case GCGex.iCOL_HIDE:
			gexEditor.setColumnVisible(false);
			break;
		case GCGex.iCOL_VISIBLE:
			gexEditor.setColumnVisible(true);
			break;
		case GCGex.iMERGE:
			merge();
			break;
		case GCGex.iCELL_PROPERTY:
			gexEditor.cellProperty();
			break;
		case GCGex.iCLEAR_EXP:
			gexEditor.clear(GexEditor.CLEAR_EXP);
			break;
		case GCGex.iCLEAR_HOMO_VALUE:
			gexEditor.clearHomocellValue();
			break;
		case GCGex.iSEARCH:
			gexEditor.dialogSearch(false);
			break;
		case GCGex.iREPLACE:
			gexEditor.dialogSearch(true);
			break;
		case GCGex.iADD_CHILD:
			gexEditor.appendSub();
			break;
		case GCGex.iSPLIT_MASTER:
			gexEditor.dismantleMaster();
			break;
		case GCGex.iINSERT_SLAVE:
			gexEditor.insertSlave();
			break;
		case GCGex.iADD_SLAVE:
			gexEditor.addSlave();
			break;
		case GCGex.iREMOVE_SLAVE:
			gexEditor.removeSlave();
			break;
		case GCGex.iCLONE_SLAVE:
			gexEditor.dupSlave();
			break;
		case GCGex.iSLAVE_UP:
			gexEditor.slaveExchange(true);
			break;
		case GCGex.iSLAVE_DOWN:
			gexEditor.slaveExchange(false);
			break;
		case GCGex.iMAIN_CELL:
			gexEditor.setMasterCell();
			break;
		case GCGex.iINDEPENDENT_CELL:
			gexEditor.setIndependentCell();
			break;
		case GCGex.iINSERT_COL:
			gexEditor.insertCol();
			break;
		case GCGex.iADD_COL:
			gexEditor.appendCol();
			break;
		case GCGex.iREMOVE_COL:
			gexEditor.removeCol();
			break;
		case GCGex.iMOVE_COL_LEFT:
			gexEditor.moveCol(true);
			break;
		case GCGex.iMOVE_COL_RIGHT:
			gexEditor.moveCol(false);
			break;
		case GCGex.iINSERT_CELL:
			gexEditor.insertCell();
			break;
		case GCGex.iINSERT_RIGHT_CELL:
			gexEditor.insertRightCell();
			break;
		case GCGex.iREMOVE_CELL:
			gexEditor.removeCell();
			break;
		case GCGex.iREMOVE_LEFT_CELL:
			gexEditor.removeLeftCell();
			break;
		case GCGex.iMOVE_CELL_LEFT:
			gexEditor.moveCell((byte) 0);
			break;
		case GCGex.iMOVE_CELL_RIGHT:
			gexEditor.moveCell((byte) 1);
			break;
		case GCGex.iMOVE_CELL_UP:
			gexEditor.moveCell((byte) 2);
			break;
		case GCGex.iMOVE_CELL_DOWN:
			gexEditor.moveCell((byte) 3);
			break;
		case GCGex.iBAND_HEADER:
			gexEditor.fixHeader();
			break;
		case GCGex.iINSERT_SUB_BAND:
			gexEditor.addSubBand();
			break;
		case GCGex.iINSERT_BAND:
			gexEditor.insertBand();
			break;
		case GCGex.iADD_BAND:
			gexEditor.appendBand();
			break;
		case GCGex.iCLONE_BAND:
			gexEditor.dupBand();
			break;
		case GCGex.iREMOVE_BAND:
			gexEditor.removeBand();
			break;
		case GCGex.iMERGE_BAND:
			gexEditor.mergeBand();
			break;
		case GCGex.iBAND_UP:
			gexEditor.exchangeBand(true);
			break;
		case GCGex.iBAND_DOWN:
			gexEditor.exchangeBand(false);
			break;
		case GCGex.iBAND_HIDE:
			gexEditor.bandVisible(false);
			break;
		case GCGex.iBAND_VISIBLE:
			gexEditor.bandVisible(true);
			break;
		case GCGex.iHOMOCELL_INSERT:
			gexEditor.homocellMove(true);
			break;
		case GCGex.iHOMOCELL_DELETE:
			gexEditor.homocellMove(false);
			break;
		case GCGex.iPASTE_HOMOCELL_PAGEUP:
			gexEditor.copyToHomocell(true);
			break;
		case GCGex.iPASTE_HOMOCELL_PAGEDOWN:
			gexEditor.copyToHomocell(false);
			break;
		case GCGex.iPASTE_TO_INDEPENDENT:
			gexEditor.pasteToIndependent();
			break;
		case GCGex.iPASTE_HOMOCELL_UP:
			gexEditor.copyHomocellUp();
			break;
		case GCGex.iPASTE_HOMOCELL_DOWN:
			gexEditor.copyHomocellDown();
			break;
		case GCGex.iRECALC:
			calculate();
			break;
		case GCGex.iPASTE_ROOT:
			gexEditor.annexCellSet();
			break;
		case GCGex.iINSERT_GRAPH:
			gexEditor.insertGraph();
			break;
		case GCGex.iGRAPH_TOTOP:
		// Both graph-order commands are wrapped in one AtomicGex targeting the active graph and
		// run through gexEditor.executeCmd, like other edits.
		case GCGex.iGRAPH_TOBOTTOM: {
			AtomicGex ar = new AtomicGex(control);
			if (cmd == GCGex.iGRAPH_TOTOP) {
				ar.setType(AtomicGex.GRAPH_TOTOP);
			} else {
				ar.setType(AtomicGex.GRAPH_TOBOTTOM);
			}
			ar.setValue(control.getActiveGraph());
			gexEditor.executeCmd(ar);
			break;
		}
		case GCGex.iGRAPH_PROPERTY:
			gexEditor.dialogEditGraph();
			break;
		case GCGex.iDELETE_EMPTY_BAND:
			gexEditor.deleteEmptyBand();
			break;
		case GCGex.iSET_PARENT:
			gexEditor.setWorkScope();
			break;
		case GCGex.iEXPAND:
			gexEditor.expand();
			break;
		case GCGex.iFILTER:
			gexEditor.filter();
			break;
		case GCGex.iDISTINCT:
			gexEditor.distinct();
			break;
		case GCGex.iSORT:
			gexEditor.sort();
			break;
		case GCGex.iSORT_ALIGN:
			gexEditor.align();
			break;
		case GCGex.iGROUP:
			gexEditor.group();
			break;
		case GCGex.iJOIN:
			gexEditor.join();
			break;
		case GCGex.iUNION:
			gexEditor.union();
			break;
		case GCGex.iLOCATE:
			gexEditor.locate();
			break;
		case GCGex.iLOCATE_QUICK:
			gexEditor.quickLocate();
			break;
		case GCGex.iSELECT:
			gexEditor.select();
			break;
		case GCGex.iMERGE_CELLSET:
			gexEditor.mergeCellSet();
			break;
		// Names of the global parameters are passed as used names to the constant editor. Accepted
		// constants are applied through an AtomicGex, then the environment is rebuilt and the grid
		// recalculated so the new values reach the context.
		case GCGex.iLOCAL_CONST: {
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
				AtomicGex ar = new AtomicGex(control);
				ar.setType(AtomicGex.SET_CONST);
				ar.setValue(dce.getParamList());
				gexEditor.executeCmd(ar);
				resetEnv();
				calculate();
			}
			break;
		}
		case GCGex.iLOCAL_LIST:
			dialogCodeTable();
			break;
		case GCGex.iZOOM:
			dialogZoom();
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the password used for later Excel exports; it is never written into the cell set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Works directly on the cell set. A cancelled dialog leaves the menus and the data-changed
	 * flag untouched.
	 */
	public void dialogPassword() {
		DialogPassword dp = new DialogPassword();
		dp.setCellSet(control.gex);
		dp.setVisible(true);
		if (dp.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		refresh();
		setChanged(true); // 密码修改也标记数据修改
	}

	/**
	 * With select state 2 the whole cell set is deep-cloned together with its work scope;
	 * otherwise the editor builds a copy from its selection. Marking the new sheet changed is
	 * queued until after it has opened, so an unsaved copy prompts before closing.
	 */
	private boolean duplicate() {
		String newName = GMGex.getNewName();
		CalcCellSet cellSet = control.getCellSet();
		CalcCellSet dupCs;
		if (gexEditor.getSelectState() == 2) { // 全选时复制整个网格并保留工作域
			dupCs = (CalcCellSet) cellSet.deepClone();
			WorkScopeStruct.cloneWorkScope(cellSet, dupCs);
		} else {
			dupCs = gexEditor.duplicateCellSet();
		}
		SheetGex sheet = (SheetGex) ((GEX) GV.appFrame).openSheet(newName, dupCs, false);
		SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						sheet.setChanged(true);
					}
				});
		return true;
	}

	/**
	 * Builds one PageBuilder for the preview frame and a second one installed as the cell set's
	 * pager. The recalculation is queued after the pager is set, and then the page break lines are
	 * shown. Any failure is shown to the user.
	 */
	public void dialogPrint() {

		try {
			if (ConfigOptions.bAutoCalc) calc();
			PrintSetup printSetup = control.gex.getPrintSetup();
			PageBuilder pbc = new PageBuilder(control, printSetup, null);
			PrintFrame frame = new PrintFrame(pbc);
			frame.show();
			control.gex.setPager(new PageBuilder(control, printSetup, null));
			calculate();// after new Pager
			control.contentView.showPagerLine();
		} catch (Throwable ex) {
			GM.showException(ex);
		}

	}

	/**
	 * Derives the current layout from the row and column types before opening the dialog. Example:
	 * rows 1-3 at level 0 with types 1, 1, 0 and row 4 at level 1 give maxHeadRow 3 and headRow 2.
	 * Footer rows count type-2 rows among trailing level-0 rows; header and footer columns count
	 * leading type-5 and trailing type-6 columns.
	 */
	public void dialogPrintSetup() {
		// 计算
		CalcCellSet ccs = control.gex;
		int rowCount = ccs.getRowCount();
		int colCount = ccs.getColCount();
		int headRow = 0, maxHeadRow = 0;
		for (int r = 1; r <= rowCount; r++) {
			CalcRowCell rc = ccs.getCalcRowCell(r);
			if (rc.getLevel() != 0) {
				break;
			}
			maxHeadRow++;
			if (rc.getType() == 1) {
				headRow = r;
			}
		}

		int footRow = 0, maxFootRow = 0;
		for (int r = rowCount; r >= 1; r--) {
			CalcRowCell rc = ccs.getCalcRowCell(r);
			if (rc.getLevel() != 0) {
				break;
			}
			maxFootRow++;
			if (rc.getType() == 2) {
				footRow++;
			}
		}

		int headCol = 0, maxHeadCol = colCount;
		for (int c = 1; c <= colCount; c++) {
			CalcColCell cc = (CalcColCell) ccs.getColCell(c);
			if (cc.getType() != 5) {
				break;
			}
			headCol++;
		}

		int footCol = 0, maxFootCol = colCount;
		for (int c = colCount; c >= 1; c--) {
			CalcColCell cc = (CalcColCell) ccs.getColCell(c);
			if (cc.getType() != 6) {
				break;
			}
			footCol++;
		}

		PrintSetup printSetup = ccs.getPrintSetup();
		DialogPrintSetup dps = new DialogPrintSetup();
		dps.setPrintSetup(printSetup);
		dps.setProperty(headRow, footRow, headCol, footCol, maxHeadRow, maxFootRow, maxHeadCol, maxFootCol);
		dps.setVisible(true);
		// After OK every row and column type is rewritten from the dialog counts: with 10 rows and
		// footRow 2, rows 9 and 10 get type 2. All changes go to the editor as one command batch.
		if (dps.getOption() == JOptionPane.OK_OPTION) {
			ccs.setPrintSetup(dps.getPrintSetup());
			ccs.setPager(new PageBuilder(control, ccs.getPrintSetup(), null));
			// 行列属性
			headRow = dps.getHeadRow();
			footRow = dps.getFootRow();
			headCol = dps.getHeadCol();
			footCol = dps.getFootCol();
			Vector cmds = new Vector();
			for (int r = 1; r <= rowCount; r++) {
				CalcRowCell rc = ccs.getCalcRowCell(r);
				AtomicCell cmd = new AtomicCell(control, rc);
				cmd.setProperty((byte) 3);
				if (r <= headRow) {
					cmd.setValue(new Byte((byte) 1));
				} else if (r >= rowCount - footRow + 1) {
					cmd.setValue(new Byte((byte) 2));
				} else {
					cmd.setValue(new Byte((byte) 0));
				}
				cmds.add(cmd);
			}
			for (int c = 1; c <= colCount; c++) {
				CalcColCell cc = (CalcColCell) ccs.getColCell(c);
				AtomicCell cmd = new AtomicCell(control, cc);
				cmd.setProperty((byte) 12);
				if (c <= headCol) {
					cmd.setValue(new Byte((byte) 5));
				} else if (c >= colCount - footCol + 1) {
					cmd.setValue(new Byte((byte) 6));
				} else {
					cmd.setValue(new Byte((byte) 0));
				}
				cmds.add(cmd);
			}
			gexEditor.executeCmd(cmds);
			this.setChanged(true);
		}
	}

	/**
	 * The entered password changes the current privilege. Editing stays allowed unless the
	 * privilege becomes 3, in which case the content view is switched to show mode. The menus are
	 * refreshed in every accepted case.
	 */
	private void dialogInputPassword() {
		DialogInputPassword dip = new DialogInputPassword(true);
		dip.setPassword(null);
		dip.setVisible(true);
		if (dip.getOption() == JOptionPane.OK_OPTION) {
			String psw = dip.getPassword();
			control.gex.setCurrentPassword(psw);
			((MenuGex) GV.appMenu).resetPasswordMenu(control.gex.getCurrentPrivilege() == 0);
			boolean lastEditable = control.contentView.isEditable();
			boolean canEdit = control.gex.getCurrentPrivilege() != 3;
			if (lastEditable != canEdit){
				control.contentView.setEditable(canEdit);
				if (!canEdit) {
					control.contentView.initEditor(ContentPanel.MODE_SHOW);
				}
			}
			refresh(); // 刷新菜单
		}
	}

	/**
	 * Names already in the global code table map are passed as used names, or null when that map
	 * is missing or empty. Accepting replaces the cell set's own code table map.
	 */
	private void dialogCodeTable() {
		DialogCodeTable dct = new DialogCodeTable(false);
		dct.setCodeTable(control.gex.getCodeTableMap());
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
		if (dct.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		control.gex.setCodeTableMap(dct.getCodeTable());
		setChanged(true);
	}

	/**
	 * The dialog works with a fraction while zoom expects a percentage, so 1.5 becomes 150. The
	 * toolbar shows STR_WHOLE for whole-page mode and the numeric ratio otherwise.
	 */
	private void dialogZoom() {
		ToolBarGex tb = GVGex.appTool;
		DialogZoom dz = new DialogZoom();
		dz.setRatio(tb.getRatio());
		dz.show();
		if (dz.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		float ratio = dz.getRatio();
		zoom(ratio * 100);
		if (dz.isWholePage()) {
			tb.setRatio(ToolBarGex.STR_WHOLE);
		} else {
			tb.setRatio(new Float(ratio));
		}
	}

	/**
	 * Like the other style setters below, this passes a property code to gexEditor.setProperty
	 * with scope 1 and marks the sheet changed only when the editor reports that something was
	 * set.
	 */
	public void setBackColor(Integer backColor) {
		if (gexEditor.setProperty((byte) 1, (byte) 31, backColor)) {
			setChanged(true);
		}
	}

	public void setBold(boolean isBold) {
		if (gexEditor.setProperty((byte) 1, (byte) 42, new Boolean(isBold))) {
			setChanged(true);
		}
	}

	// 设置边框
	public void setCellBorder(BorderDefine border, byte setting) {
		// Each selected rectangle gets its effective border from the editor and then the commands
		// that apply it. All commands run as one batch, and the sheet is marked changed even when
		// the batch is empty.
		Vector rects = gexEditor.getSelectedRects();
		if (rects == null) {
			return;
		}
		Vector cmds = new Vector();
		for (int i = 0; i < rects.size(); i++) {
			CellRect rect = (CellRect) rects.get(i);
			BorderDefine realSetBorder = gexEditor.getRectSetBorder(border, rect, setting);
			Vector temp = gexEditor.getSetBorder(realSetBorder, setting, rect);
			if (temp != null) {
				cmds.addAll(temp);
			}
		}
		gexEditor.executeCmd(cmds);
		setChanged(true);
	}

	/**
	 * ratio is a percentage, as passed from dialogZoom.
	 */
	public void zoom(float ratio) {
		control.setDisplayScale(ratio);
	}

	// 设置字体值
	public void setFontName(String fontName) {
		if (gexEditor.setProperty((byte) 1, (byte) 40, fontName)) {
			setChanged(true);
		}
	}

	public void setFontSize(short fontSize) {
		if (gexEditor.setProperty((byte) 1, (byte) 41, new Short(fontSize))) {
			setChanged(true);
		}
	}

	public void setForeColor(Color foreColor) {
		// The colour is stored as its packed ARGB integer from Color.getRGB.
		if (gexEditor.setProperty((byte) 1, (byte) 32, new Integer(foreColor.getRGB()))) {
			setChanged(true);
		}
	}

	public void setHalign(byte halign) {
		if (gexEditor.setProperty((byte) 1, (byte) 36, new Byte(halign))) {
			setChanged(true);
		}
	}

	public void setItalic(boolean isItalic) {
		if (gexEditor.setProperty((byte) 1, (byte) 43, new Boolean(isItalic))) {
			setChanged(true);
		}
	}

	public void setUnderline(boolean isUnderLine) {
		if (gexEditor.setProperty((byte) 1, (byte) 44, new Boolean(isUnderLine))) {
			setChanged(true);
		}
	}

	// 合并单元格
	public void merge() {
		if (gexEditor.merge()) {
			setChanged(true);
		}
	}

	public void setValign(byte valign) {
		if (gexEditor.setProperty((byte) 1, (byte) 37, new Byte(valign))) {
			setChanged(true);
		}
	}

	public ICellSet getCellSet() {
		return (ICellSet) control.getCellSet();
	}

	/**
	 * A value that is not a CalcCellSet, or any failure while loading it, is ignored; the sheet is
	 * repainted either way.
	 */
	public void setCellSet(Object cellSet) {
		try {
			gexEditor.setCellSet((CalcCellSet) cellSet);
		} catch (Exception e) {
		}
		repaint();
	}

	public void setChanged(boolean isChanged) {
		gexEditor.setDataChanged(isChanged);
	}

	/**
	 * The expressions are stored under key 11 in the custom property map; a missing map is created
	 * and attached.
	 */
	public void setCellSetExps(String[] exp) {
		ByteMap bm = control.gex.getCustomPropMap();
		if (bm == null) {
			bm = new ByteMap();
		}
		bm.put((byte) 11, exp);
		control.gex.setCustomPropMap(bm);
		setChanged(true);
	}

	/**
	 * Keeps the shared GVGex state pointing at whichever sheet frame is active.
	 */
	class Listener extends InternalFrameAdapter {
		SheetGex sheet;

		public Listener(SheetGex sheet) {
			this.sheet = sheet;
		}

		/**
		 * Queued on the event thread. It publishes this sheet and its editor globally, swaps in
		 * the grid menu and toolbar, and registers the live menu entry and current path before
		 * refreshing. initActiveCell acts only on the first activation.
		 */
		public void internalFrameActivated(InternalFrameEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVGex.appSheet = sheet;
					GVGex.gexEditor = sheet.gexEditor;
					sheet.control.repaint();
					if (GVGex.toolBarProperty != null) {
						GVGex.toolBarProperty.setEnabled(false); // 跟表格属性条有关
					}
					GV.appFrame.changeMenuAndToolBar(GVGex.getGexMenu(), GVGex.getGexTool());
					GV.appMenu.addLiveMenu(sheet.getSheetTitle());
					GV.appMenu.resetPrivilegeMenu();
					GM.setCurrentPath(sheet.getFileName()); // 将当前文件路径存入当前目录

					if (sheet.control == null) {
						return;
					}
					sheet.refresh();
					((GEX) GV.appFrame).resetTitle();
					GV.toolWin.refreshSheet(sheet);
					sheet.initActiveCell();
				}
			});
		}

		/**
		 * Reached because the default close operation does nothing; the application frame decides
		 * whether the sheet really closes.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			GV.appFrame.closeSheet(sheet);
			GV.toolBarProperty.setEnabled(false); // 跟表格属性条有关
		}

		/**
		 * Clears only the global editor reference; GVGex.appSheet keeps pointing at this sheet
		 * until another one is activated.
		 */
		public void internalFrameDeactivated(InternalFrameEvent e) {
			GVGex.gexEditor = null;
			sheet.control.repaint();
			GV.toolBarProperty.setEnabled(false); // 跟表格属性条有关
		}
	}

	/**
	 * Returns false when the content view refuses the pending edit (-2) or throws; the exception
	 * is shown to the user.
	 */
	public boolean submitEditor() {
		try {
			if (control.contentView.submitEditor() == -2) return false;
			return true;
		} catch (Exception ex) {
			GM.showException(ex);
		}
		return false;
	}

}
