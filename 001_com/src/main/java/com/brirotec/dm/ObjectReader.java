/*
 * Decodes a tagged byte format from a stream. Fixed-size numbers are big-endian, and byte arrays
 * and strings carry an int length where a negative length means null. readObject reads a type byte
 * and then that type's payload, recursing for sequences, tables and records. position counts the
 * bytes taken through these methods, while available and close go straight to the stream.
 */
package com.brirotec.dm;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

import com.brirotec.common.IRecord;

/**
 * Reads what ObjectWriter wrote, counting the bytes read.
 */
public class ObjectReader {
	protected InputStream in;
	/**
	 * Advanced by read for one byte and by readFully for a whole array, so every read method keeps
	 * it current.
	 */
	protected long position;

	public ObjectReader(InputStream in) {
		this.in = in;
	}

	public ObjectReader(byte[] buf) {
		this(new ByteArrayInputStream(buf));
	}

	/** Number of bytes read so far (or the position in the file after a seek). */
	public long getCurrentPosition() {
		return position;
	}

	public int available() throws IOException {
		return in.available();
	}

	public int read() throws IOException {
		int b = in.read();
		if (b >= 0) {
			++position;
		}
		return b;
	}

	public void readFully(byte[] b) throws IOException {
		int off = 0;
		while (off < b.length) {
			int n = in.read(b, off, b.length - off);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
		}
		// Counted only after the whole array has arrived; an early end throws EOFException and
		// leaves position unchanged.
		position += b.length;
	}

	public byte readByte() throws IOException {
		int b = read();
		if (b < 0) {
			throw new EOFException();
		}
		return (byte)b;
	}

	public boolean readBoolean() throws IOException {
		return readByte() != 0;
	}

	public short readShort() throws IOException {
		// Java evaluates operands left to right, so the first byte read becomes the high byte.
		return (short)(((readByte() & 0xff) << 8) | (readByte() & 0xff));
	}

	public int readInt() throws IOException {
		return ((readByte() & 0xff) << 24) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8) | (readByte() & 0xff);
	}

	public long readLong() throws IOException {
		// The low half is masked so that its sign bit does not spread into the high half.
		return ((long)readInt() << 32) | (readInt() & 0xffffffffL);
	}

	/** Reads a byte array written by writeBytes; null if it was null. */
	public byte[] readByteArray() throws IOException {
		int len = readInt();
		// A negative length stands for null; 0 gives an empty array.
		if (len < 0) {
			return null;
		}
		byte[] b = new byte[len];
		readFully(b);
		return b;
	}

	public byte[] readBytes() throws IOException {
		return readByteArray();
	}

	public String readString() throws IOException {
		byte[] b = readByteArray();
		// Strings are stored as UTF-8 bytes whatever the platform charset is.
		return b == null ? null : new String(b, "UTF-8");
	}

	public String[] readStrings() throws IOException {
		// The count works like an array length: a negative count means null.
		int n = readInt();
		if (n < 0) {
			return null;
		}
		String[] s = new String[n];
		for (int i = 0; i < n; ++i) {
			s[i] = readString();
		}
		return s;
	}

	/** Fills r from the bytes written by writeRecord; null if null was written. */
	public IRecord readRecord(IRecord r) throws IOException, ClassNotFoundException {
		byte[] b = readByteArray();
		if (b == null) {
			return null;
		}
		// The bytes go to the record's own fillRecord, so their layout is defined by the record
		// class.
		r.fillRecord(b);
		return r;
	}

	/**
	 * Skipping decodes the value and discards it, so it costs as much as reading; a
	 * class-not-found failure becomes an IOException.
	 */
	public void skipObject() throws IOException {
		try {
			readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	public Object readObject() throws IOException, ClassNotFoundException {
		// The tag is read as a signed byte, so the cases and the error message see values from
		// -128 to 127.
		int type = readByte();
		switch (type) {
		case ObjectWriter.NULL: return null;
		case ObjectWriter.INT: return readInt();
		case ObjectWriter.LONG: return readLong();
		case ObjectWriter.DOUBLE: return Double.longBitsToDouble(readLong());
		case ObjectWriter.STRING: return readString();
		case ObjectWriter.TRUE: return Boolean.TRUE;
		case ObjectWriter.FALSE: return Boolean.FALSE;
		case ObjectWriter.DECIMAL: return new BigDecimal(readString());
		case ObjectWriter.BIGINT: return new BigInteger(readString());
		case ObjectWriter.FLOAT: return Float.intBitsToFloat(readInt());
		case ObjectWriter.SHORT: return readShort();
		case ObjectWriter.BYTE: return readByte();
		case ObjectWriter.DATE: return new java.sql.Date(readLong());
		case ObjectWriter.TIME: return new java.sql.Time(readLong());
		case ObjectWriter.UDATE: return new java.util.Date(readLong());
		case ObjectWriter.TIMESTAMP:
			java.sql.Timestamp ts = new java.sql.Timestamp(readLong());
			// The millisecond value is read first, then the nanoseconds, which setNanos applies
			// within that second.
			ts.setNanos(readInt());
			return ts;
		case ObjectWriter.BYTES: return readByteArray();
		case ObjectWriter.SEQUENCE: {
			int n = readInt();
			Sequence s = new Sequence(n);
			for (int i = 0; i < n; ++i) {
				s.add(readObject());
			}
			return s;
		}
		case ObjectWriter.TABLE: {
			Table t = new Table(readStrings());
			// A table is its field names, then a record count, then each record's values in field
			// order.
			int n = readInt(), f = t.dataStruct().getFieldCount();
			for (int i = 0; i < n; ++i) {
				t.newLast(readValues(f));
			}
			return t;
		}
		case ObjectWriter.RECORD: {
			DataStruct ds = new DataStruct(readStrings());
			return new Record(ds, readValues(ds.getFieldCount()));
		}
		case ObjectWriter.SERIAL:
			// The payload is a length-prefixed byte array holding a complete Java serialization
			// stream of one object.
			return new ObjectInputStream(new ByteArrayInputStream(readByteArray())).readObject();
		default:
			throw new IOException("unknown value type " + type);
		}
	}

	private Object[] readValues(int n) throws IOException, ClassNotFoundException {
		Object[] vals = new Object[n];
		for (int i = 0; i < n; ++i) {
			vals[i] = readObject();
		}
		return vals;
	}

	public void close() throws IOException {
		in.close();
	}
}
