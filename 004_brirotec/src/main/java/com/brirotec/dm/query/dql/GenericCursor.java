/*
 * Flattens each batch from a wrapped cursor into a table with a fixed field list, pulling values
 * by field name out of records nested at any depth.
 */
package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.SyncCursor;

public class GenericCursor extends SyncCursor {
	private DataStruct dataStruct = null;
	
	public GenericCursor(ICursor cursor, String []fields) {
		super(cursor);
		this.dataStruct = new DataStruct(fields);
	}
	
	/**
	 * Batches without a data structure pass through unchanged; otherwise every member must be a
	 * Record or an exception is raised.
	 */
	@Override
	protected Sequence get(int n) {
		Sequence sq = super.get(n);
		
		if(sq != null && sq.dataStruct() != null) {
			Table table = new Table(this.dataStruct);
			Object[] values = new Object[this.dataStruct.getFieldCount()];
			int x = sq.getMems().size();
			for(int i = 1; i <= x; i++) {				
				Object obj = sq.getMems().get(i);
				if(obj instanceof Record) {
					values = new Object[this.dataStruct.getFieldCount()];
					fillValues((Record)obj, values);
					Record record = new Record(this.dataStruct);
					int index = 0;
					for(Object value : values) {
						record.set(index++, value);
					}
					table.add(record);
				}else {
					throw new RQException("");
				}
			}
			sq = table;
		}
		return sq;
	}
	
	/**
	 * Walks fields depth-first and descends into nested records. A non-record value goes to the
	 * slot with the matching name, a later match overwrites an earlier one, and unmatched names
	 * are dropped. For example, fields [id, name] and record (id=1, sub=(name=x, z=2)) give [1,
	 * x].
	 */
	private void fillValues(Record record, Object []values) {
		if(values == null || values.length != this.dataStruct.getFieldCount()) {
			throw new RQException("Error Values Array!");
		}
		
		int c = record.dataStruct().getFieldCount();
		for(int i = 0; i < c; i++) {
			Object value = record.getFieldValue(i);
			if(value instanceof Record) {
				fillValues((Record)value, values);
			}else {
				String title = record.getFieldNames()[i];
				int index = this.dataStruct.getFieldIndex(title);
				
				if(index != -1) {
					values[index] = value;
				}
			}
		}
	}
	
	public DataStruct getDataStruct() {
		return this.dataStruct;
	}
}
