/*
 * Marks a field as a password edit style and holds no fields of its own; the externalized form
 * carries one version byte, while the record form carries nothing.
 */
package com.brirotec.dm;

import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.IRecord;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PasswordBox implements EditStyle, Externalizable, IRecord {
	private static final long serialVersionUID = 83887364L;

	/**
	 * Written as the only byte of the externalized form.
	 */
	private static byte m_versionNo = 1;

	public byte getEditStyleType() {
		// password edit style
		return 2;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(m_versionNo);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// version byte is read but not used
		in.readByte();
	}

	/**
	 * Returns the bytes of a new record that has had nothing written to it.
	 */
	public byte[] serialize() throws IOException {
		ByteArrayOutputRecord aos = new ByteArrayOutputRecord();
		return aos.toByteArray();
	}

	/**
	 * The buffer is wrapped but not read, as there are no fields to restore.
	 */
	public void fillRecord(byte[] buf) throws IOException,
			ClassNotFoundException {
		@SuppressWarnings("unused")
		ByteArrayInputRecord ais = new ByteArrayInputRecord(buf);
	}

}
