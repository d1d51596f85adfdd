/*
 * Carries one copy or cut from the grid to a later paste. The copied Matrix, the CellRect it came
 * from, the source cell set, the control and the header lists are public fields set by the copier.
 * Flags such as cut, peer copy, reverse cross copy and paste format are set through setters after
 * construction and read by the paster. getSelectArea turns the rect back into an inclusive Area.
 */
package com.brirotec.ide.common.control;

import com.brirotec.common.Area;
import com.brirotec.common.Matrix;

import java.util.ArrayList;

/**
 * What was copied or cut: the cell matrix, its source block and cell set, the header cells, the
 * clipboard text put out with it, and how it was taken.
 */
public class CellSelection {
	public Matrix matrix;
	public CellRect rect;
	public Object srcCellSet;
	public ControlBase control;
	public ArrayList rowHeaderList, colHeaderList;
	/** The text put on the system clipboard by this copy. */
	public String systemClip;
	public byte selectState;
	private boolean copyValue, cut, peerCopy, reverseCrossCopy, pasteFormat;
	private int[] subCounts;

	public CellSelection(Matrix matrix, CellRect rect, Object srcCellSet) {
		// Without the flag, copyValue is false.
		this(matrix, rect, srcCellSet, false);
	}

	public CellSelection(Matrix matrix, CellRect rect, Object srcCellSet, boolean copyValue) {
		this.matrix = matrix;
		this.rect = rect;
		this.srcCellSet = srcCellSet;
		this.copyValue = copyValue;
	}

	public Area getSelectArea() {
		return rect.getArea();
	}

	public boolean isCopyValue() {
		return copyValue;
	}

	/**
	 * One-way: nothing here clears the cut mark once it is set.
	 */
	public void setCutStatus() {
		cut = true;
	}

	public boolean isCutStatus() {
		return cut;
	}

	public void setSelectState(byte state) {
		selectState = state;
	}

	public void setPeerCopy(boolean b) {
		peerCopy = b;
	}

	public boolean isPeerCopy() {
		return peerCopy;
	}

	public void setReverseCrossCopy(boolean b) {
		reverseCrossCopy = b;
	}

	public boolean isReverseCrossCopy() {
		return reverseCrossCopy;
	}

	public void setPasteFormat(boolean b) {
		pasteFormat = b;
	}

	public boolean isPasteFormat() {
		return pasteFormat;
	}

	/**
	 * The array is stored as given, so later changes to it by the caller show through
	 * getSubCounts.
	 */
	public void setSubCounts(int[] counts) {
		subCounts = counts;
	}

	public int[] getSubCounts() {
		return subCounts;
	}
}
