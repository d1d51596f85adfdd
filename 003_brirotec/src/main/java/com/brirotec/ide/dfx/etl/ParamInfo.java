/*
 * Describes one element parameter and reads its value by reflection from the element that was
 * current when the ParamInfo was made.
 */
package com.brirotec.ide.dfx.etl;

/** One editable parameter of an element: the field name, its input type and whether it must be set. */
public class ParamInfo {
	private static Class<?> currentClass;
	private static Object currentElement;

	private final String name;
	private final int inputType;
	private final boolean notNull;
	/** The element (and its class) current when this info was made: the owner of field name. */
	private final Class<?> ownerClass = currentClass;
	private final Object owner = currentElement;

	public ParamInfo(String name, int inputType) {
		this(name, inputType, false);
	}

	public ParamInfo(String name, int inputType, boolean notNull) {
		this.name = name;
		this.inputType = inputType;
		this.notNull = notNull;
	}

	/** The element that the ParamInfos made next belong to. */
	public static void setCurrent(Class<?> cls, Object element) {
		// Must be called before building an element's ParamInfos, since every ParamInfo made
		// afterwards takes these static values.
		currentClass = cls;
		currentElement = element;
	}

	/** The field's value in its element. */
	public Object getValue() throws Exception {
		// name must be a public field of ownerClass, as getField finds only public fields.
		return ownerClass.getField(name).get(owner);
	}
}
