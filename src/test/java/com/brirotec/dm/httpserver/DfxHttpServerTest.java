/*
 * Starts the script HTTP server on a free port, against a temporary root folder that holds two
 * script files and a serverConfig.xml, and then checks its answers over plain HTTP. A request path
 * names a script with its arguments in parentheses. A further path segment passes the first
 * script's result on to a second script.
 */
package com.brirotec.dm.httpserver;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class DfxHttpServerTest {
	@Test
	public void answersScriptRequests() throws Exception {
		File root = Files.createTempDirectory("http").toFile();
		new File(root, "dfx").mkdir();
		Files.writeString(new File(root, "dfx/add.dfx").toPath(), "dfx 1\nsigned false\nparam a\t0\nparam b\t0\ncells 2 1\n=a+b\nreturn A1\n");
		Files.writeString(new File(root, "dfx/twice.dfx").toPath(), "dfx 1\nsigned false\nparam n\t0\ncells 2 1\n=n*2\nreturn A1\n");
		// A ServerSocket on port 0 picks a free port, and it is closed again so that the server
		// can bind that port.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(new File(root, "serverConfig.xml").toPath(), "<config><init-param><name>port</name><value>" + port
				+ "</value></init-param><init-param><name>ralbeTixMainPath</name><value>dfx</value></init-param></config>");
		DfxHttpServer.main(new String[] {root.getPath()});
		assertEquals("5", get(port, "/add.dfx(2,3)"));
		// add.dfx(2,3) gives 5, and twice.dfx doubles that to 10.
		assertEquals("10", get(port, "/add.dfx(2,3)/twice.dfx"));
		// An unknown script gives a body starting with "error:"; openStream would throw on an HTTP
		// error status, so the status here is a success.
		assertTrue(get(port, "/nosuch.dfx(1)").startsWith("error:"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		// The read timeout keeps the test from hanging if the root path never answers.
		c.setReadTimeout(5000);
		assertEquals(200, c.getResponseCode());
	}

	private static String get(int port, String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + port + path).openStream()) {
			return new String(in.readAllBytes(), "UTF-8").trim();
		}
	}
}
