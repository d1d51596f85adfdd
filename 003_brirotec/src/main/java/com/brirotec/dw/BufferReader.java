/*
 * Reads a column's values one serialized object at a time from a byte range, and turns them into
 * long or double where asked.
 */
package com.brirotec.dw;

import java.io.IOException;

import com.brirotec.dm.ObjectReader;

/** Reads the values of one block of a column. */
public class BufferReader extends ObjectReader {
	public BufferReader(byte[] buf, int off, int len) {
		super(new java.io.ByteArrayInputStream(buf, off, len));
	}

	public Object readObject() throws IOException {
		try {
			return super.readObject();
		} catch (ClassNotFoundException e) {
			// A missing class is reported as IOException, so callers handle one exception type.
			throw new IOException(e.getMessage(), e);
		}
	}

	public long readBaseLong() throws IOException {
		// The stored value must be a Number; the skip methods pass over one value without
		// returning it.
		return ((Number)readObject()).longValue();
	}

	public double readBaseDouble() throws IOException {
		return ((Number)readObject()).doubleValue();
	}

	public void skipBaseLong() throws IOException {
		skipObject();
	}

	public void skipBaseDouble() throws IOException {
		skipObject();
	}
}
