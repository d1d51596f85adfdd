package com.brirotec.expression;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.dm.Context;

/**
 * 返回当前单元格的值
 *
 */
public class CurCell extends Node {
	private ICellSet cellSet;  // 报表
/**
 * 构建当前单元格函数结点
 * @param cs ICellSet
 */
public CurCell(ICellSet cs)
{
	cellSet = cs;
}

/**
 * 用于报表计算，返回当前所计算的单元格的值
 * @param ctx Context
 * @return Object 返回当前计算单元格的值
 */
public Object calculate(Context ctx) {
  // There is no null check here, unlike in assign, so a current cell must exist.
  return cellSet.getCurrent().getValue(true);
}

/**
 * 赋值时把值设给当前单元格
 * @param obj 赋值表达式值
 * @param ctx Context
 * @return Object 返回赋值表达式值
 */
public Object assign(Object obj, Context ctx) {
  INormalCell cell = cellSet.getCurrent();
  // With no current cell, the assignment is dropped, but the value is still returned.
  if (cell != null) cell.setValue(obj);
  return obj;
}
}
