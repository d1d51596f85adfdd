/*
 * Stores any dot-left object unchecked in srcObj, leaving type checks to each subclass's
 * calculate.
 */
package com.brirotec.expression;

/**
 * 左侧可以是多种对象的成员函数，由函数自己判断类型
 */
public abstract class UnknownMemFunction extends Function {
	protected Object srcObj;

	public void setDotLeftObject(Object obj) {
		srcObj = obj;
	}

	public void releaseDotLeftObject() {
		srcObj = null;
	}
}
