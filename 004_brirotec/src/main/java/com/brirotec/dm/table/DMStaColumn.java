/*
 * Statistics column type, built on a block manager in the same way as a DMDataColumn.
 */
package com.brirotec.dm.table;

import com.brirotec.dm.table.blockfile.BlockManagerBase;

/** A column analysed by DMStaColStatistics. */
public class DMStaColumn extends DMDataColumn {
	public DMStaColumn(BlockManagerBase m) throws Exception {
		super(m);
	}
}
