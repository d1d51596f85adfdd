/*
 * Loads logic metadata, data dictionaries and visibility info from files or streams by parsing
 * UTF-8 JSON text into new objects, and writes logic metadata back as JSON. Only logic metadata
 * may also arrive as a Java serialized object; its first byte decides which reader runs, and
 * prepare() is called on the result either way. The dictionary and visibility readers accept JSON
 * only and close the stream they are given once it is read.
 */
package com.brirotec.dm.query.utils;

import com.brirotec.common.RQException;
import com.brirotec.dm.query.metadata.Dictionary;
import com.brirotec.dm.query.metadata.IJSONObject;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Visibility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 读写逻辑元数据(.glmd)、数据字典(.gdct)和可视信息(.gvsb)文件。文件为UTF-8的json串；
 * 读取时也接受对象序列化(Externalizable)的文件
 */
public class IOUtil {
	public static LogicMetaData readLogicMetaData(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			return readLogicMetaData(in);
		}
	}

	/** 相对路径按home解析 */
	public static LogicMetaData readLogicMetaData(String home, String path) throws IOException {
		// Example: home "/data" and path "m.glmd" give "/data/m.glmd"; an absolute path, or a null
		// home, is used unchanged.
		File f = new File(path);
		if (!f.isAbsolute() && home != null) {
			f = new File(home, path);
		}
		return readLogicMetaData(f.getPath());
	}

	public static LogicMetaData readLogicMetaData(InputStream in) throws IOException {
		in = new BufferedInputStream(in);
		in.mark(1);
		int b = in.read();
		in.reset();
		LogicMetaData lmd;
		// '{' opens a JSON object and 0xEF is the first byte of a UTF-8 byte order mark, which
		// readString strips; any other first byte is read as a serialization stream.
		if (b == '{' || b == 0xEF) {
			lmd = new LogicMetaData();
			lmd.setParamsFromJson(readString(in));
		} else {
			try {
				lmd = (LogicMetaData) new ObjectInputStream(in).readObject();
			} catch (ClassNotFoundException e) {
				// A class missing from the serialized stream surfaces as an RQException that keeps
				// its message and cause.
				throw new RQException(e.getMessage(), e);
			}
		}
		// Runs for both formats, so callers always receive a prepared object.
		lmd.prepare();
		return lmd;
	}

	public static void writeLogicMetaData(String path, LogicMetaData lmd) throws IOException {
		write(path, lmd);
	}

	public static Dictionary readDictionary(String path) throws IOException {
		// No try-with-resources here, because readString closes the stream once it has read it.
		return readDictionary(new FileInputStream(path));
	}

	public static Dictionary readDictionary(InputStream in) throws IOException {
		Dictionary dct = new Dictionary();
		dct.setParamsFromJson(readString(in));
		return dct;
	}

	public static Visibility readVisibility(String path) throws IOException {
		return readVisibility(new FileInputStream(path));
	}

	public static Visibility readVisibility(InputStream in) throws IOException {
		Visibility vsb = new Visibility();
		vsb.setParamsFromJson(readString(in));
		return vsb;
	}

	private static void write(String path, IJSONObject o) throws IOException {
		// Replaces any existing file and writes UTF-8 without a byte order mark.
		Files.write(new File(path).toPath(), o.toJsonString().getBytes(StandardCharsets.UTF_8));
	}

	private static String readString(InputStream in) throws IOException {
		try (InputStream is = in) {
			String s = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			// Drops the U+FEFF decoded from a byte order mark, so the JSON parser sees '{' as the
			// first character.
			return s.startsWith("\uFEFF") ? s.substring(1) : s;
		}
	}
}
