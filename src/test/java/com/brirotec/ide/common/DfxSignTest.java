/*
 * Starts DfxSign.main on its own thread with start.home pointing at a temporary directory that
 * holds a copied config. It then polls the open windows: the signing frame must never show, and
 * the licence dialog's centre label must carry the refusal text. Afterwards it writes a new 2 by 2
 * script and sets, then clears, its signed flag, reading the file back after each write.
 */
package com.brirotec.ide.common;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.ide.common.dialog.DialogLicenseWizard;
import com.brirotec.util.CellSetUtil;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JLabel;

import org.junit.Test;

/** DfxSign as the README starts it: it stops at the licence wizard; behind it, a script's signed flag is set and cleared. */
public class DfxSignTest {
	@Test
	public void refusesThenSignedFlag() throws Exception {
		// The windows polled below need a display, so the test is skipped when there is none.
		assumeFalse(GraphicsEnvironment.isHeadless());
		File conf = new File(Files.createTempDirectory("signhome").toFile(), "config");
		conf.mkdirs();
		System.setProperty("start.home", conf.getParent()); // as -Dstart.home=<dir> with its config/
		Files.copy(new File("config/brirotecConfig.xml").toPath(), new File(conf, "brirotecConfig.xml").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// main may block while its dialog is open, so it runs on a daemon thread that cannot keep
		// the JVM alive.
		Thread t = new Thread(() -> DfxSign.main(new String[0]));
		t.setDaemon(true);
		t.start();
		String shown = null;
		// Up to 100 polls 100 ms apart, about ten seconds, stopping as soon as a label text has
		// been read.
		for (int i = 0; i < 100 && shown == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				assertFalse("the signing frame opened", w instanceof DfxSign && w.isShowing());
				if (w instanceof DialogLicenseWizard && w.isShowing()) {
					java.awt.Container c = ((DialogLicenseWizard) w).getContentPane();
					// The message is read from the component in the BorderLayout centre of the
					// dialog's content pane, which this cast needs to be a JLabel.
					shown = ((JLabel) ((BorderLayout) c.getLayout()).getLayoutComponent(BorderLayout.CENTER)).getText();
				}
			}
		}
		assertEquals("<html>No licence: The licence has expired or is missing</html>", shown);

		File dir = Files.createTempDirectory("sign").toFile();
		String path = new File(dir, "a.dfx").getPath();
		CellSetUtil.writePgmCellSet(path, new PgmCellSet(2, 2));
		// The flag is written true and then false, each time over a freshly read copy, so both
		// setting and clearing survive a write and read.
		for (boolean b : new boolean[] { true, false }) {
			PgmCellSet cs = CellSetUtil.readPgmCellSet(path);
			cs.setBriroTecSign(b);
			CellSetUtil.writePgmCellSet(path, cs);
			assertEquals(b, CellSetUtil.readPgmCellSet(path).isBriroTec());
		}
	}
}
