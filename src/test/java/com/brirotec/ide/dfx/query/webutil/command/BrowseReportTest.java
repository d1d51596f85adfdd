/*
 * Runs the preview command for app demo, which starts the web app and then tries to open it in a
 * browser. On a machine that has a display but no browse support, it expects a message dialog that
 * mentions BROWSE, along with a registered Catalina process.
 */
package com.brirotec.ide.dfx.query.webutil.command;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.configmenu.ICMHandler;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

public class BrowseReportTest {
	@Test
	public void previewStartsTheWebAppAndReportsTheMissingBrowser() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless()); // the command makes a dialog
		assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)); // no real browser opened
		String old = System.getProperty("start.home");
		File home = WebAppCommandTest.home();
		ConfigOptions.sRalbetixDirectory = home.getPath();
		// The IDE stub answers only two messages: the file is not remote, and its name is a file
		// under the temp home. Every other message gets null.
		ICMHandler ide = (msg, arg) -> "isRemoteFile".equals(msg) ? Boolean.FALSE : "getFileName".equals(msg) ? home.getPath() + "/sales.glmd" : null;
		Commander c = Commander.getCommander(BrowsReportInIE.class.getName(), WebAppCommandTest.item("view", BrowsReportInIE.class, "demo"), ide);
		c.setButtonAction(true);
		try {
			c.process("demo");
			String msg = null;
			// Polls for up to about 20 s (100 rounds of 200 ms) for a showing dialog whose first
			// content component is a JOptionPane, keeps its message and disposes it so the run
			// does not block.
			for (int i = 0; i < 100 && msg == null; i++, Thread.sleep(200))
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						msg = String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
						w.dispose();
					}
			assertTrue(msg, msg.contains("BROWSE"));
			assertTrue(CommandExecutor.isExistProcess("process__catalina_start_demo"));
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server running.
			new StopWebApp("demo").run();
			System.setProperty("start.home", old);
		}
	}
}
