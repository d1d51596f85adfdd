/*
 * Reads and writes the bridge's values on raw streams. Every method makes a fresh
 * DataInput/DataOutputStream wrapper, so no state or buffering is kept between calls, and readers
 * must be called in the same order as the writers.
 */
package org.alvorix.app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

/**
 * The ODBC bridge's wire codec. Ints are 4 bytes big-endian; a string is its UTF-8 byte count (-1 for
 * null) and bytes; a value is a type byte and its data; a row is its length (-1 for null) and values;
 * a table is its row and column counts and values row by row.
 */
public class DataType {
	/**
	 * Type tags written before each value; a reader that gets any unknown tag returns null.
	 */
	private static final byte NULL = 0, INT = 1, LONG = 2, DOUBLE = 3, STRING = 4, BOOLEAN = 5, DATE = 6, DECIMAL = 7;

	public static void writeInt(OutputStream os, int v) throws IOException {
		new DataOutputStream(os).writeInt(v);
	}

	public static int readInt(InputStream is) throws IOException {
		return new DataInputStream(is).readInt();
	}

	public static void writeString(OutputStream os, String s) throws IOException {
		if (s == null) {
			writeInt(os, -1);
			return;
		}
		// The length is the UTF-8 byte count, not the character count: "ab" goes out as 00 00 00
		// 02 then two bytes.
		byte[] b = s.getBytes("UTF-8");
		writeInt(os, b.length);
		os.write(b);
	}

	public static String readString(InputStream is) throws IOException {
		int n = readInt(is);
		// -1 is the null marker; any negative length is read as null.
		if (n < 0) {
			return null;
		}
		byte[] b = new byte[n];
		// readFully blocks until all n bytes arrive or throws at end of stream.
		new DataInputStream(is).readFully(b);
		return new String(b, "UTF-8");
	}

	public static void writeObject(OutputStream os, Object v) throws IOException {
		DataOutputStream dos = new DataOutputStream(os);
		if (v == null) {
			dos.writeByte(NULL);
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			dos.writeByte(INT);
			dos.writeInt(((Number) v).intValue());
		} else if (v instanceof Long) {
			dos.writeByte(LONG);
			dos.writeLong((Long) v);
		} else if (v instanceof Double || v instanceof Float) {
			dos.writeByte(DOUBLE);
			dos.writeDouble(((Number) v).doubleValue());
		} else if (v instanceof BigDecimal) {
			dos.writeByte(DECIMAL);
			// Sent as text, which keeps the exact scale; the reader rebuilds it with new
			// BigDecimal.
			writeString(os, v.toString());
		} else if (v instanceof Boolean) {
			dos.writeByte(BOOLEAN);
			dos.writeBoolean((Boolean) v);
		} else if (v instanceof java.util.Date) {
			dos.writeByte(DATE);
			// Only the millisecond time is sent; readObject returns it as a java.sql.Timestamp,
			// whatever Date subclass was written.
			dos.writeLong(((java.util.Date) v).getTime());
		} else {
			dos.writeByte(STRING);
			// Any other type goes as its toString text and reads back as a String.
			writeString(os, v.toString());
		}
	}

	public static Object readObject(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		switch (dis.readByte()) {
		case INT: return dis.readInt();
		case LONG: return dis.readLong();
		case DOUBLE: return dis.readDouble();
		case DECIMAL: return new BigDecimal(readString(is));
		case BOOLEAN: return dis.readBoolean();
		case DATE: return new java.sql.Timestamp(dis.readLong());
		case STRING: return readString(is);
		// Covers NULL as well as unknown tags.
		default: return null;
		}
	}

	public static void writeRowData(OutputStream os, Object[] row) throws IOException {
		writeInt(os, row == null ? -1 : row.length);
		if (row != null) {
			for (Object v : row) {
				writeObject(os, v);
			}
		}
	}

	public static Object[] readRowData(InputStream is) throws IOException {
		int n = readInt(is);
		if (n < 0) {
			return null;
		}
		Object[] row = new Object[n];
		for (int i = 0; i < n; i++) {
			row[i] = readObject(is);
		}
		return row;
	}

	public static void writeTable(OutputStream os, Object[][] table) throws IOException {
		writeInt(os, table.length);
		// The column count is taken from the first row, so every row must have that length; an
		// empty table writes 0 and 0.
		writeInt(os, table.length == 0 ? 0 : table[0].length);
		for (Object[] row : table) {
			for (Object v : row) {
				writeObject(os, v);
			}
		}
	}

	public static Object[][] readTable(InputStream is) throws IOException {
		int rows = readInt(is), cols = readInt(is);
		// new Object[0][0] for the empty case, so readTable never returns null.
		Object[][] table = new Object[rows][cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				table[r][c] = readObject(is);
			}
		}
		return table;
	}
}
