/*
 * Abstract table base that caches the data produced for it as a cursor, a DataStruct and a
 * Sequence. reset clears all three together, so each getter returns null afterwards until set
 * again.
 */
package com.brirotec.dm.query.metadata;

import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.ICursor;

public abstract class GenericTable {
	private ICursor icur = null;
	private DataStruct ds = null;
	private Sequence seq = null;

	public void reset() {
		this.icur = null;
		this.ds = null;
		this.seq = null;
	}

	public void setICurosr(ICursor icur) {
		this.icur = icur;
	}

	public ICursor getICurosr() {
		return this.icur;
	}

	public void setSequence(Sequence seq) {
		this.seq = seq;
	}

	public Sequence getSequence() {
		return this.seq;
	}

	public void setDataStruct(DataStruct ds) {
		this.ds = ds;
	}

	public DataStruct getDataStruct() {
		return this.ds;
	}
}
