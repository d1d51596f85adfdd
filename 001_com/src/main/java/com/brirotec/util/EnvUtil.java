/*
 * Finds and removes parameters and session factories, searching a context first and falling back
 * to the global Env lists. Also sizes hash tables for an expected entry count.
 */
package com.brirotec.util;

import com.brirotec.common.ISessionFactory;
import com.brirotec.dm.Context;
import com.brirotec.dm.Env;
import com.brirotec.dm.Param;
import com.brirotec.dm.ParamList;

public class EnvUtil {
	/** Capacity of a hash table that holds n entries at load factor 0.75. */
	public static int getCapacity(int n) {
		// For n = 12 this gives 12*4/3+1 = 17, while a small n such as 6 gives 9, which is raised
		// to the floor of 16.
		return Math.max(n * 4 / 3 + 1, 16);
	}

	/** The parameter of the name in ctx (and its parents and job space), else among the Env parameters. */
	public static Param getParam(String name, Context ctx) {
		// A null ctx goes straight to the Env parameters.
		Param p = ctx == null ? null : ctx.getParam(name);
		return p != null ? p : Env.getParamList().get(name);
	}

	/** Removes the parameter of the name from the innermost context holding it, else from Env. */
	public static void removeParam(String name, Context ctx) {
		// Walks from ctx up through its parents and stops at the first list that held the name, so
		// an outer parameter with the same name survives.
		for (Context c = ctx; c != null; c = c.getParent()) {
			if (remove(c.getParamList(), name)) {
				return;
			}
		}
		remove(Env.getParamList(), name);
	}

	private static boolean remove(ParamList pl, String name) {
		for (int i = 0; pl != null && i < pl.count(); i++) {
			// Only the first parameter with the name in a list is removed.
			if (name.equals(pl.get(i).getName())) {
				pl.remove(i);
				return true;
			}
		}
		return false;
	}

	/** The session factory of the name in ctx, else in Env. */
	public static ISessionFactory getDBSessionFactory(String name, Context ctx) {
		ISessionFactory sf = ctx == null ? null : ctx.getDBSessionFactory(name);
		return sf != null ? sf : Env.getDBSessionFactory(name);
	}
}
