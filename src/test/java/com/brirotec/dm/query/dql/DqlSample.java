/*
 * Builds the sample logical model for the query tests in a given folder. It copies the model file,
 * writes three data files through GroupTable, loads the model and points its file-backed tables at
 * the files in that folder. LogicListTest, SimpleDQLTest and IOUtilTest all query the model it
 * returns.
 */
package com.brirotec.dm.query.dql;

import com.brirotec.dm.Table;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.utils.IOUtil;
import com.brirotec.dw.GroupTable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Writes the sample metadata (samples/dql/demo.glmd) and its .ctx data into a folder. */
public class DqlSample {
	public static LogicMetaData write(File dir) throws Exception {
		File glmd = new File(dir, "demo.glmd");
		// The source path is relative to the working directory, and Files.copy fails if demo.glmd
		// already exists, so each call needs a new folder.
		Files.copy(Paths.get("samples/dql/demo.glmd"), glmd.toPath());
		ctx(new File(dir, "Persons.ctx"), new String[] { "Id_P", "Name", "City" }, new Object[][] { { 1, "Ann", "London" },
				{ 2, "Bob", "Paris" }, { 3, "Cid", "London" }, { 12, "Dan", "Rome" } });
		ctx(new File(dir, "Orders.ctx"), new String[] { "Id_O", "Id_P", "Amount" }, new Object[][] { { 101, 1, 50 },
				{ 102, 1, 70 }, { 103, 2, 20 }, { 104, 3, 100 }, { 105, 12, 5 } });
		ctx(new File(dir, "Visits.ctx"), new String[] { "Id_P", "Day", "Spent" }, new Object[][] { { 1, 1, 10 },
				{ 1, 2, 15 }, { 3, 1, 7 } }, 2);
		LogicMetaData lmd = IOUtil.readLogicMetaData(glmd.getPath());
		for (com.brirotec.dm.query.metadata.Table t : lmd.getTableList()) {
			// For tables of type 0, the stored file name is resolved against the folder; all other
			// tables are left as they are.
			if (t.getType() == 0) t.setFileName(new File(dir, t.getFileName()).getPath());
		}
		return lmd;
	}

	/**
	 * Writes the file with keys set to 1.
	 */
	static void ctx(File f, String[] cols, Object[][] rows) throws Exception {
		ctx(f, cols, rows, 1);
	}

	/**
	 * Creates the file, appends all rows to its base table in one batch and then saves.
	 */
	static void ctx(File f, String[] cols, Object[][] rows, int keys) throws Exception {
		GroupTable gt = GroupTable.create(f, cols, keys);
		Table t = new Table(cols);
		for (Object[] r : rows) t.newLast(r);
		gt.getBaseTable().append(t);
		gt.save();
	}
}
