/*
 * Splits a byte stream into lines at newline bytes, drops a trailing carriage return, and cuts
 * each line into columns at a byte separator before decoding the column bytes with the charset.
 * position counts every byte consumed, newlines included, so after each line it marks the start of
 * the next one.
 */
package com.brirotec.dm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import com.brirotec.util.Variant;

/**
 * Reads a text file line by line, splitting each line at the column separator and parsing the
 * columns into values. Keeps the byte position so that a reader can seek and skip lines.
 */
public class LineImporter {
	private InputStream is;
	private final String charset;
	private final byte[] sep;
	private long position;
	private boolean parse = true;

	public LineImporter(InputStream is, String charset, byte[] sep, int bufSize) {
		// Buffers at least 1024 bytes, even when a smaller or zero size is given.
		this.is = new BufferedInputStream(is, Math.max(bufSize, 1024));
		this.charset = charset == null ? Env.getDefaultCharsetName() : charset;
		this.sep = sep == null ? FileObject.COL_SEPARATOR : sep;
	}

	/** Whether column texts are parsed into values (true) or kept as strings. */
	public void setParse(boolean parse) {
		this.parse = parse;
	}

	public long getCurrentPosition() {
		return position;
	}

	/** Skips to byte pos from the start of the stream (only forwards). */
	public void seek(long pos) throws IOException {
		while (position < pos) {
			long n = is.skip(pos - position);
			if (n <= 0) {
				// Stops when skip makes no progress, for example at the end of the stream, leaving
				// position short of pos.
				break;
			}
			position += n;
		}
	}

	// the bytes of the next line without its end; null at the end of the stream
	private byte[] nextLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		boolean any = false;
		while ((b = is.read()) != -1) {
			++position;
			any = true;
			if (b == '\n') {
				break;
			}
			line.write(b);
		}
		// A stream that ends right after a newline gives no extra empty line, while a last line
		// without a newline is still returned.
		if (!any) {
			return null;
		}
		byte[] bytes = line.toByteArray();
		int len = bytes.length;
		if (len > 0 && bytes[len - 1] == '\r') {
			bytes = java.util.Arrays.copyOf(bytes, len - 1);
		}
		return bytes;
	}

	/** Skips the rest of the current line; false at the end of the stream. */
	public boolean skipLine() throws IOException {
		return nextLine() != null;
	}

	/** The values of the next line; null at the end of the stream. */
	public Object[] readLine() throws IOException {
		byte[] line = nextLine();
		if (line == null) {
			return null;
		}
		ArrayList<Object> vals = new ArrayList<Object>();
		int start = 0;
		for (int i = 0; i <= line.length; ++i) {
			boolean atSep = i + sep.length <= line.length;
			for (int k = 0; atSep && k < sep.length; ++k) {
				atSep = line[i + k] == sep[k];
			}
			// For "a\tb" with a tab separator, the tab at i=1 gives "a" and the end at i=3 gives
			// "b". A trailing separator adds an empty last column, and an empty line gives one
			// empty column.
			if (atSep || i == line.length) {
				String s = new String(line, start, i - start, charset);
				vals.add(parse ? Variant.parseCellValue(s) : s);
				if (atSep) {
					// Moves i to the separator's last byte so that the loop's increment lands just
					// past it.
					i += sep.length - 1;
					start = i + 1;
				}
			}
		}
		return vals.toArray();
	}

	public void close() throws IOException {
		is.close();
	}
}
