/*
 * Builds a byte array of values on top of DataOutputStream, adding a null flag, a length or a type
 * tag so that ByteArrayInputRecord can read each value back in the same order. Callers write
 * fields in a fixed order and then take the bytes with toByteArray; the tag constants are shared
 * with the reader.
 */
package com.brirotec.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;

/** Writes values into a byte record; ByteArrayInputRecord reads them back in the same order. */
public class ByteArrayOutputRecord extends DataOutputStream {
	/**
	 * The tag values are part of the stored format; changing one makes records written with the
	 * old value read wrongly.
	 */
	static final byte NULL = 0, STRING = 1, INT = 2, LONG = 3, DOUBLE = 4, FLOAT = 5, BOOL = 6, DECIMAL = 7, DATE = 8,
			TIMESTAMP = 9, TIME = 10, BYTES = 11, SHORT = 12, BYTE = 13, OBJECT = 14;

	public ByteArrayOutputRecord() {
		super(new ByteArrayOutputStream());
	}

	public byte[] toByteArray() {
		// The out field is the ByteArrayOutputStream passed to super in the constructor, so this
		// cast always holds.
		return ((ByteArrayOutputStream) out).toByteArray();
	}

	/** A string that may be null. */
	public void writeString(String s) throws IOException {
		writeBoolean(s != null);
		if (s != null) {
			writeUTF(s);
		}
	}

	public void writeStrings(String[] ss) throws IOException {
		// -1 marks a null array and 0 an empty one, so the two stay distinct.
		writeInt(ss == null ? -1 : ss.length);
		if (ss != null) {
			for (String s : ss) {
				writeString(s);
			}
		}
	}

	/** A byte array that may be null, after its length. */
	public void writeBytes(byte[] b) throws IOException {
		writeInt(b == null ? -1 : b.length);
		if (b != null) {
			write(b);
		}
	}

	/** The record of r (or null); the reader supplies the object to fill. */
	public void writeRecord(IRecord r) throws IOException {
		writeBytes(r == null ? null : r.serialize());
	}

	public void writeObject(Object v) throws IOException {
		writeObject(v, true);
	}

	/**
	 * A value with its type: null, strings, numbers, booleans, dates and byte arrays in a compact form;
	 * other objects by Java serialization when any is true, else as their string.
	 */
	public void writeObject(Object v, boolean any) throws IOException {
		if (v == null) {
			writeByte(NULL);
		} else if (v instanceof String) {
			writeByte(STRING);
			// writeUTF throws UTFDataFormatException when the modified UTF-8 form of the string is
			// longer than 65535 bytes.
			writeUTF((String) v);
		} else if (v instanceof Integer) {
			writeByte(INT);
			writeInt((Integer) v);
		} else if (v instanceof Long) {
			writeByte(LONG);
			writeLong((Long) v);
		} else if (v instanceof Double) {
			writeByte(DOUBLE);
			writeDouble((Double) v);
		} else if (v instanceof Float) {
			writeByte(FLOAT);
			writeFloat((Float) v);
		} else if (v instanceof Short) {
			writeByte(SHORT);
			writeShort((Short) v);
		} else if (v instanceof Byte) {
			writeByte(BYTE);
			writeByte((Byte) v);
		} else if (v instanceof Boolean) {
			writeByte(BOOL);
			writeBoolean((Boolean) v);
		} else if (v instanceof BigDecimal) {
			writeByte(DECIMAL);
			// A BigDecimal travels as its string, so its digits and scale come back exactly.
			writeUTF(v.toString());
		} else if (v instanceof java.sql.Timestamp) {
			writeByte(TIMESTAMP);
			writeLong(((java.util.Date) v).getTime());
		} else if (v instanceof java.sql.Time) {
			writeByte(TIME);
			writeLong(((java.util.Date) v).getTime());
		} else if (v instanceof java.util.Date) {
			writeByte(DATE);
			writeLong(((java.util.Date) v).getTime());
		} else if (v instanceof byte[]) {
			writeByte(BYTES);
			writeBytes((byte[]) v);
		} else if (any) {
			// The object is serialized into its own buffer first so that its length can be written
			// before its bytes.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(v);
			oos.close();
			writeByte(OBJECT);
			writeBytes(bos.toByteArray());
		} else {
			writeByte(STRING);
			writeUTF(v.toString());
		}
	}
}
