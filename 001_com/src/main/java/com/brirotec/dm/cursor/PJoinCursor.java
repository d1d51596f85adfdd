/*
 * Places several cursors side by side. Each get fetches the same number of rows from every source
 * and joins the rows at the same position into one record, whose fields are the normal fields of
 * all sources in source order. The result structure is built from the first batches and reused for
 * later ones.
 */
package com.brirotec.dm.cursor;

import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;
import com.brirotec.dm.Table;

/**
 * 几路游标按顺序并列在一起
 *
 */
public class PJoinCursor extends ICursor {
	private ICursor cursors[]; // 各路的数据源
	private DataStruct ds; // 结果的数据结构
	
	public PJoinCursor(ICursor []cursors) {
		this.cursors = cursors;
	}

	// 把各路数据的序表合并起来
	protected Table get(int n) {
		ICursor []cursors = this.cursors;
		if (cursors == null || n < 1) {
			return null;
		}
		
		// The result has as many rows as the shortest batch; e.g. batches of 100, 80 and 100 rows
		// give 80.
		int minRecordCount = n;
		int size = cursors.length;
		Table []tables = new Table[size];
		int []colCount = new int[size];
		int allColCount = 0;
		
		for (int i = 0; i < size; ++i) {
			Table table = cursors[i].fetch(n);
			// 有一路游标取完了就不能再取了
			if (table == null || table.length() == 0) {
				close();
				return null;
			}
			
			tables[i] = table;
			colCount[i] = table.dataStruct().getNormalFieldCount();
			allColCount += colCount[i];
			if (table.length() < minRecordCount) {
				minRecordCount = table.length();
			}
		}

		if (ds == null) {
			// 首次取数时调整数据结构
			String []names = new String[allColCount];
			int index = 0;
			for (int i = 0; i < size; ++i) {
				System.arraycopy(tables[i].dataStruct().getNormalFieldNames(), 0, names, index, 
						colCount[i]);
				index += colCount[i];
			}
			
			ds = new DataStruct(names);
		}

		Table result = new Table(ds, minRecordCount);
		Object []values = new Object[allColCount];
		for (int m = 1; m <= minRecordCount; ++m) {
			int index = 0;
			for (int i = 0; i < size; ++i) {
				Record r = (Record)tables[i].get(m);
				// Only the first colCount[i] values of each record, its normal fields, are copied.
				System.arraycopy(r.getAllFieldValues(), 0, values, index, colCount[i]);
				index += colCount[i];
			}
			
			result.newLast(values);
		}
		
		return result;
	}
	
	// 各路游标取相同的skipCount个数据，返回其中最小的实际skip
	protected int skipOver(int n) {
		ICursor []cursors = this.cursors;
		if (cursors == null || n < 1) {
			return 0;
		}
		
		int minSkipCount = n;
		for (ICursor cursor : cursors) {
			int skipRecordCount = cursor.skip(n);
			// A source that skips nothing ends the whole cursor and closes every source.
			if (skipRecordCount < 1) {
				close();
				return 0;
			}
			
			if (skipRecordCount < minSkipCount) {
				minSkipCount = skipRecordCount;
			}
		}
		
		return minSkipCount;
	}

	public synchronized void close() {
		if (cursors != null) {
			for (int i = 0, size = cursors.length; i < size; ++i) {
				cursors[i].close();
			}
			cursors = null;
			ds = null;
		}
	}
}
