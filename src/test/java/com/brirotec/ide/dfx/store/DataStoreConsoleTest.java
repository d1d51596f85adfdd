/*
 * Tests the data store explorer by running a real DataStoreConsole against UnitServer instances on
 * free local ports. Each test writes the explorer's unit list config and a config/unit.xml that
 * names a temporary partition folder, waits for the server, builds the console and then checks its
 * node and partition trees. Swing timers find the showing JDialogs that the console raises and
 * close or answer them, so a modal box cannot hang a test. The helpers explorerOnOneUnit and
 * closeExplorer share the unitPort field, so closeExplorer must follow the explorerOnOneUnit call
 * that set it.
 */
package com.brirotec.ide.dfx.store;

import static org.junit.Assert.*;

import com.brirotec.ide.common.GM;
import com.brirotec.parallel.UnitServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

/** Needs a display: HEADLESS=false under xvfb-run. */
public class DataStoreConsoleTest {
	@Test
	public void explorerListsConfiguredUnitsWithTheirState() throws Exception {
		int port, dead;
		// Binding two sockets to port 0 yields two free ports, and closing both releases them, so
		// a unit can take port while nothing listens on dead.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			port = a.getLocalPort();
			dead = b.getLocalPort();
		}
		UnitServer us = new UnitServer("127.0.0.1", port);
		// The server runs on its own thread and its exceptions are dropped, so a stopped server
		// cannot fail the test thread.
		new Thread(() -> { try { us.run(); } catch (Exception e) { } }).start();
		File f = new File(GM.getAbsolutePath(StoreConst.CONFIG_FILE));
		f.getParentFile().mkdirs();
		// The live unit is listed before the dead one, which is the node order the assertions
		// below rely on.
		Files.writeString(f.toPath(), "<Config><UnitList><Unit Host=\"127.0.0.1\" Port=\"" + port + "\"/><Unit Host=\"127.0.0.1\" Port=\"" + dead + "\"/></UnitList></Config>");
		File part = Files.createTempDirectory("part0").toFile(), unitXml = new File(GM.getAbsolutePath("config/unit.xml"));
		Files.writeString(new File(part, "a.txt").toPath(), "x");
		Files.writeString(unitXml.toPath(), "<Server><Partitions><Partition name=\"0\" path=\"" + part + "\"/></Partitions></Server>");
		unitXml.deleteOnExit();
		// The pause gives the server thread time to bind before the console tries to connect.
		Thread.sleep(500);
		DataStoreConsole dsc = new DataStoreConsole();
		NodeInfo[] nodes = dsc.nodeTree.getNodes();
		assertEquals(2, nodes.length);
		assertEquals("127.0.0.1:" + port, nodes[0].toString());
		assertTrue(nodes[0].isConnected());
		assertFalse(nodes[1].isConnected());
		assertSame(dsc.partTree, dsc.getTree(StoreTreeNode.TYPE_PART));
		// The first child of the partition tree root is partition 0, and its first child is the
		// a.txt written above.
		StoreTreeNode file = (StoreTreeNode) dsc.partTree.root.getChildAt(0).getChildAt(0); // a.txt of partition 0
		assertTrue(dsc.partTree.removeFile(java.util.Arrays.asList(file)));
		assertFalse(new File(part, "a.txt").exists());
		dsc.dispose();
	}


	@Test
	public void eachUnitIsListedWithThePartitionsOfItsOwnConfig() throws Exception { // a unit holding partitions 0 and 1 was listed with the explorer's partition 0 alone
		File home = Files.createTempDirectory("unit").toFile();
		new File(home, "config").mkdirs();
		new File(home, "p1/d").mkdirs();
		Files.writeString(new File(home, "p1/d/b.txt").toPath(), "b");
		Files.writeString(new File(home, "config/unit.xml").toPath(), "<Server><Partitions><Partition name=\"0\" path=\"p0\"/><Partition name=\"1\" path=\"p1\"/></Partitions></Server>");
		int other;
		try (ServerSocket a = new ServerSocket(0)) {
			other = a.getLocalPort();
		}
		// The child JVM runs this class's main with start.home set to home, so its unit reads the
		// unit.xml with partitions 0 and 1 instead of the explorer's.
		Process p = new ProcessBuilder("java", "-Dstart.home=" + home, "-cp", System.getProperty("java.class.path"), getClass().getName(), "" + other).start();
		java.util.concurrent.atomic.AtomicBoolean failed = new java.util.concurrent.atomic.AtomicBoolean();
		// Any dialog that shows up counts as a failure and is disposed, so the test records it
		// instead of blocking on it.
		javax.swing.Timer closer = new javax.swing.Timer(300, e -> { // the explorer's error box
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w.isShowing() && w instanceof javax.swing.JDialog) {
					failed.set(true);
					w.dispose();
				}
			}
		});
		try {
			// The loop polls every 100 ms and gives up after 100 tries, about ten seconds, when
			// the child unit never accepts a connection.
			for (int i = 0; !connects(other); i++) {
				assertTrue(i < 100);
				Thread.sleep(100);
			}
			closer.start();
			DataStoreConsole dsc = explorerOnOneUnit(Files.createTempDirectory("part0").toFile(), other); // the explorer's own unit.xml: partition 0
			StoreTreeNode root = (StoreTreeNode) dsc.nodeTree.getRoot();
			// The local unit has only partition 0 from the explorer's unit.xml, while the child
			// unit at index 1 reports both of its own partitions.
			assertEquals(1, root.getChildAt(0).getChildCount());
			assertEquals(2, root.getChildAt(1).getChildCount()); // 0 and 1
			assertEquals(2, dsc.partTree.root.getChildCount());
			StoreTreeNode d = (StoreTreeNode) dsc.partTree.root.getChildAt(1).getChildAt(0);
			dsc.partTree.selectNode(d); // lists d of partition 1
			assertEquals(1, d.getChildCount());
			closeExplorer(dsc);
			assertFalse(failed.get());
		} finally {
			closer.stop();
			// The child unit is first asked to shut down through a client, and the process is then
			// destroyed in case it is still running.
			new com.brirotec.parallel.UnitClient("127.0.0.1", other).shutDown();
			p.destroy();
		}
	}

	/**
	 * Returns true only when a connect to the port completes without throwing.
	 */
	private boolean connects(int port) {
		try {
			new com.brirotec.parallel.UnitClient("127.0.0.1", port).connect();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A unit of its own start home, on the port given. */
	public static void main(String[] args) throws Exception {
		// The port comes from the first argument, and the unit's partitions come from the
		// start.home given to this JVM.
		new UnitServer("127.0.0.1", Integer.parseInt(args[0])).run();
	}

	@Test
	public void pasteIntoAnotherFolderAsksBeforeOverwritingTheItemOfThatName() throws Exception {
		assertEquals("inner", pasteRootFileIntoFolderHoldingOneOfThatName(javax.swing.JOptionPane.NO_OPTION));
	}

	@Test
	public void closingTheOverwriteQuestionKeepsTheItem() throws Exception {
		assertEquals("inner", pasteRootFileIntoFolderHoldingOneOfThatName(null)); // the close box
	}

	/** Copies a.txt ("root") of the partition root onto folder d holding a.txt ("inner"), answers the overwrite question (null: closes it), and returns d/a.txt. */
	private String pasteRootFileIntoFolderHoldingOneOfThatName(Object answer) throws Exception {
		File part = Files.createTempDirectory("part0").toFile();
		new File(part, "d").mkdir();
		Files.writeString(new File(part, "a.txt").toPath(), "root");
		Files.writeString(new File(part, "d/a.txt").toPath(), "inner");
		DataStoreConsole dsc = explorerOnOneUnit(part);
		StoreTreeNode partNode = (StoreTreeNode) dsc.nodeTree.getRoot().getChildAt(0).getChildAt(0);
		StoreTreeNode dir = dsc.nodeTree.getChildByName(partNode, "d");
		dsc.nodeTree.selectNode(dir); // lists d/a.txt
		// Copying the root a.txt means the paste into d meets an existing file of the same name,
		// which should raise the overwrite question.
		StoreUtil.copyNode(StoreTreeNode.TYPE_NODE, dsc.nodeTree.getChildByName(partNode, "a.txt"), false);
		java.util.concurrent.atomic.AtomicBoolean asked = new java.util.concurrent.atomic.AtomicBoolean();
		javax.swing.Timer answerer = new javax.swing.Timer(300, e -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				// Only a dialog whose first content component is a JOptionPane counts as the
				// question. setValue gives the answer, and WINDOW_CLOSING imitates the close box.
				if (w.isShowing() && w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof javax.swing.JOptionPane) {
					asked.set(true);
					if (answer == null) w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING));
					else ((javax.swing.JOptionPane) ((javax.swing.JDialog) w).getContentPane().getComponent(0)).setValue(answer);
				}
			}
		});
		answerer.start();
		// For both a No answer and a closed box, paste must return false and leave d/a.txt reading
		// "inner".
		boolean pasted = dsc.nodeTree.paste(dir);
		answerer.stop();
		closeExplorer(dsc);
		assertTrue(asked.get());
		assertFalse(pasted);
		return Files.readString(new File(part, "d/a.txt").toPath());
	}

	@Test
	public void newFolderInAFolderHoldingOneOfThatNameTakesTheNextName() throws Exception {
		File part = Files.createTempDirectory("part0").toFile();
		// A folder that already carries the new-folder title forces newFolder to choose another
		// name, and the assertion expects the suffix "(1)".
		new File(part, "d/" + StoreConst.TITLE_NEW_FOLDER).mkdirs();
		DataStoreConsole dsc = explorerOnOneUnit(part);
		StoreTreeNode dir = dsc.nodeTree.getChildByName((StoreTreeNode) dsc.nodeTree.getRoot().getChildAt(0).getChildAt(0), "d");
		dsc.nodeTree.selectNode(dir); // lists d's folder
		dsc.nodeTree.newFolder(dir);
		closeExplorer(dsc);
		assertTrue(new File(part, "d/" + StoreConst.TITLE_NEW_FOLDER + "(1)").isDirectory());
	}

	/**
	 * Port of the unit that explorerOnOneUnit starts. closeExplorer reads it to shut that unit
	 * down.
	 */
	private int unitPort;

	/** Opens the explorer on one running unit whose partition 0 is the folder part (and on the units of the other ports). */
	private DataStoreConsole explorerOnOneUnit(File part, int... others) throws Exception {
		try (ServerSocket a = new ServerSocket(0)) {
			unitPort = a.getLocalPort();
		}
		UnitServer us = new UnitServer("127.0.0.1", unitPort);
		new Thread(() -> { try { us.run(); } catch (Exception e) { } }).start();
		File f = new File(GM.getAbsolutePath(StoreConst.CONFIG_FILE)), unitXml = new File(GM.getAbsolutePath("config/unit.xml"));
		f.getParentFile().mkdirs();
		String units = "<Unit Host=\"127.0.0.1\" Port=\"" + unitPort + "\"/>";
		// Each extra port adds a Unit after the local one, so the local unit stays first in the
		// list.
		for (int o : others) units += "<Unit Host=\"127.0.0.1\" Port=\"" + o + "\"/>";
		Files.writeString(f.toPath(), "<Config><UnitList>" + units + "</UnitList></Config>");
		Files.writeString(unitXml.toPath(), "<Server><Partitions><Partition name=\"0\" path=\"" + part + "\"/></Partitions></Server>");
		// The explorer's unit.xml is removed when the JVM exits.
		unitXml.deleteOnExit();
		Thread.sleep(500);
		return new DataStoreConsole();
	}

	private void closeExplorer(DataStoreConsole dsc) {
		new com.brirotec.parallel.UnitClient("127.0.0.1", unitPort).shutDown();
		dsc.dispose();
	}
}
