/*
 * Runs EmbededTomcatProcessor through StartUtil with start demo true on a background thread and
 * waits for the app to answer 200. A second StartUtil call with stop must then let the starting
 * thread return within 20 s.
 */
package com.brirotec.ide.dfx.query.webutil.starter;

import static org.junit.Assert.*;

import com.brirotec.ide.dfx.query.webutil.StartUtil;
import com.brirotec.ide.dfx.query.webutil.command.CommandExecutor;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class EmbededTomcatProcessorTest {
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void startsAndStopsTheWebApp() throws Exception {
		File home = Files.createTempDirectory("web").toFile(), apps = new File(home, "web/webapps");
		apps.mkdirs();
		int port = freePort(), shut = freePort();
		// Connector and Context sit directly under Server here, without the Service/Engine/Host
		// nesting used in the other tests.
		Files.write(new File(apps, "demo.xml").toPath(), ("<Server port='" + shut + "'><Connector port='" + port
				+ "'/><Context path='/demo' docBase='" + new File("samples/web").getAbsolutePath() + "'/></Server>").getBytes());
		String old = System.setProperty("start.home", home.getPath());
		String cls = EmbededTomcatProcessor.class.getName();
		// The start call blocks while the server runs, so it gets its own thread; any exception is
		// rethrown unchecked and ends that thread.
		Thread t = new Thread(() -> {
			try {
				StartUtil.start(new String[] { cls, "start", "demo", "true" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		try {
			int code = 0;
			// Connection errors are ignored, so code stays 0 until the app answers.
			for (int i = 0; i < 100 && code != 200; i++) {
				Thread.sleep(300);
				try {
					code = ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/demo/demo?action=4").openConnection()).getResponseCode();
				} catch (Exception e) {
				}
			}
			assertEquals(200, code);
			assertTrue(CommandExecutor.isExistProcess("process__catalina_start_demo"));
			StartUtil.start(new String[] { cls, "stop", "demo" });
			// A thread that is still alive after 20 s means stop did not release the blocking
			// start.
			t.join(20000);
			assertFalse(t.isAlive());
		} finally {
			CommandExecutor.killProcesses("process__catalina_start_demo");
			// Clears the property when it was unset before, since System.setProperty rejects null.
			if (old == null) System.clearProperty("start.home");
			else System.setProperty("start.home", old);
		}
	}
}
