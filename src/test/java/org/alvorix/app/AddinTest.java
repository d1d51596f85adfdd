/*
 * scale.dfx returns s.sum()*k. The first test calls it as a sheet function and expects null, with
 * IsValidCallDfx false. The second starts OdbcServer.main on a daemon thread and calls it through
 * TestODBC, expecting (1+2+3)*5 = 30 as a one-cell table of Long.
 */
package org.alvorix.app;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.brirotec.dm.Env;

public class AddinTest {
	@BeforeClass
	public static void script() throws Exception {
		File dir = Files.createTempDirectory("addin").toFile();
		Files.writeString(new File(dir, "scale.dfx").toPath(), "dfx 1\nsigned false\nparam s\t0\nparam k\t1\ncells 2 1\n=s.sum()*k\nreturn A1\n");
		Env.setMainPath(dir.getPath());
	}

	@Test
	public void sheetFunctionStopsAtTheAddinLicence() {
		RalbetixXll xll = new RalbetixXll();
		// dfx takes a fixed list of argument slots, so the unused ones are passed as null.
		assertNull(xll.dfx("scale", new Object[] {1, 2}, 3, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null));
		assertFalse(xll.IsValidCallDfx());
	}

	@Test
	public void odbcClientGetsTheScriptResult() throws Exception {
		Thread t = new Thread(() -> {
			try {
				odbcserver.OdbcServer.main(new String[0]);
			} catch (Exception e) {
			}
		});
		// As a daemon, the thread's endless accept loop does not keep the JVM running; exceptions
		// from main, such as a port already bound, are dropped.
		t.setDaemon(true);
		t.start();
		// Waits a fixed half second for port 8501 to be bound before the client connects.
		Thread.sleep(500);
		assertArrayEquals(new Object[][] {{30L}}, TestODBC.callDfx("scale", new Object[] {new Object[] {1, 2, 3}, 5}));
	}
}
