/*
 * Lets objects hand out copies that callers can change independently.
 */
package com.brirotec.common;

public interface ICloneable {
	/** A copy that shares no changeable state with this object. */
	Object deepClone();
}
