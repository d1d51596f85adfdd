package com.brirotec.parallel;

import static org.junit.Assert.*;

import com.brirotec.dm.Env;
import com.brirotec.dm.Sequence;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class UnitServerTest {
	@Test
	public void nodeRunsScriptListsTasksAndShutsDown() throws Exception {
		Env.setMainPath(new java.io.File("samples/dfx").getAbsolutePath());
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		UnitServer us = new UnitServer("127.0.0.1", port);
		Thread t = new Thread(() -> {
			try {
				us.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		UnitClient uc = new UnitClient("127.0.0.1", port);
		for (int i = 0; i < 50; i++) {
			try {
				uc.connect();
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		Sequence r = (Sequence) uc.execute("demo.dfx", new Object[] { 1 });
		assertEquals("[2,3,4]", r.toString());
		assertEquals(0, uc.getTaskList().length());
		try {
			uc.execute("nosuch.dfx", null);
			fail();
		} catch (Exception e) {
			assertEquals("nosuch.dfx not found", e.getMessage());
		}
		File home = Files.createTempDirectory("unit").toFile(), cfg = new File(home, "config");
		cfg.mkdirs();
		Files.write(new File(cfg, "unit.xml").toPath(), "<Server><Partitions><Partition name='0' path='p0'/></Partitions></Server>".getBytes());
		String oldHome = System.setProperty("start.home", home.getPath());
		File f = new File(home, "a.txt");
		Files.write(f.toPath(), "x".getBytes());
		PartitionUtil.upload("127.0.0.1", port, List.of(f.getPath()), 0, "d");
		PartitionUtil.rename("127.0.0.1", port, List.of(0), "d/a.txt", "b.txt");
		assertEquals("d/b.txt", PartitionUtil.listChildren("127.0.0.1", port, 0, "d").get(0).getFileName());
		try {
			PartitionUtil.delete("127.0.0.1", port, List.of(0), List.of("../config"));
			fail();
		} catch (RuntimeException e) {
			assertTrue(cfg.exists());
		} finally {
			if (oldHome == null) System.clearProperty("start.home");
			else System.setProperty("start.home", oldHome);
		}
		uc.shutDown();
		t.join(5000);
		assertFalse(t.isAlive());
		assertNull(uc.getTaskList());
	}

	@Test
	public void nodeStaysBehindTheServerLicence() throws Exception {
		try {
			new UnitContext();
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("Server Version"));
		}
		assertEquals(8282, UnitContext.listNodes().get(1).getPort());
	}
}
