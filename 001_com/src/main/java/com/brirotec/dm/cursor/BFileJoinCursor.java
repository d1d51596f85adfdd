package com.brirotec.dm.cursor;

import com.brirotec.common.RQException;
import com.brirotec.dm.BlockInputStream;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.DmObjectInputStream;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Record;
import com.brirotec.dm.ResourceManager;
import com.brirotec.dm.Table;

import java.io.IOException;

/**
 * A cursor which handles data fetching job from a group of binary file which
 * stores sequence.
 */
public class BFileJoinCursor extends ICursor {
	/**
	 * Each file holds one column. Row i of the result takes the i-th value from every file.
	 */
	private FileObject []files; // Binary file which stores a sequence to fetch
	private DataStruct dataStruct;

	private DmObjectInputStream []streams;
	private int[] restCounts; // Count of records remaining to fetch
	private boolean deleteOnClose; // Whether delete the file when close the cursor

	/**
	 * Constructor
	 * 
	 * @param files Binary file which stores a sequence
	 * @param opt Options
	 */
	public BFileJoinCursor(FileObject []files, String opt) {
		this.files = files;
		if (opt != null) {
			if (opt.indexOf('x') != -1) {
				deleteOnClose = true;
			}
		}
	}

	/**
	 * Open a file StorageObject
	 */
	private DmObjectInputStream[] open() throws IOException {
		if (streams != null) {
			return streams;
		}

		FileObject []files = this.files;
		if (files == null) {
			return null;
		}
		
		int count = files.length;
		DmObjectInputStream []streams = new DmObjectInputStream[count];
		restCounts = new int[count];
		// streams is stored before the files are opened, so close() can release the ones already
		// opened if a later file fails.
		this.streams = streams;

		String[] names = new String[count];
		ResourceManager.add(this);

		for (int i = 0; i < count; ++i) {
			BlockInputStream bfis = files[i].getBlockInputStream();
			streams[i] = new DmObjectInputStream(bfis);
			String []fns = streams[i].readHeader();
			// Only single-field files are accepted, because each file supplies exactly one column.
			if (fns.length != 1) {
				throw new RQException("Need single field file.");
			}

			streams[i].skipBlockMark();
			restCounts[i] = streams[i].readInt();
			names[i] = fns[0];
		}

		dataStruct = new DataStruct(names);
		return streams;
	}

	/**
	 * Fetch sequence
	 * 
	 * @param n The count of records to fetch
	 * @return A maximum of n records, null if no more records
	 */
	protected Table get(int n) {
		if (n < 1) {
			return null;
		}

		try {
			DmObjectInputStream []streams = open();
			if (streams == null) {
				return null;
			}

			int count = streams.length;
			Table table;
			if (n > 99999) {
				table = new Table(dataStruct, 99999);
			} else {
				table = new Table(dataStruct, n);
			}
			
			// The first file decides the row count of this batch: up to n values are read from it,
			// and each one creates a record.
			DmObjectInputStream dmin = streams[0];
			int restCount = restCounts[0];
			
			int size = 0;
			Loop:
			while (size < n) { // First field always exists.
				while (restCount == 0) {
					if (dmin.available() == 0) { // .bin file does not store total record count.
						break Loop;
					}

					dmin.skipBlockMark();
					restCount = dmin.readInt();
				}

				Record r = table.newLast();
				r.setNormalFieldValue(0, dmin.readObject());
				--restCount;
				size++;
			}
			this.restCounts[0] = restCount;
			
			// The other files fill their column into the existing rows. If one ends early, tlen
			// shrinks to the rows it filled, and later files fill only that many.
			int tlen = table.length();
			for (int col = 1; col < count; ++col) {
				dmin = streams[col];
				restCount = restCounts[col];
				ColLoop:
				for (size = 1; size <= tlen; ++size) {
					while (restCount == 0) {
						if (dmin.available() == 0) { // .bin file does not store total record count.
							tlen = size - 1;
							break ColLoop;
						}

						dmin.skipBlockMark();
						restCount = dmin.readInt();
					}
					
					Record r = table.getRecord(size);
					r.setNormalFieldValue(col, dmin.readObject());
					--restCount;
				}

				this.restCounts[col] = restCount;
			}
			
			// Rows beyond the shortest file are dropped, so every returned record has all its
			// columns.
			if (tlen < table.length()) {
				table.delete(tlen + 1, table.length());
			}
			
			// A short batch means some file ended, so the cursor closes. The rows already read are
			// still returned, and the next call gets null from open().
			if (table.length() < n) {
				close();
			}

			table.trimToSize();
			return table;
		} catch (RQException e) {
			close();
			throw e;
		} catch (Exception e) {
			close();
			throw new RQException(e.getMessage(), e);
		}
	}

	protected int skipOver(int n) {
		if (n < 1) {
			return 0;
		}

		try {
			DmObjectInputStream []streams = open();
			if (streams == null) {
				return 0;
			}

			int count = streams.length;
			// Each column is advanced separately by the same number of values, so the files stay
			// in step.
			for (int col = 0; col < count; ++col) {
				DmObjectInputStream dmin = streams[col];
				int restCount = restCounts[col];
					
				for (int i = 0; i < n; ++i) {
					while (restCount == 0) {
						if (dmin.available() == 0) { // .bin file does not store total record count.
							close();
							return i;
						}

						dmin.skipBlockMark();
						restCount = dmin.readInt();
					}

					dmin.skipObject();
					--restCount;
				}

				this.restCounts[col] = restCount;
			}

			return n;
		} catch (RQException e) {
			close();
			throw e;
		} catch (Exception e) {
			close();
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * Close cursor
	 */
	public synchronized void close() {
		if (files != null) {
			if (streams != null) {
				ResourceManager.remove(this);
				int count = streams.length;
				for (int i = 0; i < count; ++i) {
					if (streams[i] != null) {
						try {
							streams[i].close();
						} catch (IOException e) {
						}
					}
				}
			}

			if (deleteOnClose) {
				for (int i = 0, count = files.length; i < count; ++i) {
					files[i].delete();
				}
			}

			streams = null;
			files = null;
			dataStruct = null;
			restCounts = null;
		}
	}

	/**
	 * File resource should be released with this method if cursor object is garbage
	 * collected while fetching process has not been finished. Releasing the file
	 * opening resource is very important !
	 */
	protected void finalize() throws Throwable {
		close();
	}
}
