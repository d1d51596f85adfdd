/*
 * Stores a column as a block link of a DMDataTable.
 */
package com.brirotec.dm.table;

import com.brirotec.dm.table.blockfile.BlockManagerBase;
import com.brirotec.dm.table.blockfile.blockfileLI.BlockLinkLI;

/** A column of a DMDataTable: its values written one after another in a link of the block file. */
public class DMDataColumn extends BlockLinkLI {
	public DMDataColumn(BlockManagerBase m) throws Exception {
		super(m);
	}

	/** Number of values in the column, counted by reading them. */
	public int getRecordCount() {
		try {
			DMDataColReader reader = new DMDataColReader(this);
			int n = 0;
			// Counts by deserializing every value, so the time grows with the column's size.
			for (; reader.hasNext(); ++n) {
				reader.next();
			}
			// Releases the read lock that the reader's constructor took.
			unlockRead();
			return n;
		} catch (Exception e) {
			// Checked exceptions are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
