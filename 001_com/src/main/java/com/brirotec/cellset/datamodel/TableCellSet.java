package com.brirotec.cellset.datamodel;

import com.brirotec.dm.Table;

/**
 * 以序表为数据的网格，存成tsx文件时取出其序表
 */
public class TableCellSet {
	private Table table;

	public TableCellSet(Table table) {
		this.table = table;
	}

	public Table getTable() {
		return table;
	}
}
