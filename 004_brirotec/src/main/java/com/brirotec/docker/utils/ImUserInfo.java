/*
 * Serializable together with its Buddy list, so a whole user can pass through
 * DataType.writeSerial.
 */
package com.brirotec.docker.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A docker user (from docker_users.xml) and the containers (buddies) started for it. */
public class ImUserInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String m_name, m_passwd, m_uuid, m_mem, m_cpu, m_homePath;
	/**
	 * ServerThread assigns m_connId at login from ImCommon.m_ai.
	 */
	public int c_port, m_connId;
	public List<Buddy> m_buddies = new ArrayList<Buddy>();

	/**
	 * ServerThread starts one container per Buddy and passes its port to startDocker.
	 */
	public static class Buddy implements Serializable {
		private static final long serialVersionUID = 1L;
		private String ip;
		private int port;

		public Buddy(String ip, int port) {
			this.ip = ip;
			this.port = port;
		}

		public String getIp() {
			return ip;
		}

		public int getPort() {
			return port;
		}
	}
}
