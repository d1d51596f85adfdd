/*
 * Drives the sheet data commands end to end on a real frame: sheet() turns a Table into a grid as
 * the importers do and opens it on the EDT, cmd() fires a command id while a handler fills in and
 * confirms its dialog, and col() reads the shown values back. The frame in f is built once before
 * the class and quit after it, and every test relies on GVGex.appSheet being the sheet it just
 * opened. GexEditTest reuses f and these helpers, so they are static and package visible.
 */
package com.brirotec.ide.gex;

import static com.brirotec.ide.gex.GexFrameTest.*;
import static org.junit.Assert.*;

import com.brirotec.common.Area;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;

import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The data commands on sheets built as the importers build them, their dialogs answered (needs a display). */
public class GexDataTest {
	/**
	 * Shared frame for the class; GexEditTest also assigns and quits it through this field.
	 */
	static GEX f;

	@BeforeClass
	public static void window() throws Exception {
		// On a headless JVM the assumption marks every test skipped instead of failing while the
		// frame is built.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		f = frame();
	}

	@AfterClass
	public static void quit() throws Exception {
		// f stays null when the headless assumption skipped the class, so quit only runs on a
		// frame that was built.
		if (f != null) edt(() -> f.quit());
	}

	/** Opens a sheet of records (n, v) with title row and selects row r, columns 1 to c. */
	static SheetGex sheet(int r, int c, Object... recs) throws Exception {
		Table t = new Table(new String[] { "n", "v" });
		// Records come flat as pairs: sheet(2, 1, "a", 1, "b", 2) gives records (a,1),(b,2); an
		// odd count fails at recs[i + 1].
		for (int i = 0; i < recs.length; i += 2) t.newLast(new Object[] { recs[i], recs[i + 1] });
		// The title row comes from the field names, so records start at row 2; the next line takes
		// GVGex.appSheet as the sheet just opened.
		edt(() -> f.openSheet(GMGex.getNewName(), GMGex.table2Gex(t, t.dataStruct().getFieldNames()), false));
		SheetGex s = (SheetGex) GVGex.appSheet;
		select(s, r, 1, c);
		return s;
	}

	static void select(SheetGex s, int r, int c1, int c2) throws Exception {
		// The Area spans one row r from column c1 to c2, and the selection is made on the EDT so
		// the command run next sees it.
		edt(() -> s.gexEditor.selectCell(new Area(r, c1, r, c2)));
	}

	/** A command without a dialog. */
	static void run(int id) throws Exception {
		edt(() -> {
			try {
				// Checked exceptions are wrapped because a Runnable cannot throw them;
				// invokeAndWait hands them to the test inside an InvocationTargetException.
				GMGex.executeCmd((short) id);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** The shown values of column c below the title. */
	static String col(SheetGex s, int c) {
		// Starts at row 2 to skip the title and leaves out hidden rows, so a filter's result reads
		// as what stays shown; each value is joined with a space and the ends trimmed.
		String v = "";
		for (int r = 2; r <= s.control.gex.getRowCount(); r++)
			if (s.control.isRowVisible(r)) v += " " + GexTest.text(s, r, c);
		return v.trim();
	}

	static JComboBox box(java.awt.Window w, String name) {
		// The condition combo boxes sit inside the panel held in panelCond, so the lookup takes
		// two reflection steps.
		return (JComboBox) field(field(w, "panelCond"), name);
	}

	/** A value picked from the offered list (a number) and an operator. */
	@Test
	public void filterHidesByPickedValue() throws Exception {
		// Of the n values 3, 1, 3, 2 only the row with 1 is hidden, leaving "3 3 2" in record
		// order.
		SheetGex s = sheet(2, 1, 3, "x", 1, "y", 3, "z", 2, "w");
		cmd(6407, w -> {
			box(w, "jCBValOpt").setSelectedItem(">");
			box(w, "jCBVal").setSelectedItem(1);
			ok("jBHide").accept(w);
		});
		assertEquals("3 3 2", col(s, 1));
	}

	/** The title row is its own (root) band; distinct works on the band of a record cell. */
	@Test
	public void distinctKeepsFirst() throws Exception {
		// n is a, b, a; keeping the first a drops the third record, so column 2 shows 1 2.
		SheetGex s = sheet(2, 1, "a", 1, "b", 2, "a", 3);
		cmd(6409, ok("jBDistinct"));
		assertEquals("1 2", col(s, 2));
	}

	@Test
	public void sortDialogSecondColumnDescending() throws Exception {
		// The result 3 1 2 is n ascending (a, a, b) with v descending inside equal n: (a,3),
		// (a,1), (b,2); the false at row 1, column 1 of the sort table turns that second key
		// descending.
		SheetGex s = sheet(2, 2, "a", 1, "b", 2, "a", 3);
		cmd(6411, w -> {
			((com.brirotec.ide.common.swing.JTableEx) field(w, "tableSort")).data.setValueAt(false, 1, 1);
			ok("jBOK").accept(w);
		});
		assertEquals("3 1 2", col(s, 2));
	}

	@Test
	public void groupSortsAndGroups() throws Exception {
		SheetGex s = sheet(2, 1, "a", 1, "b", 2, "a", 3);
		// Five shown values from three records: heading a, the two a records, heading b, the b
		// record; the records, such as row 3, sit at level 2.
		cmd(6421, ok("jBOK"));
		assertEquals("a a a b b", col(s, 1));
		assertEquals(2, s.control.gex.getRowLevel(3));
	}

	@Test
	public void alignByTypedValues() throws Exception {
		SheetGex s = sheet(2, 1, "a", 1, "b", 2, "c", 3);
		// The typed order c, d, a puts c then a first; d matches no record and adds nothing shown,
		// and the untyped b follows, giving c a b.
		cmd(6413, w -> {
			((javax.swing.JTextArea) field(w, "textTable")).setText("c\nd\na");
			ok("jBOK").accept(w);
		});
		assertEquals("c a b", col(s, 1));
	}

	/** The copied column of the other sheet joined by the main cells' values (left join: c keeps its own; inner: c goes). */
	@Test
	public void joinCopiedColumn() throws Exception {
		SheetGex a = copyToMainCellSheet(2);
		// Sheet b holds (b,20),(a,10) with its column 2 copied and sheet a holds (a,1),(c,3); the
		// left join puts 10 beside a and keeps c's own 3, giving 10 3.
		select(a, 2, 2, 2);
		cmd(6451, ok("jBOK"));
		assertEquals("10 3", col(a, 2));
		// The inner join picked with jRBI then drops c, whose n has no partner, leaving only a.
		cmd(6451, w -> { ((javax.swing.JRadioButton) field(w, "jRBI")).setSelected(true); ok("jBOK").accept(w); });
		assertEquals("a", col(a, 1));
	}

	/** Union adds the copied records whose main cell is not here yet. */
	@Test
	public void unionAddsNewRecords() throws Exception {
		// Columns 1 and 2 of (b,20),(a,10) go into a sheet of (a,1),(c,3); a is already present,
		// so only b is appended, giving a c b.
		SheetGex a = copyToMainCellSheet(1);
		cmd(6453, ok("jBOK"));
		assertEquals("a c b", col(a, 1));
	}

	/** Copies columns c1..2 of records (b,20),(a,10) and opens records (a,1),(c,3); both have n as main cell. */
	static SheetGex copyToMainCellSheet(int c1) throws Exception {
		SheetGex b = sheet(2, 1, "b", 20, "a", 10);
		// 6231 runs while column 1 is selected, giving this sheet n as main cell before its
		// columns are copied.
		run(6231);
		select(b, 2, c1, 2);
		run(6151);
		// The copy must precede this call, since opening sheet a makes it the current sheet for
		// every later command.
		SheetGex a = sheet(2, 1, "a", 1, "c", 3);
		run(6231);
		return a;
	}

	@Test
	public void expandTwoCells() throws Exception {
		// Column 1 holds the sequence [1,2] then b, column 2 holds [5,6] then [7]; expanding both
		// cells of the first record spreads them into rows, giving 1 2 b and 5 6 7.
		SheetGex s = sheet(2, 2, new Sequence(new Object[] { 1, 2 }), new Sequence(new Object[] { 5, 6 }), "b", new Sequence(new Object[] { 7 }));
		cmd(6405, ok("jBOK"));
		assertEquals("1 2 b", col(s, 1));
		assertEquals("5 6 7", col(s, 2));
	}

	@Test
	public void locateThenQuickLocate() throws Exception {
		SheetGex s = sheet(2, 1, 3, "x", 1, "y", 3, "z", 2, "w");
		cmd(6461, w -> {
			box(w, "jCBVal").setSelectedItem("@");
			ok("jBOK").accept(w);
		});
		// From row 2 (n = 3) the locate lands on row 4, the other record with n = 3, and the quick
		// locate that follows returns to row 2.
		assertEquals(4, s.control.getActiveCell().getRow());
		run(6462);
		assertEquals(2, s.control.getActiveCell().getRow());
	}

	/** The print preview of a page range beyond the document opens with no page to show. */
	@Test
	public void printPreviewOfMissingPage() throws Exception {
		SheetGex s = sheet(2, 1, "a", 1);
		edt(() -> {
			try {
				// Any Throwable from building, setting page 99 beyond this one-record sheet or
				// disposing is rethrown, so the test passes only when all three complete.
				com.brirotec.ide.gex.print.PrintFrame p = new com.brirotec.ide.gex.print.PrintFrame(
						new com.brirotec.ide.gex.print.PageBuilder(s.control, s.control.gex.getPrintSetup(), null));
				p.setPrintablePages(99);
				p.dispose();
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		});
	}
}
