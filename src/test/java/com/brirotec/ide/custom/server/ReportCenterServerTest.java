/*
 * Runs ReportCenterStub over a temporary root and drives ReportCenterServer against it: a refused
 * login, a good login, listing, reading a file, the database list, and a path that leaves the
 * root. The server is stopped in finally even when an assertion fails.
 */
package com.brirotec.ide.custom.server;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import reportcenter.ReportCenterStub;

public class ReportCenterServerTest {
	@Test
	public void loginListOpen() throws Exception {
		File root = Files.createTempDirectory("rc").toFile();
		// Port 0 lets the system choose a free port, which is read back from the server's address
		// to build the URL.
		HttpServer hs = new ReportCenterStub(root, "demo", "pw").start(0);
		try {
			ReportCenterServer rc = new ReportCenterServer("http://127.0.0.1:" + hs.getAddress().getPort() + "/");
			try {
				rc.login("demo", "wrong");
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().contains("Invalid"));
			}
			// The file is written after the stub starts, so the listing reflects the root at call
			// time.
			Files.write(new File(root, "a.dfx").toPath(), "x=1".getBytes());
			assertTrue(rc.login("demo", "pw"));
			assertEquals("a.dfx", rc.listFiles("").get(0).getFilename());
			assertEquals("x=1", new String(rc.open("a.dfx").readAllBytes()));
			assertEquals("demo", rc.getDBConfigList().get(0).getName());
			try {
				// A path climbing above the root must be refused with a message containing
				// Outside.
				rc.open("../a.dfx");
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().contains("Outside"));
			}
		} finally {
			hs.stop(0);
		}
	}
}
