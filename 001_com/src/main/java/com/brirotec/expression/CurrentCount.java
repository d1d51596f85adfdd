/*
 * Evaluates to a record count: the length of a dot-prefixed sequence when one is set, otherwise
 * the length of the first sequence cursor on the compute stack, otherwise the group count for the
 * current cell of a data-calculation cell set.
 */
package com.brirotec.expression;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.resources.EngineMessage;

import java.util.List;

/**
 * 返回当前序列或当前记录集的记录数
 *
 */
public class CurrentCount extends Node {
  private Sequence leftSeries; // 左侧序列
  private ICellSet cellSet; // 报表

  public CurrentCount(ICellSet cs) {
    cellSet = cs;
  }

  public void setDotLeftObject(Object obj) {
    if (obj instanceof Sequence) {
      leftSeries = (Sequence)obj;
    } else {
      MessageManager mm = EngineMessage.get();
      throw new RQException("\".\"" + mm.getMessage("dot.seriesLeft"));
    }
  }

  public void releaseDotLeftObject() {
    leftSeries = null;
  }

  public Object calculate(Context ctx) {
    if (leftSeries == null) {
      List stackList = ctx.getComputeStack().getStackList();
      // The first cursor found on the stack list wins, even if later entries are also cursors.
      for (int i = 0, size = stackList.size(); i < size; ++i) {
        Object obj = stackList.get(i);
        if (obj instanceof Sequence.Current) {
          return new Integer(((Sequence.Current)obj).length());
        }
      }

      if (cellSet instanceof DataCalc) {
        CalcCellSet cs = ((DataCalc)cellSet).getCalcCellSet();
        CalcNormalCell cell = (CalcNormalCell)cs.getCurrent();
        return new Integer(cs.getCellCount(cell));
      }

      // Reached when the stack has no cursor and the cell set is not a DataCalc.
      MessageManager mm = EngineMessage.get();
      throw new RQException(mm.getMessage("Expression.unknownExpression") +
                            "#");
    } else {
      return new Integer(leftSeries.length());
    }
  }
}
