/*
 * Read-only view of a parsed function parameter tree, which functions walk to pull out leaf
 * expressions by separator level.
 */
package com.brirotec.expression;

import java.util.ArrayList;

import com.brirotec.dm.Context;

/**
 * 函数参数树：叶子是表达式，其它结点按分隔符';'、','、':'分组，空参数的子结点为null
 */
public interface IParam {
	/** 叶子返回0，否则返回分隔符 */
	char getType();
	boolean isLeaf();
	Expression getLeafExpression();
	int getSubSize();
	IParam getSub(int index);
	/** 按顺序取出所有叶子表达式，空参数取出null */
	void getAllLeafExpression(ArrayList<Expression> list);
	void optimize(Context ctx);
}
