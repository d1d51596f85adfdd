/*
 * Wraps a file name, charset, options and context as a script value. Every file access goes
 * through a LocalFile made afresh from the name and options, so the current main and search paths
 * in Env apply at each call. Text import goes through FileCursor. Binary import and export share
 * one layout: a header of field names, then blocks that each start with a block mark and a record
 * count, followed by the field values.
 */
package com.brirotec.dm;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.RQException;
import com.brirotec.dm.cursor.FileCursor;
import com.brirotec.util.Variant;

/**
 * A file as a script value: text or binary data to import and export. Option s: look for the
 * file in the search paths too.
 */
public class FileObject {
	public static final byte[] COL_SEPARATOR = {(byte)'\t'};
	/**
	 * Most records per block of a binary file: 20000 records become blocks of 9999, 9999 and 2.
	 */
	public static final int BLOCK_RECORDS = 9999;
	private String fileName;
	private String charset;
	private String opt;
	private Context ctx;

	public FileObject(String name) {
		this(name, null, null, null);
	}

	/** The second argument is a charset name if it names one, otherwise the options. */
	public FileObject(String name, String charsetOrOpt) {
		// For example "UTF-8" is a supported charset and becomes the charset, while "s" is not one
		// and becomes the options.
		this(name, isCharset(charsetOrOpt) ? charsetOrOpt : null, isCharset(charsetOrOpt) ? null : charsetOrOpt, null);
	}

	public FileObject(String name, String opt, Context ctx) {
		this(name, null, opt, ctx);
	}

	public FileObject(String name, String charset, String opt, Context ctx) {
		this.fileName = name;
		this.charset = charset;
		this.opt = opt;
		this.ctx = ctx;
	}

	private static boolean isCharset(String s) {
		try {
			return s != null && Charset.isSupported(s);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** A new empty file in the temp path. */
	public static FileObject createTempFileObject() {
		try {
			String dir = Env.getTempPath();
			// With no temp path set, File.createTempFile uses the system's default temp directory;
			// the empty file already exists when this returns.
			File f = File.createTempFile("tmpdata", ".btx", dir == null ? null : new File(dir));
			return new FileObject(f.getAbsolutePath());
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public String getFileName() {
		return fileName;
	}

	public String getCharset() {
		// Falls back to the Env default at call time, so a later change of that default applies to
		// files opened without a charset.
		return charset == null ? Env.getDefaultCharsetName() : charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public LocalFile getLocalFile() {
		return new LocalFile(fileName, opt);
	}

	public IFile getFile() {
		return getLocalFile();
	}

	public boolean isExists() {
		return getLocalFile().exists();
	}

	public long size() {
		return getLocalFile().size();
	}

	public boolean delete() {
		return getLocalFile().delete();
	}

	public InputStream getInputStream() {
		InputStream is = getLocalFile().getInputStream();
		if (is == null) {
			// LocalFile returns null when the name is missing or is not a plain file; this turns
			// that into an error.
			throw new RQException(getLocalFile().getName() + " not found");
		}
		return is;
	}

	public OutputStream getOutputStream(boolean append) {
		try {
			return getLocalFile().getOutputStream(append);
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/** Reads the file as a program cell set (.dfx). */
	public PgmCellSet readPgmCellSet() {
		return getLocalFile().readPgmCellSet();
	}

	public BlockInputStream getBlockInputStream() {
		return getBlockInputStream(Env.getFileBufSize());
	}

	public BlockInputStream getBlockInputStream(int bufSize) {
		try {
			return getLocalFile().getBlockInputStream(bufSize);
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * Reads the file into a table. Options: b binary data file, t the first line holds the field
	 * names, c columns separated by commas (else tabs).
	 */
	public Table importSeries(String opt) throws IOException {
		if (opt != null && opt.indexOf('b') != -1) {
			return importBinary();
		}
		// The byte range 0 to -1 reads the whole file with no given column names, types or
		// separator.
		return importSeries(0, -1, null, null, null, opt);
	}

	/** Reads the lines of byte range start..end (end -1: to the end) of a text file. */
	public Table importSeries(long start, long end, String[] colNames, byte[] colTypes, String sep,
			String opt) throws IOException {
		FileCursor cursor = new FileCursor(this, start, end, colNames, colTypes, sep, opt, ctx);
		try {
			Table t = cursor.fetch();
			// When the cursor yields no table, an empty one is built from the cursor's structure,
			// or with no fields if the cursor has none.
			return t != null ? t : new Table(cursor.getDataStruct() != null ? cursor.getDataStruct() : new DataStruct());
		} finally {
			cursor.close();
		}
	}

	private Table importBinary() throws IOException {
		DmObjectInputStream in = new DmObjectInputStream(getBlockInputStream());
		try {
			Table t = new Table(in.readHeader());
			int fcount = t.dataStruct().getFieldCount();
			// Blocks are read until the stream reports no bytes left; each block gives a count,
			// then that many records of fcount values in field order.
			while (in.available() > 0) {
				in.skipBlockMark();
				for (int n = in.readInt(); n > 0; --n) {
					Record r = t.newLast();
					for (int f = 0; f < fcount; ++f) {
						r.setNormalFieldValue(f, in.readObject());
					}
				}
			}
			return t;
		} catch (ClassNotFoundException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes a sequence to the file. Options: b binary data file, t write the field names first,
	 * c separate columns by commas, a append. sep: the column separator of text (null: tab).
	 */
	public void exportSeries(Sequence seq, String opt, String sep) throws IOException {
		// Appending happens only when the file already has bytes, so a missing or empty file gets
		// a header written as if it were new.
		boolean append = opt != null && opt.indexOf('a') != -1 && size() > 0;
		DataStruct ds = seq.dataStruct();
		try (OutputStream os = new BufferedOutputStream(getOutputStream(append))) {
			if (opt != null && opt.indexOf('b') != -1) {
				DmObjectOutputStream out = new DmObjectOutputStream(os);
				if (!append) {
					// A sequence of plain values gets the single field name _1, and each member is
					// written as one value.
					out.writeHeader(ds == null ? new String[] {"_1"} : ds.getFieldNames());
				}
				for (int i = 1, len = seq.length(); i <= len; i += BLOCK_RECORDS) {
					int n = Math.min(BLOCK_RECORDS, len - i + 1);
					out.writeBlockMark();
					out.writeInt(n);
					for (int k = i; k < i + n; ++k) {
						Object m = seq.getMem(k);
						if (ds == null) {
							out.writeObject(m);
						} else for (Object v : ((Record)m).getFieldValues()) {
							out.writeObject(v);
						}
					}
				}
				out.flush();
				return;
			}
			if (sep == null) {
				sep = opt != null && opt.indexOf('c') != -1 ? "," : "\t";
			}
			String cs = getCharset();
			// The header line is left out when appending, since the file already has content.
			if (opt != null && opt.indexOf('t') != -1 && ds != null && !append) {
				os.write(String.join(sep, ds.getFieldNames()).getBytes(cs));
				os.write('\n');
			}
			for (int i = 1, len = seq.length(); i <= len; ++i) {
				Object m = seq.getMem(i);
				StringBuilder sb = new StringBuilder();
				if (m instanceof Record) {
					Object[] vals = ((Record)m).getFieldValues();
					for (int f = 0; f < vals.length; ++f) {
						if (f > 0) {
							sb.append(sep);
						}
						// A null field value leaves empty text between separators, and a null
						// member gives an empty line.
						if (vals[f] != null) {
							sb.append(Variant.toString(vals[f]));
						}
					}
				} else if (m != null) {
					sb.append(Variant.toString(m));
				}
				os.write(sb.toString().getBytes(cs));
				os.write('\n');
			}
		}
	}

	public String toString() {
		return fileName;
	}
}
