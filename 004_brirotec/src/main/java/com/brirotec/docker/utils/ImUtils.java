/*
 * Helpers for running external commands, probing local TCP ports, finding a session in a user map
 * and copying files. The execCmd overloads start a process, drain stdout on the calling thread and
 * stderr on a helper thread, then judge success by exit code 0 and either print or collect the
 * output lines. execDfx builds on the list form and also treats any "Exception" text in the output
 * as failure. getPort draws candidates from a shared counter and probes them through
 * isLocalePortUsing.
 */
package com.brirotec.docker.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ImUtils {

	public static boolean execCmd(String exec[]) throws IOException {
		// Level 1 prints standard output only, never the error text.
		return execCmd( exec , 1);
	}

	// 执行命令, nShowLogLevel: <=0 不显示输出; 1显示正常返回串; 2执行失败时还显示错误返回串
	// 返回执行是否正确
	public static boolean execCmd(String[] exec, int nShowLogLevel)	throws IOException {
		boolean bRet = false;
		StringBuffer m_execBuf = new StringBuffer();
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(exec);
			// Both outputs are read while the process runs, so a full pipe cannot block it; the exit
			// code alone sets the result.
			FutureTask<byte[]> err = new FutureTask<byte[]>(p.getErrorStream()::readAllBytes);
			new Thread(err).start();
			byte[] out = p.getInputStream().readAllBytes();
			int exitValue = p.waitFor();
			bRet = (exitValue == 0);
			// Stderr is still drained by its thread at level 0, so the process cannot block, but
			// err.get() is never awaited here.
			if (nShowLogLevel <= 0) {
				return bRet;
			}

			String line = "";
			String lineOld = "";
			BufferedReader reader = null;

			{
				reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(out)));

				while ((line = reader.readLine()) != null) {
					m_execBuf.append(line + "\n");
				}
				reader.close();
			}

			// Consecutive identical error lines are collapsed, e.g. "x","x","y" appends "x" then
			// "y"; the same line reappearing later is kept.
			if (!bRet && nShowLogLevel==2) {
				reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(err.get())));

				while ((line = reader.readLine()) != null) {
					if (!lineOld.equals(line)) {
						m_execBuf.append(line + "\n");
						lineOld = line;
					}
				}
				reader.close();
			}

			line = m_execBuf.toString();
			if (line != null	&& !line.isEmpty()) {
				System.out.println("exec: " + line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	// 执行命令, 正常返回串和错误返回串存入vals
	// 返回执行是否正确
	public static boolean execCmd(String[] exec, List<String> vals) throws IOException {
		boolean bRet = false;
		StringBuffer m_execBuf = new StringBuffer();
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(exec);
			// Both outputs are read while the process runs, so a full pipe cannot block it.
			FutureTask<byte[]> err = new FutureTask<byte[]>(p.getErrorStream()::readAllBytes);
			new Thread(err).start();
			byte[] out = p.getInputStream().readAllBytes();
			int exitValue = p.waitFor();
			bRet = (exitValue == 0);
			// With a null list only the exit status is reported and both captured outputs are
			// discarded.
			if (vals == null) {
				return bRet;
			}

			String line = "";
			String lineOld = "";

			BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(out)));

			while ((line = reader.readLine()) != null) {
				vals.add(line);
			}
			reader.close();
			
			// Error lines follow all output lines in vals, so the two streams are not interleaved
			// by time.
			reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(err.get())));

			while ((line = reader.readLine()) != null) {
				if (!lineOld.equals(line)) {
					vals.add(line);
					lineOld = line;
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Matches any os.name starting with "win", ignoring case.
	 */
	public static boolean isWindows() {
		String os = System.getProperty("os.name");
		return os.toLowerCase().startsWith("win");
	}

	private static boolean isLocalePortUsing(int port){
		boolean flag = true;
		try {
			// A failed loopback lookup counts as "in use", so getPort moves past that port.
			flag = isPortUsing("127.0.0.1",port);
		} catch (Exception e) {
		}
		return flag;
	}
	private static boolean isPortUsing(String host, int port) throws UnknownHostException {
		boolean flag = false;
		InetAddress theAddress = InetAddress.getByName(host);
		try {
			// A successful connect means something is listening; any connect error, such as a
			// refusal, reports the port as free.
			Socket socket = new Socket(theAddress, port);
			flag = true;
			socket.close();
		} catch (IOException e) {
		}
		return flag;
	}

	// 获取一个可用的端口
	public static int getPort(AtomicInteger ai) {
		// Every drawn number is consumed even when busy: starting at 7000 with 7000 busy and 7001
		// free, it returns 7001 and leaves the counter at 7002.
		int nport = ai.getAndIncrement();
		// At most five values are probed; if all five are busy, the sixth drawn value is returned
		// without a probe.
		for (int i=0; i<5 && isLocalePortUsing(nport); i++,nport = ai.getAndIncrement()) {
		}
		return nport;
	}

	public static ImUserInfo searchUser( Map<String, ImUserInfo> m , int session) {
		ImUserInfo ret = null;
		// Non-positive sessions return null without scanning; otherwise the first value whose
		// m_connId matches wins.
		if( session <= 0 ) {
			return null;
		}
		for( ImUserInfo info : m.values() ) {
			System.out.println( info.m_connId + "==" + session );
			if( info.m_connId == session ) {
				ret = info;
				break;
			}
		}
		return ret;
	}
	public static boolean execDfx(String dfxFile) throws IOException {
		boolean bRet = false;
		String cmd_dfx = String.format("%s %s %d", ImConfig.docker_client_exec, dfxFile, 6000);
		// The file name is passed as positional parameter $1 (the following "sh" fills $0), so it
		// is not spliced into the script text; cmd_dfx is used only for printing.
		String script_dfx = String.format("%s \"$1\" %d", ImConfig.docker_client_exec, 6000);
		String[] c_dfx = new String[] { "sh", "-c", script_dfx, "sh", dfxFile };

		System.out.println("a1000=" + (cmd_dfx));
		List<String> vals = new ArrayList<String>();
		if (execCmd(c_dfx, vals)) {
			bRet = true;
		}

		StringBuffer m_execBuf = new StringBuffer();
		m_execBuf.delete(0, m_execBuf.length());
		for (String line : vals) {
			m_execBuf.append(line + "\n");
		}
		// Exit code 0 is not enough: any "Exception" in stdout or stderr turns the result false
		// and prints the collected text.
		if (m_execBuf.toString().indexOf("Exception") >= 0) {
			System.out.println(m_execBuf.toString());
			bRet = false;
		}
		return bRet;
	}
	public static void copyFile(File source, File dest) throws IOException {
	    InputStream input = null;
	    OutputStream output = null;
	    try {
	        input = new FileInputStream(source);
	        // An existing dest is truncated and overwritten; data moves in 1024-byte chunks until
	        // read returns -1.
	        output = new FileOutputStream(dest);
	        byte[] buf = new byte[1024];
	        int bytesRead;
	        while ((bytesRead = input.read(buf)) != -1) {
	            output.write(buf, 0, bytesRead);
	        }
	    } finally {
	        if (input != null) {
	            input.close();
	        }
	        if (output != null) {
	            output.close();
	        }
	    }
	}
	public static void main(String[] args) {

		try {
			String dfx = "kk.dfx";
			// Runs execDfx on a relative file name, resolved against the working directory.
			if (ImUtils.execDfx(dfx)) {
				System.out.println("stopDocker: Yes ");
			}else {
				System.out.println("stopDocker: Not ");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main3(String[] args) {

		boolean bRet = false;
		try {
			String cmd = "/usr/bin/docker run -dti -m 50 --cpu-shares 256 "
					+ "--name img_ccc -p 6005:8281 -v /home/docker/share:/share:ro -v /opt/app/ccc:/app "
					+ "ralbetix /brirotec/ralbeTix/bin/ServerConsole.sh -p";
			// The whole command line goes to sh -c, so the shell splits it into arguments; on
			// failure the collected output is printed.
			String[] c_stop = new String[] { "sh", "-c", cmd };

			System.out.println("stopDocker=" + (cmd));
			List<String> vals = new ArrayList<String>();
			if (!ImUtils.execCmd(c_stop, vals)) {
				StringBuffer m_execBuf = new StringBuffer();
				m_execBuf.delete(0, m_execBuf.length());
				for (String line : vals) {
					m_execBuf.append(line + "\n");
				}
				System.out.println(m_execBuf.toString());
				return;
			}
			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean doConfigXml() {
		// Returns true without reading or changing anything.
		return true;
	}
}
