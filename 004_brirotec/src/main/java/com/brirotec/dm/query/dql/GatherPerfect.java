/*
 * Holds what is needed to read a gather from a pre-aggregated table: that table, three maps from
 * group, gather and outer field names to sets of expressions, and an int gatherType.
 */
package com.brirotec.dm.query.dql;

import com.brirotec.dm.query.metadata.Table;

import java.util.Map;
import java.util.Set;

/**
 * 聚合可改从层次表(预汇总表)取数时的优化信息：层次表及其分组、聚合、外层字段到层次表表达式的映射
 */
public class GatherPerfect {
	private Table table;
	private Map<String, Set<String>> groupField2ExpSetMap;
	private Map<String, Set<String>> gatherField2ExpSetMap;
	private Map<String, Set<String>> outerField2ExpSetMap;
	private int gatherType;

	/**
	 * The maps are stored as given, not copied, so later changes made by the caller show here.
	 */
	public GatherPerfect(Table table, Map<String, Set<String>> groupField2ExpSetMap,
			Map<String, Set<String>> gatherField2ExpSetMap, Map<String, Set<String>> outerField2ExpSetMap,
			int gatherType) {
		this.table = table;
		this.groupField2ExpSetMap = groupField2ExpSetMap;
		this.gatherField2ExpSetMap = gatherField2ExpSetMap;
		this.outerField2ExpSetMap = outerField2ExpSetMap;
		this.gatherType = gatherType;
	}
}
