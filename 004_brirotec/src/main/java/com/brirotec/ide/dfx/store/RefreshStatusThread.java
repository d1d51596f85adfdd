/*
 * Worker thread that probes one unit node by opening and closing a UnitClient connection, records
 * the result with setOn, then calls the afterFinished hook.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.parallel.UnitClient;

/** Asks a unit node whether its server answers, marks it on or off, then calls afterFinished. */
public class RefreshStatusThread extends Thread {
	private StoreTreeNode node;

	public RefreshStatusThread(StoreTreeNode node) {
		this.node = node;
	}

	public void run() {
		// A node that is not a unit ends the thread without calling afterFinished.
		if (!(node.getUserObject() instanceof NodeInfo)) {
			return;
		}
		NodeInfo ni = (NodeInfo) node.getUserObject();
		UnitClient uc = null;
		try {
			uc = new UnitClient(ni.getHost(), ni.getPort());
			// Any exception from constructing or connecting counts as the unit being off. The
			// client is closed in every case.
			uc.connect();
			node.setOn(true);
		} catch (Exception e) {
			node.setOn(false);
		} finally {
			if (uc != null) {
				uc.close();
			}
		}
		// Runs on this worker thread, not the Swing event thread.
		afterFinished(node);
	}

	/**
	 * Empty hook for subclasses to react once the status is set.
	 */
	void afterFinished(StoreTreeNode node) {
	}
}
