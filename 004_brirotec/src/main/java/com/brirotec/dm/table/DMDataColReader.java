/*
 * Reads objects out of a column's blocks. An ObjectReader reads from an InputStream adapter that
 * never reads past the column's unread data.
 */
package com.brirotec.dm.table;

import java.io.IOException;
import java.io.InputStream;

import com.brirotec.dm.ObjectReader;
import com.brirotec.dm.table.blockfile.BlockReaderBase;

/** Reads the values of a column in order; it takes a read lock on the column, which the caller releases (unlockRead). */
public class DMDataColReader {
	private final BlockReaderBase reader;
	private final ObjectReader in;

	public DMDataColReader(DMDataColumn col) throws Exception {
		col.lockRead();
		try {
			reader = col.getManager().createBlockReader(col);
		} catch (Exception e) {
			col.unlockRead();
			throw e;
		}
		in = new ObjectReader(new InputStream() {
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 1 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int n = Math.min(len, reader.getUnreadDataLen());
				// Returns -1 once the column's data is used up, which ObjectReader sees as the end
				// of the stream.
				return n <= 0 ? -1 : reader.getData(b, off, n);
			}
		});
	}

	public boolean hasNext() {
		return reader.getUnreadDataLen() > 0;
	}

	/** The next value; null at the end. */
	public Object next() throws IOException, ClassNotFoundException {
		return hasNext() ? in.readObject() : null;
	}
}
