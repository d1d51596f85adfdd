/*
 * Encodes values into a byte stream in big-endian order: fixed-width numbers go high byte first,
 * strings and byte arrays carry an int length prefix, and writeObject tags each value with a type
 * byte before its payload, recursing into sequences, tables and records. A writer made with no
 * argument collects the bytes in memory for toByteArray. One given a stream writes straight
 * through to it, and flush and close act on that stream.
 */
package com.brirotec.dm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

import com.brirotec.common.IRecord;

/**
 * Writes values in the engine's compact binary form; ObjectReader reads them back.
 * Each value of writeObject starts with a type byte.
 */
public class ObjectWriter {
	/**
	 * Type tags that start each writeObject value; each must stay distinct, since the tag alone
	 * tells which payload follows.
	 */
	static final byte NULL = 0, INT = 1, LONG = 2, DOUBLE = 3, STRING = 4, TRUE = 5, FALSE = 6, DECIMAL = 7,
		DATE = 8, TIME = 9, TIMESTAMP = 10, UDATE = 11, BYTES = 12, SEQUENCE = 13, TABLE = 14, RECORD = 15,
		BIGINT = 16, FLOAT = 17, SHORT = 18, BYTE = 19, SERIAL = 20;
	protected OutputStream out;
	/**
	 * Set only by the no-argument constructor, so toByteArray returns null for a writer over a
	 * caller's stream.
	 */
	private ByteArrayOutputStream bytes;

	/** A writer into memory; toByteArray gives what was written. */
	public ObjectWriter() {
		this(new ByteArrayOutputStream());
		bytes = (ByteArrayOutputStream)out;
	}

	public ObjectWriter(OutputStream out) {
		this.out = out;
	}

	public byte[] toByteArray() {
		return bytes == null ? null : bytes.toByteArray();
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b) throws IOException {
		out.write(b);
	}

	public void writeByte(int b) throws IOException {
		out.write(b);
	}

	public void writeBoolean(boolean b) throws IOException {
		out.write(b ? 1 : 0);
	}

	public void writeShort(int v) throws IOException {
		// OutputStream.write keeps only the low 8 bits, so each shift picks one byte: 0x1234
		// writes 0x12 then 0x34.
		out.write(v >>> 8);
		out.write(v);
	}

	public void writeInt(int v) throws IOException {
		// Big-endian: 0x01020304 goes out as the bytes 01 02 03 04.
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	public void writeLong(long v) throws IOException {
		// High word first, so the eight bytes are big-endian like writeInt.
		writeInt((int)(v >>> 32));
		writeInt((int)v);
	}

	/** Writes the length then the bytes; null is written as length -1. */
	public void writeBytes(byte[] b) throws IOException {
		if (b == null) {
			// -1 is a length no real array can have, which is what marks null.
			writeInt(-1);
		} else {
			writeInt(b.length);
			out.write(b);
		}
	}

	public void writeString(String s) throws IOException {
		// The length counts UTF-8 bytes, not characters: "é" is written with length 2.
		writeBytes(s == null ? null : s.getBytes("UTF-8"));
	}

	public void writeStrings(String[] strs) throws IOException {
		if (strs == null) {
			// Same -1 null marker as writeBytes; a null element is written by writeString as
			// length -1 too.
			writeInt(-1);
		} else {
			writeInt(strs.length);
			for (String s : strs) {
				writeString(s);
			}
		}
	}

	/** Writes an IRecord as its serialized bytes (null allowed). */
	public void writeRecord(IRecord r) throws IOException {
		writeBytes(r == null ? null : r.serialize());
	}

	public void writeObject(Object v) throws IOException {
		if (v == null) {
			out.write(NULL);
		} else if (v instanceof Integer) {
			out.write(INT);
			writeInt((Integer)v);
		} else if (v instanceof Long) {
			out.write(LONG);
			writeLong((Long)v);
		} else if (v instanceof Double) {
			out.write(DOUBLE);
			writeLong(Double.doubleToLongBits((Double)v));
		} else if (v instanceof String) {
			out.write(STRING);
			writeString((String)v);
		} else if (v instanceof Boolean) {
			// A boolean needs no payload: the tag itself holds the value.
			out.write((Boolean)v ? TRUE : FALSE);
		} else if (v instanceof BigDecimal) {
			out.write(DECIMAL);
			// Decimal and big integer values go as their text, which keeps every digit and the
			// scale.
			writeString(v.toString());
		} else if (v instanceof BigInteger) {
			out.write(BIGINT);
			writeString(v.toString());
		} else if (v instanceof Float) {
			out.write(FLOAT);
			writeInt(Float.floatToIntBits((Float)v));
		} else if (v instanceof Short) {
			out.write(SHORT);
			writeShort((Short)v);
		} else if (v instanceof Byte) {
			out.write(BYTE);
			out.write((Byte)v);
		} else if (v instanceof java.sql.Timestamp) {
			// Timestamp is tested before java.util.Date because it is a subclass; its nanoseconds
			// are written after the milliseconds of getTime.
			out.write(TIMESTAMP);
			writeLong(((java.sql.Timestamp)v).getTime());
			writeInt(((java.sql.Timestamp)v).getNanos());
		} else if (v instanceof java.util.Date) {
			// java.sql.Date and Time are subclasses too, so they are told apart only by their tag
			// and share the millisecond payload.
			out.write(v instanceof java.sql.Date ? DATE : v instanceof java.sql.Time ? TIME : UDATE);
			writeLong(((java.util.Date)v).getTime());
		} else if (v instanceof byte[]) {
			out.write(BYTES);
			writeBytes((byte[])v);
		} else if (v instanceof Table) {
			// Table is tested ahead of Sequence and Record, so a value matching several takes this
			// branch; it writes the field names, the row count, then each row's values in field
			// order with no per-row count, casting every row to Record.
			Table t = (Table)v;
			out.write(TABLE);
			writeStrings(t.dataStruct().getFieldNames());
			writeInt(t.length());
			for (int i = 1, n = t.length(); i <= n; ++i) {
				writeValues(((Record)t.getMem(i)).getFieldValues());
			}
		} else if (v instanceof Sequence) {
			Sequence s = (Sequence)v;
			out.write(SEQUENCE);
			writeInt(s.length());
			for (int i = 1, n = s.length(); i <= n; ++i) {
				// Members are written recursively, so nested sequences keep their structure.
				writeObject(s.getMem(i));
			}
		} else if (v instanceof Record) {
			out.write(RECORD);
			writeStrings(((Record)v).getFieldNames());
			writeValues(((Record)v).getFieldValues());
		} else {
			// Any other value is serialized into a buffer first so its length can precede it; a
			// value that is not Serializable makes ObjectOutputStream throw before anything, not
			// even the tag, reaches out.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(v);
			oos.close();
			out.write(SERIAL);
			writeBytes(bos.toByteArray());
		}
	}

	private void writeValues(Object[] vals) throws IOException {
		for (Object o : vals) {
			writeObject(o);
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
