/*
 * An immutable record of one check finding: a type code, the object at fault and its row, set once
 * by the constructor and only read afterwards.
 */
package com.brirotec.ide.dfx.query.usermodel;

/**
 * One finding of the structure check: type 0/9 field, 1 foreign key, 2 pseudo field, 3 base
 * table, 4 level table; the object at fault and its row.
 */
public class ErrorData {
	private byte type;
	private Object obj;
	private int row;

	public ErrorData(byte type, Object obj, int row) {
		this.type = type;
		this.obj = obj;
		this.row = row;
	}

	public byte getType() { return type; }
	public Object getObj() { return obj; }
	public int getRow() { return row; }
}
