/*
 * Keeps the range that grid functions work on, in static state shared by every grid: the current
 * scope type, the type to fall back to, and a map from each cell set to the row cells of its fixed
 * range. setWorkScope switches the type and adds or removes a fixed range. getWorkScopeBand turns
 * the type into a row Band, and resetWorkScope and removeWorkScope drop fixed ranges that no
 * longer hold. Fixed ranges are kept as row cell objects, and their row numbers are read through
 * getRow() each time they are used.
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
 * 函数作用区域
 */
public class WorkScopeStruct {
  public final static byte TYPE_WHOLE_GRID = 0;
  public final static byte TYPE_PARENT = 1;
  public final static byte TYPE_FIXED = 2;
  
  /**
   * The active type; removing the last fixed range restores baseScopeType, the last whole-grid or
   * parent choice.
   */
  private static byte scopeType = TYPE_WHOLE_GRID;
  private static byte baseScopeType = TYPE_WHOLE_GRID;
  /**
   * Maps a CalcCellSet to the CalcRowCell[] of its fixed range, from its first to its last record
   * row.
   */
  private static Map scopeRows = new HashMap();
  
  /**
   * 设置作用区域
   * @param type 作用区类型
   * @param gc 快报表窗格
   * @param select 选择集
   */
  public static void setWorkScope(byte type, GexControl gc, CellRect select) {
    byte old = scopeType;
    scopeType = type;
    switch (type) {
    case TYPE_WHOLE_GRID:
    case TYPE_PARENT:
      baseScopeType = type;
      scopeRows.clear();
      return;

    // A fixed scope is built from the record rows within the selected rows. If the type was
    // already fixed, this grid has a range and the selection spans exactly that range, the range
    // is removed instead, so setting the same rows twice turns the fixed scope off.
    default: // FIXED
      int beginRow = select.getBeginRow();
      int endRow = select.getEndRow();
      CellSetParser parser = new CellSetParser(gc.gex);
      Band workScope = getWorkScopeBand(gc);
      int[] rows = parser.getSelectedRecordRows(gc, beginRow, endRow);
      if (rows == null) return;
      
      if (old == TYPE_FIXED && isFixedCellSet(gc.gex)
          && rows[0] == workScope.getStartRow()
          && gc.gex.getBand(rows[rows.length - 1]).getEndRow() == workScope.getEndRow()) {
        removeWorkScope(gc.gex); // 解除固定集合作用区域
        
      } else { // 设置固定集合作用区域
        CalcRowCell[] rowCell = new CalcRowCell[rows.length];
        for (int i = 0; i < rows.length; ++i) {
          rowCell[i] = gc.gex.getCalcRowCell(rows[i]);
        }
        scopeRows.put(gc.gex, rowCell);
      }
      return;
    }
  }
  
  /**
   * 将源格网的固定作用区域复制到新格网
   * @param oldCs 源格网
   * @param newCs 新格网
   */
  public static void cloneWorkScope(CalcCellSet oldCs, CalcCellSet newCs) {
    // Only a fixed scope is copied: the row number of each stored row picks the row cell with the
    // same number in newCs.
    switch (scopeType) {
    case TYPE_WHOLE_GRID:
    case TYPE_PARENT:
      return;
     
    case TYPE_FIXED:
      CalcRowCell[] rowCell = (CalcRowCell[]) scopeRows.get(oldCs);
      if (rowCell != null) {
        int len = rowCell.length;
        CalcRowCell[] newRowCell = new CalcRowCell[len];
        for (int i = 0; i < len; ++i) {
          newRowCell[i] = newCs.getCalcRowCell(rowCell[i].getRow());
        }
        scopeRows.put(newCs, newRowCell);          
      }
    }
  }

  /**
   * 是否要显示作用区域条
   * @param gc 快报表窗格
   * @return 显示返回true，不显示返回false
   */
  public static boolean showWorkScopeBand(GexControl gc) {
    switch (scopeType) {
    case TYPE_WHOLE_GRID:
      return false;
     
    case TYPE_PARENT:
      return gc.getActiveCell() != null;
      
    default: // FIXED
      return isFixedCellSet(gc.gex);
    }
  }
  
  /**
   * 测试指定格网是否是固定集合作用区域条
   * @param cs 快报表格网
   * @return 是返回true，否返回false
   */
  public static boolean isFixedCellSet(CalcCellSet cs) {
    return (scopeType == TYPE_FIXED && scopeRows.get(cs) != null);
  }
  
  /**
   * 根据作用区域类型返回具体的单元格范围
   * @param gc 快报表窗格
   * @return 选择集
   */
  public static Band getWorkScopeBand(GexControl gc) {
    // Without an active cell, row 1 is used; checkRow is false, so a fixed range is returned
    // whatever the row.
    int row = (gc.getActiveCell() == null) ? 1 : gc.getActiveCell().getRow();
    return getWorkScopeBand(gc.gex, row, false);
  }
  
  /**
   * 返回指定行所在的作用区域，行不在固定作用区域内时返回整个格网范围
   * @param cs 快报表格网
   * @param row 行号
   * @return 作用区域
   */
  public static Band getWorkScopeBand(CalcCellSet cs, int row) {
    return getWorkScopeBand(cs, row, true);
  }
  
  /**
   * 返回指定行所在的作用区域
   * @param cs 快报表格网
   * @param row 行号
   * @param checkRow 是否检查行号的合法性，不合法时返回整个格网范围
   * @return 作用区域
   */
  public static Band getWorkScopeBand(CalcCellSet cs, int row, boolean checkRow) {
    // Whole grid is row 1 to the row count. Parent takes the row's parent, or the row itself when
    // the parent is -1, and spans its sub rows. Fixed spans from the first stored row to the end
    // of the band of the last one, e.g. stored rows 3 and 6 with the band at 6 ending at 8 give 3
    // to 8; a grid without a range, or a row outside it when checkRow is set, gets the whole grid.
    int end = cs.getRowCount();
    switch (scopeType) {
    case TYPE_WHOLE_GRID:
      return new Band(1, end);
     
    case TYPE_PARENT:
      CellSetParser parser = new CellSetParser(cs);
      int parentRow = parser.getParentRow(row);
      if (parentRow == -1) {
        parentRow = row;
      }
      int start = parser.getSubBeginRow(parentRow);
      return new Band(start, cs.getSubEndRow(parentRow));
      
    case TYPE_FIXED:
      CalcRowCell[] rowCell = (CalcRowCell[]) scopeRows.get(cs);
      if (rowCell != null) {
        int startRow = rowCell[0].getRow();
        int endRow = cs.getBand(rowCell[rowCell.length - 1].getRow()).getEndRow();
        if (checkRow && (row < 1 || row < startRow || row > endRow)) {
          return new Band(1, end);
        }
        return new Band(startRow, endRow);
      }     
      return new Band(1, end);

    default:
      return null;
    }  
  }
  
  /**
   * 检查快报表窗格中固定作用区域的行是否仍然有效，无效时删除
   * @param gc 快报表窗格
   */
  public static void resetWorkScope(GexControl gc) {
    // A fixed range holds while each stored row starts right after the end of the previous row's
    // band and every band stays within the row count; e.g. rows 3 and 6 hold when the band at 3
    // ends at 5. A null entry, a gap or an overrun removes the range.
    CalcRowCell[] rowCell = (CalcRowCell[]) scopeRows.get(gc.gex);
    if (rowCell == null) {
      return ;
    }
    boolean isValid = true;
    int preRow = 0;
    for (int i = 0; i < rowCell.length; ++i) {
      if (rowCell[i] == null) {
        isValid = false;
        break;
      }
      int row = rowCell[i].getRow();
      if (preRow == 0 || preRow + 1 == row) {
        if (row <= gc.gex.getRowCount()) {
          preRow = gc.gex.getBand(row).getEndRow();
          if (preRow > gc.gex.getRowCount()) {
            isValid = false;
            break;
          }
        } else {
          isValid = false;
          break;
        }
      } else {
        isValid = false;
        break;
      }
    }
    if (!isValid) {
      removeWorkScope(gc.gex);
    }     
  }
  
  /**
   * 删除相应格网的作用区域
   * @param cs 快报表格网
   */
  public static void removeWorkScope(CalcCellSet cs) {
    // Clearing the last range returns the type to baseScopeType.
    scopeRows.remove(cs);
    if (scopeRows.isEmpty()) {
      scopeType = baseScopeType;
    }
  }
}
