/*
 * BlockManagerAr builds it in initByFile over the table's data link; getBlock takes a tail block
 * through newBlockPos and appends it to that link.
 */
package com.brirotec.dm.table.blockfile.blockfileAr;

import java.io.IOException;

/**
 * Gives the link that stores the index table its further blocks, one block ahead: the table fills
 * the block taken before, whose row lies in an earlier block, so that load meets it in time.
 */
public class IndexBlockLink {
	protected BlockLinkAr link;

	public IndexBlockLink(BlockLinkAr link) {
		this.link = link;
	}

	/**
	 * Takes the next block ahead from the file tail into index, numbered as the table's next row
	 * (the caller registers it so), and joins it to the link. One block is taken: block gets none.
	 */
	public BlockIndexAr getBlock(BlockIndexAr index, BlockIndexAr block) throws IOException {
		BlockManagerAr m = (BlockManagerAr)link.getManager();
		// The table's blocks come from the same file tail as every other link's, so they lie among
		// those blocks in the file.
		index.blockPos = m.newBlockPos();
		index.loc = m.getIndexTable().getLength();
		link.addBlock(index);
		block.blockPos = 281474976710655L;
		return index;
	}
}
