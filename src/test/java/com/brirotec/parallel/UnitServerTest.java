package com.brirotec.parallel;

import static org.junit.Assert.*;

import com.brirotec.dm.Env;
import com.brirotec.dm.Sequence;

import java.net.ServerSocket;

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
