/*
 * Stores a table by columns, one DMDataColumn per link, numbered from 1 for callers and from 0
 * inside the manager.
 */
package com.brirotec.dm.table;

import com.brirotec.dm.table.blockfile.blockfileLI.BlockLinkLI;
import com.brirotec.dm.table.blockfile.blockfileLI.BlockManagerLI;

/** A table stored by columns in a block file: each link of the file is a column. */
public class DMDataTable extends BlockManagerLI {
	/** Column i, from 1. */
	public DMDataColumn getColumn(int i) {
		return (DMDataColumn)getBlockLink(i - 1);
	}

	/** Adds an empty column at the end. */
	public DMDataColumn addColumn() {
		return (DMDataColumn)addLink();
	}

	/**
	 * Creates each link as a DMDataColumn; a checked exception from its constructor is rethrown as
	 * RuntimeException.
	 */
	public BlockLinkLI createBlockLink() {
		try {
			return new DMDataColumn(this);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
