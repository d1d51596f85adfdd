package com.brirotec.dm.table.blockfile.blockfileLI;

import com.brirotec.dm.table.blockfile.BlockIndex;

/** A block of a link of an LI block file. */
public class BlockIndexLI extends BlockIndex {
}
