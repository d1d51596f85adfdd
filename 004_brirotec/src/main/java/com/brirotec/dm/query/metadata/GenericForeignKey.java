/*
 * Base shape of a foreign key: key fields and referenced fields, the tables they belong to, a
 * formula, and an accumulated set of fields chosen for selection. ForeignKey and LevelFunction
 * extend it and override several of its getters with their own data.
 */
package com.brirotec.dm.query.metadata;

import java.util.ArrayList;
import java.util.List;

//普通外键
public class GenericForeignKey {
	private GenericTable table = null;// 表对象
	private GenericTable refTable = null;// 被参照表对象

	private List<Field> fieldList = new ArrayList<Field>();// 外键字段
	private List<Field> refFieldList = new ArrayList<Field>();// 参照字段列表
	private List<Field> selFieldList = new ArrayList<Field>();// 选出来的字段列表
	private String formula = "";//外键字段选取表达式
	private String formula2 = "";

	protected GenericForeignKey() {
	}
	
	/**
	 * Each table is taken from the first field of its list, and a null or empty fieldList leaves
	 * table null. When no referenced fields are given, refTable is set to the same object as
	 * table.
	 */
	public GenericForeignKey(List<Field> fieldList, List<Field> refFieldList, String formula) {
		if(fieldList != null && !fieldList.isEmpty()) {
			this.fieldList = fieldList;
			this.table = this.fieldList.get(0).getTable();
		}
		if(refFieldList != null && !refFieldList.isEmpty()) {
			this.refFieldList = refFieldList;
			this.refTable = this.refFieldList.get(0).getTable();
		}else {
			this.refTable = this.table;
		}
		this.formula = formula;
	}
	
	public GenericTable getTable() {
		return table;
	}

	public GenericTable getRefTable() {
		return refTable;
	}

	public List<Field> getFieldList() {
		return this.fieldList;
	}

	public List<Field> getRefFieldList() {
		return this.refFieldList;
	}
	
	/** 记录要选出来的字段 */
	public List<Field> getSelFieldList() {
		return this.selFieldList;
	}
	
	/**
	 * Merges rather than replaces: fields already present by equals are skipped, so repeated calls
	 * build a list without duplicates. A null argument throws NullPointerException.
	 */
	public void setSelFieldList(List<Field> selFieldList) {
		for(Field field : selFieldList) {
			if(!this.selFieldList.contains(field)) {
				this.selFieldList.add(field);
			}
		}
	}

	public String getFormula() {
		return formula;
	}
	
	public void setFormula2(String formula2) {
		this.formula2 = formula2;
	}
	
	public String getFormula2() {
		return formula2;
	}
	
	 
}
