/*
 * initConfig reads serverConfig.xml from the given root and resolves its main-path init-param, the
 * relative value dfx, against that root, setting the static dfxHome of the DfxHttpServer in the
 * dm.httpserver package. startServer is then expected to stop with the licence expiry message.
 */
package com.brirotec.server.http;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DfxHttpServerTest {
	@Test
	public void servesTheSharedHomeAndStopsAtTheExpiryGate() throws Exception {
		File root = Files.createTempDirectory("http").toFile();
		new File(root, "dfx").mkdir();
		Files.writeString(new File(root, "serverConfig.xml").toPath(),
				"<config><init-param><name>ralbeTixMainPath</name><value>dfx</value></init-param></config>");
		DfxHttpServer server = new DfxHttpServer();
		server.initConfig(root.getPath());
		assertEquals(root.getPath() + "/dfx", com.brirotec.dm.httpserver.DfxHttpServer.dfxHome);
		try {
			server.startServer();
			fail();
		} catch (Exception e) {
			assertEquals("The licence has expired", e.getMessage());
		}
	}
}
