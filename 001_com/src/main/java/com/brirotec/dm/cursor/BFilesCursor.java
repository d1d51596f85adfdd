package com.brirotec.dm.cursor;

import com.brirotec.common.RQException;
import com.brirotec.dm.BlockInputStream;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.DmObjectInputStream;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Job;
import com.brirotec.dm.ListBase1;
import com.brirotec.dm.Record;
import com.brirotec.dm.ResourceManager;
import com.brirotec.dm.Table;
import com.brirotec.dm.ThreadPool;

import java.io.IOException;

/**
 * A cursor which handles data fetching job from a group of binary file which
 * stores sequence, reading each file in its own thread.
 */
public class BFilesCursor extends ICursor {
	/**
	 * As in BFileJoinCursor, each single-field file supplies one column, but here a batch's
	 * columns are read in parallel, one job per file.
	 */
	private FileObject []files; // Binary file which stores a sequence to fetch
	private DataStruct dataStruct;

	private DmObjectInputStream []streams;
	private int[] restCounts; // Count of records remaining to fetch
	private boolean deleteOnClose; // Whether delete the file when close the cursor

	/**
	 * table is the batch being filled by the reader jobs. validCount is how many of its rows every
	 * reader managed to fill.
	 */
	private Table table;
	transient private Exception error;
	private IndexReader []readers;
	transient private int validCount;
	
	/**
	 * Constructor
	 * 
	 * @param files Binary file which stores a sequence
	 * @param opt Options
	 */
	public BFilesCursor(FileObject []files, String opt) {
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
	private ThreadPool prepare() throws IOException {
		// Files are opened only once. A null return means the cursor is closed.
		if (streams != null) {
			return ThreadPool.instance();
		}

		FileObject []files = this.files;
		if (files == null) {
			return null;
		}
		
		int count = files.length;
		DmObjectInputStream []streams = new DmObjectInputStream[count];
		restCounts = new int[count];
		this.streams = streams;

		String[] names = new String[count];
		readers = new IndexReader[count];
		ResourceManager.add(this);

		for (int i = 0; i < count; ++i) {
			BlockInputStream bfis = files[i].getBlockInputStream();
			streams[i] = new DmObjectInputStream(bfis);
			String []fns = streams[i].readHeader();
			if (fns.length != 1) {
				throw new RQException("Need single field file.");
			}

			streams[i].skipBlockMark();
			restCounts[i] = streams[i].readInt();
			names[i] = fns[0];
			readers[i] = new IndexReader(i);
		}

		dataStruct = new DataStruct(names);
		return ThreadPool.instance();
	}

	// Lower the count of valid records of the current batch
	private void limitCount(int validCount) {
		// Readers call this concurrently, so the minimum is kept under a lock on the batch. The
		// batch ends up as long as its shortest column.
		synchronized (table) {
			if (validCount < this.validCount) {
				this.validCount = validCount;
			}
		}
	}

	private Table fetchBatch(ThreadPool pool, int count) throws Exception {
		// All count rows are created up front, so each reader writes its column into fixed rows
		// without coordinating with the others.
		Table table = new Table(dataStruct, count);
		table.insert(1, count);

		this.table = table;
		validCount = count;

		IndexReader []readers = this.readers;
		int fcount = readers.length;
		for (int i = 0; i < fcount; ++i) {
			pool.submit(readers[i]);
		}
		
		// Every reader must finish before the table is used. An error caught by any reader is
		// rethrown here.
		for (int i = 0; i < fcount; ++i) {
			readers[i].join();
		}
		
		if (error != null) {
			throw error;
		}
		
		if (validCount == count) {
			return table;
		} else if (validCount == 0) {
			return null;
		} else {
			// validCount lies between 1 and count - 1 here, meaning at least one file ended inside
			// this batch.
			table.reserve(1, validCount);
			return table;
		}
	}
	
	/**
	 * Fetch sequence
	 * 
	 * @param n The count of records to fetch
	 * @return A maximum of n records
	 */
	protected Table get(int n) {
		if (n < 1) {
			return null;
		}

		try {
			ThreadPool pool = prepare();
			if (pool == null) {
				return null;
			}

			Table table;
			// Batches hold at most 99999 rows, so a large n is read over several rounds.
			if (n > 99999) {
				table = new Table(dataStruct, 99999);
			} else {
				table = new Table(dataStruct, n);
			}
			
			ListBase1 mems = table.getMems();
			while (table.length() < n) {
				int count = n - table.length();
				if (count > 99999) {
					count = 99999;
				}
				
				Table t = fetchBatch(pool, count);
				if (t == null) {
					close();
					break;
				}
			
				// A batch shorter than requested means a file ended, so the cursor closes after
				// keeping those rows.
				mems.addAll(t.getMems());
				if (t.length() < count) {
					close();
					break;
				}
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

	/**
	 * Skipping builds whole batches the same way get() does, then discards them.
	 */
	protected int skipOver(int n) {
		if (n < 1) {
			return 0;
		}

		try {
			ThreadPool pool = prepare();
			if (pool == null) {
				return 0;
			}

			int size = 0;
			
			while (size < n) {
				int count = n - size;
				if (count > 99999) {
					count = 99999;
				}
				
				Table t = fetchBatch(pool, count);
				if (t == null) {
					close();
					break;
				}
			
				size += t.length();
				if (t.length() < count) {
					close();
					break;
				}
			}

			return size;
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
		// files is the closed flag, so repeated close() calls, including one from finalize(), do
		// nothing.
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
			table = null;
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
	
	private class Reader extends Job {
		private int col;

		public Reader(int col) {
			this.col = col;
		}

		public void run() {
			try {
				int col = this.col;
				DmObjectInputStream dmin = streams[col];
				int restCount = restCounts[col];
				
				ListBase1 mems = table.getMems();
				int len = mems.size();
				
				for (int i = 1; i <= len; ++i) {
					while (restCount == 0) {
						if (dmin.available() == 0) { // .bin file does not store total record count.
							limitCount(i - 1);
							restCounts[col] = restCount;
							return;
						}

						dmin.skipBlockMark();
						restCount = dmin.readInt();
					}

					Record r = (Record) mems.get(i);
					r.setNormalFieldValue(col, dmin.readObject());
					--restCount;
				}
				
				restCounts[col] = restCount;
			} catch(Exception e) {
				error = e;
			}
		}
	}
	
	private class IndexReader extends Job {
		private int index;

		public IndexReader(int index) {
			this.index = index;
		}

		/**
		 * Each job fills column index of the shared batch from its own stream. restCounts[index]
		 * is saved so the next batch resumes inside the same block.
		 */
		public void run() {
			try {
				int i = index;
				DmObjectInputStream dmin = streams[i];
				int restCount = restCounts[i];
				
				ListBase1 mems = table.getMems();
				int len = mems.size();
				
				for (int r = 1; r <= len; ++r) {
					while (restCount == 0) {
						if (dmin.available() == 0) { // .bin file does not store total record count.
							// At end of stream, the r - 1 rows filled so far become the upper
							// limit for the batch.
							limitCount(r - 1);
							restCounts[i] = restCount;
							return;
						}

						dmin.skipBlockMark();
						restCount = dmin.readInt();
					}

					Record rcd = (Record) mems.get(r);
					rcd.setNormalFieldValue(i, dmin.readObject());
					--restCount;
				}
				
				restCounts[i] = restCount;
			} catch(Exception e) {
				// The exception is kept so fetchBatch can rethrow it after all jobs have joined.
				error = e;
			}
		}
	}
}
