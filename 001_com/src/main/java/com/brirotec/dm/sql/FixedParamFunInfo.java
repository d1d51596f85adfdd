package com.brirotec.dm.sql;

import java.util.Map;
import java.util.TreeMap;

/**
 * A function with a fixed number of parameters, with its text for each database type
 * (null: the function is not supported there).
 */
public class FixedParamFunInfo extends FunInfo {
	/**
	 * A TreeMap, so getInfos lists database types in ascending order; setInfo for a type already
	 * present replaces its text.
	 */
	private final TreeMap<Integer, String> infos = new TreeMap<Integer, String>();

	public void setInfo(int dbType, String info) {
		infos.put(dbType, info);
	}

	public String getInfo(int dbType) {
		// Returns null both for a type never set and for one set to null; getInfos().containsKey
		// tells the two apart.
		return infos.get(dbType);
	}

	public Map<Integer, String> getInfos() {
		return infos;
	}
}
