/*
 * Edit style type 6: a drop-down list whose stored value comes from one column and whose shown
 * text comes from others. Its external form is a version byte, then the code column name and the
 * display column names as serialized objects. readExternal reads them back in that order and
 * ignores the version.
 */
package com.brirotec.dm;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Edit style: a drop-down list over a table; the value is the code column, the display columns
 * are shown.
 */
public class ListRef extends EditStyleBase {
	private static final long serialVersionUID = 1L;
	private String codeColName;
	private String[] dispColNames;

	public byte getEditStyleType() {
		return 6;
	}

	public String getCodeColName() {
		return codeColName;
	}

	public void setCodeColName(String name) {
		codeColName = name;
	}

	public String[] getDispColNames() {
		return dispColNames;
	}

	public void setDispColNames(String[] names) {
		dispColNames = names;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(codeColName);
		out.writeObject(dispColNames);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte();
		codeColName = (String)in.readObject();
		dispColNames = (String[])in.readObject();
	}
}
