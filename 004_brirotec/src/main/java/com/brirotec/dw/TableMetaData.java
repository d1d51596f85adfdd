/*
 * A tree of tables held wholly in memory. Each table stores its own column values per row, and an
 * annex row keeps the index of its parent row, so getValue climbs to parents for inherited
 * columns. append and update find rows by key through find, cursor copies a slice of rows into an
 * in-memory Table, and update and delete rewrite the file through the root's GroupTable.
 */
package com.brirotec.dw;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.MemoryCursor;
import com.brirotec.dm.cursor.SelectCursor;
import com.brirotec.expression.Expression;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 组表中的一个表(基表或附表)。前keyCount列为主键；附表的行记着所属的基表行，
 * 附表的数据结构是上级表的主键加自身的列，取数时可取上级表的任一列
 */
public class TableMetaData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String tableName;
	private String[] colNames;
	private int keyCount;
	private TableMetaData parent;
	/**
	 * rows and parentRows are parallel: entry i of parentRows is the parent's row index for
	 * rows[i], or -1 in the base table; append and removeRow change both together.
	 */
	private ArrayList<Object[]> rows = new ArrayList<Object[]>();
	private ArrayList<Integer> parentRows = new ArrayList<Integer>();
	private ArrayList<TableMetaData> tableList = new ArrayList<TableMetaData>();
	/**
	 * GroupTable sets it on the base table; annex tables reach it through groupTable(), which
	 * climbs to the root.
	 */
	private transient GroupTable groupTable;

	TableMetaData(String tableName, String[] colNames, int keyCount, TableMetaData parent) {
		this.tableName = tableName == null ? "" : tableName;
		this.colNames = colNames;
		this.keyCount = keyCount;
		this.parent = parent;
	}

	void setGroupTable(GroupTable groupTable) {
		this.groupTable = groupTable;
	}

	/** 基表以组表文件名(无扩展名)为名 */
	public String getTableName() {
		// Strips the last extension: orders.ctx gives orders and a.b.ctx gives a.b; a table
		// without groupTable, such as one made by createAnnexTable, returns its stored name.
		return groupTable == null ? tableName : groupTable.getFile().getName().replaceFirst("[.][^.]*$", "");
	}

	/** 自身的列名 */
	public String[] getColNames() {
		return colNames;
	}

	public boolean hasPrimaryKey() {
		// A key anywhere up the chain counts: an annex with keyCount 0 under a keyed base has a
		// primary key.
		return keyCount > 0 || (parent != null && parent.hasPrimaryKey());
	}

	public ArrayList<TableMetaData> getTableList() {
		return tableList;
	}

	/** 按名字找附表，找不到返回null */
	public TableMetaData getAnnexTable(String name) {
		for (TableMetaData t : tableList) {
			if (t.tableName.equalsIgnoreCase(name)) {
				return t;
			}
			TableMetaData a = t.getAnnexTable(name);
			if (a != null) {
				return a;
			}
		}
		return null;
	}

	/** 新建附表，前keyCount列为它自身的主键 */
	public TableMetaData createAnnexTable(String name, String[] colNames, int keyCount) {
		TableMetaData t = new TableMetaData(name, colNames, keyCount, this);
		tableList.add(t);
		return t;
	}

	private List<String> getKeyNames() {
		List<String> keys = parent == null ? new ArrayList<String>() : parent.getKeyNames();
		keys.addAll(Arrays.asList(colNames).subList(0, keyCount));
		return keys;
	}

	/** 上级表的主键加自身的列 */
	public DataStruct getDataStruct() {
		// Example: a base (id, name) keyed on id with an annex (line, qty) keyed on line gives the
		// annex fields id, line, qty and primary key id, line.
		List<String> names = parent == null ? new ArrayList<String>() : parent.getKeyNames();
		int pk = names.size();
		names.addAll(Arrays.asList(colNames));
		DataStruct ds = new DataStruct(names.toArray(new String[names.size()]));
		List<String> keys = new ArrayList<String>(names.subList(0, pk));
		keys.addAll(Arrays.asList(colNames).subList(0, keyCount));
		ds.setPrimary(keys.toArray(new String[keys.size()]));
		return ds;
	}

	// 第row行名为col的列的值，自身没有的列到上级表取
	private Object getValue(int row, String col) {
		// Own columns are matched first by exact, case-sensitive name, so an own column hides a
		// parent column of the same name.
		for (int i = 0; i < colNames.length; i++) {
			if (colNames[i].equals(col)) {
				return rows.get(row)[i];
			}
		}
		if (parent == null) {
			throw new RQException(col + ": field not found");
		}
		return parent.getValue(parentRows.get(row), col);
	}

	/** 追加记录，记录按字段名取值；附表记录中须有上级表的主键 */
	public void append(Sequence data) {
		for (int i = 1, n = data.length(); i <= n; i++) {
			Record r = (Record) data.get(i);
			Object[] vals = new Object[colNames.length];
			for (int c = 0; c < vals.length; c++) {
				vals[c] = r.getFieldValue(colNames[c]);
			}
			int p = parent == null ? -1 : parent.find(r);
			// The check comes before adding, so when a record has no parent row, the earlier
			// records of the same call stay appended.
			if (p < 0 && parent != null) {
				throw new RQException("no master record");
			}
			rows.add(vals);
			parentRows.add(p);
		}
	}

	// 按主键找行，找不到返回-1
	private int find(Record r) {
		// Linear scan; the keys include inherited ones, read through getValue. With no key
		// columns, row 0 matches any record whenever rows exist.
		List<String> keys = getKeyNames();
		nextRow:
		for (int i = 0; i < rows.size(); i++) {
			for (String k : keys) {
				if (!java.util.Objects.equals(getValue(i, k), r.getFieldValue(k))) {
					continue nextRow;
				}
			}
			return i;
		}
		return -1;
	}

	public ICursor cursor() {
		return cursor(null, null, null);
	}

	public ICursor cursor(String[] cols, Expression filter, Context ctx) {
		return cursor(cols, filter, ctx, 1, 1);
	}

	/** 取第seg段(共segCount段)的数据，cols为null时取全部字段 */
	public ICursor cursor(String[] cols, Expression filter, Context ctx, int seg, int segCount) {
		if (cols == null) {
			cols = getDataStruct().getFieldNames();
		}
		Table table = new Table(cols);
		int n = rows.size();
		// Rows are split by integer division: 10 rows in 3 segments give rows 0-2, 3-5 and 6-9, so
		// each row falls in exactly one segment.
		for (int i = n * (seg - 1) / segCount, end = n * seg / segCount; i < end; i++) {
			Object[] vals = new Object[cols.length];
			for (int c = 0; c < cols.length; c++) {
				vals[c] = getValue(i, cols[c]);
			}
			table.newLast(vals);
		}
		ICursor cs = new MemoryCursor(table);
		return filter == null ? cs : new SelectCursor(cs, filter, null, ctx);
	}

	/** 没有索引，同cursor */
	public ICursor icursor(String[] cols, Expression filter, String indexName, String opt, Context ctx) {
		return cursor(cols, filter, ctx);
	}

	/** 组表没有索引，返回null */
	public String chooseIndex(String[] fields) {
		return null;
	}

	/** 用于选索引，组表没有索引，返回null */
	public static String[] getExpFields(Expression exp, String[] colNames) {
		return null;
	}

	/** 按主键更新记录，没有的追加，然后写回文件 */
	public void update(Sequence data, String opt) throws IOException {
		Sequence add = new Sequence();
		for (int i = 1, n = data.length(); i <= n; i++) {
			Record r = (Record) data.get(i);
			// Only a table with key columns of its own looks rows up; otherwise every record is
			// appended. A match overwrites all own columns, the key included, and keeps its parent
			// link.
			int row = keyCount > 0 ? findOwn(r) : -1;
			if (row < 0) {
				add.add(r);
			} else {
				for (int c = 0; c < colNames.length; c++) {
					rows.get(row)[c] = r.getFieldValue(colNames[c]);
				}
			}
		}
		// New records are appended after the loop, so two records with the same new key in one
		// call are both added.
		append(add);
		groupTable().save();
	}

	/** 按主键删除记录，然后写回文件 */
	public void delete(Sequence data, String opt) throws IOException {
		for (int i = 1, n = data.length(); i <= n; i++) {
			int row = hasPrimaryKey() ? findOwn((Record) data.get(i)) : -1;
			if (row >= 0) {
				removeRow(row);
			}
		}
		groupTable().save();
	}

	private int findOwn(Record r) {
		try {
			return find(r);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	// 删除行及其附表中的下属行
	private void removeRow(int row) {
		rows.remove(row);
		parentRows.remove(row);
		for (TableMetaData t : tableList) {
			// Walks child rows backwards so that removals do not shift rows still to be visited;
			// deleting base row 2 removes the children that point to 2 and turns a pointer of 5
			// into 4.
			for (int i = t.rows.size() - 1; i >= 0; i--) {
				int p = t.parentRows.get(i);
				if (p == row) {
					t.removeRow(i);
				} else if (p > row) {
					t.parentRows.set(i, p - 1);
				}
			}
		}
	}

	private GroupTable groupTable() {
		// Climbs to the root, the only table whose groupTable is set here.
		return parent == null ? groupTable : parent.groupTable();
	}
}
