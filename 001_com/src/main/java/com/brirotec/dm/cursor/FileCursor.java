/*
 * Reads a byte range of a delimited text file as records, opening the importer lazily on the first
 * get or skipOver. open picks the separator, reads the title line, moves to the segment start and
 * builds the column selection; nextLine then stops once the read position passes end, and get
 * packs lines into a Table. Without titles, fields are named _1, _2 and so on after the width of
 * the first line read. close releases the stream and clears file, so every later call returns null
 * or 0.
 */
package com.brirotec.dm.cursor;

import java.io.IOException;
import java.io.InputStream;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Env;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.LineImporter;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.resources.EngineMessage;

/**
 * A cursor over the lines of a text file. start/end are byte positions: a segment starting
 * inside a line begins at the next line, and the line reaching past end is the last one read.
 * Options: t the first line holds the field names, c columns separated by commas, s keep the
 * columns as strings. colNames selects fields by name.
 */
public class FileCursor extends ICursor {
	private FileObject file;
	private long start, end;
	private String[] colNames;
	private String sep;
	private String opt;
	private LineImporter importer;
	private int[] selIndex; // file column of each selected field

	public FileCursor(FileObject file, long start, long end, String sep, String opt, Context ctx) {
		this(file, start, end, null, null, sep, opt, ctx);
	}

	public FileCursor(FileObject file, long start, long end, String[] colNames, byte[] colTypes, String sep, String opt) {
		this(file, start, end, colNames, colTypes, sep, opt, null);
	}

	public FileCursor(FileObject file, long start, long end, String[] colNames, byte[] colTypes, String sep, String opt,
			Context ctx) {
		this.file = file;
		this.start = start;
		this.end = end;
		this.colNames = colNames;
		this.sep = sep;
		this.opt = opt;
		this.ctx = ctx;
	}

	private boolean hasOpt(char c) {
		return opt != null && opt.indexOf(c) != -1;
	}

	/**
	 * Returns the importer already open, null once closed, or opens one; every read path goes
	 * through here, so the setup below runs once.
	 */
	private LineImporter open() throws IOException {
		if (file == null || importer != null) {
			return file == null ? null : importer;
		}
		// The separator is sep encoded in the file charset, else a comma under option c, else
		// FileObject.COL_SEPARATOR.
		byte[] bs = sep != null ? sep.getBytes(file.getCharset()) : hasOpt('c') ? new byte[] {','} : FileObject.COL_SEPARATOR;
		InputStream is = file.getInputStream();
		importer = new LineImporter(is, file.getCharset(), bs, Env.FILE_BUFSIZE);
		importer.setParse(!hasOpt('s'));
		String[] names = null;
		if (hasOpt('t')) {
			// The title line is read unparsed so names stay text even when data is parsed; a
			// column titled 123 stays the name "123", not a number.
			importer.setParse(false);
			Object[] titles = importer.readLine();
			importer.setParse(!hasOpt('s'));
			if (titles != null) {
				names = new String[titles.length];
				for (int i = 0; i < titles.length; ++i) {
					names[i] = String.valueOf(titles[i]);
				}
			}
		}
		// Only a start beyond the current position moves the reader, so a segment at 0, or one
		// already past the title line, is read from where it stands.
		if (start > importer.getCurrentPosition()) {
			importer.seek(start - 1);
			importer.skipLine(); // the line that starts before start belongs to the previous segment
		}
		if (names != null) {
			dataStruct = new DataStruct(names);
		}
		// Selecting by name needs titles: each name maps to its file column, then the struct is
		// rebuilt with just the selected names in the requested order.
		if (colNames != null) {
			if (dataStruct == null) {
				throw new RQException("field names need option t");
			}
			selIndex = new int[colNames.length];
			for (int i = 0; i < colNames.length; ++i) {
				selIndex[i] = dataStruct.getFieldIndex(colNames[i]);
				if (selIndex[i] < 0) {
					throw new RQException(colNames[i] + EngineMessage.get().getMessage("ds.fieldNotExist"));
				}
			}
			dataStruct = new DataStruct(colNames);
		}
		return importer;
	}

	private Object[] nextLine() throws IOException {
		// A negative end reads to the end of the file.
		if (end >= 0 && importer.getCurrentPosition() > end) {
			return null;
		}
		Object[] vals = importer.readLine();
		if (vals == null || selIndex == null) {
			return vals;
		}
		Object[] sel = new Object[selIndex.length];
		for (int i = 0; i < sel.length; ++i) {
			// A short line gives null for selected columns past its end; selIndex {0, 3} on a
			// 2-value line gives {v0, null}.
			sel[i] = selIndex[i] < vals.length ? vals[selIndex[i]] : null;
		}
		return sel;
	}

	/**
	 * Reads up to n lines into one Table; reaching the end closes the cursor, so the next call
	 * gets null from open.
	 */
	protected Sequence get(int n) {
		try {
			if (n < 1 || open() == null) {
				return null;
			}
			Table table = null;
			for (int i = 0; i < n; ++i) {
				Object[] vals = nextLine();
				if (vals == null) {
					close();
					break;
				}
				if (dataStruct == null) {
					String[] names = new String[vals.length];
					for (int f = 0; f < names.length; ++f) {
						names[f] = "_" + (f + 1);
					}
					dataStruct = new DataStruct(names);
				}
				if (table == null) {
					// Capacity is capped at 9999, so fetch(MAXSIZE) does not preallocate a huge
					// table.
					table = new Table(dataStruct, Math.min(n, 9999));
				}
				table.newLast(vals);
			}
			return table;
		} catch (IOException e) {
			// The stream is released before the failure is rethrown as RQException.
			close();
			throw new RQException(e.getMessage(), e);
		}
	}

	protected int skipOver(int n) {
		try {
			if (n < 1 || open() == null) {
				return 0;
			}
			int count = 0;
			// Uses the same end test as nextLine, so skip and fetch stop at the same line; a count
			// short of n means the end was reached and the cursor closes.
			while (count < n && (end < 0 || importer.getCurrentPosition() <= end) && importer.skipLine()) {
				++count;
			}
			if (count < n) {
				close();
			}
			return count;
		} catch (IOException e) {
			close();
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * Close errors are ignored; clearing file makes open return null from now on.
	 */
	public synchronized void close() {
		if (importer != null) {
			try {
				importer.close();
			} catch (IOException e) {
			}
			importer = null;
		}
		file = null;
	}
}
