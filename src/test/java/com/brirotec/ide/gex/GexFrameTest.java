/*
 * Holds the Swing plumbing that the display tests share and tests the frame itself. Work on
 * components goes through edt(), which runs it with invokeAndWait; a modal dialog that a command
 * opens would block that call, so answer() first starts a background thread that polls the window
 * list and hands the new dialog to a handler on the EDT. Handlers reach private components by name
 * through field() and by type through find(). Before a GEX is built the tests set gex.exit and
 * point start.home at the temporary directory, as frame() does for the other classes.
 */
package com.brirotec.ide.gex;

import static org.junit.Assert.*;

import com.brirotec.common.Area;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.common.DataSource;
import com.brirotec.ide.common.GV;
import com.brirotec.util.CellSetUtil;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** The editor window (needs a display, e.g. Xvfb): sheets, menu commands, window list, quit. */
public class GexFrameTest {
	static void edt(Runnable r) throws Exception {
		// Must not be called on the EDT itself, where invokeAndWait throws an Error.
		SwingUtilities.invokeAndWait(r);
		// The second, empty call lets events posted while r ran, such as invokeLater work, finish
		// before the caller goes on, so asserts see their effects.
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void windowWithSheets() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("gex.exit", "false");
		System.setProperty("start.home", System.getProperty("java.io.tmpdir"));
		GEX[] f = new GEX[1];
		edt(() -> {
			f[0] = new GEX();
			f[0].setVisible(true);
		});
		edt(() -> {
			try {
				// Running command 5 twice opens two sheets, as the count of 2 below shows.
				GMGex.executeCmd((short) 5);
				GMGex.executeCmd((short) 5);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(2, f[0].getAllSheets().length);
		assertTrue(GV.appMenu instanceof MenuGex);
		// Counts toolbar buttons whose action command is 6150 or 6151; exactly two must exist and
		// both must be disabled.
		int gated = 0;
		for (java.awt.Component b : GVGex.getGexTool().getComponents()) {
			if (b instanceof javax.swing.JButton && ((javax.swing.JButton) b).getActionCommand().matches("615[01]")) {
				assertFalse("no licence: toolbar cut and copy are off, as in the menu", b.isEnabled());
				gated++;
			}
		}
		assertEquals(2, gated);
		SheetGex s = (SheetGex) GVGex.appSheet;
		// v is typed into A1, copied and pasted into A2, then after 151 the cell set is written
		// here, 2007 runs and the file is reopened; one sheet titled by the file must remain, with
		// v at row 2.
		File file = File.createTempFile("gex", ".gex");
		file.deleteOnExit();
		edt(() -> {
			GexTest.type(s, 1, 1, "v");
			try {
				GMGex.executeCmd((short) 6151);
				s.gexEditor.selectCell(new Area(2, 1, 2, 1));
				GMGex.executeCmd((short) 6153);
				GMGex.executeCmd((short) 151);
				CellSetUtil.writeCalcCellSet(file.getPath(), s.control.gex);
				GMGex.executeCmd((short) 2007);
				f[0].openSheetFile(file.getPath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertFalse(GV.toolWin.isVisible());
		SheetGex o = (SheetGex) f[0].getAllSheets()[0];
		assertEquals(1, f[0].getAllSheets().length);
		assertEquals(file.getAbsolutePath(), o.getTitle());
		assertEquals("v", GexTest.text(o, 2, 1));
		// quit returns true and the frame is no longer displayable afterwards.
		edt(() -> assertTrue(f[0].quit()));
		assertFalse(f[0].isDisplayable());
	}

	/**
	 * Dialogs already handed to a handler; Set.add returns false for them, so each modal window is
	 * answered once even while it still shows. The set is never cleared.
	 */
	static java.util.Set<java.awt.Window> seen = new java.util.HashSet<>();

	/** Answers the next modal dialog (not answered before) on the EDT. */
	static void answer(java.util.function.Consumer<java.awt.Window> a) {
		new Thread(() -> {
			// Polls every 50 ms for up to 200 rounds, about 10 seconds; if no new modal dialog
			// shows, the thread ends without answering.
			for (int i = 0; i < 200; i++) {
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w instanceof java.awt.Dialog && ((java.awt.Dialog) w).isModal() && w.isShowing() && seen.add(w)) {
						// invokeLater moves the handler onto the EDT; while the modal dialog
						// shows, its own event loop still dispatches this runnable.
						SwingUtilities.invokeLater(() -> a.accept(w));
						return;
					}
			}
		}).start();
	}

	static Object field(Object o, String name) {
		// Walks up the superclasses because getDeclaredField sees only one class's own fields; a
		// subclass field shadows a superclass one, and a field found nowhere, or any reflection
		// failure, gives null.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (Exception e) {}
		return null;
	}

	static void cmd(int id, java.util.function.Consumer<java.awt.Window> a) throws Exception {
		// answer must start before the command, since executeCmd blocks inside invokeAndWait until
		// its modal dialog closes.
		answer(a);
		edt(() -> {
			try {
				GMGex.executeCmd((short) id);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static java.util.function.Consumer<java.awt.Window> ok(String button, String... boxes) {
		return w -> {
			// Unticks the named check boxes before clicking button; e.g. ok("jBOK", "jCBVisible")
			// clears visibility, then confirms.
			for (String b : boxes) ((javax.swing.JCheckBox) field(w, b)).setSelected(false);
			((javax.swing.JButton) field(w, button)).doClick();
		};
	}

	static java.util.function.Consumer<java.awt.Window> choose(File f) {
		return w -> {
			// The file dialog is searched for its JFileChooser, and approveSelection closes it as
			// if the user had confirmed f.
			javax.swing.JFileChooser fc = (javax.swing.JFileChooser) find((java.awt.Container) w, javax.swing.JFileChooser.class);
			fc.setSelectedFile(f);
			fc.approveSelection();
		};
	}

	static java.awt.Component find(java.awt.Container c, Class k) {
		// Depth first in component order: a match nested in an earlier child wins over a later
		// sibling; null when nothing matches.
		for (java.awt.Component x : c.getComponents()) {
			if (k.isInstance(x)) return x;
			if (x instanceof java.awt.Container && (x = find((java.awt.Container) x, k)) != null) return x;
		}
		return null;
	}

	static GEX frame() throws Exception {
		System.setProperty("gex.exit", "false");
		System.setProperty("start.home", System.getProperty("java.io.tmpdir"));
		GEX[] f = new GEX[1];
		edt(() -> {
			f[0] = new GEX();
			f[0].setVisible(true);
		});
		// The caller owns the returned frame and must quit it.
		return f[0];
	}

	@Test
	public void importTextAndCsv() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		GEX f = frame();
		File t = File.createTempFile("gex", ".txt"), c = File.createTempFile("gex", ".csv");
		t.deleteOnExit();
		c.deleteOnExit();
		// Each file holds a title row n, v and one record, tab separated for .txt and comma
		// separated for .csv; each import opens its own sheet, hence 2 sheets at the end.
		java.nio.file.Files.write(t.toPath(), "n\tv\na\t1\n".getBytes());
		java.nio.file.Files.write(c.toPath(), "n,v\nb,2\n".getBytes());
		cmd(6031, choose(t));
		assertEquals("a", GexTest.text((SheetGex) GVGex.appSheet, 2, 1));
		cmd(6039, choose(c));
		assertEquals("2", GexTest.text((SheetGex) GVGex.appSheet, 2, 2));
		assertEquals(2, f.getAllSheets().length);
		edt(() -> f.quit());
	}

	@Test
	public void propertyAndInfoDialogs() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		GEX f = frame();
		edt(() -> f.openSheet(GMGex.getNewName(), null, false));
		SheetGex s = (SheetGex) GVGex.appSheet;
		edt(() -> {
			s.gexEditor.selectCell(new Area(2, 2, 2, 2));
			s.gexEditor.selectState = 3; // as a click on the row header, then on the column header
			s.gexEditor.selectedRows.add(2);
		});
		// jCBVisible is unticked before OK, so row 2 becomes hidden; the same is done for column 2
		// under select state 4.
		cmd(6161, ok("jBOK", "jCBVisible"));
		assertFalse(s.control.gex.getCalcRowCell(2).isVisible());
		edt(() -> {
			s.gexEditor.selectState = 4;
			s.gexEditor.selectedCols.add(2);
		});
		cmd(6171, ok("jBOK", "jCBVisible"));
		assertFalse(s.control.gex.getCalcColCell(2).isVisible());
		// Cleared so that the assert after 6021's OK proves a pager was built.
		s.control.gex.setPager(null);
		cmd(6021, ok("okButton"));
		assertNotNull(s.control.gex.getPager());
		// 305 and 310 each open a modal dialog that is closed unanswered.
		for (int id : new int[] { 305, 310 }) cmd(id, w -> w.dispose());
		edt(() -> { try { GMGex.executeCmd((short) 115); } catch (Exception e) { throw new RuntimeException(e); } }); // the console is not modal
		assertNotNull(GV.dialogMemory);
		edt(() -> f.quit());
	}

	/** Export text (6011) refuses behind the output gate; the code behind it writes the visible rows. */
	@Test
	public void exportTextBehindGate() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		GEX f = frame();
		edt(() -> f.openSheet(GMGex.getNewName(), null, false));
		SheetGex s = (SheetGex) GVGex.appSheet;
		edt(() -> {
			GexTest.type(s, 1, 1, "a");
			GexTest.type(s, 2, 1, "b");
			GexTest.type(s, 3, 2, "c");
		});
		// Run on a plain thread and joined for 5 seconds: had the command opened a modal file
		// dialog, the thread would still be alive.
		Thread t = new Thread(() -> { try { GMGex.executeCmd((short) 6011); } catch (Exception e) {} });
		t.start();
		t.join(5000);
		assertFalse("no file dialog behind the gate", t.isAlive());
		// With row 2 selected, 6165 leaves it out of the export: the file has one line fewer than
		// the sheet has rows, row 1 (a) first and row 3 (c in column 2) second.
		s.gexEditor.selectState = 3;
		s.gexEditor.selectedRows.add(2);
		GMGex.executeCmd((short) 6165);
		File file = File.createTempFile("gex", ".txt");
		file.deleteOnExit();
		new com.brirotec.dm.FileObject(file.getPath(), com.brirotec.dm.Env.getDefaultCharsetName()).exportSeries(s.toTable(), null, null);
		java.util.List<String> l = Files.readAllLines(file.toPath());
		assertEquals(s.control.gex.getRowCount() - 1, l.size());
		assertEquals("a\t\t", l.get(0).substring(0, 3));
		assertEquals("\tc\t", l.get(1).substring(0, 3));
		edt(() -> f.quit());
	}

	/** Keys on the grid: Escape on a selected cell opens no dialog; Ctrl+Z reaches the menu's undo (6101). */
	@Test(timeout = 30000)
	public void gridKeys() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		GEX f = frame();
		edt(() -> f.openSheet(GMGex.getNewName(), null, false));
		SheetGex s = (SheetGex) GVGex.appSheet;
		java.awt.Component cp = s.control.getContentPanel();
		edt(() -> GexTest.type(s, 1, 2, "abc"));
		KeyEvent esc = new KeyEvent(cp, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
		KeyEvent undo = new KeyEvent(cp, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z, 'z');
		// Escape goes through invokeLater rather than edt so a modal dialog it might open cannot
		// block the test thread.
		SwingUtilities.invokeLater(() -> cp.dispatchEvent(esc));
		// Waits until the Escape event is handled before the window scan; a modal dialog's loop
		// would still run this empty task.
		edt(() -> {});
		boolean shown = false;
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			if (w instanceof java.awt.Dialog && w.isShowing()) {
				shown = true;
				w.dispose();
			}
		}
		assertFalse(shown);
		assertEquals("abc", GexTest.text(s, 1, 2));
		// Ctrl+Z must undo the typing of abc, leaving the cell empty.
		edt(() -> cp.dispatchEvent(undo));
		assertEquals("", GexTest.text(s, 1, 2));
		edt(() -> f.quit());
	}

	/** Excel import (6033, behind the Excel gate) of a file that is no workbook: the message says what is wrong. */
	@Test(timeout = 30000)
	public void badExcelFile() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		GEX f = frame();
		File x = File.createTempFile("gex", ".xlsx");
		x.deleteOnExit();
		Files.write(x.toPath(), "no workbook".getBytes());
		String[] msg = new String[1];
		// The error handler is armed before the file is approved, since approval leads to the
		// message; it reads the JOptionPane's text.
		cmd(6033, w -> {
			answer(e -> {
				Object p = find((java.awt.Container) e, javax.swing.JOptionPane.class);
				msg[0] = String.valueOf(((javax.swing.JOptionPane) p).getMessage());
				e.dispose();
			});
			choose(x).accept(w);
		});
		assertTrue(msg[0], msg[0].contains("OOXML"));
		edt(() -> f.quit());
	}

	/** Options (110), config loaded as GEX.main loads it in a new start home: OK stores the changed option and closes. */
	@Test(timeout = 30000)
	public void optionsAreStored() throws Throwable {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		GEX f = frame();
		// A fresh temporary start home, with install directories and config reset and loaded
		// again, so the options start from a config made here.
		File home = Files.createTempDirectory("gex").toFile();
		System.setProperty("start.home", home.getPath());
		GEX.resetInstallDirectories();
		ConfigFile.reset();
		GV.config = ConfigUtilIde.loadConfig((byte) 2, false);
		ConfigOptions.load();
		boolean v = ConfigOptions.bAutoCalc;
		cmd(110, w -> {
			((javax.swing.JCheckBox) field(w, "jCBAutoCalc")).setSelected(!v);
			((javax.swing.JButton) field(w, "jBOK")).doClick();
		});
		// The in-memory flag is put back before reloading, so the assert passes only when the file
		// holds the new value.
		ConfigOptions.bAutoCalc = v;
		ConfigFile.reset();
		ConfigOptions.load();
		assertEquals(!v, ConfigOptions.bAutoCalc);
		// Restored again because the static option outlives the test; the reset at the end drops
		// the config that refers to the temporary home.
		ConfigOptions.bAutoCalc = v;
		edt(() -> f.quit());
		ConfigFile.reset();
	}

	/** Import a DB table (6035): data source, SQL, progress window; the sheet holds the rows. */
	@Test(timeout = 30000)
	public void importDBTable() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		GEX f = frame();
		// An in-memory HSQLDB database named gexdb, filled with two rows before the dialogs open.
		DataSource ds = new DataSource("hs", "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:gexdb", "SA", "");
		try (java.sql.Statement st = ds.getConnection().createStatement()) {
			st.execute("create table T(N varchar(5), V int)");
			st.execute("insert into T values ('a',1),('b',2)");
		}
		// Added to the shared data source list so the dialog offers it, and removed at the end.
		GV.dsModel.addElement(ds);
		// Two nested modal dialogs: the data source list, then the SQL box, whose handler is armed
		// first because it opens only after jBOK.
		cmd(6035, w -> {
			answer(w2 -> {
				((javax.swing.JTextArea) field(w2, "sql")).setText("select * from T order by V");
				((javax.swing.JButton) field(w2, "jBOK")).doClick();
			});
			((javax.swing.JList) field(w, "list")).setSelectedValue(ds, false);
			((javax.swing.JButton) field(w, "jBOK")).doClick();
		});
		// The sheet may appear after the dialogs close, so the test polls up to 100 times 50 ms;
		// with order by V, b with 2 is the record at row 3.
		for (int i = 0; i < 100 && f.getAllSheets().length == 0; i++) Thread.sleep(50);
		SheetGex s = (SheetGex) f.getAllSheets()[0];
		assertEquals("N", GexTest.text(s, 1, 1));
		assertEquals("b", GexTest.text(s, 3, 1));
		assertEquals("2", GexTest.text(s, 3, 2));
		// By now the progress window must have closed.
		for (java.awt.Window w : java.awt.Window.getWindows()) assertFalse(w instanceof com.brirotec.ide.gex.dialog.DialogDBProgress && w.isShowing());
		GV.dsModel.removeElement(ds);
		edt(() -> f.quit());
	}
}
