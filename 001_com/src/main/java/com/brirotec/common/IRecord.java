/*
 * serialize gives the object's bytes, and fillRecord sets the object's state from such bytes.
 */
package com.brirotec.common;

import java.io.IOException;

/** An object that writes itself to a byte record and reads itself back. */
public interface IRecord {
	byte[] serialize() throws IOException;

	void fillRecord(byte[] buf) throws IOException, ClassNotFoundException;
}
