/*
 * Holds one entry of a remote directory listing. mode is a bit set, so canWrite tests bit 2: mode
 * 3 gives true and mode 5 gives false. Only type 1 counts as a directory.
 */
package com.brirotec.ide.custom;

import java.io.Serializable;

/** A file or directory on a file centre: name, type 1 = directory, mode bits 1 read 2 write 4 delete. */
public class FileInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String filename;
	private int mode, type;
	private long lastModified;

	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }
	public void setMode(int mode) { this.mode = mode; }
	public void setType(int type) { this.type = type; }
	public void setLastModified(long t) { lastModified = t; }
	public long getLastModified() { return lastModified; }
	public boolean isDirectory() { return type == 1; }
	public boolean canWrite() { return (mode & 2) != 0; }
	public String toString() { return filename; }
}
