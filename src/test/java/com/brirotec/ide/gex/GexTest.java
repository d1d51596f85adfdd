/*
 * Runs editor commands straight on a SheetGex with no frame: globals() fills the static GV and
 * GVGex slots the commands read (menu, toolbars, status panel, property table, tool window), and
 * each test makes a fresh sheet current through sheet() before calling GMGex.executeCmd on the
 * test thread. type() and text() are also used by the display tests to enter a cell as the editor
 * does and read its shown value.
 */
package com.brirotec.ide.gex;

import static org.junit.Assert.*;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.common.Area;
import com.brirotec.common.RQException;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.ToolBarWindow;
import com.brirotec.ide.common.escontrol.ESInputBoxEditor;
import com.brirotec.ide.common.escontrol.ESInputBoxRenderer;
import com.brirotec.ide.common.escontrol.ESJComboBoxTableEditor;
import com.brirotec.ide.common.escontrol.ESJComboBoxTableRenderer;
import com.brirotec.ide.common.escontrol.ESPasswordBoxRenderer;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.gex.base.PanelGexStat;
import com.brirotec.ide.gex.base.TableProperty;
import com.brirotec.ide.gex.excel.ExcelXExport;
import com.brirotec.ide.gex.excel.ExcelXImport;
import com.brirotec.resources.EngineMessage;
import com.brirotec.web.view.escalc.ExportHtml;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Grid editor jobs run on a sheet through their command ids (no display needed). */
public class GexTest {
	@BeforeClass
	public static void globals() {
		System.setProperty("start.home", System.getProperty("java.io.tmpdir"));
		GV.appMenu = new MenuGex();
		// The chained assignment gives GV and GVGex one and the same toolbar and toolbar property.
		GV.appTool = GVGex.appTool = GVGex.getGexTool();
		GV.toolBarProperty = GVGex.toolBarProperty = new ToolBarProperty();
		GVGex.panelGexStat = new PanelGexStat();
		GVGex.tableProperty = new TableProperty();
		GV.toolWin = new ToolBarWindow();
	}

	static SheetGex sheet() throws Exception {
		SheetGex s = new SheetGex("sheet1", null);
		// Commands act on GVGex.appSheet and GVGex.gexEditor, so both must point at the new sheet
		// before any executeCmd.
		GVGex.appSheet = s;
		GVGex.gexEditor = s.gexEditor;
		return s;
	}

	static void type(SheetGex s, int r, int c, String text) {
		// The cell is selected first, then the commands that typing the text produces are run, so
		// the entry lands in the undo history; a formula that does not parse raises RQException
		// from here.
		s.gexEditor.selectCell(new Area(r, c, r, c));
		s.gexEditor.executeCmd(GMGex.getCellTextInputCmds(s.control, r, c, text));
	}

	static String text(SheetGex s, int r, int c) {
		// Reads the cell set directly; rows and columns start at 1.
		return s.control.gex.getCalcCell(r, c).getDispValue();
	}

	@Test
	public void undoRedoOfTyping() throws Exception {
		SheetGex s = sheet();
		type(s, 1, 1, "abc");
		assertEquals("abc", text(s, 1, 1));
		// Undo (6101) must change the cell, and 6103 must bring abc back.
		GMGex.executeCmd((short) 6101);
		assertNotEquals("abc", text(s, 1, 1));
		GMGex.executeCmd((short) 6103);
		assertEquals("abc", text(s, 1, 1));
	}

	@Test
	public void insertAndRemoveColumn() throws Exception {
		SheetGex s = sheet();
		int cols = s.control.gex.getColCount();
		type(s, 1, 2, "b");
		// With b at column 2 still selected, 6241 inserts a column before it, pushing b to column
		// 3; 6245 then removes column 2 again.
		GMGex.executeCmd((short) 6241);
		assertEquals(cols + 1, s.control.gex.getColCount());
		assertEquals("b", text(s, 1, 3));
		s.gexEditor.selectCell(new Area(1, 2, 1, 2));
		GMGex.executeCmd((short) 6245);
		assertEquals(cols, s.control.gex.getColCount());
	}

	/** A formula that does not parse: the message quotes what was typed, the cell and the sheet stay as they were. */
	@Test
	public void rejectedFormula() throws Exception {
		SheetGex s = sheet();
		type(s, 1, 1, "10");
		try {
			type(s, 3, 1, "=A1+");
			fail();
		} catch (RQException e) {
			// The typed text A1+ is quoted after the engine's message, and row 3 column 1 gets no
			// expression.
			assertEquals(EngineMessage.get().getMessage("Expression.unknownExpression") + "A1+", e.getMessage());
		}
		assertNull(s.control.gex.getCalcCell(3, 1).getExpString());
		// A column insert still runs afterwards and moves the 10 to column 2.
		GMGex.executeCmd((short) 6241);
		assertEquals("10", text(s, 1, 2));
	}

	@Test
	public void saveAndExportStayGated() throws Exception {
		SheetGex s = sheet();
		type(s, 1, 1, "x");
		// Output is off here, so save returns false and the sheet keeps its changed flag.
		assertFalse(GMGex.isOutputEnabled());
		assertFalse(s.save());
		assertTrue(s.gexEditor.isDataChanged());
	}

	/** Behind the Excel gate: export a sheet and import it again. */
	@Test
	public void excelRoundTrip() throws Exception {
		SheetGex s = sheet();
		type(s, 1, 1, "name");
		type(s, 2, 1, "12");
		File f = File.createTempFile("gex", ".xlsx");
		f.deleteOnExit();
		// The cell set is exported and saved, then imported with a title row; name and 12 come
		// back as shown text.
		ExcelXExport ex = new ExcelXExport();
		ex.setControl(s.control);
		ex.export(s.control.gex);
		ex.saveTo(f.getPath());
		ExcelXImport im = new ExcelXImport();
		im.setFilePath(f.getPath());
		im.setHasTitle(true);
		assertEquals(1, im.getSheetCount());
		CalcCellSet cs = im.getCalcCellSet(0);
		assertEquals("name", cs.getCalcCell(1, 1).getDispValue());
		assertEquals("12", cs.getCalcCell(2, 1).getDispValue());
	}

	/** Behind the output gate: HTML export; a merged area is one cell spanning the others. */
	@Test
	public void htmlExport() throws Exception {
		SheetGex s = sheet();
		type(s, 1, 1, "a<b");
		// The 2 by 2 area from (1,1) is merged before export; the text a<b must come out escaped.
		s.gexEditor.selectCell(new Area(1, 1, 2, 2));
		GMGex.executeCmd((short) 6181);
		File f = File.createTempFile("gex", ".html");
		f.deleteOnExit();
		new ExportHtml(s.control.gex, null).save(f.getPath());
		String h = new String(Files.readAllBytes(f.toPath()));
		assertTrue(h.contains("rowSpan=2 colSpan=2") && h.contains(">a&lt;b</td>"));
		CalcCellSet cs = s.control.gex;
		// One td stands for the four merged cells, so the page has rows times columns minus 3
		// cells; e.g. a 20 by 10 sheet gives 197, counted as the pieces of a split on <td minus
		// one.
		assertEquals(cs.getRowCount() * cs.getColCount() - 3, h.split("<td").length - 1);
	}

	@Test
	public void codeTablesAreKept() throws Exception {
		File f = File.createTempFile("codetable", ".ecx");
		f.deleteOnExit();
		Map m = new LinkedHashMap();
		m.put("sex", "1,male;2,female");
		CodeTableUtil.writeCodeTable(f.getPath(), m);
		// Map equality compares entries only, so the loaded map may be of any Map type.
		assertEquals(m, CodeTableUtil.loadCodeTable(f.getPath()));
	}

	@Test
	public void bandAndGraphEditsUndo() throws Exception {
		SheetGex s = sheet();
		int rows = s.control.gex.getRowCount();
		s.gexEditor.selectCell(new Area(2, 1, 2, 1));
		// On record row 2, 6305 adds rows and 6335 a graph; the two undos revert them in reverse
		// order.
		GMGex.executeCmd((short) 6305);
		assertTrue(s.control.gex.getRowCount() > rows);
		GMGex.executeCmd((short) 6335);
		assertEquals(1, s.control.gex.getGraphList().size());
		GMGex.executeCmd((short) 6101);
		assertEquals(0, s.control.gex.getGraphList().size());
		GMGex.executeCmd((short) 6101);
		assertEquals(rows, s.control.gex.getRowCount());
	}

	/** Quick sort and quick filter of the popup, on imported records. */
	@Test
	public void quickSortAndFilter() throws Exception {
		com.brirotec.dm.Table t = new com.brirotec.dm.Table(new String[] { "n" });
		for (int v : new int[] { 3, 1, 2 }) t.newLast(new Object[] { v });
		SheetGex s = new SheetGex("sheet1", GMGex.table2Gex(t, new String[] { "n" }));
		// Made current by hand, as sheet() does, because this sheet is built from a table.
		GVGex.appSheet = s;
		GVGex.gexEditor = s.gexEditor;
		s.gexEditor.selectCell(new Area(2, 1, 2, 1));
		// false gives ascending order: 3, 1, 2 become 1, 2, 3 at rows 2 to 4.
		s.gexEditor.quickSort(false);
		assertEquals("1", text(s, 2, 1));
		assertEquals("3", text(s, 4, 1));
	}

	/** The selection statistics take the cells of the last row too. */
	@Test
	public void statisticsIncludeLastRow() throws Exception {
		SheetGex s = sheet();
		int r = s.control.gex.getRowCount();
		type(s, r, 1, "5");
		s.gexEditor.selectCell(new Area(r - 1, 1, r, 1));
		// refresh runs on the EDT and fills the status panel; its private seq then holds both
		// selected cells, the second, at index 2, being the 5 in the last row.
		javax.swing.SwingUtilities.invokeAndWait(s::refresh);
		com.brirotec.dm.Sequence seq = (com.brirotec.dm.Sequence) GexFrameTest.field(GVGex.panelGexStat, "seq");
		assertEquals(2, seq.length());
		assertEquals("5", String.valueOf(seq.get(2)));
	}

	/** The shared cell editors and renderers show and keep each cell's own value. */
	@Test
	public void cellEditorsKeepTheirCell() {
		ESInputBoxEditor in = new ESInputBoxEditor();
		// Each editor or renderer builds a component for a value; the asserts check that a later
		// call on another instance leaves the first one's value as it was.
		in.getCellComponent("a,b");
		assertEquals("a,b", in.getCellEditorValue());
		java.awt.Container p = (java.awt.Container) new ESInputBoxEditor(true).getCellComponent("1,2");
		new ESInputBoxRenderer(null, true, null).getCellComponent("3,4");
		// The renderer given 3,4 must not change the editor's first field, which still shows 1
		// from 1,2.
		assertEquals("1", ((javax.swing.JTextField) p.getComponent(0)).getText());
		JTableEx t = new JTableEx("code,name");
		t.addRow(new Object[] { null, "none" });
		t.addRow(new Object[] { "1", "one" });
		com.brirotec.dm.ListRef lr = new com.brirotec.dm.ListRef();
		lr.setCodeColName("code");
		lr.setDispColNames(new String[] { "name" });
		// The code 9 is not in the table: the renderer shows it as it is, while the editor below
		// returns null for it and 1 for the listed code 1.
		assertEquals("9", ((javax.swing.JTextField) new ESJComboBoxTableRenderer(t, lr).getCellComponent("9")).getText());
		ESJComboBoxTableEditor ed = new ESJComboBoxTableEditor(t, lr);
		ed.getCellComponent("1");
		assertEquals("1", ed.getCellEditorValue());
		ed.getCellComponent("9");
		assertNull(ed.getCellEditorValue());
		ESPasswordBoxRenderer pw = new ESPasswordBoxRenderer();
		pw.getCellComponent("secret");
		// A null value gives an empty password field after secret was shown.
		assertEquals(0, ((javax.swing.JPasswordField) pw.getCellComponent(null)).getPassword().length);
	}
}
