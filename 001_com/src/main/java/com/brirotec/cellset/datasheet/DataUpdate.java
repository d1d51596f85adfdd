package com.brirotec.cellset.datasheet;

import java.io.Serializable;

/**
 * 数表修改后写回数据库的设置：目标数据源、表及作为主键的字段
 */
public class DataUpdate implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dataSourceName;
	private String tableName;
	private String []keyFields;

	public String getDataSourceName() { return dataSourceName; }
	public void setDataSourceName(String name) { dataSourceName = name; }
	public String getTableName() { return tableName; }
	public void setTableName(String name) { tableName = name; }
	public String[] getKeyFields() { return keyFields; }
	public void setKeyFields(String []fields) { keyFields = fields; }
}
