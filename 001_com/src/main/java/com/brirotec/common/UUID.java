package com.brirotec.common;

/** Random identifiers (job spaces, sessions). */
public class UUID {
	public static java.util.UUID randomUUID() {
		return java.util.UUID.randomUUID();
	}
}
