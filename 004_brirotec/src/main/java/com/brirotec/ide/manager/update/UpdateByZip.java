/*
 * Unpacks an update zip over the install folder, creating folders as needed and overwriting
 * existing files.
 */
package com.brirotec.ide.manager.update;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Installs a downloaded update: unpacks the zip over the install folder, replacing files. */
public class UpdateByZip {
	public static void update(String installPath, String zipFile) throws Exception {
		// Canonical form, so the prefix check below compares resolved paths rather than raw text.
		File home = new File(installPath).getCanonicalFile();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				File f = new File(home, e.getName()).getCanonicalFile();
				// An entry such as "../x" resolves outside home and aborts the whole update with
				// its name as the message; entries written before it stay.
				if (!f.toPath().startsWith(home.toPath())) {
					throw new Exception(e.getName());
				}
				if (e.isDirectory()) {
					f.mkdirs();
				} else {
					// Makes parent folders for files whose directory entry comes later in the zip
					// or is missing.
					f.getParentFile().mkdirs();
					// Copies only the current entry, because the zip stream ends each entry at its
					// boundary.
					Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
