/*
 * Keeps parameters in insertion order in an array list and gives them a custom external form.
 * serialize and fillRecord turn that form into and out of bytes through Java object streams, so a
 * list can travel as an IRecord.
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
 * An ordered list of parameters (0-based), looked up by name.
 */
public class ParamList implements Externalizable, IRecord, ICloneable {
	private static final long serialVersionUID = 1L;
	private ArrayList<Param> params = new ArrayList<Param>();

	public int count() {
		return params.size();
	}

	public Param get(int i) {
		return params.get(i);
	}

	public Param get(String name) {
		for (Param p : params) {
			// The first match wins when names repeat; parameters with a null name are skipped, so
			// get(null) returns null.
			if (p.getName() != null && p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	public void add(Param p) {
		params.add(p);
	}

	public void add(int i, Param p) {
		params.add(i, p);
	}

	public Param remove(int i) {
		return params.remove(i);
	}

	public void clear() {
		params.clear();
	}

	/** A copy with copies of the parameters. */
	public Object deepClone() {
		ParamList pl = new ParamList();
		for (Param p : params) {
			// New Param objects, but their values are shared references.
			pl.add(new Param(p));
		}
		return pl;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes a version byte, the count, then name, value and edit value for each parameter;
		// readExternal reads them back in this order.
		out.writeByte(1);
		out.writeInt(params.size());
		for (Param p : params) {
			out.writeObject(p.getName());
			out.writeObject(p.getValue());
			out.writeObject(p.getEditValue());
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and ignored; the list is cleared so reading replaces rather
		// than appends.
		in.readByte();
		params.clear();
		for (int i = in.readInt(); i > 0; --i) {
			Param p = new Param((String)in.readObject(), in.readObject());
			p.setEditValue(in.readObject());
			params.add(p);
		}
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		writeExternal(out);
		out.close();
		return bos.toByteArray();
	}

	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		readExternal(new ObjectInputStream(new ByteArrayInputStream(buf)));
	}
}
