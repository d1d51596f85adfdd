/*
 * Base node for function calls f@opt(params). The parser creates it through FunctionLib, sets the
 * option and then the parameter text, which ParamParser turns into an IParam tree. Subclasses
 * evaluate using name, option and param.
 */
package com.brirotec.expression;

import com.brirotec.cellset.ICellSet;
import com.brirotec.dm.Context;

/**
 * 函数结点：f@option(param)
 */
public abstract class Function extends Node {
	protected String name; // 函数名
	protected String option; // @后的选项
	protected IParam param; // 参数树，无参数时为null
	protected ICellSet cs;

	public void setFunctionName(String name) {
		this.name = name;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getOption() {
		return option;
	}

	public IParam getParam() {
		return param;
	}

	/** 解析参数串 */
	public void setParameter(ICellSet cs, Context ctx, String param) {
		this.cs = cs;
		// The cell set is kept for evaluation, while ctx is used only here, while the parameters
		// are parsed.
		this.param = ParamParser.parse(param, cs, ctx, true);
	}

	public Node optimize(Context ctx) {
		if (param != null) {
			param.optimize(ctx);
		}
		return this;
	}
}
