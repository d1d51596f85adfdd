/*
 * Contract for one column's header: its column number, a float width, a level and a visibility
 * flag, each with a setter.
 */
package com.brirotec.cellset;

import java.io.Externalizable;

import com.brirotec.common.ICloneable;
import com.brirotec.common.IRecord;

/**
 * 列首格
 */
public interface IColCell extends ICloneable, Externalizable, IRecord {
	int getCol();
	void setCol(int c);
	float getWidth();
	void setWidth(float w);
	int getLevel();
	void setLevel(int level);
	boolean isVisible();
	void setVisible(boolean b);
}
