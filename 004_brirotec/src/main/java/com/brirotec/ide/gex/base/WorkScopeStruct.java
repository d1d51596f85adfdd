/*
 * Keeps one static work-scope setting, shared by all callers, for the expression editor: the whole
 * grid, the parent cell's block, or a fixed row range chosen per cell set. Fixed ranges live in
 * wsMap, keyed by cell set and stored as row cell objects. Their row numbers are read at each use,
 * so resetWorkScope can later drop a range that no longer holds together. getWorkScopeBand turns
 * the current type into a Band of rows. Removing the last fixed range returns the type to the last
 * whole-grid or parent choice.
 */
package com.brirotec.ide.gex.base;

import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.gex.control.CellSetParser;
import com.brirotec.ide.gex.control.GexControl;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存工作域，不存在的行号进行计算处理
 *
 */
public class WorkScopeStruct {
	public final static byte TYPE_WHOLE_GRID = 0; // 全网格
	public final static byte TYPE_PARENT = 1; // 父格
	public final static byte TYPE_FIXED = 2; // 指定域

	private static byte workScopeType = TYPE_WHOLE_GRID; // 记录类型
	/**
	 * Restored by removeWorkScope once wsMap becomes empty.
	 */
	private static byte lastType = TYPE_WHOLE_GRID; // 最近一次非指定域类型
	private static Map wsMap = new HashMap(); // 记录当前表达式编辑窗口中的分页的工作域

	/**
	 * 设置新的工作域
	 * @param wsType 类型
	 * @param control GexControl
	 * @param SelectionRect CellRect
	 */
	public static void setWorkScope(byte wsType, GexControl control, CellRect SelectionRect) {
		// oldType is kept so that choosing the same fixed range again can be detected and treated
		// as switching the range off.
		byte oldType = workScopeType; // 記錄原類型
		workScopeType = wsType;
		switch (wsType) {
		case WorkScopeStruct.TYPE_WHOLE_GRID: // 無類型
		case WorkScopeStruct.TYPE_PARENT: // 父格子
			// Choosing whole grid or parent drops the fixed ranges of all cell sets.
			lastType = wsType;
			wsMap.clear();
			return;
		default:
			// 輸入範圍用于計算「計算區」
			int beginRow = SelectionRect.getBeginRow();
			int endRow = SelectionRect.getEndRow();

			// 取選擇區域內的記錄行
			CellSetParser parser = new CellSetParser(control.gex);
			// Read after workScopeType has already been set, so this is the stored fixed range for
			// this cell set, or all rows when none is stored.
			Band wsBand = getWorkScopeBand(control);
			int[] rows = parser.getSelectedRecordRows(control, beginRow, endRow);
			if (rows == null) {
				return;
			} else {
				// The switch-off needs a fixed previous type and a stored range for this cell set,
				// and the selection's first record row and last band end must equal the stored
				// band.
				if (oldType == WorkScopeStruct.TYPE_FIXED && isFixedCellSet(control.gex) && rows[0] == wsBand.getStartRow()
						&& control.gex.getBand(rows[rows.length - 1]).getEndRow() == wsBand.getEndRow()) {
					// 選擇與當前工作域相同,則取消工作域
					removeWorkScope(control.gex);
					return;
				}
			}

			// 将选择结果记录下来
			CalcRowCell[] rowCells = new CalcRowCell[rows.length];
			for (int i = 0; i < rows.length; i++) {
				rowCells[i] = control.gex.getCalcRowCell(rows[i]);
			}
			wsMap.put(control.gex, rowCells);
		}
	}

	/**
	 * 复制选择区域
	 *
	 * @param srcCs
	 *            CalcCellSet
	 * @param cloneCs
	 *            CalcCellSet
	 */
	public static void cloneWorkScope(CalcCellSet srcCs, CalcCellSet cloneCs) {
		switch (workScopeType) {
		case WorkScopeStruct.TYPE_WHOLE_GRID: // 無類型
		case WorkScopeStruct.TYPE_PARENT: // 父格子
			return;
		case WorkScopeStruct.TYPE_FIXED: // 指定域
			CalcRowCell[] parentRows = (CalcRowCell[]) wsMap.get(srcCs);
			if (parentRows != null) { // 已選定區域
				int size = parentRows.length;
				CalcRowCell[] cloneRows = new CalcRowCell[size];
				for (int i = 0; i < size; i++) {
					// Each source row cell is mapped to the clone's cell at the same row number,
					// giving the clone its own range at identical positions.
					cloneRows[i] = cloneCs.getCalcRowCell(parentRows[i].getRow());
				}
				wsMap.put(cloneCs, cloneRows);
			}
			break;
		}
	}

	/**
   * 当前表达式编辑窗口是否显示工作域
   * @param control GexControl
   * @return boolean
   */
  public static boolean showWorkScopeBand(GexControl control) {
  	switch (workScopeType) {
		case WorkScopeStruct.TYPE_WHOLE_GRID:
			return false;
		case WorkScopeStruct.TYPE_PARENT:
			if (control.getActiveCell() != null) {
				return true;
			} else {
				return false;
			}
		case WorkScopeStruct.TYPE_FIXED:
			// 當前分頁有選定區域時才顯示
			return isFixedCellSet(control.gex);
		}
		return false;
  }

  /**
   * 是否选择了非整表的分页，也就是部分行
   *
   * @param activeCs
   *            CalcCellSet
   * @return boolean
   */
  public static boolean isFixedCellSet(CalcCellSet activeCs) {
    if (workScopeType == WorkScopeStruct.TYPE_FIXED) {
      if (wsMap.get(activeCs) != null) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * 取当前表达式编辑窗口中工作域的可用的计算区，不按当前行号判断是否在选定区域内
   * @param control GexControl
   * @return Band
   */
  public static Band getWorkScopeBand(GexControl control) {
  	int row = control.getActiveCell() == null ? 1 : control.getActiveCell().getRow();
  	return getWorkScopeBand(control.gex,row,false);
  }

  /**
	 * 取工作域的可用的計算區域
	 *
	 * @param activeCs
	 *            CalcCellSet
	 * @param row
	 *            int
	 * @return Band
	 */
  public static Band getWorkScopeBand(CalcCellSet activeCs, int row) {
  	return getWorkScopeBand(activeCs,row,true);
  }

  /**
	 * 取工作域的可用的計算區域
	 *
	 * @param activeCs
	 *            CalcCellSet
	 * @param row
	 *            int
	 * @param caseRow true 根据传入的行号来决定返回的结果  false 直接根据设置返回结果
	 * @return Band
	 */
	public static Band getWorkScopeBand(CalcCellSet activeCs, int row, boolean caseRow) {
		int count = activeCs.getRowCount();

		switch (workScopeType) {
		case WorkScopeStruct.TYPE_WHOLE_GRID: // 無類型
			return new Band(1, count);
		case WorkScopeStruct.TYPE_PARENT: // 父格子
			CellSetParser parser = new CellSetParser(activeCs);
			// For parent scope, the block is taken from the parent row, or from the row itself
			// when it has no parent, and runs from its sub-begin row to its sub-end row.
			int pr = parser.getParentRow(row);
			if (pr == -1) { // 沒有父行時取當前行
				pr = row;
			}
			int beginRow = parser.getSubBeginRow(pr);
			return new Band(beginRow, activeCs.getSubEndRow(pr)); // 返回工作域段
		case WorkScopeStruct.TYPE_FIXED: // 指定域
			CalcRowCell[] parentRows = (CalcRowCell[]) wsMap.get(activeCs);
			if (parentRows != null) { // 已選定區域
				int beginRow2 = parentRows[0].getRow(); // beginRow已使用
				int endRow = activeCs.getBand(parentRows[parentRows.length - 1].getRow()).getEndRow();

				// With caseRow false the stored range is returned as is; otherwise only a row
				// inside it gets the range and any other row gets all rows. For example, a range
				// starting at row 5 whose last band ends at row 9 gives Band(5, 9) for row 7 and
				// Band(1, count) for row 12.
				if (!caseRow) {
					return new Band(beginRow2, endRow); // 返回選定區域
				} else if (row >= 1 && row >= beginRow2 && row <= endRow) {
					return new Band(beginRow2, endRow);
				} else {
					return new Band(1, count); // 返回當前分頁所有行
				}
			} else {
				return new Band(1, count); // 返回當前分頁所有行
			}
		default:
			return null;
		}
	}

  /**
   * 当前分页中不满足条件的选择区域去掉，暨用于及时更新
   * @param control GexControl
   */
  public static void resetWorkScope(GexControl control) {
  	CalcRowCell[] prs = (CalcRowCell[])wsMap.get(control.gex);
  	if (prs != null) { //已選定區域
  		boolean isValid = true;
  		int endRow = 0;
  		int row;
  		Band band;
  		// The range stays only if every cell still exists, each starts right after the previous
  		// band's end, and no row or band end passes the row count. For example, bands 3-4 then 5-6
  		// pass, but 3-4 then 6-7 fail and the range is removed.
  		for (int i=0; i<prs.length; i++) {
  			if (prs[i] == null) { //已不存在的行
  				isValid = false;
  				break;
  			} else { //行在計算範圍內
  				row = prs[i].getRow();
  				if (endRow != 0 && endRow + 1 != row) { //非連續行
  					isValid = false;
  					break;
  				} else if (row > control.gex.getRowCount()) { //行出界
  					isValid = false;
  					break;
  				} else {
  					band = control.gex.getBand(row);
  					endRow = band.getEndRow();
  					if (endRow > control.gex.getRowCount()) { //段出界
  						isValid = false;
  						break;
  					}
  				}
  			}
  		}
  		if (!isValid) {
  			removeWorkScope(control.gex);
  		}
  		return;
  	}
  }

	/**
	 * 移除工作域
	 *
	 * @param cs
	 *            CalcCellSet
	 */
	public static void removeWorkScope(CalcCellSet cs) {
		wsMap.remove(cs);
		// The type falls back to lastType only when no cell set has a fixed range left.
		if (wsMap.isEmpty()) {
			workScopeType = lastType;
		}
	}

}
