package com.brirotec.ide.manager.update;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UpdateManagerTest {
	@Test
	public void downloadsANewerVersionFromTheUpdateFolder() throws Exception {
		File home = Files.createTempDirectory("upd").toFile(), upd = new File(home, "update"), server = new File("samples/update/server");
		upd.mkdirs();
		Files.write(new File(upd, "server.txt").toPath(), ("url=" + server.toURI().toString().replaceAll("/$", "")
				+ "\nupdateZip=update.zip\nversion=1.0\nrestart=bin/restart.sh\n").getBytes());
		new File(upd, "update.zip1.1.tsk").createNewFile();
		String old = System.setProperty("start.home", home.getPath());
		try {
			UpdateManager.autoCheckUpdate((byte) 1);
			for (int i = 0; i < 50 && !new File(upd, "notUpdated.txt").exists(); i++) Thread.sleep(100);
			assertArrayEquals(Files.readAllBytes(new File(server, "update.zip").toPath()), Files.readAllBytes(new File(upd, "update.zip").toPath()));
		} finally {
			if (old == null) System.clearProperty("start.home");
			else System.setProperty("start.home", old);
		}
	}
}
