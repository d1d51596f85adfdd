/*
 * Lets the engine test, size, read, write and delete a file; LocalFile implements it for this
 * machine.
 */
package com.brirotec.dm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file the engine reads or writes.
 */
public interface IFile {
	boolean exists();

	long size();

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream(boolean append) throws IOException;

	boolean delete();
}
