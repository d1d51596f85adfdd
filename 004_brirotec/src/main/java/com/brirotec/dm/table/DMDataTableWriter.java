/*
 * Splits each row added for a DMDataTable across one DMDataColWriter per column, element i going
 * to column i; rows go in through add, and finish then finishes the column writers in column
 * order.
 */
package com.brirotec.dm.table;

import java.io.IOException;
import java.util.ArrayList;

//Data table writer, one column writer per column
public class DMDataTableWriter {
	protected DMDataTable table = null;
	protected int colCount = 0;
	protected ArrayList<DMDataColWriter> writers = null;
	private boolean ifFinish = false;

	public DMDataTableWriter(DMDataTable t) throws Exception {
		this.table = t;
		writers = new ArrayList<DMDataColWriter>();
		// The lock is held only while the column count is read and the writers are built; columns
		// are fetched by 1-based position.
		table.lock();
		colCount = t.getLinkCount();
		for (int i=0; i<colCount; i++) {
			DMDataColumn col = t.getColumn(i + 1);
			DMDataColWriter writer = new DMDataColWriter(col);
			writers.add(writer);
		}
		table.unlock();
	}

	public void add(Object objs[]) throws IOException {
		for (int i=0; i<colCount; i++) {
			// objs must hold at least colCount entries; any extra entries are ignored.
			writers.get(i).addObject(objs[i]);
		}
	}

	public void finish() throws Exception {
		for (int i=0; i<colCount; i++) {
			writers.get(i).finish();
		}
	}
}
