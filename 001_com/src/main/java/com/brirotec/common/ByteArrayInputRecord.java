/*
 * Reads back, field by field, what ByteArrayOutputRecord wrote into a byte array, so the caller
 * must read in the same order and with the matching methods. A nullable string carries a flag, an
 * array carries a length where -1 means null, and a typed value carries a leading tag byte that
 * selects how the rest is read.
 */
package com.brirotec.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;

/** Reads the values that a ByteArrayOutputRecord wrote, in the same order. */
public class ByteArrayInputRecord extends DataInputStream {
	public ByteArrayInputRecord(byte[] buf) {
		super(new ByteArrayInputStream(buf));
	}

	public String readString() throws IOException {
		// A false flag means null was written, so no string follows.
		return readBoolean() ? readUTF() : null;
	}

	public String[] readStrings() throws IOException {
		int n = readInt();
		// A negative count stands for a null array, because writeStrings writes -1 for one.
		if (n < 0) {
			return null;
		}
		String[] ss = new String[n];
		for (int i = 0; i < n; i++) {
			ss[i] = readString();
		}
		return ss;
	}

	public byte[] readBytes() throws IOException {
		int n = readInt();
		if (n < 0) {
			return null;
		}
		byte[] b = new byte[n];
		readFully(b);
		return b;
	}

	public byte[] readByteArray() throws IOException {
		return readBytes();
	}

	/** Fills r from the next record and returns it; null when null was written. */
	public IRecord readRecord(IRecord r) throws IOException, ClassNotFoundException {
		byte[] b = readBytes();
		if (b == null) {
			return null;
		}
		r.fillRecord(b);
		return r;
	}

	public Object readObject() throws IOException, ClassNotFoundException {
		return readObject(true);
	}

	public Object readObject(boolean any) throws IOException, ClassNotFoundException {
		// The tag byte chooses the reader. A value that was written as its string because any was
		// false comes back as a String, not as its own type.
		switch (readByte()) {
		case ByteArrayOutputRecord.NULL: return null;
		case ByteArrayOutputRecord.STRING: return readUTF();
		case ByteArrayOutputRecord.INT: return readInt();
		case ByteArrayOutputRecord.LONG: return readLong();
		case ByteArrayOutputRecord.DOUBLE: return readDouble();
		case ByteArrayOutputRecord.FLOAT: return readFloat();
		case ByteArrayOutputRecord.SHORT: return readShort();
		case ByteArrayOutputRecord.BYTE: return readByte();
		case ByteArrayOutputRecord.BOOL: return readBoolean();
		case ByteArrayOutputRecord.DECIMAL: return new BigDecimal(readUTF());
		case ByteArrayOutputRecord.DATE: return new java.util.Date(readLong());
		case ByteArrayOutputRecord.TIMESTAMP: return new java.sql.Timestamp(readLong());
		case ByteArrayOutputRecord.TIME: return new java.sql.Time(readLong());
		case ByteArrayOutputRecord.BYTES: return readBytes();
		case ByteArrayOutputRecord.OBJECT:
			// These bytes hold a complete Java serialization stream, which is read here and then
			// closed.
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(readBytes()));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		// An unknown tag means the reads are out of step with the writes or the data is damaged.
		default: throw new IOException("Bad record value type");
		}
	}
}
