/*
 * Pairs a series name with a possibly null number; isNull tells absent values apart, while
 * getValue returns 0 for them.
 */
package com.brirotec.cellset.graph.draw;

/**
 * 分类下一个系列的值，空值按0画
 */
public class ExtGraphSery {
	private String name;
	private Number value;

	public ExtGraphSery(String name, Number value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	// 提示文字：系列名及值
	public String getTips() {
		// With an empty name the tip is just the value, which reads "null" when the value is
		// missing.
		return name.length() == 0 ? String.valueOf(value) : name + ":" + value;
	}

	public boolean isNull() {
		return value == null;
	}

	public double getValue() {
		return value == null ? 0 : value.doubleValue();
	}
}
