/*
 * Edit style type 1, an input box that holds one data type code. Its external form is a version
 * byte and then the data type byte; readExternal skips the version.
 */
package com.brirotec.dm;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Edit style: a plain input box; the data type the text is parsed to (0: any).
 */
public class InputBox extends EditStyleBase {
	private static final long serialVersionUID = 1L;
	private byte dataType;

	public byte getEditStyleType() {
		return 1;
	}

	public byte getDataType() {
		return dataType;
	}

	public void setDataType(byte dataType) {
		this.dataType = dataType;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeByte(dataType);
	}

	public void readExternal(ObjectInput in) throws IOException {
		in.readByte();
		dataType = in.readByte();
	}
}
