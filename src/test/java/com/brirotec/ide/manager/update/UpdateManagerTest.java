/*
 * Drives an update check against a file: URL. A fresh home gets update/server.txt pointing at
 * samples/update/server, autoCheckUpdate downloads in the background, and the test polls for
 * notUpdated.txt for up to five seconds (50 × 100 ms) before comparing the zip. UpdateByZip then
 * installs it, after which the local version must equal the server's. The second test opens the
 * registration dialog, reads its private text area by reflection, and is skipped when no display
 * is available.
 */
package com.brirotec.ide.manager.update;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.brirotec.ide.manager.DialogRegistry;
import com.brirotec.ide.manager.RegCodeInfo;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.JTextArea;

import org.junit.Test;

public class UpdateManagerTest {
	@Test
	public void downloadsANewerVersionFromTheUpdateFolder() throws Exception {
		File home = Files.createTempDirectory("upd").toFile(), upd = new File(home, "update"), server = new File("samples/update/server");
		upd.mkdirs();
		// toURI ends an existing directory with a slash, which replaceAll removes so the url value
		// ends at the folder name.
		Files.write(new File(upd, "server.txt").toPath(), ("url=" + server.toURI().toString().replaceAll("/$", "")
				+ "\nupdateZip=update.zip\nversion=1.0\nrestart=bin/restart.sh\n").getBytes());
		new File(upd, "update.zip1.1.tsk").createNewFile();
		// setProperty returns the earlier value, which the finally block restores, or clears when
		// there was none, so other tests see their own start.home.
		String old = System.setProperty("start.home", home.getPath());
		try {
			UpdateManager.autoCheckUpdate((byte) 1);
			for (int i = 0; i < 50 && !new File(upd, "notUpdated.txt").exists(); i++) Thread.sleep(100);
			assertArrayEquals(Files.readAllBytes(new File(server, "update.zip").toPath()), Files.readAllBytes(new File(upd, "update.zip").toPath()));
			UpdateByZip.update(home.getPath(), new File(upd, "update.zip").getPath()); // as autoUpdate installs it
			HashMap local = UpdateManager.readProperties(new FileInputStream(new File(upd, "server.txt")), true);
			HashMap remote = UpdateManager.readProperties(new FileInputStream(new File(server, "version.txt")), true);
			assertEquals(remote.get("version"), local.get("version")); // nothing more is offered
			assertTrue(new File((String) local.get("restart")).canExecute()); // the project ships the restart script
		} finally {
			if (old == null) System.clearProperty("start.home");
			else System.setProperty("start.home", old);
		}
	}

	@Test
	public void registrationDialogOpensAndShowsTheLicenceRefusal() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DialogRegistry d = new DialogRegistry();
		Field f = DialogRegistry.class.getDeclaredField("userInfoBox");
		f.setAccessible(true);
		assertEquals("invalid license", ((JTextArea) f.get(d)).getText());
		assertNull(RegCodeInfo.rcp);
		d.dispose();
	}
}
