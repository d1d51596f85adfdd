/*
 * Deploys samples/web through WebHost on a free port and posts cell formulas to /demo, one request
 * per step, checking each text reply.
 */
package com.brirotec.web.demo;

import static org.junit.Assert.*;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

import webhost.WebHost;

public class DemoServletTest {
	private String base;

	/**
	 * The query goes in the URL and the formulas form-encoded as the cmds field of the body;
	 * setDoOutput turns the request into a POST, and the whole reply is read as UTF-8 and trimmed.
	 */
	private String post(String query, String cmds) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "?" + query).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("cmds=" + URLEncoder.encode(cmds, "UTF-8")).getBytes());
		return new String(c.getInputStream().readAllBytes(), "UTF-8").trim();
	}

	@Test
	public void calculatesTheSessionGrid() throws Exception {
		// Installs a cookie store so every later HttpURLConnection sends back the cookies the
		// server sets, keeping all posts in one session.
		CookieHandler.setDefault(new CookieManager());
		Server s = WebHost.start("samples/web", 0, "/");
		try {
			base = "http://127.0.0.1:" + ((ServerConnector) s.getConnectors()[0]).getLocalPort() + "/demo";
			// The formulas split at ($$$) fill A1, B1, C1 in order, so B1 = A1*10 = 3*10 = 30; in
			// the later grid A1 is empty and C1 = B1*10 = 30.
			assertTrue(post("action=1", "=1+2($$$)=A1*10").startsWith("A1:1,B1:1,C1:0"));
			assertTrue(post("action=3&cellId=B1", "=1+2($$$)=A1*10").contains(">30<"));
			post("action=1", "($$$)=1+2($$$)=B1*10");
			assertTrue(post("action=3&cellId=C1", "($$$)=1+2($$$)=B1*10").contains(">30<"));
			assertTrue(post("action=2&cellId=A1", "=1/(").startsWith("error:"));
			assertTrue(post("action=6&dfx=../web.xml", "").startsWith("error:Invalid dfx file"));
		} finally {
			s.stop();
		}
	}
}
