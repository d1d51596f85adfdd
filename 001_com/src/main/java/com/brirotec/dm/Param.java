/*
 * Holds one name with a value and a separate edit value, all mutable through plain getters and
 * setters and serializable by default Java serialization.
 */
package com.brirotec.dm;

import java.io.Serializable;

/**
 * A named parameter (or variable) with its value, and the text it was edited as.
 */
public class Param implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private Object value;
	private Object editValue;

	public Param() {
	}

	public Param(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public Param(Param p) {
		// Copies references only: the value and edit value objects are shared with p.
		this(p.name, p.value);
		editValue = p.editValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getEditValue() {
		return editValue;
	}

	public void setEditValue(Object editValue) {
		this.editValue = editValue;
	}
}
