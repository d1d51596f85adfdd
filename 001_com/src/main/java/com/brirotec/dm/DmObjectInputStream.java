package com.brirotec.dm;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what DmObjectOutputStream wrote; over a BlockInputStream it can seek to block marks.
 */
public class DmObjectInputStream extends ObjectReader {
	public DmObjectInputStream(InputStream in) {
		super(in);
	}

	public DmObjectInputStream(InputStream in, int bufSize) {
		super(in);
	}

	/** Reads the field names at the head of the file. */
	public String[] readHeader() throws IOException {
		return readStrings();
	}

	/** Reads past the block mark that must follow. */
	public void skipBlockMark() throws IOException {
		byte[] mark = DmObjectOutputStream.BLOCKMARKS;
		for (int i = 0; i < mark.length; ++i) {
			if (readByte() != mark[i]) {
				throw new IOException("block mark expected at " + position);
			}
		}
	}

	/** Moves to just past the first block mark at or after byte pos; false if there is none. */
	public boolean seekToBlockMark(long pos) throws IOException {
		((BlockInputStream)in).seek(pos);
		position = pos;
		byte[] mark = DmObjectOutputStream.BLOCKMARKS;
		int matched = 0;
		while (matched < mark.length) {
			int b = read();
			if (b < 0) {
				return false;
			}
			if ((byte)b == mark[matched]) {
				++matched;
			} else {
				matched = (byte)b == mark[0] ? 1 : 0;
			}
		}
		return true;
	}
}
