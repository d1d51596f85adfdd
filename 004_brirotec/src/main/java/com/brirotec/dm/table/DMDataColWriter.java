/*
 * Writes objects into a column: an ObjectWriter feeds an OutputStream that passes the bytes to the
 * column's block writer. Callers must call finish to flush and release the write lock taken in the
 * constructor.
 */
package com.brirotec.dm.table;

import java.io.IOException;
import java.io.OutputStream;

import com.brirotec.dm.ObjectWriter;
import com.brirotec.dm.table.blockfile.BlockWriterBase;

/** Appends values to a column, holding its write lock until finish. */
public class DMDataColWriter {
	private final DMDataColumn col;
	private final BlockWriterBase writer;
	private final ObjectWriter out;

	public DMDataColWriter(DMDataColumn col) throws Exception {
		col.lockWrite();
		this.col = col;
		try {
			writer = col.getManager().createBlockWriter(col);
		} catch (Exception e) {
			// Releases the lock before rethrowing, so a failed constructor leaves none held.
			col.unlockWrite();
			throw e;
		}
		out = new ObjectWriter(new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] {(byte)b}, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				try {
					writer.write(b, off, len);
				} catch (Exception e) {
					// Block-writer errors are wrapped as IOException, the only checked exception
					// OutputStream.write allows.
					throw new IOException(e.getMessage(), e);
				}
			}
		});
	}

	public void addObject(Object obj) throws IOException {
		out.writeObject(obj);
	}

	/** Writes what is buffered and releases the column. */
	public void finish() throws Exception {
		try {
			writer.finish();
		} finally {
			// The lock is released even when flushing throws.
			col.unlockWrite();
		}
	}
}
