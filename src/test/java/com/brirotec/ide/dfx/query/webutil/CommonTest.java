/*
 * Checks that the port and shutdown port stored for a web app under start.home/web/webapps can be
 * written and read back through Common, and that an external entity declared in that app's XML is
 * never expanded when ServerXML parses it.
 */
package com.brirotec.ide.dfx.query.webutil;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CommonTest {
	@Test
	public void appSettingsRoundTripAndExternalEntitiesStayUnread() throws Exception {
		File home = Files.createTempDirectory("common").toFile(), apps = new File(home, "web/webapps");
		apps.mkdirs();
		// The DOCTYPE declares an external entity that points at a real local file, so any text
		// from that file in the root element would show the parser had read it.
		Files.write(new File(apps, "demo.xml").toPath(), ("<!DOCTYPE Server [<!ENTITY x SYSTEM '" + new File("pom.xml").toURI()
				+ "'>]><Server port='1'>&x;<Service><Connector port='2'/><Engine><Host><Context path='/d'/></Host></Engine></Service></Server>").getBytes());
		String old = System.setProperty("start.home", home.getPath());
		try {
			// An empty trimmed root value means that &x; expanded to nothing.
			assertEquals("", ServerXML.getDocument(new File(apps, "demo.xml")).getRootElement().getValue().trim());
			Common.setPort("demo", "7001");
			Common.setShutdownPort("demo", "7005");
			assertEquals("http://localhost:7001/d", Common.getURL("demo", Common.getPort("demo")));
			assertEquals("7005", Common.getShutdownPort("demo"));
			// An app with no XML file is expected to fall back to port 6001.
			assertEquals("6001", Common.getPort("none"));
		} finally {
			System.setProperty("start.home", old);
		}
	}
}
