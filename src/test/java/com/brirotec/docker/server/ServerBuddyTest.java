/*
 * Drives the docker server side over sockets, using DataType's int, string and serialized-object
 * framing. One test runs a ServerBuddy thread on a single accepted loopback socket. Others start a
 * whole ImServer as a separate JVM in a temp folder that holds its docker_server.xml and
 * docker_users.xml. Docker commands go to a stub script whose log, named by DOCKER_STUB_LOG, shows
 * which commands ran. Further tests check that readSerial accepts the user record but rejects
 * other classes, and that ImUtils.execCmd ends on long output.
 */
package com.brirotec.docker.server;

import static org.junit.Assert.*;

import com.brirotec.docker.utils.DataType;
import com.brirotec.docker.utils.ImCommon;
import com.brirotec.docker.utils.ImConfig;
import com.brirotec.docker.utils.ImUserInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class ServerBuddyTest {
	@Test
	public void startsAndStopsOneDockerPerBuddy() throws Exception {
		File log = new File(Files.createTempDirectory("docker").toFile(), "docker.log");
		// The env assignment placed before the stub path sends the docker commands to the stub
		// with its log path set; ImConfig's command fields are static, so the change holds for the
		// rest of this JVM.
		String docker = "DOCKER_STUB_LOG=" + log + " " + new File("stubs/bin/docker").getAbsolutePath() + " ";
		ImConfig.docker_shell_start = ImConfig.docker_shell_start.replace("docker ", docker);
		ImConfig.docker_shell_stop = ImConfig.docker_shell_stop.replace("docker ", docker);
		ImUserInfo u = new ImUserInfo();
		u.m_name = "u";
		u.m_uuid = "id";
		u.m_mem = "64m";
		u.m_cpu = "128";
		u.m_homePath = "/tmp/u";
		// The buddy's port 6101 reappears in the expected port mapping -p 6101:8281.
		u.m_buddies.add(new ImUserInfo.Buddy("127.0.0.1", 6101));
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket c = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort())) {
			// The buddy runs as its own thread on the server end of the loopback pair, while the
			// test writes to the client end.
			new ServerBuddy(new ImCommon(), ss.accept()).start();
			DataType.writeInt(c.getOutputStream(), 1010);
			DataType.writeSerial(c.getOutputStream(), u);
			// After code 1010 and the serialized user, the buddy replies 1 and then the name and
			// uuid joined by '&'.
			assertEquals(1, DataType.readInt(c.getInputStream()));
			assertEquals("u&id", DataType.readString(c.getInputStream()));
		}
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket c = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort())) {
			ServerBuddy b = new ServerBuddy(new ImCommon(), ss.accept());
			b.start();
			DataType.writeInt(c.getOutputStream(), 1011);
			DataType.writeString(c.getOutputStream(), "u");
			DataType.writeInt(c.getOutputStream(), 1);
			// join waits up to five seconds for the buddy thread to end, so the stop command is
			// logged before the log is read.
			b.join(5000);
		}
		String s = new String(Files.readAllBytes(log.toPath()));
		// The container name img_u_0 is built from user u, and the log must end with the rm, so
		// the stop came last.
		assertTrue(s, s.contains("docker run -dti -m 64m --cpu-shares 128 --name img_u_0 -p 6101:8281"));
		assertTrue(s, s.endsWith("docker rm img_u_0\n"));
	}

	@Test
	public void managerRunsADfxInTheContainerItStartedForTheUser() throws Exception {
		File dir = Files.createTempDirectory("manager").toFile(), log = new File(dir, "docker.log");
		int port, buddy;
		// Binding to port 0 and closing at once yields two free port numbers, one for the server
		// and one for the buddy.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			port = a.getLocalPort();
			buddy = b.getLocalPort();
		}
		Files.writeString(new File(dir, "docker_server.xml").toPath(), "<Server><Config><host>127.0.0.1:" + port
				+ "</host><share>share</share><mode>manager</mode></Config></Server>");
		Files.writeString(new File(dir, "docker_users.xml").toPath(), "<Users><User name='m' passwd='p' mem='64m' cpu='128' "
				+ "home='" + dir + "/m'><Buddy ip='127.0.0.1' port='" + buddy + "'/></User></Users>");
		String cp = System.getProperty("java.class.path");
		ProcessBuilder pb = new ProcessBuilder("java", "-cp", cp, ImServer.class.getName()); // started in its own folder
		// DOCKER_STUB_LOG in the child's environment points the stub at this test's log.
		pb.directory(dir).environment().put("DOCKER_STUB_LOG", log.getPath());
		Process p = pb.start();
		Socket c = null;
		// Retries the connection every 100 ms and fails after 100 tries, while the new JVM starts
		// listening.
		for (int i = 0; c == null; i++) {
			try {
				c = new Socket("127.0.0.1", port);
			} catch (java.io.IOException e) {
				assertTrue(i < 100);
				Thread.sleep(100);
			}
		}
		try {
			// Code 1001 with name and password; the int and string of the reply are read and not
			// checked.
			DataType.writeInt(c.getOutputStream(), 1001);
			DataType.writeString(c.getOutputStream(), "m");
			DataType.writeString(c.getOutputStream(), "p");
			DataType.readInt(c.getInputStream());
			DataType.readString(c.getInputStream());
			DataType.writeInt(c.getOutputStream(), 1010);
			// Through the manager, code 1010 is answered with 0, whereas the buddy answered 1
			// above.
			assertEquals(0, DataType.readInt(c.getInputStream()));
			DataType.writeInt(c.getOutputStream(), 1012);
			DataType.writeString(c.getOutputStream(), "demo.dfx");
			assertEquals(0, DataType.readInt(c.getInputStream()));
			String out = DataType.readString(c.getInputStream());
			// The reply holds the script command that runs demo.dfx against the buddy's host and
			// port.
			assertTrue(out, out.startsWith("exec /brirotec/ralbeTix/bin/ralbetix.sh -r /app/demo/demo.dfx 127.0.0.1:" + buddy));
		} finally {
			c.close();
			p.destroy();
		}
		// The stub log shows the exec ran in the container started for user m.
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("docker exec img_m_0 /brirotec"));
	}

	@Test
	public void buddyReadsTheUserObjectButNoOtherObject() throws Exception {
		ImUserInfo u = new ImUserInfo();
		u.m_name = "u";
		u.m_buddies.add(new ImUserInfo.Buddy("127.0.0.1", 6101));
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		DataType.writeSerial(out, u);
		// A round trip of the user record keeps its buddy list and port.
		ImUserInfo r = (ImUserInfo) DataType.readSerial(new java.io.ByteArrayInputStream(out.toByteArray()));
		assertEquals(6101, r.m_buddies.get(0).getPort());
		out.reset();
		DataType.writeSerial(out, new java.util.Date());
		try {
			// A Date is serializable, yet readSerial must refuse it with InvalidClassException.
			DataType.readSerial(new java.io.ByteArrayInputStream(out.toByteArray()));
			fail("a date was read as a message");
		} catch (java.io.InvalidClassException e) {
		}
	}

	@Test
	public void buddyPutsAnUploadInTheHomeOfItsOwnUserRecord() throws Exception {
		File dir = Files.createTempDirectory("buddy").toFile();
		int port;
		try (ServerSocket a = new ServerSocket(0)) {
			port = a.getLocalPort();
		}
		Files.writeString(new File(dir, "docker_server.xml").toPath(), "<Server><Config><host>127.0.0.1:" + port
				+ "</host><share>share</share><mode>buddy</mode></Config></Server>");
		Files.writeString(new File(dir, "docker_users.xml").toPath(), "<Users><User name='m' passwd='p' mem='64m' cpu='128' "
				+ "home='" + dir + "/m'><Buddy ip='127.0.0.1' port='6101'/></User></Users>");
		File up = new File(dir, "up.dfx");
		Files.writeString(up.toPath(), "=1");
		ImUserInfo u = new ImUserInfo();
		u.m_name = "m";
		u.m_passwd = "p";
		// The record names home "other", but the upload must land in the home that
		// docker_users.xml gives for m.
		u.m_homePath = dir + "/other";
		ProcessBuilder pb = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), ImServer.class.getName());
		Process p = pb.directory(dir).start();
		Socket c = null;
		for (int i = 0; c == null; i++) {
			try {
				c = new Socket("127.0.0.1", port);
			} catch (java.io.IOException e) {
				assertTrue(i < 100);
				Thread.sleep(100);
			}
		}
		try {
			DataType.writeInt(c.getOutputStream(), 1004);
			DataType.writeSerial(c.getOutputStream(), u);
			// The file follows code 1004 and the user record on the same socket.
			new com.brirotec.docker.utils.ImUploadFile(c, java.util.logging.Logger.getLogger("test")).sendFile(up.getPath());
			DataType.writeInt(c.getOutputStream(), 1011);
			DataType.writeString(c.getOutputStream(), "m");
			DataType.writeInt(c.getOutputStream(), 0);
			c.setSoTimeout(10000);
			// read returns -1 only when the server has closed the stream; the 10-second timeout
			// makes a silent server fail the test instead of blocking.
			assertEquals(-1, c.getInputStream().read());
		} finally {
			c.close();
			p.destroy();
		}
		assertTrue(new File(dir, "m/demo/up.dfx").exists());
		assertFalse(new File(dir, "other/demo/up.dfx").exists());
	}

	@Test(timeout = 30000)
	public void commandsWithLongOutputEnd() throws Exception {
		// Each seq writes 100000 lines, one to stdout and one to stderr, and exit 1 makes execCmd
		// return false.
		String[] cmd = { "sh", "-c", "seq 1 100000; seq 1 100000 >&2; exit 1" };
		java.util.List<String> vals = new java.util.ArrayList<String>();
		assertFalse(com.brirotec.docker.utils.ImUtils.execCmd(cmd, vals));
		// vals collects the lines of both streams, 200000 in all; the 30-second timeout fails the
		// test if execCmd stays blocked.
		assertEquals(200000, vals.size());
		assertFalse(com.brirotec.docker.utils.ImUtils.execCmd(cmd, 0));
	}
}
