/*
 * Evaluates to the record count of a named cell, as reported by the data-calculation cell set for
 * the cell currently being computed. The target cell is resolved once at construction, so an
 * unknown name fails early; evaluation works only when the cell set is a DataCalc and otherwise
 * throws the same unknown-expression error, suffixed with "##".
 */
package com.brirotec.expression;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.resources.EngineMessage;

/**
 * 返回单元格组的记录数
 * @param ICellSet 
 * @param 单元格表达式
 * @return
 */
public class CellCount extends Node {
  private ICellSet cellSet;
  private INormalCell cell;

  /**
   * 构建单元格访问函数结点
   * @param cs
   */
  public CellCount(ICellSet cs, String cell) {
    cellSet = cs;
    this.cell = cs.getCell(cell);
    if (this.cell == null) {
      MessageManager mm = EngineMessage.get();
      throw new RQException(mm.getMessage("Expression.unknownExpression") + cell + "##");
    }
  }

  /**
   * 用于报表计算
   * @param ctx
   * @return Integer 返回访问单元格的记录数
   */
  public Object calculate(Context ctx) {
    if (cellSet instanceof DataCalc) {
      CalcCellSet cellSet = ((DataCalc)this.cellSet).getCalcCellSet();
      // The count is taken relative to whichever cell the cell set is computing now.
      CalcNormalCell source = (CalcNormalCell)cellSet.getCurrent();
      return new Integer(cellSet.getCellCount(source, (NormalCell)cell));
    } else {
      // 非数据计算暂不支持
      MessageManager mm = EngineMessage.get();
      throw new RQException(mm.getMessage("Expression.unknownExpression") + cell.getCellId() + "##");
    }
  }
}
