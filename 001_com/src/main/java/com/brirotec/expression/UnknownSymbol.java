/*
 * Resolves a bare name at evaluation time. With a dot-left object set, the name is a field of that
 * object; otherwise the compute stack is searched for a record with that field, and then the
 * context's parameters. Assignment follows the same record-then-variable order.
 */
package com.brirotec.expression;

import java.util.List;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Param;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.resources.EngineMessage;

/**
 * 名字：先找计算栈中当前记录的字段，再找变量和参数；"x.name"取x的字段
 */
public class UnknownSymbol extends Node {
	private String name;
	/**
	 * Updated as a side effect whenever fieldValue finds the field, so it reflects the last record
	 * looked up.
	 */
	private int col = -1; // 最近一次取到的字段序号
	private Object leftObject;

	public UnknownSymbol(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** 最近一次计算时名字对应的字段序号，从0开始，未按字段取值时为-1 */
	public int getCol() {
		return col;
	}

	public void setDotLeftObject(Object obj) {
		leftObject = obj;
	}

	public void releaseDotLeftObject() {
		leftObject = null;
	}

	/**
	 * Returns this as a not-found marker when must is false, so a field whose value is null can
	 * still be told apart from a missing one.
	 */
	private Object fieldValue(Object obj, boolean must) {
		if (obj instanceof Record) {
			Record r = (Record)obj;
			DataStruct ds = r.dataStruct();
			int i = ds == null ? -1 : ds.getFieldIndex(name);
			if (i >= 0) {
				col = i;
				return r.getFieldValue(i);
			}
		} else if (obj instanceof Sequence && must) {
			Sequence seq = (Sequence)obj;
			Sequence result = new Sequence(seq.length());
			for (int i = 1, len = seq.length(); i <= len; ++i) {
				result.add(fieldValue(seq.get(i), true));
			}
			return result;
		} else if (obj == null && must) {
			return null;
		}
		if (must) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(name + mm.getMessage("ds.fieldNotExist"));
		}
		return this;
	}

	public Object calculate(Context ctx) {
		if (leftObject != null) {
			return fieldValue(leftObject, true);
		}
		Object val = stackField(ctx);
		if (val != this) {
			return val;
		}
		Param p = ctx.getParam(name);
		if (p != null) {
			return p.getValue();
		}
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("Expression.unknownExpression") + name);
	}

	/** 计算栈中当前记录的同名字段的值，没有时返回this */
	Object stackField(Context ctx) {
		// Entries are tried in list order and the first record holding the field wins; a Current
		// entry stands for its current member.
		List<Object> stack = ctx.getComputeStack().getStackList();
		for (Object obj : stack) {
			if (obj instanceof Sequence.Current) {
				obj = ((Sequence.Current)obj).getCurrent();
			}
			Object val = fieldValue(obj, false);
			if (val != this) {
				return val;
			}
		}
		return this;
	}

	/** 给当前记录的同名字段或变量赋值，没有时新建变量 */
	public Object assign(Object value, Context ctx) {
		for (Object obj : ctx.getComputeStack().getStackList()) {
			if (obj instanceof Sequence.Current) {
				obj = ((Sequence.Current)obj).getCurrent();
			}
			// Only an existing field is assigned; otherwise the value goes to a context variable,
			// created if absent.
			if (obj instanceof Record && ((Record)obj).dataStruct().getFieldIndex(name) >= 0) {
				((Record)obj).set(name, value);
				return value;
			}
		}
		ctx.setParamValue(name, value);
		return value;
	}

	protected boolean containParam(String name) {
		return this.name.equals(name);
	}

	protected void getUsedParams(ParamList paramList, ParamList argList, ParamList contextList) {
		// Each name is added once, with a null value.
		if (paramList.get(name) == null) {
			paramList.add(new Param(name, null));
		}
	}
}
