/*
 * Holds the tree nodes chosen for cut or copy, together with the titles of the first node's
 * ancestors, and passes its text form to GM.clipBoard when it is created.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.ide.common.GM;

import java.util.ArrayList;
import java.util.List;

public class StoreClipBoard {
	private byte type = 3;
	private List<StoreTreeNode> nodes;
	private List<String> paths = new ArrayList<String>();
	private boolean isCut = false;

	public StoreClipBoard(byte type, List<StoreTreeNode> nodes) {
		this.type = type;
		this.nodes = nodes;

		// Walks from the first node's parent up to, but not including, the root, nearest first;
		// nodes must not be empty.
		StoreTreeNode pNode = (StoreTreeNode) nodes.get(0).getParent();
		while (pNode.getLevel() > 0) {
			paths.add(pNode.getTitle());
			pNode = (StoreTreeNode) pNode.getParent();
		}

		GM.clipBoard(this.toString());
	}

	public List<StoreTreeNode> getCopyNodes() {
		return nodes;
	}

	public void setCopyNodes(List<StoreTreeNode> nodes) {
		this.nodes = nodes;
	}

	public byte getType() {
		return type;
	}

	public List<String> getPaths() {
		return paths;
	}

	public void setCut(boolean isCut) {
		this.isCut = isCut;
	}

	public boolean isCut() {
		return isCut;
	}

	public String toString() {
		return nodes.size() == 1 ? nodes.get(0).toString() : nodes.toString();
	}
}
