/*
 * Partition table whose paste goes to the partition tree of the shared explorer frame.
 */
package com.brirotec.ide.dfx.store;

/** Files of the selected partition-tree node, one check column per unit holding them; paste goes to the partition tree. */
public abstract class FileTable extends PartitionTable {
	private static final long serialVersionUID = 1L;

	/**
	 * Needs DataStoreConsole.storeFrame to be set, that is, an explorer frame must already have
	 * been built.
	 */
	public void paste(StoreTreeNode node) {
		((PartitionTree) DataStoreConsole.storeFrame.getTree(StoreTreeNode.TYPE_PART)).paste(node);
	}
}
