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
		String docker = "DOCKER_STUB_LOG=" + log + " " + new File("stubs/bin/docker").getAbsolutePath() + " ";
		ImConfig.docker_shell_start = ImConfig.docker_shell_start.replace("docker ", docker);
		ImConfig.docker_shell_stop = ImConfig.docker_shell_stop.replace("docker ", docker);
		ImUserInfo u = new ImUserInfo();
		u.m_name = "u";
		u.m_uuid = "id";
		u.m_mem = "64m";
		u.m_cpu = "128";
		u.m_homePath = "/tmp/u";
		u.m_buddies.add(new ImUserInfo.Buddy("127.0.0.1", 6101));
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket c = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort())) {
			new ServerBuddy(new ImCommon(), ss.accept()).start();
			DataType.writeInt(c.getOutputStream(), 1010);
			DataType.writeSerial(c.getOutputStream(), u);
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
			b.join(5000);
		}
		String s = new String(Files.readAllBytes(log.toPath()));
		assertTrue(s, s.contains("docker run -dti -m 64m --cpu-shares 128 --name img_u_0 -p 6101:8281"));
		assertTrue(s, s.endsWith("docker rm img_u_0\n"));
	}
}
