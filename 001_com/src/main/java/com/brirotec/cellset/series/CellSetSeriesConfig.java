/*
 * Holds what is needed to build a series from a cell-set program: the source file name and an
 * optional expression. It names CellSetSeriesFactory as the factory that builds the series.
 */
package com.brirotec.cellset.series;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CellSetSeriesConfig extends ISeriesConfig {
	private static final long serialVersionUID = 1L;
	private String fileName;
	private String exp;
	
	@Override
	public String getFactoryClassName() {
		return CellSetSeriesFactory.class.getName();
	}
	/**
	 * 数据源文件，s文件
	 * */
	public void setFileName(String fn){
		fileName = fn;
	}
	
	public String getFileName(){
		return fileName;
	}
	
	/**
	 * 数据源相关表达式
	 * */
	public void setExp(String exp){
		this.exp = exp;
	}
	
	public String getExp(){
		return exp;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// A single byte goes between the superclass fields and name, fileName and exp, and
		// readExternal skips it, so both methods must keep this exact order.
		out.writeByte(1);
		out.writeObject(name);
		out.writeObject(fileName);
		out.writeObject(exp);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);  
		in.readByte();
		name = (String)in.readObject();
		fileName = (String)in.readObject();
		exp = (String)in.readObject();
	}
}
