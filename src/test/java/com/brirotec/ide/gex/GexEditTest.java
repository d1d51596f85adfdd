/*
 * Runs editing commands on the frame kept in GexDataTest.f, which this class creates and quits
 * itself, building sheets with that class's sheet() and answering dialogs through GexFrameTest's
 * cmd, answer and field. Each test opens its own sheet, so tests share the frame but no cells, and
 * the asserts read the cell set behind the sheet directly. Nested dialogs are reached by calling
 * answer inside a dialog handler, so the inner modal window is taken only after the outer one has
 * been marked as seen.
 */
package com.brirotec.ide.gex;

import static com.brirotec.ide.gex.GexDataTest.*;
import static com.brirotec.ide.gex.GexFrameTest.*;
import static org.junit.Assert.*;

import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.swing.JTableEx;

import java.awt.GraphicsEnvironment;
import java.io.File;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** Print, cut/paste, cell properties, constants and code tables, structure edits, from their command ids (needs a display). */
public class GexEditTest {
	@BeforeClass
	public static void window() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Stores into GexDataTest.f rather than a field of its own, because sheet() and quit()
		// there read that field.
		GexDataTest.f = frame();
	}

	@AfterClass
	public static void quit() throws Exception {
		GexDataTest.quit();
	}

	/** Print (6023): pages are built and the preview opens over the sheet; with no printer here, print stops at its message. */
	@Test
	public void printPreview() throws Exception {
		SheetGex s = sheet(2, 1, "a", 1, "b", 2);
		// The pager is cleared first so the last assert proves that printing built a new one.
		s.control.gex.setPager(null);
		// Lambdas cannot assign locals, so the handler passes its results out here: index 0 the
		// page count, index 1 the message window.
		Object[] got = new Object[2];
		cmd(6023, w -> {
			got[0] = field(w, "pageCounts");
			// Armed before printButton is clicked so the polling thread is already running when
			// the print message opens; it records that window and closes it.
			answer(m -> { got[1] = m; m.dispose(); });
			((javax.swing.JButton) field(w, "printButton")).doClick();
			((javax.swing.JButton) field(w, "closeButton")).doClick();
		});
		// pageCounts is read by reflection as an Object, hence the cast.
		assertTrue((Integer) got[0] > 0);
		assertNotNull(got[1]);
		assertNotNull(s.control.gex.getPager());
	}

	/** Print setup (6021): the margin spinner steps from the defaults and, on the next opening, from the stored setup. */
	@Test
	public void printSetupSpinnerSteps() throws Exception {
		sheet(2, 1, "a", 1);
		// Two rounds: the first dialog opens on the defaults, the second on what the first OK
		// stored, and both must offer 26.0 as the next margin value.
		for (int i = 0; i < 2; i++) {
			Object[] got = new Object[1];
			cmd(6021, w -> {
				try {
					got[0] = ((javax.swing.JSpinner) field(w, "topMarginSpinner")).getNextValue();
				} finally {
					// OK is clicked in finally so the modal dialog closes even if the spinner
					// lookup throws, which would otherwise leave the edt call blocked.
					ok("okButton").accept(w);
				}
			});
			assertEquals(26.0, ((Number) got[0]).doubleValue(), 0);
		}
	}

	/** Cut (6150) and paste (6153) move the value and empty the source; paste band (6155) inserts the clipboard text as a new record. */
	@Test
	public void cutAndPaste() throws Exception {
		// Starts from (a,1),(b,2) with cell (2,1) holding a selected; the cut empties it and the
		// paste writes a over the 2 at (3,2).
		SheetGex s = sheet(2, 1, "a", 1, "b", 2);
		int rows = s.control.gex.getRowCount();
		run(6150);
		select(s, 3, 2, 2);
		run(6153);
		assertEquals("a", GexTest.text(s, 3, 2));
		assertEquals("", GexTest.text(s, 2, 1));
		// The clipboard still holds a, so paste band adds one record whose column 2 is a, the last
		// value of 1 a a.
		run(6155);
		assertEquals(rows + 1, s.control.gex.getRowCount());
		assertEquals("1 a a", col(s, 2));
	}

	/** Undo (6101) of a cut (6150) and paste (6153) also puts back the reference that the paste moved, and keeps linkage cells (==). */
	@Test
	public void undoCutPasteRestoresReferences() throws Exception {
		// A sheet opened with no table, so formulas go straight into row 1.
		edt(() -> GexDataTest.f.openSheet(GMGex.getNewName(), null, false));
		SheetGex s = (SheetGex) GVGex.appSheet;
		edt(() -> {
			GexTest.type(s, 1, 1, "10");
			GexTest.type(s, 1, 3, "=A1+B1*2");
			GexTest.type(s, 1, 5, "==D1+5");
		});
		// Moving A1 to D3 rewrites C1's reference to D3, as the first assert shows; undo must turn
		// it back to A1 and return the 10.
		select(s, 1, 1, 1);
		run(6150);
		select(s, 3, 4, 4);
		run(6153);
		assertEquals("D3+B1*2", s.control.gex.getCalcCell(1, 3).getExpString());
		run(6101);
		assertEquals("A1+B1*2", s.control.gex.getCalcCell(1, 3).getExpString());
		assertEquals("10", GexTest.text(s, 1, 1));
		assertTrue(s.control.gex.getCalcCell(1, 5).isLinkageCalc()); // untouched by the cut, unlinked by the undo
		// E1 still computes from D1 after the undo: with 1 typed into D1, running 6331 gives 1 + 5
		// = 6.
		edt(() -> GexTest.type(s, 1, 4, "1"));
		run(6331);
		assertEquals("6", GexTest.text(s, 1, 5));
	}

	/** Cut (6150) of two cells pasted (6153) one column right: the overlapped cell keeps the pasted value; undo (6101) puts both back. */
	@Test
	public void cutPasteOverlapping() throws Exception {
		// Cells (2,1) = a and (2,2) = 1 are selected; pasting at column 2 moves them one column
		// right, so column 2 ends as a and column 1 empty, and undo must restore both.
		SheetGex s = sheet(2, 2, "a", 1);
		run(6150);
		select(s, 2, 2, 2);
		run(6153);
		assertEquals("", GexTest.text(s, 2, 1));
		assertEquals("a", GexTest.text(s, 2, 2));
		run(6101);
		assertEquals("a", GexTest.text(s, 2, 1));
		assertEquals("1", GexTest.text(s, 2, 2));
	}

	/** Merge (6181) with two rectangles selected merges both. */
	@Test
	public void mergeTwoRects() throws Exception {
		SheetGex s = sheet(2, 2, "a", 1);
		// Adds a second rectangle over row 1 beside sheet()'s selection of row 2, columns 1 to 2;
		// both merges then report a column merge count of 2.
		edt(() -> s.gexEditor.selectedRects.add(new com.brirotec.ide.common.control.CellRect(1, 1, 1, 2)));
		run(6181);
		assertEquals(2, s.control.gex.getCalcCell(2, 1).getColMergedCount());
		assertEquals(2, s.control.gex.getCalcCell(1, 1).getColMergedCount());
	}

	/** Cell properties (6183): bold and right alignment set in the dialog reach the cell. */
	@Test
	public void cellProperty() throws Exception {
		SheetGex s = sheet(2, 1, "a", 1);
		// Bold sits in panelFont and horizontal alignment in panelAlign, so each control takes two
		// reflection steps; alignment is chosen by its code 4, which getHAlign reads back.
		cmd(6183, w -> {
			((javax.swing.JCheckBox) field(field(w, "panelFont"), "jCBBold")).setSelected(true);
			((com.brirotec.ide.common.swing.JComboBoxEx) field(field(w, "panelAlign"), "jCBHAlign")).x_setSelectedCodeItem((byte) 4);
			ok("jBOK").accept(w);
		});
		CalcNormalCell c = s.control.gex.getCalcCell(2, 1);
		assertTrue(c.isBold());
		assertEquals(4, c.getHAlign());
	}

	/** Local constant (6501) goes into the sheet's cell set; the global code table (6521) is written and read back. */
	@Test
	public void constantsAndCodeTables() throws Exception {
		SheetGex s = sheet(2, 1, "a", 1);
		// The added row has a null first column, name k and the text 5, and the assert expects the
		// stored value to be the integer 5.
		cmd(6501, w -> {
			((JTableEx) field(w, "table")).addRow(new Object[] { null, "k", "5" });
			ok("jBOK").accept(w);
		});
		assertEquals("k", s.control.gex.getParamList().get(0).getName());
		assertEquals(5, s.control.gex.getParamList().get(0).getValue());
		cmd(6521, w -> {
			((javax.swing.JButton) field(w, "jBAdd")).doClick();
			((javax.swing.JTextArea) field(w, "textTable")).setText("1\tmale\n2\tfemale");
			ok("jBOK").accept(w);
		});
		// Clearing the map makes readCodeTable load from the file that the dialog wrote; that file
		// is deleted once read.
		GVGex.codeTableMap = null;
		CodeTableUtil.readCodeTable();
		new File(GCGex.PATH_CODE_TABLE).delete();
		// The new table added by jBAdd is looked up as table1; the second typed line is
		// tab-separated 2 and female, and its field 1 holds female.
		Table t = (Table) GVGex.codeTableMap.get("table1");
		assertEquals("female", t.getRecord(2).getFieldValue(1));
	}

	/** Add child (6201) puts a row one level deeper under the row; split master (6203) removes that level again. */
	@Test
	public void addChildThenSplitMaster() throws Exception {
		SheetGex s = sheet(2, 1, "a", 1);
		// The level of record row 2 is read first so the asserts are relative to it rather than to
		// a fixed depth.
		int rows = s.control.gex.getRowCount(), level = s.control.gex.getRowLevel(2);
		run(6201);
		assertEquals(rows + 1, s.control.gex.getRowCount());
		assertEquals(level + 1, s.control.gex.getRowLevel(3));
		select(s, 3, 1, 1);
		run(6203);
		assertEquals(rows, s.control.gex.getRowCount());
		assertEquals(level, s.control.gex.getRowLevel(2));
	}

	/** A click selects the top graph alone; its properties (6338: type, an axis colour) are stored and undone; send to bottom (6337), bring to top (6336). */
	@Test
	public void graphPropertiesAndOrder() throws Exception {
		SheetGex s = sheet(2, 1, "a", 1);
		// Two graphs are added so that g.get(1) is the top one, which the click below must pick
		// alone.
		run(6335);
		run(6335);
		java.util.List g = s.control.gex.getGraphList();
		GraphProperty b = (GraphProperty) g.get(1);
		com.brirotec.ide.gex.control.ContentPanel cp = s.control.getContentPanel();
		// The click point is the graph's position in screen pixels minus the panel's paint offset,
		// plus 9 to land inside it; e.g. x 100 at scale 1 with offset 0 clicks at 109.
		int x = (int) (b.getX() * s.control.scale) - cp.getPaintXOffset() + 9, y = (int) (b.getY() * s.control.scale) - cp.getPaintYOffset() + 9;
		// 501 is MouseEvent.MOUSE_PRESSED, sent with no modifiers, one click and button 1.
		edt(() -> cp.dispatchEvent(new java.awt.event.MouseEvent(cp, 501, 0, 0, x, y, 1, false, 1)));
		assertEquals(0, s.gexEditor.getSelectState());
		// The axis dialog opens modally from jBAxis inside the properties dialog, so its handler
		// is armed first; it sets the top colour and confirms before type index 3 is chosen, which
		// the assert reads as TYPE_LINE.
		cmd(6338, w -> {
			answer(d -> {
				((javax.swing.JComboBox) field(d, "colorTop")).setSelectedItem(0xFFFF0000);
				((javax.swing.JButton) field(d, "jBOK")).doClick();
			});
			((javax.swing.JButton) field(w, "jBAxis")).doClick();
			((javax.swing.JComboBox) field(w, "jCBType")).setSelectedIndex(3);
			ok("jBOK").accept(w);
		});
		// The list is read again after the dialog; the undo further down must put b itself back at
		// index 1 with its type TYPE_COL.
		GraphProperty p = (GraphProperty) g.get(1);
		assertEquals(GraphProperty.TYPE_LINE, p.getType());
		assertEquals(0xFFFF0000, p.getAxisColors()[0]);
		run(6101);
		assertSame(b, g.get(1));
		assertEquals(GraphProperty.TYPE_COL, b.getType());
		// Sending b to the bottom moves it to index 0 and bringing it to the top moves it back to
		// 1; the last undo reverts only the bring to top.
		run(6337);
		assertSame(b, g.get(0));
		run(6336);
		assertSame(b, g.get(1));
		run(6101);
		assertSame(b, g.get(0));
	}
}
