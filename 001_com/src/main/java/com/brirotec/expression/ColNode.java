/*
 * Evaluates to the value of a given column in the same row as a reference cell. The reference
 * comes from a dot-prefixed cell or sequence set through setDotLeftObject and cleared by
 * releaseDotLeftObject, or, when none is set, from the first cell found on the context's compute
 * stack; the cell at that row and column of the reference cell's cell set is read with
 * getValue(true).
 */
package com.brirotec.expression;

import com.brirotec.cellset.INormalCell;
import com.brirotec.common.CellLocation;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.resources.EngineMessage;

import java.util.List;

/**
 * 取当前单元格所在行指定列的值
 *
 */
public class ColNode extends Node {
  private int col; // 列号
  private Object leftObject; // 当前单元格或单元格序列

  public ColNode(int col) {
    this.col = col;
  }

  public void setDotLeftObject(Object obj) {
    if (obj instanceof INormalCell || obj instanceof Sequence) {
      leftObject = obj;
    } else {
      MessageManager mm = EngineMessage.get();
      throw new RQException("\".\"" + mm.getMessage("dot.cellLeft"));
    }
  }

  public void releaseDotLeftObject() {
    leftObject = null;
  }

  private static Object getCellValue(INormalCell cell, int col) {
    INormalCell c = cell.getCellSet().getCell(cell.getRow(), col);
    return c.getValue(true);
  }

  /**
   * 取当前行指定列的值
   * 在指定当前单元格或序列的情况下，取当前记录的列值
   * 在缺省情况下，从计算栈中的当前单元格取当前行的列值
   * @param ctx
   * @return
   */
  public Object calculate(Context ctx) {
    if (leftObject == null) {
      boolean findNull = false;
      List stackList = ctx.getComputeStack().getStackList();
      // Entries are scanned from the start of the stack list; the first entry that is a cell, or a
      // sequence cursor whose current element is a cell, decides the result.
      for (int i = 0, size = stackList.size(); i < size; ++i) {
        Object tmp = stackList.get(i);
        if (tmp instanceof Sequence.Current) {
          Sequence.Current current = (Sequence.Current) tmp;
          tmp = current.getCurrent(); // 当前元素
          if (tmp instanceof INormalCell) {
            return getCellValue((INormalCell)tmp, col);
          } else if (tmp == null) {
            findNull = true;
          }
        } else if (tmp instanceof INormalCell) { // 有的情况是动态数据
          return getCellValue((INormalCell)tmp, col);
        }
      }
      
      // A cursor with no current element turns a lookup failure into a null result rather than an
      // error.
      if (findNull) {
        return null;
      } else {
        MessageManager mm = EngineMessage.get();
        throw new RQException(mm.getMessage("Expression.unknownExpression") + 
            "~" + CellLocation.toCol(col));
      }
    } else {
      if (leftObject instanceof Sequence) {
        // For a sequence, the compute stack supplies that sequence's current element; null yields
        // null, and a non-cell element is an error.
        Object cell = ctx.getComputeStack().getCurrentValue((Sequence)leftObject);
        if (cell == null) {
          return null;
        } else if (cell instanceof INormalCell) {
          return getCellValue((INormalCell)cell, col);
        } else {
          MessageManager mm = EngineMessage.get();
          throw new RQException(mm.getMessage("Expression.unknownExpression") + 
              "#" + CellLocation.toCol(col));
        }
      } else {
        INormalCell cell = (INormalCell)leftObject;
        return getCellValue(cell, col);
      }
    }
  }
}
