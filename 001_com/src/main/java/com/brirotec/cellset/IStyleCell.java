/*
 * Adds merging and per-side borders to a normal cell. It has merged row and column counts with an
 * end row and column, and for each of LB, RB, TB and BB a byte style, an int colour and a float
 * width.
 */
package com.brirotec.cellset;

/**
 * 有边框、合并等样式的普通格
 */
public interface IStyleCell extends INormalCell {
	int getRowMergedCount();
	void setRowMergedCount(int count);
	int getColMergedCount();
	void setColMergedCount(int count);
	int getEndRow();
	int getEndCol();
	byte getLBStyle();
	void setLBStyle(byte style);
	int getLBColor();
	void setLBColor(int color);
	float getLBWidth();
	void setLBWidth(float w);
	byte getRBStyle();
	void setRBStyle(byte style);
	int getRBColor();
	void setRBColor(int color);
	float getRBWidth();
	void setRBWidth(float w);
	byte getTBStyle();
	void setTBStyle(byte style);
	int getTBColor();
	void setTBColor(int color);
	float getTBWidth();
	void setTBWidth(float w);
	byte getBBStyle();
	void setBBStyle(byte style);
	int getBBColor();
	void setBBColor(int color);
	float getBBWidth();
	void setBBWidth(float w);
}
