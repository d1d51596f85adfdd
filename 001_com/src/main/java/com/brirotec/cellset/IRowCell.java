/*
 * Row counterpart of IColCell: a row number, a float height, a level and visibility, each with a
 * setter.
 */
package com.brirotec.cellset;

import java.io.Externalizable;

import com.brirotec.common.ICloneable;
import com.brirotec.common.IRecord;

/**
 * 行首格
 */
public interface IRowCell extends ICloneable, Externalizable, IRecord {
	int getRow();
	void setRow(int r);
	float getHeight();
	void setHeight(float h);
	int getLevel();
	void setLevel(int level);
	boolean isVisible();
	void setVisible(boolean b);
}
