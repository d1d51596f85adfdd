package com.brirotec.dm.cursor;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.BlockInputStream;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.DmObjectInputStream;
import com.brirotec.dm.DmObjectOutputStream;
import com.brirotec.dm.Env;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Record;
import com.brirotec.dm.ResourceManager;
import com.brirotec.dm.Table;
import com.brirotec.resources.EngineMessage;

import java.io.IOException;

/**
 * A cursor which handles data fetching job from the binary file which stores
 * sequence.
 */
public class BFileCursor extends ICursor {
	private FileObject file; // Binary file which stores a sequence to fetch
	private int fileBufferSize = Env.FILE_BUFSIZE; // Binary file buffer size
	private long startPos; // Start position of the data block to fetch
	private long endPos; // End position of the data block to fetch
	private String[] fields; // Fields to fetch
	private DmObjectInputStream input; // Input stream to fetch binary file

	private DataStruct dataStruct;
	private DataStruct selectStruct;

	private int[] fieldIndexes; // Indexes of the target field
	private int restCount = 0; // Count of records remaining to fetch
	private boolean deleteOnClose; // Whether delete the file when close the cursor

	/**
	 * Constructor
	 * 
	 * @param file         Binary file which stores a sequence
	 * @param fields       Name of fields to fetch
	 * @param opt          x: Delete the file when the cursor is closed
	 */
	public BFileCursor(FileObject file, String[] fields, String opt) {
		this(file, fields, 0, -1, opt);
	}

	/**
	 * Constructor
	 * 
	 * @param file         Binary file which stores a sequence
	 * @param fields       Name of fields to fetch
	 * @param startPos     Start position of data block, or segment number with z
	 * @param endPos       End position of data block, or segment count with z
	 * @param opt          z: Fetch the startPos-th of endPos segments of the file,
	 *                     x: Delete the file when the cursor is closed
	 */
	public BFileCursor(FileObject file, String[] fields, long startPos, long endPos, String opt) {
		// With z, startPos and endPos are a segment number and a segment count, turned here into
		// byte offsets. Example: a 1000-byte file with endPos 3 gives step 333; segment 2 covers
		// 333 to 666, and segment 3 covers 666 to 1000, so the last segment takes the remainder.
		if (opt != null && opt.indexOf('z') != -1) {
			if (endPos < 0) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(endPos + mm.getMessage("function.invalidParam"));
			} else if (startPos < 1 || startPos > endPos) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(startPos + mm.getMessage("function.invalidParam"));
			}

			long size = file.size();
			long step = size / endPos;
			if (startPos == endPos) {
				endPos = size;
				startPos = step * (startPos - 1);
			} else {
				endPos = step * startPos;
				startPos = step * (startPos - 1);
			}
		} else {
			// Without z, any startPos of 1 or less means the beginning of the file. open() then
			// skips the first block mark instead of seeking one from a byte offset.
			if (startPos <= 1) { // Start from the beginning of the file
				startPos = 0;
			}

			// -1 means there is no end limit; open(), get() and skipOver() all check for this
			// value.
			if (endPos < 1) { // -1 means fetching to the end of the file
				endPos = -1;
			}
		}

		this.file = file;
		this.fields = fields;
		this.startPos = startPos;
		this.endPos = endPos;

		if (opt != null) {
			if (opt.indexOf('x') != -1) {
				deleteOnClose = true;
			}
		}
	}

	/**
	 * Set binary file buffer size
	 * 
	 * @param bufSize Buffer bytes
	 */
	public void setFileBufferSize(int bufSize) {
		fileBufferSize = bufSize;
	}

	/**
	 * Open a file StorageObject
	 */
	private DmObjectInputStream open() {
		// The stream is opened lazily and only once. Later calls reuse it until close() clears it.
		if (input != null) {
			return input;
		}

		if (file == null) {
			return null;
		}

		try {
			BlockInputStream bfis = file.getBlockInputStream(fileBufferSize);
			input = new DmObjectInputStream(bfis, fileBufferSize);
			// close() removes this registration again.
			ResourceManager.add(this);

			// The header is read before any seek, because its field names define the record
			// layout.
			String[] names = input.readHeader();

			if (startPos > 0) {
				if (!input.seekToBlockMark(startPos)) {
					close();
					return null;
				}
			} else {
				input.skipBlockMark();
			}

			// Subtracting the block mark length gives the start of the block that was found. If
			// that start is at or past endPos, this segment holds no block and the cursor ends
			// empty.
			if (endPos != -1 && input.getCurrentPosition() - DmObjectOutputStream.BLOCKMARKS.length >= endPos) {
				close();
				return null;
			}

			// Each block starts with its record count. restCount tracks how many records of the
			// current block are still unread.
			restCount = input.readInt();
			dataStruct = new DataStruct(names);
			// fieldIndexes maps each stored field position to its position in selectStruct, or to
			// -1 for fields that are skipped. Unknown or repeated names are rejected.
			if (fields != null) {
				int fcount = dataStruct.getNormalFieldCount();
				fieldIndexes = new int[fcount];
				for (int i = 0; i < fcount; ++i) {
					fieldIndexes[i] = -1;
				}

				for (int i = 0, count = fields.length; i < count; ++i) {
					int index = dataStruct.getNormalFieldIndex(fields[i]);
					if (index < 0) {
						MessageManager mm = EngineMessage.get();
						throw new RQException(fields[i] + mm.getMessage("ds.fieldNotExist"));
					} else if (fieldIndexes[index] != -1) {
						MessageManager mm = EngineMessage.get();
						throw new RQException(fields[i] + mm.getMessage("ds.colNameRepeat"));
					}

					fieldIndexes[index] = i;
					// The caller's array is overwritten with the names as they are stored in the
					// file.
					fields[i] = names[index];
				}

				selectStruct = new DataStruct(fields);
			}
		} catch (IOException e) {
			close();
			throw new RQException(e.getMessage(), e);
		}

		return input;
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

		DmObjectInputStream dmi = open();
		if (dmi == null) {
			return null;
		}

		try {
			Table table;
			// These state values are copied into locals for the loop. restCount is written back at
			// the end so the next call resumes inside the same block.
			int fcount = dataStruct.getNormalFieldCount();
			int restCount = this.restCount;
			long endPos = this.endPos;

			if (fields == null) {
				// The initial capacity is capped at 99999 so that a large n does not preallocate a
				// huge table.
				if (n > 99999) {
					table = new Table(dataStruct, 99999);
				} else {
					table = new Table(dataStruct, n);
				}

				Loop:
				for (int i = 0; i < n; ++i) {
					// When a block is used up, reading stops at endPos or at the end of the
					// stream. Otherwise the next block's count is read. A block with a count of 0
					// is simply passed over.
					while (restCount == 0) {
						if (endPos != -1 && dmi.getCurrentPosition() >= endPos) {
							close();
							break Loop;
						}

						if (dmi.available() == 0) { // .bin file does not store the total record count.
							close();
							break Loop;
						}

						dmi.skipBlockMark();
						restCount = dmi.readInt();
					}

					Record r = table.newLast();
					for (int f = 0; f < fcount; ++f) {
						r.setNormalFieldValue(f, dmi.readObject());
					}

					--restCount;
				}
			} else {
				int []indexes = fieldIndexes;
				if (n > 99999) {
					table = new Table(selectStruct, 99999);
				} else {
					table = new Table(selectStruct, n);
				}

				Loop:
				for (int i = 0; i < n; ++i) {
					while (restCount == 0) {
						if (endPos != -1 && dmi.getCurrentPosition() >= endPos) {
							close();
							break Loop;
						}

						if (dmi.available() == 0) { // .bin file does not store total record count.
							close();
							break Loop;
						}

						dmi.skipBlockMark();
						restCount = dmi.readInt();
					}

					Record r = table.newLast();
					for (int f = 0; f < fcount; ++f) {
						// Unselected fields are still read past, so the stream stays positioned at
						// the next value.
						if (indexes[f] != -1) {
							r.setNormalFieldValue(indexes[f], dmi.readObject());
						} else {
							dmi.skipObject();
						}
					}

					--restCount;
				}
			}

			this.restCount = restCount;
			// Returning null rather than an empty table tells the caller there are no more
			// records.
			if (table.length() <= 0) {
				return null;
			}

			table.trimToSize();
			return table;
		} catch (Exception e) {
			close();
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * Records are skipped by reading past their field values, following the same block and endPos
	 * rules as get(). Returns how many records were actually skipped.
	 */
	protected int skipOver(int n) {
		if (n < 1) {
			return 0;
		}

		DmObjectInputStream dmi = open();
		if (dmi == null) {
			return 0;
		}

		try {
			int fcount = dataStruct.getNormalFieldCount();
			int restCount = this.restCount;

			for (int i = 0; i < n; ++i) {
				while (restCount == 0) {
					if (endPos != -1 && dmi.getCurrentPosition() >= endPos) {
						close();
						this.restCount = restCount;
						return i;
					}

					if (dmi.available() == 0) { // .bin file does not store the total record count.
						close();
						this.restCount = restCount;
						return i;
					}

					dmi.skipBlockMark();
					restCount = dmi.readInt();
				}

				for (int f = 0; f < fcount; ++f) {
					dmi.skipObject();
				}

				--restCount;
			}

			this.restCount = restCount;
			return n;
		} catch (Exception e) {
			close();
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * Close cursor
	 */
	public synchronized void close() {
		// file doubles as the closed flag, so a second close(), including one from finalize(),
		// does nothing. With x, the file is deleted only after its stream is closed.
		if (file != null) {
			if (input != null) {
				ResourceManager.remove(this);
				try {
					input.close();
				} catch (IOException e) {
				}
			}

			if (deleteOnClose) {
				file.delete();
			}

			file = null;
			input = null;
			dataStruct = null;
			selectStruct = null;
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
