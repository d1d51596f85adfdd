/*
 * Adds a settable logo name to the IDE's constants.
 */
package com.brirotec.ide.dfx.query.common;

/** The designer's constants: the IDE's GC plus the logo the system config may name. */
public class GC extends com.brirotec.ide.common.GC {
	public static String logo;
}
