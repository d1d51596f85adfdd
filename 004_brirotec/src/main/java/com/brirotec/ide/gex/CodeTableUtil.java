/*
 * Saves and loads code tables as one Java-serialized Map per file. readCodeTable and
 * writeCodeTable without arguments move the global map in GVGex.codeTableMap to and from
 * GCGex.PATH_CODE_TABLE.
 */
package com.brirotec.ide.gex;

import com.brirotec.ide.common.GM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Code tables (name to definition text) saved as a serialized map: the global ones in
 * GCGex.PATH_CODE_TABLE (GVGex.codeTableMap), or any file chosen in the code-table dialog.
 */
public class CodeTableUtil {
	public static Map loadCodeTable(String path) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			// The file must hold a serialized Map; otherwise the cast throws ClassCastException.
			return (Map) in.readObject();
		}
	}

	public static void writeCodeTable(String path, Map map) throws Exception {
		// Parent folders are created first so that writing to a new location succeeds.
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
			// A null map is written as an empty map. Any map is copied into a LinkedHashMap, which
			// keeps its iteration order.
			out.writeObject(new LinkedHashMap(map == null ? new LinkedHashMap() : map));
		}
	}

	/** Loads the global code tables; none when the file is missing or unreadable. */
	public static void readCodeTable() {
		// Reset first, so a missing file or a failed read leaves an empty map rather than the
		// previous contents.
		GVGex.codeTableMap = new LinkedHashMap();
		try {
			if (new File(GCGex.PATH_CODE_TABLE).exists()) {
				GVGex.codeTableMap = loadCodeTable(GCGex.PATH_CODE_TABLE);
			}
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	public static void writeCodeTable() {
		try {
			writeCodeTable(GCGex.PATH_CODE_TABLE, GVGex.codeTableMap);
		} catch (Exception e) {
			GM.showException(e);
		}
	}
}
