/*
 * Base of expression syntax-tree nodes; each default here either throws for an operation that only
 * certain node kinds support or recurses into the left and right children, so subclasses override
 * only what applies to them.
 */
package com.brirotec.expression;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.ParamList;
import com.brirotec.resources.EngineMessage;

/**
 * 表达式语法树的结点，运算符结点有左右子结点
 */
public abstract class Node {
	protected Node left;
	protected Node right;

	public Node getLeft() {
		return left;
	}

	public void setLeft(Node node) {
		left = node;
	}

	public Node getRight() {
		return right;
	}

	public void setRight(Node node) {
		right = node;
	}

	public abstract Object calculate(Context ctx);

	/** 计算出单元格，非单元格引用的结点报错 */
	public Object calculateCell(Context ctx) {
		throw new RQException(EngineMessage.get().getMessage("Expression.unknownExpression"));
	}

	/** 给结点赋值，只有变量、单元格等可以做左值 */
	public Object assign(Object value, Context ctx) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("Expression.unknownExpression") + "=");
	}

	/** 优化子结点，子结点都是常量时算出常量 */
	public Node optimize(Context ctx) {
		if (left != null) {
			// Children are replaced by their optimized result, which may be a different node such
			// as a folded constant.
			left = left.optimize(ctx);
		}
		if (right != null) {
			right = right.optimize(ctx);
		}
		return this;
	}

	/** "."左侧的对象，只有成员函数等结点接受 */
	public void setDotLeftObject(Object obj) {
		MessageManager mm = EngineMessage.get();
		throw new RQException("\".\"" + mm.getMessage("dot.leftNotSupported"));
	}

	/**
	 * Nothing to release by default, since the default setDotLeftObject stores nothing.
	 */
	public void releaseDotLeftObject() {
	}

	/** 表达式值的类型：1数据库对象，101其它 */
	public byte calcExpValueType(Context ctx) {
		return 101;
	}

	/** 汇总：计算首值 */
	public Object gather(Context ctx) {
		return calculate(ctx);
	}

	/** 汇总：把当前值汇总到旧值上 */
	public Object gather(Object oldValue, Context ctx) {
		// The default ignores oldValue, so an ordinary node used in a grouping yields its value
		// for the latest record.
		return calculate(ctx);
	}

	protected boolean containParam(String name) {
		// Reports whether any node in the subtree uses the name; leaves such as UnknownSymbol
		// answer for themselves.
		return (left != null && left.containParam(name)) || (right != null && right.containParam(name));
	}

	protected void getUsedParams(ParamList paramList, ParamList argList, ParamList contextList) {
		if (left != null) {
			left.getUsedParams(paramList, argList, contextList);
		}
		if (right != null) {
			right.getUsedParams(paramList, argList, contextList);
		}
	}
}
