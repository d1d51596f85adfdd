/*
 * Copies the shipped system and menu configs into a temporary start.home and writes
 * brirotecConfig.xml with autoConnect set true. It then starts GTM.main and waits up to five
 * seconds, in 100 ms steps, for an active data source. That source must be demo.
 */
package com.brirotec.ide.dfx.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import com.brirotec.ide.dfx.query.common.GV;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The designer started as its user starts it, with a config whose data source connects at start. */
public class GTMStartTest {
	@Test
	public void autoConnectSourceBecomesActive() throws Throwable {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File home = Files.createTempDirectory("gtmstart").toFile();
		new File(home, "config").mkdirs();
		for (String f : new String[] { "systemconfig.xml", "menuconfig.xml" }) {
			Files.copy(new File("config/" + f).toPath(), new File(home, "config/" + f).toPath());
		}
		// Read and written as UTF-8 so that any non-ASCII text in the config survives the replace.
		String cfg = new String(Files.readAllBytes(new File("config/brirotecConfig.xml").toPath()), "UTF-8");
		Files.write(new File(home, "config/brirotecConfig.xml").toPath(),
				cfg.replace("autoConnect=\"false\"", "autoConnect=\"true\"").getBytes("UTF-8"));
		System.setProperty("start.home", home.getPath());
		GTM.main(new String[0]);
		// The connection can come after main returns, hence the polling instead of a single check.
		for (int i = 0; GV.dsActive == null && i < 50; i++) {
			Thread.sleep(100);
		}
		assertEquals("demo", GV.dsActive.getName());
	}
}
