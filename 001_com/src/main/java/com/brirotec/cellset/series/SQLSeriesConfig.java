/*
 * Holds the settings of a series built from an SQL query: the statement text, one expression for
 * each ? parameter, and the begin and end row limits as text. The factory that builds the series
 * is given by its class name, and the settings travel through Java externalization.
 */
package com.brirotec.cellset.series;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * SQL查询生成的序列：语句中的?依次取参数表达式的值，
 * 起止行为空或0时不限，以=开头的是表达式
 */
public class SQLSeriesConfig extends ISeriesConfig {
	private static final long serialVersionUID = 1L;

	private String sql;
	private String []paramExps;
	private String beginRow, endRow;

	public String getFactoryClassName() {
		return SQLSeriesFactory.class.getName();
	}

	public String getSQL() { return sql; }
	public void setSQL(String sql) { this.sql = sql; }
	/**
	 * A null parameter array counts as no parameters, so callers can loop up to this count without
	 * a null check.
	 */
	public int getParamCount() { return paramExps == null ? 0 : paramExps.length; }
	public String getParamExp(int i) { return paramExps[i]; }
	public void setParamExps(String []exps) { paramExps = exps; }
	public String getBeginRow() { return beginRow; }
	public void setBeginRow(String row) { beginRow = row; }
	public String getEndRow() { return endRow; }
	public void setEndRow(String row) { endRow = row; }

	/**
	 * The fields follow the superclass part in a fixed order, and readExternal must read them back
	 * in exactly this order and with the same types.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(name);
		out.writeObject(sql);
		out.writeObject(paramExps);
		out.writeObject(beginRow);
		out.writeObject(endRow);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		name = (String)in.readObject();
		sql = (String)in.readObject();
		paramExps = (String[])in.readObject();
		beginRow = (String)in.readObject();
		endRow = (String)in.readObject();
	}
}
