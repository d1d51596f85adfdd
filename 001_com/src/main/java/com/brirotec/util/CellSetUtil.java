/*
 * Loads and saves cell sets. Program grids go through their own byte form by way of fillRecord and
 * serialize, and other cell sets go through Java object serialization. Positional argument texts
 * are turned into values for a program grid's parameters.
 */
package com.brirotec.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.dm.Context;
import com.brirotec.dm.ParamList;

/**
 * 读写网格文件：.dfx程序网格是文本格式(见PgmCellSet.serialize)，报表网格按对象序列化写出
 */
public class CellSetUtil {
	public static PgmCellSet readPgmCellSet(String path) throws IOException {
		// try-with-resources closes the file even when building the grid fails.
		try (InputStream is = new FileInputStream(path)) {
			return readPgmCellSet(is);
		}
	}

	public static PgmCellSet readPgmCellSet(InputStream is) throws IOException {
		PgmCellSet pcs = new PgmCellSet();
		// The whole stream is read into memory before the grid is built from it.
		pcs.fillRecord(is.readAllBytes());
		return pcs;
	}

	public static void writePgmCellSet(String path, PgmCellSet pcs) throws IOException {
		Files.write(Paths.get(path), pcs.serialize());
	}

	public static void writeCalcCellSet(String path, ICellSet cs) throws IOException {
		// writeObject throws NotSerializableException when cs, or anything it holds, is not
		// serializable.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
			out.writeObject(cs);
		}
	}

	/** 按位置给参数赋值，参数串是脚本常数(5、"abc"、[1,2])，不能算出时作为串 */
	public static void putArgStringValue(PgmCellSet pcs, String[] args) {
		if (args == null) {
			return;
		}
		ParamList pl = pcs.getParamList();
		Context ctx = pcs.getContext();
		// Arguments past the parameter count are ignored, and parameters past the arguments keep
		// their values, so three arguments for two parameters set only the first two.
		for (int i = 0; i < args.length && i < pl.count(); ++i) {
			Object value = PgmCellSet.parseLiteral(args[i].trim());
			pl.get(i).setValue(value);
			// The value is also set in the grid's context so that code running in that context
			// sees it.
			if (ctx != null) {
				ctx.setParamValue(pl.get(i).getName(), value);
			}
		}
	}
}
