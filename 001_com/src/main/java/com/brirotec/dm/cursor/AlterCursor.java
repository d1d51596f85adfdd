package com.brirotec.dm.cursor;

import com.brirotec.dm.Table;

/**
 * A cursor which renames fields of the sequences fetched from the source cursor.
 */
public class AlterCursor extends ICursor {
	private ICursor cursor; // Data source
	private String[] oldNames;
	private String[] newNames;;

	/**
	 * Constructor
	 * 
	 * @param cursor   Data source
	 * @param oldNames Field names to change
	 * @param newNames New field names
	 */
	public AlterCursor(ICursor cursor, String[] oldNames, String[] newNames) {
		this.cursor = cursor;
		this.oldNames = oldNames;
		this.newNames = newNames;
	}

	/**
	 * Fetch sequence
	 * 
	 * @param n The count of records to fetch
	 * @return A maximum of n records, null if no more records
	 */
	protected Table get(int n) {
		// A closed cursor has no source, so it returns null without fetching.
		if (cursor == null || n < 1) {
			return null;
		}

		Table table = cursor.fetch(n);
		// A missing or empty fetch means the source is used up, so the cursor closes at once and
		// releases it.
		if (table == null || table.length() == 0) {
			close();
			return null;
		}

		// The renaming is applied to every fetched batch, so all batches carry the new field
		// names.
		table.alter(oldNames, newNames);
		return table;
	}

	protected int skipOver(int n) {
		if (cursor != null) {
			return cursor.skip(n);
		} else {
			return 0;
		}
	}

	public synchronized void close() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
			oldNames = null;
			newNames = null;
		}
	}
}
