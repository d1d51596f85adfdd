/*
 * Each accepted socket gets one thread that loops, reading an int command and its arguments
 * through DataType and replying on the same stream. Its state lives in m_work, whose m_user every
 * command but 1001 requires. Any failing read, including end of stream when the client
 * disconnects, ends in the catch, which logs a warning.
 */
package com.brirotec.docker.server;

import com.brirotec.docker.utils.DataType;
import com.brirotec.docker.utils.ImCommon;
import com.brirotec.docker.utils.ImUploadFile;
import com.brirotec.docker.utils.ImUserInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/*
 * Manager-mode connection: 1001 login (name, password from docker_users.xml) replies connId and
 * name&uuid; then 1004 upload a file into the user's demo folder, 1010 start one docker per buddy,
 * 1012 run a dfx on the buddies (replies 0 and the command's output), 1011 stop them (ends the
 * connection). Replies are an int, -1 with a message on failure.
 */
class ServerThread extends Thread {
	private Socket m_sock;
	private ImCommon m_common;
	private ImWorker m_work;

	public ServerThread(ImCommon common, Socket sk) {
		m_common = common;
		m_sock = sk;
		m_work = new ImWorker(common.m_loger);
	}

	public void run() {
		// try-with-resources closes the socket on every exit: break, return or exception.
		try (Socket s = m_sock) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			for (int cmd = DataType.readInt(in); ; cmd = DataType.readInt(in)) {
				if (cmd != 1001 && m_work.m_user == null) {
					fail(out, "not logged in");
					break;
				}
				boolean ok = true;
				switch (cmd) {
				case 1001:
					if (m_work.checkUser(DataType.readString(in), DataType.readString(in)) == null) {
						fail(out, "invalid user or password");
						return;
					}
					m_work.m_user.m_connId = m_common.m_ai.getAndIncrement();
					DataType.writeInt(out, m_work.m_user.m_connId);
					DataType.writeString(out, m_work.m_user.m_name + "&" + m_work.m_user.m_uuid);
					// continue skips the shared reply below, since connId and name&uuid have
					// already been sent.
					continue;
				case 1004:
					new ImUploadFile(s, m_common.m_loger).recvFile(m_work.m_user.m_homePath + File.separator + "demo");
					break;
				case 1010:
					int n = 0;
					// Containers are named name_0, name_1 and so on in buddy order; because &&
					// short-circuits, one failed start skips starting the rest.
					for (ImUserInfo.Buddy d : m_work.m_user.m_buddies)
						ok = ok && m_work.startDocker(m_work.m_user.m_name + "_" + n++, d.getPort());
					break;
				case 1012:
					ok = m_work.execDfx(DataType.readString(in));
					if (ok) {
						DataType.writeInt(out, 0);
						DataType.writeString(out, m_work.m_sbuf.toString());
						// Success has already replied 0 and the output, so continue skips the
						// shared 0 reply.
						continue;
					}
					break;
				case 1011:
					// Stops the same name_n containers that 1010 named, counted by the size of the
					// buddy list.
					for (int i = 0; i < m_work.m_user.m_buddies.size(); i++)
						m_work.stopDocker(m_work.m_user.m_name + "_" + i);
					DataType.writeInt(out, 0);
					return;
				default:
					fail(out, "unknown command " + cmd);
					return;
				}
				if (ok) {
					DataType.writeInt(out, 0);
				} else {
					fail(out, m_work.m_sbuf.toString());
				}
			}
		} catch (Exception e) {
			m_common.m_loger.warning("ServerThread: " + e);
		}
	}

	private void fail(OutputStream out, String msg) throws Exception {
		DataType.writeInt(out, -1);
		DataType.writeString(out, msg);
	}
}
