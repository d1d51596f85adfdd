/*
 * Resolves a file name to a java.io.File on every call, so changes to Env's main and search paths
 * take effect at once. Reads, writes, size, listing and deletion all act on the resolved file.
 */
package com.brirotec.dm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.RQException;
import com.brirotec.util.CellSetUtil;

/**
 * A file of this machine. A relative name is taken relative to the main path; with option s it is
 * also looked for in the search paths (Env.getPaths) when it is not under the main path.
 */
public class LocalFile implements IFile {
	private final String name;
	private final String opt;

	public LocalFile(String name, String opt) {
		this.name = name;
		this.opt = opt;
	}

	public String getName() {
		return name;
	}

	/** The file the name stands for; where it would be made when none exists. */
	public File getFile() {
		File f = new File(name);
		if (f.isAbsolute()) {
			return f;
		}
		String main = Env.getMainPath();
		// With no main path, a relative name is taken from the working directory.
		File first = main == null || main.length() == 0 ? f : new File(main, name);
		// The search with option s goes to the main path, then to each search path in order, then
		// to the working directory. If none has the file, the main-path location is returned, so
		// writes go there. For example, with main /data and paths /p1 and /p2, where only
		// /p2/a.txt exists, the result is /p2/a.txt.
		if (first.exists() || opt == null || opt.indexOf('s') == -1) {
			return first;
		}
		String[] paths = Env.getPaths();
		if (paths != null) {
			for (String p : paths) {
				File sf = new File(p, name);
				if (sf.exists()) {
					return sf;
				}
			}
		}
		return f.exists() ? f : first;
	}

	public File file() {
		return getFile();
	}

	public boolean exists() {
		return getFile().exists();
	}

	public long size() {
		return getFile().length();
	}

	public File[] listFiles() {
		return getFile().listFiles();
	}

	/** The file's stream, or null when there is no such file. */
	public InputStream getInputStream() {
		File f = getFile();
		try {
			// A directory also gives null, since only plain files are opened.
			return f.isFile() ? new FileInputStream(f) : null;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public OutputStream getOutputStream(boolean append) throws IOException {
		File f = getFile();
		if (f.getParentFile() != null) {
			// Missing parent directories are made first so writing to a new path works; if they
			// cannot be made, opening the stream throws.
			f.getParentFile().mkdirs();
		}
		return new FileOutputStream(f, append);
	}

	/** Reads the file as a program cell set (.dfx). */
	public PgmCellSet readPgmCellSet() {
		InputStream in = getInputStream();
		if (in == null) {
			throw new RQException(name + " not found");
		}
		// The stream is closed after reading, also on error.
		try (InputStream is = in) {
			return CellSetUtil.readPgmCellSet(is);
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public BlockInputStream getBlockInputStream(int bufSize) throws IOException {
		return new BlockInputStream(getFile(), bufSize);
	}

	public boolean delete() {
		return getFile().delete();
	}
}
