package com.brirotec.dm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A buffered input stream over a file that can seek to a byte position.
 */
public class BlockInputStream extends InputStream {
	private final RandomAccessFile file;
	private final byte[] buf;
	private int count, pos; // bytes in buf, next byte in buf
	private long bufStart; // file position of buf[0]

	public BlockInputStream(File f, int bufSize) throws IOException {
		file = new RandomAccessFile(f, "r");
		buf = new byte[Math.max(bufSize, 1024)];
	}

	private boolean fill() throws IOException {
		bufStart += count;
		pos = 0;
		count = Math.max(file.read(buf), 0);
		return count > 0;
	}

	public int read() throws IOException {
		if (pos >= count && !fill()) {
			return -1;
		}
		return buf[pos++] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (pos >= count && !fill()) {
			return -1;
		}
		int n = Math.min(len, count - pos);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	/** Bytes left to the end of the file (at most Integer.MAX_VALUE). */
	public int available() throws IOException {
		return (int)Math.min(Integer.MAX_VALUE, file.length() - position());
	}

	public long position() {
		return bufStart + pos;
	}

	public long size() throws IOException {
		return file.length();
	}

	public void seek(long p) throws IOException {
		file.seek(p);
		bufStart = p;
		pos = count = 0;
	}

	public void close() throws IOException {
		file.close();
	}
}
