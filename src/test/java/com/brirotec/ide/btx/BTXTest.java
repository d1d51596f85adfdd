/*
 * Opens one BTX frame for all tests, skipping them when there is no display. A Swing Timer closes
 * each dialog the sheets open and keeps it in a list for assertions, except the relation dialog,
 * which it fills in and confirms. The tests write export configs as JSON over two tab-separated
 * text files, open them as sheets, then preview, execute and page through the results. They also
 * edit ctx rows, open dialogs from menu commands, drop sources on the relation panel, paint a
 * scrolled panel and read a JDBC data source.
 */
package com.brirotec.ide.btx;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.brirotec.ide.btx.meta.*;
import com.brirotec.ide.btx.dialog.DialogRelation;
import com.brirotec.ide.btx.tree.ExportTreeNode;
import com.brirotec.ide.btx.tree.PanelView;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.swing.JTableEx;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/** The export tool as its user drives it: an export config sheet, its preview and execute, and the browser. */
public class BTXTest {
	static BTX frame;
	/**
	 * Filled by the timer on the event thread and read by the test thread; tests clear it before
	 * an action and sleep 300 ms so that the 100 ms timer has run.
	 */
	static List<JDialog> dialogs = new ArrayList<JDialog>();
	static File dir;

	@BeforeClass
	public static void open() throws Exception {
		// assumeFalse marks every test as skipped, not failed, when there is no display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		dir = Files.createTempDirectory("btx").toFile();
		// Order 4 has cid 30, which matches no row in cust; the join tests depend on this.
		Files.write(new File(dir, "orders.txt").toPath(), "oid\tcid\tamt\n1\t10\t5\n2\t10\t7\n3\t20\t1\n4\t30\t2\n".getBytes());
		Files.write(new File(dir, "cust.txt").toPath(), "id\tname\n10\ta\n20\tb\n".getBytes());
		com.brirotec.ide.common.GV.config = com.brirotec.ide.common.ConfigUtilIde.loadConfig(".", (byte) 1, true);
		frame = new BTX(); // as main does, with the shipped config
		// Nothing stops the timer, so it keeps answering dialogs for every test that runs in this
		// JVM.
		new Timer(100, e -> { // answers every dialog the sheets open, keeping what it saw
			for (Window w : Window.getWindows()) {
				if (w instanceof DialogRelation && w.isShowing()) { // joins orders.cid to the dropped cust.id
					find(((JDialog) w).getContentPane(), JTableEx.class, 0).addRow(new Object[] { 0, "cid", "id" });
					((JDialog) w).getRootPane().getDefaultButton().doClick();
				} else if (w instanceof JDialog && w.isShowing()) {
					// The dialog is recorded before dispose, so its components can still be
					// searched after it closes.
					dialogs.add((JDialog) w);
					w.dispose();
				}
			}
		}).start();
	}

	/**
	 * Makes a text source named after its file in dir, with the given field list.
	 */
	static TxtConfig txt(String name, String... fields) {
		TxtConfig tc = new TxtConfig();
		tc.setName(name);
		tc.setFileName(new File(dir, name + ".txt").getPath());
		tc.setFields(Arrays.asList(fields));
		return tc;
	}

	/** orders left-joined to cust, out: OID, NAME and a computed DOUBLE, written to file out. */
	static File ept(String out, String select, String... params) throws Exception {
		// select filters orders and is null for none; params, if given, hold one parameter name
		// and its value.
		ExportConfig ec = new ExportConfig();
		TxtConfig orders = txt("orders", "oid", "cid", "amt");
		orders.setSelect(select);
		ec.setSrc(new ArrayList<SrcConfig>(Arrays.asList(orders, txt("cust", "id", "name"))));
		Relation r = new Relation(); // as the second drop leaves it: one relation holds both tables
		r.setSrcName("orders");
		r.setDestName("cust");
		r.setSrcFields(new ArrayList<String>(Arrays.asList("cid")));
		r.setDestFields(new ArrayList<String>(Arrays.asList("id")));
		r.setJoinType(0);
		ExportDefine ed = new ExportDefine();
		ed.setName("ed");
		ed.setRelations(new ArrayList<Relation>(Arrays.asList(r)));
		ViewOut vo = new ViewOut();
		vo.setName("vo");
		vo.setExportFile(new File(dir, out).getPath());
		ViewField f1 = new ViewField(), f2 = new ViewField();
		f1.setMidName("oid");
		f1.setAlias("OID");
		f2.setMidName("name");
		f2.setAlias("NAME");
		vo.setViewFields(Arrays.asList(f1, f2));
		ViewCompute vc = new ViewCompute();
		vc.setAlias("DOUBLE");
		vc.setCompute("amt*2");
		vo.setViewComputes(Arrays.asList(vc));
		ed.setViewOuts(Arrays.asList(vo));
		ec.setExportDefines(Arrays.asList(ed));
		// Only the first name and the first value are used, so each call sets at most one
		// parameter.
		if (params.length > 0) {
			ec.setParamNames(Arrays.asList(params[0]));
			ec.setParamValues(Arrays.asList(params[1]));
		}
		File f = new File(dir, out + "." + Consts.TYPE_EPT);
		try (java.io.FileOutputStream os = new java.io.FileOutputStream(f)) {
			com.brirotec.common.JSONUtils.writeObject(os, ec);
		}
		return f;
	}

	/**
	 * Collects every component of the class, depth-first in pre-order, and returns the nth,
	 * counted from 0; fewer matches throw IndexOutOfBoundsException.
	 */
	static <T> T find(Container c, Class<T> cls, int nth) {
		List<Component> all = new ArrayList<Component>();
		collect(c, cls, all);
		return cls.cast(all.get(nth));
	}

	static void collect(Container c, Class cls, List<Component> all) {
		for (Component k : c.getComponents()) {
			if (cls.isInstance(k)) all.add(k);
			if (k instanceof Container) collect((Container) k, cls, all);
		}
	}

	/** Opens the ept and selects its view out in the export tree, as a click does. */
	static SheetExportConfig openViewOut(File ept) throws Exception {
		SheetExportConfig sec = (SheetExportConfig) frame.openSheetFile(ept.getPath());
		ExportTreeNode vo = (ExportTreeNode) sec.exportRoot.getFirstLeaf();
		// The sheet's second JTree is the export tree, so selecting the leaf's path puts the sheet
		// into view out status.
		find(sec.getContentPane(), JTree.class, 1).setSelectionPath(new TreePath(vo.getPath()));
		assertTrue(sec.isViewOutStatus());
		return sec;
	}

	@Test
	public void executeToBtxThenBrowseByPage() throws Exception {
		SheetExportConfig sec = openViewOut(ept("out.btx", null));
		sec.execute();
		frame.closeSheet(sec);
		// Three rows per page: the four joined orders fill two pages, three rows on the first and
		// one on the second.
		ConfigOptions.iRowCount = 3;
		SheetBrowser sb = (SheetBrowser) frame.openSheetFile(new File(dir, "out.btx").getPath());
		assertEquals("2", sb.labelTotal.getText());
		// dispData counts from 1; order 1 has customer a, and its DOUBLE is 5*2 = 10.
		assertEquals("[1, a, 10]", Arrays.toString(((com.brirotec.dm.Record) sb.dispData.get(1)).getFieldValues()));
		sb.nextPage();
		assertEquals(1, sb.dispData.length()); // order 4 has no customer: kept by the left join
		assertNull(((com.brirotec.dm.Record) sb.dispData.get(1)).getFieldValue("NAME"));
		ConfigOptions.iRowCount = 10; // as the options dialog saves it
		// With ten rows per page, refresh redraws the open browser with a single page.
		frame.refresh();
		assertEquals("1", sb.labelTotal.getText());
		frame.closeSheet(sb);
	}

	@Test
	public void deepCloneOfTheExportTreeKeepsItsSubtree() throws Exception {
		SheetExportConfig sec = (SheetExportConfig) frame.openSheetFile(ept("clone.btx", null).getPath());
		// deepClone must copy the whole subtree, with the same leaf count and the view out "vo" as
		// its first leaf.
		ExportTreeNode copy = sec.exportRoot.deepClone();
		assertEquals(sec.exportRoot.getLeafCount(), copy.getLeafCount());
		assertEquals("vo", copy.getFirstLeaf().toString());
		frame.closeSheet(sec);
	}

	@Test
	public void previewUsesTheParameterDefaults() throws Exception {
		// With minAmt defaulting to 5, amt>=minAmt keeps orders 1 and 2, and the second row's
		// DOUBLE in column 2 is 7*2 = 14.
		SheetExportConfig sec = openViewOut(ept("p.csv", "amt>=minAmt", "minAmt", "5"));
		dialogs.clear();
		sec.previewViewOut();
		Thread.sleep(300);
		JTable t = find(dialogs.get(0).getContentPane(), JTable.class, 0);
		assertEquals(2, t.getRowCount());
		assertEquals("14", String.valueOf(t.getValueAt(1, 2)));
		frame.closeSheet(sec);
	}

	@Test
	public void toolAndHelpMenusOpenTheirDialogs() throws Exception {
		String[] expected = { "DialogDataSource", "DialogOptions", "DialogConsole", "DialogAbout", "DialogMemory" };
		// Each command is paired with the dialog class name at the same index.
		short[] cmds = { 105, 110, 115, 305, 310 };
		for (int i = 0; i < cmds.length; i++) {
			dialogs.clear();
			// Runs an empty task on the event thread and waits, so events already queued are
			// handled before the command runs.
			javax.swing.SwingUtilities.invokeAndWait(() -> {});
			com.brirotec.ide.common.GV.appMenu.executeCmd(cmds[i]);
			Thread.sleep(300);
			assertEquals(expected[i], dialogs.get(0).getClass().getSimpleName());
			if (i == 0) { // the config's own database source is offered
				JList list = find(dialogs.get(0).getContentPane(), JList.class, 0);
				assertEquals("demo", list.getModel().getElementAt(0).toString());
			}
		}
	}

	@Test
	public void ctxRowsAreEditedAndDeletedByKey() throws Exception {
		File ctx = new File(dir, "c.ctx");
		// A ctx table with fields id and name, filled with the rows 1 n1, 2 n2 and 3 n3.
		com.brirotec.dw.GroupTable gt = com.brirotec.dw.GroupTable.create(ctx, new String[] { "id", "name" }, 1);
		com.brirotec.dm.Table t = new com.brirotec.dm.Table(new String[] { "id", "name" });
		for (int i = 1; i <= 3; i++) t.newLast(new Object[] { i, "n" + i });
		gt.getBaseTable().append(t);
		gt.save();
		SheetBrowser sb = (SheetBrowser) frame.openSheetFile(ctx.getPath());
		assertTrue(sb.isEditable);
		// Sets the first row's name to z and deletes the second row; after save and a reopen, two
		// rows remain and the first reads [1, z].
		sb.tableData.tableValue.changeSelection(0, 2, false, false);
		sb.tableData.tableValue.setValueAt("z", 0, 2);
		sb.tableData.tableValue.changeSelection(1, 0, false, false);
		sb.delete();
		assertTrue(sb.save());
		frame.closeSheet(sb);
		sb = (SheetBrowser) frame.openSheetFile(ctx.getPath());
		assertEquals(2, sb.dispData.length());
		assertEquals("[1, z]", Arrays.toString(((com.brirotec.dm.Record) sb.dispData.get(1)).getFieldValues()));
		frame.closeSheet(sb);
	}

	@Test
	public void tableWithoutRowsOpensOnItsOnlyPage() throws Exception {
		File ctx = new File(dir, "e.ctx");
		com.brirotec.dw.GroupTable gt = com.brirotec.dw.GroupTable.create(ctx, new String[] { "id", "name" }, 1);
		gt.getBaseTable().append(new com.brirotec.dm.Table(new String[] { "id", "name" }));
		gt.save();
		SheetBrowser sb = (SheetBrowser) frame.openSheetFile(ctx.getPath());
		// A table with no rows still shows one page, with the goto spinner at 1.
		assertEquals("1", sb.labelTotal.getText());
		assertEquals(1, ((Number) sb.jSGoto.getValue()).intValue());
		frame.closeSheet(sb);
	}

	/** Drops a source on the relations panel, as a drag from the source tree does. */
	static void drop(PanelView pv, String name) throws Exception {
		// The drop event hands over the source name as a StringSelection; invokeAndWait runs it on
		// the event thread and returns after the drop has finished.
		DropTarget dt = pv.getDropTarget();
		SwingUtilities.invokeAndWait(() -> dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(9, 9),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public Transferable getTransferable() {
				return new StringSelection(name);
			}
		}));
	}

	@Test
	public void tableTallerThanTheWindowIsDrawnWhileScrolledThroughIt() throws Exception {
		ExportConfig ec = ExportConfig.readExportConfig(ept("tall.csv", null).getPath());
		javax.swing.JScrollPane sp = new javax.swing.JScrollPane();
		// The panel sits in a scroll pane that has no frame, so the viewport's size and position
		// are set by hand.
		PanelView pv = new PanelView(sp);
		sp.setViewportView(pv);
		pv.setConfig(ec.getExportDefines().get(0));
		// orders is drawn at y 30 to 110; the window shows y 55 to 85, so its top and bottom are out
		sp.getViewport().setSize(300, 30);
		sp.getViewport().setViewPosition(new Point(0, 55));
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
		pv.paint(img.createGraphics()); // clears to black, then draws the views in the window
		// Masking with 0xFFFFFF ignores the alpha byte, so any non-black pixel at this point
		// inside the visible window shows that the view was drawn there.
		assertNotEquals(0, img.getRGB(130, 75) & 0xFFFFFF);
	}

	@Test
	public void droppedTextAndExcelSourcesAreJoinedAndExported() throws Exception {
		File xlsx = new File(dir, "cust.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream os = new FileOutputStream(xlsx)) {
			Sheet sh = wb.createSheet("Sheet1");
			sh.createRow(0).createCell(0).setCellValue("id");
			sh.getRow(0).createCell(1).setCellValue("name");
			for (int i = 1; i <= 2; i++) {
				// The Excel customers have ids 10 and 20, named n1 and n2.
				sh.createRow(i).createCell(0).setCellValue(i * 10);
				sh.getRow(i).createCell(1).setCellValue("n" + i);
			}
			wb.write(os);
		}
		XlsConfig cust = new XlsConfig();
		cust.setName("cust");
		cust.setFileName(xlsx.getPath());
		cust.setSheets(Arrays.asList("Sheet1"));
		cust.setFields(Arrays.asList("id", "name"));
		ExportConfig ec = new ExportConfig();
		ec.setSrc(new ArrayList<SrcConfig>(Arrays.asList(txt("orders", "oid", "cid", "amt"), cust)));
		ExportDefine ed = new ExportDefine();
		ed.setName("ed");
		ViewOut vo = new ViewOut();
		vo.setName("vo");
		vo.setExportFile(new File(dir, "j.csv").getPath());
		ed.setViewOuts(Arrays.asList(vo));
		ec.setExportDefines(Arrays.asList(ed));
		File f = new File(dir, "j." + Consts.TYPE_EPT);
		try (FileOutputStream os = new FileOutputStream(f)) {
			com.brirotec.common.JSONUtils.writeObject(os, ec);
		}
		SheetExportConfig sec = (SheetExportConfig) frame.openSheetFile(f.getPath());
		JTree tree = find(sec.getContentPane(), JTree.class, 1);
		// Selecting the export define node, the root's first child, shows it in the relation panel
		// before the drops.
		tree.setSelectionPath(new TreePath(((ExportTreeNode) sec.exportRoot.getFirstChild()).getPath()));
		PanelView pv = find(sec.getContentPane(), PanelView.class, 0);
		drop(pv, "orders");
		// The second drop opens the relation dialog, which the timer fills in and confirms.
		drop(pv, "cust");
		tree.setSelectionPath(new TreePath(sec.exportRoot.getFirstLeaf().getPath()));
		List<Component> buttons = new ArrayList<Component>();
		collect(sec.getContentPane(), JButton.class, buttons);
		for (Component b : buttons) {
			// Presses every button labelled "Select all", so the view out takes the joined fields.
			if ("Select all".equals(((JButton) b).getText())) {
				((JButton) b).doClick();
			}
		}
		dialogs.clear();
		sec.previewViewOut();
		Thread.sleep(300);
		// Three orders have cid 10 or 20, so the preview shows three rows.
		assertEquals(3, find(dialogs.get(0).getContentPane(), JTable.class, 0).getRowCount());
		sec.execute();
		TxtConfig back = new TxtConfig();
		back.setFileName(vo.getExportFile());
		// The export is a CSV file, so it is read back with a comma separator.
		back.setSeperator(',');
		com.brirotec.dm.Table t = back.getCursor(new com.brirotec.dm.Context()).fetch();
		assertEquals("[cid, oid, amt, name]", Arrays.toString(t.dataStruct().getFieldNames()));
		assertEquals(3, t.length()); // order 4's cid 30 has no customer: inner join
		// Row 3 is order 3, whose cid 20 matches customer n2.
		assertEquals("[20, 3, 1, n2]", Arrays.toString(t.getRecord(3).getFieldValues()));
	}

	@Test
	public void toolDataSourceFeedsTableSources() throws Exception {
		java.sql.Connection con = java.sql.DriverManager.getConnection("jdbc:hsqldb:mem:btxui", "SA", "");
		con.createStatement().execute("CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(9))");
		con.createStatement().execute("INSERT INTO T VALUES (1,'x')");
		// Adds the in-memory database as data source "hs" to the IDE's model; registerDataSources
		// makes it usable by that name for listing tables and for TableConfig.
		com.brirotec.ide.common.GV.dsModel.addElement(new com.brirotec.ide.common.DataSource("hs", "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:btxui", "SA", ""));
		frame.registerDataSources();
		assertTrue(Arrays.asList(frame.listDBTables("hs")).contains("T"));
		assertEquals("[ID, NAME]", Arrays.toString(frame.listTableFields("hs", "T")));
		TableConfig tc = new TableConfig();
		tc.setDB("hs");
		tc.setTable("T");
		tc.setWhere("ID>0");
		// The where ID>0 keeps the single row, whose NAME is x.
		assertEquals("x", tc.getCursor(new com.brirotec.dm.Context()).fetch().getRecord(1).getFieldValue("NAME"));
	}
}
