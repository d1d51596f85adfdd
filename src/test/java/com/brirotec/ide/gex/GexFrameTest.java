package com.brirotec.ide.gex;

import static org.junit.Assert.*;

import com.brirotec.common.Area;
import com.brirotec.ide.common.GV;
import com.brirotec.util.CellSetUtil;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** The editor window (needs a display, e.g. Xvfb): sheets, menu commands, window list, quit. */
public class GexFrameTest {
	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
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
				GMGex.executeCmd((short) 5);
				GMGex.executeCmd((short) 5);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(2, f[0].getAllSheets().length);
		assertTrue(GV.appMenu instanceof MenuGex);
		SheetGex s = (SheetGex) GVGex.appSheet;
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
		edt(() -> assertTrue(f[0].quit()));
		assertFalse(f[0].isDisplayable());
	}
}
