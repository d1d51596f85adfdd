/*
 * Gives each test a temporary start.home with an empty config folder and restores the previous
 * property afterwards. The console test starts a real UnitServer on a free port, lists it beside a
 * port with no listener, and reads each unit's state from the console's private table. The options
 * test checks that OK writes unit.xml and config.xml back, keeping values it did not show. It also
 * checks that a unit.xml that fails to load is left as it was.
 */
package com.brirotec.ide.dfx.dialog;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.parallel.UnitServer;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UnitDialogsTest {
	private File cfg;
	private String oldHome;

	@Before
	public void home() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File home = Files.createTempDirectory("units").toFile();
		cfg = new File(home, "config");
		cfg.mkdirs();
		// setProperty returns the previous value, kept so restore can put it back or clear it.
		oldHome = System.setProperty("start.home", home.getPath());
		com.brirotec.dm.Env.setMainPath(home.getPath());
	}

	@After
	public void restore() {
		if (oldHome == null) System.clearProperty("start.home");
		else System.setProperty("start.home", oldHome);
	}

	@Test
	public void consoleShowsWhichUnitsAnswer() throws Exception {
		int port;
		// The socket is closed at once; only its free port number is kept and handed to
		// UnitServer.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		UnitServer us = new UnitServer("127.0.0.1", port);
		// run blocks while serving, so it gets its own thread; its exceptions are ignored.
		new Thread(() -> {
			try {
				us.run();
			} catch (Exception e) {
			}
		}).start();
		// Gives the server time to listen before the console probes the units.
		Thread.sleep(500);
		// Two units: the live server and port 1, where nothing is expected to answer.
		Files.write(new File(cfg, "unitconfig.xml").toPath(), ("<Config><UnitList><Unit Host='127.0.0.1' Port='" + port
				+ "'/><Unit Host='127.0.0.1' Port='1'/></UnitList></Config>").getBytes());
		UnitConsole uc = new UnitConsole();
		Field f = UnitConsole.class.getDeclaredField("unitTable");
		f.setAccessible(true);
		JTableEx t = (JTableEx) f.get(uc);
		// Column 3 holds 0 for the unit that answers and 1 for the one that does not.
		assertEquals((byte) 0, t.data.getValueAt(0, 3));
		assertEquals((byte) 1, t.data.getValueAt(1, 3));
		// Stops the server started above through its own client call.
		new com.brirotec.parallel.UnitClient("127.0.0.1", port).shutDown();
		uc.dispose();
	}

	@Test
	public void optionsDialogSavesUnitXml() throws Exception {
		// config.xml and unit.xml are written before the dialog is built, so it loads them; onOk
		// with a null event saves them back.
		Files.write(new File(cfg, "config.xml").toPath(), ("<Config><logLevel>INFO</logLevel><tempPath>tmp9</tempPath>"
				+ "<localHost>127.0.0.9</localHost></Config>").getBytes());
		Files.write(new File(cfg, "unit.xml").toPath(), ("<Server><UnitList><Unit Host='127.0.0.1' Port='8281' nodeTask='3' callxTask='2'/></UnitList>"
				+ "<tempTimeout>7200</tempTimeout></Server>").getBytes());
		DialogUnitConfig d = new DialogUnitConfig();
		d.onOk(null);
		String s = new String(Files.readAllBytes(new File(cfg, "unit.xml").toPath()));
		// tempTimeout and nodeTask have no field of their own in this check, yet both must survive
		// the save.
		assertTrue(s, s.contains("<tempTimeout>7200</tempTimeout>") && s.contains("nodeTask=\"3\""));
		s = new String(Files.readAllBytes(new File(cfg, "config.xml").toPath())); // the general tab: where it was read
		assertTrue(s, s.contains("<tempPath>tmp9</tempPath>") && s.contains("<localHost>127.0.0.9</localHost>"));
		// Saving must not create brirotecConfig.xml in the config folder.
		assertFalse(new File(cfg, "brirotecConfig.xml").exists());
		d.dispose();
		// Port x is not a number, so loading this file fails.
		byte[] bad = "<Server><UnitList><Unit Host='127.0.0.1' Port='x'/></UnitList></Server>".getBytes();
		Files.write(new File(cfg, "unit.xml").toPath(), bad);
		// Every 300 ms, any other showing window is disposed while the dialog is built, which
		// closes the load error's box without a user.
		javax.swing.Timer closer = new javax.swing.Timer(300, e -> { // the load error's message box
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w.isShowing() && !(w instanceof DialogUnitConfig)) w.dispose();
			}
		});
		closer.start();
		d = new DialogUnitConfig();
		closer.stop();
		d.onOk(null);
		// OK after a failed load must leave the bytes on disk unchanged.
		assertArrayEquals(bad, Files.readAllBytes(new File(cfg, "unit.xml").toPath())); // not written over
		d.dispose();
	}
}
