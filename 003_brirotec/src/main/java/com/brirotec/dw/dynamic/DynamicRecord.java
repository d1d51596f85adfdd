/*
 * Gives generated group records a Record base whose structure starts empty and is set after
 * grouping.
 */
package com.brirotec.dw.dynamic;

import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;

/** Base of the generated group records: typed key fields k_ and gather fields g_, copied into values by formatValues. */
public abstract class DynamicRecord extends Record {
	public DynamicRecord() {
		super(new DataStruct(new String[0]));
	}

	public abstract void formatValues();

	public abstract int compareTo(DynamicRecord r);
}
