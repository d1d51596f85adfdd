/*
 * The whole table tree is one serialized object: opening reads it back with ObjectInputStream,
 * save writes it whole, and TableMetaData calls save after every update or delete through its base
 * table.
 */
package com.brirotec.dw;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 组表文件(.ctx)：一个基表及其附表，每个表有列名、前几列为主键及行数据。文件为对象序列化的基表
 */
public class GroupTable {
	private File file;
	private TableMetaData baseTable;

	private GroupTable(File file, TableMetaData baseTable) {
		this.file = file;
		this.baseTable = baseTable;
		// groupTable is transient in TableMetaData, so the open path and the create path both set
		// it here; the base table needs it for its name and for saving.
		baseTable.setGroupTable(this);
	}

	public static GroupTable createGroupTable(File file) throws IOException {
		return createGroupTable(file, null);
	}

	public static GroupTable createGroupTable(String file, Context ctx) throws IOException {
		return createGroupTable(new File(file), ctx);
	}

	/** 打开组表文件 */
	public static GroupTable createGroupTable(File file, Context ctx) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return new GroupTable(file, (TableMetaData) in.readObject());
		} catch (ClassNotFoundException e) {
			// A class missing at read is rethrown as RQException, with the original as cause.
			throw new RQException(e.getMessage(), e);
		}
	}

	/** 新建组表，基表的前keyCount列为主键，调用save写出 */
	public static GroupTable create(File file, String[] colNames, int keyCount) {
		return new GroupTable(file, new TableMetaData(null, colNames, keyCount, null));
	}

	public void save() throws IOException {
		// FileOutputStream truncates the file, so every save rewrites it from the start.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(baseTable);
		}
	}

	public File getFile() {
		return file;
	}

	public TableMetaData getBaseTable() {
		return baseTable;
	}

	/**
	 * No password or write checks: hasPassword is false, and the check methods return without
	 * effect.
	 */
	public boolean hasPassword() {
		return false;
	}

	public void checkPassword(String pwd) {
	}

	public void checkWritable() {
	}

	public void close() {
	}
}
