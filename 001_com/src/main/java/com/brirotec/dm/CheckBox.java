package com.brirotec.dm;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Edit style: a check box.
 */
public class CheckBox extends EditStyleBase {
	private static final long serialVersionUID = 1L;

	public byte getEditStyleType() {
		return 3;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
	}

	public void readExternal(ObjectInput in) throws IOException {
		in.readByte();
	}
}
