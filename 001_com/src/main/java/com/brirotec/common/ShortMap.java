package com.brirotec.common;

/** A map keyed by short ids (menu commands). */
public class ShortMap extends java.util.HashMap<Short, Object> {
	private static final long serialVersionUID = 1L;
}
