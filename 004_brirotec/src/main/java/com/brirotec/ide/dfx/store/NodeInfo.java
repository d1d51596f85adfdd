/*
 * Holds one unit server's address together with state that other code fills in: whether it
 * answered, and its task table and parameters by space. Identity is host and port only.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.dm.Param;
import com.brirotec.dm.Table;

import java.util.HashMap;

/** A unit server of the store explorer: host and port, whether it answered, its tasks and parameters. */
public class NodeInfo {
	private String host;
	private int port;
	/**
	 * False until some caller sets it; refreshAll and connectedPartitions use it to decide which
	 * units get partitions.
	 */
	private boolean connected;
	private Table tasks;
	private HashMap<String, Param[]> params;

	public NodeInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public boolean isConnected() { return connected; }
	public void setConnected(boolean b) { connected = b; }
	public Table getTasks() { return tasks; }
	public void setTasks(Table t) { tasks = t; }
	public HashMap<String, Param[]> getParams() { return params; }
	public void setParams(HashMap<String, Param[]> p) { params = p; }

	/** Same unit: same host and port. */
	public boolean equals(Object o) {
		// String.valueOf keeps a null host from throwing on this side; tasks, params and connected
		// play no part.
		return o instanceof NodeInfo && ((NodeInfo) o).port == port && String.valueOf(host).equals(((NodeInfo) o).host);
	}

	public int hashCode() {
		// For example, host "a" with port 1 gives 97 * 31 + 1 = 3008.
		return String.valueOf(host).hashCode() * 31 + port;
	}

	public String toString() {
		return host + ":" + port;
	}
}
