/*
 * Runs an external command and keeps its Process in a static map keyed by an id, so other code can
 * test, kill or replace it. process starts the command, streams its stdout and stderr through
 * addMsg, and blocks until the command exits. Entries leave the map only through killProcesses or
 * a new executor with the same id, so an exited process still makes isExistProcess return true.
 */
package com.brirotec.ide.dfx.query.webutil.command;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

public class CommandExecutor {
	private String[] command;
	private static HashMap processes = new HashMap();

	private static Thread shutdownHook = null;

	// 0表示初始状态，3表示IO异常，4表示其他异常
	private int complet = 0;

	PrintWriter out = null;

	// 进程ID
	private String commondId = null;

	public CommandExecutor(String commondId, String[] cmd, PrintWriter out) {
		this.commondId = commondId;

		// An earlier process under the same id is destroyed and dropped first.
		Process proc = (Process) processes.remove(commondId);
		if (proc != null) {
			proc.destroy();
		}

		this.out = out;
		command = cmd;
	}

	public static boolean isExistProcess(String commondId) {
		if (processes.get(commondId) != null) {
			return true;
		}

		return false;
	}

	protected synchronized void complet() {
		complet++;
	}

	/**
	 * Synchronized so lines from the two gobbler threads are written whole, one at a time.
	 */
	public synchronized void addMsg(String msg) {
		System.out.println(msg);
		out.println(msg);
		out.flush();
	}

	public void process() {
		try {
			if (shutdownHook == null) {
				shutdownHook = new ShutDownTread1();
				Runtime.getRuntime().addShutdownHook(shutdownHook);
			}

			Runtime rt = Runtime.getRuntime();
			Process proc = null;
			// A single-element command goes through exec(String), which splits it on whitespace.
			if (command.length < 2) {
				proc = rt.exec(command[0]);
			} else {
				proc = rt.exec(command);
			}

			// 放入进程缓存
			processes.put(commondId, proc);

			// any error message?
			StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), this);

			// any output?
			StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), this);

			int exitVal;
			errorGobbler.start();
			outputGobbler.start();
			exitVal = proc.waitFor();

			addMsg("exitVal=" + exitVal);

		} catch (IOException e) {
			complet = 3;
			e.printStackTrace();
			addMsg("exception=" + e.getMessage());
		} catch (Throwable t) {
			complet = 4;
			addMsg("Throwable=" + t.getMessage());
		}

	}

	public static void killProcesses(String commondId) {
		Process proc = (Process) processes.remove(commondId);
		if (proc != null) {
			proc.destroy();
		}
	}

	/**
	 * Destroys every stored process but leaves the entries in the map.
	 */
	public static void destroy() {
		Iterator iterator = processes.values().iterator();
		while (iterator.hasNext()) {
			Process proc = (Process) iterator.next();
			proc.destroy();
		}
	}
}
