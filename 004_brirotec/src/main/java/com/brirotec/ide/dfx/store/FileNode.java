/*
 * Wraps a FileInfo as one entry of the partition tree and collects, without duplicates, the units
 * that hold that file. Equality and hashing delegate to the wrapped FileInfo.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.parallel.FileInfo;

import java.util.ArrayList;
import java.util.List;

/** A file of a partition as the explorer shows it once, with the units that hold a copy. */
public class FileNode {
	private FileInfo fi;
	private List<NodeInfo> nodeInfos = new ArrayList<NodeInfo>();

	public FileNode(FileInfo fi) {
		this.fi = fi;
	}

	public String getFileName() { return fi.getFileName(); }
	public boolean isDir() { return fi.isDir(); }
	public Integer getPartition() { return fi.getPartition(); }
	public List<NodeInfo> getNodeInfos() { return nodeInfos; }

	/**
	 * contains uses NodeInfo equality, so a unit is listed once per host:port.
	 */
	public void addNodeInfo(NodeInfo ni) {
		if (!nodeInfos.contains(ni)) {
			nodeInfos.add(ni);
		}
	}

	/** The same file: same partition and name. */
	public boolean equals(Object o) {
		return o instanceof FileNode && fi.equals(((FileNode) o).fi);
	}

	public int hashCode() {
		return fi.hashCode();
	}

	/**
	 * Shows only the last path element; for example, "a/b/c.txt" displays as "c.txt".
	 */
	public String toString() {
		return new java.io.File(getFileName()).getName();
	}
}
