/*
 * A named constant node: evaluation returns the stored value, a parameter counts as contained only
 * when its name matches, and no used parameters are reported.
 */
package com.brirotec.expression;

import com.brirotec.dm.Context;
import com.brirotec.dm.ParamList;

/**
 * 存储脚本函数的常量参数
 *
 */
public class ConstParam extends Node {
  private String name; // 常量参数名
  private Object value; // 常量元素值

  public ConstParam(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public Object calculate(Context ctx) {
    return value;
  }

  protected boolean containParam(String name) {
    return name.equals(this.name);
  }
  
  protected void getUsedParams(ParamList paramList, 
      ParamList argList, ParamList contextList) {
  }
}
