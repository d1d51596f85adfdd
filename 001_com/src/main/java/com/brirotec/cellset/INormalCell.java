/*
 * Contract for a normal cell: it knows its row, column and owning ICellSet, and holds an
 * expression string and a value. AppUtil reads the value through getValue(false) when it builds
 * display text.
 */
package com.brirotec.cellset;

import java.io.Externalizable;

import com.brirotec.common.ICloneable;
import com.brirotec.common.IRecord;

/**
 * 普通格
 */
public interface INormalCell extends ICloneable, Externalizable, IRecord {
	int getRow();
	void setRow(int r);
	int getCol();
	void setCol(int c);
	/** 格子名，如A1 */
	String getCellId();
	ICellSet getCellSet();
	void setCellSet(ICellSet cs);
	Object getValue();
	Object getValue(boolean doCalc);
	void setValue(Object value);
	String getExpString();
	void setExpString(String exp);
}
