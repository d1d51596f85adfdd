/*
 * A thread that reads a process stream line by line, in the default charset, until the stream
 * ends, passing each line in order to executor.addMsg.
 */
package com.brirotec.ide.dfx.query.webutil.command;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Drains a process stream, handing each line to the executor. */
public class StreamGobbler extends Thread {
	private InputStream is;
	private CommandExecutor executor;

	public StreamGobbler(InputStream is, CommandExecutor executor) {
		this.is = is;
		this.executor = executor;
	}

	public void run() {
		// The stream is closed on exit, and a read error ends the thread silently.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
			for (String line; (line = br.readLine()) != null;) {
				executor.addMsg(line);
			}
		} catch (Exception e) {
		}
	}
}
