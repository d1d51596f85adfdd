/*
 * addFirstBlock seeds blockList, indexList and firstIndexPos from one block, so the link's data
 * and its own index start at that block's position.
 */
package com.brirotec.dm.table.blockfile.blockfileLI;

import com.brirotec.dm.table.blockfile.BlockManagerBase;

/**
 * The link whose blocks hold the index blocks of all the links, its own included: the first
 * index slot of its first block indexes itself.
 */
public class BlockLinkIndexData extends BlockLinkLI {
	public BlockLinkIndexData(BlockManagerBase m) throws Exception {
		super(m);
	}

	/** Starts the link with block, whose first index slot becomes the link's own index block. */
	public void addFirstBlock(BlockIndexLI block) {
		blockList.add(block);
		BlockIndexLI index = new BlockIndexLI();
		index.blockPos = block.blockPos;
		indexList.addBlock(index);
		firstIndexPos = index.blockPos;
		// The data length starts at index_size, 512 by default, so the self-index slot counts as
		// data already held.
		setDataLen(manager.getIndexSize());
	}
}
