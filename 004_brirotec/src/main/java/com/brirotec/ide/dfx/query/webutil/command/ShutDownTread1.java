/*
 * Running it calls CommandExecutor.destroy once and then ends.
 */
package com.brirotec.ide.dfx.query.webutil.command;

/** Shutdown hook: ends the processes the executor started. */
public class ShutDownTread1 extends Thread {
	public void run() {
		CommandExecutor.destroy();
	}
}
