/*
 * Holds one computed output column, its alias and its expression text, written to JSON through the
 * shared reflection writer in ExportConfig.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.IJSONObject;

/**
 * 计算列：表达式compute的结果以alias输出
 */
public class ViewCompute implements IJSONObject, org.json.JSONString {
	String alias;
	String compute;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getCompute() {
		return compute;
	}

	public void setCompute(String compute) {
		this.compute = compute;
	}

	public String toJSONString() {
		return ExportConfig.json(this);
	}
}
