/*
 * Holds the edit references as a plain list and gives it a record form. writeExternal writes a
 * version byte, the count and each item, and readExternal reads them back in that order. serialize
 * and fillRecord wrap that form in Java object streams, and deepClone chains the two, so the
 * copy's items are new objects rebuilt from their serialized bytes.
 */
package com.brirotec.dm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import com.brirotec.common.ICloneable;
import com.brirotec.common.IRecord;

/**
 * The edit references of a report: the cells whose editing is limited, in order.
 */
public class EditRefList extends ArrayList<Object> implements Externalizable, IRecord, ICloneable {
	private static final long serialVersionUID = 1L;

	/** A copy whose items are copied through serialization. */
	public Object deepClone() {
		EditRefList list = new EditRefList();
		try {
			list.fillRecord(serialize());
		} catch (IOException | ClassNotFoundException e) {
			throw new com.brirotec.common.RQException(e.getMessage(), e);
		}
		return list;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeInt(size());
		for (Object o : this) {
			out.writeObject(o);
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte();
		// Clearing first means reading into a list that already has items replaces them instead of
		// appending.
		clear();
		for (int i = in.readInt(); i > 0; --i) {
			add(in.readObject());
		}
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		writeExternal(out);
		// Closing flushes the object stream's buffered data into bos before the bytes are taken.
		out.close();
		return bos.toByteArray();
	}

	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		readExternal(new ObjectInputStream(new ByteArrayInputStream(buf)));
	}
}
