/*
 * Tests a UnitServer and a UnitClient end to end on a free local port. The server runs on its own
 * thread, and the client retries connect until the server has bound. The test then runs a script
 * and checks task listing, partition file operations through PartitionUtil, cancelling a running
 * task, and shutdown. Steps that change start.home restore it in finally blocks, so later code
 * sees the old value. A second test checks that UnitContext cannot be built without the server
 * licence and that it reads its node list from start.home's config.
 */
package com.brirotec.parallel;

import static org.junit.Assert.*;

import com.brirotec.dm.CanceledException;
import com.brirotec.dm.Env;
import com.brirotec.dm.Sequence;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UnitServerTest {
	@Test
	public void nodeRunsScriptListsTasksAndShutsDown() throws Exception {
		// Scripts named without a path, such as demo.dfx, are resolved from samples/dfx.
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
		// Up to 50 connect attempts are made, 100 ms apart, while the server thread binds.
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
		try {
			uc.ask("alive", java.util.Locale.ROOT); // no client sends a locale: the node reads no such request
			fail();
		} catch (java.io.EOFException e) {
		}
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
		// setProperty returns the previous value, or null if there was none, and the finally block
		// uses it to restore or clear the property.
		String oldHome = System.setProperty("start.home", home.getPath());
		File f = new File(home, "a.txt");
		Files.write(f.toPath(), "x".getBytes());
		// a.txt is uploaded into folder d of partition 0, then renamed to b.txt, so the listing of
		// d must show d/b.txt.
		PartitionUtil.upload("127.0.0.1", port, List.of(f.getPath()), 0, "d");
		PartitionUtil.rename("127.0.0.1", port, List.of(0), "d/a.txt", "b.txt");
		assertEquals("d/b.txt", PartitionUtil.listChildren("127.0.0.1", port, 0, "d").get(0).getFileName());
		try {
			// A path that climbs out of the partition must be refused with a RuntimeException, and
			// the config folder must still exist afterwards.
			PartitionUtil.delete("127.0.0.1", port, List.of(0), List.of("../config"));
			fail();
		} catch (RuntimeException e) {
			assertTrue(cfg.exists());
		} finally {
			if (oldHome == null) System.clearProperty("start.home");
			else System.setProperty("start.home", oldHome);
		}
		File loop = File.createTempFile("loop", ".dfx"); // for without end: only a cancel stops it
		Files.writeString(loop.toPath(), "dfx 1\nsigned false\ncells 2 2\n=0\t\nfor\t>A1=A1+1\n");
		// The future returns the exception instead of throwing it, so the cancel type can be read
		// from its result.
		CompletableFuture<Object> run = CompletableFuture.supplyAsync(() -> {
			try {
				return uc.execute(loop.getPath(), null);
			} catch (Exception e) {
				return e;
			}
		});
		while (uc.getTaskList().length() == 0) Thread.sleep(50);
		// Records are numbered from 1, and field 0 of the first record is passed to cancel as the
		// task's integer id.
		uc.cancel((Integer) uc.getTaskList().getRecord(1).getFieldValue(0), CanceledException.TYPE_DATASTORE);
		assertEquals(CanceledException.TYPE_DATASTORE, ((CanceledException) run.get(10, TimeUnit.SECONDS)).getType());
		assertEquals(0, uc.getTaskList().length());
		uc.shutDown();
		t.join(5000);
		assertFalse(t.isAlive());
		// Once the server has shut down, the client returns null for the task list.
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
		File home = Files.createTempDirectory("units").toFile(); // the start home's units, not the working folder's
		new File(home, "config").mkdirs();
		Files.writeString(new File(home, "config/unit.xml").toPath(),
				"<Server><UnitList><Unit Host='127.0.0.1' Port='9382'/></UnitList></Server>");
		String oldHome = System.setProperty("start.home", home.getPath());
		try {
			// Port 9382 can only come from the unit.xml under the temporary start.home.
			assertEquals(9382, UnitContext.listNodes().get(0).getPort());
		} finally {
			if (oldHome == null) System.clearProperty("start.home");
			else System.setProperty("start.home", oldHome);
		}
	}
}
