package com.brirotec.dm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes binary data files: a header of field names, then blocks, each starting with BLOCKMARKS
 * and the number of records in it, then the field values of the records.
 */
public class DmObjectOutputStream extends ObjectWriter {
	public static final byte[] BLOCKMARKS = {(byte)0xB1, 0x0C, (byte)0xA7, 0x5E, (byte)0x9D, 0x42, (byte)0xE3, 0x17};

	public DmObjectOutputStream() {
	}

	public DmObjectOutputStream(OutputStream out) {
		super(out);
	}

	public void writeHeader(String[] fieldNames) throws IOException {
		writeStrings(fieldNames);
	}

	public void writeBlockMark() throws IOException {
		write(BLOCKMARKS);
	}
}
