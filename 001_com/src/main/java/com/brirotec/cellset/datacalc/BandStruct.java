/*
 * Structures nest through subs, and the checks below walk them recursively, comparing layer by
 * layer.
 */
package com.brirotec.cellset.datacalc;

import com.brirotec.common.RQException;
import com.brirotec.resources.ReportMessage;

/**
 * 数据区结构：起止行、主格及嵌套的子数据区
 */
public class BandStruct {
	public int startRow;
	public int endRow;
	public NormalCell mainCell;
	public BandStruct []subs;

	public BandStruct(int startRow, int endRow) {
		this.startRow = startRow;
		this.endRow = endRow;
	}

	public NormalCell getMainCell() {
		return mainCell;
	}

	// 同构：行数、主格的相对位置及各层子数据区都相同
	public boolean isHomostruct(BandStruct o) {
		// Row counts are compared as end minus start, so bands at rows 3-5 and 10-12 match.
		if (endRow - startRow != o.endRow - o.startRow || (mainCell == null) != (o.mainCell == null)) {
			return false;
		}
		// The main cell's row is compared relative to its band's start, but its column is compared
		// as an absolute value.
		if (mainCell != null && (mainCell.getRow() - startRow != o.mainCell.getRow() - o.startRow
				|| mainCell.getCol() != o.mainCell.getCol())) {
			return false;
		}

		int n = subs == null ? 0 : subs.length;
		if (n != (o.subs == null ? 0 : o.subs.length)) {
			return false;
		}
		for (int i = 0; i < n; ++i) {
			// Each sub must also sit at the same offset from its parent's start row.
			if (subs[i].startRow - startRow != o.subs[i].startRow - o.startRow || !subs[i].isHomostruct(o.subs[i])) {
				return false;
			}
		}

		return true;
	}

	// 前level层的子数据区个数相同，level为-1时比较所有层
	public boolean isHomoband(BandStruct o, int level) {
		// level counts this band as layer 1, so level 2 compares only the direct sub counts. A
		// level of -1, 0 or lower never reaches 1, so every layer is compared. Only sub counts are
		// compared here, not rows or main cells.
		if (level == 1) {
			return true;
		}
		int n = subs == null ? 0 : subs.length;
		if (n != (o.subs == null ? 0 : o.subs.length)) {
			return false;
		}
		for (int i = 0; i < n; ++i) {
			if (!subs[i].isHomoband(o.subs[i], level - 1)) {
				return false;
			}
		}

		return true;
	}

	// 前level层的数据区都要有主格，level为-1时检查所有层
	public void checkMainCell(int level) {
		if (mainCell == null) {
			throw new RQException(ReportMessage.get().getMessage("dc.needMainCell"));
		}

		// Uses the same level rule: 1 checks this band only, 2 adds the direct subs, and -1 goes
		// down to the leaves.
		if (level != 1 && subs != null) {
			for (BandStruct sub : subs) {
				sub.checkMainCell(level - 1);
			}
		}
	}
}
