package com.brirotec.dm.cursor;

import com.brirotec.dm.Table;

/**
 * A cursor storing a new sequence which is joined by several sequences.
 */
public class ConjCursor extends ICursor {
	/**
	 * The cursors are read in order, and index points at the one currently being read.
	 */
	private ICursor []cursors; // Data source
	private int index = 0;

	/**
	 * Constructor
	 * @param cursors
	 */
	public ConjCursor(ICursor[] cursors) {
		this.cursors = cursors;
	}

	/**
	 * Fetch sequence
	 * 
	 * @param n The count of records to fetch
	 * @return A maximum of n records, null if no more records
	 */
	protected Table get(int n) {
		if (cursors == null || n < 1) {
			return null;
		}

		// A null or short fetch means the current cursor is used up. The rest comes from the next
		// cursor through fetch(), which moves on across as many cursors as needed.
		Table table = cursors[index].fetch(n);
		if (table == null || table.length() < n) {
			++index;
			if (index < cursors.length) {
				if (table == null) {
					return fetch(n);
				} else {
					table.append(fetch(n - table.length()), null);
				}
			} else {
				// After the last cursor, every cursor is closed and later calls return null.
				close();
			}
		}

		return table;
	}

	protected int skipOver(int n) {
		if (cursors == null || n < 1) {
			return 0;
		}

		// Skipping carries on into the following cursors until n records are skipped or every
		// cursor has ended.
		int skipCount = cursors[index].skip(n);
		if (skipCount < n) {
			++index;
			if (index < cursors.length) {
				skipCount += this.skip(n - skipCount);
			} else {
				close();
			}
		}

		return skipCount;
	}

	public synchronized void close() {
		if (cursors != null) {
			for (int i = 0, len = cursors.length; i < len; ++i) {
				cursors[i].close();
			}

			cursors = null;
		}
	}
}
