/*
 * Gives every edit style one copy and byte form built on the subclass's writeExternal and
 * readExternal. serialize runs writeExternal into an object stream over a byte buffer, and
 * fillRecord runs readExternal over those bytes. deepClone makes a new instance of the runtime
 * class and fills it from the original's bytes.
 */
package com.brirotec.dm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.brirotec.common.ICloneable;
import com.brirotec.common.RQException;

/**
 * Base of the edit styles: the record form is the external form.
 */
abstract class EditStyleBase implements EditStyle, Externalizable, ICloneable {
	private static final long serialVersionUID = 1L;

	/** A copy made through the record form. */
	public Object deepClone() {
		try {
			// The concrete class needs a no-argument constructor; any reflection or read failure
			// becomes an RQException.
			EditStyleBase es = getClass().getDeclaredConstructor().newInstance();
			es.fillRecord(serialize());
			return es;
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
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
