/*
 * sendFile and recvFile mirror each other on the socket's raw streams and close neither, so the
 * socket stays usable for the commands that follow.
 */
package com.brirotec.docker.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.logging.Logger;

/** Sends or receives one file on a socket: name (UTF), length (long), bytes. */
public class ImUploadFile {
	private Socket m_sock;
	private Logger m_loger;

	public ImUploadFile(Socket sock, Logger loger) {
		m_sock = sock;
		m_loger = loger;
	}

	public void sendFile(String path) throws Exception {
		File f = new File(path);
		DataOutputStream dos = new DataOutputStream(m_sock.getOutputStream());
		dos.writeUTF(f.getName());
		dos.writeLong(f.length());
		try (FileInputStream in = new FileInputStream(f)) {
			in.transferTo(dos);
		}
		dos.flush();
	}

	public void recvFile(String dir) throws Exception {
		DataInputStream dis = new DataInputStream(m_sock.getInputStream());
		// Only the last element of the sent name is kept, joined to dir.
		File f = new File(dir, new File(dis.readUTF()).getName());
		long len = dis.readLong();
		f.getParentFile().mkdirs();
		byte[] buf = new byte[8192];
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Each read asks for at most the bytes still due, so no byte after this file is taken
			// from the socket; an early end of stream stops the loop and leaves a short file.
			for (int n; len > 0 && (n = dis.read(buf, 0, (int) Math.min(buf.length, len))) > 0; len -= n)
				out.write(buf, 0, n);
		}
		m_loger.info("received " + f);
	}
}
