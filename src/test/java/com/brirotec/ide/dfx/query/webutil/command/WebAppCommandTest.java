/*
 * Drives the start and stop menu items for web app demo, which serves samples/web. It waits for an
 * HTTP 200, then for refused connections, and checks the Catalina process registration and the
 * items' enabled state. Its helpers build menu items and a temp start.home that the other command
 * tests reuse.
 */
package com.brirotec.ide.dfx.query.webutil.command;

import static org.junit.Assert.*;

import com.brirotec.ide.dfx.query.webutil.Common;
import com.brirotec.ide.dfx.query.webutil.menu.HMenuItem;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.Test;

public class WebAppCommandTest {
	/**
	 * Builds the menuitem element HMenuItem.getNewItem reads: name and text set to name, the
	 * commander class name and its comma-separated args.
	 */
	static HMenuItem item(String name, Class c, String args) throws Exception {
		Element e = new Element("menuitem").setAttribute("name", name).setAttribute("text", name);
		e.addContent(new Element("commander").setText(c.getName())).addContent(new Element("commanderArgs").setText(args));
		return HMenuItem.getNewItem(e);
	}

	/** A start home whose demo app (samples/web) listens on free loopback ports. */
	static File home() throws Exception {
		File home = Files.createTempDirectory("webapp").toFile(), apps = new File(home, "web/webapps");
		apps.mkdirs();
		int[] p = new int[2];
		// Binding port 0 and closing the socket yields a free port; p[0] becomes the HTTP
		// connector and p[1] the server shutdown port.
		for (int i = 0; i < 2; i++) try (ServerSocket s = new ServerSocket(0)) { p[i] = s.getLocalPort(); }
		Files.write(new File(apps, "demo.xml").toPath(), ("<Server port='" + p[1] + "'><Service><Connector port='" + p[0]
				+ "'/><Engine><Host><Context path='/demo' docBase='" + new File("samples/web").getAbsolutePath() + "'/></Host></Engine></Service></Server>").getBytes());
		// Sets start.home as a side effect, so callers must restore the old value.
		System.setProperty("start.home", home.getPath());
		return home;
	}

	/**
	 * Returns the HTTP status, or -1 on any failure, such as a refused connection after the server
	 * stops.
	 */
	static int get(String url) {
		try {
			return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void menuStartsAndStopsTheWebApp() throws Exception {
		String old = System.getProperty("start.home");
		home();
		HMenuItem start = item("start1", StartWebApp.class, "demo,start1,stop1"), stop = item("stop1", StopWebApp.class, "demo,start1,stop1");
		String url = Common.getURL("demo", Common.getPort("demo")) + "/demo?action=4";
		try {
			start.doClick();
			int code = -1;
			// Polls for up to about 30 s (100 rounds of 300 ms) until the app answers 200.
			for (int i = 0; i < 100 && code != 200; i++, Thread.sleep(300)) code = get(url);
			assertEquals(200, code);
			assertTrue(CommandExecutor.isExistProcess("process__catalina_start_demo"));
			stop.doClick();
			for (int i = 0; i < 100 && code != -1; i++, Thread.sleep(200)) code = get(url);
			assertEquals(-1, code);
			assertFalse(CommandExecutor.isExistProcess("process__catalina_start_demo"));
			// An empty task run on the event thread flushes any enable-state updates already
			// queued, so the checks below see them.
			javax.swing.SwingUtilities.invokeAndWait(() -> {});
			assertTrue(start.isEnabled());
			assertFalse(stop.isEnabled());
		} finally {
			// Kills the process in finally so a failed assertion leaves no server behind.
			CommandExecutor.killProcesses("process__catalina_start_demo");
			System.setProperty("start.home", old);
		}
	}
}
