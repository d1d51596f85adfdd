/*
 * Wraps another cursor so each fetched batch becomes a one-field table, with every source record
 * collapsed into one row whose single field holds a sequence of that record's field values.
 */
package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.SyncCursor;

public class UnitCursor extends SyncCursor {
	private DataStruct ds = null;

	public UnitCursor(ICursor cursor, String fieldName) {
		super(cursor);
		this.ds = new DataStruct(new String[] { fieldName });

	}

	protected Sequence get(int n) {
		Sequence sq = super.get(n);
		// A null batch, or one with no data structure, passes through unconverted.
		if (sq == null || sq.dataStruct() == null) {
			return sq;
		} else {
			Table tb = new Table(ds);
			int x = sq.getMems().size();
			// Members are 1-based, so i runs from 1 to x.
			for (int i = 1; i <= x; i++) {
				Record rd = new Record(ds);
				Object obj = sq.getMems().get(i);
				if (!(obj instanceof Record)) {
					throw new RQException("游标内部结构错误");
				} else {
					Sequence val = new Sequence();
					for (int j = 0; j < ((Record) obj).dataStruct()
							.getFieldCount(); j++) {
						val.add(((Record) obj).getFieldValue(j));
					}
					// A record with three fields yields a three-member sequence stored in field 0,
					// the only field of ds.
					rd.set(0, val);
				}
				tb.add(rd);
			}
			sq = tb;
		}
		return sq;
	}

	public DataStruct getDataStruct() {
		return ds;
	}

}
