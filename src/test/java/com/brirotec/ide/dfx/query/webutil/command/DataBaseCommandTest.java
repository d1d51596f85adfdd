/*
 * Uses menu items to start and stop an HSQL demo database from a temp start.home. It checks that
 * the server accepts JDBC connections, that the items swap their enabled state, and that stopping
 * leaves a properties file under tmp/db.
 */
package com.brirotec.ide.dfx.query.webutil.command;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.brirotec.ide.dfx.query.webutil.menu.HMenuItem;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.DriverManager;

import org.junit.Test;

public class DataBaseCommandTest {
	/**
	 * True only when a JDBC connection to the demo database on loopback opens with user sa; any
	 * failure counts as down.
	 */
	static boolean up() {
		try {
			DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1/demo", "sa", "").close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void menuStartsAndStopsTheDemoDatabase() throws Exception {
		// Binding and releasing 9001 shows the port is free; if it is busy, the test is skipped
		// rather than failed.
		try (ServerSocket s = new ServerSocket(9001)) { // the port the code's URLs name
		} catch (Exception e) {
			assumeTrue("port 9001 busy", false);
		}
		String old = System.getProperty("start.home");
		File home = Files.createTempDirectory("db").toFile();
		new File(home, "bin").mkdirs();
		new File(home, "lib").mkdirs();
		// Gives the temp home the start script under bin and the HSQL jar from the test classpath
		// under lib.
		Files.copy(new File("bin/startDataBase.sh").toPath(), new File(home, "bin/startDataBase.sh").toPath());
		Files.createSymbolicLink(new File(home, "lib/hsqldb.jar").toPath(),
				new File(org.hsqldb.server.Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath());
		System.setProperty("start.home", home.getPath());
		try {
			// Each item's argument list names both items, and the assertions below expect start to
			// disable itself and enable stop.
			HMenuItem start = WebAppCommandTest.item("db1", StartDataBase.class, "demo,db1,db2"), stop = WebAppCommandTest.item("db2", StopDataBase.class, "demo,db2,db1");
			start.doClick();
			boolean up = false;
			for (int i = 0; i < 100 && !(up = up()); i++) Thread.sleep(200);
			assertTrue(up);
			for (int i = 0; i < 50 && start.isEnabled(); i++) Thread.sleep(100);
			assertFalse(start.isEnabled());
			assertTrue(stop.isEnabled());
			stop.doClick();
			// Waits for up to about 20 s for connections to start failing.
			for (int i = 0; i < 100 && up; i++, Thread.sleep(200)) up = up();
			assertFalse(up);
			assertTrue(new File(home, "tmp/db/dqldemo.properties").exists());
		} finally {
			// Stops the database directly if a failed assertion left it running.
			if (up()) Commander.stopDataBase();
			System.setProperty("start.home", old);
		}
	}
}
