/*
 * Function description for any parameter count whose info is a class name; FunInfoManager fills it
 * from the classname attribute of a FUNCTION element in a group that is not FixParam.
 */
package com.brirotec.dm.sql;

/**
 * A function with any number of parameters; info is the class that translates it.
 */
public class AnyParamFunInfo extends FunInfo {
	private String info;

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
