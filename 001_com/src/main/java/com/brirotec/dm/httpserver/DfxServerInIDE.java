/*
 * Runs DfxHttpHandler on a chosen port in an instance that can be started and stopped repeatedly.
 * It reads no configuration, so scripts resolve against whatever DfxHttpServer.dfxHome already
 * holds.
 */
package com.brirotec.dm.httpserver;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class DfxServerInIDE {
	private int maxLinks = 50;
	private int port = 8088;

	private HttpServer server;

	public DfxServerInIDE(int port) {
		this.port = port;
	}

	public boolean start() throws Exception {
		if (server != null) return false;
		server = HttpServer.create(new InetSocketAddress(port), maxLinks);
		server.createContext("/", new DfxHttpHandler());
		server.setExecutor(null);
		server.start();
		System.out.println("The dfx httpServer has started on port " + port);
		return true;
	}

	public boolean stop() {
		if (server == null) return false;
		// Waits up to 5 seconds for open exchanges to finish. Clearing server lets start create a
		// fresh one.
		server.stop(5);
		server = null;
		return true;
	}
}
