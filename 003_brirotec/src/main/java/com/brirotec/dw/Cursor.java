/*
 * Serializes every column of an in-memory table into blocks of rows, one BlockLinkReader per
 * column, and reads rows back block by block. block and row hold the read position, and readers
 * holds one open reader per column for the current block; readers is set to null whenever the
 * position moves, so get reopens them at the right block. Readers are indexed by reader position,
 * and a record is rebuilt in field order through seqs.
 */
package com.brirotec.dw;

import java.io.IOException;

import com.brirotec.common.RQException;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.ObjectWriter;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.ICursor;

/**
 * A cursor over a table kept by columns in blocks of rows. The filtered columns come first among
 * the column readers; seqs gives the field each reader fills (-1 for none). Rows that fail a
 * filter are left out; a FindFilter's found member stands for the value.
 */
public class Cursor extends ICursor {
	private final DataStruct ds;
	private final BlockLinkReader[] colReaders;
	private final int[] seqs;
	private IFilter[] filters;
	private FindFilter[] findFilters;
	private int block, row; // next block, next row in it
	private BufferReader[] readers;

	/** Stores the records of table by columns, blockRecords rows a block; filterFields are the fields that filters test. */
	public Cursor(Sequence table, int blockRecords, IFilter[] filters, int[] filterFields) {
		// The table must have at least one record, since the structure is taken from the first.
		ds = ((Record)table.get(1)).dataStruct();
		// bc rounds up: 10 rows with blockRecords 4 give 3 blocks of 4, 4 and 2 rows.
		int fc = ds.getFieldCount(), n = table.length(), bc = (n + blockRecords - 1) / blockRecords;
		seqs = new int[fc];
		int c = 0;
		if (filters != null) {
			this.filters = filters;
			findFilters = new FindFilter[filters.length];
			for (int f = 0; f < filters.length; ++f) {
				seqs[c++] = filterFields[f];
				if (filters[f] instanceof FindFilter) {
					findFilters[f] = (FindFilter)filters[f];
				}
			}
		}
		// Fields not already used by a filter follow in field order; with 4 fields and
		// filterFields {2}, seqs becomes {2, 0, 1, 3}.
		for (int f = 0; f < fc; ++f) {
			boolean filtered = false;
			for (int i = 0; i < c && !filtered; ++i) {
				filtered = seqs[i] == f;
			}
			if (!filtered && c < fc) {
				seqs[c++] = f;
			}
		}
		colReaders = new BlockLinkReader[fc];
		try {
			for (int f = 0; f < fc; ++f) {
				ObjectWriter w = new ObjectWriter();
				long[] pos = new long[bc];
				int[] counts = new int[bc];
				int len = 0;
				for (int b = 0; b < bc; ++b) {
					// pos[b] is the byte length written before block b, which is block b's start
					// in the final array.
					pos[b] = len;
					counts[b] = Math.min(blockRecords, n - b * blockRecords);
					for (int i = 1; i <= counts[b]; ++i) {
						// Records are numbered from 1, so block b holds rows b*blockRecords+1
						// through b*blockRecords+counts[b].
						w.writeObject(((Record)table.get(b * blockRecords + i)).getFieldValue(seqs[f]));
					}
					len = w.toByteArray().length;
				}
				colReaders[f] = new BlockLinkReader(w.toByteArray(), pos, counts);
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public IFilter[] getFilters() {
		return filters;
	}

	public FindFilter[] getFindFilters() {
		return findFilters;
	}

	public int[] getSeqs() {
		return seqs;
	}

	public BlockLinkReader[] getColReaders() {
		return colReaders;
	}

	/** The next n records, read again by the next fetch. */
	public Sequence peek(int n) {
		// The position is saved before the fetch moves it and put back afterwards.
		int b = block, r = row;
		Table t = fetch(n);
		if (t != null) {
			block = b;
			row = r;
			readers = null;
			// Put back mid-block, the readers are reopened at the block start and advanced past
			// the r rows already read; at r 0 they stay null and get opens them.
			if (r > 0) {
				try {
					readers = new BufferReader[colReaders.length];
					for (int f = 0; f < colReaders.length; ++f) {
						readers[f] = colReaders[f].readBlockData(colReaders[f].getBlockPos(b));
						for (int i = 0; i < r; ++i) {
							readers[f].readObject();
						}
					}
				} catch (IOException e) {
					throw new RQException(e.getMessage(), e);
				}
			}
		}
		return t;
	}

	protected Sequence get(int n) {
		Table t = new Table(ds);
		int fc = colReaders.length, filterCount = filters == null ? 0 : filters.length;
		try {
			Next:
			while (t.length() < n && block < colReaders[0].getBlockCount()) {
				// Only column 0's counts are read, as every column was written with the same
				// blocks.
				if (row == colReaders[0].getRecordCount(block)) {
					++block;
					row = 0;
					readers = null;
					continue;
				}
				if (readers == null) {
					readers = new BufferReader[fc];
					for (int f = 0; f < fc; ++f) {
						readers[f] = colReaders[f].readBlockData(colReaders[f].getBlockPos(block));
					}
				}
				++row;
				Object[] vals = new Object[fc];
				// All columns are read before any filter is tested, so a skipped row leaves every
				// reader at the next row.
				for (int f = 0; f < fc; ++f) {
					vals[f] = readers[f].readObject();
				}
				Object[] rec = new Object[fc];
				for (int f = 0; f < fc; ++f) {
					// Reader f below filterCount holds the field that filter f tests.
					if (f < filterCount && !filters[f].match(vals[f])) {
						continue Next;
					}
					// A FindFilter's member from the match just made on this row replaces the raw
					// value.
					rec[seqs[f]] = findFilters != null && f < filterCount && findFilters[f] != null ?
							findFilters[f].getFindResult() : vals[f];
				}
				t.newLast(rec);
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
		// null, not an empty table, tells the caller nothing is left.
		return t.length() == 0 ? null : t;
	}

	protected int skipOver(int n) {
		Sequence s = get(n);
		return s == null ? 0 : s.length();
	}

	public void reset() {
		block = row = 0;
		readers = null;
	}

	public void close() {
		// Moving past the last block makes every later get return null at once.
		block = colReaders[0].getBlockCount();
		readers = null;
	}
}
