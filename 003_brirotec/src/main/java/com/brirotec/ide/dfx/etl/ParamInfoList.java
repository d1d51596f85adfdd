/*
 * Groups parameter infos by group name, keeping both groups and their members in insertion order.
 */
package com.brirotec.ide.dfx.etl;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** The parameters of an element by group, in the order added; ungrouped ones are in group "". */
public class ParamInfoList extends LinkedHashMap<String, ArrayList<ParamInfo>> {
	private static final long serialVersionUID = 1L;

	public void add(ParamInfo pi) {
		add("", pi);
	}

	public void add(String group, ParamInfo pi) {
		// A group's list is made on its first add.
		computeIfAbsent(group, g -> new ArrayList<ParamInfo>()).add(pi);
	}
}
