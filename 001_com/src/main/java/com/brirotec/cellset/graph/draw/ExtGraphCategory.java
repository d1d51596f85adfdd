/*
 * Holds one category's values keyed by series name; adding a second value with the same series
 * name replaces the first.
 */
package com.brirotec.cellset.graph.draw;

import java.util.HashMap;

/**
 * 一个分类及其下各系列的值
 */
public class ExtGraphCategory {
	private Object name;
	private HashMap<String, ExtGraphSery> series = new HashMap<String, ExtGraphSery>();

	public ExtGraphCategory(Object name) {
		this.name = name;
	}

	public String getNameString() {
		return name == null ? "" : name.toString();
	}

	public void addSery(ExtGraphSery sery) {
		series.put(sery.getName(), sery);
	}

	// 没有值的系列返回空值系列
	public ExtGraphSery getExtGraphSery(String serName) {
		ExtGraphSery sery = series.get(serName);
		// Never returns null: a missing series yields a fresh null-valued entry, so callers can
		// call isNull directly.
		return sery == null ? new ExtGraphSery(serName, null) : sery;
	}
}
