/*
 * Two static tables map a function name to a class name, one for plain calls f(...) and one for
 * member calls x.f(...). newFunction picks the table, loads the class by name and creates a fresh
 * instance with its no-argument constructor. One class may serve several names, and each instance
 * learns its name through setFunctionName; for example, every name in the date…if list goes to
 * Scalar.
 */
package com.brirotec.expression;

import java.util.HashMap;

/**
 * 函数表：函数名到函数类的对照，普通函数和成员函数x.f()各一张
 */
public class FunctionLib {
	private static final String PKG = "com.brirotec.expression.function.";
	private static HashMap<String, String> funcs = new HashMap<String, String>();
	private static HashMap<String, String> memFuncs = new HashMap<String, String>();

	static {
		// Pairs of name and class name relative to PKG, read two at a time below, so the array
		// must hold an even count.
		String[] globals = {"sum", "Sum", "count", "Count", "avg", "Average", "max", "Max", "min", "Max",
			"sum2", "Sum2", "topx", "Topx", "rmv", "RmVar", "pjoin", "PJoin", "call", "Call", "callx", "Call",
					"connect", "Connect", "file", "FileFunction",
			"num", "cellset.CellNum", "row", "cellset.GetRow", "pgcell", "cellset.PageCells",
			"pgall", "cellset.PageCount", "pgno", "cellset.PageNo", "pgrc", "cellset.PageRecords"};
		for (int i = 0; i < globals.length; i += 2) {
			addFunction(globals[i], PKG + globals[i + 1]);
		}
		for (String name : "date,time,datetime,year,month,day,floor,int,abs,round,string,len,like,if".split(",")) {
			addFunction(name, PKG + "Scalar");
		}
		String[] members = {"select", "series.SerSelect", "sort", "series.SerSort", "step", "series.SerStep",
			"sum", "series.SerSum", "sum2", "series.SerSum2", "sumif", "series.SerSumif", "contain", "series.SerContain",
			"count", "Count", "avg", "Average", "max", "Max", "min", "Max", "query", "MemCursor",
			"cursor", "MemCursor", "fetch", "MemCursor", "new", "MemNew", "export", "MemExport"};
		for (int i = 0; i < members.length; i += 2) {
			addMemberFunction(members[i], PKG + members[i + 1]);
		}
		// Each group shares one class, and every instance gets its own name through
		// setFunctionName.
		for (String name : "switch,join,groupx,merge,conj".split(",")) {
			addMemberFunction(name, PKG + "CursorOp");
		}
		for (String name : "xlsopen,xlsimport,xlsexport".split(",")) {
			addMemberFunction(name, PKG + "XlsFunction");
		}
		for (String name : "create,append,close".split(",")) {
			addMemberFunction(name, PKG + "CtxFunction");
		}
		addMemberFunction("update", PKG + "DBUpdate");
		addMemberFunction("name", PKG + "FileName");
	}

	public static void addFunction(String name, String className) {
		// Putting a name already present replaces its class, for later newFunction calls only.
		funcs.put(name, className);
	}

	public static void addMemberFunction(String name, String className) {
		memFuncs.put(name, className);
	}

	public static boolean isFunction(String name) {
		// Checks only the plain-call table, not the member functions.
		return funcs.containsKey(name);
	}

	/** 新建函数结点，没有该函数返回null */
	public static Function newFunction(String name, boolean isMember) {
		// The same name can map to different classes in the two tables; sum is Sum as a plain call
		// and series.SerSum as a member.
		String cls = (isMember ? memFuncs : funcs).get(name);
		if (cls == null) {
			return null;
		}
		try {
			// Each call makes a new instance, so parse trees never share a function node. Any
			// failure to load or construct the class, including one that does not extend Function,
			// becomes an RQException prefixed with the name.
			Function f = (Function)Class.forName(cls).getDeclaredConstructor().newInstance();
			f.setFunctionName(name);
			return f;
		} catch (Exception e) {
			throw new com.brirotec.common.RQException(name + ": " + e.getMessage(), e);
		}
	}
}
