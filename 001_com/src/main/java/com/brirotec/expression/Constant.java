package com.brirotec.expression;

import com.brirotec.dm.Context;
import com.brirotec.dm.DBObject;

/**
 * 常数
 *
 */
public class Constant extends Node {
  protected Object value;
/**
 * 构造函数
 * @param value 原子数据
 */
public Constant(Object value)
{
	this.value = value;
}

/**
 * 计算该常量值
 * @param ctx Context 计算上下文
 * @return 计算结果
 */
public Object calculate(Context ctx) {
  return value;
}

public byte calcExpValueType(Context ctx) {
  // 数据库对象返回1，其它返回101
  if (value instanceof DBObject) {
    return 1;
  } else {
    return 101;
  }
}

/**
 * 和另一新常量合并，将值粘成一行字符串
 * @param right Contanst 新的常量
 * @return 合并成功则为真
 */
public boolean append(Constant right) {
  // Only two strings merge, e.g. "ab" and "cd" become "abcd". For any other pair this constant is
  // unchanged and false is returned.
  if (value instanceof String && right.value instanceof String) {
    value = (String)value + (String)right.value;
    return true;
  } else {
    return false;
  }
}
}
