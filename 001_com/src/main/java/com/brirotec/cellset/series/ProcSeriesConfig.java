/*
 * Extends the SQL configuration with per-parameter arrays that run parallel to the parameter
 * expressions, and names ProcSeriesFactory as its creator.
 */
package com.brirotec.cellset.series;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 存储过程生成的序列：每个参数有表达式、方式（0输入，1输出，2输入输出）、
 * 数据类型及输出到的变量名
 */
public class ProcSeriesConfig extends SQLSeriesConfig {
	private static final long serialVersionUID = 1L;

	private byte []paramModes;
	private byte []paramTypes;
	private String []paramOutNames;

	public String getFactoryClassName() {
		return ProcSeriesFactory.class.getName();
	}

	/**
	 * i indexes the arrays given to setParams or restored by readExternal, so one of them must
	 * have run first.
	 */
	public byte getParamMode(int i) { return paramModes[i]; }
	public byte getParamType(int i) { return paramTypes[i]; }
	public String getParamOutName(int i) { return paramOutNames[i]; }

	/**
	 * The expressions go to the superclass, and the three arrays are kept as the same objects
	 * passed in, so they should share one length and index order.
	 */
	public void setParams(String []exps, byte []modes, byte []types, String []outNames) {
		setParamExps(exps);
		paramModes = modes;
		paramTypes = types;
		paramOutNames = outNames;
	}

	/**
	 * The superclass fields come first, then the three arrays as objects; readExternal reads them
	 * back in that same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(paramModes);
		out.writeObject(paramTypes);
		out.writeObject(paramOutNames);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		paramModes = (byte[])in.readObject();
		paramTypes = (byte[])in.readObject();
		paramOutNames = (String[])in.readObject();
	}
}
