/*
 * Pairs the grid with evaluation state. Cells are reached by row and column or by a name such as
 * A1, and row and column header cells are stored apart from normal cells. getCurrent and
 * getContext expose the calculation in progress.
 */
package com.brirotec.cellset;

import java.io.Externalizable;

import com.brirotec.common.ICloneable;
import com.brirotec.common.IRecord;
import com.brirotec.dm.Context;

/**
 * 网格集：普通格、行首格、列首格组成的矩阵，行列从1开始
 */
public interface ICellSet extends ICloneable, Externalizable, IRecord {
	INormalCell getCell(int row, int col);
	INormalCell getCell(String id);
	void setCell(int row, int col, INormalCell cell);
	IRowCell getRowCell(int row);
	void setRowCell(int row, IRowCell cell);
	IColCell getColCell(int col);
	void setColCell(int col, IColCell cell);
	int getRowCount();
	int getColCount();
	/** 正在计算的格子 */
	INormalCell getCurrent();
	Context getContext();
	/** 分页器，没有分页时返回null */
	Pager getPager();
}
