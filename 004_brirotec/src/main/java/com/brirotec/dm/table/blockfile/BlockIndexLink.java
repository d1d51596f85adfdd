/*
 * Its one method hands back the chain's entries as an ArrayList of BlockIndex.
 */
package com.brirotec.dm.table.blockfile;

import java.util.ArrayList;

/** A chain of index blocks kept by a block manager. */
public interface BlockIndexLink {
	ArrayList<BlockIndex> getBlocks();
}
